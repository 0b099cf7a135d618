/*
 * Carries the settings for one video stream: an active flag, codec name and id, encoder id, fps,
 * quality, bitrate, an optional initial blocking flag, a VideoSink handler and a BufferInfo. The
 * private copy constructor, copyOf, copy and assign all go through copyFrom, so the copying rules
 * live in one place. The handler reference is shared with the source, while bitrateInfo is taken
 * from the source's BufferInfo.copy() and not shared.
 */
package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.mediashare.codec.VideoSink;

import java.io.Serializable;

public class VideoInfo implements Serializable {
	private boolean active = false;
	private int codecId;
	private int encoderId;
	private String codec = "MJPEG";
	private int fps = 0;
	private int quality = 0;
	private int bitrate = 0;
	/**
	 * initialBlockingSet tells whether setInitialBlocking was ever called, so a default false can
	 * be told apart from an explicit false; toString prints the flag only when it was set.
	 */
	boolean initialBlocking = false;
	boolean initialBlockingSet = false;

	private VideoSink handler = null;
	private BufferInfo bitrateInfo = new BufferInfo();

	public VideoInfo() {
	}

	private VideoInfo(VideoInfo source) {
		super();

		copyFrom(source);
	}

	public BufferInfo getBitrateInfo() {
		return bitrateInfo;
	}
	
	private void copyFrom(VideoInfo source) {
		// With assign(this) this guard makes the call change nothing; a null source throws
		// NullPointerException at the first field read.
		if (source != this) {
			this.active = source.active;
			this.codec = source.codec;
			this.codecId = source.codecId;
			this.encoderId = source.encoderId;
			this.fps = source.fps;
			this.quality = source.quality;
			this.bitrate = source.bitrate;
			this.initialBlocking = source.initialBlocking;
			this.initialBlockingSet = source.initialBlockingSet;
			this.handler = source.handler;
			this.bitrateInfo = source.bitrateInfo.copy();
		}
	}

	public static VideoInfo copyOf(VideoInfo source) {
		return new VideoInfo(source);
	}

	public VideoInfo copy() {
		return copyOf(this);
	}
	
	public void assign(VideoInfo source) {
		copyFrom(source);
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
	
	public int getEncoderId() {
		return encoderId;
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

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCodec(String codec) {
		this.codec = codec;
		// codecId is only recomputed here, so a new instance reports codec MJPEG with codecId 0
		// until setCodec is called.
		this.codecId = AudioUtils.getVideoFormatId(this.codec);
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}
	
	public void setEncoderId(int encoderId) {
		this.encoderId = encoderId;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public void setInitialBlocking(boolean initialBlocking) {
		this.initialBlocking = initialBlocking;
		this.initialBlockingSet = true;
	}

	public void setHandler(VideoSink handler) {
		this.handler = handler;
	}
	
	public VideoSink getHandler() {
		return handler;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("VideoInfo=[");
		sb.append("active=").append(active);
		sb.append(", codec=").append(codec).append("(").append(codecId).append(")");
		sb.append(", encoder=").append(encoderId);
		sb.append(", fps=").append(fps);
		sb.append(", quality=").append(quality);
		sb.append(", bitrate=").append(bitrate);
		if (initialBlockingSet) {
			sb.append(", initial_blocking=").append(initialBlocking);
		}
		sb.append(", BI=").append(bitrateInfo);
		sb.append("]");
		return sb.toString();
	}
}
