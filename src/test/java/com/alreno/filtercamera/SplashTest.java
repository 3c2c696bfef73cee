/*
 * Checks the splash screen under Robolectric: which of six original and filtered picture pairs it
 * shows, how the filtered picture fades in over the original before the camera screen starts, and
 * how the pair number saved in shared preferences advances on each launch. shownPair works out the
 * pair from the resource ids the two ImageViews' drawables were created from. play advances the
 * main looper while the Choreographer is paused, so animation frames come only from looper time.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static int shownPair(SplashScreenActivity splash) {
        ImageView original = splash.findViewById(R.id.original_filtered_iv), filtered = splash.findViewById(R.id.filtered_iv);
        int[] originals = {R.drawable.original_1, R.drawable.original_2, R.drawable.original_3, R.drawable.original_4, R.drawable.original_5, R.drawable.original_6};
        int[] filtereds = {R.drawable.filtered_1, R.drawable.filtered_2, R.drawable.filtered_3, R.drawable.filtered_4, R.drawable.filtered_5, R.drawable.filtered_6};
        // Returns i + 1 for the first i where both views match the i-th pair. It returns 0 when no
        // pair matches, for example when the two views show drawables from different pairs.
        for (int i = 0; i < 6; i++)
            if (shadowOf(original.getDrawable()).getCreatedFromResId() == originals[i]
                    && shadowOf(filtered.getDrawable()).getCreatedFromResId() == filtereds[i])
                return i + 1;
        return 0;
    }

    /** Lets the animation run frame by frame, as the display's vsync drives it. */
    private static void play(int millis) {
        // The looper moves in 10 ms steps, so millis is rounded up to a multiple of 10: play(1355)
        // idles 136 steps, which is 1360 ms.
        for (int t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The launcher shows pair 1, fades the filtered picture in over the original, then starts the camera screen. */
    @Test
    public void splashFadesPairOneThenOpensCamera() {
        // Must be set before the activity is built, so the fade moves forward only as play idles
        // the looper and not by wall-clock time.
        ShadowChoreographer.setPaused(true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ImageView original = splash.findViewById(R.id.original_filtered_iv), filtered = splash.findViewById(R.id.filtered_iv);
        // With no pair number saved yet, the first launch shows pair 1.
        assertEquals(1, shownPair(splash));

        play(1350);
        // The filtered alpha rises as the original alpha falls, and at 1350 ms both must be within
        // 0.05 of 0.5; the camera screen must not have been started yet.
        assertEquals(0.5f, filtered.getAlpha(), 0.05f);
        assertEquals(0.5f, original.getAlpha(), 0.05f);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Plays on to 50 ms past animationDuration, so the end of the fade has been handled; if
        // animationDuration were 3000, this would idle a further 1700 ms.
        play(splash.animationDuration - 1350 + 50);
        assertEquals(1f, filtered.getAlpha(), 0f);
        assertEquals(0f, original.getAlpha(), 0f);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Each launch shows the pair after the saved one, 6 wraps to 1, and the shown pair is saved. */
    @Test
    public void splashPairCycles() {
        // Uses the same preferences file and key that the activity reads at launch.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // Each row is {saved, expected shown}; the row {6, 1} checks the wrap from the last pair
        // to the first.
        int[][] savedToShown = {{3, 4}, {5, 6}, {6, 1}};
        for (int[] c : savedToShown) {
            // commit writes synchronously, so the activity built on the next line already reads
            // the new value.
            prefs.edit().putInt("splash number", c[0]).commit();
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            assertEquals(c[1], shownPair(splash));
            // The shown number is also stored, so the next launch advances from it.
            assertEquals(c[1], prefs.getInt("splash number", 0));
        }
    }
}
