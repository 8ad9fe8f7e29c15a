/*
 * Stand-in for the neural-network runtime's NativeBufferOutputStream (vendor SDK; its runtime is
 * not shipped here). The runtime keeps a model in native memory; the stand-in keeps it on the
 * Java heap.
 */
package com.qualcomm.qti.snpe.internal.util;

import java.io.ByteArrayOutputStream;

/** A growing buffer that holds a model's bytes until the network is built. */
public class NativeBufferOutputStream extends ByteArrayOutputStream {

    public NativeBufferOutputStream(int size) {
        super(size);
    }

    /** Frees the buffer; the stream is empty afterwards. */
    public synchronized void release() {
        buf = new byte[0];
        count = 0;
    }
}
