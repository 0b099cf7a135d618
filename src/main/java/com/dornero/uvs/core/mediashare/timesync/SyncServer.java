/*
 * Declares starting from a start time, stopping and reporting a port.
 */
package com.dornero.uvs.core.mediashare.timesync;

public interface SyncServer {
	void start(long startMilli);
	void stop();
	int getPort();
}
