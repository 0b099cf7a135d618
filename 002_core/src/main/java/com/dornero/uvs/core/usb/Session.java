/*
 * Keeps per-session state for a USB link: the socket, the id, and the open flag with its reason,
 * plus a CountDownGate that clearQueue releases.
 */
package com.dornero.uvs.core.usb;

import com.dornero.uvs.core.utils.CountDownGate;

public class Session {
	private UsbSocket device;
	private int id;
	private boolean connected = false;
	/**
	 * Preset text, so a session that was never opened still reports a reason in toString, which
	 * prints the reason only while the session is not connected.
	 */
	private String reason = "session was expired by timeout";

	private CountDownGate queue = new CountDownGate();

	public void setDevice(UsbSocket device) {
		this.device = device;
	}

	public UsbSocket getDevice() {
		return device;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setStatus(boolean isOpened, String reason) {
		this.connected = isOpened;
		this.reason = reason;
	}

	public void clearQueue() {
		queue.release();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UsbSesssion=[");
		sb.append("id=").append(id);
		sb.append(",state=").append(connected);
		if (!connected)
			sb.append(",reason=").append(reason);
		sb.append("]");
		return sb.toString();
	}
}
