package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.provider.Settings;

import com.dornero.uvs.core.remote.RemoteManager;

/**
 * Locking is delegated to the RemoteManager rotation service. Only ACCELEROMETER_ROTATION is saved
 * and restored locally, with 0 as the fallback when unset.
 */
public class RemoteRotationLock implements RotationLock {

	private int savedRotation = 0;
	private Context context;

	public RemoteRotationLock(Context context) {
		this.context = context;
	}

	@Override
	public void initialize() {
		// save current rotation status
		savedRotation = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);

		RemoteManager remoteManager = RemoteManager.getInstance();
		remoteManager.getRotationService().initialize();
	}

	@Override
	public void release() {
		RemoteManager remoteManager = RemoteManager.getInstance();
		remoteManager.getRotationService().release();

		// restore saved rotation status
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, savedRotation);
	}

	@Override
	public void setLock(int orientation) {
		RemoteManager remoteManager = RemoteManager.getInstance();
		remoteManager.getRotationService().setLock(orientation);
	}

}
