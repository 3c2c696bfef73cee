/*
 * Turns the system audio stream's mute on or off through AudioManager, obtained from the
 * activity's application context.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class AudioUtils {

    public static void mute(Activity activity) {
        final AudioManager mgr = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
    }

    public static void unmute(Activity activity) {
        final AudioManager mgr = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }

}
