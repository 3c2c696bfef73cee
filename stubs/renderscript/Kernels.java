/*
 * Stand-in for loading a compiled script (part of the RenderScript stand-in in stubs/): the Java
 * kernel for each raw resource entry name that a ScriptC binding looks up.
 */
package renderscript;

public final class Kernels {
    public static RsKernel create(String rawEntryName) {
        switch (rawEntryName) {
            case "binarizefilter": return new BinarizeKernel();
            case "black_strokes_filter": return new BlackStrokesKernel();
            case "bw_modify_filter": return new BwModifyKernel();
            case "cartoon_filter": return new CartoonKernel();
            case "color_pencil_tex_filter": return new ColorPencilTexKernel();
            case "gray_gradients_filter": return new GrayGradientsKernel();
            case "identity_filter": return new IdentityKernel();
            case "lomo_1_filter": return new Lomo1Kernel();
            case "lomo_2_filter": return new Lomo2Kernel();
            case "oil": return new OilKernel();
            case "pixelize": return new PixelizeKernel();
            case "pixelize_blocks": return new PixelizeBlocksKernel();
            case "pixelize_hexa": return new PixelizeHexaKernel();
            case "pixelize_triangles": return new PixelizeTrianglesKernel();
            case "red_filter": return new RedKernel();
            case "resizer": return new ResizerKernel();
            case "sepia_filter": return new SepiaKernel();
            case "sketch_bw_1_filter": return new SketchBw1Kernel();
            case "test_texture_filter": return new TestTextureKernel();
            case "to_gray_converter": return new ToGrayConverterKernel();
            case "transform_for_video_recording": return new TransformForVideoRecordingKernel();
            default: throw new IllegalArgumentException("no kernel for script " + rawEntryName);
        }
    }
}
