/*
 * Stand-in for the neural-network runtime's TF8UserBufferTensor (vendor SDK; its runtime is not
 * shipped here).
 */
package com.qualcomm.qti.snpe;

/**
 * A tensor of 8-bit elements: q stands for min + q * step. An output tensor describes the values
 * of the last run.
 */
public interface TF8UserBufferTensor extends UserBufferTensor {

    float getQuantizedStepSize();

    float getMin();
}
