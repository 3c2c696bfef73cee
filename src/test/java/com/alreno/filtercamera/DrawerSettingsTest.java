package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    @Test
    public void explore() {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHost.idle();
        System.out.println("OPEN " + main.drawerLayout.isDrawerOpen(Gravity.LEFT) + " " + main.drawerLayout.isDrawerVisible(Gravity.LEFT));
        DrawerSettings d = MainActivity.drawerSettings;
        System.out.println("trial vis " + d.trialLayout.getVisibility() + " q " + d.importQualityText.getText() + " len " + d.maxVideoLengthText.getText()
                + " audio " + d.audioEnabledCheck.isChecked() + " fps " + d.showFpsCheck.isChecked() + " folder " + d.mediaFolderView.getText());
        long t0 = System.currentTimeMillis();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        System.out.println("time advanced " + (System.currentTimeMillis() - t0));
    }
}
