/*
 * Wraps a neural network that takes two same-sized RGB images, named left and right, and writes
 * one disparity map into an output bitmap. loadNetwork builds the network from a raw resource,
 * then initBuffers prepares user-supplied buffers for both inputs and the single output. After
 * that, execute refills the inputs, runs the network and decodes the result into the caller's
 * bitmap. Both public methods are synchronized on the instance, so an execute call made while a
 * load is in progress waits for it to finish.
 */
package com.welterex.androidsdk.video.sbs;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.welterex.androidsdk.video.Model;
import com.welterex.androidsdk.video.ModelDef;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SbsModel is a subclass of Model and encapsulates AI model which extracts disparity map from input stereoscopic image
 * pair. It's being used by {@link GlDisparityEstimator}.
 */
public class SbsModel extends Model {
    /**
     * Model defined by {@link ModelDef#STEREO_224_128}.
     */
    public static final SbsModel STEREO_224_128 = new SbsModel(ModelDef.STEREO_224_128);

    /**
     * Model defined by {@link ModelDef#STEREO_128_224}.
     */
    public static final SbsModel STEREO_128_224 = new SbsModel(ModelDef.STEREO_128_224);

    /**
     * Names of the network's two input tensors. loadNetwork gives both the same dimensions, and
     * execute fills them in this order.
     */
    private static final Pair<String, String> inputNames = new Pair<>("left", "right");
    private String outputName;

    public SbsModel(ModelDef modelDef) {
        super(modelDef);
    }

    @Override
    protected native void quantize(Bitmap bitmap, byte[] buffer, float[] scaleAndOffset);

    @Override
    protected native void dequantize(byte[] quantizedData, float min, float quantizedStepSize, float[] dequantizedData,
                           Bitmap bitmap);

    @Override
    protected void initBuffers() {
        final Set<String> outputTensorNames = mNeuralNetwork.getOutputTensorsNames();
        // Exactly one output tensor is accepted. Its name is not fixed, so it is read from the
        // network rather than written in like the input names.
        if (outputTensorNames.size() != 1) {
            throw new IllegalStateException("Invalid network input and/or output tensors.");
        }
        outputName = outputTensorNames.iterator().next();

        prepareInput(inputNames.first, mInputBuffers);
        prepareInput(inputNames.second, mInputBuffers);
        prepareOutput(outputName, mOutputTensors, mOutputBuffers);
    }

    public synchronized void execute(final Bitmap left, final Bitmap right, final Bitmap output) {
        // Returns without writing, so output keeps its previous pixels when no network has been
        // built yet.
        if (mNeuralNetwork == null) return;

        releaseTensors(mInputTensors);
        updateInput(inputNames.first, left);
        updateInput(inputNames.second, right);

        mNeuralNetwork.execute(mInputTensors, mOutputTensors);

        updateOutput(outputName, output);
    }

    @Override
    public synchronized void loadNetwork(final Context context) {
        // Does nothing once the network field is set, so repeated calls do not rebuild the
        // network.
        if (mNeuralNetwork != null) return;

        final InputStream model = context.getResources().openRawResource(mModelRes);
        final Map<String, int[]> inputDimsMap = new HashMap<>();

        // Shape is batch, height, width, channels; with a width of 224 and a height of 128 each
        // input is {1, 128, 224, 3}.
        inputDimsMap.put(inputNames.first, new int[]{1, mInputHeight, mInputWidth, 3});
        inputDimsMap.put(inputNames.second, new int[]{1, mInputHeight, mInputWidth, 3});

        // The model file is closed once the network is built, or the build has failed.
        try (model) {
            // User-supplied buffers are requested here, which is why initBuffers must run right
            // after build to prepare them. available() is taken as the model's byte length.
            final SNPE.NeuralNetworkBuilder builder = new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
                    .setDebugEnabled(false)
                    .setRuntimeOrder(mRuntime)
                    .setInputDimensions(inputDimsMap)
                    .setModel(model, model.available())
                    .setUseUserSuppliedBuffers(true)
                    .setPerformanceProfile(NeuralNetwork.PerformanceProfile.SUSTAINED_HIGH_PERFORMANCE);
            final long start = SystemClock.elapsedRealtime();
            mNeuralNetwork = builder.build();
            initBuffers();
            Log.i("SbsModel", "Model successfully loaded in " + (SystemClock.elapsedRealtime() - start) + "ms");
        } catch (IllegalStateException | IOException e) {
            // Any failure is logged and rethrown unchecked on the calling thread, including an
            // IllegalStateException from initBuffers when the output count is wrong.
            Log.e("SbsModel", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
