package com.dornero.uvs.core.connection;

/**
 * Steps of a new sink's setup, in the order the source engine runs them: pre-initialize, info
 * updated, post-initialize.
 */
public interface SinkLifecycleListener {
	public void onSinkPreInitialize(DisplayTarget sinkTarget);

	public void onSinkInfoUpdated(DisplayTarget sinkTarget);

	public void onSinkPostInitialize(DisplayTarget sinkTarget);
}
