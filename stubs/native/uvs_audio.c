/*
 * JNI stand-in for libuvs_audio.<app>.21_64/_32.so, which UVSNatives.loadLibraries loads and the
 * first commit does not hold; built by build/android.sh. It holds the natives of
 * com.dornero.uvs.core.mediashare.audio.as, the hook into the system's audio output, a part of the
 * device that is not rebuilt: this machine has no such hook, so ia() answers false and no capture
 * handle is ever opened (o() is false, start, pause, resume and release have nothing to act on).
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_dornero_uvs_core_mediashare_audio_as_ia(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_dornero_uvs_core_mediashare_audio_as_o(JNIEnv *env, jobject self, jlong handle)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_mediashare_audio_as_s(JNIEnv *env, jobject self, jlong handle)
{
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_mediashare_audio_as_p(JNIEnv *env, jobject self, jlong handle)
{
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_mediashare_audio_as_r(JNIEnv *env, jobject self, jlong handle)
{
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_mediashare_audio_as_e(JNIEnv *env, jobject self, jlong handle)
{
}
