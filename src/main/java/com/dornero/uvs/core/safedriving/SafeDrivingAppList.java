/*
 * Holds two package-name sets for the driving check. The allowed set is seeded with two system
 * packages and then the given whitelist. The popup set lists windows that may stay on top and is
 * fixed at construction. Lookups match the exact package name as a map key.
 */
package com.dornero.uvs.core.safedriving;

import android.util.Log;

import com.dornero.uvs.core.api.model.WhitelistPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SafeDrivingAppList {
	String TAG = "SafeDrivingAppList";
	
	String systemPackages[] = { 
			"android",
			"com.dornero.uvs.carlink" 
	};

	String popupPackages[] = {
			"com.lge.signboard",
			"com.lge.covertools",
			"com.sec.android.app.FlashBarService", "com.samsung.android.app.cocktailbarservice",
			"com.samsung.android.service.aircommand",
			"com.samsung.android.app.multiwindow"
			};
	

	HashMap<String, WhitelistEntry> allowedApps = new HashMap<>();
	HashMap<String, WhitelistEntry> popupApps = new HashMap<>();

	
	public SafeDrivingAppList(ArrayList<WhitelistPackage> whitelist) {
		
		// Defaults go in first, so a null or empty whitelist still leaves both sets filled. A
		// whitelist entry with a default name replaces the default entry.
		initLists();

		if (whitelist == null || whitelist.isEmpty()) return;
		
		for (WhitelistPackage entry : whitelist) {
			allowedApps.put(entry.getName(), new WhitelistEntry(entry));
		}
		
		Log.d(TAG, "Total Apps : " + allowedApps.size());
		Log.d(TAG, "Total Popup Apps : " + popupApps.size());
	}
	
	private void initLists() {
		addDefaultApps();
		addDefaultPopupApps();
	}

	private void addDefaultApps(){
		for (int i = 0; i < systemPackages.length; i++) {
			allowedApps.put(systemPackages[i], new WhitelistEntry(systemPackages[i]));
		}
	}

	private void addDefaultPopupApps(){
		for (int i = 0; i < popupPackages.length; i++) {
			popupApps.put(popupPackages[i], new WhitelistEntry(popupPackages[i]));
		}
	}
	
	public boolean isAllowed(String pkgname) {
		return allowedApps.containsKey(pkgname);
	}
	public boolean isPopupAllowed(String pkgname) {
		return popupApps.containsKey(pkgname);
	}

	/**
	 * Order follows the HashMap and is unspecified. Names come from each entry's package object,
	 * not from the map key.
	 */
	public ArrayList<String> getAppNames() {
		Iterator<String> applist = allowedApps.keySet().iterator();
		ArrayList<String> appNames = new ArrayList<>();
		while (applist.hasNext()) {
			String app = applist.next();
			appNames.add(allowedApps.get(app).whitelistPackage.name);
			
			Log.i("showAppList", "applist: " + allowedApps.get(app).whitelistPackage.name);
		}
		return appNames;
	}
	
}
