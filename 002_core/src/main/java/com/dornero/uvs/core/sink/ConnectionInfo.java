/*
 * Keeps per-connection state for one sink: its MAC address, a type code, whether this side acts as
 * server or client, a retry count and a count of reconnections. Identity rests on the MAC alone,
 * since equals and hashCode both use only that field, so two instances with the same MAC are equal
 * whatever their counters hold.
 */
package com.dornero.uvs.core.sink;

public class ConnectionInfo {

	private String mac = "";
	private int type = -1;
	private boolean server = false;
	private int retryCount = 0;
	private int reconnectionCount = 0;

	public ConnectionInfo() {

	}

	/**
	 * Copies the MAC from the given sink info; before any call, mac holds the empty string.
	 */
	public void setMac(SinkInfo info) {
		this.mac = info.getMacAddress();
	}

	public void setServer(boolean server) {
		this.server = server;
	}

	public boolean isServer() {
		return this.server;
	}

	public void setRetryCount(int retry) {
		retryCount = retry;
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public void incrementReconnectionCount() {
		reconnectionCount++;
	}

	/**
	 * True once incrementReconnectionCount has run at least once.
	 */
	public boolean hasReconnected() {
		return reconnectionCount > 0 ? true : false;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null && o instanceof ConnectionInfo) {
			ConnectionInfo ci = (ConnectionInfo) o;
			if (!ci.equals("")) {
				result = this.mac.equals(ci.mac);
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		return (mac == null) ? 0 : mac.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ci=[");

		builder.append("Type = ").append(type).append(", ");
		builder.append((server) ? "(Server)" : "(Client)").append(", ");
		builder.append("MAC = ").append(mac).append(", ");
		builder.append("Retry Count = ").append(getRetryCount()).append(", ");
		builder.append("Reconnection = ").append(reconnectionCount).append(" ]");

		return builder.toString();
	}


}
