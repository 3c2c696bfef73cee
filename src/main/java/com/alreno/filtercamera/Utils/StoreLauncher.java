/*
 * Opens an app-store page for a package id or for a publisher name. It first tries the market URI
 * but only through the Play Store app (com.android.vending). If that app does not handle it, or
 * anything throws, it opens the equivalent web URL instead.
 */
package com.alreno.filtercamera.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class StoreLauncher {
    public static void openStorePage(Context context, boolean publisherOrNot, String name){

        // publisherOrNot picks publisher search over app details; name is appended to whichever
        // prefix is chosen.
        String apk_link0 = publisherOrNot ? "market://search?q=pub:" :"market://details?id=";
        String apk_link1 = (publisherOrNot) ? "https://play.google.com/store/search?q=pub:" : "https://play.google.com/store/apps/details?id=";

        try {
            Intent watchVideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk_link0 + name));
            boolean intent_is_found = false;
            final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(watchVideoIntent, 0);
            // Stops at the first matching activity, so the intent is started at most once here.
            for (ResolveInfo otherApp: otherApps) {
                if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                    final ActivityInfo otherAppActivity = otherApp.activityInfo;
                    final ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                    // NEW_TASK lets the activity start from a non-Activity context.
                    watchVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    watchVideoIntent.setComponent(componentName);
                    context.startActivity(watchVideoIntent);

                    intent_is_found = true;

                    break;

                }
            }
            if(!intent_is_found) {

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk_link1 + name)));

            }
        } catch (Exception anfe) {

            // Any failure, such as no activity for the market URI, retries with the web URL; this
            // fallback call is not itself guarded.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk_link1 + name)) );

        }
    }
}
