/*
 * Shows a captured or imported photo, or a recorded video, and lets the user filter, rotate, save
 * and share it. The static mode and importMode are set before the screen starts, and onCreate uses
 * them to open the picker, the camera, the filter panel for an image already in originalBitmap, or
 * the video player. Image work goes through ProgressTaskRunner.runWithProgress as a work step
 * followed by a follow-up step, and user actions check ProgressTaskRunner.isLoading first. A
 * picked or captured image passes from onActivityResult to loadImage, applyEffect and
 * filterPanel.prepareBitmap. During video playback a polling task sets playState, and playState
 * decides when the screen may be left.
 */
package com.alreno.filtercamera.ForShareActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.BaseActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.VideoRecorder;
import com.alreno.filtercamera.Utils.BitmapMirror;
import com.alreno.filtercamera.Utils.FileUtils;
import com.alreno.filtercamera.Utils.FilterThumbnailBar;
import com.alreno.filtercamera.Utils.ProgressTaskRunner;
import com.alreno.filtercamera.Utils.StorageUtils;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.core.FilterCatalog.FilterType;

import java.io.File;

public class ShareActivity extends BaseActivity {

    /**
     * Chooses between the photo workflow and the video-preview workflow; many methods branch on
     * it.
     */
    public enum Mode { CAPTURE, VIDEO }
    /**
     * Read only in photo mode. IMPORT_NEW_IMAGE opens the picker and TAKE_THE_PICTURE opens the
     * camera. Any other value, such as SHARE, works on the image already held in originalBitmap.
     */
    public enum ImportMode { TAKE_THE_PICTURE, IMPORT_NEW_IMAGE, SHARE }
    /**
     * CAN_EXIT means no tracking task is running. START_SEEK_BAR means startSeekTracking's loop is
     * running. WAIT_SEEK_BAR means an exit was asked during that loop. In the last two states,
     * leaving the screen is refused until onPostExecute restores CAN_EXIT.
     */
    private enum PlayState { CAN_EXIT, START_SEEK_BAR, WAIT_SEEK_BAR }

    // ---------------------- static fields ------------------------------
    public static ImportMode importMode; // action when enter activity
    /**
     * Spinner shown at the start of setupVideo and dismissed in onPrepared; a new one is built in
     * each onCreate.
     */
    public static ProgressDialog progressDialog;
    public static Mode mode; // capture or video
    /**
     * The unfiltered image. applyEffect filters from it into ShareView.sourceBitmap, so
     * rotateImage turns both bitmaps together. release() clears it.
     */
    public static Bitmap originalBitmap; // bitmap for image preview and for filters-seq application
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();//options for bitmap decoding
    static
    {
        //decoding params initialize:
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inSampleSize 1 decodes at full resolution; ShareView.scaleBitmap makes the smaller copy
        // used for display.
        decodeOptions.inSampleSize = 1;
    }
    /**
     * Written by saveImage's work step, then read by its follow-up step and by the share intent in
     * shareImage.
     */
    public static String savedPath = null, savedName = null; // saved image params (path & name);
    // duration of video
    private static int videoDuration;

    // seek position of video progress-bar
    private static int seekPosition;
    /**
     * Set in onPause and read in onResume to restart playback at seekPosition; resetSeek sets it
     * back to false.
     */
    private static boolean wasPlaying; // is Video playing (for preview) before app minimized
    /**
     * Static, so the choice carries over to the next video preview. onPrepared applies it and the
     * audio menu item toggles it.
     */
    private static boolean audioOn = true; // is audio enabled (for preview)


    Toolbar toolbar; // toolbar with share menu and back-button
    ShareFilterController filterPanel;
    ShareView shareView;// custom view to display Bitmap (original or filtered);
    FilterThumbnailBar slider = new FilterThumbnailBar(); // horizontal scroll bar with filter-choice
    VideoView videoView; // videoPlayer
    ImageView playPauseIcon;
    RelativeLayout playPauseLayout;
    SeekBar seekBar;
    MediaPlayer player;
    TextView titleView;

    // path to received image
    String imagePath;

    // filter-slider state
    ShareFilterState filterSettings = new ShareFilterState();

    // state of video
    private volatile PlayState playState;

    /**
     * Let onActivityResult tell a picker result from a camera result.
     */
    int requestPick = 1, requestCapture = 2; // request codes for incoming intents

    // Action after image saving callback.
    private interface HideSliderTarget {
        void onReady();
    }
    /**
     * Set by shareImage and run once there is a file to share. For photos that is after
     * saveImage(true) finishes; for video it runs at once. It is cleared after running, so each
     * stored action runs at most once.
     */
    private HideSliderTarget pendingAction = null;
    private void setPendingAction(HideSliderTarget action) {
        pendingAction = action;
    }


    /**
     * While another task is loading, only a wait toast is shown. Otherwise the work step applies
     * filter k with originalBitmap as the source and ShareView.sourceBitmap as the target, then
     * rebuilds the display copy. r runs as the follow-up.
     */
    private void applyEffect(final FilterType k, final Runnable r) {
        if(ProgressTaskRunner.isLoading) {
            showWaitMessage();
        }
        else {
            ProgressTaskRunner.runWithProgress(shareView, new Runnable() {
                        @Override
                        public void run() {
                            FilterCore.applyFilterKind(k, originalBitmap, ShareView.sourceBitmap);
                            ShareView.scaleBitmap();
                        }
                    }, r
            );
        }
    }

    /**
     * Asks the media scanner to index the new file so it appears in the device's media store.
     */
    private void scanFile(String path) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanFileIntent.setData(contentUri);
        sendBroadcast(scanFileIntent);
    }
    /**
     * Writes ShareView.sourceBitmap, the filtered full-size image. When sharing (true), it writes
     * to the fixed AppSettings.filteredImagePath and then runs pendingAction. When saving (false),
     * it takes a free name from StorageUtils.findFreeFileName in AppSettings.cornerFolder, then
     * scans the file and toasts its path.
     */
    private void saveImage(final boolean shareTarget) {
        if(ProgressTaskRunner.isLoading) {
            showWaitMessage();
        }
        else {
            ProgressTaskRunner.runWithProgress(shareView,
                    new Runnable() {
                        @Override
                        public void run() {
                            if(shareTarget) {
                                savedName = "filtered_image.jpg";
                                savedPath = AppSettings.filteredImagePath;
                                StorageUtils.saveBitmap(ShareView.sourceBitmap, AppSettings.filteredImagePath);
                            }
                            else {
                                savedName = StorageUtils.findFreeFileName("image", "_", ".jpg", AppSettings.cornerFolder);
                                savedPath = AppSettings.cornerFolder + savedName;
                                StorageUtils.saveBitmap(ShareView.sourceBitmap, savedPath);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if(shareTarget) {
                                if(pendingAction != null) {
                                    pendingAction.onReady();
                                    pendingAction = null;
                                }
                            }
                            else {
                                scanFile(savedPath);
                                ToastHelper.showToastOnMainThread(ShareActivity.this, getResources().getString(R.string.image_saved_to) + savedPath, Toast.LENGTH_LONG);
                            }
                        }
                    }
            );
        }

    }

    /**
     * The result returns to onActivityResult with requestCode as its request code.
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser offers every app able to return an image; if the pick is cancelled,
        // onActivityResult finishes the screen.
        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), requestCode);
    }
    /**
     * Asks a camera app to write its photo to AppSettings.tempCameraPhotoPath, which onCapture
     * later decodes. If no app can handle the intent, an error toast is shown and the screen
     * closes.
     */
    private void captureImage(int requestCode)
    {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AppSettings.tempCameraPhotoPath)));

        if (i.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(i, requestCode);
        } else {
            ToastHelper.showToast(this, R.string.error, Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * Rotates both the filtered and the original bitmap in the same direction, so filters applied
     * later from originalBitmap keep the new orientation. The filter panel is then re-prepared
     * from the rotated original. The clockwise menu item passes true.
     */
    private void rotateImage(final boolean clockwise) {
        if(ProgressTaskRunner.isLoading) {
            showWaitMessage();
        }
        else {
            ProgressTaskRunner.runWithProgress(shareView,
                    new Runnable() {
                        @Override
                        public void run() {
                            ShareView.sourceBitmap = BitmapMirror.rotate(ShareView.sourceBitmap, clockwise);
                            originalBitmap = BitmapMirror.rotate(originalBitmap, clockwise);
                            ShareView.scaleBitmap();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            filterPanel.prepareBitmap(originalBitmap);
                        }
                    }
            );
        }
    }

    private void onPicked(Intent i) {
        // set original image
        Uri selectedImage = i.getData();
        // loadImage decodes from a file path, so the returned content Uri is resolved to one here.
        imagePath = FileUtils.getPath(this, selectedImage);

        loadImage();
    }
    private void onCapture()
    {
        // The camera result itself is not read; the photo is at the path that captureImage passed
        // as EXTRA_OUTPUT.
        imagePath = AppSettings.tempCameraPhotoPath;
        loadImage();
    }

    // title click leaves the screen, share and save buttons act on the image or video
    private void bindButtons() {
        if(titleView != null)
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitScreen();
                }
            });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == Mode.VIDEO && videoView.isPlaying()) {
                    pauseVideo();
                }
                shareImage();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recorded video already sits at VideoRecorder.outputPath, so in video mode
                // saving only reports that path; photos are written by saveImage(false).
                if(mode == Mode.VIDEO) {
                    ToastHelper.showToastOnMainThread(ShareActivity.this, getResources().getString(R.string.video_saved_to) + VideoRecorder.outputPath, Toast.LENGTH_SHORT);
                }
                else
                    saveImage(false);
            }
        });
    }

    /**
     * Called for video, and for images opened in a filter mode other than SINGLE. It hides both
     * the thumbnail bar and the filter's seek bar.
     */
    private void hideFilterSlider(HorizontalScrollView sliderView) {
        sliderView.setVisibility(View.GONE); // hide filter slider
        filterPanel.getSeekBar().setVisibility(View.GONE); // hide seekbar
    }

    /**
     * Takes the first TextView child of the toolbar as the title view, so that bindButtons can
     * make it clickable. titleView stays null if the toolbar has no TextView child.
     */
    private void findTitleView() {
        titleView = null;
        for(int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if(v instanceof TextView) {
                titleView = (TextView) v;
                break;
            }
        }
    }
    // load new background in sourceBitmap view
    private void loadImage()
    {
        // Unlike the other actions, this does not check isLoading. The work step decodes imagePath
        // and keeps a mutable ARGB_8888 copy as originalBitmap, so later filters start from the
        // unmodified image. If the decode fails, it returns early with sourceBitmap still null.
        ProgressTaskRunner.runWithProgress(shareView,
                new Runnable() {
                    @Override
                    public void run() {
                        ShareView.sourceBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);
                        if (ShareView.sourceBitmap == null) return;
                        originalBitmap = ShareView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        ShareView.scaleBitmap();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // A path that gives no picture leaves nothing to show, so the screen
                        // closes, as after a cancelled pick.
                        if (ShareView.sourceBitmap == null) {
                            ToastHelper.showToast(ShareActivity.this, R.string.load_image_error, Toast.LENGTH_SHORT);
                            finish();
                            return;
                        }
                        // The current filter is applied to the new image before the filter panel
                        // gets the unfiltered original, so the preview opens with the last chosen
                        // filter.
                        applyEffect(FilterCore.currentFilter.filter, new Runnable() {
                            @Override
                            public void run() {
                                filterPanel.prepareBitmap(originalBitmap);
                            }
                        });
                    }
                }
        );
    }


    // stops the video and leaves the screen unless the seek bar tracking is still running
    private void exitScreen() {
        if(ProgressTaskRunner.isLoading) {
            showWaitMessage();
        }
        else {
            if (mode == Mode.VIDEO) {
                stopVideo();
                // On the first exit request during tracking, only stopVideo runs and the state
                // becomes WAIT_SEEK_BAR. When the loop sees that playback has ended, onPostExecute
                // sets CAN_EXIT, and a later request then finishes the screen.
                if (playState == PlayState.START_SEEK_BAR) {
                    playState = PlayState.WAIT_SEEK_BAR;
                    return;
                }
                else if (playState == PlayState.WAIT_SEEK_BAR)
                    return;
            }
            finish();
        }
    }

    private void setupVideo() {
        // The spinner stays up until onPrepared dismisses it, after the player is ready and the
        // position has been restored. seekBar is looked up only here, so in photo mode it is never
        // set.
        progressDialog.show();
        seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        shareView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.VISIBLE);
        playPauseLayout.setVisibility(View.VISIBLE);

        Log.d("TEST", "ShareActivity flag 3.1");
        videoView.setVideoPath(VideoRecorder.outputPath);
        resetSeek();

        Log.d("TEST", "ShareActivity flag 3.2");

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // At the end of the video, the resume state is reset and the icon returns to play.
                resetSeek();
                playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                playPauseLayout.setAlpha(1.0f);
                ToastHelper.showToastOnMainThread(ShareActivity.this, getResources().getString(R.string.video_stopped), Toast.LENGTH_SHORT);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Stored so that the audio menu item can change this player's volume.
                player = mediaPlayer;

                if(!audioOn)
                    player.setVolume(0,0);
                // Restores the position set by onPause, or the value set by resetSeek.
                videoView.seekTo(seekPosition);
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_DOWN must be consumed (return true) for the view to receive the
                        // matching ACTION_UP, and that ACTION_UP toggles play and pause. All other
                        // actions are passed on.
                        if(event.getAction() != MotionEvent.ACTION_DOWN) {
                            if(event.getAction() == MotionEvent.ACTION_UP) {
                                if(videoView.isPlaying())
                                    pauseVideo();
                                else
                                    playVideo();
                                return true;
                            }
                            return false;
                        }
                        return true;
                    }
                });
                playPauseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(videoView.isPlaying())
                            pauseVideo();
                        else
                            playVideo();
                    }
                });
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        // The duration is read when the video size is reported. Until then
                        // videoDuration keeps its previous value, 0 at first, and the seek-bar
                        // arithmetic uses that value.
                        videoDuration = videoView.getDuration();
                    }
                });
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set by the tracking loop arrives while the video plays and is
                        // ignored here. A drag pauses playback through onStartTrackingTouch, and
                        // only then is progress mapped back to a time. With max 100, duration 8000
                        // ms and progress 50, the video seeks to 4000 ms.
                        if(!videoView.isPlaying()) {
                            if(ShareActivity.this.seekBar.getVisibility() == View.INVISIBLE)
                                ShareActivity.this.seekBar.setVisibility(View.VISIBLE);
                            videoView.seekTo((int)((float) videoDuration * progress / ShareActivity.this.seekBar.getMax()));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        pauseVideo();
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        playVideo();
                    }
                });
                progressDialog.dismiss();
                Log.d("TEST", "ShareActivity flag 3.3");

            }
        });
    }

    /**
     * On success, the picked or captured image is loaded. If either request is cancelled, the
     * screen closes, since it then has no image to show.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("TEST", "onActivityResult (ShareActivity)");

        if(resultCode == RESULT_OK)
        {
            if(requestCode == requestPick)
                onPicked(data); // if image picked: load background
            else if(requestCode == requestCapture)
                onCapture();
        }
        else
        {
            if(requestCode == requestPick)
            {
                finish();
            }
            else if(requestCode == requestCapture)
            {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and the filter controller are set up first. A mode-specific branch then starts the
        // picker, the camera, the filter panel or the video player, and the toolbar and buttons
        // are bound last.
        super.onCreate(savedInstanceState);
        FilterBase.initialized = false;
        Log.e("TEST", "ShareActivity (onCreate)");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.share_activity_layout);

        progressDialog = new ProgressDialog(ShareActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.loading));

        // init controller
        filterPanel = new ShareFilterController((ImageView)findViewById(R.id.filtered_iv), (SeekBar) findViewById(R.id.filters_sb), new ShareFilterController.FilterListener() {
            @Override
            public void onTrackingStopped() { // after seekBar change
                applyEffect(FilterCore.currentFilter.filter, new Runnable() {
                    @Override
                    public void run() {
                        filterPanel.getImageView().setVisibility(View.INVISIBLE);
                    }
                });
            }
        });


        shareView = (ShareView)findViewById(R.id.share_image_view);
        videoView = (VideoView) findViewById(R.id.video_view);

        playPauseIcon = (ImageView) findViewById(R.id.play_pause_iv);
        playPauseLayout = (RelativeLayout) findViewById(R.id.play_pause_rl);
        HorizontalScrollView sliderView = (HorizontalScrollView) findViewById(R.id.filters_slider);


        // The flag is static, so any value left set by an earlier screen is cleared before an
        // action checks it.
        ProgressTaskRunner.isLoading = false;
        if(mode == Mode.CAPTURE) {
            slider.init(this, sliderView);
            // Once the chosen thumbnail's filter has been applied, the seek bar is set to that
            // filter's slider state, and the panel starts with the seek bar's current progress.
            slider.setListener(new FilterThumbnailBar.OnFilterSelectedListener() {
                @Override
                public void onFilterSelected(FilterType k) {
                    applyEffect(k, new Runnable() {
                        @Override
                        public void run() {
                            FilterCore.currentFilter.updateSlider(filterPanel.getSeekBar());
                            filterPanel.startFilter(filterPanel.getSeekBar().getProgress());
                        }
                    });
                }
            });
            if(importMode == ShareActivity.ImportMode.IMPORT_NEW_IMAGE)
                pickImage(requestPick);
            else if(importMode == ShareActivity.ImportMode.TAKE_THE_PICTURE)
                captureImage(requestCapture);
            else if(FilterCore.filterMode == FilterCore.FilterMode.SINGLE) {
                filterPanel.prepareBitmap(originalBitmap);
            }
            else {
                hideFilterSlider(sliderView);
            }
        } else {
            hideFilterSlider(sliderView);
            playState = PlayState.CAN_EXIT;
            // If player setup fails, a toast is shown and the screen stays open.
            try {
                setupVideo();
            }
            catch(Exception e) {
                ToastHelper.showToastOnMainThread(ShareActivity.this, getResources().getString(R.string.video_view_init_error), Toast.LENGTH_LONG);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(4.0f);
        getSupportActionBar().setTitle(getResources().getString(R.string.back));

        // Runs after the title has been set above, so the toolbar already holds the title's view.
        findTitleView();
        bindButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Photo mode gets the rotation menu. Video mode gets the audio menu, whose first item
        // shows an icon matching the static audioOn.
        if(mode == Mode.CAPTURE) {
            inflater.inflate(R.menu.share_activity_action_bar_menu, menu);
        }
        else {
            inflater.inflate(R.menu.share_activity_action_bar_video_menu, menu);

            if(audioOn)
                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_audio_on));
            else
                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_audio_off));
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void setTitle(CharSequence title) {
        this.getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a pool thread, polls every 20 ms while the video plays and sets progress to max ×
     * position / duration. For example, max 100, position 2000 ms and duration 8000 ms give 25.
     * When playback stops by pause, stop or end, the loop exits, and onPostExecute on the main
     * thread hides the bar and sets CAN_EXIT. An exception ends the loop and is logged.
     */
    private void startSeekTracking() {
        playState = PlayState.START_SEEK_BAR;
        seekBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void ... params) {
                try {
                    while (videoView.isPlaying()) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        seekBar.setProgress((int) ((float) seekBar.getMax() * videoView.getCurrentPosition() / ShareActivity.videoDuration));
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                seekBar.setVisibility(View.INVISIBLE);
                playState = PlayState.CAN_EXIT;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each start launches a new tracking task; the play/pause overlay fades to 0.2 alpha over 2000
     * ms.
     */
    private void playVideo() {
        ToastHelper.showToastOnMainThread(ShareActivity.this, getResources().getString(R.string.video_start), Toast.LENGTH_SHORT);
        videoView.start();
        playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        playPauseLayout.setAlpha(1.0f);
        playPauseLayout.animate().alpha(0.2f).setDuration(2000).setListener(null);
        startSeekTracking();
        Log.e("TEST", "play_video");
    }
    private void pauseVideo() {
        ToastHelper.showToastOnMainThread(ShareActivity.this, getResources().getString(R.string.video_pause), Toast.LENGTH_SHORT);
        videoView.pause();
        playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        playPauseLayout.setAlpha(0.2f);
        playPauseLayout.animate().alpha(1.0f).setDuration(125).setListener(null);
        Log.e("TEST", "pause_video");
    }
    /**
     * stopPlayback runs only while the video is playing, and any exception is logged so that exit
     * and destroy carry on.
     */
    private void stopVideo() {
        try {
            if(videoView.isPlaying())
                videoView.stopPlayback();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Log.e("TEST", "stop_video");
    }
    /**
     * Called on setup and on completion, so onResume does not restart a video that was not
     * playing.
     */
    private void resetSeek() {
        seekPosition = 1;
        wasPlaying = false;
    }

    @Override
    public void onPause() {
        // Filter parameters are saved on every pause. In video mode, the position is stored only
        // if the video was playing, and playback is then paused.
        super.onPause();
        Log.e("TEST", "onPause in ShareActivity");
        AppSettings.saveFilterParams(FilterCore.filters);
        if(mode == Mode.VIDEO)
        {
            // remember playback position to resume it later
            wasPlaying = videoView.isPlaying();
            if(wasPlaying)
            {
                seekPosition = videoView.getCurrentPosition();
                pauseVideo();
            }
        }
    }


    /**
     * Drops the static bitmaps held by this screen, ShareView and ShareFilterController; it needs
     * no instance.
     */
    public static void release()
    {
        ShareView.clearBitmaps();
        ShareFilterController.release();
        originalBitmap = null; // original
    }

    @Override
    public void onResume() {
        super.onResume();
        FilterBase.initialized = false;
        Log.e("TEST", "onResume in ShareActivity");
        // Restarts only a video that was playing when the screen paused, at the stored position.
        if(mode == Mode.VIDEO && wasPlaying)
        {
            videoView.seekTo(seekPosition);
            playVideo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TEST", "onDestroy ShareActivity");
        if(mode == Mode.VIDEO)
            stopVideo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In video mode, Back pauses rather than stops. As in exitScreen, it is swallowed while
        // seek tracking runs or after an exit was already asked; it is also swallowed while a task
        // is loading. Otherwise, default Back handling applies.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(mode == Mode.VIDEO)
            {
                if(videoView.isPlaying())
                    pauseVideo();
                if(playState == PlayState.START_SEEK_BAR) {
                    playState = PlayState.WAIT_SEEK_BAR;
                    return true;
                }
                else if(playState == PlayState.WAIT_SEEK_BAR)
                    return true;
            }
            if(ProgressTaskRunner.isLoading)
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showWaitMessage() {
        ToastHelper.showToast(this, R.string.finish_process_wait, Toast.LENGTH_SHORT);
    }

    // share image
    private void shareImage() {
        if(ProgressTaskRunner.isLoading)
        {
            showWaitMessage();
        }
        else {
            // The share action is stored first and runs once its file exists. For photos,
            // saveImage(true) writes the filtered image and then runs the action; for video, it
            // runs at once on the recorded file.
            setPendingAction(new HideSliderTarget() {
                @Override
                public void onReady() {
                    // share saved image or recorded video
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    File shareFile = new File(mode == Mode.CAPTURE ? savedPath : VideoRecorder.outputPath);
                    if(shareFile == null)
                        ToastHelper.showToast(ShareActivity.this, R.string.image_file_null, Toast.LENGTH_SHORT);
                    else if(!shareFile.exists())
                        ToastHelper.showToast(ShareActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT);
                    else {
                        // A missing file only shows a toast. Otherwise the intent carries a file
                        // Uri as EXTRA_STREAM and the file name as EXTRA_TEXT.
                        Uri uri = Uri.fromFile(shareFile);
                        if (mode == Mode.CAPTURE) {
                            i.putExtra(Intent.EXTRA_TEXT, savedName);
                            i.setType("image/jpeg");
                            i.putExtra(Intent.EXTRA_STREAM, uri);
                        } else {
                            i.putExtra(Intent.EXTRA_TEXT, VideoRecorder.fileName);
                            i.setType("video/mp4");
                            i.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        startActivity(i);
                    }
                }
            });
            if(mode == Mode.CAPTURE)
                saveImage(true);
            else if(pendingAction != null) {
                pendingAction.onReady();
                pendingAction = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId())
        {
            // Home repeats exitScreen's rules, and the rotation items call rotateImage. The audio
            // item flips the static audioOn, changes its icon and, once a player exists, sets the
            // volume.
            case android.R.id.home: {
                if (ProgressTaskRunner.isLoading) {
                    showWaitMessage();
                } else {
                    if (mode == Mode.VIDEO) {
                        stopVideo();
                        if (playState == PlayState.START_SEEK_BAR) {
                            playState = PlayState.WAIT_SEEK_BAR;
                            return true;
                        }
                        else if (playState == PlayState.WAIT_SEEK_BAR)
                            return true;
                    }
                    finish();
                }
                break;
            }
            case R.id.rotate_90_ccw: {
                rotateImage(false);
                break;
            }
            case R.id.rotate_90_cw: {
                rotateImage(true);
                break;
            }
            case R.id.audio: {
                audioOn = !audioOn;
                if(audioOn) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_audio_on));
                    // player is only assigned in onPrepared, which applies audioOn itself.
                    if (player != null) player.setVolume(1f, 1f);
                }
                else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_audio_off));
                    if (player != null) player.setVolume(0f, 0f);
                }
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
