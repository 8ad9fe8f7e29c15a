/*
 * A single-input, single-output mono network built on Model. loadNetwork builds the network from
 * the raw resource, finds its one input and one output tensor, and allocates their buffers.
 * execute then pushes one bitmap through the network and writes the result into another. execute,
 * loadNetwork and the inherited releaseNetwork are all synchronized on the instance.
 */
package com.welterex.androidsdk.video.mono;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.welterex.androidsdk.video.Model;
import com.welterex.androidsdk.video.ModelDef;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MonoModel extends Model {
    public static final MonoModel MONO_320_256 = new MonoModel(ModelDef.MONO_320_256);
    public static final MonoModel MONO_256_320 = new MonoModel(ModelDef.MONO_256_320);
    private String inputTensorName;
    private String outputTensorName;

    public MonoModel(ModelDef modelDef) {
        super(modelDef);
    }

    /**
     * Returns false without touching the bitmaps while no network is loaded; otherwise it
     * quantizes, executes and dequantizes in that order and returns true.
     */
    public synchronized boolean execute(Bitmap input, Bitmap out) {
        if (mNeuralNetwork == null) return false;
        // Frees the tensor left by the previous call, since updateInput always creates a new one.
        releaseTensors(mInputTensors); 
        updateInput(inputTensorName, input);
        mNeuralNetwork.execute(mInputTensors, mOutputTensors);
        updateOutput(outputTensorName, out);
        return true;
    }

    @Override
    protected native void quantize(Bitmap bmp, byte[] input, float[] inputTypeParams);

    @Override
    protected native void dequantize(byte[] quantizedData, float min, float quantizedStepSize, float[] dequantizedFloatArray, Bitmap bmp);

    @Override
    protected void initBuffers() {
        Set<String> inputTensorsNames = mNeuralNetwork.getInputTensorsNames();
        Set<String> outputTensorsNames = mNeuralNetwork.getOutputTensorsNames();
        // Tensor names are read from the network rather than fixed, which only works when each set
        // has exactly one entry.
        if (inputTensorsNames.size() != 1 || outputTensorsNames.size() != 1)
            throw new IllegalStateException("Invalid network input and/or output tensors.");

        inputTensorName = inputTensorsNames.iterator().next();
        outputTensorName = outputTensorsNames.iterator().next();
        prepareInput(inputTensorName, mInputBuffers);
        prepareOutput(outputTensorName, mOutputTensors, mOutputBuffers);
    }

    @Override
    public synchronized void loadNetwork(Context context) {
        // Loading twice does nothing; releaseNetwork must run first to reload.
        if (mNeuralNetwork != null) return;

        InputStream is = context.getResources().openRawResource(mModelRes);
        final Map<String, int[]> dimensionsMap = new HashMap<>();
        // The input named "input" gets NHWC dims with three channels, e.g. [1, 256, 320, 3] for
        // MONO_320_256.
        dimensionsMap.put("input", new int[]{ 1, mInputHeight, mInputWidth, 3 });

        // The model file is closed once the network is built, or the build has failed.
        try (is) {
            SNPE.NeuralNetworkBuilder builder =
                    new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
                            .setDebugEnabled(false)
                            .setRuntimeOrder(mRuntime)
                            .setModel(is, is.available())
                            .setInputDimensions(dimensionsMap)
                            .setUseUserSuppliedBuffers(true)
                            .setPerformanceProfile(
                                    NeuralNetwork.PerformanceProfile.SUSTAINED_HIGH_PERFORMANCE);
            // The logged time covers both building the network and allocating its buffers.
            final long start = SystemClock.elapsedRealtime();
            mNeuralNetwork = builder.build();
            initBuffers();
            final long end = SystemClock.elapsedRealtime();
            String message = "Model successfully loaded in " + (end - start) + "ms";

            Log.i("MonoModel", message);
        } catch (IllegalStateException | IOException e) {
            Log.e("MonoModel", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
