/*
 * Builds an AVC Baseline video format for an encoder on top of AsyncCodec. configure stores size,
 * bit rate, frame rate, color format and I-frame interval, marks the codec as an encoder on track
 * index 1, and resets the frame counter. createFormat turns those fields into format keys.
 * getPresentationTime hands out microsecond timestamps spaced by the frame rate.
 */
package com.dornero.uvs.core.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class VideoEncoder extends AsyncCodec {

    private int width = 0;
    private int height = 0;
    private int bitRate = 0; 		// bits per second
    private int frameRate = 0; 		// frames per second
    private int colorFormat = 0;  	// "color-format"
    private int iFrameInterval = 0; // seconds between I-frames
    private int frameIndex = 0;

    public void configure(int width, int height, int bitRate, int frameRate, int colorFormat, int iFrameInterval) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.colorFormat = colorFormat;
        this.iFrameInterval = iFrameInterval;

        frameIndex = 0;
        // video track
        setTrackIndex(1);
        super.setEncoderMode(true);
    }

    @Override
    MediaFormat createFormat() {

        outputFormat = MediaFormat.createVideoFormat(getCodecType(), width, height);

        // Capture rate and repeat-previous-frame are set only in input-surface mode; at 30 fps the
        // repeat delay is 1000000 / 30 = 33333 microseconds.
        if (inputSurfaceEnabled && frameRate > 0) {
            outputFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
            outputFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000L / frameRate);
        }
        // Each optional key is set only when its value is positive, so a field left at its default
        // of zero omits that key.
        if (bitRate > 0)
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        if (frameRate > 0)
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        if (colorFormat > 0)
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        if (iFrameInterval > 0)
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        // H.264 Profile - Baseline: 1
        outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        // H.264 Level - 3.2: 1024, 3.1: 512
        if (width >= 1280)
            outputFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        else
            outputFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);

        return outputFormat;
    }

    @Override
    long getPresentationTime() {
        return frameTimestamp(frameIndex++);
    }

    private long frameTimestamp(int count) {
        int timeout = 1000000; // us
        // The count is cast to long before multiplying so large frame counts do not overflow int;
        // for example frame 90 at 30 fps gives 90 * 1000000 / 30 = 3000000 us. A zero frameRate
        // makes this division throw ArithmeticException.
        return ((long) count * timeout) / frameRate;
    }

    @Override
    int getInputOffset() {
        return 0;
    }

    @Override
    int getInputFlags() {
        return 0;
    }

    @Override
    String getCodecName() {
        return null;
    }

}
