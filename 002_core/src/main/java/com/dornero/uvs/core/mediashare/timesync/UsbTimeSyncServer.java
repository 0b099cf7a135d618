/*
 * Answers time sync requests over an AOA JSON channel: start registers this object as a handler
 * and stop unregisters it. Each request's seq and req come back with res, the milliseconds since
 * start, wrapped under the key TimeSync.
 */
package com.dornero.uvs.core.mediashare.timesync;

import com.dornero.uvs.core.connection.AoaHelper;
import com.dornero.uvs.core.connection.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbTimeSyncServer implements JsonSerializable, TimeSyncServer {

	private static String TAG = "UsbTimeSyncServer";
	private AoaHelper	channel = null;
	/**
	 * Only reported by getPort; no socket is opened.
	 */
	private int		port = 5910;
	private long	startNanos;
	
	public UsbTimeSyncServer(AoaHelper channel) {
		this.channel = channel;
	}

	@Override
	public void start(long startMilli) {
		android.util.Log.d(TAG, "start ++ (port : " + port + ")");
		stop();

		this.startNanos = startMilli;
		
		channel.registerHandler(this);
		
		android.util.Log.d(TAG,"start --");
	}
	
	@Override
	public void stop() {
		android.util.Log.d(TAG, "stop ++");
		channel.unregisterHandler(this);
		android.util.Log.d(TAG, "stop --");
	}

	@Override
	public int getPort() {
		return port;
	}

	private long elapsedMillis() {
		return (System.nanoTime() - startNanos) / 1000000;
	}

	@Override
	public String getTag() {
		return "TimeSync";
	}

	@Override
	public void readJson(JSONObject json) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("seq", json.getLong("seq"));
			obj.put("req", json.getLong("req"));
			obj.put("res", elapsedMillis());
			JSONObject stack = new JSONObject();
			stack.put(getTag(), obj);
			channel.sendJson(stack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
