/*
 * Feeds a Spinner with camera size rows and checks the row that equals the size currently in use.
 * The mode decides whether rows come from CameraUtils.previewSizes against
 * MainActivity.previewSize or from CameraUtils.pictureSizes against MainActivity.pictureSize. The
 * string array only sets how many rows there are, so it must not be longer than the chosen size
 * list.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;

public class SizeSpinnerAdapter  extends ArrayAdapter<String> {
    public enum SizeMode{ PREVIEW_SIZE, CAPTURE_SIZE }

    public SizeMode mode;
    LayoutInflater inflater;
    /**
     * Holds the most recently created view for each position; a later call for the same position
     * overwrites it.
     */
    public View[] views;

    public SizeSpinnerAdapter( Activity activity, int resourceID, String[] sizes, SizeMode mode){
        super(activity,resourceID, sizes);
        views = new View[sizes.length];
        this.mode = mode;
        inflater= activity.getLayoutInflater();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent ) {
        return createItemView( position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView( position, convertView, parent);
    }

    /**
     * Serves both the closed spinner and its drop-down. A new row is inflated on every call and
     * convertView is ignored, so the check mark always reflects the current size.
     */
    public View createItemView(int position, View convertView, ViewGroup parent){
        Log.e("Spinner "+mode+" id : ",String.valueOf(position));
        View view = inflater.inflate(R.layout.preview_size_spinner_item_layout, parent ,false);

        views[position]=view;
        TextView text = (TextView) view.findViewById(R.id.tv_spinner_item);
        ImageView imageView = (ImageView)view.findViewById(R.id.iv_spinner_item);

        Camera.Size size = null;
        if(mode==SizeMode.PREVIEW_SIZE){
            size = CameraUtils.previewSizes.get(position);
            // The match compares width and height, not object identity, so an equal size from
            // another list still counts as current.
            if(size.width==MainActivity.previewSize.width && size.height==MainActivity.previewSize.height) imageView.setVisibility(View.VISIBLE);
            else imageView.setVisibility(View.INVISIBLE);
        }
        if(mode==SizeMode.CAPTURE_SIZE){
            // Capture mode lists picture sizes, but marks the one equal to MainActivity.pictureSize.
            size = CameraUtils.pictureSizes.get(position);
            if(size.width==MainActivity.pictureSize.width && size.height==MainActivity.pictureSize.height) imageView.setVisibility(View.VISIBLE);
            else imageView.setVisibility(View.INVISIBLE);
        }
        // The label is built from the Camera.Size, not from the string passed to the constructor.
        text.setText(String.valueOf(size.width)+" x "+String.valueOf(size.height));

        return view;
    }

}
