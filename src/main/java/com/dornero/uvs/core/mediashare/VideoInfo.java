/*
 * Describes one video stream's settings: an active flag, a codec name with its derived id, an
 * encoder selector, fps, quality, bitrate, an optional initial-blocking flag, a FrameProcessor and
 * a BufferInfo. copyOf, copy and copyFrom all go through copyState. copyState copies every field,
 * but it shares the FrameProcessor reference and duplicates the BufferInfo through that object's
 * copy().
 */
package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;

import java.io.Serializable;

public class VideoInfo implements Serializable {
	private boolean active = false;
	private String codec = "MJPEG";
	private int codecId;
	private int encoder;
	private int fps = 0;
	private int quality = 0;
	private int bitrate = 0;
	
	/**
	 * initialBlockingSet records whether setInitialBlocking was ever called, so readers can tell
	 * an explicit false from the default false.
	 */
	boolean initialBlocking = false;
	boolean initialBlockingSet = false;

	private FrameProcessor extraSettings = null;
	
	private BufferInfo bitrateInfo = new BufferInfo();

	

	public VideoInfo() {
	}

	private VideoInfo(VideoInfo vi) {
		this.copyState(vi);
	}
	
	
	public BufferInfo getBitrateInfo() {
		return bitrateInfo;
	}

	private void copyState(VideoInfo vi) {
		// Copying an object onto itself is skipped, so copyFrom(this) leaves the object unchanged.
		if (vi == this) {
			return;
		}

		this.active = vi.active;

		this.codec = vi.codec;
		this.codecId = vi.codecId;
		this.encoder = vi.encoder;
		this.fps = vi.fps;
		this.quality = vi.quality;
		this.bitrate = vi.bitrate;
		this.initialBlocking = vi.initialBlocking;
		this.initialBlockingSet = vi.initialBlockingSet;
		// The FrameProcessor is assigned by reference, so the original and the copy both point to
		// the same instance.
		this.extraSettings = vi.extraSettings;
		
		this.bitrateInfo = vi.bitrateInfo.copy();
	}

	public static VideoInfo copyOf(VideoInfo vi) {
		return new VideoInfo(vi);
	}

	public VideoInfo copy() {
		return VideoInfo.copyOf(this);
	}

	public void copyFrom(VideoInfo vi) {
		this.copyState(vi);
	}

	public boolean isActive() {
		return active;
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

	public int getFps() {
		return fps;
	}

	public int getQuality() {
		return quality;
	}

	public int getBitrate() {
		return bitrate;
	}
	
	public boolean isInitialBlocking() {
		return initialBlocking;
	}
	
	public boolean isInitialBlockingSet() {
		return initialBlockingSet;
	}

	public void setActive(boolean _active) {
		this.active = _active;
	}

	public void setCodec(String _codec) {
		// codecId is derived from the name on every call. The initial "MJPEG" default never passes
		// through here, so codecId stays 0 until setCodec is called.
		this.codec = _codec;
		this.codecId = AudioUtils.parseFormat(_codec);
	}

	public void setFps(int _fps) {
		this.fps = _fps;
	}

	public void setQuality(int _qual) {
		this.quality = _qual;
	}
	
	public void setEncoder(int e) {
		this.encoder = e;
	}
	
	public void setBitrate(int br) {
		this.bitrate = br;
	}
	
	public void setInitialBlocking(boolean b) {
		this.initialBlocking = b;
		this.initialBlockingSet = true;
	}
	
	public void setExtraSettings(FrameProcessor settings) {
		this.extraSettings = settings;
	}
	
	public FrameProcessor getExtraSettings() {
		return this.extraSettings;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VideoInfo=[");
		sb.append("active=").append(active);
		sb.append(", ").append("codec=").append(codec).append("(").append(codecId).append(")");
		sb.append(", encoder=").append(encoder);
		sb.append(", fps=").append(fps);
		sb.append(", quality=").append(quality);
		sb.append(", bitrate=").append(bitrate);
		// initial_blocking is printed only after it has been explicitly set.
		if (this.initialBlockingSet) {
			sb.append(", initial_blocking=").append(initialBlocking);
		}
		sb.append(", BI=").append(this.bitrateInfo);
		sb.append("]");
		return sb.toString();
	}
}
