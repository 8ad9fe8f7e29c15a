/*
 * Loads the native SNPE library once and exposes the runtime version, op-package registration and
 * logging controls, then assembles networks through a builder. Each entry point that takes an
 * Application first goes through the synchronized init, which loads the library and passes the
 * app's native library directory to nativeInit before any other native call. The builder collects
 * runtime order, model source and options. build() picks the first available runtime, may swap in
 * a cached model file for DSP or AIP targets, and hands everything to NativeNetwork. The model
 * comes from either a stream buffered through IOUtil or a file, and at most one of the two is set
 * at a time.
 */
package com.qualcomm.qti.snpe;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.snpe.internal.NativeNetwork;
import com.qualcomm.qti.snpe.internal.util.IOUtil;
import com.qualcomm.qti.snpe.internal.util.NativeBufferOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Entry point for the SNPE SDK.
 */
public abstract class SNPE {
    /**
     * Logcat log tag.
     */
    public static final String LOG_TAG = "snpe-android";

    /**
     * The Logger constructor is private, so this field holds the only instance; the field itself
     * is public and not final.
     */
    public static Logger logger = new Logger();
    /**
     * Read and written only inside the synchronized init, so the library load and native
     * initialization run once, however many threads call in.
     */
    private static boolean sInitialized;

    /**
     * Filled lazily by getRuntimeVersion from the native layer and returned unchanged on later
     * calls.
     */
    private static String sRuntimeVersion = null;

    private SNPE() { /* This class is not meant to be instantiated. */ }

    /**
     * The library must be loaded before nativeInit or any other native method here can link. The
     * flag is set only after nativeInit returns, so if it throws, the next call runs the whole
     * sequence again; a repeated loadLibrary for an already loaded library does nothing. The
     * IllegalStateException is rethrown as whatever SnpeError.getSnpeNativeError builds from its
     * message.
     */
    private static synchronized void init(Application application) {
        if (!sInitialized) {
            System.loadLibrary("snpe-android");
            try {
                nativeInit(application.getApplicationInfo().nativeLibraryDir);
            } catch (IllegalStateException e) {
                throw SnpeError.getInstance().getSnpeNativeError(e.getMessage());
            }
            sInitialized = true;
        }
    }

    /**
     * Return the Snapdragon Neural Processing Engine runtime version as a String, for
     * display purposes.
     * @param application The application instance.
     * @return String containing the version information.
     */
    public static String getRuntimeVersion(Application application) {
        // init comes first so the native query can link; the first call stores the string and
        // later calls skip the native layer.
        init(application);
        if (sRuntimeVersion == null) {
            sRuntimeVersion = nativeGetRuntimeVersion();
        }
        return sRuntimeVersion;
    }

    /**
     * add other op package
     *
     * @param application The application instance.
     * @param opPackagePath other op package library
     * @return Whether the add succeeds
     */
    public static boolean addOpPackage(Application application, String opPackagePath) {
        init(application);
        // A null path returns false without reaching native code, but init has already run by
        // then.
        if (null == opPackagePath) {
            return false;
        }
        return nativeAddOpPackage(opPackagePath);
    }

    private static native boolean nativeAddOpPackage(String path);

    private static native void nativeInit(String nativeLibraryPath);

    private static native boolean nativeInitializeLogging(int logLevel);

    private static native boolean nativeSetLogLevel(int logLevel);

    private static native boolean nativeTerminateLogging();

    private static native String nativeGetRuntimeVersion();

    /**
     * Controls the diagnostic logs of the native layer. Only the single
     * {@link SNPE#logger} instance exists.
     */
    public static class Logger {
        private Logger() {}

        /**
         * Turns on logging for all NeuralNetwork instances.
         * Once logging has been turned on, it can be turned off by calling terminateLogging().
         *
         * @param application The application instance.
         * @param logLevel The log level to use.
         * @return Whether the initialization succeeds.
         */
        public boolean initializeLogging(Application application, NeuralNetwork.LogLevel logLevel) {
            init(application);
            // Only the enum ordinal crosses to native code, so the declaration order of the
            // LogLevel constants decides which level the native side receives.
            return nativeInitializeLogging(logLevel.ordinal());
        }

        /**
         * Sets the logging level to be used by SNPE.
         * @param logLevel The log level to use.
         * @return Whether setting the log levels succeeds.
         */
        public boolean setLogLevel(NeuralNetwork.LogLevel logLevel) {
            // Unlike initializeLogging, this method and terminateLogging do not call init. They
            // rely on an earlier call, such as a builder constructor, having loaded the library,
            // because calling a native method whose library is not loaded throws
            // UnsatisfiedLinkError.
            return nativeSetLogLevel(logLevel.ordinal());
        }

        /**
         * Resets the relevant logging parameters for SNPE.
         * @return Whether disabling the log levels succeeded
         */
        public boolean terminateLogging() {
            return nativeTerminateLogging();
        }
    }

    /**
     * Chained, mutable setup for a NeuralNetwork; each setter validates its argument before
     * touching state and returns this. A file model stays set after build, so the builder can
     * build again from it, but a stream model is released after its first build and needs a new
     * setModel call.
     */
    public static class NeuralNetworkBuilder {
        private File mModelFile;
        private NativeBufferOutputStream mModelBuffer;

        /**
         * Holds only CPU unless setRuntimeOrder replaces it; selectRuntime walks this array front
         * to back.
         */
        private NeuralNetwork.Runtime[] mRuntimeOrder = {NeuralNetwork.Runtime.CPU};
        private NeuralNetwork.PerformanceProfile mPerformanceProfile =
                NeuralNetwork.PerformanceProfile.DEFAULT;
        private NeuralNetwork.ExecutionPriorityHint mExecutionPriorityHint =
                NeuralNetwork.ExecutionPriorityHint.NORMAL;
        private boolean mIsDebugEnabled;
        private boolean mIsCpuFallbackEnabled;
        /**
         * putAll copies the map entries but not the int arrays, so a caller who edits an array
         * after setInputDimensions changes what build passes on.
         */
        private final Map<String, int[]> mInputDimensions = new HashMap<>();
        private final Set<String> mOutputLayerNames = new HashSet<>();
        private boolean mUnsignedPD = false;
        private NeuralNetwork.RuntimeCheckOption mRuntimeCheckOption =
                NeuralNetwork.RuntimeCheckOption.NORMAL_CHECK;
        private boolean mUseUserSuppliedBuffers;
        private boolean mIsInitCacheEnabled;
        /**
         * Starts true and is rewritten by handleDLCaching only when build targets DSP or AIP with
         * the init cache enabled.
         */
        private boolean mIsDLCacheAvailable = true;
        private String mStorageDirectory = "";
        private String mDlCachePath = "";

        /**
         * Thrown by build when neither a stream nor a file model is set.
         */
        public static class ModelNotSet extends RuntimeException {
        }

        public NeuralNetworkBuilder(Application application) {
            // Loading and initializing the native library here lets isRuntimeSupported and build
            // call native code later.
            init(application);
        }

        public NeuralNetworkBuilder setRuntimeOrder(NeuralNetwork.Runtime... runtimes) {
            // The whole array is checked before mRuntimeOrder changes, so a rejected call keeps
            // the previous order.
            if (runtimes == null || runtimes.length == 0) {
                throw SnpeError.getInstance().getIllegalError(
                        SnpeError.Error.RUNTIME_ORDER_NULL_OR_EMPTY_ERROR);
            } else {
                for (NeuralNetwork.Runtime curRuntime : runtimes) {
                    if (curRuntime == null) {
                        throw SnpeError.getInstance().getIllegalError(
                                SnpeError.Error.RUNTIME_NULL_ERROR);
                    }
                }
            }

            // Copied so later edits to the caller's array leave the order alone; for (GPU, CPU),
            // selectRuntime returns GPU when it is available and CPU otherwise.
            mRuntimeOrder = new NeuralNetwork.Runtime[runtimes.length];
            System.arraycopy(runtimes, 0, mRuntimeOrder, 0, runtimes.length);
            return this;
        }

        public NeuralNetworkBuilder setInputDimensions(Map<String, int[]> inputDimensionsMap) {
            if (inputDimensionsMap == null) {
                throw SnpeError.getInstance().getIllegalError(
                        SnpeError.Error.INPUT_DIMEN_NULL_OR_EMPTY_ERROR);
            }

            // Replaces rather than merges: an empty map clears every dimension set earlier.
            mInputDimensions.clear();
            mInputDimensions.putAll(inputDimensionsMap);
            return this;
        }

        public NeuralNetworkBuilder setOutputLayers(String... outputLayers) {
            if (outputLayers == null) {
                throw SnpeError.getInstance()
                        .getIllegalError(SnpeError.Error.OUTPUT_LAYER_NULL_ERROR);
            }

            // Replaces earlier names; duplicates collapse in the set, and an empty call clears the
            // list.
            mOutputLayerNames.clear();
            mOutputLayerNames.addAll(Arrays.asList(outputLayers));
            return this;
        }

        public NeuralNetworkBuilder setModel(InputStream inputStream, int modelSize)
                throws IOException {
            // The old model, including any native buffer, is dropped before the stream is read, so
            // a failed read leaves no model set.
            resetModel();
            mModelBuffer = IOUtil.bufferFromStream(inputStream, modelSize);
            return this;
        }

        public NeuralNetworkBuilder setModel(File modelFile) throws IOException {
            // Checked in the order null, existence, readability. On any failure the previously set
            // model stays, because resetModel runs only after all three checks pass.
            if (modelFile == null) {
                throw SnpeError.getInstance().getIllegalError(
                        SnpeError.Error.MODEL_FILE_NULL_ERROR);
            }

            if (!modelFile.exists()) {
                throw SnpeError.getInstance().getIOError(
                        SnpeError.Error.FILE_EXISTENCE_ERROR, modelFile.getAbsolutePath());
            }

            if (!modelFile.canRead()) {
                throw SnpeError.getInstance().getIOError(
                        SnpeError.Error.FILE_READ_ERROR, modelFile.getAbsolutePath());
            }

            resetModel();
            mModelFile = modelFile;
            return this;
        }

        public NeuralNetworkBuilder setDebugEnabled(boolean enableDebugging) {
            mIsDebugEnabled = enableDebugging;
            return this;
        }

        public NeuralNetworkBuilder setPerformanceProfile(
                NeuralNetwork.PerformanceProfile performanceProfile) {
            if (performanceProfile == null) {
                throw SnpeError.getInstance().getIllegalError(
                        SnpeError.Error.PERFORMANCE_PROFILE_NULL_ERROR);
            }
            mPerformanceProfile = performanceProfile;
            return this;
        }

        public NeuralNetworkBuilder setExecutionPriorityHint(
                NeuralNetwork.ExecutionPriorityHint priorityHint) {
            if (priorityHint == null) {
                throw SnpeError.getInstance().getIllegalError(
                        SnpeError.Error.EXECUTION_PRIORITY_NULL_ERROR);
            }

            mExecutionPriorityHint = priorityHint;
            return this;
        }

        public NeuralNetworkBuilder setCpuFallbackEnabled(boolean enableCpuFallback) {
            mIsCpuFallbackEnabled = enableCpuFallback;
            return this;
        }

        public NeuralNetworkBuilder setUnsignedPD(boolean unsignedPD) {
            mUnsignedPD = unsignedPD;
            return this;
        }

        public NeuralNetworkBuilder setRuntimeCheckOption(NeuralNetwork.RuntimeCheckOption runtimeCheckOption)
        {
            mRuntimeCheckOption = runtimeCheckOption;
            return this;
        }

        public NeuralNetworkBuilder setUseUserSuppliedBuffers(boolean userBuffers) {
            mUseUserSuppliedBuffers = userBuffers;
            return this;
        }

        public NeuralNetworkBuilder setInitCacheEnabled(boolean enableInitCache,
                                                        String cacheTag,
                                                        Context context)
                throws SnpeError.IllegalArgsOrStateException
        {
            if (cacheTag == null) {
                throw SnpeError.getInstance()
                        .getIllegalError(SnpeError.Error.CACHE_TAG_NULL_ERROR);
            }

            if (cacheTag.trim().isEmpty()) {
                throw SnpeError.getInstance()
                        .getIllegalError(SnpeError.Error.CACHE_TAG_EMPTY_ERROR);
            }

            if (context == null) {
                throw SnpeError.getInstance()
                        .getIllegalError(SnpeError.Error.CONTEXT_NULL_ERROR);
            }

            // The untrimmed tag forms the path: tag net gives filesDir + /net.dlc, and a tag with
            // surrounding spaces keeps them in the file name. The path is stored even when
            // enableInitCache is false, but handleDLCaching only runs when the flag is true.
            String dlcPath = context.getFilesDir()
                    + "/" + cacheTag + ".dlc";

            mDlCachePath = dlcPath;
            mIsInitCacheEnabled = enableInitCache;
            return this;
        }

        public NeuralNetworkBuilder setStorageDirectory(String storageDirectory)
                throws SnpeError.SnpeIOException
        {
            // Null, blank, missing, non-directory, unreadable and unwritable paths are rejected in
            // that order, each with an IO error. The string is stored as given, not as its
            // absolute path.
            if (storageDirectory == null) {
                throw SnpeError.getInstance()
                        .getIOError(SnpeError.Error.DIRECTORY_PATH_NULL_ERROR);
            }

            if (storageDirectory.trim().isEmpty()) {
                throw SnpeError.getInstance()
                        .getIOError(SnpeError.Error.DIRECTORY_PATH_EMPTY_ERROR);
            }

            File dirFile = new File(storageDirectory);
            if (!dirFile.exists()) {
                throw SnpeError.getInstance()
                        .getIOError(SnpeError.Error.DIRECTORY_EXISTENCE_ERROR ,
                                dirFile.getAbsolutePath());
            }

            if (!dirFile.isDirectory()) {
                throw SnpeError.getInstance()
                        .getIOError(SnpeError.Error.NOT_A_DIRECTORY_ERROR ,
                                dirFile.getAbsolutePath());
            }

            if (!dirFile.canRead()) {
                throw SnpeError.getInstance()
                        .getIOError(SnpeError.Error.FILE_READ_ERROR , dirFile.getAbsolutePath());
            }
            if (!dirFile.canWrite()) {
                throw SnpeError.getInstance()
                        .getIOError(SnpeError.Error.FILE_WRITE_ERROR , dirFile.getAbsolutePath());
            }

            mStorageDirectory = storageDirectory;
            return this;
        }

        /**
         * Both sources are cleared before a new one is stored, which keeps at most one model
         * source set.
         */
        private void resetModel() {
            resetStreamModel();
            resetFileModel();
        }

        private void resetFileModel() {
            mModelFile = null;
        }

        private void resetStreamModel() {
            // release() runs before the reference is cleared, and the null check makes repeated
            // resets do nothing.
            if (mModelBuffer != null) {
                mModelBuffer.release();
                mModelBuffer = null;
            }
        }

        public NeuralNetwork build() {
            // For DSP or AIP with the init cache enabled, handleDLCaching may replace the model
            // with the cached file before the source is chosen below. selectRuntime runs again on
            // each call and throws if no listed runtime is available.
            if (selectRuntime() == NeuralNetwork.Runtime.DSP
                    || selectRuntime() == NeuralNetwork.Runtime.AIP) {
                if (mIsInitCacheEnabled) {
                    handleDLCaching();
                }
            }

            // The stream buffer is checked first. When handleDLCaching has swapped in a cache
            // file, this is null and the file branch runs.
            if (mModelBuffer != null) {
                NativeNetwork neuralNetwork = new NativeNetwork(
                        selectRuntime(),
                        mModelBuffer,
                        mOutputLayerNames,
                        mIsDebugEnabled,
                        mPerformanceProfile,
                        mExecutionPriorityHint,
                        mIsCpuFallbackEnabled,
                        mUnsignedPD,
                        mUseUserSuppliedBuffers,
                        mIsInitCacheEnabled,
                        mIsDLCacheAvailable,
                        mStorageDirectory,
                        mDlCachePath,
                        mInputDimensions);

                // A stream instance can be used to build only once.
                // Hence a model is reset when a network is built.
                resetStreamModel();
                return neuralNetwork;
            }

            // The file is not reset here, which is what allows another build from the same
            // builder.
            if (mModelFile != null) {
                return new NativeNetwork(
                        selectRuntime(),
                        mModelFile,
                        mOutputLayerNames,
                        mIsDebugEnabled,
                        mPerformanceProfile,
                        mExecutionPriorityHint,
                        mIsCpuFallbackEnabled,
                        mUnsignedPD,
                        mUseUserSuppliedBuffers,
                        mIsInitCacheEnabled,
                        mIsDLCacheAvailable,
                        mStorageDirectory,
                        mDlCachePath,
                        mInputDimensions);
            }
            throw new ModelNotSet();
        }

        private NeuralNetwork.Runtime selectRuntime() {
            // Picks the first entry of mRuntimeOrder that isRuntimeSupported accepts under the
            // current check option. If none passes, the error from getIllegalError is thrown
            // instead of returning null.
            NeuralNetwork.Runtime selectedRuntime = null;
            for (NeuralNetwork.Runtime currentTarget : mRuntimeOrder) {
                if (isRuntimeSupported(currentTarget)) {
                    selectedRuntime = currentTarget;
                    break;
                }
            }

            if (selectedRuntime == null) {
                throw SnpeError.getInstance()
                        .getIllegalError(SnpeError.Error.RUNTIME_TARGET_NOT_SUPPORTED_ERROR);
            }

            return selectedRuntime;
        }

        public boolean isRuntimeSupported(NeuralNetwork.Runtime runtime) {
            // Uses the check option set at call time, so a later setRuntimeCheckOption affects
            // later checks and builds.
            return NativeNetwork.isRuntimeAvailable(runtime, mRuntimeCheckOption);
        }

        private void handleDLCaching() {
            try {
                // If a file exists at mDlCachePath, it becomes the model, replacing any stream or
                // file set earlier, and is flagged available. Otherwise the flag passed to
                // NativeNetwork becomes false.
                File initLockedDLCFile = new File(mDlCachePath);

                if (initLockedDLCFile.exists()) {
                    mIsDLCacheAvailable = true;
                    resetModel();
                    mModelFile = initLockedDLCFile;
                } else {
                    mIsDLCacheAvailable = false;
                }
            } catch (Exception e) {
                // Any exception here is swallowed, and the build continues with the model and flag
                // as they stood. The message is logged only when debug is enabled.
                if (mIsDebugEnabled) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            }
        }
    }
}
