/*
 * Resolves the local Bluetooth address by trying up to three sources, and switches the adapter on
 * or off. getBluetoothAddress first asks the adapter's internal service through reflection, then
 * the secure setting "bluetooth_address", then the public getAddress call. Each result has dashes
 * turned into colons, and the first one that passes isUsableMac is returned.
 */
package com.dornero.uvs.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class BluetoothUtil {
	
	private static final Pattern MAC_PATTERN = Pattern.compile(
			"^([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])$");

	// reads the address from the adapter's hidden service object via reflection
	private static String readAdapterAddress() {
		BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();

		String mac = null;
		try {

			// Any reflection failure is caught and the method returns null, so the caller moves on
			// to the next source.
			Field serviceField = adp.getClass().getDeclaredField("mService");
			serviceField.setAccessible(true);

			Object service = serviceField.get(adp);

			if (service != null) {
				Method method = service.getClass().getMethod("getAddress");
				mac = (String) method.invoke(service);
			}
				

		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		}

		return mac;
	}
	

	private static String normalizeAddress(String address) {
		if(address == null)
			return null;
		return address.replace('-', ':');
	}
	

	public static String getBluetoothAddress(Context context) {

		String mac = null;

		BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();

		// With no adapter there is no source to try, so this throws instead of returning an empty
		// result.
		if(adp == null)
			throw new IllegalStateException("adapter is NULL");

		mac = readAdapterAddress();

		if (mac != null) {
			mac = normalizeAddress(mac);

			if (isUsableMac(mac)) {
				return mac;
			}
		}

		try {
			mac = Settings.Secure.getString(
					context.getContentResolver(), "bluetooth_address");


		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mac != null) {
			mac = normalizeAddress(mac);

			if (isUsableMac(mac)) {
				return mac;
			}
		}


		mac = adp.getAddress();

		if (mac != null) {
			// Only this source is uppercased. The pattern accepts either case, so the earlier
			// sources may return lowercase.
			mac = normalizeAddress(mac.toUpperCase());
			if (isUsableMac(mac)) {
				return mac;
			}
		}

		// An empty string, not null, means no source gave a usable address.
		return "";
	}

	public static boolean isUsableMac(String mac) {
		// The anchored pattern makes find match the whole string, and an address whose last five
		// octets are all zero is rejected. "12:34:56:78:9A:BC" passes, while "12:00:00:00:00:00"
		// and a dash-separated form fail.
		return MAC_PATTERN.matcher(mac).find() && !mac.endsWith("00:00:00:00:00");
	}

	public static boolean isWellFormedMac(String mac) {
		return mac.length() == "FF:FF:FF:FF:FF:FF".length() &&
				MAC_PATTERN.matcher(mac).find();
	}

	public static void setBluetoothEnabled(boolean enable) {

		BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();

		if(adp != null) {

			// A request is made only when the wanted state differs from the current one. enable
			// and disable return before the adapter has actually switched.
			if (enable != adp.isEnabled()) {
				if (enable) {
					adp.enable();
				} else {
					adp.disable();
				}
			}
		} else {
			android.util.Log.e("eng-btm-util", "no BT");
		}
	}
}
