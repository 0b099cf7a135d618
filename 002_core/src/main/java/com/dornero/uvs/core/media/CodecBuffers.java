/*
 * Gives index-based access to a MediaCodec's input and output buffers across API levels. From
 * Lollipop on, each call asks the codec directly. On Jelly Bean through KitKat it uses arrays
 * captured in setCodec, and below Jelly Bean it returns null.
 */
package com.dornero.uvs.core.media;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

public class CodecBuffers {

    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    CodecBuffers(MediaCodec codec) {
        this.codec = null;
        setCodec(codec);
    }

    void setCodec(MediaCodec codec) {
        this.codec = codec;
        // On pre-Lollipop levels the arrays hold the codec's buffers as they were when setCodec
        // ran, so calling setCodec again is how they get refreshed; a null codec leaves them
        // unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = null;
            outputBuffers = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && this.codec != null) {
            inputBuffers = this.codec.getInputBuffers();
            outputBuffers = this.codec.getOutputBuffers();
        }
    }

    public ByteBuffer getInputBuffer(int index) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffer(index)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? inputBuffers[index] : null;
    }

    public ByteBuffer getOutputBuffer(int index) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer(index)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? outputBuffers[index] : null;
    }
}
