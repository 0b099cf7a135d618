package com.dornero.uvs.core.utils;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;

/**
 * Network helpers: a free local port, and the Wi-Fi MAC address as read by the last refresh.
 */
public class NetworkUtils {
	private static String wifiMacAddress = null;

	/**
	 * @return a port that was free when asked, or -1 when no socket could be opened
	 */
	public static int getAvailablePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Reads the hardware address of wlan0 again; null when there is none.
	 */
	public static void refresh() {
		String mac = null;
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] address = (wlan != null) ? wlan.getHardwareAddress() : null;
			if (address != null) {
				StringBuilder sb = new StringBuilder();
				for (byte b : address) {
					if (sb.length() > 0) sb.append(':');
					sb.append(String.format("%02X", b));
				}
				mac = sb.toString();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		wifiMacAddress = mac;
	}

	public static String getWifiMacAddress() {
		return wifiMacAddress;
	}
}
