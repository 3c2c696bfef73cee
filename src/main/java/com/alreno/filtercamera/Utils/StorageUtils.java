/*
 * Helpers for files in a folder: renaming with a result code, finding an unused numbered name,
 * saving a bitmap as JPEG, creating a directory and testing a file name. findFreeFileName relies
 * on isNameAvailable, which scans the folder's files without regard to case.
 */
package com.alreno.filtercamera.Utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtils {

    public static enum RenameResult {OLD_FILE_NOT_EXIST, RENAME_SUCCESS, RENAME_FAILED}

    /**
     * Paths are joined with "/", so folder should not end with a separator. The result tells a
     * missing source apart from a failed rename.
     */
    public static RenameResult renameFile(String folder, String fileNameOld, String fileNameNew) {

        String fullPathOld = folder + "/" + fileNameOld,
                fullPathNew = folder + "/" + fileNameNew;

        File oldFilePointer = new File(fullPathOld);
        if(!oldFilePointer.exists()) return RenameResult.OLD_FILE_NOT_EXIST;

        File newFilePointer = new File(fullPathNew);

        RenameResult result = RenameResult.RENAME_SUCCESS;
        try
        {
            // renameTo reports failure with false rather than an exception, so both paths lead to
            // RENAME_FAILED.
            boolean success = oldFilePointer.renameTo(newFilePointer);
            if(success){
                System.out.println("Rename succesful");
            }
            else{
                result = RenameResult.RENAME_FAILED;
                System.out.println("Rename failed");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = RenameResult.RENAME_FAILED;
        }
        return result;
    }

    /**
     * Tries namePrefix+baseName+n+ext for n from 1 to 200 and returns the first free one: prefix
     * "IMG_", base "photo" and ext ".jpg" give "IMG_photo1.jpg" first.
     */
    public static String findFreeFileName(String namePrefix, String baseName,String ext , String rootFolder){
        String name;
        for(int i = 0; i<200; i++){
            name = namePrefix+baseName+String.valueOf(i+1)+ext;
            if( isNameAvailable(name,rootFolder) ) return name;
        }
        // Once all 200 candidates are taken, it returns prefix plus extension without checking
        // whether that name is free.
        return namePrefix+ext;
    }

    /**
     * Writes JPEG at quality 100; try-with-resources closes the stream. Errors are only logged, so
     * the caller cannot tell whether the file was written.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath){
        try (FileOutputStream stream = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch (FileNotFoundException e){
            Log.e("StorageUtils", "Error of writing image data to folder: "+filePath);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("StorageUtils", "Error of writing image data to folder: "+filePath);
            e.printStackTrace();
        }
        Log.e("TEST", "writeImageBufToStorage END");
    }

    public static void ensureDirectory(String dirPath){
        File dir = new File(dirPath);
        // mkdir creates only the last path element, and its result is ignored.
        if(! dir.exists()) dir.mkdir();
    }

    public static boolean isNameAvailable(String fileName, String folder){
        boolean isFree = true;
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        };
        // Only regular files are listed, so a directory with the same name does not make the name
        // taken. A missing folder gives a null list and the name counts as free.
        File dir = new File(folder), files[] = dir.listFiles(filter);
        if(files!=null && files.length>0) {
            for (int i = 0; i < files.length; i++) {
                String n = files[i].getName().toLowerCase();
                // Both names are lowercased before comparing, so the match ignores case.
                if(n.contentEquals(fileName.toLowerCase())) isFree = false;
            }
        }
        return isFree;
    }
}
