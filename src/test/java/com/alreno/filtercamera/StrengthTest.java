/*
 * Drives the camera screen's strength seek bar with touch events. It checks that taps at the
 * screen's two edges reach the bar's ends. It checks that a drag sets the first filter's value
 * through a linear map of progress and changes the shown frame. It checks that closing the screen
 * saves that value, and that the next start restores it together with the same frame.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrengthTest {

    @Test
    public void seekBarChangesTheFilterAndItsValueIsKeptForTheNextStart() {
        Bitmap picture = AppHost.defaultPicture();
        AppHost.start(picture);
        Bitmap before = AppHost.shownFrame();
        SeekBar seekBar = MainActivity.seekBar;
        assertEquals(50, seekBar.getProgress());

        // the enlarged bar's ends lie on the screen: a tap at its left edge gives 0, at its right edge 100
        int[] at = new int[2];
        seekBar.getLocationInWindow(at);
        // x takes the root view's first and last pixel column; y is three quarters of the way down
        // the bar, in window coordinates from getLocationInWindow.
        for (int x : new int[]{0, seekBar.getRootView().getWidth() - 1}) {
            long t = android.os.SystemClock.uptimeMillis();
            AppHost.touch(seekBar.getRootView(), t, 0, MotionEvent.ACTION_DOWN, x, at[1] + seekBar.getHeight() * 0.75f);
            AppHost.touch(seekBar.getRootView(), t, 50, MotionEvent.ACTION_UP, x, at[1] + seekBar.getHeight() * 0.75f);
            assertEquals(x == 0 ? 0 : 100, seekBar.getProgress());
        }

        // drag the seek bar's thumb to the right
        FilterChoiceTest.downAt(0);
        float y = seekBar.getHeight() / 2f;
        FilterChoiceTest.touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0);
        FilterChoiceTest.touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.7f, y, 50);
        FilterChoiceTest.touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.8f, y, 100);
        FilterChoiceTest.touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.8f, y, 150);
        int progress = seekBar.getProgress();
        // The drag goes from half to 80% of the bar's width, so progress must pass 60.
        assertTrue(progress > 60);
        float value = FilterCore.filters[0].valueCurrent;
        // Progress maps linearly onto -0.4..0.4: 0 gives -0.4, 50 gives 0, and 80 gives -0.4 +
        // 0.64 = 0.24.
        assertEquals(-0.4f + 0.8f * progress / 100f, value, 1e-5f);
        // One frame is rendered so that the shown frame reflects the new value before it is
        // compared with the frame taken at the start.
        AppHost.frames(1);
        Bitmap after = AppHost.shownFrame();
        assertTrue(LivePreviewTest.meanDiff(before, after, 0, 240) > 1);

        // the screen closes: the value is saved; the next start restores it
        AppHost.controller.pause().stop().destroy();
        // Because progress is above 60, value is at least 0.08 and not 0, so the default 0 could
        // not pass unless the value was written.
        assertEquals(value, AppSettings.settingsPrefs.getFloat("filter pars base 0", 0), 0f);
        AppHost.start(picture);
        assertEquals(value, FilterCore.filters[0].valueCurrent, 0f);
        assertEquals(progress, MainActivity.seekBar.getProgress());
        // A difference near zero shows that the restored value produces the same frame as before
        // the screen closed.
        assertEquals(0, LivePreviewTest.meanDiff(after, AppHost.shownFrame(), 0, 240), 0.01);
    }
}
