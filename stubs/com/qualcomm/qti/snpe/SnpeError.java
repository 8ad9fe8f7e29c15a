/*
 * Stand-in for the neural-network runtime's SnpeError (vendor SDK; its runtime is not shipped
 * here).
 */
package com.qualcomm.qti.snpe;

import java.io.IOException;

/** Builds the exceptions SNPE throws. */
public class SnpeError {

    public enum Error {
        RUNTIME_ORDER_NULL_OR_EMPTY_ERROR,
        RUNTIME_NULL_ERROR,
        INPUT_DIMEN_NULL_OR_EMPTY_ERROR,
        OUTPUT_LAYER_NULL_ERROR,
        MODEL_FILE_NULL_ERROR,
        FILE_EXISTENCE_ERROR,
        FILE_READ_ERROR,
        PERFORMANCE_PROFILE_NULL_ERROR,
        EXECUTION_PRIORITY_NULL_ERROR,
        CACHE_TAG_NULL_ERROR,
        CACHE_TAG_EMPTY_ERROR,
        CONTEXT_NULL_ERROR,
        DIRECTORY_PATH_NULL_ERROR,
        DIRECTORY_PATH_EMPTY_ERROR,
        DIRECTORY_EXISTENCE_ERROR,
        NOT_A_DIRECTORY_ERROR,
        FILE_WRITE_ERROR,
        RUNTIME_TARGET_NOT_SUPPORTED_ERROR
    }

    /** A bad argument or a call in the wrong state. */
    public static class IllegalArgsOrStateException extends IllegalStateException {
        public IllegalArgsOrStateException(String message) {
            super(message);
        }
    }

    /** A file or directory that cannot be used. */
    public static class SnpeIOException extends IOException {
        public SnpeIOException(String message) {
            super(message);
        }
    }

    private static final SnpeError INSTANCE = new SnpeError();

    private SnpeError() {
    }

    public static SnpeError getInstance() {
        return INSTANCE;
    }

    /** A failure reported by the native runtime. */
    public IllegalStateException getSnpeNativeError(String message) {
        return new IllegalStateException(message);
    }

    public IllegalArgsOrStateException getIllegalError(Error error) {
        return new IllegalArgsOrStateException(error.name());
    }

    public SnpeIOException getIOError(Error error) {
        return new SnpeIOException(error.name());
    }

    public SnpeIOException getIOError(Error error, String path) {
        return new SnpeIOException(error.name() + ": " + path);
    }
}
