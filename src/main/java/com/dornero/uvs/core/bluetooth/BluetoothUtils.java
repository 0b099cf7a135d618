/*
 * Finds the local Bluetooth MAC address and offers MAC format checks and an on/off toggle.
 * getBluetoothAddress tries three sources in order: a reflective getAddress call on the adapter's
 * internal service object, the Settings.Secure "bluetooth_address" entry, then
 * BluetoothAdapter.getAddress. It turns dashes into colons and returns the first result
 * isValidAddress accepts, or "" when none does.
 */
package com.dornero.uvs.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothUtils {
    /**
     * Anchored: exactly six colon-separated hex pairs in either case, so 17 characters.
     */
    private final static Pattern MAC_PATTERN = Pattern.compile("^([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])$");

    /**
     * Any of the four caught reflection failures is swallowed and null is returned, so the caller
     * moves to the next source.
     */
    private static String readAdapterAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = null;
        try {
            Field serviceField = adapter.getClass().getDeclaredField("mService");
            serviceField.setAccessible(true);

            Object btManagerService = serviceField.get(adapter);

            if (btManagerService != null) {
                address = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
            }
        } catch (NoSuchFieldException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return address;
    }

    // Replaces '-' separators with ':'.
    private static String normalizeAddress(String address) {
        if (address != null) {
            return address.replace('-', ':');
        }
        return address;
    }

    public static String getBluetoothAddress(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Checked here because readAdapterAddress uses the default adapter without a null check.
        if (adapter == null)
            throw new IllegalStateException("adapter is NULL");

        String address = readAdapterAddress();
        if (address != null) {
            address = normalizeAddress(address);
            if (isValidAddress(address)) {
                return address;
            }
        }
        try {
            address = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (address != null) {
            address = normalizeAddress(address);
            if (isValidAddress(address)) {
                return address;
            }
        }

        address = adapter.getAddress();

        if (address != null) {
            // Only this source is uppercased; the pattern accepts either case, so the returned
            // case depends on which source succeeded.
            address = normalizeAddress(address.toUpperCase());

            if (isValidAddress(address))
                return address;
        }

        return "";
    }

    public static boolean isValidAddress(String address) {
        Matcher match = MAC_PATTERN.matcher(address);
        if (match.find()) {
            // Rejects addresses whose last five octets are zero, e.g. "02:00:00:00:00:00"; a null
            // argument throws NullPointerException, which is why callers check for null first.
            if (!address.endsWith("00:00:00:00:00")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidMacFormat(String macAddress) {
        // Unlike isValidAddress, an all-zero address passes here.
        if (macAddress.length() != 17) {
            return false;
        }

        Matcher match = MAC_PATTERN.matcher(macAddress);
        return match.find();
    }

    public static void setBluetoothEnabled(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            boolean enabled = adapter.isEnabled();
            // Already in the requested state, so it returns without calling enable or disable.
            if (enable == enabled)
                return;

            if (enable) {
                adapter.enable();
            } else {
                adapter.disable();
            }

        } else {
            Log.e("eng-btm-util", "no BT");
        }
    }
}
