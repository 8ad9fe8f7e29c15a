/*
 * Stand-in for the neural-network runtime's native library snpe-android (vendor SDK, not shipped
 * here): the native methods of com.qualcomm.qti.snpe.SNPE. The stand-in runs its networks on the
 * JVM (internal.NativeNetwork), so this library loads no runtime libraries and no op packages;
 * there is no native network to log, so logging is only switched on and off.
 */
#include <jni.h>

#define RUNTIME_VERSION "1.0.0 (stand-in runtime)"

static int logging_initialized;

/* Nothing to load from the app's native library directory. */
JNIEXPORT void JNICALL
Java_com_qualcomm_qti_snpe_SNPE_nativeInit(JNIEnv *env, jclass cls, jstring nativeLibraryPath)
{
}

JNIEXPORT jstring JNICALL
Java_com_qualcomm_qti_snpe_SNPE_nativeGetRuntimeVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, RUNTIME_VERSION);
}

/* The stand-in runs no custom operations, so no op package can be added. */
JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_snpe_SNPE_nativeAddOpPackage(JNIEnv *env, jclass cls, jstring path)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_snpe_SNPE_nativeInitializeLogging(JNIEnv *env, jclass cls, jint level)
{
    logging_initialized = 1;
    return JNI_TRUE;
}

/* Accepted once logging is initialized. */
JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_snpe_SNPE_nativeSetLogLevel(JNIEnv *env, jclass cls, jint level)
{
    return logging_initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_snpe_SNPE_nativeTerminateLogging(JNIEnv *env, jclass cls)
{
    if (!logging_initialized) return JNI_FALSE;
    logging_initialized = 0;
    return JNI_TRUE;
}
