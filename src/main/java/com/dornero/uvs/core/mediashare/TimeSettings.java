/*
 * Holds six integer settings (type, port, interval, maxInterval, stableCount and latencyLimit) in
 * a mutable, serializable object with plain getters and setters. copy() returns a second instance
 * holding the same values, so one can be changed without affecting the other.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;

public class TimeSettings implements Serializable {
	private int type;
	private int port;
	private int interval;
	private int maxInterval;
	private int stableCount;
	private int latencyLimit;
	
	/**
	 * The defaults are type and port 0, interval 400, maxInterval 4000, stableCount 10 and
	 * latencyLimit 10. No setter checks ranges, so any int, including zero or a negative, is kept
	 * as given.
	 */
	public TimeSettings() {
		this.type = 0;
		this.port = 0;
		this.interval = 400;
		this.maxInterval = 4000;
		this.stableCount = 10;
		this.latencyLimit = 10;

	}

	private TimeSettings(TimeSettings ti) {
		
		this.port = ti.port;
		this.type = ti.type;
		this.maxInterval = ti.maxInterval;
		this.interval = ti.interval;
		
		
		this.stableCount = ti.stableCount;
		this.latencyLimit = ti.latencyLimit;
	}

	public TimeSettings copy() {
		return new TimeSettings(this);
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
	
	public void setMaxInterval(int maxInterval){
		this.maxInterval = maxInterval;
	}
	
	public int getMaxInterval(){
		return maxInterval;
	}
	
	public void setInterval(int interval){
		this.interval = interval;
	}
	
	public int getInterval(){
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
		// maxInterval is appended right after interval and has no label of its own.
		return "time_si=[Type=" + type + ",Port=" + port + ",Interval="
				+ interval + ","+ maxInterval  + ",StableCount=" + stableCount + ",LatencyLimit=" + latencyLimit + "]";	
	}
	
}
