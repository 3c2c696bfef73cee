package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alreno.filtercamera.SimpleBrowser.FileChooser;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.text.DecimalFormatSymbols;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    private static void openDrawer(MainActivity main) {
        // android.R.id.home is the action-bar home button. The frames drawn after it let the
        // drawer finish opening before the check.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHost.drawFrames(main, 600);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Depth-first search. It returns the view itself if it matches, otherwise the first match
     * among its descendants in child order, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void settingsPersistToTheNextStart() {
        openDrawer(AppHost.start(AppHost.defaultPicture()));
        DrawerSettings d = MainActivity.drawerSettings;
        assertEquals("3 min", d.maxVideoLengthText.getText().toString());
        // One click each: video length goes from 3 min to 5 min, audio from on to off, fps display
        // from off to on, and import quality from Max to Mid, as the asserts after the restart
        // show.
        d.audioEnabledLayout.performClick();
        d.maxVideoLengthLayout.performClick();
        d.showFpsLayout.performClick();
        d.importQualityLayout.performClick();
        assertFalse(d.audioEnabledCheck.isChecked());
        assertTrue(d.showFpsCheck.isChecked());

        // the folder browser: open a new subfolder of the media folder and select it
        File chosen = new File(AppSettings.cornerFolder, "My Media");
        // mkdirs returns false if the folder already exists, so a leftover folder fails the test
        // here.
        assertTrue(chosen.mkdirs());
        d.mediaFolderView.performClick();
        AppHost.idle();
        Dialog browser = ShadowDialog.getLatestDialog();
        ListView list = find(browser.getWindow().getDecorView(), FileChooser.class);
        // Rows are built through the adapter's getView rather than read from the list, so every
        // row is checked whether or not it is laid out. The new, empty folder shows "0 items".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.TextView01)).getText().toString().equals("My Media")) {
                assertEquals("0 items", ((TextView) row.findViewById(R.id.TextView02)).getText().toString());
                list.performItemClick(null, i, i);
            }
        }
        ((android.support.v7.app.AlertDialog) browser).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The chosen folder is shown with a trailing slash.
        assertEquals(chosen.getAbsolutePath() + "/", d.mediaFolderView.getText().toString());

        // the next start shows and uses what was chosen
        AppHost.controller.pause().stop().destroy();
        openDrawer(AppHost.start(AppHost.defaultPicture()));
        d = MainActivity.drawerSettings;
        assertEquals("5 min", d.maxVideoLengthText.getText().toString());
        assertEquals("Mid", d.importQualityText.getText().toString());
        assertFalse(d.audioEnabledCheck.isChecked());
        assertTrue(d.showFpsCheck.isChecked());
        assertEquals(chosen.getAbsolutePath() + "/", d.mediaFolderView.getText().toString());
        assertEquals(chosen.getAbsolutePath() + "/", AppSettings.cornerFolder);
        // 5 min is 5 * 60 * 1000 = 300000 ms.
        assertEquals(5 * 60 * 1000, AppSettings.getMaxVideoLengthMillis());
        assertFalse(AppSettings.audioEnabled);
        assertTrue(AppSettings.showFps);
    }

    @Test
    public void linksAndDialogs() {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        openDrawer(main);
        DrawerSettings d = MainActivity.drawerSettings;
        // the licence check has passed: no trial row, the pro row tells so
        assertEquals(View.INVISIBLE, d.trialLayout.getVisibility());
        d.proLayout.performClick();
        ShadowAlertDialog pro = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.pro_title), pro.getTitle().toString());
        assertEquals(main.getString(R.string.pro_message), pro.getMessage().toString());
        d.licenceLayout.performClick();
        ShadowAlertDialog licence = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.third_party_materials), licence.getTitle().toString());
        // The licence text is in the dialog's custom view, so it is found as the first TextView
        // there rather than through getMessage.
        assertEquals(main.getString(R.string.licence_text), find(licence.getView(), TextView.class).getText().toString());

        // no store app: the web pages
        d.otherAppsLinkLayout.performClick();
        // getNextStartedActivity takes each started intent off the queue, so each call sees the
        // intent of the latest link.
        AppHost.frames(1);
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/search?q=pub:SAMPLE APPS", other.getDataString());
        d.rateAppLayout.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.alreno.filtercamera", shadowOf(main).getNextStartedActivity().getDataString());

        // with the store app installed, its market:// pages
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
        // back from the browser
        AppHost.comeBack(main);
        AppHost.frames(1);
        // The earlier links left the activity. After coming back, the drawer is opened again and
        // drawerSettings fetched anew before the rows are clicked.
        openDrawer(main);
        d = MainActivity.drawerSettings;
        d.otherAppsLinkLayout.performClick();
        AppHost.frames(1);
        Intent storeOther = shadowOf(main).getNextStartedActivity();
        assertEquals(store, storeOther.getComponent());
        assertEquals("market://search?q=pub:SAMPLE APPS", storeOther.getDataString());
        d.rateAppLayout.performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(store, rate.getComponent());
        assertEquals("market://details?id=com.alreno.filtercamera", rate.getDataString());
    }

    @Test
    public void settingsCycleAndWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity supplies the context. The starting values are 3 min, audio on, fps off
        // and Max.
        AppSettings.loadMediaSettings(activity, "3 min", true, false, "Max");
        // Unlimited length is shown as the locale's infinity symbol, so the expected text is taken
        // from DecimalFormatSymbols.
        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        assertEquals("5 min", AppSettings.nextVideoLength("3 min"));
        assertEquals(infinity, AppSettings.nextVideoLength("5 min"));
        // Unlimited length is reported as -1 ms.
        assertEquals(-1, AppSettings.getMaxVideoLengthMillis());
        // The length cycle is 1, 3, 5 min, unlimited, then back to 1. Quality goes Max, Mid, Min,
        // then back to Max.
        assertEquals("1 min", AppSettings.nextVideoLength(infinity));
        assertEquals("3 min", AppSettings.nextVideoLength("1 min"));
        assertEquals("Mid", AppSettings.nextImportQuality("Max"));
        assertEquals("Min", AppSettings.nextImportQuality("Mid"));
        assertEquals("Max", AppSettings.nextImportQuality("Min"));
        assertFalse(AppSettings.toggleAudio(true));
        assertTrue(AppSettings.toggleAudio(false));
        assertTrue(AppSettings.toggleShowFps(false));
        assertFalse(AppSettings.toggleShowFps(true));
        // The stored values are 3 min, Max, audio on and fps off: each equals the last result its
        // cycle or toggle returned above.
        SharedPreferences prefs = activity.getSharedPreferences("mysettings", 0);
        assertEquals("3 min", prefs.getString("max video length", null));
        assertEquals("Max", prefs.getString("import quality", null));
        assertTrue(prefs.getBoolean("audio enabled", false));
        assertFalse(prefs.getBoolean("show fps", true));
    }
}
