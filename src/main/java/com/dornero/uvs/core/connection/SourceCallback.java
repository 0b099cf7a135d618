package com.dornero.uvs.core.connection;

/**
 * Events of the source engine that the service acts on, such as the sink closing its navigation
 * app.
 */
public interface SourceCallback {
	public void onSourceEvent();
}
