package com.dornero.uvs.core.accessibility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.starter.SettingCheckService;
import com.dornero.uvs.core.bluetooth.BluetoothUtils;

/**
 * Accessibility work for phones that hide the Bluetooth address from apps: it opens the device
 * status settings and takes the first valid address shown there, which it hands to
 * SettingCheckService (receive_mac_result_ok / receive_mac_result_fail) to be stored.
 */
public class MacAddressAccessibility implements AccessibilityAgreement {
    private String address = null;

    @Override
    public void onStart(Context context) {
        Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("eng-acc-work", "no device info settings : " + e);
        }
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public int getTimeout() {
        return 10000;
    }

    @Override
    public String getName() {
        return "mac-address";
    }

    /**
     * 3 once a valid address is on screen, 1 (ignored) until then.
     */
    @Override
    public int checkEvent(AccessibilityEvent event) {
        address = findAddress(event.getSource());
        return (address != null) ? 3 : 1;
    }

    private String findAddress(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        CharSequence text = node.getText();
        if (text != null && text.length() == 17 && BluetoothUtils.isValidAddress(text.toString())) {
            return text.toString();
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            String found = findAddress(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void sendResult(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(SettingCheckService.ACTION_RECEIVE_MAC_OK).putExtra(SettingCheckService.EXTRA_BT, address));
    }

    @Override
    public void onFail(Context context, boolean timeout) {
        Log.e("eng-acc-work", "bluetooth address not found, timeout " + timeout);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SettingCheckService.ACTION_RECEIVE_MAC_FAIL));
    }
}
