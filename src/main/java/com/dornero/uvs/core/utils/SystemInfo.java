/*
 * Keeps one app-wide Context in a singleton and uses it to read the device's Wi-Fi MAC address as
 * colon-separated hex, falling back to an all-zero string.
 */
package com.dornero.uvs.core.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class SystemInfo {
	
	private static SystemInfo instance = new SystemInfo();
	public static SystemInfo getInstance(){
		return instance;
	}
		
	private Context context;
	private SystemInfo() {}
	/**
	 * Replaces any earlier Context and only logs that one was already set; getMacAddress throws
	 * NullPointerException if this was never called.
	 */
	public void setContext(Context context) {
		if(this.context != null)
		{
			Log.e("UVSSystemInfo", "CONTEXT is not null");
		}
		this.context = context;
	}
	
	public static String getMacAddress() {
		WifiManager manager = (WifiManager) getInstance().context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = manager.getConnectionInfo();
		if (null == wifiInfo)
			return "00:00:00:00:00:00";
		
		String mac = wifiInfo.getMacAddress();
		if ( null != mac ) {
				// Before Marshmallow the Wi-Fi manager's own string is used, with dashes turned
				// into colons. Later versions read the wlan0 interface instead, but only when that
				// string was non-null.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
					return mac.replace('-', ':');	
				}
				try {
					List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
					for (NetworkInterface intf : interfaces) {
						if (intf.getName().equalsIgnoreCase("wlan0")) {
							byte[] mac6 = intf.getHardwareAddress();
							if(mac6 == null)
								return "00:00:00:00:00:00";
							StringBuilder buf = new StringBuilder();
							for (byte aMac6 : mac6) {
								// Each byte becomes two uppercase hex digits and a colon, and the
								// last colon is then removed, so the bytes 0x0A and 0x1B give
								// "0A:1B".
								buf.append(String.format("%02X:", aMac6));
							}
							if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
							if(buf.toString() == null)
								return "00:00:00:00:00:00";
							return buf.toString();
						}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return "00:00:00:00:00:00";
	}
}
