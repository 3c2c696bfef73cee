/*
 * Converts NV21 camera frames to RGBA with the RenderScript YUV-to-RGB intrinsic. The constructor
 * creates the intrinsic from FilterCore.renderScript and stores it in a static field, so a new
 * instance replaces it for all. configure must run before convert, because it sizes the input and
 * output allocations. convert then copies a frame in, runs the script and blocks until
 * RenderScript finishes.
 */
package com.alreno.filtercamera.core;

import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class YuvConverter {
    public Allocation yuvInput, rgbOutput;
    public byte buffer[];
    static ScriptIntrinsicYuvToRGB yuvToRgbScript;

    public YuvConverter() {
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(FilterCore.renderScript, Element.U8_4(FilterCore.renderScript));
    }

    public void configure(RenderScript renderScript, int width, int height) {

        Type.Builder yuvType, rgbType;

        Element yuvElement = Element.createPixel(renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV);

        yuvType = new Type.Builder(renderScript, yuvElement);
        yuvType.setX(width);
        yuvType.setY(height);
        yuvType.setMipmaps(false);
        yuvType.setYuvFormat(ImageFormat.NV21);
        yuvInput = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

        rgbType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        rgbType.setX(width);
        rgbType.setY(height);
        rgbOutput = Allocation.createTyped(renderScript, rgbType.create(), Allocation.USAGE_SCRIPT);

        // Four bytes per RGBA pixel; a 640×480 frame needs 1,228,800 bytes.
        buffer = new byte[width * 4 * height];
    }

    public void convert(byte[] data) {
        // The copy skips type checking, so data must hold a whole NV21 frame of width * height * 3
        // / 2 bytes, which is 460,800 bytes for 640×480.
        yuvInput.copyFromUnchecked(data);
        yuvToRgbScript.setInput(yuvInput);
        yuvToRgbScript.forEach(rgbOutput);
        FilterCore.renderScript.finish();
    }
}
