/*
 * Connects a USB link, on the host or accessory side by role, to a UsbTransport and hands incoming
 * application JSON to named command listeners. start builds the connection and transport and
 * launches a receiver thread; onApplicationJson queues each object, and the receiver thread takes
 * it and dispatches it under queueLock. Connection events go to the optional single listener, and
 * session start, close and timeout also open or close the transport. stop undoes start, clears
 * both kinds of listener and resets initialized, so accessories posted afterwards are ignored
 * until start runs again.
 */
package com.dornero.uvs.core.transport;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.dornero.uvs.core.connection2.JsonCommandListener;
import com.dornero.uvs.core.usbaccessory.UsbAccessoryConnection;
import com.dornero.uvs.core.usbhost.UsbHostConnection;
import com.dornero.uvs.core.utils.Latch;

public class UsbConnectionHelper implements UsbConnection.ConnectionListener, UsbTransport.UsbListener {
    protected int role;
    protected Context context;
    protected UsbTransport transport;
    protected UsbConnection accessoryTransport; // from accessoy open
    protected UsbConnection.ConnectionListener listener = null;
    protected boolean initialized = false;

    public UsbConnectionHelper(Context context, int role) {
        this.context = context;
        this.role = role;
    }

    public void start() {
        if (accessoryTransport == null) {
            // Role 1 builds the host-side connection; every other value, including unknown ones,
            // builds the accessory-side connection.
            if (role == 1) accessoryTransport = new UsbHostConnection(context);
            else accessoryTransport = new UsbAccessoryConnection(context);
            accessoryTransport.register(this);
        }

        if (transport == null) transport = new UsbTransport(this);
        // The mode is applied on every start, whether or not the transport already existed.
        transport.setMode(role);

        // stop sets receiver to null, so each start after a stop creates a new thread, because a
        // Java Thread can be started only once.
        if (receiver == null) receiver = new ReceiverThread();
        receiver.startReceiving();

        // onAccessoryAttached checks this flag, because before start accessoryTransport may still
        // be null.
        initialized = true;
    }

    public void stop() {
        // The receiver is stopped and joined first, so no dispatch is still running when the
        // listeners are cleared below.
        if (receiver != null) {
            receiver.stopReceiving();
            receiver = null;
        }
        synchronized (queueLock) {
            listeners.clear();
        }
        if (accessoryTransport != null) {
            accessoryTransport.unregister();
            accessoryTransport = null;
        }
        if (transport != null) {
            transport.close();
            transport = null;
        }
        clearListener();
        initialized = false;
    }

    /**
     * tell connection is attached
     * @param accessory :   accessory instance which has information of attached device
     */
    public void onAccessoryAttached(UsbAccessory accessory) {
        if (!initialized) {
            Log.e("usb-con-helper2", "need initialize!!");
            return;
        }
        accessoryTransport.postAccessory(accessory);
    }

    /**
     * clear callback from listener
     */
    public void clearListener() {
        listener = null;
    }

    private LinkedBlockingQueue<JSONObject> messageQueue = new LinkedBlockingQueue<JSONObject>();
    private Object queueLock = new Object();
    private ArrayList<JsonCommandListener> listeners = new ArrayList<JsonCommandListener>();

    private class ReceiverThread extends Thread {
        /**
         * Counted down at the top of run, so startReceiving returns only after the thread is
         * running.
         */
        private Latch timer =new Latch();

        /**
         *  thread method. will be called automatically
         */
        @Override
        public void run() {
            timer.countDown();
            while(true) {
                try {
                    // take blocks until a message arrives; stopReceiving's interrupt makes it
                    // throw, which ends the loop.
                    JSONObject msg = messageQueue.take();
                    dispatchToListeners(msg);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        public void startReceiving() {
            // Drops objects that were queued while no receiver was running, so a new start does
            // not replay them.
            messageQueue.clear();
            start();
            timer.await();
        }
        public void stopReceiving() {
            interrupt(); // on demand quit. stop the thread
            try {join();} catch (InterruptedException ignored) {}
        }
    }

    private ReceiverThread receiver;

    public void setCallback(JsonCommandListener listener) {
        synchronized (queueLock) {
            listeners.add(listener);
        }
    }
    public void removeCallback(JsonCommandListener listener) {
        synchronized (queueLock) {
            listeners.remove(listener);
        }
    }

    /**
     * send json object to connected device
     *
     * @param json json object to send
     */
    public void send(JSONObject json) {
        // When stopped, transport is null and the object is dropped without any error.
        if (transport != null) transport.sendApplicationJson(json);
    }


    @Override
    public void onAttached() {
        if (listener != null) listener.onAttached();
    }

    @Override
    public void onDetached() {
        if (listener != null) listener.onDetached();
    }

    @Override
    public void onError() {
        if (listener != null) listener.onError();
    }

    @Override
    public void onSessionStart(String manufacturer, String model, ByteTransport stream) {
        // The transport is opened with the stream before the listener sees it.
        if (transport != null) transport.open(stream);
        if (listener != null) listener.onSessionStart(manufacturer, model, stream);
    }

    @Override
    public void onClosed() {
        // Closing here and on timeout means a later onSessionStart must reopen the transport with
        // a new stream.
        if (transport != null) transport.close();
        if (listener != null) listener.onClosed();
    }
    @Override
    public void onTimeout() {
        if (transport != null) transport.close();
        if (listener != null) listener.onTimeout();
    }

    @Override
    public void onReceiveStopped() {
        // The disconnect is reported through a system broadcast, not through the listener.
        context.sendBroadcast(new Intent("com.dornero.uvs.core.ACTION_USB_DISCONNECTED"));
    }

    @Override
    public void onRawData(byte[] data, int offset, int length) {
        Log.e("usb-con-helper2", "onUsbTransportMessage : DO NOTHING");
    }

    /**
     * A listener is picked by the presence of its command key, so one object can reach several
     * listeners. handle runs on the receiver thread while queueLock is held, so setCallback and
     * removeCallback wait until the dispatch ends.
     */
    private void dispatchToListeners(JSONObject object) {
        try {
            synchronized (queueLock) {
                for (JsonCommandListener l : listeners) {
                    // For example, an object {"a":{...},"b":{...}} reaches both the listener named
                    // "a" and the one named "b", and each gets only its own inner object.
                    if (object.has(l.getName())) {
                        try {
                            JSONObject json = object.getJSONObject(l.getName());
                            l.onRequest(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("usb-con-helper2", "onUsbTransportMessage : invalid JSON string " + e);
        }
    }
    @Override
    public void onApplicationJson(JSONObject object) {
        // The queue has no capacity bound, so offer succeeds and the transport's thread never
        // waits for dispatch.
        messageQueue.offer(object);
    }

    /**
     * open virtual channel with given port on usb traffic
     * @param port      :   virtual channel port to open
     * @return reference to AccessoryStream
     * @throws IOException if transport was closed
     */
    public AccessoryStream openChannel(int port) throws IOException {
        // Before start or after stop there is no transport, so callers get an IOException instead
        // of a stream.
        if (transport == null) throw new IOException("transport was closed");
        return transport.getSession(port);
    }

}
