/*
 * Configures an AAC audio encoder on top of AsyncCodec. configure stores the profile index, sample
 * rate, bit rate and channel count, marks the codec as an encoder on track index 2, and resets the
 * frame counter. createFormat later turns those fields into a MediaFormat. getCodecName scans the
 * device codec list for the first codec whose name is in knownCodecs and that supports
 * getCodecType(), and returns null when none matches.
 */
package com.dornero.uvs.core.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

public class AacEncoder extends AsyncCodec {

    // AAC object types: 2 LC, 5 HE, 39 ELD
    public static final int profiles[] = { 2, 5, 39 };
    /**
     * Index into profiles, not an AAC object type itself; for example 1 selects 5 (HE), and a
     * value outside 0..2 makes createFormat throw ArrayIndexOutOfBoundsException.
     */
    private int profileIndex;

    private int sampleRate;
    private int bitRate;

    private int channelCount;

    private int frameIndex;
    private final String tag = "RCODEC";

    private String knownCodecs[] = {
            "OMX.SEC.aac.enc",
    };

    public AacEncoder() {
        frameIndex = 0;
    }

    public void configure(int profileIndex, int sampleRate, int bps, int channels) {
        this.profileIndex = profileIndex;
        this.sampleRate = sampleRate;
        this.bitRate = bps;
        this.channelCount = channels;

        // Restarting the counter here means each new configuration hands getPresentationTime frame
        // 0 first.
        frameIndex = 0;
        // audio track
        setTrackIndex(2);
        super.setEncoderMode(true);
    }

    @Override
    MediaFormat createFormat() {

        outputFormat = new MediaFormat();

        outputFormat.setString(MediaFormat.KEY_MIME, getCodecType());
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profiles[profileIndex]);
        outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        // A bit rate of zero or less leaves KEY_BIT_RATE out of the format entirely.
        if (bitRate > 0)
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        return outputFormat;
    }

    @Override
    long getPresentationTime() {
        // Post-increment, so the first call passes frame 0, the next frame 1, and so on.
        return timestampFor(frameIndex++);
    }

    @Override
    int getInputFlags() {
        return 0;
    }

    private long timestampFor(int frameNo) {
        return 0;
    }

    @Override
    int getInputOffset() {
        return 0;
    }

    boolean isKnownCodec(String codecName) {
        for (String knownCodec : knownCodecs) {
            // The null check lets a null name fall through to false instead of throwing.
            if ((codecName != null) && codecName.equals(knownCodec)) {
                return true;
            }
        }
        return false;
    }

    @Override
    String getCodecName() {
        String recommendedCodec = null;
        // Codecs are visited in MediaCodecList order, so the first known codec supporting the type
        // wins; the inner break only leaves the type loop, and the check below ends this one.
        for (int i = 0, count = MediaCodecList.getCodecCount(); i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            String name = info.getName();
            if (name == null || !isKnownCodec(name)) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j] != null && types[j].equals(getCodecType())) {
                    recommendedCodec = info.getName();
                    break;
                }
            }
            if (recommendedCodec != null) {
                break;
            }
        }
        Log.i(tag, "getRecommendedCodec : " + (recommendedCodec == null ? "NONE" : recommendedCodec));
        return recommendedCodec;
    }

}
