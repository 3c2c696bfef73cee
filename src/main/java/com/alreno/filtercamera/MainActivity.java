/*
 * Runs the live filtered-camera screen: it opens the device camera, sends each preview frame to
 * the shared FilterCore controller, and wires up the toolbar, the settings drawer, the filter-mode
 * menu and the flash, photo, video and camera-switch buttons. Almost all state sits in public
 * static fields, so it can be read without an instance and is not tied to one activity object.
 * onCreate binds the views; onResume then calls reinitCamera, which starts the camera at once if
 * the TextureView is available or else waits for onSurfaceTextureAvailable. onPause and
 * clearPreview tear the preview down again. User actions are gated by initLocked, which
 * showLoading sets and hideLoading clears, and most of them run their work later in a
 * FrameDoneListener handed to the controller.
 */
package com.alreno.filtercamera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.alreno.filtercamera.ForImportedImage.ImportedImageActivity;
import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.Utils.BitmapSizeUtils;
import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.Utils.DialogHelper;
import com.alreno.filtercamera.Utils.FpsCounter;
import com.alreno.filtercamera.Utils.PopupMenuUtils;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.Utils.ViewScaleUtils;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.scroll.FilterStripScroller;

import java.util.List;

/**
 * The activity is its own SurfaceTextureListener; reinitCamera registers it only when the
 * TextureView has no surface yet, so the camera then starts from onSurfaceTextureAvailable.
 */
public class MainActivity extends BaseActivity implements TextureView.SurfaceTextureListener
{
	////////////////  <<  MAIN  >>  //////////////////

	public static volatile PreviewState  previewState;
	/**
	 * startCamera checks for PAUSE and opens no camera while it is set.
	 */
	public static volatile ActivityState  activityState;
	/**
	 * Stops a second photo capture from starting while one is running; startCamera resets it to
	 * false.
	 */
	public static volatile boolean  captureInProgress;
	/**
	 * While true, checkBusy and checkInitializing reject user actions. onCreate and showLoading
	 * set it, and hideLoading is the only place that clears it.
	 */
	private static volatile boolean  initLocked;
	/**
	 * Set in onCreate; the static checks and the loading dialog take resources and toasts from it,
	 * so they need onCreate to have run first.
	 */
	public static MainActivity instance;

	/**
	 * Rebound on each setupViews call, because a restart inflates the layout again and the old
	 * views are dropped.
	 */
	public static TextureView textureView;
	public static FirstViewLayer firstViewLayer;
	public static FilteredViewLayer filteredViewLayer;
	/**
	 * Surface size and derived geometry, written by applyPreviewSize and
	 * onSurfaceTextureSizeChanged.
	 */
	public static int surfaceWidth, surfaceHeight;
	public static float centerX, centerY, aspectRatio, previewScale;
	public static boolean previewWiderThanSurface;
	/**
	 * Filled by readScreenSize in onCreate.
	 */
	public static int screenWidth, screenHeight;

	public CustomDrawerLayout drawerLayout;
	public android.support.v7.app.ActionBarDrawerToggle drawerToggle;

	private CharSequence title;
	private Toast toast = null;

	// filters
	public static FilterCore cameraController = new FilterCore();
	/**
	 * When false, showSeekBar never shows the slider, and setupViews hides it.
	 */
	public static boolean sliderEnabled = true;
	public static boolean instantFilterApply = false;
	public static HorizontalScrollView  filtersSlider;
	public static DrawerSettings drawerSettings = new DrawerSettings();
	public static CameraOptionsDialog cameraOptionsDialog = null;

	// menu
	public static MenuItem  modeMenuItem, extraMenuItem;

	// seek bar
	public static SeekBar  seekBar;

	// flash
	public static RelativeLayout flashLayout;
	public static ImageView flashIcon;
	// take photo
	public static RelativeLayout takePhotoLayout;
	public static ImageView takePhotoIcon;
	// take video
	public static RelativeLayout takeVideoLayout;
	public static ImageView takeVideoIcon;
	/**
	 * True only on API level 21 (Lollipop) or higher; set in onCreate.
	 */
	public static boolean videoSupported = false;
	private VideoRecorder videoRecorder;
	// change camera
	public static RelativeLayout changeCameraLayout;
	public static ImageView changeCameraIcon;
	// progress_bar
	public static ProgressBar progressBar;
	//  ** loading Dialog
	public static ProgressDialog loadingDialog;

	// ==========  < CAMERA variables >  ========= \\
	public static Camera  camera;
	public static Camera.Parameters  cameraParameters;
	public static Camera.Size previewSize, pictureSize;
	public static List<String>  flashModes;
	/**
	 * Reloaded from AppSettings at each startCamera, so the saved preference is what counts, not
	 * this field.
	 */
	public static boolean frontCamera;
	// ==========  < / CAMERA >   ========= //



	//      ====  ===  ===  ImportImageParams  ===  ===  ====
	public static boolean importMode = false;
	private ImageView forIconView;
	//      ====  / ImportImageParams  ====


	////////////////  <<  / MAIN  >>  //////////////////




	enum PreviewState {ON_CREATE, ON_PAUSE, ON_CLEAR_PREVIEW_DATA};
	/**
	 * Tracks the lifecycle callback that ran most recently.
	 */
	public enum ActivityState {CREATE, PAUSE, RESUME, DESTROY};





	///////////////  <<  EXIT ACTIONS  >>  //////////////////

	private boolean exitPending;
	private long lastBackPressTime;

	/**
	 * Back press: closes an open drawer first. In non-SINGLE mode it returns to SINGLE, and while
	 * recording it stops the recording. Otherwise it needs two presses within 3000 ms to exit.
	 * Each handled branch returns true so the system does not act on the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// close the drawer if it is open
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
				return true;
			}
			else if (FilterCore.filterMode != FilterCore.FilterMode.SINGLE) {
				// The mode change runs from the controller's frame-done callback, not in the key
				// handler, and it shows the seek bar again because only SINGLE mode uses it.
				cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
					@Override
					public void onFrameDone() {
						// change Mode
						FilterCore.filterMode = FilterCore.FilterMode.SINGLE;
						showSeekBar();
						updateModeIcon();
					}
				});
				return true;
			}
			else if(VideoRecorder.recording){
				cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
					@Override
					public void onFrameDone() {
						videoRecorder.stopRecording(false, 1, true);
					}
				});
				return true;
			}
			// Example: a first press at t=0 shows the toast; a press at t=2500 ms passes (2500 <=
			// 3000) and the key goes to the default handling. A press at t=4000 ms instead shows
			// the toast again and restarts the window.
			if (exitPending  &&  System.currentTimeMillis() - lastBackPressTime <= 3000L) {
				ToastHelper.cancelToast();
				return super.onKeyDown(keyCode, event);
			}
			else {
				ToastHelper.showToast(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
				exitPending = true;
			}
			// Returns false, so the first press is not consumed.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ===== ****  /  EXIT ACTIONS  **** =====


	/////////////////////////////////  < <<  TOOLBAR  >>  >  //////////////////////////////////

	// toolbar
	public Toolbar toolbar;

	/**
	 * Binds the toolbar and drawer, which setupViews must already have inflated. The drawer stays
	 * locked closed, so a swipe cannot open it; only the home button unlocks it
	 * (onOptionsItemSelected), and closing locks it again.
	 */
	private void setupToolbar(){

		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.main_screen_name));

		this.drawerLayout = (CustomDrawerLayout)findViewById(R.id.drawer_layout);
		this.drawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// drawer shadow
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Created again on each setupViews call, because a restart replaces drawerLayout.
		this.drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close){

			/** Закрытие меню */
			@Override
			 public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				MainActivity.this.drawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				MainActivity.this.toolbar.setTitle(MainActivity.this.getResources().getString(R.string.main_screen_name));
				Log.e("TEST", "onDrawerClosed");
			}

			/** Открытие меню */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				MainActivity.this.toolbar.setTitle("Settings");
				// When legalCheckPassed is set, the trial layout is hidden each time the drawer
				// opens.
				if(legalCheckPassed) {
					if (drawerSettings != null && drawerSettings.trialLayout != null && drawerSettings.trialLayout.getVisibility() == View.VISIBLE) {
						drawerSettings.trialLayout.setVisibility(View.INVISIBLE);
					}
				}
				Log.e("TEST", "onDrawerOpened");
			}

			@Override
			public void onDrawerSlide(View drawerView, float offset) {
				super.onDrawerSlide(drawerView, offset);
				Log.e("TEST", "onDrawerSlide");
			}
		};

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){
		// The unlock has to happen before drawerToggle handles the home press; otherwise the
		// locked drawer could not open.
		if(menuItem.getItemId() == android.R.id.home){
			if(!drawerLayout.isDrawerOpen(Gravity.LEFT)){
				drawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_UNLOCKED);
			}
		}
		// When the toggle consumes the home press, nothing below runs.
		if(drawerToggle.onOptionsItemSelected(menuItem)){
			return true;
		}
		else{
			switch(menuItem.getItemId()){
				case R.id.action_grid_mode:
					// gridMode is set even when checkInitializing rejects the action, while the
					// mode itself stays unchanged.
					gridMode = true;
					if(!checkInitializing())
						showGridMode();
					return true;
				case R.id.more_opts:
					if(!checkInitializing())
						showMoreMenu( findViewById(R.id.more_opts) );
					return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	///////////////////////////////////  < </  TOOLBAR  > >  ////////////////////////////////////




	private static volatile boolean gridMode = false;
	/**
	 * showLoading locks user actions until the frame callback has cycled the mode and called
	 * hideLoading. It also sets frameDone on the controller.
	 */
	private void showGridMode(){
		showLoading();
		cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
			@Override
			public void onFrameDone() {
				cycleFilterMode();
				cameraController.frameDone = true;
				hideLoading();
			}
		});
	}






	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * updateModeIcon and cycleFilterMode do nothing while modeMenuItem is null, so the icon is
	 * first set here after the menu is inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// get buttons
		modeMenuItem = menu.getItem(0);
		// The order of items in R.menu.main decides these roles: the first is the mode button and
		// the second is the extra button.
		extraMenuItem = menu.getItem(1);

		// there is already definite mode from files
		updateModeIcon();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The order matters here. AppSettings must be initialised before videoRecorder reads
	 * cornerFolder, and instance must be set before the loading dialog is built from it.
	 * setContentView must come before setupViews, which finds the views, and setupViews(false)
	 * skips inflating the layout a second time.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// onResume sets the same flag again.
		FilterBase.initialized = true;

		// video support init
		videoSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		readScreenSize();
		AppSettings.init(this, Environment.getExternalStorageDirectory().getPath());
		// Locks user actions from the start. setupViews then also shows the progress bar.
		initLocked = true;
		AppSettings.loadDevicePower(true);
		videoRecorder = new VideoRecorder(AppSettings.cornerFolder);

		// The ProgressDialog below is built from MainActivity.instance, so it must be assigned
		// first; otherwise the dialog would get null or a previous activity.
		instance = this;

		// Each new activity starts in SINGLE mode.
		FilterCore.filterMode = FilterCore.FilterMode.SINGLE;

		loadingDialog = new ProgressDialog(MainActivity.instance);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(getResources().getString(R.string.loading));

		activityState = ActivityState.CREATE;

		// Inflated before loadFilters and setupViews, which look up views in this layout.
		setContentView(R.layout.main_activity_layout);

		cameraController.loadFilters(this);

		setupViews(false);
	}

	/**
	 * Stops the frame thread and any recording, then clearPreview releases the camera and shows
	 * loading. clearPreview replaces the ON_PAUSE value set here with ON_CLEAR_PREVIEW_DATA, and
	 * both values make the next reinitCamera rebuild the views.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cameraController.stopFrameThread();
		previewState = PreviewState.ON_PAUSE;
		activityState = ActivityState.PAUSE;
		Log.e("TEST", "onPause");

		// close the drawer
		drawerLayout.closeDrawer(Gravity.LEFT);
		// stop recording if it is still active
		if (VideoRecorder.recording) {
			videoRecorder.stopRecording(false, 1, true);
		}
		clearPreview();
	}

	/**
	 * In import mode no camera is opened; otherwise the ShareActivity data is released, the busy
	 * flag is cleared and the camera is restarted through reinitCamera.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// If the package name differs from the one written here, a centred long toast is shown and
		// finish() is requested. finish() only schedules the close, so the rest of this call still
		// runs.
		if (!MainActivity.this.getPackageName().contentEquals("com.alreno.filtercamera")) {
			ToastHelper.showToastAt(this, "You use ILLEGAL version of Sketch Camera Pro app, produced by Example Apps LTD !!!", Toast.LENGTH_LONG, Gravity.CENTER);
			finish();
		}
		FilterBase.initialized = true;

		// forIconView is bound in setupViews only when importMode was already true at that time.
		if(importMode) {
			BitmapSizeUtils.queryMaxBitmapSize();
			if (ShareView.scaledBitmap != null) {
				forIconView.setVisibility(View.VISIBLE);
				forIconView.setImageBitmap(ShareView.scaledBitmap);
				forIconView.invalidate();
			}
			hideLoading();
		} else {
			ShareActivity.release();
			Log.e("TEST", "onResume");
			activityState = ActivityState.RESUME;
			// Clears the flag that the capture, import and video-share paths set before they open
			// ShareActivity.
			FilterCore.filterBusy = false;
			BitmapSizeUtils.queryMaxBitmapSize();
			// setSurfaceTextureListener(this) or initCamera depending on whether the SurfaceTexture is ready
			reinitCamera();
			// sync drawer indicator
			if (previewState == PreviewState.ON_PAUSE || previewState == PreviewState.ON_CLEAR_PREVIEW_DATA)
				drawerToggle.syncState();

			// Refreshes the mode icon for the menu item bound in onCreateOptionsMenu.
			updateModeIcon();
		}
	}

	// ==========  <  KILL APP  >  ========= \\
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("TEST", "onDestroy");
		activityState = ActivityState.DESTROY;

		// The filter parameters are saved before the controller is stopped and released.
		AppSettings.saveFilterParams(FilterCore.filters);

		if(cameraController != null) {
			cameraController.stopAndRelease();
		}
	}


	/////////////////////////////////////////////  < <<  CHECKS  >>  >  /////////////////////////////////////////////

	public static boolean isRecordingBlocked(boolean toast){
		// while recording, other actions are locked
		if (VideoRecorder.recording) {
			// With toast=false it only reports, which showMoreMenu uses to dim icons without
			// showing a message.
			if (toast) {
				ToastHelper.showToastOnMainThread(MainActivity.instance,
						instance.getResources().getString(R.string.lock_view_recording), Toast.LENGTH_SHORT);
			}
			return  true;
		}
		return false;
	}
	/**
	 * Returns true when video is NOT supported, that is, when the caller must stop, and it shows a
	 * dialog in that case.
	 */
	public static boolean checkVideoSupport(){
		if(!videoSupported) {
			DialogHelper.showMessageDialog(instance,
					instance.getResources().getString(R.string.unsupported_video_title),
					instance.getResources().getString(R.string.unsupported_video_message));
			return true;
		}
		return  false;
	}
	//    >>  main blocking checks for board interactions  <<    \\
	public static boolean checkBusy() {
		// if the state is not ready, do lock
		if (initLocked) {
			// checkBusy also blocks during recording, unlike checkInitializing; it guards the
			// flash, photo and camera-switch buttons.
			ToastHelper.showToastOnMainThread(instance,
					instance.getResources().getString(R.string.lock_init_toast), Toast.LENGTH_SHORT);
			return true;
		}
		// locked while video is recording
		else if(VideoRecorder.recording){
			ToastHelper.showToastOnMainThread(instance,
					instance.getResources().getString(R.string.lock_view_recording), Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}
	/**
	 * Used by the video button, because that button must stay usable during recording so it can
	 * stop it. It also guards the toolbar actions.
	 */
	public static boolean checkInitializing(){
		// if the state is not ready, do lock
		if(initLocked){
			ToastHelper.showToastOnMainThread(instance,
					instance.getResources().getString(R.string.lock_init_toast), Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}
	//    >>  / main blocking checks for board interactions  << /   \\

	public static void showLoading(){
		// Switches only between INVISIBLE and VISIBLE; a bar that is GONE is left as it is.
		// progressBar must already be bound by setupViews.
		if(progressBar.getVisibility() == View.INVISIBLE)
			progressBar.setVisibility(View.VISIBLE);
		initLocked = true;
	}
	/**
	 * Clears the action lock even if the bar was not visible.
	 */
	public static void hideLoading(){
		if(progressBar.getVisibility() == View.VISIBLE)
			progressBar.setVisibility(View.INVISIBLE);
		initLocked = false;
	}

/////////////////////////////////////////////  < < /  CHECKS  > />  /////////////////////////////////////////////




	/////////////////////////////////////////////  < <<  MENU_OPS  >>  >  /////////////////////////////////////////////

	FpsCounter fpsCounter = null;
	/**
	 * The request goes to ShareActivity through its static fields; the Intent carries no extras.
	 * filterBusy stays true until onResume clears it.
	 */
	private void openShareForPhoto(){
		ShareActivity.importMode = ShareActivity.ImportMode.TAKE_THE_PICTURE;
		ShareActivity.mode = ShareActivity.Mode.CAPTURE;
		FilterCore.filterBusy = true;
		// show the ShareMenu
		startActivity(new Intent(MainActivity.this, ShareActivity.class));
	}

	// camera layout
	private void openCameraOptions(){
		cameraOptionsDialog.show(this);
	}

	/**
	 * Display.getSize returns the area usable by the app, which can be smaller than the physical
	 * screen when system bars take space.
	 */
	private void readScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}
	//////////////////////////////  < </  MENU_OPS  > / >  ///////////////////////////////////



	// \@@@@@@@  / HELP FUNCS - START \  @@@@@@@/
	private void initPreviewBuffers(){
		// previewSize must already hold the preview size chosen for the open camera; startCamera
		// calls this after the parameters are applied.
		Log.e("TEST", "previewBuffersInit in MainActivity");
		cameraController.initPreviewBuffers(previewSize.width, previewSize.height);
	}

	/**
	 * Example: a 1080x1920 surface gives centerX 540, centerY 960 and aspectRatio 1080/1920 =
	 * 0.5625; the camera starts afterwards, so it sees the new geometry.
	 */
	private void applyPreviewSize(SurfaceTexture surface, int width, int height){
		surfaceWidth = width;
		surfaceHeight = height;
		centerX = (float)surfaceWidth / 2.0f;
		centerY = (float)surfaceHeight / 2.0f;
		aspectRatio = ((float)surfaceWidth / (float)surfaceHeight);
		startCamera(surface);
	}

	// build popup_menu (camera_options, import_img, buy...)
	private void showMoreMenu(View view){
		// The menu is anchored to the more_opts toolbar view found by the caller.
		PopupMenu menu = new PopupMenu(MainActivity.this, view);
		if(!legalCheckPassed)
			menu.inflate(R.menu.popup_general);
		else
			menu.inflate(R.menu.popup_general_pro);
		// Each item in these menus needs an icon, because the loops below call getIcon() on every
		// item.
		PopupMenuUtils.forceShowMenuIcons(menu);
		// dim the icons while recording
		if(isRecordingBlocked(false)){
			for(int i=0; i<menu.getMenu().size(); i++){
				// Alpha 102 of 255 (about 40%) shows the actions as disabled while recording; the
				// normal branch restores full opacity.
				menu.getMenu().getItem(i).getIcon().setAlpha(102);
			}
		} else {
			for(int i=0; i<menu.getMenu().size(); i++){
				menu.getMenu().getItem(i).getIcon().setAlpha(255);
			}
		}
		// The tune item is always removed after inflation, whichever menu was used.
		menu.getMenu().removeItem(R.id.tune);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Recording blocks each handled action with a toast. Returning false for unknown
				// ids leaves those clicks unconsumed.
				switch (item.getItemId()) {
					case R.id.camera_options:
						if (!isRecordingBlocked(true)) {
							try {
								openCameraOptions();
							} catch (Exception e) {
								e.printStackTrace();
								ToastHelper.showToastOnMainThread(MainActivity.this, "Error", Toast.LENGTH_SHORT);
							}
						}
						break;
					case R.id.camera_btn:
						if (!isRecordingBlocked(true)) {
							openShareForPhoto();
						}
						break;
					case R.id.import_image:
						if (!isRecordingBlocked(true)) {
							// In import mode no frame is taken; the import screen opens at once.
							if (importMode) {
								startActivity(new Intent(MainActivity.this, ImportedImageActivity.class));
							} else {
								showLoading();
								// take the frame
								cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
									@Override
									public void onFrameDone() {
										// Runs once the controller reports a frame; it unlocks,
										// then opens ShareActivity to import a new image in
										// capture mode.
										hideLoading();
										FilterCore.filterBusy = true;
										ShareActivity.mode = ShareActivity.Mode.CAPTURE;
										ShareActivity.importMode = ShareActivity.ImportMode.IMPORT_NEW_IMAGE;
										MainActivity.this.startActivity(new Intent(MainActivity.this, ShareActivity.class));
									}
								});
							}
						}
						break;
					case R.id.buy:
						break;
					default:
						return false;
				}
				return true;
			}
		});
		menu.show();
	}

	/**
	 * When the camera cannot be used, the user goes to the share screen in photo mode instead of
	 * staying on a blank preview.
	 */
	private void showCameraError(){
		ToastHelper.showToast(this, R.string.camera_open_error, Toast.LENGTH_SHORT);
		openShareForPhoto();
	}

	private void releaseCamera(){
		if(camera != null){
			try {
				// Both preview callbacks are removed before stopPreview and release, so no frame
				// is delivered to a released camera.
				camera.setPreviewCallback(null);
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
				// Errors are logged and swallowed, so tearing down never throws.
				e.printStackTrace();
				Log.d("TEST", "release Camera Exception");
			}
		}
	}
	// ----
	private void setupListeners(){
		// flash listener
		flashLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Advances to the next supported flash mode after the current one, wrapping at the
				// end of the list. Entries that CameraUtils.isFlashMode rejects are skipped.
				// Errors, including a missing flashModes list, end in the catch and show a toast.
				if(!checkBusy()) {
					try {
						// Example: with modes [off, auto, on] and the current mode "on" (i=2), cnt
						// wraps to 0 and the mode becomes "off".
						for (int i = 0; i < flashModes.size(); i++) {
							if (flashModes.get(i).contentEquals(cameraParameters.getFlashMode())) {
								// next supported flash mode, wrapping around
								int cnt = i == flashModes.size() - 1 ? 0 : i + 1;
								// The size+3 limit keeps the skip loop finite when no entry passes
								// isFlashMode; cnt then keeps whatever index it reached.
								int repeats = flashModes.size() + 3;
								while (!CameraUtils.isFlashMode(flashModes.get(cnt)) && repeats>0) {
									cnt = cnt == flashModes.size() - 1 ? 0 : cnt + 1;
									--repeats;
								}
								// With torchOnlyFlash, a tap only switches between off and torch and
								// ignores cnt. While the flash button is invisible, the tap does
								// nothing.
								if(CameraUtils.torchOnlyFlash){
									// When the mode is neither off nor torch, nothing changes,
									// though the icon and parameters are still applied.
									if(flashLayout.getVisibility() == View.INVISIBLE){
										return;
									} else if(cameraParameters.getFlashMode().contentEquals(Camera.Parameters.FLASH_MODE_OFF)) {
										cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									} else if(cameraParameters.getFlashMode().contentEquals(Camera.Parameters.FLASH_MODE_TORCH)){
										cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									}
								} else {
									cameraParameters.setFlashMode(flashModes.get(cnt));
								}
								CameraUtils.setFlashIcon(cameraParameters.getFlashMode(), flashIcon, MainActivity.this);
								// The new mode only reaches the device when the parameters are set
								// again on the camera.
								camera.setParameters(cameraParameters);
								// Setting i to the list size ends the search after the first
								// match.
								i = flashModes.size();
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
						ToastHelper.showToastOnMainThread(MainActivity.instance,
								instance.getResources().getString(R.string.change_flash_mode_error), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		// take photo & listen to it
		takePhotoLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The if has no braces, so it guards the single setFrameDoneListener call below
				// it.
				if(!checkBusy())
				// take the frame
				cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
					@Override
					public void onFrameDone() {
						// captureInProgress stops a second capture from starting while one is in
						// progress. On failure it is cleared and the camera restarted; startCamera
						// also resets it to false.
						if(!captureInProgress) {
							FilterCore.filterBusy = true;
							captureInProgress = true;
							// The loading dialog stays open while CameraUtils.captureAndShare
							// runs.
							loadingDialog.show();
							try {
								CameraUtils.captureAndShare();
							} catch (Exception e) {
								ToastHelper.showToastOnMainThread(MainActivity.this,
										MainActivity.instance.getResources().getString(R.string.camera_first_error), Toast.LENGTH_LONG);
								// On failure the camera is released, both flags are cleared, and
								// startCamera reopens the camera on the current surface texture.
								releaseCamera();
								captureInProgress = false;
								FilterCore.filterBusy = false;
								startCamera(textureView.getSurfaceTexture());
							}
						}
						// Runs even when a capture was already in progress, so the lock is always
						// cleared at the end.
						hideLoading();
					}
				});
			}
		});

		// take video & listen to it
		takeVideoLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// checkInitializing is used instead of checkBusy so that a tap during recording
				// can reach the stop branch.
				if(!checkInitializing())
				// take the frame
				cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
					@Override
					public void onFrameDone() {
						// check video support
						if (videoSupported) {
							// A tap while recording stops it and opens ShareActivity to share the
							// video; filterBusy is set first, as in the other share paths.
							if (VideoRecorder.recording) { // stop recording
								// go to Share Menu
								FilterCore.filterBusy = true;
								// stop recording
								videoRecorder.stopRecording(false, 1, true);
								ShareActivity.importMode = ShareActivity.ImportMode.SHARE;
								ShareActivity.mode = ShareActivity.Mode.VIDEO;
								// show the ShareMenu
								startActivity(new Intent(MainActivity.this, ShareActivity.class));
							} else { // start recording
								// The recording UI state is shown before recording is started.
								RecordingControls.showRecordingState();
								// start recording
								videoRecorder.startRecording(new MediaRecorder.OnErrorListener() {
									@Override
									public void onError(MediaRecorder mr, int what, int extra) {
										// Alert err
										ToastHelper.showToastOnMainThread(MainActivity.this,
												instance.getResources().getString(R.string.video_recording_error), Toast.LENGTH_LONG);
										// An error shows a toast and stops with the error code.
										videoRecorder.stopRecording(true, what, false);
									}
								}, new MediaRecorder.OnInfoListener() {
									// Reaching the maximum duration or file size ends the
									// recording just like a manual stop and opens the share
									// screen. Any other info code also stops the recording,
									// passing that code on.
									@Override
									public void onInfo(MediaRecorder mr, int what, int extra) {
										// auto-stop on reaching the max duration or file size
										if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
											// go to Share Menu
											FilterCore.filterBusy = true;
											// stop recording
											videoRecorder.stopRecording(false, 1, true);
											ShareActivity.importMode = ShareActivity.ImportMode.SHARE;
											ShareActivity.mode = ShareActivity.Mode.VIDEO;
											// show the ShareMenu
											startActivity(new Intent(MainActivity.this, ShareActivity.class));
										} else { // stop recording
											try {
												videoRecorder.stopRecording(true, what, true);
											} catch (Exception e) {
												e.printStackTrace();
												// Alert err
												ToastHelper.showToastOnMainThread(MainActivity.this,
														instance.getResources().getString(R.string.stop_video_recording_error), Toast.LENGTH_LONG);
											}
										}
									}
								});
							}
						} else {
							// Runs when videoSupported is false, below API 21.
							DialogHelper.showMessageDialog(MainActivity.instance,
									instance.getResources().getString(R.string.unsupported_video_recording_title),
									instance.getResources().getString(R.string.unsupported_video_recording_message));
						}
					}
				});
			}
		});

		// change camera & listen to it
		changeCameraLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The switch takes effect because startCamera reads frontCamera back from
				// AppSettings; only saving the flipped value changes which camera opens.
				if(!checkBusy()) {
					showLoading();
					// take the frame
					cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
						// cameraOptionsDialog is cleared so startCamera builds a new one for the
						// new camera. clearPreview sets ON_CLEAR_PREVIEW_DATA, so reinitCamera
						// inflates the layout again and binds new views.
						@Override
						public void onFrameDone() {
							// switch between front and back camera
							frontCamera = !frontCamera;
							// Save it as a preference
							AppSettings.saveCameraOrientation(frontCamera);
							// drop the camera options so they are rebuilt for the new camera
							cameraOptionsDialog = null;
							// reinit from start
							clearPreview();
							reinitCamera();
							// The toggle and drawer were replaced by setupViews, so the indicator
							// is synced again.
							drawerToggle.syncState();
							// Hides the newly bound progress bar, which setupViews showed, and
							// clears the action lock.
							hideLoading();
						}
					});
				}
			}
		});

		// SeekBar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is ignored, so changes made in code also reach the filter. setupViews
				// calls updateSlider before this listener is attached, so the initial setup does
				// not feed back into the filter.
				FilterCore.currentFilter.setValueFromProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}


	/**
	 * The frame flags are reset so the controller treats the buffers as not ready.
	 * filteredViewLayer stays null until setupViews binds it again, so startCamera must not run in
	 * between; reinitCamera ensures this by calling setupViews first. showLoading locks user
	 * actions.
	 */
	public void clearPreview(){
		previewState = PreviewState.ON_CLEAR_PREVIEW_DATA;
		FilterCore.buffersReady = false;
		cameraController.frameDone = false;

		filteredViewLayer = null;

		showLoading();

		releaseCamera();
	}


	/**
	 * Does nothing before onCreateOptionsMenu has bound modeMenuItem.
	 */
	private void updateModeIcon(){
		if(modeMenuItem != null)
			switch(FilterCore.filterMode){
				case SINGLE:
					modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_one_mode));
					break;
				case QUATRO:
					modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_quatro_mode));
					break;
				case MANY:
					modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_many_mode));
					break;
			}
	}

	// SINGLE -> QUATRO -> MANY -> SINGLE
	private void cycleFilterMode()
	{
		// The mode does not change while modeMenuItem is null, because the whole switch is
		// skipped.
		if(modeMenuItem != null)
			switch(FilterCore.filterMode){
				case SINGLE:
					FilterCore.filterMode = FilterCore.FilterMode.QUATRO;
					// The new mode's layout gets the current filter applied, and the seek bar is
					// hidden because it only works in SINGLE mode.
					cameraController.quatroLayout.applyCurrentFilter();
					modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_quatro_mode));
					hideSeekBar();
					break;
				case QUATRO:
					FilterCore.filterMode = FilterCore.FilterMode.MANY;
					cameraController.gridLayout.applyCurrentFilter();
					modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_many_mode));
					hideSeekBar();
					break;
				case MANY:
					// back from gridView to singleView
					FilterCore.filterMode = FilterCore.FilterMode.SINGLE;
					// On the way back to SINGLE, the filter strip scrolls to the current filter's
					// index.
					FirstViewLayer.flingAnimator.scrollToItem(FilterCore.currentFilterIndex);
					modeMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_one_mode));
					showSeekBar();
					break;
			}
	}

	/**
	 * Hides the seek bar whatever sliderEnabled is; showSeekBar brings it back only when
	 * sliderEnabled is set.
	 */
	private void hideSeekBar(){
		if (seekBar.getVisibility() == View.VISIBLE)
			seekBar.setVisibility(View.INVISIBLE);
	}

	private void showSeekBar(){
		if (sliderEnabled && seekBar.getVisibility() == View.INVISIBLE)
			seekBar.setVisibility(View.VISIBLE);
	}



	/**
	 * Opens the chosen camera, applies and reads its parameters, sets the preview transform and
	 * buffers, installs the frame callback, and finally starts the preview on a background thread.
	 * Precondition: filteredViewLayer and firstViewLayer are bound, that is, setupViews has run
	 * since the last clearPreview.
	 */
	public void startCamera(final SurfaceTexture surface){
		Log.e("TEST", "start camera init");
		// Only logs while paused, so a surface callback that arrives during a pause opens no
		// camera.
		if(activityState == ActivityState.PAUSE){
			Log.e("TEST", "onPause but initCamera - must interrupt camera initialization !");
		} else {
			cameraController.setBuffersReadyListener(null);
			captureInProgress = false;
			FilterCore.buffersReady = false;
			// A saved front-camera choice falls back to the back camera on devices without one,
			// and that fallback is saved too.
			frontCamera = AppSettings.loadCameraOrientation(false);
			// check camera orientation is supported by device
			if (frontCamera && !CameraUtils.hasFrontCamera()) {
				AppSettings.saveCameraOrientation(false);
				frontCamera = false;
			}
			// Any camera still held is released first, because Camera.open fails when the camera
			// is already open.
			releaseCamera();

			try {
				// An open failure sends the user to the share screen and returns before any
				// parameter work.
				camera = Camera.open(CameraUtils.findCameraId(frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK));
			}catch (Exception e){    // camera_open_error error handling
				e.printStackTrace();
				releaseCamera();
				// show failure and open share layout
				showCameraError();
				return;
			}

			if (camera == null) {
				throw new RuntimeException("Default camera not available");
			}

			cameraParameters = camera.getParameters();

			CameraUtils.applyCameraParameters(cameraParameters);
			{
				// transform
				Matrix transform = CameraUtils.computePreviewMatrix();
				// The matrix from CameraUtils is applied to the filtered layer.
				filteredViewLayer.setTransform(transform);
			}
			initPreviewBuffers();

			// initialise the camera options dialog
			if(cameraOptionsDialog == null) {
				// The dialog is built on the UI thread; runOnUiThread runs it at once when this is
				// already the UI thread, and otherwise posts it.
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cameraOptionsDialog = new CameraOptionsDialog(MainActivity.this);
					}
				});
			}
			// The parameters are set on the device only after CameraUtils has adjusted them and
			// the buffers have been sized.
			camera.setParameters(cameraParameters);

			// init gestures
			firstViewLayer.initGestures();
			// The direct preview callback is set only when the controller is not already running;
			// setupPreviewCallback below is always called.
			if(!FilterCore.running) {
				this.camera.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						// The first frame only creates the counter; ticks start with the second
						// frame.
						if (fpsCounter == null) {
							fpsCounter = new FpsCounter("Preview FPS = ", 40);
						} else {
							fpsCounter.tick();
						}
						cameraController.processFrameAsync(data);
					}
				});
			}
			cameraController.setupPreviewCallback(camera);
			Log.e("TEST", "end camera init");

			// THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting in the serial
			// AsyncTask queue. It starts the frame thread, attaches the surface texture and starts
			// the preview off the UI thread.
			new AsyncTask<SurfaceTexture, Void, Void>() {
				@Override
				protected Void doInBackground(SurfaceTexture... surfaces) {
					try {
						cameraController.startFrameThread();
						camera.setPreviewTexture(surfaces[0]);
						camera.startPreview();
						Log.e("TEST", "after start preview");
					} catch (Exception e) {
						e.printStackTrace();
						// A failure to start the preview releases the camera and falls back to the
						// share screen.
						releaseCamera();
						showCameraError();
					}
					Log.e("TEST", "after startPreview");
					return null;
				}
				@Override
				protected void onPostExecute(Void aVoid) {

				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surface);
		}
	}
	// \@@@@@@@  / HELP FUNCS - END \  @@@@@@@/



	// ---------------------------------------------------------\
	public void reinitCamera(){
		// After a pause or clearPreview the old views are gone, so the layout is inflated and
		// bound again before the camera starts.
		if(previewState == PreviewState.ON_PAUSE || previewState == PreviewState.ON_CLEAR_PREVIEW_DATA) {
			setupViews(true);
		}

		// If the surface is available, the camera starts now; otherwise onSurfaceTextureAvailable
		// starts it through applyPreviewSize.
		if(textureView.isAvailable()) {
			Log.e("TEST", "initCamera from reInitCameraAndTextures");
			startCamera(textureView.getSurfaceTexture());
		} else {
			Log.e("TEST", "setSurfaceTextureListener from reInitCameraAndTextures");
			textureView.setSurfaceTextureListener(this);
		}
	}

	// ----------------------------------------------------------/

	public void setupViews(boolean afterRestart){
		// With afterRestart the layout is inflated again, which replaces every view, so each field
		// below is bound afresh.
		if(afterRestart) {
			setContentView(R.layout.main_activity_layout);
		}
		drawerSettings.bindViews(this);
		drawerSettings.applyPreferences(this);
		// Settings are loaded after the drawer views are bound and their preferences applied.
		AppSettings.loadSettings(this);
		if(!videoSupported){
			drawerSettings.dimRestrictedItems();
		}
		textureView = (TextureView) findViewById(R.id.texture);
		filteredViewLayer = (FilteredViewLayer) findViewById(R.id.filterView);
		firstViewLayer = (FirstViewLayer)findViewById(R.id.firstViewLayer);
		// bindScrollView learns whether a strip was bound before (filtersSlider not null) before
		// the field is replaced. The lock keeps the scroller binding and the static field changing
		// together for other code that holds FilterStripScroller.stateLock.
		synchronized (FilterStripScroller.stateLock) {
			FirstViewLayer.flingAnimator.bindScrollView((HorizontalScrollView) findViewById(R.id.filters_slider), filtersSlider != null);
			filtersSlider = (HorizontalScrollView) findViewById(R.id.filters_slider);
		}

		flashLayout = (RelativeLayout) findViewById(R.id.flash_layout);
		flashIcon = (ImageView) findViewById(R.id.iv_flash);
		takePhotoLayout = (RelativeLayout) findViewById(R.id.take_photo);
		takeVideoLayout = (RelativeLayout) findViewById(R.id.take_video);
		takeVideoIcon = (ImageView) findViewById(R.id.iv_take_video);
		changeCameraLayout = (RelativeLayout) findViewById(R.id.change_camera_layout);
		progressBar = (ProgressBar) findViewById(R.id.general_pb);

		// The icon must be the second child (index 1) of each button layout.
		takePhotoIcon = (ImageView) takePhotoLayout.getChildAt(1);
		changeCameraIcon = (ImageView) changeCameraLayout.getChildAt(1);

		if(importMode) {
			forIconView = (ImageView) findViewById(R.id.for_icon_iv);
		}

		// Find the reference of the SeekBar

		seekBar = (SeekBar) findViewById(R.id.seek_general);
		// The slider is matched to the current filter before its listener is attached in
		// setupListeners.
		FilterCore.currentFilter.updateSlider(seekBar);
		if(FilterCore.filterMode != FilterCore.FilterMode.SINGLE || !sliderEnabled){
			hideSeekBar();
		}
		// Enlarges the seek bar by a factor of 1.5.
		ViewScaleUtils.scale(1.5f, this, seekBar);


		if(!videoSupported){
			takeVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_off));
		} else {
			takeVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_video));
		}
		// Locks user actions until a later hideLoading.
		showLoading();
		if(!videoSupported){
			takeVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_off));
		}

		// Listeners go on the newly bound views; the toolbar and drawer are set up after them, and
		// the back-press exit state is reset.
		setupListeners();

		setupToolbar();

		exitPending = false;

	}

	///////////////////////////////////////  < <<  CYCLE_IMPLEMENTING  >>  >  /////////////////////////////////////////

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// This path runs when reinitCamera found no surface and registered the activity as
		// listener.
		Log.e("TEST", "onSurfaceTextureAvailable MainActivity");
		// setup viewSize, then init camera & preview buffers
		applyPreviewSize(surface, width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// A null surface is only logged.
		Log.e("TEST", "onSurfaceTextureSizeChanged (MainActivity) with " + (surface == null ? "null" : "non-null") + " surface ");
		if(surface != null){
			// setup viewSize
			surfaceWidth = width;
			surfaceHeight = height;
			centerX = (float)surfaceWidth / 2.0f;
			centerY = (float)surfaceHeight / 2.0f;
			aspectRatio = ((float)surfaceWidth / (float)surfaceHeight);
			// restart the camera for the new size
			onPause();
			// The camera is restarted by running the pause and resume handlers directly. onPause
			// clears the preview, so onResume rebuilds the views and reopens the camera for the
			// new size.
			onResume();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Only the camera is released here; the views are left alone.
		Log.e("TEST", "onSurfaceTextureDestroyed in MainActivity");
		releaseCamera();
		// Returning true tells the TextureView it may release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is kept in the field and also pushed to the support action bar.
		this.title = title;
		getSupportActionBar().setTitle(this.title);
	}

}
