/*
 * Stand-in for the neural-network runtime's IOUtil (vendor SDK; its runtime is not shipped here).
 */
package com.qualcomm.qti.snpe.internal.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Copies the stream, to its end, into a new buffer; size is the expected length.
     */
    public static NativeBufferOutputStream bufferFromStream(InputStream inputStream, int size)
            throws IOException {
        NativeBufferOutputStream buffer = new NativeBufferOutputStream(size);
        inputStream.transferTo(buffer);
        return buffer;
    }
}
