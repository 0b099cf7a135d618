/*
 * Service that finds the device's Bluetooth MAC address and relaunches the app whenever the setup
 * scenario changes. onCreate registers a local receiver for MAC results and find requests, a
 * system receiver for adapter state changes, and starts a polling thread. A find request may
 * switch Bluetooth on; the state receiver then resolves the address once the adapter reaches ON.
 * saveMac switches Bluetooth back off if this service enabled it. onDestroy interrupts the thread
 * and unregisters both receivers.
 */
package com.dornero.uvs.carlink.starter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.accessibility.MacAddressAccessibility;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.bluetooth.BluetoothUtils;


public class SettingCheckService extends Service {

    public static String ACTION_RECEIVE_MAC_OK = "receive_mac_result_ok";
    public static String ACTION_RECEIVE_MAC_FAIL = "receive_mac_result_fail";
    public static String ACTION_RUN_FIND_MAC = "RunFindMacAction";
    public static String EXTRA_BT = "bt";
    public static String EXTRA_WIFI = "wifi";

    private ScenarioManager starterManager;
    private StateCheckThread checkThread;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * checked makes runFindMac act only once per service instance. macReceived keeps only the
     * first successful address. enabledByApp records that this service switched Bluetooth on and
     * must switch it off after saving.
     */
    private boolean checked = false;
    private boolean macReceived = false;
    private boolean enabledByApp = false;

    CarlinkPreferences preferences;
    private IntentFilter filter;


    private BroadcastReceiver macResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the first OK result is saved, and later ones return early. A FAIL result saves
            // a fixed address string but leaves macReceived false, so a later OK can still replace
            // it.
            if (action.equals(ACTION_RECEIVE_MAC_OK)) {
                if (macReceived) {
                    return;
                }
                CharSequence macAddr = intent.getCharSequenceExtra(EXTRA_BT);
                saveMac(macAddr.toString());
                macReceived = true;
            } else if (action.equals(ACTION_RECEIVE_MAC_FAIL)) {
                saveMac("00:00:00:00:00:00");
            } else if (action.equals(ACTION_RUN_FIND_MAC)) {
                runFindMac();
            }
        }
    };

    public SettingCheckService() {
    }
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // Only the TURNING_ON to ON transition triggers resolveMac. This covers a
                // switch-on started by runFindMac as well as one made elsewhere. Other transitions
                // are ignored, and so are missing extras, which read as -1.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_TURNING_ON && newState == BluetoothAdapter.STATE_ON) {
                    resolveMac();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        preferences = CarlinkPreferences.getInstance();

        filter = new IntentFilter(ACTION_RECEIVE_MAC_OK);
        filter.addAction(ACTION_RECEIVE_MAC_FAIL);
        filter.addAction(ACTION_RUN_FIND_MAC);
        // MAC results and find requests come through LocalBroadcastManager, while adapter state
        // changes are system broadcasts registered on this context. onDestroy unregisters each
        // receiver with the same manager it was registered with.
        LocalBroadcastManager.getInstance(this).registerReceiver(macResultReceiver, filter);

        // The filter field is overwritten here, so after onCreate it holds only the Bluetooth
        // state filter.
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(bluetoothStateReceiver, filter);

        starterManager = new ScenarioManager(getApplication());

        checkThread = new StateCheckThread("check");
        checkThread.start();
    }

    public void runFindMac() {
        if (checked) {
            return;
        }

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        int bluetoothState = defaultAdapter.getState();

        // Any state other than OFF or TURNING_ON counts as usable, and the address is read right
        // away. OFF leads to enable(), while TURNING_ON just waits. In both of those cases
        // bluetoothStateReceiver calls resolveMac once the adapter reaches ON.
        if (bluetoothState != BluetoothAdapter.STATE_OFF && bluetoothState != BluetoothAdapter.STATE_TURNING_ON) {
            resolveMac();
        } else {
            // If we turned on bluetooth, should turn the state back off after the mac address is fetched
            if (bluetoothState != BluetoothAdapter.STATE_TURNING_ON) {
                defaultAdapter.enable();
                enabledByApp = true;
            }
        }
        // checked is set on every path, so a second find request does nothing even if the address
        // has not arrived yet.
        checked = true;
    }

    private void saveMac(String btAddress) {
        // The state of the bluetooth is mismatched if we turn on the bluetooth by ourself.
        if (enabledByApp && bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
            bluetoothAdapter.disable();
            enabledByApp = false;
        }
        preferences.setBtMac(btAddress);
    }

    private void resolveMac() {
        // An address that passes isValidAddress is saved at once. Otherwise
        // MacAddressAccessibility work is posted to run after 1000 ms. Any result that reaches
        // this service must then come as an OK or FAIL local broadcast handled by
        // macResultReceiver.
        String btAddress = BluetoothUtils.getBluetoothAddress(this);
        if (BluetoothUtils.isValidAddress(btAddress)) {
            saveMac(btAddress);
        } else {
            TopActivityAccessibility.postWorkDelayed(new MacAddressAccessibility(), 1000L);
        }
    }

    private boolean isOverlay(ScenarioManager.ScenarioType state) {
        return state == ScenarioManager.ScenarioType.OVERLAY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (checkThread != null) {
            // interrupt() makes the pending or next Thread.sleep throw InterruptedException, which
            // ends the polling loop.
            checkThread.interrupt();
        }
        unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(macResultReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class StateCheckThread extends Thread {

        public StateCheckThread(String name) {
            super(name);
        }

        ScenarioManager.ScenarioType lastState = ScenarioManager.ScenarioType.NONE;
        ScenarioManager.ScenarioType prevState = ScenarioManager.ScenarioType.NONE;
        /**
         * reportedState is the scenario the app was last relaunched for, and lastState is the
         * result of the latest poll.
         */
        ScenarioManager.ScenarioType reportedState = ScenarioManager.ScenarioType.NONE;

        @Override
        public void run() {
            try {
                while (true) {
                    lastState = starterManager.determineScenario(null);

                    // compareTo follows enum declaration order. A poll equal to reportedState is
                    // skipped. OVERLAY is also skipped when reportedState is declared after
                    // OVERLAY. For example, if the last report is declared after OVERLAY and the
                    // poll returns OVERLAY, nothing is launched. A later poll of NONE still
                    // relaunches if it differs from reportedState.
                    if ((reportedState.compareTo(lastState) > 0 && isOverlay(lastState)) || reportedState == lastState) {
                        // nothing to do
                    } else {
                        PackageManager pm = getPackageManager();
                        // The app's own launch intent needs NEW_TASK because it is started from a
                        // service context. reportedState is updated after the launch, so each
                        // change triggers exactly one launch.
                        Intent i = pm.getLaunchIntentForPackage(getPackageName());

                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        startActivity(i);
                        reportedState = lastState;
                    }

                    // Polls every 500 ms until the thread is interrupted.
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
