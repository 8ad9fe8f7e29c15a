/*
 * Describes a network to load: input width, height, channel count, raw resource id of the model
 * file and the SNPE runtime. The factories pick resource, channels and runtime for each kind of
 * model, and the constants are shared prebuilt definitions.
 */
package com.welterex.androidsdk.video;

import android.os.Build;

import com.welterex.androidsdk.R;
import com.qualcomm.qti.snpe.NeuralNetwork;

public class ModelDef {
    public static final ModelDef MONO_320_256 = createMonoModelDef(320, 256);
    public static final ModelDef MONO_256_320 = createMonoModelDef(256, 320);
    public static final ModelDef STEREO_224_128 = createStereoModelDef(224, 128);
    public static final ModelDef STEREO_128_224 = createStereoModelDef(128, 224);
    public static final ModelDef LAYOUT_256_256 = createLayoutDetectionModelDef(256, 256);

    public final int width;
    public final int height;
    public final int channels;
    public final int res;
    public final NeuralNetwork.Runtime runtime;

    public ModelDef(int width, int height, int channels, int res, NeuralNetwork.Runtime runtime) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.res = res;
        this.runtime = runtime;
    }

    public static ModelDef createLayoutDetectionModelDef(int width, int height) {
        // Layout detection takes a single channel and runs on the GPU.
        int res = R.raw.layoutdetection_float_model;
        return new ModelDef(width, height, 1, res, NeuralNetwork.Runtime.GPU);
    }

    public static ModelDef createMonoModelDef(int width, int height) {
        return createMonoModelDef(width, height, MonoModelType.F2D3D_VIDEO);
    }

    public static ModelDef createStereoModelDef(int width, int height) {
        // Stereo models take three channels and run on the GPU.
        int res = R.raw.go4v_simplify_07072021;
        return new ModelDef(width, height, 3, res, NeuralNetwork.Runtime.GPU);
    }

    public static ModelDef createMonoModelDef(int width, int height, MonoModelType modelType) {

        int res;
        // Photo and video mono models load different quantized files; any type other than photo,
        // including null, takes the video file.
        if (modelType == MonoModelType.F2D3D_PHOTO) {
            res = R.raw.run1267_quantized;
        } else {
            res = R.raw.run1501_quantized;
        }

        // On one specific device model the photo network runs on the CPU; every other case uses
        // the DSP.
        if (Build.MODEL.equals("LPD-20W") && modelType == MonoModelType.F2D3D_PHOTO) {
            return new ModelDef(width, height, 3, res, NeuralNetwork.Runtime.CPU);
        }
        return new ModelDef(width, height, 3, res, NeuralNetwork.Runtime.DSP);
    }

    public enum MonoModelType {
        F2D3D_VIDEO,
        F2D3D_PHOTO,
    }
}
