/*
 * Builds a modal camera settings dialog with spinners for preview and picture size filled from
 * CameraUtils, pre-selecting the entries that match MainActivity's current sizes. Picking a
 * preview size saves it, closes the dialog, shows loading and waits for the filter core's next
 * finished frame to reinit the camera; picking a picture size saves it and applies it to the live
 * camera parameters at once. A hold checkbox locks the picture spinner, shows the preview size in
 * its place and switches flash modes. State is shared through static fields of MainActivity,
 * AppSettings and CameraUtils, and the ignore flags absorb the selection events fired when the
 * spinners first lay out.
 */
package com.alreno.filtercamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.Utils.DialogHelper;
import com.alreno.filtercamera.Utils.SizeSpinnerAdapter;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.core.FilterCore;

public class CameraOptionsDialog {

    // selected indices of the preview and picture size spinners
    public static int previewSizeIndex = 0;
    /**
     * This index is found by matching MainActivity.pictureSize, not a preview size. It stays 0 when
     * no entry matches.
     */
    public static int capturePictureSizeIndex = 0;

    //region VARIABLES
    View optionsView;

    /**
     * Both spinners are filled from CameraUtils lists, so a spinner position is also an index into
     * CameraUtils.previewSizes or CameraUtils.pictureSizes.
     */
    Spinner previewQualitySpinner;
    Spinner pictureQualitySpinner;
    /**
     * Whole row around the picture spinner; in hold mode it is dimmed and shows an explanation on
     * tap.
     */
    LinearLayout pictureSizeLayout;
    /**
     * Row shown only in hold mode; its second child displays the held size.
     */
    LinearLayout holdPictureSizeLayout;
    CheckBox holdPictureSizeCheckBox;
    TextView holdPictureSizeText;

    /**
     * Separate adapters let the item layout mark the entry as a preview or capture size.
     */
    SizeSpinnerAdapter previewSizeAdapter;
    SizeSpinnerAdapter pictureSizeAdapter;

    // skip the selection events fired by the initial setSelection calls
    boolean ignorePreviewSelection;
    /**
     * Starts true only when the picture spinner gets a listener at construction.
     */
    boolean ignorePictureSelection;

    /**
     * Created once in the constructor and reused by show and both selection callbacks.
     */
    AlertDialog dialog;
    //endregion

    //region CONSTRUCTOR
    public CameraOptionsDialog(Activity activity){

        //region INFLATE OPTIONS LAYOUT
        optionsView = activity.getLayoutInflater().inflate(R.layout.camera_options_layout, null);
        //endregion

        //region FIND VIEWS BY IDS
        pictureSizeLayout = optionsView.findViewById(R.id.picture_size_opts_ll);
        holdPictureSizeCheckBox = optionsView.findViewById(R.id.hold_picture_size_cb);
        holdPictureSizeLayout = optionsView.findViewById(R.id.picture_size_for_hold_regime);
        // Takes the second child of the hold row as the size label; if the layout puts something
        // other than a TextView there, this cast throws ClassCastException.
        holdPictureSizeText = (TextView)holdPictureSizeLayout.getChildAt(1);

        TextView holdPictureSizeHelp = optionsView.findViewById(R.id.hold_picture_size_tv);
        // The help text opens an explanation of the fixed picture size instead of toggling
        // anything.
        holdPictureSizeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showMessageDialog(
                        MainActivity.instance,
                        MainActivity.instance.getResources().getString(R.string.fixed_picture_size_title),
                        MainActivity.instance.getResources().getString(R.string.fixed_picture_size_message)
                );
            }
        });
        //endregion

        previewQualitySpinner = optionsView.findViewById(R.id.spinner_preview_quality);
        pictureQualitySpinner = optionsView.findViewById(R.id.spinner_picture_quality);

        //region INITIALIZE SPINNER ARRAYS
        String[] previewSizeArr = new String[CameraUtils.previewSizes.size()];
        // Reset before the search because the field is static and would otherwise keep the index
        // from an earlier dialog; when several entries match, the last one wins. Example: sizes
        // 1920x1080, 1280x720, 640x480 with a current 1280x720 give index 1 and labels such as
        // "1280 x 720".
        previewSizeIndex = 0;
        for(int i = 0; i< CameraUtils.previewSizes.size(); i++){
            Camera.Size size = CameraUtils.previewSizes.get(i);
            if(size.width == MainActivity.previewSize.width && size.height == MainActivity.previewSize.height)
                previewSizeIndex = i;
            previewSizeArr[i] = "" + size.width + " x " + size.height;
        }

        String[] pictureSizeArr = new String[CameraUtils.pictureSizes.size()];
        // Same fallback as above: 0 when MainActivity.pictureSize is not among the picture sizes.
        capturePictureSizeIndex = 0;
        // Same scan over the picture sizes, building labels and keeping the last matching index.
        for(int i = 0; i< CameraUtils.pictureSizes.size(); i++){
            Camera.Size size = CameraUtils.pictureSizes.get(i);
            if(size.width == MainActivity.pictureSize.width && size.height == MainActivity.pictureSize.height)
                capturePictureSizeIndex = i;
            pictureSizeArr[i] = "" + size.width + " x " + size.height;
        }
        //endregion

        ignorePreviewSelection = true;
        // The picture spinner has its listener at the first layout only when the size is not held.
        ignorePictureSelection = !AppSettings.holdPictureSize;

        //region ASSIGN SPINNERS' LISTENERS
        previewQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The listener is attached before the adapter and selection so the first callback
            // after layout reaches onPreviewSizeSelected and is dropped there by
            // ignorePreviewSelection.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CameraOptionsDialog.this.onPreviewSizeSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("TEST", "nothing to select");
            }
        });
        //endregion

        //region INITIALIZE SPINNER ADAPTERS
        previewSizeAdapter = new SizeSpinnerAdapter(
                activity, R.layout.preview_size_spinner_item_layout,
                previewSizeArr, SizeSpinnerAdapter.SizeMode.PREVIEW_SIZE
        );
        pictureSizeAdapter = new SizeSpinnerAdapter(
                activity, R.layout.preview_size_spinner_item_layout,
                pictureSizeArr, SizeSpinnerAdapter.SizeMode.CAPTURE_SIZE
        );
        //endregion

        //region ASSIGN SPINNER ADAPTERS AND SET SELECTION
        previewQualitySpinner.setAdapter(previewSizeAdapter);
        pictureQualitySpinner.setAdapter(pictureSizeAdapter);

        // Spinner reports the first selection through onItemSelected once it lays out, not
        // synchronously here, which is why the ignore flags are armed above.
        previewQualitySpinner.setSelection(previewSizeIndex);
        pictureQualitySpinner.setSelection(capturePictureSizeIndex);

        // getSelectedView can be null before the spinner has a laid-out child, hence the check;
        // when present, the marker icon on the current preview entry is hidden.
        View spinnerSelectedItem = previewQualitySpinner.getSelectedView();
        if (spinnerSelectedItem != null) {
            ImageView updateImageView = spinnerSelectedItem.findViewById(R.id.iv_spinner_item);
            updateImageView.setVisibility(View.INVISIBLE);
        }
        //endregion

        //region SET WIDGET  PROPERTIES
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(MainActivity.instance.getResources().getString(R.string.camera_settings));
        builder.setView(optionsView);

        // The cancel button has no action of its own; pressing it only closes the dialog.
        builder.setNegativeButton(MainActivity.instance.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        // The box is set before its listener is attached, so restoring the saved state neither
        // writes AppSettings nor changes flash modes.
        holdPictureSizeCheckBox.setChecked(AppSettings.holdPictureSize);

        holdPictureSizeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the new hold setting first, since applyHoldPictureMode reads
                // AppSettings.holdPictureSize to pick its branch.
                AppSettings.setHoldPictureSize(isChecked);
                applyHoldPictureMode(pictureSizeLayout);
                // Holding restricts flash to torch only when the flash control is visible;
                // releasing always restores every flash mode.
                if (isChecked) {

                    if (MainActivity.flashLayout.getVisibility() == View.VISIBLE) {
                        CameraUtils.useTorchOnlyFlash();
                    }
                } else {
                    CameraUtils.useAllFlashModes();
                }
            }
        });
        // Applies the saved mode once at start, which also decides whether the picture spinner has
        // a listener at all.
        applyHoldPictureMode(pictureSizeLayout);
        //endregion

        dialog = builder.create();

        // The dismiss listener does nothing; closing the dialog leaves all settings as they are.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }
    //endregion

    //region UPDATE FIXED PICTURE SIZE TEXT BY CURRENT PREVIEW SIZE
    private void updateHoldPictureSizeText() {
        // Shows the current preview size; show calls this before each display, so a reused dialog
        // reflects a changed preview size.
        holdPictureSizeText.setText(String.valueOf(MainActivity.previewSize.width) + " x " + String.valueOf(MainActivity.previewSize.height));
    }
    //endregion

    //region CALLBACK WHEN SELECT PREVIEW SIZE FROM SPINNER
    private void onPreviewSizeSelected(int position) {

        // Drops exactly one callback, the one from the initial selection; every later choice goes
        // on.
        if(ignorePreviewSelection) {
            ignorePreviewSelection = false;
            return;
        }

        // Saves the choice and registers a completion callback whose toast reads
        // MainActivity.previewSize when it runs, so it shows the size actually in effect then.
        AppSettings.savePreviewSize(CameraUtils.previewSizes.get(position));
        CameraUtils.setPendingCallback(new CameraUtils.Callback() {
            @Override
            public void onComplete() {
                ToastHelper.showToastOnMainThread(
                        MainActivity.instance,
                        MainActivity.instance.getResources().getString(R.string.change_preview_size) + String.valueOf(MainActivity.previewSize.width) + " x " + String.valueOf(MainActivity.previewSize.height),
                        Toast.LENGTH_SHORT
                );
            }
        });

        // Marks the chosen entry with its icon; the check covers a spinner with no selected view.
        View selectedItem = previewQualitySpinner.getSelectedView();
        if (selectedItem != null) {
            ImageView updateImageView = selectedItem.findViewById(R.id.iv_spinner_item);
            updateImageView.setVisibility(View.VISIBLE);
        }

        // Dismisses and shows loading before the frame listener is set, so loading stays up until
        // the reinit below finishes.
        dialog.dismiss();
        MainActivity.showLoading();

        // Camera teardown waits for the filter core's frame-done callback; the steps run in order
        // clear, reinit, drawer sync, then hiding loading.
        MainActivity.cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {

            @Override
            public void onFrameDone() {
                MainActivity.instance.clearPreview();
                MainActivity.instance.reinitCamera();
                MainActivity.instance.drawerToggle.syncState();
                MainActivity.hideLoading();
            }
        });
    }
    //endregion

    private void applyHoldPictureMode(LinearLayout pictureSizeLayout) {
        // Hold mode: the spinner becomes INVISIBLE so the row keeps its size, both rows are dimmed
        // to 0.4, and tapping the row explains how to unlock it.
        if (AppSettings.holdPictureSize) {
            if (pictureQualitySpinner.getVisibility() == View.VISIBLE) {
                pictureQualitySpinner.setVisibility(View.INVISIBLE);
            }
            holdPictureSizeLayout.setVisibility(View.VISIBLE);
            // Label shows the preview size, since in hold mode that is the size displayed as the
            // picture size.
            holdPictureSizeText.setText("" + MainActivity.previewSize.width + " x " + MainActivity.previewSize.height);
            pictureSizeLayout.setAlpha(0.4f);
            holdPictureSizeLayout.setAlpha(0.4f);

            pictureSizeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showMessageDialog(
                            MainActivity.instance,
                            MainActivity.instance.getResources().getString(R.string.preview_size),
                            MainActivity.instance.getResources().getString(R.string.uncheck_fixed_box)
                    );
                }
            });
            // With no listener the spinner can still change but no picture size is saved or
            // applied.
            pictureQualitySpinner.setOnItemSelectedListener(null);
        } else {
            // Free mode: the spinner is visible again, the row is opaque and no longer clickable,
            // and a new listener routes choices to onPictureSizeSelected.
            if (pictureQualitySpinner.getVisibility() == View.INVISIBLE) {
                pictureQualitySpinner.setVisibility(View.VISIBLE);
            }
            holdPictureSizeLayout.setVisibility(View.INVISIBLE);
            pictureSizeLayout.setAlpha(1.0f);
            pictureSizeLayout.setOnClickListener(null);
            pictureQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CameraOptionsDialog.this.onPictureSizeSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    //region CALLBACK WHEN SELECT PICTURE SIZE FROM SPINNER
    private void onPictureSizeSelected(int position) {

        // Drops only the first callback after construction, set up when the spinner had a listener
        // from the start.
        if(ignorePictureSelection) {
            ignorePictureSelection = false;
            return;
        }

        // Saves the chosen size before applying parameters, so MainActivity.pictureSize below is
        // read after the save.
        AppSettings.saveCaptureSize(CameraUtils.pictureSizes.get(position));
        // The size applied to the camera comes from MainActivity.pictureSize, not directly from
        // pictureSizes.get(position).
        MainActivity.cameraParameters.setPictureSize(MainActivity.pictureSize.width, MainActivity.pictureSize.height);
        // Applies directly to the open camera without reinit; an exception from
        // Camera.setParameters propagates out of this spinner callback.
        MainActivity.camera.setParameters(MainActivity.cameraParameters);

        // Marks the chosen picture entry with its icon when a selected view exists.
        View spinnerSelectedItem = pictureQualitySpinner.getSelectedView();
        if (spinnerSelectedItem != null) {
            ImageView updateImageView = spinnerSelectedItem.findViewById(R.id.iv_spinner_item);
            updateImageView.setVisibility(View.VISIBLE);
        }

        ToastHelper.showToastOnMainThread(
                MainActivity.instance,
                MainActivity.instance.getResources().getString(R.string.change_picture_size) + " " + String.valueOf(MainActivity.pictureSize.width) + " x " + String.valueOf(MainActivity.pictureSize.height),
                Toast.LENGTH_SHORT
        );

        // Closes the dialog only after the parameters and toast, so a failure above leaves it
        // open.
        dialog.dismiss();
    }
    //endregion

    public void show(Activity activity) {
        // Refreshes the held size label, then posts the show to the UI thread; an exception from
        // show is printed and replaced by a short "Error" toast.
        updateHoldPictureSizeText();
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showToastOnMainThread(MainActivity.instance, "Error", Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
