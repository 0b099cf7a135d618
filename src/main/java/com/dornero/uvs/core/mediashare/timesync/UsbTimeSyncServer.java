/*
 * Gives the same time-sync answer as the UDP server, but over a USB JSON command channel. start
 * records the base nanoTime and registers this object as the channel's callback; stop only removes
 * it. Each request passed to onRequest must carry numeric seq and req fields. These are echoed
 * back with res, the milliseconds since start, wrapped under the key that getName returns.
 */
package com.dornero.uvs.core.mediashare.timesync;

import android.util.Log;

import com.dornero.uvs.core.connection2.JsonCommandListener;
import com.dornero.uvs.core.transport.UsbConnectionHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbTimeSyncServer implements JsonCommandListener, SyncServer {

    private static String TAG = "UsbTimeSyncServer";

    private UsbConnectionHelper usbChannel = null;
    /**
     * getPort reports this value, but the USB transport never uses it.
     */
    private int port = 5910;
    private long startNanos;

    public UsbTimeSyncServer(UsbConnectionHelper usbChannel) {
        this.usbChannel = usbChannel;
    }

    @Override
    public void start(long startNanos) {
        Log.d(TAG, "start ++ (port : " +port+")");
        stop();

        // elapsedMillis measures from this value, so it must be a System.nanoTime() reading.
        this.startNanos = startNanos;

        usbChannel.setCallback(this);

        Log.d(TAG, "start --");
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop ++");

        usbChannel.removeCallback(this);

        Log.d(TAG, "stop --");
    }

    @Override
    public int getPort() {
        return port;
    }

    private long elapsedMillis() {
        return (System.nanoTime() - startNanos) / (1000 * 1000);
    }

    @Override
    public String getName() {
        return "TimeSync";
    }

    @Override
    public void onRequest(JSONObject request) {

        try {

            JSONObject response = new JSONObject();
            // getLong throws JSONException when seq or req is missing or not numeric, and then no
            // reply is sent.
            response.put("seq", request.getLong("seq"));
            response.put("req", request.getLong("req"));
            response.put("res", elapsedMillis());

            // The reply has the shape {"TimeSync":{"seq":…,"req":…,"res":…}}.
            JSONObject data = new JSONObject().put(getName(), response);

            usbChannel.send(data);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
