/*
 * Runs a layout classifier built with the SNPE library, with one process-wide instance in
 * LAYOUT_256_256. loadNetwork builds the network from the model resource once, then initBuffers
 * binds its single input and output tensor names to the buffers of the base Model. execute fills
 * the input from a bitmap, runs the network and returns the index of the largest of the first
 * seven values in mDequantizedFloatArray. Both public methods synchronize on the instance, so
 * callers sharing it run one at a time.
 */
package com.welterex.androidsdk.lib2dto3d;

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

public class LayoutDetectionModel extends Model {
    /**
     * Shared instance: the network built by loadNetwork stays in this object, so every caller
     * after the first reuses it.
     */
    public static final LayoutDetectionModel LAYOUT_256_256 = new LayoutDetectionModel(ModelDef.LAYOUT_256_256);

    private String inputTensorName;
    private String outputTensorName;

    public LayoutDetectionModel(ModelDef modelDef) {
        super(modelDef);
    }

    @Override
    protected void initBuffers() {
        final Set<String> inputs = mNeuralNetwork.getInputTensorsNames();
        final Set<String> outputs = mNeuralNetwork.getOutputTensorsNames();
        // The network must expose exactly one input and one output tensor. Any other count throws,
        // and loadNetwork logs that and rethrows it wrapped in a RuntimeException.
        if(inputs.size() != 1 || outputs.size() != 1) {
            throw new IllegalStateException("Invalid network input and/or output tensors.");
        } else {
            inputTensorName = inputs.iterator().next();
            outputTensorName = outputs.iterator().next();
            prepareInput(inputTensorName, mInputBuffers);
            prepareOutput(outputTensorName, mOutputTensors, mOutputBuffers);
        }
    }

    @Override
    public synchronized void loadNetwork(Context context) {
        // The early return keeps the first network, so repeated loads cost nothing.
        if(mNeuralNetwork != null) {
            return;
        }

        InputStream stream = context.getResources().openRawResource(mModelRes);

        // Define input dimensions of the model
        final Map<String, int[]> inputDim = new HashMap<>();
        // The input shape is batch 1, model height by model width, one channel, keyed by the
        // tensor name "input.1".
        inputDim.put("input.1", new int[]{1, mInputHeight, mInputWidth, 1});
        // The model file is closed once the network is built, or the build has failed.
        try (stream) {
            // Build neural network
            SNPE.NeuralNetworkBuilder builder = new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
                    // debug disabled
                    .setDebugEnabled(false)
                    // CPU/GPU/DSP
                    .setRuntimeOrder(mRuntime)
                    .setModel(stream, stream.available())
                    .setInputDimensions(inputDim)
                    // user supplied buffers
                    .setUseUserSuppliedBuffers(true)
                    // optimize for sustained speed
                    .setPerformanceProfile(NeuralNetwork.PerformanceProfile.SUSTAINED_HIGH_PERFORMANCE);
            // build
            long now = SystemClock.elapsedRealtime();
            // The network is stored before initBuffers runs because initBuffers reads its tensor
            // names back through mNeuralNetwork.
            mNeuralNetwork = builder.build();
            // initialize tensors
            initBuffers();
            Log.i("LayoutDetectionModel", "Model successfully loaded in " + (SystemClock.elapsedRealtime() - now) + "ms");
        } catch (IllegalStateException | IOException e) {
            final String message = e.getMessage();
            Log.e("LayoutDetectionModel", message, e);
            // Build and tensor-setup failures reach the caller of loadNetwork as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public synchronized int execute(Bitmap bitmap) {
        // With no loaded network the result is 0, the same value as a real class-0 answer.
        if (mNeuralNetwork == null) {
            return 0;
        }

        // Invalidate all inputs
        releaseTensors(mInputTensors);
        // initialize all tensor elements
        updateInput(inputTensorName, bitmap);

        mNeuralNetwork.execute(mInputTensors, mOutputTensors);

        updateOutput(outputTensorName, null);

        int layout_mode_out = 0;
        float max_value = -1000000000.0f;
        // Arg-max over seven scores. The strict less-than keeps the earliest index on ties, so
        // scores 0.1, 0.7, 0.7 give 1.
        for (int i=0; i<7; i++) {
            if (max_value < mDequantizedFloatArray[i]) {
                max_value = mDequantizedFloatArray[i];
                layout_mode_out = i;
            }
        }
        return layout_mode_out;
    }

    @Override
    protected native void quantize(Bitmap bitmap, byte[] buffer, float[] bufferQuantParams);

    @Override
    protected native void dequantize(byte[] bytes, float maxFloat, float minFloat, float[] floats, Bitmap bitmap);
}
