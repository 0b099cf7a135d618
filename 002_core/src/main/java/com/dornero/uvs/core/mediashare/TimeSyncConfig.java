/*
 * Holds six integer settings for time synchronization, each starting from a default (interval 400,
 * intervalMax 4000, stableCount 10, latencyLimit 10, type and port 0) and exposed through plain
 * getters and setters. copy() builds a new instance through the private constructor, which copies
 * every field one by one, so a caller can change the copy without touching the source.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;

public class TimeSyncConfig implements Serializable {
	private int type = 0;
	private int port = 0;
	private int intervalMax = 4000;
	private int interval = 400;
	private int stableCount = 10;
	private int latencyLimit = 10;

	public TimeSyncConfig() {
	}

	/**
	 * Copies all six fields; a field added to the class must also be copied here, or copy() will
	 * leave it at its default.
	 */
	private TimeSyncConfig(TimeSyncConfig source) {
		super();

		this.port = source.port;
		this.type = source.type;
		this.intervalMax = source.intervalMax;
		this.interval = source.interval;
		this.stableCount = source.stableCount;
		this.latencyLimit = source.latencyLimit;
	}

	public TimeSyncConfig copy() {
		return new TimeSyncConfig(this);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setIntervalMax(int intervalMax) {
		this.intervalMax = intervalMax;
	}

	public int getIntervalMax() {
		return intervalMax;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}
	
	public void setStableCount(int stableCount) {
		this.stableCount = stableCount;
	}

	public int getStableCount() {
		return stableCount;
	}

	public void setLatencyLimit(int latencyLimit) {
		this.latencyLimit = latencyLimit;
	}
	
	public int getLatencyLimit() {
		return latencyLimit;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("time_si=[");
		sb.append("Type=").append(type);
		sb.append(",Port=").append(port);
		// Interval and intervalMax share one label, so the defaults print as Interval=400,4000.
		sb.append(",Interval=").append(interval).append(",").append(intervalMax);
		sb.append(",StableCount=").append(stableCount);
		sb.append(",LatencyLimit=").append(latencyLimit);
		sb.append("]");
		return sb.toString();
	}
}
