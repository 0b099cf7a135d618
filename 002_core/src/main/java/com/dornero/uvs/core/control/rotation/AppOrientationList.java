/*
 * Answers, for a package and activity class, which orientation code applies, combining a whitelist
 * read from the app's assets with the orientations installed packages declare. The constructor
 * loads the whitelist and registers for package broadcasts; startScan then reads every installed
 * package on a background thread into installedApps and overlays the whitelist with buildAppMap.
 * Until that thread sets scanComplete, getOrientation queries PackageManager for each call;
 * afterwards it reads only the cached map. installedApps is shared by the scan thread, the
 * broadcast receiver and callers, so each access to it locks this instance.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppOrientationList {
	Context context = null;

	private BroadcastReceiver packageReceiver = null;
	HashMap<String, AppOrientationInfo> installedApps = null;
	HashMap<String, AppOrientationEntry> whiteList = null;

	/**
	 * Volatile because the scan thread writes it and getOrientation reads it on other threads; it
	 * is set after buildAppMap, so the cached path starts with whitelist entries in place.
	 */
	private volatile boolean scanComplete = false;

	public AppOrientationList(Context context) {
		this.context = context;
		this.installedApps = new HashMap<String, AppOrientationInfo>();
		this.whiteList = new HashMap<String, AppOrientationEntry>();
		
		loadWhiteList();
		registerReceiver();
	}

	public void startScan() {
		PackageManager packageManager = this.context.getPackageManager();
		// The package list is fetched on the calling thread; only the per-package activity lookups
		// run on the scan thread.
		List<PackageInfo> packageList = packageManager.getInstalledPackages(0);

		scanThread = new PackageScanThread();
		scanThread.setPackages(packageList);
		scanThread.start();
	}

	private class PackageScanThread extends Thread {
		List<PackageInfo> packages;

		public PackageScanThread() {
		}

		public void setPackages(List<PackageInfo> packages) {
			this.packages = packages;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			for (PackageInfo pkginfo : packages) {			
				// Interruption is checked once per package, so release waits at most for the
				// package being loaded, and an interrupted scan skips buildAppMap and leaves
				// scanComplete false.
				if (this.isInterrupted()) {
					return;
				}
				
				AppOrientationInfo orientInfo = new AppOrientationInfo(
						context, pkginfo.packageName);
				
				if (orientInfo.hasEntries()) {
					synchronized (AppOrientationList.this) {
						installedApps.put(pkginfo.packageName, orientInfo);
					}
				}
			}

			buildAppMap();
			
			log("mMapsize() = " + installedApps.size() + " tickcount = "
					+ (System.currentTimeMillis() - start));

			scanComplete = true;
		}
	}

	PackageScanThread scanThread = null;

	// debug logging is disabled
	private void log(String msg) {
	}

	private void registerReceiver() {
		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onPackageEvent(intent);
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		context.registerReceiver(packageReceiver, filter);
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(packageReceiver);
	}

	private void loadPackage(String packageName) {
		PackageManager packageManager = this.context.getPackageManager();

		PackageInfo pkgInfo = null;
		try {
			// This lookup only checks that the package exists; the AppOrientationInfo constructor
			// fetches it again with its activities.
			pkgInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("OrientationInstallAppList", "NameNotFoundException");
			return;
		}

		AppOrientationInfo info = new AppOrientationInfo(context,
				pkgInfo.packageName);

		// Stores a package with entries, replacing any entry already in the map.
		if (info.hasEntries()) {
			synchronized (this) {
				installedApps.put(pkgInfo.packageName, info);
			}
		}
	}

	/*
	 * package add, modify etc... event handler
	 */
	private void onPackageEvent(Intent intent) {
		String action = intent.getAction();
		// the package name is carried in the "package:" data uri
		Uri data = intent.getData();
		String packageName = data != null ? data.getSchemeSpecificPart() : null;

		// For "package:com.example.app" the name is "com.example.app". buildAppMap runs after the
		// reload so a whitelisted package keeps its whitelist entry rather than the scanned one;
		// removed and replaced packages take no action, so their entries stay in installedApps.
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			loadPackage(packageName);
			
			buildAppMap();
		} else 	if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// do nothing...
		} else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
			loadPackage(packageName);
			
			buildAppMap();
		} else {
			// do nothing...
		}
	}

	/* build whilte list */
	private void loadWhiteList() {
		AppOrientationEntry entry = null;

		AssetManager asset = context.getAssets();
		InputStream ins = null;
		try {

			// Each non-empty line, read as EUC-KR, becomes one entry such as "pkg,*" or
			// "pkg,MainActivity,OtherActivity"; a later line for the same package replaces an
			// earlier one.
			ins = asset.open("OrientationAppList/white_list.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(ins,
					"euc-kr"));

			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) {
					entry = AppOrientationEntry.parse(line);
					if (entry != null) {
						whiteList.put(entry.getPackageName(), entry);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void buildAppMap() {
		for (Map.Entry<String, AppOrientationEntry> entry : whiteList.entrySet()) {
			String key = entry.getKey();
			AppOrientationEntry value = entry.getValue();

			AppOrientationInfo info = new AppOrientationInfo(context);
			// Whitelist entries replace any scanned info for the same package, so a whitelisted
			// package reports 2 for its listed activities and -1 for all others.
			if (value.isWildcard()) {
				info.setAllActivities(true);
				info.setOrientation(2);
				this.installedApps.put(key, info);

				continue;
			}

			info.putKeys(value.getActivityNames(), 2);
			this.installedApps.put(key, info);
		}
	}

	/**
	 * Whitelist hits give 2 and misses give -1. Other packages map screenOrientation to 2, 3 or -1,
	 * as the scan does.
	 */
	private int queryOrientation(String packageName, String className) {
		int result = -1;

		AppOrientationEntry entry = this.whiteList.get(packageName);
		if (entry != null) {
			if (entry.isWildcard() == true) {
				result = 2;
			} else {
				if (entry.containsActivity(className)) {
					result = 2;
				} else {
					result = -1;
				}
			}
		} else {
			if( packageName != null  ){		   
				ComponentName cn = new ComponentName(packageName, className);				
				
				try {
					// Any exception, including one for an unknown class name, leaves the result at
					// -1.
					result = AppOrientationInfo.mapOrientation(context.getPackageManager().getActivityInfo(cn, PackageManager.MATCH_DEFAULT_ONLY).screenOrientation);
				}
				catch ( PackageManager.NameNotFoundException e ) {
					Log.e("OrientationInstallAppList", "CANNOT get package information : " + packageName);
				}
				catch ( Exception e ) {
					Log.e("OrientationInstallAppList", "CANNOT retreive package information : " + packageName);
				}
			}
		}
		return result;
	}

	public int getOrientation(String packageName, String className) {
		int result = -1;

		if (!scanComplete) {
			result = queryOrientation(packageName, className);
		} else {
			AppOrientationInfo info;
			synchronized (this) {
				// A package neither scanned with entries nor whitelisted gives -1 here, with no
				// fallback to a live query.
				info = this.installedApps.get(packageName);
			}
			if (info != null) {
				result = info.getOrientation(className);
			} else {
				result = -1;
			}
		}

		return result;
	}

	public void release() {
		// The scan thread is stopped before the clear so it cannot add entries afterwards.
		if (scanThread != null) {
			scanThread.interrupt();
			try {
				scanThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized (this) {
			this.installedApps.clear();
		}

		unregisterReceiver();
	}
}
