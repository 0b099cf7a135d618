/*
 * Joins one USB link to the JSON application layer. start() builds a host-mode or accessory-mode
 * connection from mode, a UsbTransport and a Dispatcher thread. Connection events come back
 * through the Listener callbacks, which open or stop the transport and are passed on to listener
 * when one is set. JSON objects from the transport are queued by onApplication and handed out on
 * the Dispatcher thread to each registered JsonSerializable whose tag is a key of the object.
 * sendJson and openChannel go through the transport, so they only act between start() and stop().
 */
package com.dornero.uvs.core.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.util.Log;

import com.dornero.uvs.core.connection.JsonSerializable;
import com.dornero.uvs.core.usb.accessory.UsbAccessoryConnection;
import com.dornero.uvs.core.usb.host.UsbHostConnection;
import com.dornero.uvs.core.utils.CountDownGate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ControlHelper implements AccessoryConnection.Listener, UsbTransport.Listener {

    protected Context context;
    /**
     * Compared only with Role.MODE_HOST, so any other value selects the accessory connection; it
     * is also pushed to the transport on each start().
     */
    protected int mode;

    protected AccessoryConnection.Listener listener = null;
    protected AccessoryConnection connection;
    protected UsbTransport transport;

    protected boolean running = false;
    private Dispatcher dispatcher;

    /**
     * Unbounded: onApplication fills it on the transport's callback thread and only the Dispatcher
     * drains it, so delivery never blocks the sender.
     */
    private LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
    /**
     * Guards sessionsList during registration, clearing and the dispatch loop, so a receiver added
     * or removed during delivery cannot change the list while it is being iterated.
     */
    private Object lock = new Object();
    private ArrayList<JsonSerializable> sessionsList = new ArrayList<>();

    public ControlHelper(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Connection and transport are created once and kept across calls; the dispatcher is rebuilt
     * after stop(), which sets it to null.
     */
    public void start() {
        if (this.connection == null) {
            // Create accessory connection
            if (this.mode == Role.MODE_HOST) {
                this.connection = new UsbHostConnection(context);
            } else {
                this.connection = new UsbAccessoryConnection(context);
            }
            this.connection.setListener(this);
        }

        if (this.transport == null) {
            this.transport = new UsbTransport(this);
        }
        this.transport.setMode(this.mode);

        if (dispatcher == null) {
            dispatcher = new Dispatcher();
        }
        // Returns only after the dispatcher thread is running, so delivery is already live when
        // running becomes true.
        dispatcher.startDispatch();

        running = true;
    }

    /**
     * The dispatcher goes first so no JSON reaches receivers during teardown; afterwards sendJson
     * drops objects and openChannel throws until start() runs again.
     */
    public void stop() {

        if (dispatcher != null) {
            dispatcher.stopDispatch();
            dispatcher = null;
        }

        synchronized (lock) {
            sessionsList.clear();
        }

        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }

        if (this.transport != null) {
            this.transport.stop();
            this.transport = null;
        }

        clearListener();

        running = false;
    }

    /**
     * Before start the accessory is only logged and not opened.
     */
    public void attachAccessory(UsbAccessory accessory) {
        // Before start() the connection may still be null, so this check also keeps open() from
        // being called on a missing connection.
        if (!running) {
            Log.e("usb-con-helper2", "need initialize!!");
        } else {
            connection.open(accessory);
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Register a receiver of incoming JSON sections.
     */
    public void addSync(JsonSerializable json) {
        // Duplicates are allowed: a receiver added twice reads each matching section twice, and
        // removeSync takes out one occurrence per call.
        synchronized (lock) {
            sessionsList.add(json);
        }
    }

    public void removeSync(JsonSerializable json) {
        synchronized (lock) {
            sessionsList.remove(json);
        }
    }

    /**
     * Use JSON instances to send data.
     * @param obj JSONObject to be sent
     */
    public void sendJson(JSONObject obj) {
        // With no transport (before start or after stop) the object is dropped without error.
        if (this.transport != null) {
            this.transport.sendApplication(obj);
        }
    }

    @Override
    public void onAttached() {
        if (this.listener != null) {
            this.listener.onAttached();
        }
    }

    @Override
    public void onDetached() {
        if (this.listener != null) {
            this.listener.onDetached();
        }
    }

    @Override
    public void onError() {
        if (this.listener != null) {
            this.listener.onError();
        }
    }

    @Override
    public void onSessionStart(String manufacturer, String model, ByteTransport transport) {
        // The transport gets the byte channel before the listener hears of the session, so the
        // listener can send at once.
        if (this.transport != null) {
            this.transport.open(transport);
        }

        if (this.listener != null) {
            this.listener.onSessionStart(manufacturer, model, transport);
        }
    }

    @Override
    public void onClosed() {
        // Unlike stop(), the transport reference is kept, so a later session reopens the same
        // instance through onSessionStart.
        if (this.transport != null) {
            this.transport.stop();
        }

        if (this.listener != null) {
            this.listener.onClosed();
        }
    }

    @Override
    public void onTimeout() {
        if (this.transport != null) {
            this.transport.stop();
        }
        if (this.listener != null) {
            this.listener.onTimeout();
        }
    }

    @Override
    public void onIdle() {
        // Only a broadcast is sent here; listener is not told.
        this.context.sendBroadcast(new Intent("com.dornero.uvs.core.ACTION_USB_DISCONNECTED"));
    }

    @Override
    public void onData(byte[] data, int len, int ep) {
        Log.e("usb-con-helper2", "onUsbTransportMessage : DO NOTHING");
    }

    /**
     * Example: for {"a":{...},"b":1} with receivers tagged "a" and "c", only the "a" receiver gets
     * readJson, with the inner object. A JSONException, such as a tag whose value is not an
     * object, ends the loop for that message, so later receivers miss it.
     */
    private void dispatchJson(JSONObject json) {
        try {
            synchronized (lock) {
                for (JsonSerializable sync : sessionsList) {
                    if (json.has(sync.getTag())) {
                        JSONObject jsonObject = json.getJSONObject(sync.getTag());
                        sync.readJson(jsonObject);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("usb-con-helper2", "onUsbTransportMessage : invalid JSON string " + e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApplication(JSONObject json) {
        // offer on the unbounded queue returns at once, which keeps receiver code off the
        // transport thread.
        this.queue.offer(json);
    }

    public UsbServerPort openChannel(int id) throws IOException {
        // Null before start() and after stop().
        if (transport == null) {
            throw new IOException("transport was closed");
        }
        return transport.getSessionPacket(id);
    }

    /**
     * A single thread, so receivers see messages one at a time in arrival order.
     */
    private class Dispatcher extends Thread {
        private CountDownGate gate = new CountDownGate();

        public void startDispatch() {
            // Drops any message left over from before a restart.
            queue.clear();
            start();
            gate.await();
        }

        public void stopDispatch() {
            // The interrupt wakes take(), and join then waits for the loop to end. If the calling
            // thread is itself interrupted while joining, it returns without waiting.
            interrupt();
            try {
                join();
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void run() {
            gate.release();
            while (true) {
                try {
                    JSONObject json = queue.take();
                    // An interrupt that lands while dispatchJson runs stays pending unless
                    // receiver code clears it, and the next take() then throws and ends the loop.
                    dispatchJson(json);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
