/*
 * Tracks one USB accessory (AOA) session as a lazily created singleton and sends JSON messages to
 * the connected head unit. startFromIntent creates an AoaHelper, registers this object as its
 * listener and connects; the helper then calls onAoaAttached and onAoaDetached. The broadcast
 * methods build messages and pass them to broadcastMessage, which drops them while detached,
 * queues them in pendingMessages until the AOA link is ready, and otherwise sends them through the
 * helper. setAccessoryInfo parses the accessory serial into vendor, model, language and region
 * codes, and the language and region codes set the locale of the setup strings once the link comes
 * up. init must run first, because startFromIntent and onAoaAttached both use the context and
 * setupStrings it sets.
 */
package com.dornero.uvs.core.usb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.dornero.uvs.carlink.starter.CarlinkStarter;
import com.dornero.uvs.core.EngineStateDispatcher;
import com.dornero.uvs.core.PowerMonitor;
import com.dornero.uvs.core.UIStrings;
import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.bluetooth.BluetoothInfo.PairingMethod;
import com.dornero.uvs.core.bluetooth.BluetoothInfo.Profile;
import com.dornero.uvs.core.common.SetupStrings;
import com.dornero.uvs.core.connection.AoaHelper;
import com.dornero.uvs.core.connection.AoaHelper.AoaHelperListener;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.usb.SyncItem.SyncItemFactory;
import com.dornero.uvs.core.utils.AccessoryCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbHelper implements SyncItemFactory, AoaHelperListener {

	private static final String LOG_TAG = "usb-helper";
	/**
	 * Single instance, created on the first getInstance call; the private constructor keeps other
	 * classes from making more.
	 */
	static UsbHelper instance;
	
    private AoaHelper helper = null;
    private boolean running = false;
    private boolean attached = false;
    /**
     * True from onAoaAttached until stop; while it is false, broadcastMessage queues messages
     * instead of sending them.
     */
    private boolean aoaReady = false;
    /**
     * Set when a detach arrives with no listener registered, so a later caller can learn of it
     * through consumeDetachPending; that call and startFromIntent clear it.
     */
    private boolean detachPending = false;
    /**
     * Result of the last startFromIntent model check; onAoaAttached uses it to choose between
     * flushing queued messages and reporting the device as unsupported.
     */
    private boolean supported = false;
    private Context context;
    private AoaHelperListener listener;
    /**
     * Holds messages broadcast while attached but before the link is ready; onAoaAttached flushes
     * them and onAoaDetached clears them.
     */
    private LinkedList<JSONMessage> pendingMessages = new LinkedList<JSONMessage>();
    
    private SetupStrings setupStrings;
    
    // accessory info and the fields parsed from its serial
    private String version;
    private String manufacturer;
    private String model;
    /**
     * The parsed serial fields start empty and keep their last values when a later serial omits a
     * key, since setAccessoryInfo only assigns the keys it finds.
     */
    private String vendor = "";
    private String manufacturerCode = "";
    private String modelCode = "";
    private String languageCode = "";
    private String regionCode = "";
    private String deviceId = "";
    private int versionCode = 0;

    private UsbHelper(){
    }

    public static UsbHelper getInstance() {
    	if (instance == null) {
    		instance = new UsbHelper();
    	}
    	return instance;
    }
    
    /**
     * Must be called before startFromIntent and before any attach callback: it stores the context
     * that AoaHelper and PowerMonitor receive, and it loads the setup strings that SetupMessage
     * reads.
     */
    public void init(Context context) {
        this.context = context;
        this.setupStrings = new SetupStrings(this.context);
        this.setupStrings.loadStrings();
    }

    // for getting the state which is currently connected via usb
    public boolean isAttached() { return attached; }

    // whether a USB session was started
    public boolean isRunning() { return running; }

    // for checking task detached by usb detach
    public boolean consumeDetachPending() {
    	// Reports a detach that happened with no listener registered, returning true only on the
    	// first call after it and false afterwards.
    	boolean r = false;
    	if (this.detachPending) {
    		this.detachPending = false;
    		r = true;
    	}
    	return r;
    }

    public void setListener(AoaHelperListener listener) {
    	this.listener = listener; 
    }
    
	/**
	 * Starts or resumes a session from an activity intent and returns whether the accessory model
	 * is compatible. The AoaHelper is created on the first call and reused until stop. Only an
	 * ACTION_USB_ACCESSORY_ATTACHED intent supplies an accessory; any other intent, or null,
	 * connects with a null accessory and returns false.
	 */
	public boolean startFromIntent(Intent intent) {
		
		Logger.config(LOG_TAG, "setAoapIntent : " + this.isAttached());

    	this.detachPending = false;
    	if (this.helper == null) {
    		this.helper = new AoaHelper(this.context, 2);
    		this.helper.start();
    	}
        // Registered on every call, so a reused helper reports its attach and detach events back
        // to this singleton.
        this.helper.setListener(this);

        UsbAccessory accessory = null;
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
					accessory = (UsbAccessory) intent
					.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				}
			}
		} 

		// the helper is connected even when the intent carried no accessory
		this.helper.connect(accessory);
        // Both flags are set even when no accessory was found, so broadcastMessage queues messages
        // rather than discarding them until stop runs.
        this.running = true;
        this.attached = true;
        
        // isSupported can be checked through the Accessory model.
        this.supported = accessory != null && AccessoryCompat.isCompatible(accessory.getModel());
        Logger.verbose(LOG_TAG, "start : isSupport -> "+ this.supported);
        return this.supported;
	}
	
    public String getLanguageCode() { 
    	return this.languageCode; 
    }
    
    public String getRegionCode() { 
    	return this.regionCode;
    }
    
    /*
     * Reads the accessory details and parses the '#'-separated key/value pairs of its serial.
     */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public synchronized boolean setAccessoryInfo(UsbAccessory accessory) {
    	
		// Only a null accessory makes this return false; every other path returns true.
		boolean issupport = true;
		String serial = null;

		if (accessory == null) {
			Logger.error(LOG_TAG, "setAoapSinkInfo - accessory is null!!");
			return false;
		} else {
			this.version = accessory.getVersion();
			this.manufacturer = accessory.getManufacturer();
			this.model = accessory.getModel();
			
			serial = accessory.getSerial();

			// With no serial, the language and region fall back to ko and KR, which onAoaAttached
			// uses for the setup-string locale.
			if (serial == null) {
				Logger.error(LOG_TAG, "setAoapSinkInfo - serial is null!!");
				this.languageCode = "ko";
				this.regionCode = "KR";
			} else {
				// The serial alternates keys and values: "vd#X#l_code#en#r_code#US" splits into
				// six tokens and sets vendor X, language en and region US. Unknown tokens are
				// skipped one at a time, so the value of an unknown key is then tested as a key.
				String[] units = serial.split("#");
				// Stopping one short of the last token keeps units[++i] in range when a key is the
				// final token; String.split also drops trailing empty tokens, so "l_code#" sets
				// nothing.
				for (int i = 0; i < units.length - 1; i++) {
					if (units[i].equals("vd")) {
						this.vendor = new String(units[++i]); // 벤더명
						continue;
					}
					if (units[i].equals("mf")) {
						this.manufacturerCode = new String(units[++i]); // 제조사코드
						continue;
					}
					if (units[i].equals("md")) {
						this.modelCode = new String(units[++i]); // 모델코드
						continue;
					}
					if (units[i].equals("vcode")) {
						String tempversionCode = units[++i]; // 버전 코드
						// An empty value gives 0. A non-numeric value makes Integer.parseInt throw
						// NumberFormatException out of this method, and the fields parsed before
						// it stay set.
						if (tempversionCode != null && tempversionCode.length() > 0) {
							this.versionCode = Integer.parseInt(tempversionCode);
						} else {
							this.versionCode = 0;
						}
						continue;
					}
					if (units[i].equals("l_code")) {
						this.languageCode = new String(units[++i]); // 언어코드
						continue;
					}
					if (units[i].equals("r_code")) {
						this.regionCode = new String(units[++i]); // 지역
						continue;
					}
					if (units[i].equals("id")) {
						this.deviceId = new String(units[++i]); // 장치 ID
						continue;
					}
				}
			}
		}

		return issupport;
    }
		
	/*
	 * Return current AoaHelper instances
	 */
	public AoaHelper getHelper() {
    	if (this.helper != null)
    		return this.helper;
    	
    	return null;
	} 

	/**
	 * Terminate AoaHelper instance
	 */
	public void stop() {
		// Stops and drops the helper so the next startFromIntent builds a new one, and resets the
		// three state flags; pendingMessages is not touched here but is cleared by onAoaDetached.
		if (this.helper != null) {
			this.helper.stop();
			this.helper = null;
		}
    	this.aoaReady = false;
		this.attached = false;
		this.running = false;
	}

    /**
     * Setup message whose JSON is built only when it is sent, so a message queued before the link
     * was ready uses the locale set in onAoaAttached.
     */
    private static class SetupMessage extends JSONMessage {

        CarlinkStarter.SetupId setupId;
        SyncItemFactory provider;

        public SetupMessage(CarlinkStarter.SetupId setupId, SyncItemFactory provider) {
            super(null);
            this.setupId = setupId;
            this.provider = provider;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // A null item from the provider makes toJson return null. An IllegalStateException
            // becomes a JSONException, which broadcastMessage logs before dropping the message.
            try {
                SyncItem item = provider.create(setupId);
                if(item == null) {
                    return null;
                }
                return buildSetupJson(item);
            } catch (IllegalStateException e) {
                throw new JSONException("cannot get setup string for id " +  setupId + " : " + e);
            }
        }

        /**
         * Produces
         * {"connection":{"ready":false,"type":"USB","title":name,"message":value,"detail_message":type}}
         * from the item's fields.
         */
        public JSONObject buildSetupJson(SyncItem setupItem) throws JSONException {
            JSONObject connection = new JSONObject();

            connection.put("ready", false);
            connection.put("type", "USB");
            connection.put("title", setupItem.name);
            connection.put("message", setupItem.value);
            connection.put("detail_message", setupItem.type);

            return new JSONObject().put("connection", connection);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("JSONMessageSetup=[");
            sb.append("id=").append(setupId);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Gives SetupMessage the entry for the id from the loaded setup strings, in whatever locale
     * was last set.
     */
    @Override
    public SyncItem create(CarlinkStarter.SetupId setupId) {
        return setupStrings.getMessage(setupId);
    }

    /**
     * Message that carries prebuilt JSON; SetupMessage overrides toJson to build its JSON at send
     * time.
     */
    public static class JSONMessage {

        JSONObject json;

        public JSONMessage(JSONObject json) {
            this.json = json;
        }

        public JSONObject toJson() throws JSONException {
            return json;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("JSONMessage=[");
            sb.append( json == null? "N/A" : json.toString());
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Has three outcomes: the message is discarded while not attached, appended to pendingMessages
     * while attached but the link is not ready, and otherwise converted and passed to the helper.
     * It runs under the same lock as onAoaAttached and onAoaDetached, so it sees their flag and
     * queue changes as a whole.
     */
    private synchronized void broadcastMessage(JSONMessage m) {
        if (!attached) {
            Logger.error(LOG_TAG, "broadcastJSONMessage : USB is NOT ATTACHED -> trash " + m);
            return;
        }

        if (!aoaReady) {
            Logger.error(LOG_TAG, "broadcastJSONMessage : AOA is NOT READY -> " + m);
            pendingMessages.add(m);
            return;
        }

        // A conversion failure is logged and the message is dropped, not requeued.
        try {
            JSONObject json = m.toJson();
            Logger.verbose(LOG_TAG, "broadcastJSONMessage : " + json);

            if (helper != null) {
                helper.sendJson(json);
            } else {
                Logger.error(LOG_TAG, "broadcastJSONMessage : HELPER is not ready -> " + json);
            }

        } catch (JSONException e) {
            Logger.fine(LOG_TAG, "broadcastJSONMessage : ERROR " + e + " -> " + m);
        }
    }

    public void broadcastSetup(CarlinkStarter.SetupId reason) {
        Logger.verbose(LOG_TAG, "broadcastSetupInfo reason : " + reason);
        broadcastMessage(new SetupMessage(reason, this));
    }

    /**
     * Sends {"connection":{"ready":true,"type":"USB","port":UIStrings.lang}}, which is queued like
     * any other message until the link is ready.
     */
    public void broadcastReady()  {
        JSONObject connection = new JSONObject();
        try {
            connection.put("ready", true);
            connection.put("type", "USB");
            connection.put("port", UIStrings.lang);
            broadcastMessage(new JSONMessage(new JSONObject().put("connection", connection)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void broadcastDeviceSupport(boolean support) {
        Logger.verbose(LOG_TAG, "broadcastDeviceSupportInfo : support " + support);

        JSONObject connection = new JSONObject();

        try {
            connection.put("support", support);
            broadcastMessage(new JSONMessage(new JSONObject().put("device_support_info", connection)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * pairingMethod must not be null, because its code is read while the JSON is built.
     */
    public void broadcastBtPairingInfo(String mac, PairingMethod pairingMethod) {
        Logger.verbose(LOG_TAG, "broadcastBTPairingInfo : MAC " + mac + ", " + pairingMethod);
        JSONObject json = new JSONObject();
        try {
            json.put("MAC", mac);
            json.put("method", pairingMethod.getCode());
            broadcastMessage(new JSONMessage(new JSONObject().put("bt_pairing_info", json)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public void broadcastBtPairingRequest(BluetoothInfo btInfo) {
		Logger.verbose(LOG_TAG, "broadcastBTPairingRequest : " + btInfo);

		JSONObject json = new JSONObject();
		try {
			json.put("MAC", btInfo.getMac());
			json.put("PIN", btInfo.getDeviceName());
			json.put("PairingMethod", btInfo.getPairingMethodOrdinal());
			json.put("PairingState", btInfo.getPairingStateOrdinal());
			// Both profile flags are always written, as true or false, so the receiver gets every
			// key.
			if (btInfo.hasProfile(Profile.A2DP)) {
				json.put("ProfileA2DP", true);
			} else {
				json.put("ProfileA2DP", false);
			}
			if (btInfo.hasProfile(Profile.HEADSET)) {
				json.put("ProfileHEADSET", true);
			} else {
				json.put("ProfileHEADSET", false);
			}
			json.put("Discoverable", btInfo.isDiscoverable());
			broadcastMessage(new JSONMessage(new JSONObject().put("bluetooth_pairing_request", json)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /*
     * Called when the AOA link is up; flushes the messages queued before that.
     */
    @Override
	public synchronized void onAoaAttached(String manufacturer, String model) {
    	Logger.config(LOG_TAG, "onAoaAttached "
    			+ "manufacturer : "	+ manufacturer
    			+ " model : "		+ model
    			);
    	// Set first, so the broadcastMessage calls made below send directly instead of queueing
    	// again.
    	this.aoaReady = true;

        // Uses the codes from setAccessoryInfo: ko and KR when the serial was null, or empty
        // strings if that method never ran.
        this.setupStrings.setLocale(new Locale(getLanguageCode(), getRegionCode()));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("aoa_manufacturer", manufacturer);
        params.put("aoa_model", model);
        // Reports the link's manufacturer and model to the engine, with the true flag, before any
        // message is sent.
        EngineStateDispatcher.getInstance().dispatchConfig(true, params);

        if (supported) {
            // check lock state for opening set unlock screen before broadcast
            boolean isLocked = PowerMonitor.isLocked(context);
            Logger.config(LOG_TAG, "onAoaAttached manufacturer : isLocked " + isLocked);
            // While the phone is locked, only the unlock-screen setup message is sent and
            // pendingMessages keeps its contents.
            if (true == isLocked) {
                Logger.verbose(LOG_TAG, "set unlock screen1");
                broadcastSetup(CarlinkStarter.SetupId.UNLOCK_SCREEN);
            }
            else {
                if (pendingMessages.size() > 0) {
                    // Iterating is possible because the loop does not change the list: with
                    // aoaReady set, broadcastMessage sends each message instead of adding it, and
                    // the list is cleared only after the loop.
                    for (JSONMessage m : pendingMessages) {
                        Logger.fine(LOG_TAG, "onAoaAttached: broadcast Pending Message -> " + m);
                        broadcastMessage(m);
                    }
                    pendingMessages.clear();
                }
            }
        } else {
            // For an incompatible model, queued messages are not sent; a device_support_info
            // message with support false is sent instead.
            broadcastDeviceSupport(false);
        }
	}

    @Override
	public synchronized void onAoaDetached() {
		
		Logger.config(LOG_TAG, "onAoaDetached");

		// Delete AoaHelper object
		stop();
		// Cleared after stop so that messages from the ended session are not sent on the next
		// link.
		pendingMessages.clear();
		
		// With a listener, the detach is forwarded at once; without one, it is recorded for
		// consumeDetachPending.
		if (this.listener != null) {
			this.listener.onAoaDetached();
		}
		else {
			this.detachPending = true;
		}
	}    
}
