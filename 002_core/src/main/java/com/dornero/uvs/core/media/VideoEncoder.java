/*
 * Wraps a video encoder around AbstractMediaCodec. configure stores size, bit rate, frame rate,
 * color format and key-frame interval, and getFormat turns them into a MediaFormat with the AVC
 * baseline profile. Presentation times come from a frame counter converted to microseconds at the
 * configured frame rate, and configure resets that counter. getCodecName returns null instead of
 * naming a codec.
 */
package com.dornero.uvs.core.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class VideoEncoder extends AbstractMediaCodec {
    private int width = 0;
    private int height = 0;
    private int bitrate = 0;
    private int frameRate = 0;
    private int colorFormat = 0;
    private int iFrameInterval = 0;

    /** Number of frames timestamped so far */
    private int frameCounter = 0;

    public void configure(int width, int height, int bitrate, int framerate, int colorFormat, int iFrameInterval) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = framerate;
        this.colorFormat = colorFormat;
        this.iFrameInterval = iFrameInterval;
        frameCounter = 0;
        setCodecType(1);
        super.setEncoderMode(true);
    }

    @Override
    MediaFormat getFormat() {
        //*******************************************************************************
        // Set Format
        //*******************************************************************************
        format = MediaFormat.createVideoFormat(getMimeType(), width, height);
        // With surface input, the repeat delay is one frame period in microseconds. For example,
        // 30 fps gives 1000000 / 30 = 33333, so the last frame is repeated if no new one arrives
        // within that time.
        if (useInputSurface) {
            if (this.frameRate > 0) {
                format.setInteger(MediaFormat.KEY_CAPTURE_RATE, this.frameRate);
                format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / this.frameRate);
            }
        }
        // Each optional key is set only for a positive value, so zero, the field default, leaves
        // it out of the format.
        if (this.bitrate > 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        }
        if (this.frameRate > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        }
        if (this.colorFormat > 0) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, this.colorFormat);
        }
        if (this.iFrameInterval > 0) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iFrameInterval);
        }
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        // Width alone picks the level: 1280x720 gets AVC level 3.2 and 640x480 gets level 3.1;
        // height is not consulted.
        if (this.width >= 1280) {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        }
        else {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        }
        return format;
    }

    @Override
    int getBufferOffset() {
        return 0;
    }

    @Override
    long getPresentationTimeUs() {
        // The post-increment passes the current count and then advances it, so frame 0 gets
        // timestamp 0.
        return computeTimestamp(frameCounter++);
    }

    @Override
    int getFlags() {
        return 0;
    }

    @Override
    String getCodecName() {
        return null;
    }

    /**
     * Converts a frame number to microseconds. At 25 fps, frame 10 gives 1000000 * 10 / 25 =
     * 400000. The long literal keeps the product in 64 bits so it does not overflow int, and
     * frameRate must be positive, because zero throws ArithmeticException.
     */
    private long computeTimestamp(int k) {
        //*******************************************************************************
        //k=frame
        //*******************************************************************************
        return 1000000L * k / frameRate;
    }
}
