/*
 * Manages a USB host-mode connection. It registers a receiver for device attach, detach,
 * permission and disconnect broadcasts, opens the first usable device, claims its interface 0, and
 * wraps one in endpoint and one out endpoint in a HostBulkStream. Listener callbacks are delivered
 * through the Handler on the thread that built this object. The device, interface, connection and
 * attached fields are shared by the receiver, AttachRunnable and stop, and are changed under lock.
 * setListener must be called first, since attachDevice refuses to run until initialized is true.
 */
package com.dornero.uvs.core.usb.host;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.usb.AccessoryConnection;
import com.dornero.uvs.core.usb.ByteTransport;

import java.util.HashMap;

public class UsbHostConnection implements AccessoryConnection {

    /**
     * Guards attached and the connection fields; it is reentrant, so stop can hold it while
     * detachDevice takes it again.
     */
    private Object lock = new Object();

    private Context context = null;
    private boolean initialized = false;
    private boolean attached = false;

    private UsbReceiver receiver;
    private UsbManager usbManager;
    private AccessoryConnection.Listener listener;

    private UsbDevice device = null;
    private UsbInterface usbInterface = null;
    /**
     * The open connection of the attached device; detachDevice releases its interface and closes
     * it.
     */
    private UsbDeviceConnection connection;

    /**
     * Code 4 carries a ConnectionInfo for onSessionStart, 5 is posted by detachDevice and reaches
     * onTimeout, and 6 is posted by reportAttachFailure and reaches onClosed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    if (listener != null) {
                        listener.onAttached();
                    }
                    break;

                case 2:
                    if (listener != null) {
                        listener.onDetached();
                    }
                    break;

                case 4: {
                    if (listener != null) {
                        ConnectionInfo cInfo = (ConnectionInfo) msg.obj;
                        listener.onSessionStart(cInfo.vendorId, cInfo.productId, cInfo.stream);
                    }
                    break;
                }

                case 3:
                    if (listener != null) {
                        listener.onError();
                    }
                    break;

                case 5: {
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    break;
                }
                case 6: {
                    if (listener != null) {
                        listener.onClosed();
                    }
                    break;
                }
            }
        }
    };

    public UsbHostConnection(Context con) {
        this.context = con;
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        receiver = new UsbReceiver();
    }

    @Override
    public void setListener(Listener listener) {
        synchronized (lock) {
            // Ignored while already initialized, so the first listener stays and the receiver is
            // registered only once.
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
                // detachDevice does not check initialized, unlike the accessory version, so
                // clearing it before reset still releases the connection.
                this.initialized = false;
                this.listener = null;
                this.receiver.unregister();
                this.reset();
            }
        }
    }

    /**
     * Accessory mode is not handled by this class; the call only logs and opens nothing.
     */
    @Override
    public void open(UsbAccessory ua) {
        // 보조기기 관련된 것은 여기서 처리하지 않어요!!
        Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.e("UsbHostConn", "!! [USB HOST] Attempted to use UsbAccessory !!");
        Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.e("UsbHostConn", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Releases the claimed interface, closes the connection, and posts message 5 if a device was
     * attached.
     */
    public void reset() {
        detachDevice();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //     private metohds - Host mode
    //
    ///////////////////////////////////////////////////////////////////////////////
    final void attachDevices() {

        // Scans only when nothing is attached and stops at the first device attachDevice accepts,
        // which includes one for which permission was just requested; the remaining devices are
        // not tried after that.
        if (!attached) {
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            if (deviceMap != null) {
                for (UsbDevice usbDevice : deviceMap.values()) {
                    if (!this.initialized) {
                        break;
                    } else if (attachDevice(usbDevice)) {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Returns true when a session was started or a permission request is pending, and false on
     * every failure.
     */
    boolean attachDevice(UsbDevice uDevice) {

        // Checked before the lock is taken, so a call after stop returns at once.
        if (!this.initialized) {
            Log.e("UsbHostConn", "need initialize!!");
            return false;
        }

        boolean ret = false;
        synchronized (lock) {
            if (uDevice == null) {
                Log.e("UsbHostConn", "device instance is null!!");
                return ret;
            }
            else if (attached) {
                return ret;
            }

            boolean result = false;

            // An app holding MANAGE_USB opens the device without per-device permission; otherwise
            // a missing permission sends a request and ends this call, to be retried from the
            // permission broadcast.
            if (context.checkCallingOrSelfPermission("android.permission.MANAGE_USB") != PackageManager.PERMISSION_GRANTED) {
                if (!requestPermissionIfNeeded(uDevice, "com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION")) {
                    connection = usbManager.openDevice(uDevice);
                    result = true;
                } else {
                    // permission was requested; the result arrives via broadcast
                    ret = true;
                }
            }
            else {
                connection = usbManager.openDevice(uDevice);
                result = true;
            }

            if (result) {
                // openDevice returns null when the device cannot be opened; the failure reaches
                // the listener as onClosed through message 6.
                if (connection == null) {
                    reportAttachFailure("Could not obtain device connection.");
                    return false;
                }

                // Only interface 0 is used; passing true to claimInterface makes it detach a
                // kernel driver bound to that interface.
                usbInterface = uDevice.getInterface(0);
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    connection = null;
                    reportAttachFailure("Could not claim interface.");
                    return false;
                }

                UsbEndpoint in = null;
                UsbEndpoint out = null;

                // Endpoints are picked by direction only. The first with direction 128 becomes the
                // read endpoint and the first other one becomes the write endpoint; later ones are
                // ignored. With endpoints [out, in, in], the stream reads from index 1 and writes
                // to index 0.
                int count = usbInterface.getEndpointCount();
                for (int i = 0; i <= count - 1; i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if (ep.getDirection() == 128) {
                        if (in == null) {
                            in = ep;
                        }
                    } else {
                        if (out == null) {
                            out = ep;
                        }
                    }
                }

                // The interface is released and the connection closed before reporting, so a
                // failed attach leaves nothing claimed.
                if ((in == null) || (out == null)) {
                    connection.releaseInterface(usbInterface);
                    connection.close();
                    connection = null;
                    reportAttachFailure("Unable to find bulk endpoints.");
                    return false;
                }

                // Set only on success; the receiver uses a null device to choose between scanning
                // all devices and attaching one.
                device = uDevice;

                ConnectionInfo cInfo = new ConnectionInfo();
                // Formats ids as 0x followed by four uppercase hex digits: vendor id 10 becomes
                // "0x000A".
                cInfo.vendorId = String.format("0x%04X", uDevice.getVendorId());
                cInfo.productId = String.format("0x%04X", uDevice.getProductId());
                cInfo.stream = new HostBulkStream(connection, in, out);

                Message msg = handler.obtainMessage(4, cInfo);
                handler.sendMessage(msg);

                // Set inside the same lock as the open, so a concurrent attach sees it and returns
                // before opening a second device.
                attached = true;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Logs the reason and posts 6, so failures reach the listener as onClosed.
     */
    private void reportAttachFailure(String message) {
        if (message != null && message.length() > 0) {
            Log.e("UsbHostConn", "attached fail - " + message);
        } else {
            Log.e("UsbHostConn", "attached fail");
        }
        handler.sendEmptyMessage(6);
    }

    private class ConnectionInfo {
        String vendorId;
        String productId;
        ByteTransport stream;
    }

    /**
     * Always clears device and interface, even when there is no connection; message 5 is sent only
     * when a session was attached, so duplicate detach broadcasts give one onTimeout.
     */
    private void detachDevice() {

        synchronized (lock) {
            if (connection != null) {
                if (usbInterface != null) {
                    connection.releaseInterface(usbInterface);
                }
                connection.close();
                connection = null;
            }

            usbInterface = null;
            device = null;

            if (attached) {
                handler.sendEmptyMessage(5);
            }
            attached = false;
        }
    }

    /**
     * Returns true only when a request was sent. The answer comes back as the permission action to
     * UsbReceiver, and FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to it.
     */
    private boolean requestPermissionIfNeeded(final UsbDevice uDevice, String action) {
        boolean result = false;
        if (!usbManager.hasPermission(uDevice)) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            usbManager.requestPermission(uDevice, pi);
            result = true;
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // private class
    //
    /////////////////////////////////////////////////////////////////////////////////////
    private class UsbReceiver extends BroadcastReceiver {

        /**
         * Stops double registration; the stored Context is the one later unregistered.
         */
        private boolean registered = false;
        private Context context;

        public void register(Context context) {

            if (context == null) {
                Log.e("UsbHostConn.BrRcv", "Context is null!!");
                return;
            }

            if (registered) {
                Log.e("UsbHostConn.BrRcv", "already registered!!");
                return;
            }

            registered = true;
            this.context = context;

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // These permission and disconnect actions are the same ones the accessory connection
            // listens for, so both classes react to them when both are registered.
            filter.addAction("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION");
            filter.addAction("com.dornero.uvs.core.ACTION_USB_DISCONNECTED");
            this.context.registerReceiver(this, filter);
        }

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
            if (action == null) return;

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // Only a warning: a missing device is still passed on, where attachDevice logs and
            // rejects null and the detach branches ignore it.
            if (device == null) {
                Log.w("UsbHostConn.BrRcv", "UsbDevice is not exist in the Intent");
            }

            if (action.equals("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION")) {
                boolean permitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (!permitted) {
                    Log.e("UsbHostConn.BrRcv", "permission denied for device " + device);
                    if (listener != null) {
                        listener.onError();
                    }
                }
                else {
                    // Checks the outer field, not the device taken from this broadcast.
                    if (UsbHostConnection.this.device == null) {
                        // attached 상태가 아니면 무조건 시도한다
                        attachDevices();
                    }
                    else {
                        // attached 상태라면 지정된 장치에 대해서만 시도한다.
                        attachDevice(device);
                    }
                }
            }
            else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Does nothing if a device is already attached.
                attachDevice(device);
            }
            else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Any device detach releases the current connection, even when the detached device
                // is a different one.
                detachDevice();
            }
            else if (action.equals("com.dornero.uvs.core.ACTION_USB_DISCONNECTED")) {
                detachDevice();
            }

        }
    }
}
