/*
 * Records video from the camera screen and follows the file into the share screen. Reflection
 * reaches MainActivity's private videoRecorder and the MediaRecorder inside it, so the test can
 * check the recorder's settings and the frame passed to its surface. A first recording is stopped
 * with back; a second, with audio off, is stopped by a second tap, which opens the share screen.
 * There the test drives the VideoView's player by hand through prepare, mute, play and pause,
 * seek, the sound toggle, save and share.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.alreno.filtercamera.ForShareActivity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** A tap on the video button, acted on at the next frame. */
    private static void tapVideo() {
        MainActivity.takeVideoLayout.performClick();
        AppHost.frames(2);
    }

    /** The recorder now recording; the device writes the file it was given. */
    private static ShadowMediaRecorder recorder(MainActivity main) throws Exception {
        // Both fields are private: the activity's VideoRecorder is read first, then the
        // MediaRecorder it holds.
        Field f = MainActivity.class.getDeclaredField("videoRecorder"), r = VideoRecorder.class.getDeclaredField("mediaRecorder");
        f.setAccessible(true);
        r.setAccessible(true);
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) r.get(f.get(main)));
        // Fails unless the recorder has reached the recording state.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // Opening and closing a stream creates the output file, empty, at the path the recorder
        // was given.
        new FileOutputStream(rec.getOutputPath()).close();
        return rec;
    }

    @Test
    public void recordsTheFilteredPreviewAndSharesTheVideo() throws Exception {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        tapVideo();
        ShadowMediaRecorder rec = recorder(main);
        // Files are numbered from 1 in cornerFolder, so the first recording is video_1.mp4 and the
        // second video_2.mp4.
        assertEquals(AppSettings.cornerFolder + "video_1.mp4", rec.getOutputPath());
        assertEquals(AppHost.PREVIEW_WIDTH, rec.getVideoWidth());
        assertEquals(AppHost.PREVIEW_HEIGHT, rec.getVideoHeight());
        // The maximum length is three minutes, 180000 ms.
        assertEquals(3 * 60 * 1000, rec.getMaxDuration());
        assertEquals(MediaRecorder.AudioEncoder.AAC, rec.getAudioEncoder());
        // the drawer's video items are dimmed while recording
        assertEquals(0.4f, MainActivity.drawerSettings.maxVideoLengthLayout.getAlpha(), 0f);
        // the frame sent to the recorder's surface is the filtered frame shown
        Bitmap sent = Bitmap.createBitmap(AppHost.PREVIEW_WIDTH, AppHost.PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        // VideoRecorder.allocation is static and holds the frame last sent to the recorder's
        // surface.
        VideoRecorder.allocation.copyTo(sent);
        assertTrue(sent.sameAs(AppHost.shownFrame()));

        // back stops the recording and stays on the camera screen
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.frames(1);
        assertFalse(VideoRecorder.recording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertEquals(1f, MainActivity.drawerSettings.maxVideoLengthLayout.getAlpha(), 0f);
        // Back starts no activity, unlike the second tap of the video button further down.
        assertNull(shadowOf(main).getNextStartedActivity());

        // audio off in the drawer, then a new file; a second tap stops and opens the share screen
        main.findViewById(R.id.audio_enabled_layout).performClick();
        tapVideo();
        rec = recorder(main);
        String path = AppSettings.cornerFolder + "video_2.mp4";
        assertEquals(path, rec.getOutputPath());
        // 0 means no audio encoder was set for this recording.
        assertEquals(0, rec.getAudioEncoder());
        tapVideo();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        // mode is static and was set before the share screen is built.
        assertEquals(ShareActivity.Mode.VIDEO, ShareActivity.mode);
        // Robolectric records started intents but does not launch them, so the share activity is
        // built from the intent MainActivity started.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // the video view plays the file: the host prepares its player
        VideoView video = share.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(path, shadowVideo.getVideoPath());
        // The shadow view has no real media, so the duration and the media info for the path are
        // registered by hand: 2000 ms long, with a preparation delay of 0.
        shadowVideo.setDuration(2000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // the sound item works before the player is ready, which then starts muted
        shadowOf(share).clickMenuItem(R.id.audio);
        shadowVideo.getOnPreparedListener().onPrepared(player);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // onPrepared registered a size listener on player; the field is private, so it is read by
        // reflection and called with a 320 by 240 size.
        Field sizeListener = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        sizeListener.setAccessible(true);
        ((MediaPlayer.OnVideoSizeChangedListener) sizeListener.get(player)).onVideoSizeChanged(player, 320, 240);

        View playPause = share.findViewById(R.id.play_pause_rl);
        playPause.performClick();
        // Each click on the play/pause area toggles playback.
        assertTrue(video.isPlaying());
        playPause.performClick();
        assertFalse(video.isPlaying());
        SeekBar seek = share.findViewById(R.id.video_seek_bar);
        AppHost.waitFor(() -> seek.getVisibility() == View.INVISIBLE); // the tracking task has ended
        // A quarter of the bar's max maps to a quarter of the 2000 ms duration, so the change
        // listener seeks the video to 500 ms.
        seek.setProgress(seek.getMax() / 4);
        assertEquals(500, video.getCurrentPosition());

        shadowOf(share).clickMenuItem(R.id.audio);
        // The sound item toggles: from muted, one click sets volume 1 and the next sets 0 again.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        shadowOf(share).clickMenuItem(R.id.audio);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        share.findViewById(R.id.save_btn).performClick();
        // Idling lets the save finish; its toast ends with the saved file's path.
        AppHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(path));
        share.findViewById(R.id.share_btn).performClick();
        // Sharing sends the same path as a file URI with type video/mp4.
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
