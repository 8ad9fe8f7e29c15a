/*
 * Stand-in for the neural-network runtime's NeuralNetwork (vendor SDK; its runtime is not shipped
 * here). internal.NativeNetwork is the stand-in runtime's network.
 */
package com.qualcomm.qti.snpe;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

/**
 * A loaded network, run on user-supplied 8-bit (TF8) buffers.
 */
public interface NeuralNetwork {

    enum Runtime {
        CPU,
        GPU,
        DSP,
        AIP
    }

    enum PerformanceProfile {
        DEFAULT,
        SUSTAINED_HIGH_PERFORMANCE
    }

    enum ExecutionPriorityHint {
        NORMAL
    }

    enum RuntimeCheckOption {
        NORMAL_CHECK
    }

    /** The ordinal is the level passed to native code. */
    enum LogLevel {
        LOG_ERROR,
        LOG_WARN,
        LOG_INFO,
        LOG_VERBOSE
    }

    Set<String> getInputTensorsNames();

    Set<String> getOutputTensorsNames();

    TensorAttributes getTensorAttributes(String tensorName);

    /**
     * A tensor over buffer, size elements of one byte each with the row-major strides; an element
     * q stands for (q - stepExactly0) * stepSize.
     */
    TF8UserBufferTensor createTF8UserBufferTensor(int size, int[] strides, int stepExactly0,
                                                  float stepSize, ByteBuffer buffer);

    /**
     * Runs the network on the input tensors, by name, and fills the output tensors.
     */
    boolean execute(Map<String, TF8UserBufferTensor> inputs,
                    Map<String, TF8UserBufferTensor> outputs);

    void release();
}
