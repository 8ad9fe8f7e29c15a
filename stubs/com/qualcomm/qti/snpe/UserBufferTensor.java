/*
 * Stand-in for the neural-network runtime's UserBufferTensor (vendor SDK; its runtime is not
 * shipped here).
 */
package com.qualcomm.qti.snpe;

/** A tensor over a buffer that the caller owns. */
public interface UserBufferTensor {

    /** Lets go of the buffer; the tensor is not used again. */
    void release();
}
