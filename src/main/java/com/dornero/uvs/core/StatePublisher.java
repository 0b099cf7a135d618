/*
 * Keeps the last configuration and engine state and fans changes out to listeners on one Looper.
 * createInstance(looper) must run before getInstance(), which throws otherwise. Later
 * createInstance calls return the first instance and ignore their looper. The notify methods pack
 * values into a Message, and EventHandler stores them and calls each listener on the looper
 * thread. Adding a listener calls it at once with the stored values, so it sees the current state
 * without waiting for a change.
 */
package com.dornero.uvs.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dornero.uvs.core.common.UVSEngineState;
import com.dornero.uvs.core.sink.SinkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatePublisher {
	
	public static interface EngineStateListener {
		public void onEngineStateChanged(UVSEngineState.EngineEvent state, SinkInfo info);
	}
	public static interface ConfigListener {
		public void onConfigChanged(boolean connected, Map<String, String> properties);
	}
	
	
	private List<ConfigListener> configListeners= new ArrayList<ConfigListener>();
	private List<EngineStateListener> engineStateListeners= new ArrayList<StatePublisher.EngineStateListener>();
	private boolean connected=false;
	private Map<String, String> properties;
	private UVSEngineState.EngineEvent engineState=UVSEngineState.EngineEvent.UNKNOWN;
	private SinkInfo engineInfo=null;
	@SuppressWarnings("unused")
	private boolean ready=false;
	
	public synchronized void addConfigListener(ConfigListener listener) {
		// The new listener is called under this object's lock, before it joins the list, so it
		// gets the stored state first and then only later changes.
		listener.onConfigChanged(connected, properties);
		this.configListeners.add(listener);
	}
	
	public synchronized void removeConfigListener(ConfigListener listener) {
		this.configListeners.remove(listener);
	}
	
	public synchronized void addEngineStateListener(EngineStateListener listener) {
		listener.onEngineStateChanged(engineState, engineInfo);
		this.engineStateListeners.add(listener);
	}
	public synchronized void removeEngineStateListener(EngineStateListener listener) {
		this.engineStateListeners.remove(listener);
	}
	public SinkInfo getEngineInfo(){return engineInfo;}

	////
	private EventHandler handler;

	private static StatePublisher instance;

	public static StatePublisher getInstance() {
		if( instance==null ) throw new NullPointerException("call createInstance first!!");
		return instance;
	}

	public static StatePublisher createInstance(Looper looper) {
		if( instance==null ) instance= new StatePublisher(looper);
		return instance;
	}

	private StatePublisher(Looper looper) {
		handler= new EventHandler(looper);
	}


	public void notifyConfigChanged(boolean connected, Map properties) {
		final int WHAT_CONFIG= 2;
		Message message= handler.obtainMessage();
		message.what= WHAT_CONFIG;
		// Encoded as 1 or -1 so the handler can decode it with arg1>0.
		message.arg1= (connected) ? 1 : -1;
		message.obj= properties;
		handler.sendMessage(message);
	}

	public void notifyEngineStateChanged(UVSEngineState.EngineEvent state, SinkInfo info) {
		final int WHAT_ENGINE_STATE= 3;
		Message message= handler.obtainMessage();
		message.what= WHAT_ENGINE_STATE;
		// Only the state's code crosses the queue, and fromCode on the looper side turns it back
		// into an EngineEvent.
		message.arg1= state.getCode();
		message.obj= info;
		handler.sendMessage(message);
	}
	
	private class EventHandler extends Handler {

		private EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			final int WHAT_CONFIG= 2;
			final int WHAT_ENGINE_STATE= 3;

			int what= msg.what;
			Object obj= msg.obj;
			int arg1= msg.arg1;

			////
			if( what==WHAT_CONFIG ) {
				connected= arg1>0;
				properties= (Map<String, String>) obj;
				for( ConfigListener l : configListeners ) {
					l.onConfigChanged(connected, properties);
				}
			} else if( what==WHAT_ENGINE_STATE ) {
				// engineInfo is assigned before the loop, so a listener calling getEngineInfo()
				// during its callback already sees the new value.
				engineState= UVSEngineState.EngineEvent.fromCode(arg1);
				engineInfo= (SinkInfo)msg.obj;
				for( EngineStateListener l : engineStateListeners ) {
					l.onEngineStateChanged(engineState, engineInfo);
				}
			}

		}
	}
}
