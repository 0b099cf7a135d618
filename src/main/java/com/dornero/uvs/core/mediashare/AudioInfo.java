/*
 * Holds one audio track's stream settings (codec, sample format, bitrates, profile, blocking flag)
 * plus a BufferInfo for buffer sizing and latency. setCodec keeps codecId in step with the codec
 * string, and isValid needs that id to be non-zero. copy and the copy constructor duplicate every
 * field and give the copy its own BufferInfo. equals and hashCode compare only the codec and the
 * numeric format and rate fields.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;

/**
 * 오디오 설정값 저장
 */
public class AudioInfo implements Serializable {
    /**
     * Track index; MultiTrackAudioInfo.TrackSlot sets it to the slot position of its default
     * AudioInfo.
     */
    private int track = 1;
    private String codec = null;
    /**
     * Derived from codec by setCodec: OGG 1, ADPCM 2, AAC 3, RAW 4, anything else 0, and 0 makes
     * isValid false.
     */
    private int codecId = 0;
    /**
     * Default is 100, the encoder id for codec id 0. AudioWrapper.selectHandler accepts only 101
     * to 104, so this has to be replaced, for example by MultiTrackAudioInfo.prepare.
     */
    private int encoder = AudioUtils.toEncoderId(0);
    private int sampleRate = 0;
    private int channels = 0;
    private int bits = 0;
    private int bitrate = 0;
    private int minBitrate = 0;
    /**
     * Default profile string, which AudioUtils.parseProfile maps to 1.
     */
    private String profile = "HE";
    private boolean initialBlocking = false;
    /**
     * Records whether setInitialBlocking was ever called, so toString and
     * MultiTrackAudioInfo.isBlockAudioSet can tell an explicit false from the default.
     */
    private boolean initialBlockingSet = false;
    private BufferInfo bufferInfo = new BufferInfo();

    public AudioInfo() {
    }

    public AudioInfo(AudioInfo cpy) {
        copyFrom(cpy);
    }

    public BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    private void copyFrom(AudioInfo audioInfo) {
        // A self-copy is skipped, since it would only replace bufferInfo with a fresh copy of
        // itself.
        if (audioInfo == this)
            return;
        track = audioInfo.track;
        codec = audioInfo.codec;
        codecId = audioInfo.codecId;
        encoder = audioInfo.encoder;
        sampleRate = audioInfo.sampleRate;
        channels = audioInfo.channels;
        bits = audioInfo.bits;
        bitrate = audioInfo.bitrate;
        minBitrate = audioInfo.minBitrate;
        profile = audioInfo.profile;
        initialBlocking = audioInfo.initialBlocking;
        initialBlockingSet = audioInfo.initialBlockingSet;
        // Copied so that setLatency on one AudioInfo does not change its copies.
        bufferInfo = audioInfo.bufferInfo.copy();
    }

    public static AudioInfo copyOf(AudioInfo audioInfo) {
        return new AudioInfo(audioInfo);
    }

    public AudioInfo copy() {
        return copyOf(this);
    }

    public int getTrack() {
        return track;
    }

    public String getCodec() {
        return codec;
    }

    public int getCodecId() {
        return codecId;
    }

    public int getEncoder() {
        return encoder;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBits() {
        return bits;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getMinBitrate() {
        return minBitrate;
    }

    public String getProfile() {
        return profile;
    }

    public boolean isInitialBlocking() {
        return initialBlocking;
    }

    public boolean isInitialBlockingSet() {
        return initialBlockingSet;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    /**
     * The codec must be non-null, because parseCodec calls equals on it. Example: "AAC" gives
     * codecId 3, which MultiTrackAudioInfo.prepare turns into encoder 103.
     */
    public void setCodec(String codec) {
        this.codec = codec;
        this.codecId = AudioUtils.parseCodec(codec);
    }

    public void setEncoder(int encoder) {
        this.encoder = encoder;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Setting the flag also marks it as set, and nothing in this class clears that mark.
     */
    public void setInitialBlocking(boolean initialBlocking) {
        this.initialBlocking = initialBlocking;
        initialBlockingSet = true;
    }

    /**
     * Needs at least one channel, at least 8 bits and a codec that parseCodec recognises.
     * sampleRate and bitrate are not checked, so a track with rate 0 can still be valid.
     */
    public boolean isValid() {
        return (channels >= 1 && bits >= 8 && codec != null && codecId != 0);
    }

    /**
     * track, codecId, encoder, profile, the blocking flags and bufferInfo are left out, so two
     * tracks with the same format compare equal. codecId follows codec whenever the codec is set
     * through setCodec.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (other == null || other.getClass() != getClass())
            return false;

        AudioInfo audioInfo = (AudioInfo) other;
        return ((codec != null ? codec.equals(audioInfo.codec) : audioInfo.codec == null) &&
                (sampleRate == audioInfo.sampleRate) &&
                (channels == audioInfo.channels) &&
                (bits == audioInfo.bits) &&
                (bitrate == audioInfo.bitrate) &&
                (minBitrate == audioInfo.minBitrate));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals with the usual 31 multiplier, so equal objects get equal
        // hashes.
        int result = codec != null ? codec.hashCode() : 0;
        result = 31 * result + sampleRate;
        result = 31 * result + channels;
        result = 31 * result + bits;
        result = 31 * result + bitrate;
        result = 31 * result + minBitrate;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AI=[");
        builder.append("track=");
        builder.append(track);
        builder.append(", codec=");
        builder.append(codec);
        builder.append("(");
        builder.append(codecId);
        builder.append(")");
        builder.append(", encoder=");
        builder.append(encoder);
        builder.append(", s.r=");
        builder.append(sampleRate);
        builder.append(", chs=");
        builder.append(channels);
        builder.append(", bits=");
        builder.append(bits);
        builder.append(", bitrate=");
        builder.append("(");
        builder.append(bitrate);
        builder.append(",min:");
        builder.append(minBitrate);
        builder.append(")");
        builder.append(", profile=");
        builder.append(profile);
        // The blocking value is printed only after an explicit setInitialBlocking.
        if (initialBlockingSet) {
            builder.append(", initial_blocking=");
            builder.append(initialBlocking);
        }
        builder.append(", VALID=");
        builder.append(isValid());
        builder.append(", ");
        builder.append(bufferInfo);
        builder.append("]");

        return builder.toString();
    }

}
