package com.dornero.uvs.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the phone's Bluetooth for the engine: adapter state, scan mode, bonding and the headset
 * and A2DP connections, reported through Callback. It also asks the user to make the phone
 * discoverable when the sink wants to pair.
 */
public class BluetoothController {

    public interface Callback {
        void onProfileStates(int deviceState, int headset, int a2dp);

        void onHeadsetState(int hsState);

        void onA2dpState(int a2dpState);

        void onStateReport(BluetoothInfo btInfo);

        void onDiscoverableChanged(boolean discoverable);

        void onPairingResult(boolean success, String remoteAddress);

        void onStopped();
    }

    private final Context context;
    private final Callback callback;
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                reportState();
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                callback.onDiscoverableChanged(mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = (device != null) ? device.getAddress() : null;
                // A bond that ends in BONDED succeeded; one that falls back from BONDING to NONE failed.
                if (state == BluetoothDevice.BOND_BONDED) {
                    callback.onPairingResult(true, address);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                    callback.onPairingResult(false, address);
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                callback.onHeadsetState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                callback.onA2dpState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            }
        }
    };

    public BluetoothController(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        started = true;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            callback.onProfileStates(adapter.getState(),
                    adapter.getProfileConnectionState(BluetoothProfile.HEADSET),
                    adapter.getProfileConnectionState(BluetoothProfile.A2DP));
        }
        reportState();
    }

    public void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
        callback.onStopped();
    }

    /**
     * Sends the current state again, as after start.
     */
    public void resume() {
        reportState();
    }

    public void requestDiscoverable(int duration) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Nothing is reported on a phone without Bluetooth.
     */
    @SuppressLint("MissingPermission")
    public void reportState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        BluetoothInfo info = new BluetoothInfo();
        info.setEnabled(adapter.isEnabled());
        info.setMac(BluetoothUtils.getBluetoothAddress(context));
        info.setDeviceName(adapter.getName());
        info.setScanMode(adapter.getScanMode());
        info.setConnectionStates(adapter.getProfileConnectionState(BluetoothProfile.A2DP),
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET));
        callback.onStateReport(info);
    }
}
