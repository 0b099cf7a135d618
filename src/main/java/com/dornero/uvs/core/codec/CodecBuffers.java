/*
 * Hides the two MediaCodec buffer-access styles behind index lookups. From Lollipop on, each
 * buffer is fetched from the codec by index, while on Jelly Bean the arrays are cached in setCodec
 * and indexed afterwards. Below Jelly Bean both getters return null.
 */
package com.dornero.uvs.core.codec;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

public class CodecBuffers {

    private ByteBuffer[] inputBuffers, outputBuffers;
    private MediaCodec codec = null;

    CodecBuffers(MediaCodec codec) {
        setCodec(codec);
    }

    void setCodec(MediaCodec codec) {
        this.codec = codec;
        // On Jelly Bean the cached arrays reflect the codec as of this call, and a null codec
        // leaves any earlier arrays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Not used here
            inputBuffers = null;
            outputBuffers = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (this.codec != null) {
                inputBuffers = this.codec.getInputBuffers();
                outputBuffers = this.codec.getOutputBuffers();
            }
        }
    }

    public ByteBuffer getInputBuffer(int idx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return codec.getInputBuffer(idx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return inputBuffers[idx];
        return null;
    }

    public ByteBuffer getOutputBuffer(int idx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return codec.getOutputBuffer(idx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return outputBuffers[idx];
        return null;
    }

}
