/*
 * Holds one whitelist line: a package name and the activity class names that follow it. parse
 * splits the line on commas, and AppOrientationList uses isWildcard and containsActivity to decide
 * whether an activity of that package is matched.
 */
package com.dornero.uvs.core.control.rotation;

import android.util.Log;

public class AppOrientationEntry {
	private String packageName = null;
	private String[] activityNames = null;
	private String orientationName = null;
	private int activityCount = 0;
	
	private  AppOrientationEntry(String pkgName, String[] activities, int length) {	
		packageName = pkgName;
		activityNames = activities;
		activityCount = length;
	}
	
	public String getPackageName() {
		if( packageName == null) {
			Log.e("OrientationAppInfo", "GetPkey mPackageName is invalid");
			return null;
		}		
		return packageName;
	}
	
	public String[] getActivityNames() {
		// parse always builds at least one activity, so this null branch is reached only when
		// activityCount is zero or negative.
		if (activityCount <= 0) 
			return null;		
		return activityNames;
	}

	public boolean isWildcard() {
		// Only the first name is checked: "pkg,*,Main" counts as a wildcard, while "pkg,Main,*"
		// does not.
		return activityNames[0].compareTo("*") == 0; 
	}
	
	public boolean containsActivity(String className) {
		if (isWildcard() == false) {
			for (int i = 0; i < activityNames.length; i++) {
				if (activityNames[i].equals(className)) {
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	
	private StringBuilder appendActivity(StringBuilder builder, int i, String activityName) {
		builder.append(" ActivityName[" + i + "] = ").append(activityName);
		return builder;
	}
	
	@Override
	public String toString(){
		if( packageName == null || activityNames == null ){
			Log.e("OrientationAppInfo", "toString is invalid");
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("OrientationAppInfo=[");
		builder.append("Length = ").append(activityCount);
		builder.append("mPackageName = ").append(packageName);
		
		for(int i=0; i < activityCount; i++) {
			this.appendActivity(builder, i, activityNames[i]);
		}
		
		builder.append("mOrientationName = ").append(orientationName);
		return builder.append("]").toString();
	}
	
	
	public static AppOrientationEntry parse(String line) {
		String[] tokens = line.split(",");

		// String.split drops trailing empty tokens, so "pkg," yields a single token and is
		// rejected here, as is a line with no comma at all.
		if (tokens.length < 2) {
			Log.e("OrientationAppInfo", "ParseLine invalid");
			return null;
		}

		String packageName = tokens[0];
		String[] activities = new String[tokens.length-1];
		for(int i=0; i < activities.length; i++) {
			activities[i]= tokens[i+1];
		}
		
		return new  AppOrientationEntry(packageName, activities, activities.length);
	}
}
