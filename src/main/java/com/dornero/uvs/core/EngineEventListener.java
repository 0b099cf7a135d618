package com.dornero.uvs.core;

import com.dornero.uvs.core.connection.DisplayTarget;

/**
 * What the engine service tells the app about itself and its sinks.
 */
public interface EngineEventListener {
	public void onEngineStart(CallEventListener callEventListener);

	public void onEngineStop();

	public void onSinkStateChanged(int state);

	public void onSinkStop();

	public void onSinkConnected(DisplayTarget target);

	public void onSinkIdle(DisplayTarget target);

	public void onSinkReady();

	public void onSinkPaused();

	public void onSinkLost();
}
