/*
 * Switches the main screen between a recording look and a stopped look by swapping the video
 * button icon and dimming or restoring the photo button, camera switch and drawer items, all
 * through MainActivity's static views.
 */
package com.alreno.filtercamera;

public class RecordingControls {

    /**
     * Dims the photo and camera switch controls to 0.4 and shows the stop icon; showStoppedState
     * sets them back to 1.0, so the two calls must be paired.
     */
    public static void showRecordingState() {
        MainActivity.takeVideoIcon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_stop));
        MainActivity.drawerSettings.dimUnavailableItems();
        MainActivity.takePhotoLayout.setAlpha(0.4f);
        MainActivity.changeCameraLayout.setAlpha(0.4f);
    }

    /**
     * Restores the video icon and full opacity; drawer item alpha is recomputed by updateItemAlpha
     * rather than set to a fixed value.
     */
    public static void showStoppedState() {
        MainActivity.takeVideoIcon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_video));
        MainActivity.drawerSettings.updateItemAlpha();
        MainActivity.takePhotoLayout.setAlpha(1.0f);
        MainActivity.changeCameraLayout.setAlpha(1.0f);
    }
}
