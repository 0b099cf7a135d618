/*
 * Manages one Android Open Accessory connection. It registers a broadcast receiver, opens a
 * UsbAccessory that is either found in the system list or named by a broadcast, requests USB
 * permission when it is missing, and wraps the opened descriptor in an AccessoryStream. Requests
 * from open are funnelled through the Handler, which also delivers every listener callback on the
 * thread that built this object. The initialized, attached and accessory fields are shared by
 * callers, the handler and the receiver, and are changed under lock. setListener must run first,
 * since every open path returns early until initialized is true; stop undoes it by detaching and
 * unregistering.
 */
package com.dornero.uvs.core.usb.accessory;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import com.dornero.uvs.core.usb.AccessoryConnection;
import com.dornero.uvs.core.usb.ByteTransport;
import com.dornero.uvs.core.usb.UsbHelper;

/**
 * USB 보조기기 장치 관련 관리 클래스
 */
@TargetApi(12)
public class UsbAccessoryConnection implements AccessoryConnection {

    /**
     * Guards initialized, attached, accessory and listener; Java monitors are reentrant, so stop
     * can hold it while reset takes it again inside detachAccessory.
     */
    private Object lock = new Object();

    private Context context;
    /**
     * Set only by setListener and cleared by stop; every attach path checks it, so no accessory is
     * opened before a listener exists or after stop.
     */
    private boolean initialized = false;
    /**
     * True from a successful open until detachAccessory; while it is set, openAccessory refuses to
     * open another accessory.
     */
    private boolean attached = false;

    private UsbReceiver receiver;
    private UsbManager usbManager;
    private AccessoryConnection.Listener listener;
    /**
     * Fixed values passed to onSessionStart for every accessory; they are not read from the
     * UsbAccessory itself.
     */
    private String manufacturer = "ExampleCo";
    private String model = "CarLink USB Accessory";

    private UsbAccessory accessory;

    /**
     * Built with no Looper argument, so messages run on the looper of the thread that constructs
     * this object. what 0 carries an accessory (or null) to open, 1 carries a ConnectionInfo for
     * onSessionStart, 2 follows a detach and reaches onTimeout, and 3 follows an attach failure
     * and reaches onClosed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: {
                    // A null obj reaches handleAccessory and makes it scan every listed accessory
                    // instead of one.
                    UsbAccessory ua = (UsbAccessory)msg.obj;
                    handleAccessory(ua);
                    break;
                }
                case 1: {
                    if (listener != null) {
                        ConnectionInfo cInfo = (ConnectionInfo)msg.obj;
                        listener.onSessionStart(cInfo.manufacturer, cInfo.model, cInfo.stream);
                    }
                    break;
                }
                case 2: {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    break;
                }
                case 3: {
                    if (listener != null) {
                        listener.onClosed();
                    }
                    break;
                }
            }
        }
    };

    public UsbAccessoryConnection(Context con) {
        this.context = con;
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        receiver = new UsbReceiver();
    }

    @Override
    public void setListener(AccessoryConnection.Listener listener) {
        synchronized (lock) {
            // A second call while initialized is ignored, so the first listener is kept and the
            // receiver is not registered twice.
            if (!this.initialized) {
                this.receiver.register(this.context);
                this.listener = listener;
                this.initialized = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (this.initialized) {
                // reset runs before initialized is cleared because detachAccessory does nothing
                // once initialized is false.
                this.reset();
                this.initialized = false;
                this.listener = null;
                this.receiver.unregister();
            }
        }
    }

    /**
     * Posts the request instead of opening directly, so the open runs on the handler thread; a
     * request still queued is dropped first, so only the latest accessory passed in is handled.
     */
    @Override
    public void open(UsbAccessory ua) {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        Message msg = handler.obtainMessage(0, ua);
        handler.sendMessageDelayed(msg, 0L);
    }

    /**
     * Only clears the attached state and posts the detach message; nothing here closes the stream
     * that was handed to onSessionStart.
     */
    public void reset() {
        detachAccessory();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //     private metohds - Accessory mode
    //
    ///////////////////////////////////////////////////////////////////////////////
    private void attachAccessories() {

        // Used when open gets null: tries each listed accessory in order and stops at the first
        // one openAccessory accepts, including one for which permission was just requested, or as
        // soon as stop clears initialized.
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories != null) {
            for (UsbAccessory usbAccessory : accessories) {
                if (!this.initialized) {
                    break;
                } else if (openAccessory(usbAccessory)) {
                    break;
                }
            }
        }
    }

    /**
     * Opens ua only if it still appears in the system list, so an accessory removed between open
     * and this handler run is reported as an attach failure (onClosed) instead of being opened.
     */
    @TargetApi(12)
    private boolean findAndOpenAccessory(UsbAccessory ua) {

        if (!this.initialized) {
            Log.e("usb-con-device", "need initialize!!");
            return false;
        }

        boolean result = false;
        if (ua == null) {
            Log.e("usb-con-device", "accessory instance is null!!");
        } else {
            boolean confirmed = false;
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            if (accessories != null) {
                for (UsbAccessory accessory : accessories) {
                    if (!this.initialized) {
                        break;
                    }
                    if (ua != null && ua.equals(accessory)) {
                        confirmed = true;
                        break;
                    }
                }
            }

            if (confirmed) {
                result = openAccessory(ua);
            } else {
                reportAttachFailure("could not find available accessory.");
            }
        }
        return result;
    }

    /**
     * Returns true when a session was started or a permission request is pending, and false
     * otherwise.
     */
    @TargetApi(12)
    private boolean openAccessory(UsbAccessory ua) {

        if (!this.initialized) {
            Log.e("usb-con-device", "need initialize!!");
            return false;
        }

        boolean ret = false;
        if (ua == null) {
            Log.e("usb-con-device", "accessory instance is null!!");
        } else {
            // The attached check and the open happen under one lock, so the handler path and the
            // receiver path cannot both open an accessory.
            synchronized (lock) {
                if (attached) {
                    return ret;
                }
                // When permission is missing, the request is sent and true is returned without
                // opening; the open happens later, when the receiver gets the granted broadcast
                // and calls this method again.
                if (requestPermissionIfNeeded(ua, "com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION")) {
                    ret = true;
                } else {
                    ParcelFileDescriptor pdf = usbManager.openAccessory(ua);
                    // A null descriptor means the system did not open the accessory; the failure
                    // reaches the listener as onClosed through message 3.
                    if (pdf == null) {
                        reportAttachFailure("Could not obtain accessory connection.");
                    }
                    else {
                        // When setAccessoryInfo returns false, the descriptor is closed, the
                        // failure is reported and false is returned.
                        boolean result = UsbHelper.getInstance().setAccessoryInfo(ua);
                        if (result) {
                            accessory = ua;
                            attached = true;

                            // From here the AccessoryStream holds the descriptor, and listener
                            // code receives it through onSessionStart on the handler thread.
                            ConnectionInfo cInfo = new ConnectionInfo();
                            cInfo.manufacturer = manufacturer;
                            cInfo.model = model;
                            cInfo.stream = new AccessoryStream(pdf);
                            Message msg = handler.obtainMessage(1, cInfo);
                            handler.sendMessage(msg);

                            ret = true;
                        } else {
                            try {
                                pdf.close();
                            } catch (IOException e) {
                                Log.e("usb-con-device", "close failed - " + e);
                            }
                            reportAttachFailure("Could not set accessory info.");
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Logs the reason and posts message 3, so every attach failure reaches the listener as
     * onClosed, not onError.
     */
    private void reportAttachFailure(String message) {
        if (message != null && message.length() > 0) {
            Log.e("usb-con-device", "attached fail - " + message);
        } else {
            Log.e("usb-con-device", "attached fail");
        }
        handler.sendEmptyMessage(3);
    }

    /**
     * Carries session details from openAccessory to the handler; it is read only for message 1.
     */
    private class ConnectionInfo {
        String manufacturer;
        String model;
        ByteTransport stream;
    }

    /**
     * Does nothing before setListener or after stop, and posts message 2 only when something was
     * attached, so repeated detach broadcasts give one onTimeout.
     */
    private void detachAccessory() {
        if (this.initialized) {
            synchronized (lock) {
                if (attached) {
                    accessory = null;
                    attached = false;
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Returns true only when a permission request was sent. The PendingIntent targets this package
     * and carries the action the receiver listens for; FLAG_MUTABLE lets the system add
     * EXTRA_PERMISSION_GRANTED and the accessory to it.
     */
    private boolean requestPermissionIfNeeded(final UsbAccessory ua, String action) {
        boolean result = false;
        if (!usbManager.hasPermission(ua)) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            usbManager.requestPermission(ua, pi);
            result = true;
        }
        return result;
    }

    /**
     * A non-null accessory is confirmed against the list and opened; null tries whatever is
     * listed.
     */
    private void handleAccessory(UsbAccessory accessory) {
        if (accessory != null) {
            findAndOpenAccessory(accessory);
        } else {
            attachAccessories();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // private class
    //
    /////////////////////////////////////////////////////////////////////////////////////
    private class UsbReceiver extends BroadcastReceiver {

        /**
         * Stops double registration; the stored Context is the one later used to unregister.
         */
        private boolean registered = false;
        private Context context;

        public void register(Context context) {

            if (context == null) {
                Log.e("usb-con-device.BrRcv", "Context is null!!");
                return;
            }

            if (registered) {
                Log.e("usb-con-device.BrRcv", "already registered!!");
                return;
            }

            registered = true;
            this.context = context;

            IntentFilter filter = new IntentFilter();
            // The permission action is the one requested in requestPermissionIfNeeded; receiving
            // the disconnect action detaches just as an unplug does.
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            filter.addAction("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION");
            filter.addAction("com.dornero.uvs.core.ACTION_USB_DISCONNECTED");
            this.context.registerReceiver(this, filter);
        }

        /**
         * Leaves the Context untouched when register never succeeded, but registered is always
         * cleared.
         */
        public void unregister() {
            if (this.context != null) {
                this.context.unregisterReceiver(this);
                this.context = null;
            }
            this.registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The accessory extra can be absent, for example on the disconnect broadcast; the
            // detach branches do not use it.
            UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

            if (action.equals("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION")) {
                // A denial calls listener.onError directly rather than through the handler; a
                // grant re-enters openAccessory with the accessory from the broadcast.
                boolean permitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (!permitted) {
                    Log.e("usb-con-device.BrRcv", "permission denied for device " + usbAccessory);
                    if (listener != null) {
                        listener.onError();
                    }
                } else {
                    openAccessory(usbAccessory);
                }
            } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                // Attach broadcasts open directly, without the list check that
                // findAndOpenAccessory does.
                openAccessory(usbAccessory);
            } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                detachAccessory();
            } else if (action.equals("com.dornero.uvs.core.ACTION_USB_DISCONNECTED")) {
                detachAccessory();
            }
        }
    }
}
