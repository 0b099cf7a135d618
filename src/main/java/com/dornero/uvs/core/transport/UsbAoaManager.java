/*
 * Tracks one Android Open Accessory USB link and sends JSON status messages to the accessory over
 * it. startAoa creates a UsbConnectionHelper once, hands it the attached accessory and registers
 * this object as its callback. setAccessoryInfo parses the accessory serial into vendor, model,
 * version and locale fields. Outgoing messages pass through broadcastMessage, which drops them
 * while not connected, queues them in pendingMessages until the helper reports onAoaAttached, and
 * otherwise converts them to JSON and sends them. Setup messages are resolved from
 * SetupResourceLoader at send time, using the locale taken from the serial when the link becomes
 * ready, and onAoaDetached resets the state and either forwards the event or leaves a flag for
 * consumeDetachFlag.
 */
package com.dornero.uvs.core.transport;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.dornero.uvs.carlink.starter.ScenarioManager.ScenarioType;
import com.dornero.uvs.core.PowerMonitor;
import com.dornero.uvs.core.StatePublisher;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.common.SetupResourceLoader;
import com.dornero.uvs.core.connection2.UsbConnectionHelper;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.AoaModelChecker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. init must run first, because setup-message
 * resolution and onAoaAttached both use the loader and context it stores.
 */
public class UsbAoaManager implements SetupMessage.Resolver, UsbConnectionHelper.Callback {
    /**
     * getInstance creates this lazily without locking, so the first call should come from a single
     * thread.
     */
    static UsbAoaManager instance;

    private Context context;
    private SetupResourceLoader commonSettings;
    private UsbConnectionHelper aoaHelper = null;
    /**
     * attached and connected are both set by startAoa and cleared by reset. connected decides
     * whether broadcastMessage drops a message, and ready, set only in onAoaAttached, decides
     * between queueing and sending.
     */
    private boolean attached = false;
    private boolean connected = false;
    private boolean ready = false;
    /**
     * Set only when a detach arrives with no listener registered; cleared by consumeDetachFlag or
     * by the next startAoa.
     */
    private boolean detached = false;
    /**
     * Result of the last startAoa; onAoaAttached reads it to choose between flushing pending
     * messages and sending a not-supported notice.
     */
    private boolean supported = false;
    /**
     * Holds messages broadcast after connect but before ready; onAoaAttached replays them in
     * order, and a detach discards them.
     */
    private LinkedList<JsonMessage> pendingMessages = new LinkedList<JsonMessage>();
    private UsbConnectionHelper.Callback listener;
    /**
     * Filled from the serial; a key absent from a later serial leaves the previous value in place.
     */
    private String vendorId = "";
    private String manufacturerCode = "";
    private String modelCode = "";

    private String version;
    private String manufacturer;
    private String model;
    private String localeLanguage = "";
    private String localeCountry = "";
    private String deviceId = "";
    private int versionCode = 0;


    public static UsbAoaManager getInstance() {
        if (instance == null) {
            instance = new UsbAoaManager();
        }
        return instance;
    }

    private UsbAoaManager() {

    }

    public void init(Context context) {
        this.context = context;
        commonSettings = new SetupResourceLoader(this.context);
        commonSettings.loadSetupResources();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * One-shot read: returns true once for each detach that had no listener, then false until the
     * next such detach.
     */
    public boolean consumeDetachFlag() {
        if (detached) {
            detached = false;
            return true;
        }
        return false;
    }

    public void setCallback(UsbConnectionHelper.Callback l) {
        listener = l;
    }

    /**
     * The intent may be null or carry any action. Only ACTION_USB_ACCESSORY_ATTACHED supplies an
     * accessory; otherwise the helper gets null and the method returns false.
     */
    public boolean startAoa(Intent intent) {
        CrashLogger.logAssert("usb-helper", "setAoapIntent : " + isConnected());

        detached = false;
        UsbAccessory accessory = null;

        // The helper is created and started only once, then reused until reset or a detach drops
        // it.
        if (aoaHelper == null) {
            aoaHelper = new UsbConnectionHelper(this.context, 2);
            aoaHelper.start();
        }

        // Re-registered on every call so that a reused helper still reports back to this manager.
        aoaHelper.setCallback(this);

        if (null != intent) {
            String action = intent.getAction();

            if (null != action) {
                if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                    accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                }
            }
        }

        aoaHelper.onAccessoryAttached(accessory);
        // Both flags are set even when no accessory was found, so messages broadcast from now on
        // are queued rather than dropped.
        attached = true;
        connected = true;

        // Support needs a non-null accessory whose model AoaModelChecker accepts.
        supported = accessory != null && AoaModelChecker.isSupported(accessory.getModel());
        CrashLogger.logVerbose("usb-helper", "start : isSupport -> " + supported);

        return supported;
    }

    public String getLocaleLanguage() {
        return localeLanguage;
    }

    public String getLocaleCountry() {
        return localeCountry;
    }

    /**
     * Returns false only for a null accessory. For example, the serial "vd#V1#l_code#en#r_code#US"
     * sets vendorId to V1, localeLanguage to en and localeCountry to US.
     */
    public synchronized boolean setAccessoryInfo(UsbAccessory accessory) {
        if (accessory == null) {
            CrashLogger.logError("usb-helper", "setAoapSinkInfo - accessory is null!!");
            return false;
        }

        this.version = accessory.getVersion();
        this.manufacturer = accessory.getManufacturer();
        this.model = accessory.getModel();

        String receivedSerial = accessory.getSerial();
        // With no serial the locale falls back to "ko"/"KR", and the other parsed fields keep
        // their earlier values.
        if (receivedSerial == null) {
            CrashLogger.logError("usb-helper", "setAoapSinkInfo - serial is null!!");

            localeLanguage = "ko";
            localeCountry = "KR";

            return true;
        }

        // serial is a '#'-separated list of key/value pairs
        String[] splitedSerial = receivedSerial.split("#");

        // The length - 1 bound guarantees that a key has a following element before ++i reads it,
        // so a trailing key with no value is ignored. Unknown elements advance by one, so
        // "x#vd#V1" skips "x" at 0, reads V1 for "vd" at 1, and then stops.
        for (int i = 0; i < splitedSerial.length - 1; i++) {
            if (splitedSerial[i].equals("vd")) {
                this.vendorId = new String(splitedSerial[++i]);
            } else if (splitedSerial[i].equals("mf")) {
                this.manufacturerCode = new String(splitedSerial[++i]);
            } else if (splitedSerial[i].equals("md")) {
                this.modelCode = new String(splitedSerial[++i]);
            } else if (splitedSerial[i].equals("vcode")) {
                String vcode = splitedSerial[++i];
                // An empty vcode gives 0; a non-numeric one makes Integer.parseInt throw
                // NumberFormatException out of this method.
                if ((null != vcode) && (vcode.length() > 0))
                    versionCode = Integer.parseInt(vcode);
                else
                    versionCode = 0;
            } else if (splitedSerial[i].equals("l_code")) {
                this.localeLanguage = new String(splitedSerial[++i]);
            } else if (splitedSerial[i].equals("r_code")) {
                this.localeCountry = new String(splitedSerial[++i]);
            } else if (splitedSerial[i].equals("id")) {
                this.deviceId = new String(splitedSerial[++i]);
            }
        }

        return true;
    }

    public UsbConnectionHelper getHelper() {
        if (aoaHelper != null) {
            return aoaHelper;
        }
        return null;
    }

    /**
     * Stops and drops the helper so the next startAoa builds a new one. pendingMessages and
     * supported are not touched here; onAoaDetached clears the queue itself.
     */
    public void reset() {
        if (aoaHelper != null) {
            aoaHelper.stop();
            aoaHelper = null;
        }

        ready = false;
        connected = false;
        attached = false;
    }

    /**
     * Lets SetupInfoMessage look up localized setup text through the loader, whose locale
     * onAoaAttached sets.
     */
    @Override
    public SetupMessage resolve(ScenarioType reason) {
        return commonSettings.getMessage(reason);
    }

    /**
     * Resolves the setup text only when the message is sent, so a message queued before
     * onAoaAttached uses the locale set there.
     */
    private static class SetupInfoMessage extends JsonMessage {
        ScenarioType reason;
        SetupMessage.Resolver resolver;

        public SetupInfoMessage(ScenarioType r, SetupMessage.Resolver resolver) {
            super(null);
            reason = r;
            this.resolver = resolver;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            try {
                SetupMessage setup = resolver.resolve(reason);
                if (setup == null) {
                    return null;
                }
                return buildSetupJson(setup);
            } catch (IllegalStateException e) {
                throw new JSONException("cannot get setup string for id " + reason + " : " + e);
            }
        }

        /**
         * Produces {"connection":{"ready":false,"type":"USB",title,message,detail_message}}, the
         * not-ready counterpart of the payload broadcastReady sends.
         */
        public JSONObject buildSetupJson(SetupMessage setup) throws JSONException {
            JSONObject jsonConnection = new JSONObject();
            jsonConnection.put("ready", false);
            jsonConnection.put("type", "USB");
            jsonConnection.put("title", setup.title);
            jsonConnection.put("message", setup.message);
            jsonConnection.put("detail_message", setup.detailMessage);
            return (new JSONObject()).put("connection", jsonConnection);
        }

        @Override
        public String toString() {
            return "JSONMessageSetup=[id=" + reason + "]";
        }
    }

    /**
     * Wraps a ready-built JSONObject; subclasses override toJson to build the object at send time
     * instead.
     */
    public static class JsonMessage {
        JSONObject json;

        public JsonMessage(JSONObject m) {
            this.json = m;
        }

        public JSONObject toJson() throws JSONException {
            return json;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("JSONMessage=[");
            sb.append(json == null ? "N/A" : json.toString());
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Three outcomes: not connected drops the message, connected but not ready queues it, and
     * ready converts and sends it. The method shares this object's monitor with onAoaAttached, so
     * nothing is queued while the queue is being replayed.
     */
    private synchronized void broadcastMessage(JsonMessage msg) {

        if (!connected) {
            CrashLogger.logError("usb-helper", "broadcastJSONMessage : USB is NOT ATTACHED -> trash " + msg);
            return;
        }

        if (!ready) {
            CrashLogger.logError("usb-helper", "broadcastJSONMessage : AOA is NOT READY -> " + msg);
            pendingMessages.add(msg);
            return;
        }

        JSONObject msgToSend = null;

        try {
            msgToSend = msg.toJson();

            CrashLogger.logVerbose("usb-helper", "broadcastJSONMessage : " + msgToSend);

            if (aoaHelper != null) {
                aoaHelper.send(msgToSend);
            } else {
                CrashLogger.logError("usb-helper", "broadcastJSONMessage : HELPER is not ready -> " + msgToSend);
            }
        } catch (JSONException e) {
            CrashLogger.logTrace("usb-helper", "broadcastJSONMessage : ERROR " + e + " -> " + msg);
        }
    }

    public void broadcastSetupInfo(ScenarioType reason) {
        CrashLogger.logVerbose("usb-helper", "broadcastSetupInfo reason : " + reason);

        broadcastMessage(new SetupInfoMessage(reason, this));
    }

    /**
     * Announces readiness and gives the peer UIConstants.serverPort as the port.
     */
    public void broadcastReady() {
        JSONObject jsonConnection = new JSONObject();
        try {
            jsonConnection.put("ready", true);
            jsonConnection.put("type", "USB");
            jsonConnection.put("port", UIConstants.serverPort);

            broadcastMessage(new JsonMessage((new JSONObject()).put("connection", jsonConnection)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void broadcastDeviceSupport(boolean support) {
        CrashLogger.logVerbose("usb-helper", "broadcastDeviceSupportInfo : support " + support);

        JSONObject jsonConnection = new JSONObject();
        try {
            jsonConnection.put("support", support);

            broadcastMessage(new JsonMessage((new JSONObject()).put("device_support_info", jsonConnection)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * pairMethod must be non-null, because getCode is called on it.
     */
    public void broadcastBtPairingInfo(String realMac, BluetoothInfo.PairingMethod pairMethod) {

        CrashLogger.logVerbose("usb-helper", "broadcastBTPairingInfo : MAC " + realMac + ", " + pairMethod);

        JSONObject jsonConnection = new JSONObject();
        try {
            jsonConnection.put("MAC", realMac);
            jsonConnection.put("method", pairMethod.getCode());

            broadcastMessage(new JsonMessage((new JSONObject()).put("bt_pairing_info", jsonConnection)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void broadcastBtPairingRequest(BluetoothInfo pairReq) {
        CrashLogger.logVerbose("usb-helper", "broadcastBTPairingRequest : " + pairReq);

        JSONObject jsonConnection = new JSONObject();
        try {
            jsonConnection.put("MAC", pairReq.getMac());
            // The "PIN" key carries the device name from BluetoothInfo.
            jsonConnection.put("PIN", pairReq.getDeviceName());
            jsonConnection.put("PairingMethod", pairReq.getPairingMethodOrdinal());
            jsonConnection.put("PairingState", pairReq.getPairingStateOrdinal());

            // The A2DP and HEADSET profile states are always written as explicit true/false
            // values.
            if (pairReq.isProfileConnected(BluetoothInfo.BluetoothProfile2.A2DP))
                jsonConnection.put("ProfileA2DP", true);
            else
                jsonConnection.put("ProfileA2DP", false);

            if (pairReq.isProfileConnected(BluetoothInfo.BluetoothProfile2.HEADSET))
                jsonConnection.put("ProfileHEADSET", true);
            else
                jsonConnection.put("ProfileHEADSET", false);

            jsonConnection.put("Discoverable", pairReq.isDiscoverable());

            broadcastMessage(new JsonMessage((new JSONObject()).put("bluetooth_pairing_request", jsonConnection)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public synchronized void onAoaAttached(String manufacturer, String model) {
        CrashLogger.logAssert("usb-helper", "onAoaAttached manufacturer : " + manufacturer + " model : " + model);

        ready = true;

        // Uses the locale from the parsed serial, which is empty strings if setAccessoryInfo never
        // saw the locale keys.
        commonSettings.setLocale(new Locale(getLocaleLanguage(), getLocaleCountry()));

        Map<String, String> config = new HashMap<>();
        config.put("aoa_manufacturer", manufacturer);
        config.put("aoa_model", model);
        StatePublisher.getInstance().notifyConfigChanged(true, config);

        if (supported) {
            boolean islock = PowerMonitor.isScreenLocked(this.context);
            CrashLogger.logAssert("usb-helper", "onAoaAttached manufacturer : isLocked " + islock);

            // With a locked screen only the unlock prompt is sent, and the pending messages stay
            // queued.
            if (islock) // SCREEN IS LOCKED
            {
                CrashLogger.logVerbose("usb-helper", "set unlock screen1");
                broadcastSetupInfo(ScenarioType.UNLOCK_SCREEN);
            } else {
                if (pendingMessages.size() > 0) {

                    // broadcastMessage re-enters the same monitor and, with ready now true, sends
                    // each message instead of re-queueing it; the queue is cleared only after the
                    // loop.
                    for (JsonMessage msg : pendingMessages) {
                        CrashLogger.logTrace("usb-helper", "onAoaAttached: broadcast Pending Message -> " + msg);
                        broadcastMessage(msg);
                    }
                    pendingMessages.clear();
                }
            }
        } else {
            // An unsupported device gets a support=false notice, and its queued messages are
            // neither sent nor cleared here.
            broadcastDeviceSupport(false);
        }

    }

    @Override
    public synchronized void onAoaDetached() {
        CrashLogger.logAssert("usb-helper", "onAoaDetached");

        reset();
        pendingMessages.clear();
        if (listener != null) {
            listener.onAoaDetached();
        } else {
            detached = true;
        }
    }


}
