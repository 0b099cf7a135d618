package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.MediaControl.MediaCommand;

/**
 * What the source engine reports to the service that owns it: sinks coming and going, and the
 * requests and events that sinks send.
 */
public interface SinkEventListener {
	public void onEngineSinkConnectFail(int sinkCount);

	public void onSinkConnected(DisplayTarget sinkTarget);

	public void onSinkReconnected(DisplayTarget sinkTarget, int sinkCount);

	public void onSinkDisconnected(DisplayTarget sinkTarget);

	public void onSinkStop();

	public void onSinkReady();

	public void onSinkPaused(MediaCommand cmd);

	public void onSinkLost();

	public void onSinkRequestVideoPeriodicUpdate(boolean enabled);

	public void onSafeDrivingSettingChanged(boolean setting);

	public void onSafeDrivingStateChanged(boolean state);

	public void onHotspotEnabledChanged(boolean enable);

	public void onRemoteEvent(String action, int offset);
}
