/*
 * Holds the camera app's settings as static fields and keeps them in step with the private
 * SharedPreferences file "mysettings". Loader methods fill the fields from stored values and fall
 * back to defaults the caller passes in, opening the preferences lazily. The save, set, toggle and
 * next methods change a field and write it back with apply(). They use settingsPrefs directly, so
 * init or a loader must run first. Camera sizes use two sets of keys, one for the back camera and
 * one with a " front" suffix, chosen by MainActivity.frontCamera. init also works out the working
 * folder and creates its Temp subfolder for scratch images.
 */
package com.alreno.filtercamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import com.alreno.filtercamera.Utils.StorageUtils;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterGrid;
import com.alreno.filtercamera.core.FilterGrid2;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class AppSettings{

    /**
     * storeDevicePowerInfo stays false until saveDevicePower runs, so callers can tell a stored
     * power choice from the default passed to loadDevicePower.
     */
    public static boolean devicePowerOn, storeDevicePowerInfo;

    public static Camera.Size previewSize, captureSize;
    public static Camera.Size previewSizeFront, captureSizeFront;

    public static boolean holdPictureSize;
    public static String importQuality;
    /**
     * The fourth option is the locale's infinity symbol and means no length limit. It has no entry
     * in videoLengthMinutes, and getMaxVideoLengthMillis turns it into -1.
     */
    static String[] videoLengthOptions = {"1 min", "3 min", "5 min", DecimalFormatSymbols.getInstance().getInfinity()};
    public static String[] importQualityOptions = {"Max", "Mid", "Min"};
    /**
     * Maps only the three finite labels to minutes. The keys are taken from the array entries, so
     * they match the strings that nextVideoLength cycles through.
     */
    static HashMap<String, Integer> videoLengthMinutes = new HashMap<String, Integer>(){{
        put(videoLengthOptions[0], 1);
        put(videoLengthOptions[1], 3);
        put(videoLengthOptions[2], 5);
    }};

    public static boolean audioEnabled, showFps;
    public static String maxVideoLength;

    public static String cornerFolder, tempCameraPhotoPath, filteredImagePath, cameraFolder;

    public static SharedPreferences settingsPrefs;
    static Activity activity;

    /**
     * Returns -1 for the unlimited option, else minutes times 60000, so "3 min" gives 3 * 60 *
     * 1000 = 180000. maxVideoLength must first be set by loadMediaSettings or nextVideoLength, and
     * a finite value must be one of the map's keys.
     */
    public static int getMaxVideoLengthMillis(){
        if(maxVideoLength.contentEquals(DecimalFormatSymbols.getInstance().getInfinity()))
            return -1;
        return videoLengthMinutes.get(maxVideoLength) * 60 * 1000;
    }

    public static void loadSettings(Activity act){
        // The preferences are opened once and then shared. Each entry point repeats this check so
        // that any of them can be called first.
        if(settingsPrefs==null)
            settingsPrefs = act.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        //load all filters' params from preferences:
        try { FilterGrid.loadFilterGrid(settingsPrefs); } catch (Exception e){ Log.e("TEST", "error in load settings for ManyFilterMode");}
        // Each grid loads inside its own try, so a failure in one is logged and the other still
        // loads.
        try { FilterGrid2.loadFilters(settingsPrefs);   } catch (Exception e){ Log.e("TEST", "error in load settings for QuatroFilterMode"); }

        // Defaults to true when nothing has been stored yet.
        holdPictureSize = settingsPrefs.getBoolean("hold picture size", true);
    }
    /**
     * defPreviewWidth/defPreviewHeight are the preview defaults and defCaptureWidth/defCaptureHeight the capture defaults,
     * used when nothing is stored. Only the pair for the active camera is loaded, and
     * MainActivity.camera must be non-null to build the Size objects.
     */
    public static void loadCameraSizes(Activity act, int defPreviewWidth, int defPreviewHeight, int defCaptureWidth, int defCaptureHeight){
        if(settingsPrefs==null)
            settingsPrefs = act.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        // The sizes for the inactive camera keep whatever they held, null at first, until this
        // runs with that camera active.
        if(!MainActivity.frontCamera) {
            previewSize = MainActivity.camera.new Size(settingsPrefs.getInt("preview width", defPreviewWidth), settingsPrefs.getInt("preview height", defPreviewHeight));
            captureSize = MainActivity.camera.new Size(settingsPrefs.getInt("capture width", defCaptureWidth), settingsPrefs.getInt("capture height", defCaptureHeight));
        }
        else {
            previewSizeFront = MainActivity.camera.new Size(settingsPrefs.getInt("preview width front", defPreviewWidth), settingsPrefs.getInt("preview height front", defPreviewHeight));
            captureSizeFront = MainActivity.camera.new Size(settingsPrefs.getInt("capture width front", defCaptureWidth), settingsPrefs.getInt("capture height front", defCaptureHeight));
        }
    }

    /**
     * The stored activity is what loadFilterParams, loadCameraOrientation and loadDevicePower use
     * to open the preferences, so init must come before them.
     */
    public static void init(Activity act, String rootFolder){
        activity = act;
        if(settingsPrefs==null)
            settingsPrefs = act.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        // The corner folder is resolved first because updateTempPaths builds the Temp paths from
        // it.
        cornerFolder = resolveCornerFolder(rootFolder);
        updateTempPaths();
        cameraFolder = rootFolder + "/DCIM/Camera/";
    }
    /**
     * Each argument is only a default; a value already stored under its key takes precedence.
     */
    public static void loadMediaSettings(Activity act, String max_length, boolean _audioEnabled, boolean _showFps, String _importQuality){
        if(settingsPrefs==null)
            settingsPrefs = act.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        //video recording params:
        maxVideoLength = settingsPrefs.getString("max video length", max_length);
        audioEnabled   = settingsPrefs.getBoolean("audio enabled",   _audioEnabled);
        showFps        = settingsPrefs.getBoolean("show fps",        _showFps);
        importQuality  = settingsPrefs.getString("import quality", _importQuality);
    }

    /**
     * Stores the size under the active camera's keys and copies it into the in-memory size and
     * MainActivity.pictureSize. captureSize or captureSizeFront must already exist from
     * loadCameraSizes.
     */
    public static void saveCaptureSize(Camera.Size cs){
        SharedPreferences.Editor edit = settingsPrefs.edit();

        if(!MainActivity.frontCamera) {
            edit.putInt("capture width", cs.width);
            edit.putInt("capture height", cs.height);
            captureSize.width = cs.width;
            captureSize.height = cs.height;
            MainActivity.pictureSize.width = captureSize.width;
            MainActivity.pictureSize.height = captureSize.height;
        }
        else {
            edit.putInt("capture width front", cs.width);
            edit.putInt("capture height front", cs.height);
            captureSizeFront.width = cs.width;
            captureSizeFront.height = cs.height;
            MainActivity.pictureSize.width = captureSizeFront.width;
            MainActivity.pictureSize.height = captureSizeFront.height;
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load made right after sees the new size.
        edit.apply();
    }
    /**
     * folder should end with a separator, since updateTempPaths appends "Temp/" directly:
     * "/root/Sketch Camera/" gives "/root/Sketch Camera/Temp/filtered_image.jpg". The stored value
     * also overrides the folder resolveCornerFolder would pick on later init calls.
     */
    public static void setCornerFolder(String folder){
        SharedPreferences.Editor edit = settingsPrefs.edit();
        edit.putString("corner folder", folder);
        edit.apply();

        cornerFolder = folder;
        updateTempPaths();
    }
    public static void saveCameraOrientation(boolean isLandscape){
        SharedPreferences.Editor edit = settingsPrefs.edit();
        edit.putBoolean("camera orientation", isLandscape);
        edit.apply();
    }

    /**
     * Keys are built from the array index ("filter pars base 0", "filter pars base 1" and so on),
     * so loadFilterParams restores the right values only when it gets an array in the same order.
     */
    public static void saveFilterParams(FilterBase[] filters){
        SharedPreferences.Editor edit = settingsPrefs.edit();
        for(int i = 0; i < filters.length; i++)
            edit.putFloat("filter pars base " + String.valueOf(i), filters[i].valueCurrent);
        edit.apply();
    }
    /**
     * Moves to the option after _length and wraps from the last to the first: "5 min" gives the
     * infinity option, and that gives "1 min". A value not in the list is kept as it is. The
     * result is stored and returned.
     */
    public static String nextVideoLength(String _length){
        SharedPreferences.Editor edit = settingsPrefs.edit();

        maxVideoLength = _length;
        for(int i = 0; i < videoLengthOptions.length; i++)
            if(videoLengthOptions[i].contentEquals(_length)) {
                maxVideoLength = i == videoLengthOptions.length - 1 ? videoLengthOptions[0] : videoLengthOptions[i+1];
                break;
            }

        edit.putString("max video length", maxVideoLength);
        edit.apply();
        return maxVideoLength;
    }



    /**
     * Creates the corner folder and its Temp subfolder before setting the two scratch image paths
     * inside Temp.
     */
    private static void updateTempPaths(){
        StorageUtils.ensureDirectory(cornerFolder);
        StorageUtils.ensureDirectory(cornerFolder + "Temp/");
        filteredImagePath = cornerFolder + "Temp/filtered_image.jpg";
        tempCameraPhotoPath = cornerFolder + "Temp/Temp_Camera_Photo.jpg";
    }
    /**
     * Only writes the preferences, under the active camera's keys. previewSize and
     * previewSizeFront take the new value on the next loadCameraSizes.
     */
    public static void savePreviewSize(Camera.Size s){
        SharedPreferences.Editor edit = settingsPrefs.edit();

        if(!MainActivity.frontCamera) {
            edit.putInt("preview width", s.width);
            edit.putInt("preview height", s.height);
        }
        else {
            edit.putInt("preview width front", s.width);
            edit.putInt("preview height front", s.height);
        }

        edit.apply();
    }

    /**
     * Each filter keeps its current valueCurrent when nothing is stored under its index. Opening
     * the preferences here relies on init having set activity.
     */
    public static void loadFilterParams(FilterBase[] filters){
        if(settingsPrefs==null)
            settingsPrefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        for(int i = 0; i < filters.length; i++)
            filters[i].valueCurrent = settingsPrefs.getFloat("filter pars base " + String.valueOf(i), filters[i].valueCurrent);
    }
    /**
     * Returns the value written by saveCameraOrientation, or the given default if none was
     * written.
     */
    public static boolean loadCameraOrientation(boolean defaultIsLandscape){
        if(settingsPrefs==null)
            settingsPrefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        return settingsPrefs.getBoolean("camera orientation", defaultIsLandscape);
    }
    /**
     * Cycles Max, Mid, Min and back to Max in the same way as nextVideoLength. An unknown value is
     * stored unchanged.
     */
    public static String nextImportQuality(String _quality){
        SharedPreferences.Editor edit = settingsPrefs.edit();

        importQuality = _quality;

        for(int i = 0; i < importQualityOptions.length; i++)
            if(importQualityOptions[i].contentEquals(_quality)) {
                importQuality = i == importQualityOptions.length - 1 ? importQualityOptions[0] : importQualityOptions[i+1];
                break;
            }

        edit.putString("import quality", importQuality);
        edit.apply();
        return importQuality;
    }
    public static void loadDevicePower(boolean _powerOn){
        if(settingsPrefs==null)
            settingsPrefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        devicePowerOn        = settingsPrefs.getBoolean("device power", _powerOn);
        // This flag defaults to false, unlike devicePowerOn, which takes the caller's default.
        storeDevicePowerInfo = settingsPrefs.getBoolean("store device power info", false);
    }

    /**
     * Once the rename flag is stored, the saved folder is returned without touching the disk.
     * Otherwise it tries to rename "FilterCamera" to "Sketch Camera" under rootFolder. Success or
     * a missing old folder selects the new name and sets the flag. A failed rename keeps the old
     * folder and leaves the flag unset, so the rename is tried again on the next init.
     */
    private static String resolveCornerFolder(String rootFolder) {
        String resolvedFolder = null;
        boolean isRenamed = settingsPrefs.getBoolean("rename corner folder", false);

        if (isRenamed) {
            return settingsPrefs.getString("corner folder", rootFolder + "/Sketch Camera/");
        }
        StorageUtils.RenameResult renameResult = StorageUtils.renameFile(rootFolder, "FilterCamera", "Sketch Camera");
        if (renameResult == StorageUtils.RenameResult.RENAME_SUCCESS) {
            resolvedFolder = rootFolder + "/Sketch Camera/";
            saveRenamedCornerFolder(resolvedFolder);
        } else if (renameResult == StorageUtils.RenameResult.OLD_FILE_NOT_EXIST) {
            resolvedFolder = rootFolder + "/Sketch Camera/";
            saveRenamedCornerFolder(resolvedFolder);
        } else if (renameResult == StorageUtils.RenameResult.RENAME_FAILED) {
            resolvedFolder = rootFolder + "/FilterCamera/";
        }

        // A folder saved under "corner folder", whether by setCornerFolder or by
        // saveRenamedCornerFolder, wins over resolvedFolder.
        return settingsPrefs.getString("corner folder", resolvedFolder);
    }
    public static void saveDevicePower(boolean _powerOn){
        AppSettings.devicePowerOn = _powerOn;
        storeDevicePowerInfo = true;

        SharedPreferences.Editor edit = settingsPrefs.edit();
        edit.putBoolean("device power", devicePowerOn);
        edit.putBoolean("store device power info", storeDevicePowerInfo);
        edit.apply();
    }

    /**
     * The folder and the flag go into one edit, so they are applied together. Errors are only
     * printed.
     */
    private static void saveRenamedCornerFolder(String resolvedFolder) {
        try {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            edit.putString("corner folder", resolvedFolder);
            edit.putBoolean("rename corner folder", true);
            edit.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setHoldPictureSize(boolean _holdPictureSize){
        holdPictureSize = _holdPictureSize;

        SharedPreferences.Editor edit = settingsPrefs.edit();
        edit.putBoolean("hold picture size", holdPictureSize);
        edit.apply();
    }
    /**
     * Stores and returns the inverse of the argument, not of audioEnabled, so callers pass in the
     * value currently shown.
     */
    public static boolean toggleAudio(boolean _audioOn){
        SharedPreferences.Editor edit = settingsPrefs.edit();

        audioEnabled = !_audioOn;

        edit.putBoolean("audio enabled", audioEnabled);
        edit.apply();
        return audioEnabled;
    }
    /**
     * Uses the same inversion of the argument as toggleAudio.
     */
    public static boolean toggleShowFps(boolean _show){
        SharedPreferences.Editor edit = settingsPrefs.edit();

        showFps = !_show;

        edit.putBoolean("show fps", showFps);
        edit.apply();
        return showFps;
    }
}
