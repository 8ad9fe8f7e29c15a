/*
 * Runs an SNPE network on quantized 8-bit buffers that the caller supplies. A subclass loads the
 * network, then calls prepareInput and prepareOutput for each tensor name to allocate direct
 * buffers. Each run quantizes a bitmap into the input buffer and wraps it in a fresh TF8 tensor;
 * after execution it dequantizes the output bytes into a float array and a bitmap. Scratch arrays
 * are sized once from the input width, height and channels.
 */
package com.welterex.androidsdk.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.TF8UserBufferTensor;
import com.qualcomm.qti.snpe.TensorAttributes;
import com.qualcomm.qti.snpe.UserBufferTensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public abstract class Model {
    static {
        System.loadLibrary("androidmediasdk");
    }

    protected final int mInputWidth;
    protected final int mInputHeight;
    protected final int mInputChannels;
    protected final int mModelRes;
    protected final NeuralNetwork.Runtime mRuntime;
    protected final float[] mDequantizedFloatArray;
    protected NeuralNetwork mNeuralNetwork;
    protected Map<String, TF8UserBufferTensor> mInputTensors;
    protected Map<String, TF8UserBufferTensor> mOutputTensors;
    protected Map<String, ByteBuffer> mInputBuffers;
    protected Map<String, ByteBuffer> mOutputBuffers;
    /**
     * Scratch arrays are reused on every run instead of being allocated per frame; the constructor
     * fixes their sizes.
     */
    private final byte[] quantizedInput;
    private final byte[] quantizedOutput;
    /**
     * Filled by quantize: index 0 is the step size, and index 1 is the quantized value that stands
     * for exactly zero.
     */
    private final float[] quantizationParams;

    protected Model(ModelDef modelDef) {
        this.mInputWidth = modelDef.width;
        this.mInputHeight = modelDef.height;
        this.mInputChannels = modelDef.channels;
        this.mModelRes = modelDef.res;
        this.mRuntime = modelDef.runtime;

        this.mNeuralNetwork = null;
        this.quantizationParams = new float[2];
        int inputPixelNum = this.mInputWidth * this.mInputHeight;
        // Input holds width × height × channels bytes, while output and the float array hold one
        // value per pixel; for 320×256 with 3 channels that is 245760 and 81920.
        this.quantizedInput = new byte[inputPixelNum * mInputChannels];
        this.quantizedOutput = new byte[inputPixelNum];
        this.mDequantizedFloatArray = new float[inputPixelNum];

        mInputTensors = new HashMap<>();
        mOutputTensors = new HashMap<>();
        mInputBuffers = new HashMap<>();
        mOutputBuffers = new HashMap<>();
    }

    protected abstract void quantize(Bitmap bitmap, byte[] array, float[] params);

    protected abstract void dequantize(byte[] quantizedData, float min, float quantizedStepSize,
                                       float[] dequantizedData, Bitmap bitmap);

    private void fillInputTensor(String inputTensorName, Bitmap bmp) {
        Tf8Params tf8Params = resolveTf8Params(mNeuralNetwork.getTensorAttributes(inputTensorName));
        ByteBuffer byteBuffer = mInputBuffers.get(inputTensorName);
        // quantize fills quantizedInput and also reports its parameters, which the new tensor must
        // carry so the network reads the bytes with the same scale.
        quantize(bmp, quantizedInput, quantizationParams);
        tf8Params.stepSize = quantizationParams[0];
        tf8Params.stepExactly0 = (int) quantizationParams[1];
        assert byteBuffer != null;
        // Rewinding makes every frame overwrite the buffer from its start instead of writing past
        // the previous frame's bytes.
        byteBuffer.rewind();
        byteBuffer.put(quantizedInput, 0, quantizedInput.length);

        // Creates a new tensor on each call and replaces the map entry; the previous tensor is not
        // released here, so callers release it first, as MonoModel.execute does.
        mInputTensors.put(
                inputTensorName,
                mNeuralNetwork.createTF8UserBufferTensor(
                        tf8Params.size, tf8Params.strides, tf8Params.stepExactly0, tf8Params.stepSize, mInputBuffers.get(inputTensorName)));
    }

    public int getChannels() {
        return mInputChannels;
    }

    public int getHeight() {
        return mInputHeight;
    }

    public int getWidth() {
        return mInputWidth;
    }

    protected void prepareInput(String inputTensorName, Map<String, ByteBuffer> inputBuffers) {

        // Only the byte buffer is made here; the input tensor is created later by fillInputTensor,
        // once the quantization parameters are known.
        int inputSize = resolveTf8Params(mNeuralNetwork.getTensorAttributes(inputTensorName)).size;
        inputBuffers.put(inputTensorName,
                ByteBuffer.allocateDirect(inputSize).order(ByteOrder.nativeOrder()));
    }

    protected void prepareOutput(String outputTensorName, Map<String, TF8UserBufferTensor> outputTensors, Map<String, ByteBuffer> outputBuffers) {
        Tf8Params tf8Params = resolveTf8Params(mNeuralNetwork.getTensorAttributes(outputTensorName));
        // Placeholder zero point and step size; updateOutput dequantizes with the min and step
        // size it reads from the tensor at that time.
        tf8Params.stepExactly0 = 0;
        tf8Params.stepSize = 1;
        outputBuffers.put(outputTensorName,
                ByteBuffer.allocateDirect(tf8Params.size).order(ByteOrder.nativeOrder()));
        outputTensors.put(
                outputTensorName,
                mNeuralNetwork.createTF8UserBufferTensor(tf8Params.size, tf8Params.strides, tf8Params.stepExactly0, tf8Params.stepSize, outputBuffers.get(outputTensorName)));
    }

    public synchronized void releaseNetwork() {
        // Clearing the reference lets a later loadNetwork build the network again, since
        // MonoModel.loadNetwork returns early while it is set.
        if (mNeuralNetwork != null) {
            mNeuralNetwork.release();
            mNeuralNetwork = null;
        }
    }

    @SafeVarargs
    protected final void releaseTensors(Map<String, ? extends UserBufferTensor>... tensorMaps) {
        for (Map<String, ? extends UserBufferTensor> tensorMap : tensorMaps) {
            for (UserBufferTensor userBufferTensor : tensorMap.values()) {
                userBufferTensor.release();
            }
        }
    }

    protected Tf8Params resolveTf8Params(TensorAttributes tensorAttributes) {
        // Row-major strides in elements, which equal bytes for one-byte TF8 values: dims [1, 256,
        // 320, 3] give strides [245760, 960, 3, 1] and size 245760.
        int[] strides = new int[tensorAttributes.getDims().length];
        strides[strides.length - 1] = 1;
        for (int ix = strides.length - 1; ix > 0; ix--) {
            strides[ix - 1] = strides[ix] * tensorAttributes.getDims()[ix];
        }
        int size = 1;
        for (int dim : tensorAttributes.getDims()) {
            size *= dim;
        }
        return new Tf8Params(size, strides);
    }

    protected void updateInput(String inputTensorName, Bitmap in) {
        if (in.getWidth() != mInputWidth || in.getHeight() != mInputHeight) {
            // Bitmaps of the wrong size are scaled to the model size without filtering, and the
            // temporary copy is recycled once its pixels are quantized.
            Bitmap resized = Bitmap.createScaledBitmap(in, mInputWidth, mInputHeight, false);
            fillInputTensor(inputTensorName, resized);
            resized.recycle();
        } else {
            fillInputTensor(inputTensorName, in);
        }
    }

    protected void updateOutput(String outputTensorName, Bitmap bmp) {
        TF8UserBufferTensor tensor = mOutputTensors.get(outputTensorName);
        ByteBuffer byteBuffer = mOutputBuffers.get(outputTensorName);
        assert byteBuffer != null;
        // Copies the whole output buffer into quantizedOutput, so the output tensor may hold at
        // most width × height bytes or the copy throws.
        int size = byteBuffer.capacity();
        byteBuffer.rewind();
        byteBuffer.get(quantizedOutput, 0, size);
        assert tensor != null;
        float quantizedStepSize = tensor.getQuantizedStepSize();
        dequantize(quantizedOutput, tensor.getMin(), quantizedStepSize, mDequantizedFloatArray, bmp);
    }

    public abstract void loadNetwork(Context context);

    protected abstract void initBuffers();

    protected static class Tf8Params {
        public int size;
        public int[] strides;
        public int stepExactly0;
        public float stepSize;

        Tf8Params(int size, int[] strides) {
            this.size = size;
            this.strides = strides;
        }
    }
}
