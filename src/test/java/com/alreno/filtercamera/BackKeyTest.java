/*
 * Checks the order in which the back key undoes things on the camera screen: it first closes the
 * drawer, then leaves the grid for single mode, then stops a recording, and only then asks for a
 * second press before finishing the activity.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    /**
     * A down and an up are dispatched like a real key press, then the looper runs the work they
     * post.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
    }

    @Test
    public void backClosesDrawerLeavesGridStopsRecordingThenExitsOnSecondPress() throws Exception {
        MainActivity main = AppHost.start(AppHost.defaultPicture());

        shadowOf(main).clickMenuItem(android.R.id.home);
        // The drawer's slide needs drawn frames to finish before its state is read.
        AppHost.drawFrames(main, 600);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
        back(main);
        AppHost.drawFrames(main, 600);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.LEFT));

        shadowOf(main).clickMenuItem(R.id.action_grid_mode);
        // A frame passes after each switch, so the checks see the state after the pipeline has
        // run.
        AppHost.frames(1);
        assertEquals(FilterCore.FilterMode.QUATRO, FilterCore.filterMode);
        back(main);
        AppHost.frames(1);
        assertEquals(FilterCore.FilterMode.SINGLE, FilterCore.filterMode);
        assertEquals(View.VISIBLE, MainActivity.seekBar.getVisibility());

        MainActivity.takeVideoLayout.performClick();
        AppHost.frames(1);
        assertTrue(VideoRecorder.recording);
        back(main);
        AppHost.frames(1);
        assertFalse(VideoRecorder.recording);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // exit: the first press only tells to press again; a second one within 3 s exits
        int toasts = ShadowToast.shownToastCount();
        back(main);
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // Waiting past the 3 s window makes the next press count as a first press again, so it
        // shows a second toast and does not exit.
        Thread.sleep(3100); // the window is measured on the wall clock
        back(main);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // Pressed within 3 s of the previous press, this one finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }
}
