package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.provider.Settings;

import com.dornero.uvs.core.remote.RemoteEngineManager;

/**
 * Locking is delegated to the RemoteEngineManager controls. Only ACCELEROMETER_ROTATION is saved
 * and restored locally, with 0 as the fallback when unset.
 */
public class RemoteRotationLock implements RotationLock {

	private int savedRotation = 0;
	private Context context;

	public RemoteRotationLock(Context context) {
		this.context = context;
	}

	@Override
	public void init() {
		// save current rotation status
		savedRotation = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);

		RemoteEngineManager remoteManager = RemoteEngineManager.getInstance();
		remoteManager.getControls().open();
	}

	@Override
	public void release() {
		RemoteEngineManager remoteManager = RemoteEngineManager.getInstance();
		remoteManager.getControls().release();

		// restore saved rotation status
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, savedRotation);
	}

	@Override
	public void lockRotation(int orientation) {
		RemoteEngineManager remoteManager = RemoteEngineManager.getInstance();
		remoteManager.getControls().setLevel(orientation);
	}

}
