/*
 * JNI stand-in for libuvs_local.<app>.16.so (com.dornero.uvs.core.UVSNatives), which the first
 * commit does not hold; built by build/android.sh with Debian's libjpeg. In the form the callers use:
 *
 * - jcreate(width, height, mode): makes the JPEG compressor (any earlier one is dropped); the
 *   stand-in knows JPEG only, whatever the mode.
 * - jcompress(rgba, width, height, rowStrideInPixels, quality, dst, dstOffset): compresses the
 *   RGBA_8888 image to a JPEG written at dst[dstOffset..]; returns its length, or -1 when there is
 *   no compressor, the image does not fit its buffer or the JPEG does not fit dst.
 * - checkSigning(context): holds and makes no key: nothing is checked, it logs that and returns.
 *
 * The handshake with the head unit (UvsHandshake.processAuthentication), a plain transform that
 * the head-unit stand-in (stubs/headunit) mirrors:
 * 1. encrypt(buf) draws a 16-byte challenge, keeps it and writes it at buf's position; returns
 *    position + 16, so the phone sends the chosen security byte and the challenge.
 * 2. The head unit answers `size` (112) bytes c[i] = p[i] ^ challenge[i % 16], where p[0] is the
 *    length L (70) of what follows: the challenge echoed (16), its auth bytes (16), MAC (6), model
 *    (16) and brand (16) in ASCII; the rest is zero.
 * 3. decrypt(in, size, out) unmasks the size bytes of in and writes p[1 .. L] to out[0 .. L);
 *    returns L, or 0 (refused) when L is below 16 or above size - 1, or does not fit out, or
 *    p[1 .. 16] is not the challenge of the last encrypt.
 */
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <jpeglib.h>
#include <jerror.h>

#include "nio_buffer.h"

static unsigned char challenge[16];

struct error_jump {
    struct jpeg_error_mgr manager;
    jmp_buf jump;
};

static struct jpeg_compress_struct compressor;
static struct error_jump compressor_error;
static struct jpeg_destination_mgr destination;
static int created;

static void on_jpeg_error(j_common_ptr cinfo)
{
    (*cinfo->err->output_message)(cinfo);
    longjmp(((struct error_jump *) cinfo->err)->jump, 1);
}

static void destination_init(j_compress_ptr cinfo)
{
}

/* Called when dst is full: the JPEG does not fit. */
static boolean destination_full(j_compress_ptr cinfo)
{
    ERREXIT(cinfo, JERR_BUFFER_SIZE);
    return FALSE;
}

static void destination_term(j_compress_ptr cinfo)
{
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_UVSNatives_jcreate(JNIEnv *env, jclass cls, jint width, jint height, jint mode)
{
    if (created) {
        jpeg_destroy_compress(&compressor);
    }
    compressor.err = jpeg_std_error(&compressor_error.manager);
    compressor_error.manager.error_exit = on_jpeg_error;
    jpeg_create_compress(&compressor);
    destination.init_destination = destination_init;
    destination.empty_output_buffer = destination_full;
    destination.term_destination = destination_term;
    compressor.dest = &destination;
    created = 1;
    fprintf(stderr, "uvs_local stand-in: jcreate %dx%d mode %d: JPEG compressor made\n", width, height, mode);
}

JNIEXPORT jint JNICALL
Java_com_dornero_uvs_core_UVSNatives_jcompress(JNIEnv *env, jclass cls, jobject framebuffer, jint width, jint height,
                                               jint stride, jint quality, jobject jpegbuffer, jint offset)
{
    nio_buffer in, out;
    volatile jint length = -1;
    if (!created || width <= 0 || height <= 0 || stride < width) {
        return -1;
    }
    if (buffer_open(env, framebuffer, &in) != 0) {
        return -1;
    }
    if (buffer_open(env, jpegbuffer, &out) != 0) {
        buffer_close(env, &in);
        return -1;
    }
    if (buffer_holds(&in, 0, ((jlong) stride * (height - 1) + width) * 4) && buffer_holds(&out, offset, 0)) {
        if (setjmp(compressor_error.jump) == 0) {
            destination.next_output_byte = out.data + offset;
            destination.free_in_buffer = (size_t) (out.capacity - offset);
            compressor.image_width = (JDIMENSION) width;
            compressor.image_height = (JDIMENSION) height;
            compressor.input_components = 4;
            compressor.in_color_space = JCS_EXT_RGBA;
            jpeg_set_defaults(&compressor);
            jpeg_set_quality(&compressor, quality, TRUE);
            jpeg_start_compress(&compressor, TRUE);
            while (compressor.next_scanline < compressor.image_height) {
                JSAMPROW row = in.data + (size_t) compressor.next_scanline * stride * 4;
                jpeg_write_scanlines(&compressor, &row, 1);
            }
            jpeg_finish_compress(&compressor);
            length = (jint) (out.capacity - offset - (jlong) destination.free_in_buffer);
        } else {
            jpeg_abort_compress(&compressor);
        }
    }
    buffer_close(env, &out);
    buffer_close(env, &in);
    return length;
}

JNIEXPORT jint JNICALL
Java_com_dornero_uvs_core_UVSNatives_encrypt(JNIEnv *env, jclass cls, jobject src)
{
    nio_buffer b;
    jint position = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, src), "position", "()I"));
    if (buffer_open(env, src, &b) != 0) {
        return position;
    }
    if (!buffer_holds(&b, position, 16)) {
        buffer_close(env, &b);
        return position;
    }
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(challenge, 1, 16, random) != 16) {
        srand((unsigned) time(NULL));
        for (int i = 0; i < 16; i++) {
            challenge[i] = (unsigned char) rand();
        }
    }
    if (random != NULL) {
        fclose(random);
    }
    memcpy(b.data + position, challenge, 16);
    buffer_close(env, &b);
    return position + 16;
}

JNIEXPORT jint JNICALL
Java_com_dornero_uvs_core_UVSNatives_decrypt(JNIEnv *env, jclass cls, jobject src, jint size, jobject dest)
{
    nio_buffer in, out;
    jint length = 0;
    if (buffer_open(env, src, &in) != 0) {
        return 0;
    }
    if (buffer_open(env, dest, &out) != 0) {
        buffer_close(env, &in);
        return 0;
    }
    unsigned char *plain = malloc(size > 0 ? (size_t) size : 1);
    if (plain != NULL && size >= 17 && buffer_holds(&in, 0, size)) {
        for (jint i = 0; i < size; i++) {
            plain[i] = in.data[i] ^ challenge[i % 16];
        }
        jint declared = plain[0];
        if (declared >= 16 && declared <= size - 1 && buffer_holds(&out, 0, declared)
                && memcmp(plain + 1, challenge, 16) == 0) {
            memcpy(out.data, plain + 1, (size_t) declared);
            length = declared;
        }
    }
    free(plain);
    buffer_close(env, &out);
    buffer_close(env, &in);
    return length;
}

JNIEXPORT void JNICALL
Java_com_dornero_uvs_core_UVSNatives_checkSigning(JNIEnv *env, jclass cls, jobject context)
{
    fprintf(stderr, "uvs_local stand-in: checkSigning: nothing was checked (no signature is read, no key is made)\n");
}
