/*
 * JNI stand-in for libuvs_util_helper.so (com.dornero.uvs.core.JNIUtilHelper), which the first
 * commit does not hold; built by build/android.sh. It does the plain work the names give, on the
 * buffer's bytes from `offset`, `length` bytes long, as the callers pass them:
 * - isAllSilent(buf, offset, length): true when every sample is zero (every byte, whatever the depth);
 * - makeToMono(buf, offset, length): 16-bit little-endian stereo PCM mixed to mono, (L + R) / 2,
 *   packed into the first half (the caller then halves the limit);
 * - XOREncryption(key, buf, length): byte i ^= byte (i % 4) of the key, big-endian, from index 0;
 *   the same call undoes it (packets both ways; the head-unit stand-in does the same).
 */
#include <stdint.h>
#include <string.h>

#include "nio_buffer.h"

JNIEXPORT jboolean JNICALL
Java_com_dornero_uvs_core_JNIUtilHelper_isAllSilent(JNIEnv *env, jclass cls, jobject buff, jint offset, jint length)
{
    nio_buffer b;
    jboolean silent = JNI_TRUE;
    if (buffer_open(env, buff, &b) != 0) {
        return JNI_FALSE;
    }
    if (buffer_holds(&b, offset, length)) {
        for (jint i = 0; i < length && silent; i++) {
            silent = b.data[offset + i] == 0;
        }
    }
    buffer_close(env, &b);
    return silent;
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_JNIUtilHelper_makeToMono(JNIEnv *env, jclass cls, jobject buff, jint offset, jint length)
{
    nio_buffer b;
    if (buffer_open(env, buff, &b) != 0) {
        return;
    }
    if (buffer_holds(&b, offset, length)) {
        unsigned char *pcm = b.data + offset;
        for (jint frame = 0; frame < length / 4; frame++) {
            int16_t left = (int16_t) (pcm[4 * frame] | pcm[4 * frame + 1] << 8);
            int16_t right = (int16_t) (pcm[4 * frame + 2] | pcm[4 * frame + 3] << 8);
            int16_t mono = (int16_t) ((left + right) / 2);
            pcm[2 * frame] = (unsigned char) (mono & 0xff);
            pcm[2 * frame + 1] = (unsigned char) ((mono >> 8) & 0xff);
        }
    }
    buffer_close(env, &b);
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_JNIUtilHelper_XOREncryption(JNIEnv *env, jclass cls, jint key, jobject buff, jint length)
{
    nio_buffer b;
    if (buffer_open(env, buff, &b) != 0) {
        return;
    }
    if (buffer_holds(&b, 0, length)) {
        for (jint i = 0; i < length; i++) {
            b.data[i] ^= (unsigned char) ((uint32_t) key >> (24 - 8 * (i % 4)));
        }
    }
    buffer_close(env, &b);
}
