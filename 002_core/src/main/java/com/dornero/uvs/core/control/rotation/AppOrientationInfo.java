/*
 * Records which activities of one package request a given orientation code, keyed by activity
 * class name. The package constructor reads each activity's declared screenOrientation through
 * PackageManager, turns it into a code with mapOrientation and stores only codes 2 and 3. The
 * context-only constructor starts empty and is filled through putKeys or the all-activities flag
 * instead. getOrientation then answers per class name, and hasEntries tells callers whether the
 * object is worth keeping.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

public class AppOrientationInfo {

	private Context context = null;

	private int orientation = -1;
	private boolean allActivities = false;

	/**
	 * Activity class name to orientation code; loadPackage puts only 2 and 3, while putKeys stores
	 * whatever value it is given.
	 */
	HashMap<String, Integer> orientationMap;

	AppOrientationInfo(Context mContext) {
		this.context = mContext;
		this.orientationMap = new HashMap<String, Integer>();
	}

	AppOrientationInfo(Context mContext, String packageName) {
		this.context = mContext;

		this.orientationMap = new HashMap<String, Integer>();
		loadPackage(packageName);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder = builder.append("OrientationInstallAppInfo=[");
		builder = builder.append("mMapSize() = ").append(orientationMap.size());

		if (allActivities) {
			builder = builder.append("AllActivity mOrientation =").append(orientation);
		} else {
			builder = appendEntries(builder);
		}

		return builder.append("]").toString();
	}

	private StringBuilder appendEntries(StringBuilder builder) {
		if (orientationMap.size() > 0) {
			for (String key : orientationMap.keySet()) {
				builder = builder.append("key = ").append(key);
				builder = builder.append("orientation = ").append(orientationMap.get(key));
			}
		}
		return builder;
	}

	private void loadPackage(String packageName) {		
		PackageManager packageManager = this.context.getPackageManager();
		int result = 0;
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			// On a missing or unreadable package the map stays empty, so hasEntries returns false
			// and the scan does not keep this object.
			Log.e("eng-org-appinfo", "CANNOT get package information : " + packageName);
			return;
		} catch (Exception e) {
			Log.e("eng-org-appinfo", "CANNOT retreive package information : " + packageName);
			return;
		}

		ActivityInfo[] pActivities = pkgInfo.activities;

		if (pActivities != null) {
			for (int i = 0; i < pActivities.length; i++) {
				result = mapOrientation(pActivities[i].screenOrientation);
				if(result == 2){
					orientationMap.put(pActivities[i].name, 2);
				}
				else if(result == 3){
					orientationMap.put(pActivities[i].name, 3);
				}
			}
		}
	}

	public void putKeys(String[] keys, int orientation) {
		for (int i = 0; i < keys.length; i++) {
			orientationMap.put(keys[i], orientation);
		}
	}

	static int mapOrientation(int value) {
		int result = -1;

		switch (value) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			result = 3;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			result = 2;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			result = 3;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			result = 3;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
			result = 2;
			break;
		}

		return result;
	}

	public void setAllActivities(boolean value) {
		allActivities = value;
	}

	public void setOrientation(int value) {
		orientation = value;
	}

	public int getOrientation(String className) {
		int result = -1;
		// In all-activities mode the answer is 2 for every class name; the orientation field set
		// beside the flag is read only by toString.
		if (allActivities) {
			result = 2;
		} else {
			if (orientationMap.size() <= 0) {
				Log.e("eng-org-appinfo", "invalid map size");
				result = -1;
			} else {
				Integer value = orientationMap.get(className);
				if (value != null) {
					result = value.intValue();
				} else {
					result = -1;
				}
			}
		}
		return result;
	}
	
	public boolean hasEntries() {
		return orientationMap.size() > 0 || allActivities == true;
	}
}
