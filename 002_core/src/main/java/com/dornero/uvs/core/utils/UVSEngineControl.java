/*
 * Starts, binds to and drives a service in this app's package that exposes IUVSEngine over Binder.
 * startEngine starts the service by component and then binds to it. The ServiceConnection callback
 * stores the engine proxy, sets connected and notifies the listeners, and a disconnect clears
 * both. Each engine call first checks that a proxy is held, and turns a RemoteException into a
 * logged error and a fallback result.
 */
package com.dornero.uvs.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.common.UVSEngineState;
import com.dornero.uvs.core.common.UVSScenarioState;
import com.dornero.uvs.core.logging.Logger;

public class UVSEngineControl {

	private IUVSEngine engine = null;

	/**
	 * True only from onServiceConnected until the next disconnect, unbind or stop; unlike
	 * isEngineReady, it never asks the engine.
	 */
	private boolean connected = false;

	/**
	 * Records that bindService succeeded, so that unbindEngine calls unbindService only for a live
	 * binding.
	 */
	private boolean bindRequested = false;

	private Context context = null;

	private Listener listener = null;

	private Listener secondaryListener = null;

	private ComponentName component;

	private int serviceId = 0;

	private int startFlags;

	private Intent startIntent = null;

	public interface Listener {
		public void onServerStarted();

		public void onConnected();
	}

	/**
	 * className is resolved inside the calling app's own package.
	 */
	public UVSEngineControl(Context context, String className) {
		this.context = context;
		this.component = new ComponentName(this.context.getPackageName(),
				className);
	}

	public void setListener(Listener listener) {
		Logger.verbose("UVSEngineControl", "setListener " + listener);
		this.listener = listener;
	}

	public boolean startEngine() {
		Logger.verbose("UVSEngineControl", "++ startEngine");

		// Both flags are reset before trying, so a failed attempt leaves the object reporting
		// unbound and disconnected.
		bindRequested = false;
		connected = false;

		Intent i = new Intent(IUVSEngine.class.getName());
		i.setComponent(component);

		if (context.startService(i) == null) {
			Logger.error("UVSEngineControl", "Starting service failed.");
			return false;
		}
		// With bind flags of 0 the service is not auto-created, so the bind depends on the
		// startService call above; if the bind fails, that started service is stopped again.
		if (!context.bindService(i, connection, 0)) {
			Logger.info("UVSEngineControl", "Binding service failed.");
			context.stopService(i);
			return false;
		}

		Logger.verbose("UVSEngineControl", "Go GO !!");
		bindRequested = true;
		Logger.verbose("UVSEngineControl", "-- startEngine");
		return true;
	}

	public boolean stopEngine() {

		Logger.verbose("UVSEngineControl", "++ stopEngine");
		// Unbinds before stopService. engine and connected are cleared here because
		// onServiceDisconnected is not called for an unbind the client asked for.
		unbindEngine();

		connected = false;
		engine = null;
		Intent i = new Intent(IUVSEngine.class.getName());
		i.setComponent(component);
		context.stopService(i);
		Logger.verbose("UVSEngineControl", "-- stopEngine");
		return true;
	}

	public boolean unbindEngine() {
		if (bindRequested) {
			Logger.verbose("UVSEngineControl", "unbind GG");
			context.unbindService(connection);
		}
		connected = false;
		bindRequested = false;
		return true;
	}

	public boolean isEngineReady() {
		boolean isReady = false;

		if (engine != null) {
			try {
				isReady = engine.isConnected();
			} catch (RemoteException e) {
				Log.e("UVSEngineControl", "isReady error");
			}
		}

		return isReady;
	}

	public boolean isBindRequested() {
		return this.bindRequested;
	}

	/**
	 * With no engine proxy this returns true and does nothing. Otherwise it forwards the values
	 * stored by setStartParams and asks whether videoPort is available. A false answer skips the
	 * listener, and onServerStarted fires only when notifyListener is set and a listener exists.
	 */
	public boolean startSourceAsServer(int videoPort, boolean notifyListener) {
		Logger.finest("UVSEngineControl", "++ startSourceAsServer");
		boolean result = true;
		if (engine != null) {
			try {
				engine.dispatchIntent(serviceId, startIntent, startFlags);
				result = engine.isAvailable(videoPort);
				if (!result) {
					Logger.error(
							"UVSEngineControl",
							"startSourceAsServer - UVSEngine::start fail!! (mode : "
									+ videoPort + ")");
					return result;
				}
				if (notifyListener) {
					if (listener != null) {
						listener.onServerStarted();
					} else {
						Logger.info("UVSEngineControl",
								"startSourceAsServer : NO main listener");
					}
				}
			} catch (RemoteException e) {
				result = false;
				Logger.error("UVSEngineControl", "startSourceAsServer error");
			}
		}
		Logger.finest("UVSEngineControl", "-- startSourceAsServer");
		return result;
	}

	public boolean startServer() {
		// Defaults to true, so it reports started when no proxy is held; a RemoteException gives
		// false.
		boolean isStart = true;

		if (engine != null) {
			try {
				isStart = engine.isRunning();
			} catch (RemoteException e) {
				isStart = false;
				Logger.error("UVSEngineControl", "startServer error");
			}
		}

		return isStart;
	}

	/**
	 * Returns null when no proxy is held or the call fails, so callers must handle null.
	 */
	public UVSEngineState getState() {
		UVSEngineState engineState = null;

		if (engine != null) {
			try {
				engineState = engine.getEngineState();
			} catch (RemoteException e) {
				Logger.error("UVSEngineControl", "getState error");
			}
		}

		return engineState;
	}

	public UVSScenarioState getScenarioState() {
		UVSScenarioState scenarioState = null;

		if (engine != null) {
			try {
				scenarioState = engine.getScenarioState();
			} catch (RemoteException e) {
				Logger.error("UVSEngineControl", "getScenarioState error");
			}
		}

		return scenarioState;
	}

	public void setScenarioState(UVSScenarioState scenarioState) {

		if (engine != null) {
			try {
				engine.setScenarioState(scenarioState);
			} catch (RemoteException e) {
				Logger.error("UVSEngineControl",
						"setScenariostate error");
			}
		}

	}

	public boolean isConnected() {
		return connected;
	}

	public void setStartParams(int serviceId, Intent i, int startFlags) {
		this.serviceId = serviceId;
		this.startIntent = i;
		this.startFlags = startFlags;
	}

	public Intent getStartIntent() {
		return startIntent;
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.verbose("UVSEngineControl", "connected to UVS engine");
			// Wraps the binder in a proxy; the main listener is notified before the secondary one.
			engine = IUVSEngine.Stub.asInterface(service);
			connected = true;

			if (listener != null) {
				listener.onConnected();
			} else {
				Log.e("UVSEngineControl", "NO listener");
			}
			if (secondaryListener != null)
				secondaryListener.onConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.fine("UVSEngineControl",
					"UVS Engine has unexpectedly disconnected");
			connected = false;
			engine = null;
		}
	};

}
