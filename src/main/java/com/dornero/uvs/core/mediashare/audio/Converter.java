package com.dornero.uvs.core.mediashare.audio;

import android.util.Log;

import com.dornero.uvs.core.JNIUtilHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encoder of DefaultHandler for codec 2 (ADPCM): 16-bit little-endian PCM becomes IMA ADPCM, two
 * samples a byte, low nibble first, with one predictor per channel carried across buffers.
 * Codec 1 (OGG) has no encoder here (no served Java library encodes OGG Vorbis): its buffers give no
 * output.
 */
class Converter {
    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private int codecId;
    private int channels = 1;
    private int[] predictors = new int[1];
    private int[] indexes = new int[1];
    private boolean running = false;
    private boolean paused = false;
    private boolean silentTransfer = false;
    private int silentLimit = 0;
    private int silentFrames = 0;

    public void start(int codecId, int channels, int sampleRate, int bitrate, int minBitrate) {
        this.codecId = codecId;
        this.channels = Math.max(1, channels);
        this.predictors = new int[this.channels];
        this.indexes = new int[this.channels];
        this.silentFrames = 0;
        this.paused = false;
        this.running = true;
        if (codecId != 2) {
            Log.e("aen", "no encoder for codec " + codecId + ", buffers are dropped");
        }
    }

    public void stop() {
        running = false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setSilentTransfer(boolean silentTransfer, int silentLimit) {
        this.silentTransfer = silentTransfer;
        this.silentLimit = silentLimit;
    }

    /**
     * Encodes length bytes of src from offset into dst from dstOffset and returns the number of
     * bytes written; 0 when nothing is to be sent (stopped, paused, OGG, or dropped silence).
     */
    public int convert(ByteBuffer src, int offset, int length, ByteBuffer dst, int dstOffset) {
        if (!running || paused || codecId != 2) {
            return 0;
        }
        if (isDroppedSilence(((ByteBuffer) src.duplicate().position(offset)).slice(), length)) {
            return 0;
        }

        ByteBuffer pcm = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int samples = Math.min(length / 2, (dst.capacity() - dstOffset) * 2);
        int out = dstOffset;
        int pending = 0;
        for (int i = 0; i < samples; i++) {
            int nibble = encode(i % channels, pcm.getShort(offset + i * 2));
            if ((i & 1) == 0) {
                pending = nibble;
            } else {
                dst.put(out++, (byte) (pending | (nibble << 4)));
            }
        }
        if ((samples & 1) != 0) {
            dst.put(out++, (byte) pending);
        }
        return out - dstOffset;
    }

    private boolean isDroppedSilence(ByteBuffer src, int length) {
        if (!JNIUtilHelper.isLoaded()) {
            return false;
        }
        if (JNIUtilHelper.isAllSilent(src, 0, length)) {
            if (silentTransfer) {
                if (silentFrames >= silentLimit) {
                    return true;
                }
                silentFrames++;
            }
        } else {
            silentFrames = 0;
        }
        return false;
    }

    private int encode(int channel, int sample) {
        int step = STEP_TABLE[indexes[channel]];
        int diff = sample - predictors[channel];
        int nibble = 0;
        if (diff < 0) {
            nibble = 8;
            diff = -diff;
        }
        int delta = step >> 3;
        if (diff >= step) {
            nibble |= 4;
            diff -= step;
            delta += step;
        }
        if (diff >= step >> 1) {
            nibble |= 2;
            diff -= step >> 1;
            delta += step >> 1;
        }
        if (diff >= step >> 2) {
            nibble |= 1;
            delta += step >> 2;
        }
        int predictor = predictors[channel] + (((nibble & 8) != 0) ? -delta : delta);
        predictors[channel] = Math.max(-32768, Math.min(32767, predictor));
        indexes[channel] = Math.max(0, Math.min(88, indexes[channel] + INDEX_TABLE[nibble]));
        return nibble;
    }
}
