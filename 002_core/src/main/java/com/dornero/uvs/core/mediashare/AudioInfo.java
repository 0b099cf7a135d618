/*
 * Describes one audio track's format: codec name and derived id, encoder id, sample rate,
 * channels, bit depth, bitrate bounds, profile, an initial-blocking flag and a BufferInfo. Values
 * are filled in through setters and checked by isValid. The copy constructor, copyOf and copy all
 * go through copyFrom. equals and hashCode cover the same six format fields, so two infos that
 * differ only in track, encoder, profile, blocking or buffer settings compare equal.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;

public class AudioInfo implements Serializable {
    private int track = 1;
	private String codec = null;
    private int codecId = 0;
	/**
	 * Starts at 100, the value AudioUtils.toExtendedId gives for codec id 0.
	 */
	private int encoder = 100;
	private int sampleRate = 0;
    private int channels = 0;
	private int bits = 0;
	private int bitrate = 0;
	private int minBitrate = 0;

    /**
     * Profile name as read by AudioUtils.getProfileId, where "HE" maps to 1.
     */
    private String profile = "HE";

    private boolean initialBlocking = false;
    /**
     * Records whether setInitialBlocking was ever called, so toString can tell an explicit false
     * from the default.
     */
    private boolean initialBlockingSet = false;

    private BufferInfo bufferInfo = new BufferInfo();

	public AudioInfo() {}

    /**
     * Passing null fails inside copyFrom when it reads src.track.
     */
    public AudioInfo(AudioInfo info) {
        copyFrom(info);
    }

    public BufferInfo getBufferInfo() {
        return bufferInfo;
    }


    /**
     * Copies field by field, and the self check skips the work when src is this. BufferInfo is
     * duplicated so the copy's buffer settings can change on their own; the codec and profile
     * strings are shared, since Java strings are immutable.
     */
    private void copyFrom(AudioInfo src) {
        if (src != this) {
            track = src.track;
            codec = src.codec;
            codecId = src.codecId;
            encoder = src.encoder;
            sampleRate = src.sampleRate;
            channels = src.channels;
            bits = src.bits;
            bitrate = src.bitrate;
            minBitrate = src.minBitrate;
            profile = src.profile;
            initialBlocking = src.initialBlocking;
            initialBlockingSet = src.initialBlockingSet;
            bufferInfo = src.bufferInfo.copy();
        }
    }

    public static AudioInfo copyOf(AudioInfo src) {
        return new AudioInfo(src);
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
     * codecId is derived here rather than set separately, so the two stay in step. A null codec
     * throws from AudioUtils.getCodecId, and an unrecognised name gives id 0, which makes isValid
     * false.
     */
    public void setCodec(String codec) {
        this.codec = codec;
        this.codecId = AudioUtils.getCodecId(codec);
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }


    public void setEncoder(int ext_id) {
        this.encoder = ext_id;
    }

    public void setSampleRate(int rate) {
        this.sampleRate = rate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }


    /**
     * Setting either value marks the flag as set, and isInitialBlockingSet stays true from then
     * on.
     */
    public void setInitialBlocking(boolean initialBlocking) {
        this.initialBlocking = initialBlocking;
        this.initialBlockingSet = true;
    }


	/**
	 * Needs at least one channel, at least 8 bits per sample and a codec that getCodecId
	 * recognises; sample rate and bitrate are not checked. For example, codec "AAC" with 2
	 * channels and 16 bits is valid, while "MP3" gets id 0 and is not.
	 */
	public boolean isValid() {
        return channels >= 1 && bits >= 8 && codec != null && codecId != 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
	    } else if (o == null) {
	         return false;
	    } else if (o.getClass() != getClass()) {
	         return false;
	    }

	    AudioInfo other = (AudioInfo) o;
	    
        // Codec is compared null-safely. Track, codecId, encoder, profile, the blocking flags and
        // bufferInfo are left out of equality.
        if ((codec == null ? other.codec != null : !codec.equals(other.codec)) ||
            sampleRate != other.sampleRate ||
            channels != other.channels ||
            bits != other.bits ||
            bitrate != other.bitrate ||
            minBitrate != other.minBitrate) {
            return false;
        }

        return true;
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals with the usual 31 multiplier, so equal objects get
		// equal hash codes.
		int result = codec == null ? 0 : codec.hashCode();
		result = 31 * result + sampleRate;
		result = 31 * result + channels;
		result = 31 * result + bits;
		result = 31 * result + bitrate;
		result = 31 * result + minBitrate;
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("AI=[");
        sb.append("track=").append(track);
		sb.append(", codec=").append(codec).append("(").append(codecId).append(")");
        sb.append(", encoder=").append(encoder);
		sb.append(", s.r=").append(sampleRate);
		sb.append(", chs=").append(channels);
		sb.append(", bits=").append(bits);
		sb.append(", bitrate=(").append(bitrate).append(",min:").append(minBitrate).append(")");

        sb.append(", profile=").append(profile);
        // The blocking entry only appears once setInitialBlocking has been called.
        if (initialBlockingSet) {
            sb.append(", initial_blocking=").append(initialBlocking);
        }
        sb.append(", VALID=").append(isValid());
        sb.append(", ").append(bufferInfo);

		sb.append("]");
		return sb.toString();
	}
}
