/*
 * Starts, binds to and stops a service in the app's own package that implements IUVSEngine, and
 * forwards calls to it. startEngine starts and binds the service; when the binding completes, the
 * ServiceConnection stores the engine, sets connected and notifies the listeners. Every remote
 * call checks engine for null and catches RemoteException, so calls before connection or after a
 * disconnect return null, false or a fixed default instead of throwing. setSourceParams stores
 * what startSourceAsServer later dispatches, so it has to be called first.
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
import com.dornero.uvs.core.log.CrashLogger;

public class UVSEngineControl {

	public interface EngineListener {
		public void onEngineConnected();
		public void onSourceStarted();
	}
	
	/**
	 * Set only in onServiceConnected and cleared by a disconnect or stopEngine.
	 */
	private IUVSEngine	engine = null;
	private boolean 	connected = false;
	/**
	 * True once bindService has accepted the binding; unbindEngine unbinds only while it is true.
	 */
	private boolean 	started = false;
	private Context 	context = null;
	private EngineListener	listener = null;
	private EngineListener serviceListener = null;

	private ComponentName	componentName;
	private int 	sourceId = 0;
	private Intent 	sourceIntent = null;
	private int 	extraFlags;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			CrashLogger.logVerbose("UVSEngineControl", "connected to UVS engine");
			engine = IUVSEngine.Stub.asInterface(binder);
			connected = true;

    		if (listener != null) {
    			listener.onEngineConnected();
    		} else {
    			Log.e("UVSEngineControl", "NO listener");
    		}

    		if (serviceListener != null) {
    			serviceListener.onEngineConnected();
    		}

    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		// The binding itself is kept, so the system may connect again later and call
    		// onServiceConnected once more; started stays true.
    		CrashLogger.logTrace("UVSEngineControl", "UVS Engine has unexpectedly disconnected");
			connected = false;
			engine = null;
		}
	};



	public UVSEngineControl(Context ctx, String serviceClz) {
		context = ctx;

		// The service class has to live in the same package as this context.
		componentName = new ComponentName(context.getPackageName(), serviceClz);
	}

	public void setListener(EngineListener l) {		
		CrashLogger.logVerbose("UVSEngineControl", "setListener " + l);		
		this.listener = l;
	}

	
	public boolean startEngine() {		
		CrashLogger.logVerbose("UVSEngineControl", "++ startEngine");		
		// Both flags are reset first so that a failed start leaves them false.
		started = false;
		connected = false;

		Intent intent = new Intent(IUVSEngine.class.getName());
		intent.setComponent(componentName);

		// startService returns null when no matching service is found.
		if(context.startService(intent) == null) {
			CrashLogger.logError("UVSEngineControl", "Starting service failed.");
			return false;
		}
		
		// Flags are 0, without BIND_AUTO_CREATE, so binding relies on the service started above;
		// if binding fails that service is stopped again.
		if(!context.bindService(intent, connection, 0)) {
			CrashLogger.logInfo("UVSEngineControl", "Binding service failed.");
			context.stopService(intent);
			return false;
		}
		

		
		CrashLogger.logVerbose("UVSEngineControl", "Go GO !!");
		// started means the binding was accepted, not that the engine is connected;
		// onEngineConnected arrives later.
		started = true;
		CrashLogger.logVerbose("UVSEngineControl", "-- startEngine");
		
		return true;
	}
	
	public boolean stopEngine() {		
		CrashLogger.logVerbose("UVSEngineControl", "++ stopEngine");		
		// Unbinding comes before stopService because a started service stops only when it is both
		// stopped and unbound.
		unbindEngine();
		connected = false;
		engine = null;

		Intent intent = new Intent(IUVSEngine.class.getName());
		intent.setComponent(componentName);
		
		context.stopService(intent);

		CrashLogger.logVerbose("UVSEngineControl", "-- stopEngine");

		return true;

	}

	public boolean unbindEngine() {
		// The guard avoids unbindService on a connection that is not bound, which throws
		// IllegalArgumentException.
		if (started) {
			CrashLogger.logVerbose("UVSEngineControl", "unbind GG");
			context.unbindService(connection);
		}

		connected = false;
		started = false;

		return true;

	}

	public boolean isReady() {		
		// This local hides the field; the result is true only when the engine reports a connected
		// sink.
		boolean connected = false;
				
		if (engine != null) {
			try {
				connected = engine.isSinkConnected();
			} catch (RemoteException e) {
				Log.e("UVSEngineControl", "isReady error");
			}
		}

		return connected;
	}
	
	public boolean isStarted() {
		return this.started;
	}



	/**
	 * Dispatches the stored source intent, then asks for a transition to mode; onSourceStarted
	 * fires only when callback is true and the transition succeeds. With no engine the result is
	 * true, and a RemoteException leaves it false.
	 */
	public boolean startSourceAsServer(int mode, boolean callback) {
		CrashLogger.logFatal("UVSEngineControl", "++ startSourceAsServer");
		boolean result = false;
		if (engine != null) {
			try {
				engine.dispatchIntent(sourceId, sourceIntent, extraFlags);
				result = engine.requestTransition(mode);
				if(result) {
					if (callback) {
						if(listener != null) {
							listener.onSourceStarted();
						} else {
							CrashLogger.logInfo("UVSEngineControl", "startSourceAsServer : NO main listener");
						}
					}
				} else {
					CrashLogger.logError("UVSEngineControl", "startSourceAsServer - UVSEngine::start fail!! (mode : " + mode + ")");
					return false;
				}
			} catch (RemoteException e) {
				CrashLogger.logError("UVSEngineControl", "startSourceAsServer error");
			}
		} else {
			result = true;
		}
		
		CrashLogger.logFatal("UVSEngineControl", "-- startSourceAsServer");

		return result;
	}

	public boolean startServer() {
		boolean result = false;
		
		if (engine != null) {
			try {
				result = engine.isActive();
			} catch (RemoteException e) {
				CrashLogger.logError("UVSEngineControl", "startServer error");
			}
		} else {
			// With no engine this reports success without asking anything.
			result = true;
		}
		
		return result;
	}

	
	public UVSEngineState getState() {
		UVSEngineState state = null;
		// Null when no engine is bound or the call fails.
		if (engine != null) {
			try {
				state = engine.getState();
			} catch (RemoteException e) {
				CrashLogger.logError("UVSEngineControl", "getState error");
			}
		}
		
		return state;
	}

	
	public UVSScenarioState	getScenarioState() {
		UVSScenarioState state = null;
		if (engine != null) {
			try {
				state = engine.getScenarioState();
			} catch (RemoteException e) {
				CrashLogger.logError("UVSEngineControl", "getScenarioState error");
			}
		}

		return state;
	}
	
	public void setScenarioState(UVSScenarioState currentScenarioState) {		
		if (engine != null) {
			try {
				engine.setScenarioState(currentScenarioState);
			} catch (RemoteException e) {
				CrashLogger.logError("UVSEngineControl", "setScenariostate error");
			}
		}

	}
	
	public boolean isConnected() {
		return connected;
	}

	public void setSourceParams(int screen, Intent intent, int flag) {
		sourceId = screen;
		sourceIntent = intent;
		extraFlags = flag;
	}

	public Intent getSourceIntent() {
		return sourceIntent;
	}


}
