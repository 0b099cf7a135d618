/*
 * Locks rotation by writing the system ACCELEROMETER_ROTATION and USER_ROTATION settings, saving
 * both in init and writing them back in release. Writing system settings needs the WRITE_SETTINGS
 * permission, so each method catches SecurityException and prints it instead of failing the
 * caller.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.provider.Settings;

public class SettingsRotationLock implements RotationLock {

	private int accelerometerSetting = 0;
	private int userRotationSetting = 0;
	private Context context;

	public SettingsRotationLock(Context context) {
		this.context = context;
	}

	@Override
	public void init() {
		// If reading fails, the saved values stay 0, so a later release turns auto-rotate off and
		// sets USER_ROTATION to 0.
		try {
			// save current rotation status
			accelerometerSetting = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);

			// save current rotation status
			userRotationSetting = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.USER_ROTATION, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		try {
			// restore saved rotation status
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION,
					accelerometerSetting);

			// restore saved rotation status
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.USER_ROTATION, userRotationSetting);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void lockRotation(int orientation) {
		try {
			// 2 fixes USER_ROTATION at 1 and 1 fixes it at 0, both with auto-rotate off; anything
			// else, such as 0 or -1, turns auto-rotate on and resets USER_ROTATION to 0.
			if (orientation == 2) {
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.USER_ROTATION, 1);
			} else if (orientation == 1) {
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0);
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.USER_ROTATION, 0);
			} else {
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 1);
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.USER_ROTATION, 0);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

}
