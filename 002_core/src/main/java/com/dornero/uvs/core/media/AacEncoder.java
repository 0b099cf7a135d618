/*
 * Wraps an AAC audio encoder around AbstractMediaCodec. configure stores the profile index, sample
 * rate, bit rate and channel count, and getFormat later turns them into a MediaFormat, so
 * configure must run first. getCodecName walks the device codec list for a codec whose name is in
 * the preferred list and which supports this encoder's MIME type, and returns null when none
 * match. Each getPresentationTimeUs call advances frameIndex, and configure resets it to zero.
 */
package com.dornero.uvs.core.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

public class AacEncoder extends AbstractMediaCodec {

    private final String tag = "RCODEC";
    private long computeTimestamp(int k) {
        return 0;
    }

    /**
     * Lookup table for profileIndex: getFormat reads PROFILES[profileIndex], so a configured index
     * outside 0 to 2 makes getFormat throw ArrayIndexOutOfBoundsException.
     */
    public static final int PROFILES[] = {
            MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            MediaCodecInfo.CodecProfileLevel.AACObjectHE,
            MediaCodecInfo.CodecProfileLevel.AACObjectELD
    };


    /**
     * Exact, case-sensitive names that isPreferredCodec accepts; getCodecName only returns codecs
     * listed here.
     */
    private String[] preferredCodecs = {"OMX.SEC.aac.enc"};

    private int profileIndex;
    private int bitrate;
    private int sampleRate;
    private int channelCount;

    /** Number of frames timestamped so far */
    private int frameIndex = 0;

    public void configure(int profileIndex, int samplerate, int bitrate, int channelCount) {
        this.profileIndex = profileIndex;
        this.sampleRate = samplerate;
        this.bitrate = bitrate;
        this.channelCount = channelCount;
        // Resetting the count means timestamps start again from frame 0 after every reconfigure.
        frameIndex = 0;
        setCodecType(2);
        super.setEncoderMode(true);
    }

    @Override
    MediaFormat getFormat() {
        format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, getMimeType());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, PROFILES[profileIndex]);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, this.sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, this.channelCount);
        // A bit rate of zero or below leaves KEY_BIT_RATE out of the format entirely.
        if (this.bitrate > 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        }
        return format;
    }

    @Override
    int getBufferOffset() {
        return 0;
    }

    @Override
    long getPresentationTimeUs() {
        // The post-increment passes the current index and then advances it, so the first call
        // after configure uses index 0.
        return computeTimestamp(frameIndex++);
    }

    @Override
    int getFlags() {
        return 0;
    }

    boolean isPreferredCodec(String name) {
        boolean result = false;
        for (String n : preferredCodecs) {
            if (name != null && name.equals(n)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    String getCodecName() {
        String res = null;
        int numCodecs = MediaCodecList.getCodecCount();
        // Both loops stop as soon as res is set, so the first match in the device's codec list
        // order wins.
        for (int i = 0; i < numCodecs && res == null; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.getName() != null && isPreferredCodec(codecInfo.getName())) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && res == null; j++) {
                    if (types[j] != null && types[j].equals(getMimeType())) {
                        res = codecInfo.getName();
                    }
                }
            }
        }
        Log.i(tag, "getRecommendedCodec : " + (res == null ? "NONE" : res));
        return res;
    }
}
