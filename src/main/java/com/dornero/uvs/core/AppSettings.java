package com.dornero.uvs.core;

/**
 * The user's options as the engine service last received them: privacy mode, the orientation lock
 * and automatic brightness.
 */
public class AppSettings {
	private static final AppSettings instance = new AppSettings();

	private boolean privacyMode = false;
	private int orientationLock = -1;
	private boolean autoBrightness = false;

	public static AppSettings getInstance() {
		return instance;
	}

	private AppSettings() {
	}

	public synchronized boolean isPrivacyMode() {
		return privacyMode;
	}

	public synchronized void setPrivacyMode(boolean on) {
		privacyMode = on;
	}

	public synchronized int getOrientationLock() {
		return orientationLock;
	}

	public synchronized void setOrientationLock(int orientation) {
		orientationLock = orientation;
	}

	public synchronized boolean isAutoBrightness() {
		return autoBrightness;
	}

	public synchronized void setBrightnessControl(boolean enabled) {
		autoBrightness = enabled;
	}
}
