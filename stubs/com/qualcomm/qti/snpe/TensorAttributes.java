/*
 * Stand-in for the neural-network runtime's TensorAttributes (vendor SDK; its runtime is not
 * shipped here).
 */
package com.qualcomm.qti.snpe;

public class TensorAttributes {
    private final int[] dims;

    public TensorAttributes(int[] dims) {
        this.dims = dims;
    }

    /** Dimensions, outermost first, e.g. {1, height, width, channels}. */
    public int[] getDims() {
        return dims;
    }
}
