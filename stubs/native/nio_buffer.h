/*
 * Part of the JNI stand-in for the app's native libraries (stubs/native, see uvs_local.c): the bytes
 * of a java.nio.ByteBuffer from its index 0, whether the buffer is direct or backed by an array.
 */
#ifndef NIO_BUFFER_H
#define NIO_BUFFER_H

#include <jni.h>

typedef struct {
    jbyteArray array;
    jbyte *elements;
    unsigned char *data;
    jlong capacity;
} nio_buffer;

/* 0 when the bytes are open; -1 (with a Java exception pending) when the buffer has none. */
static int buffer_open(JNIEnv *env, jobject buffer, nio_buffer *b)
{
    b->array = NULL;
    b->elements = NULL;
    b->data = (*env)->GetDirectBufferAddress(env, buffer);
    if (b->data != NULL) {
        b->capacity = (*env)->GetDirectBufferCapacity(env, buffer);
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    b->array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    b->capacity = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "capacity", "()I"));
    b->elements = (*env)->GetByteArrayElements(env, b->array, NULL);
    b->data = (unsigned char *) b->elements + offset;
    return 0;
}

/* Writes the bytes back into an array-backed buffer. */
static void buffer_close(JNIEnv *env, nio_buffer *b)
{
    if (b->elements != NULL) {
        (*env)->ReleaseByteArrayElements(env, b->array, b->elements, 0);
    }
}

/* Whether [offset, offset + length) lies in the buffer. */
static int buffer_holds(const nio_buffer *b, jlong offset, jlong length)
{
    return offset >= 0 && length >= 0 && offset + length <= b->capacity;
}

#endif
