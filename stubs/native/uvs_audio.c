/*
 * JNI stand-in for libuvs_audio.<app>.21_64/_32.so, which UVSNatives.loadLibraries loads and the
 * first commit does not hold; built by build/android.sh. No Java class declares a native method of
 * it, so it holds nothing but the load hook.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
