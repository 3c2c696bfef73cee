/*
 * Turns an image Uri into a file path: a file Uri gives its own path, and any other Uri is queried
 * through the ContentResolver for the media DATA column.
 */
package com.alreno.filtercamera.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    /**
     * A file Uri gives its path; a content Uri gives the file path its provider keeps in the
     * media DATA column. Null when there is none.
     */
    public static String getPath(Context context, Uri uri){
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        // A null cursor, an empty result or a null value gives null; the cursor is closed whenever
        // one was returned.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
