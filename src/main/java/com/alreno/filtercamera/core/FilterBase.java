/*
 * Base for the app's filters. It holds one current adjustable value and six lettered parameters,
 * each with its own range, plus sketch textures shared by all filters. bindSliders wires six
 * SeekBar/label pairs to setters, and each setter maps a 0–100 progress onto its parameter's range
 * while holding lock; updateSliders and updateSlider push the values back to the bars. applyFilter
 * runs a filter on a standalone bitmap: it wraps the bitmap in RenderScript allocations, calls
 * runFilter over all but the edge pixels and copies the result back. The base runFilter only sets
 * scale, from the frame height relative to 960.
 */
package com.alreno.filtercamera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Script;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.zoom.Vector2;

public abstract class FilterBase {
    /**
     * Reference frame. runFilter divides by its height, 960.
     */
    public static final Vector2 referenceSize = new Vector2(1280f, 960f);
    /**
     * Shared by loadSketches. The static block below asks for ARGB_8888 pixels and an inSampleSize
     * of 1, so the sketches are decoded at full resolution with no subsampling.
     */
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Static, so every filter instance sees the same four textures. They stay null until
     * loadSketches runs.
     */
    public static Allocation sketch1;
    public static Allocation sketch2;
    public static Allocation sketch3;
    public static Allocation sketch4;

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inSampleSize = 1;
    }

    public static boolean initialized = false;
    /**
     * Each parameter setter and setValueFromProgress holds this per-instance monitor while
     * writing, so the writes are ordered with any code that synchronizes on the same object.
     */
    public Object lock = new Object();
    /**
     * The single parameter driven by setValueFromProgress and shown by updateSlider. The six
     * lettered min/value/max groups below follow the same pattern for the six bound sliders.
     */
    public float valueCurrent;
    public float minCurrent;
    public float maxCurrent;
    public float valueS;
    public float minS;
    public float maxS;
    public float valueT;
    public float minT;
    public float maxT;
    public float valueU;
    public float minU;
    public float maxU;
    public float valueJ;
    public float minJ;
    public float maxJ;
    public float valueK;
    public float minK;
    public float maxK;
    public float valueL;
    public float minL;
    public float maxL;
    /**
     * Read by updateSlider to decide between showing and positioning the slider and hiding it.
     */
    public boolean sliderActive;
    public FilterCatalog.FilterType filter;
    public boolean dirty;
    /**
     * Written by runFilter as the frame height divided by referenceSize.y; for example, a frame
     * 1440 pixels tall gives 1440 / 960 = 1.5.
     */
    public float scale;
    /**
     * Each of the six listeners forwards progress to its setter whatever the fromUser flag says,
     * so programmatic setProgress calls rewrite the value as well.
     */
    private SeekBar.OnSeekBarChangeListener jListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setJFromProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private SeekBar.OnSeekBarChangeListener kListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setKFromProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private SeekBar.OnSeekBarChangeListener lListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setLFromProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private SeekBar.OnSeekBarChangeListener sListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setSFromProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private SeekBar.OnSeekBarChangeListener tListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setTFromProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private SeekBar.OnSeekBarChangeListener uListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setUFromProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Static, so calling bindSliders on any instance rebinds these widgets for all of them. The
     * listeners attached are those of the instance that bound last, and only that instance's
     * values follow the bars.
     */
    private static SeekBar sliderS;
    private static SeekBar sliderT;
    private static SeekBar sliderU;
    private static SeekBar sliderJ;
    private static SeekBar sliderK;
    private static SeekBar sliderL;
    private static TextView labelS;
    private static TextView labelT;
    private static TextView labelU;
    private static TextView labelJ;
    private static TextView labelK;
    private static TextView labelL;

    /**
     * Needs MainActivity.instance to be set already. Each call decodes the four drawables again
     * and replaces all four allocations.
     */
    public static void loadSketches() {
        sketch1 = FilterCore.createFloatAllocation(BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.sketch_1_my, decodeOptions));
        sketch2 = FilterCore.createFloatAllocation(BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.sketch_2_my, decodeOptions));
        sketch3 = FilterCore.createFloatAllocation(BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.sketch_3_my, decodeOptions));
        sketch4 = FilterCore.createFloatAllocation(BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.sketch_4_my, decodeOptions));
    }

    /**
     * Pads the text, then cuts it to exactly six characters: 0.5 becomes "0.50000" and then
     * "0.5000", and 12.25 becomes "12.250". The shortest float text, "0.0", padded to seven
     * characters, still leaves room for the cut.
     */
    private void showValue(float val, TextView label) {
        label.setText((String.valueOf(val) + "0000").substring(0, 6));
    }

    /**
     * Maps progress 0–100 linearly onto minJ..maxJ; for example, progress 25 over the range -1..3
     * gives 0.25 * 4 - 1 = 0. The K, L, S, T and U setters below use the same formula.
     */
    private void setJFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueJ = n * (maxJ - minJ) + minJ;
            showValue(valueJ, labelJ);
        }
    }

    /**
     * Inverse of the setters. The result is truncated to a whole percentage, so a value of 0.337
     * in the range 0..1 sets progress 33. A range whose max equals its min divides by zero here;
     * the int cast then gives 0 for NaN or an int extreme for an infinity.
     */
    private void updateSliders() {
        float relKK = (valueS - minS) / (maxS - minS);
        float relXX = (valueT - minT) / (maxT - minT);
        float relX = (valueU - minU) / (maxU - minU);
        float relZ = (valueJ - minJ) / (maxJ - minJ);
        float relY = (valueK - minK) / (maxK - minK);
        float relYY = (valueL - minL) / (maxL - minL);
        sliderS.setProgress((int) (relKK * 100));
        sliderT.setProgress((int) (relXX * 100));
        sliderU.setProgress((int) (relX * 100));
        sliderJ.setProgress((int) (relZ * 100));
        sliderK.setProgress((int) (relY * 100));
        sliderL.setProgress((int) (relYY * 100));
    }

    private void setKFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueK = n * (maxK - minK) + minK;
            showValue(valueK, labelK);
        }
    }

    private void setLFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueL = n * (maxL - minL) + minL;
            showValue(valueL, labelL);
        }
    }


    private void setSFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueS = n * (maxS - minS) + minS;
            showValue(valueS, labelS);
        }
    }

    private void setTFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueT = n * (maxT - minT) + minT;
            showValue(valueT, labelT);
        }
    }

    private void setUFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueU = n * (maxU - minU) + minU;
            showValue(valueU, labelU);
        }
    }

    /**
     * Same mapping as the lettered setters, but for valueCurrent, and no label is updated.
     */
    public void setValueFromProgress(int progress) {
        float n = progress / 100.0f;
        synchronized (lock) {
            valueCurrent = n * (maxCurrent - minCurrent) + minCurrent;
        }
    }

    /**
     * Filters the bitmap in place. The offsets of both layouts are reset first, and the output is
     * copied back over bitmap.
     */
    public void applyFilter(Bitmap bitmap) {
        MainActivity.cameraController.quatroLayout.resetOffsets();
        MainActivity.cameraController.gridLayout.resetOffsets();
        // Allocations are made fresh on each call. The output takes the input's type, so it has
        // the same size and element, which lets copyTo write it straight back into bitmap.
        Allocation input = Allocation.createFromBitmap(FilterCore.renderScript, bitmap);
        Allocation output = Allocation.createTyped(FilterCore.renderScript, input.getType());

        // The launch range leaves out the one-pixel border. The end index is exclusive, so x runs
        // from 1 to width-2.
        Script.LaunchOptions l = new Script.LaunchOptions();
        l.setX(1, bitmap.getWidth() - 1);
        l.setY(1, bitmap.getHeight() - 1);
        // With no YUV source and an untiled input, pixels come from input. The base runFilter
        // takes scale from input's height unless the mode is MANY.
        runFilter(null, output, l, false, input);

        output.copyTo(bitmap);
        // Destroyed only after copyTo has read the result; neither allocation outlives this call.
        input.destroy();
        output.destroy();
    }

    public abstract void process();

    /**
     * Only scale is computed here. In MANY mode it comes from the preview height whatever the
     * input is, so a 720-pixel preview gives 0.75; otherwise an input 1920 pixels tall gives 2.0.
     */
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions l, boolean tiledInput, Allocation input) {
        scale = 1.0f;

        if (FilterCore.filterMode == FilterCore.FilterMode.MANY) {
            scale = MainActivity.previewSize.height / referenceSize.y;
        } else {
            scale = input.getType().getY() / referenceSize.y;
        }
    }

    /**
     * Each root must hold its TextView as child 0 and its SeekBar as child 1, or the casts throw.
     * The listeners are attached before updateSliders runs, so its setProgress calls can fire
     * them, which recomputes each value from its truncated percentage and fills the labels.
     */
    public void bindSliders(RelativeLayout root1, RelativeLayout root2, RelativeLayout root3, RelativeLayout root4, RelativeLayout root5, RelativeLayout root6) {
        sliderS = (SeekBar) root1.getChildAt(1);
        sliderT = (SeekBar) root2.getChildAt(1);
        sliderU = (SeekBar) root3.getChildAt(1);

        sliderS.setOnSeekBarChangeListener(sListener);
        sliderT.setOnSeekBarChangeListener(tListener);
        sliderU.setOnSeekBarChangeListener(uListener);

        labelS = (TextView) root1.getChildAt(0);
        labelT = (TextView) root2.getChildAt(0);
        labelU = (TextView) root3.getChildAt(0);

        sliderJ = (SeekBar) root4.getChildAt(1);
        sliderK = (SeekBar) root5.getChildAt(1);
        sliderL = (SeekBar) root6.getChildAt(1);

        sliderJ.setOnSeekBarChangeListener(jListener);
        sliderK.setOnSeekBarChangeListener(kListener);
        sliderL.setOnSeekBarChangeListener(lListener);

        labelJ = (TextView) root4.getChildAt(0);
        labelK = (TextView) root5.getChildAt(0);
        labelL = (TextView) root6.getChildAt(0);

        updateSliders();
    }

    /**
     * The slider becomes visible only when MainActivity.sliderEnabled is set and it is exactly
     * INVISIBLE; a GONE slider stays GONE. While inactive, a visible slider is hidden and its
     * progress is left unchanged.
     */
    public void updateSlider(SeekBar slider) {
        if (sliderActive) {
            if (MainActivity.sliderEnabled && slider.getVisibility() == View.INVISIBLE)
                slider.setVisibility(View.VISIBLE);
            slider.setProgress((int) ((valueCurrent - minCurrent) / (maxCurrent - minCurrent) * 100));
        } else if (slider.getVisibility() == View.VISIBLE)
            slider.setVisibility(View.INVISIBLE);
    }
}
