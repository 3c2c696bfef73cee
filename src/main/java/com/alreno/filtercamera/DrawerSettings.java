/*
 * Wires the settings drawer's rows to click handlers and keeps their shown values in step with
 * AppSettings. bindViews must run first: it finds each row, takes the second child of several rows
 * as their value text or checkbox, then attaches the listeners. applyPreferences passes the shown
 * values to AppSettings.loadMediaSettings and then copies the static AppSettings fields back into
 * the widgets. Most handlers first check MainActivity's initializing or busy state, then ask
 * AppSettings for the next value and display it. The alpha methods fade rows to 0.4 or restore
 * them to 1 to show whether they can be used.
 */
package com.alreno.filtercamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.filtercamera.SimpleBrowser.FileChooser;
import com.alreno.filtercamera.Utils.DialogHelper;
import com.alreno.filtercamera.Utils.StoreLauncher;
import com.alreno.filtercamera.core.FilterCore;

public class DrawerSettings {

    /**
     * Shows the current media folder; clicking it opens the folder chooser dialog.
     */
    TextView mediaFolderView;

    /**
     * Each value field below is the row's child at index 1, taken in bindViews.
     */
    RelativeLayout importQualityLayout;
    TextView importQualityText;

    RelativeLayout maxVideoLengthLayout;
    TextView maxVideoLengthText;

    RelativeLayout audioEnabledLayout;
    CheckBox audioEnabledCheck;
    
    RelativeLayout trialLayout;

    RelativeLayout proLayout;

    RelativeLayout otherAppsLinkLayout;

    RelativeLayout showFpsLayout;
    CheckBox showFpsCheck;
    RelativeLayout licenceLayout;

    RelativeLayout rateAppLayout;

    LinearLayout drawerContentLayout;



    /**
     * Restores full opacity; the two video rows are restored only when MainActivity.videoSupported
     * is set, so on other devices they keep the faded alpha set by the dim methods.
     */
    public void updateItemAlpha(){
        if(MainActivity.videoSupported) {
            maxVideoLengthLayout.setAlpha(1.f);
            audioEnabledLayout.setAlpha(1.f);
        }
        otherAppsLinkLayout.setAlpha(1.f);
    }

    /**
     * Fades just the two video rows to 40% opacity, leaving the other-apps row unchanged.
     */
    public void dimRestrictedItems(){
        maxVideoLengthLayout.setAlpha(0.4f);
        audioEnabledLayout.setAlpha(0.4f);
    }
    /**
     * Same fade as dimRestrictedItems, plus the other-apps link row.
     */
    public void dimUnavailableItems(){
        maxVideoLengthLayout.setAlpha(0.4f);
        audioEnabledLayout.setAlpha(0.4f);
        otherAppsLinkLayout.setAlpha(0.4f);
    }

    /**
     * The activity's current layout must contain every id used here, and child index 1 of each
     * value row must be a TextView or CheckBox of the cast type, or the cast fails.
     */
    public void bindViews(Activity activity){
        drawerContentLayout = (LinearLayout) activity.findViewById(R.id.drawer_content_linear_layout);
        mediaFolderView = (TextView) activity.findViewById(R.id.media_folder_layout);

        importQualityLayout = (RelativeLayout) activity.findViewById(R.id.import_quality_layout);
        maxVideoLengthLayout = (RelativeLayout) activity.findViewById(R.id.max_video_length_layout);
        audioEnabledLayout = (RelativeLayout) activity.findViewById(R.id.audio_enabled_layout);
        otherAppsLinkLayout = (RelativeLayout) activity.findViewById(R.id.other_apps_link_layout);
        showFpsLayout = (RelativeLayout) activity.findViewById(R.id.show_fps_layout);
        licenceLayout = (RelativeLayout) activity.findViewById(R.id.Licence);
        rateAppLayout = (RelativeLayout) activity.findViewById(R.id.rate_app_layout);
        trialLayout = (RelativeLayout) activity.findViewById(R.id.trial_layout);
        proLayout = (RelativeLayout) activity.findViewById(R.id.pro_layout);

        importQualityText = (TextView) importQualityLayout.getChildAt(1);

        maxVideoLengthText = (TextView) maxVideoLengthLayout.getChildAt(1);

        audioEnabledCheck = (CheckBox) audioEnabledLayout.getChildAt(1);

        showFpsCheck = (CheckBox) showFpsLayout.getChildAt(1);

        // Listeners are attached last because they read fields assigned above.
        bindClickListeners();
    }

    /**
     * Widgets must already be bound: their current values are handed to loadMediaSettings, then
     * overwritten with the AppSettings fields it leaves set.
     */
    public void applyPreferences(Activity activity){
        AppSettings.loadMediaSettings(activity, maxVideoLengthText.getText().toString(), audioEnabledCheck.isChecked(),
                        showFpsCheck.isChecked(),        importQualityText.getText().toString());

        mediaFolderView.setText(AppSettings.cornerFolder);
        importQualityText.setText(AppSettings.importQuality);
        maxVideoLengthText.setText(AppSettings.maxVideoLength);
        audioEnabledCheck.setChecked(AppSettings.audioEnabled);
        showFpsCheck.setChecked(AppSettings.showFps);
    }

    private void bindClickListeners(){
        mediaFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while MainActivity reports it is still initializing.
                if(!MainActivity.checkInitializing()){
                    // The dialog is built on MainActivity.instance, not on the activity passed to
                    // bindViews.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.instance);

                    builder.setView(MainActivity.instance.getLayoutInflater().inflate(R.layout.browser, null));

                    builder.setTitle(MainActivity.instance.getResources().getString(R.string.browser_title));
                    // The message ends with the folder currently in use.
                    builder.setMessage(MainActivity.instance.getResources().getString(R.string.browser_message)+AppSettings.cornerFolder);

                    builder.setNegativeButton(MainActivity.instance.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            FileChooser.dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(MainActivity.instance.getResources().getString(R.string.select), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The chosen path gets a trailing slash, e.g. /sdcard/DCIM becomes
                            // "/sdcard/DCIM/", because VideoRecorder joins cornerFolder and the
                            // file name directly.
                            mediaFolderView.setText(FileChooser.currentDirectory.getAbsolutePath()+"/");

                            AppSettings.setCornerFolder(FileChooser.currentDirectory.getAbsolutePath()+"/");

                            FileChooser.dialog.dismiss();
                        }});
                    // Kept in the static FileChooser.dialog so both button handlers can dismiss
                    // it.
                    FileChooser.dialog = builder.create();
                    FileChooser.dialog.show();
                }
            }
        });

        trialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both button callbacks have empty bodies, so neither choice runs any code here.
                DialogHelper.showConfirmDialog(MainActivity.instance,
                        MainActivity.instance.getResources().getString(R.string.trial_title),
                        MainActivity.instance.getResources().getString(R.string.trial_message),
                        MainActivity.instance.getResources().getString(R.string.upgrade),
                        MainActivity.instance.getResources().getString(R.string.not_thanks),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        });
            }
        });
        proLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showMessageDialog(MainActivity.instance,
                        MainActivity.instance.getResources().getString(R.string.pro_title),
                        MainActivity.instance.getResources().getString(R.string.pro_message));
            }
        });

        licenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the licence layout in a dialog titled with the third-party materials
                // string.
                DialogHelper.showCustomDialog(MainActivity.instance, R.layout.licence,
                        MainActivity.instance.getResources().getString(R.string.third_party_materials));
            }
        });

        importQualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.checkInitializing()){
                    // nextImportQuality takes the shown value and returns the one after it in its
                    // cycle.
                    String next_value = AppSettings.nextImportQuality(importQualityText.getText().toString());
                    importQualityText.setText(next_value);
                }
            }
        });

        maxVideoLengthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the length only when both checkVideoSupport and checkBusy return false.
                if(!MainActivity.checkVideoSupport() && !MainActivity.checkBusy()) {
                    String next_value = AppSettings.nextVideoLength(maxVideoLengthText.getText().toString());
                    maxVideoLengthText.setText(next_value);
                }
            }
        });

        audioEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.checkVideoSupport() && !MainActivity.checkBusy()) {
                    // Same guard as the video length row; toggleAudio returns the new checked
                    // state.
                    boolean nextValue = AppSettings.toggleAudio(audioEnabledCheck.isChecked());
                    audioEnabledCheck.setChecked(nextValue);
                }
            }
        });

        showFpsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.checkInitializing()){
                    // Guarded only by the initializing check, not by the busy or video checks.
                    boolean nextValue = AppSettings.toggleShowFps(showFpsCheck.isChecked());
                    showFpsCheck.setChecked(nextValue);
                }
            }
        });

        otherAppsLinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not busy, the store page is not opened at once but after the camera
                // controller reports the next finished frame; filterBusy is set first.
                if(!MainActivity.checkBusy())
                    MainActivity.cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
                        @Override
                        public void onFrameDone() {
                            FilterCore.filterBusy = true;
                            StoreLauncher.openStorePage(MainActivity.instance, true, "SAMPLE APPS");
                        }
                    });
            }
        });

        rateAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other-apps row, this does not wait for a frame; it opens the store
                // page for this app's own package name.
                FilterCore.filterBusy = true;
                StoreLauncher.openStorePage(MainActivity.instance, false, MainActivity.instance.getPackageName());
            }
        });

    }


}
