/*
 * Answers which orientation value an app's activity gets, using a background scan of installed
 * packages and a white list read from the assets. The constructor reads the white list and
 * registers for package broadcasts. startScan then fills mMaps on its own thread, lets white-list
 * entries replace scanned ones, and sets scanFinished. Until that flag is set, getOrientation asks
 * PackageManager on every call; after it is set, getOrientation reads mMaps. mMaps is shared by
 * the scan thread, the receiver and callers, and each access to it holds its monitor.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppOrientationManager
{
	Context context	=	null;
	private BroadcastReceiver	packageReceiver	= null;
	HashMap<String,	AppOrientationInfo> mMaps = new HashMap<String,	AppOrientationInfo>();
	HashMap<String, WhiteListEntry>	mWhiteList = new HashMap<String, WhiteListEntry>();
	/**
	 * Volatile, so the scan thread's last write is seen on other threads. It is set only after
	 * applyWhiteList, so a map read after it already holds the white-list overrides.
	 */
	private volatile boolean scanFinished =	false;

	public AppOrientationManager(Context c)
	{
		context	=	c;		
		loadWhiteList();		
		registerPackageReceiver();
	}
	
	/**
	 * Call once, after construction. The package list is fetched on the calling thread, and the
	 * per-package manifest reads run on the scan thread.
	 */
	public void startScan()
	{
		List<PackageInfo> list	=	context.getPackageManager().getInstalledPackages(0);
		
		scanThread	=	new AppScanThread();
		scanThread.setPackages(list);
		scanThread.start();

		return;		
	}
	
	AppScanThread scanThread	=	null;
	
	private class AppScanThread	extends	Thread
	{
		List<PackageInfo> packages;

		public void setPackages(List<PackageInfo> list)
		{
			packages	=	list;
		}

		@Override
		public void run() 
		{
			long tickCnt	=	System.currentTimeMillis();
			
			AppOrientationInfo info;
			
			for(PackageInfo p : packages)
			{
				// Checked once per package, so an interrupt from release stops the scan at the
				// next package. It then skips applyWhiteList and leaves scanFinished false.
				if(this.isInterrupted() ==	true)
				{
					return;
				}

				info =	new AppOrientationInfo(context, p.packageName);
				// Packages with no qualifying activity are not stored, so getOrientation later
				// gives -1 for them.
				if(info.hasOrientation())
				{		
					synchronized(mMaps)
					{
						mMaps.put(p.packageName, info);
					}
				}				
			}
		
			// Runs after every scanned entry is in, so a white-list entry replaces the scanned
			// entry for the same package.
			applyWhiteList();
			
			logDebug("mMapsize() = " + mMaps.size() + " tickcount = " + (System.currentTimeMillis() - tickCnt));
			
			scanFinished	=	true;
		}		
	}
	
	private void registerPackageReceiver()
	{
		packageReceiver =	new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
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
	
	private void unregisterPackageReceiver()
	{
		context.unregisterReceiver(packageReceiver);
	}
	
	private void refreshPackage(String packageName)
	{
		PackageManager manager =	context.getPackageManager();
		PackageInfo info;
		try {
			info =	manager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("OrientationInstallAppList", "NameNotFoundException");
			return;
		}

		AppOrientationInfo orientInfo =	new AppOrientationInfo(context, info.packageName);

		// The entry is added or replaced only when the new info has an
		// orientation. A package that lost all its orientations keeps its old entry.
		synchronized(mMaps)
		{
			if(orientInfo.hasOrientation())
			{
				mMaps.remove(info.packageName);
				mMaps.put(info.packageName, orientInfo);
			}
		}

	}

	/**
	 * Only ADDED and CHANGED lead to work. The package is rescanned, then the white list is
	 * reapplied so that a white-listed package gets its white-list entry back. REMOVED and
	 * REPLACED broadcasts change nothing.
	 */
	private void onPackageEvent(Intent intent) 
	{
		final String intentAction = intent.getAction();
		final String packageName = intent.getData().getSchemeSpecificPart();
		int event =	-1;
				
		final int EVENT_INSTALLED	=	0;
		final int EVENT_CHANGED	=	1;
		final int EVENT_REMOVED	=	2;

		if(	intentAction.equals(Intent.ACTION_PACKAGE_ADDED))
		{
			event	=	EVENT_INSTALLED;
		}
		else if(intentAction.equals(Intent.ACTION_PACKAGE_CHANGED))
		{
			event	=	EVENT_CHANGED;
		}
		else if(intentAction.equals(Intent.ACTION_PACKAGE_REMOVED))
		{
			event	=	EVENT_REMOVED;
		}
		
		if(event == EVENT_INSTALLED ||	event == EVENT_CHANGED )
		{
			refreshPackage(packageName);
			applyWhiteList();
		}
	}
	
	
	private void loadWhiteList()
	{
		InputStream stream;
		AssetManager assets = context.getAssets();
		BufferedReader reader;
		
		try {
			// Each line becomes one WhiteListEntry, decoded as EUC-KR. A missing asset leaves the
			// white list empty. Blank lines and lines that parse rejects are skipped, and a later
			// line for the same package replaces an earlier one.
			stream = assets.open("OrientationAppList/white_list.txt");
			reader	=	new BufferedReader(new InputStreamReader(stream, "euc-kr"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		try 
		{
			String aLine;
			
			while (	(aLine =	reader.readLine()) != null	)
			{
				if(aLine.length() > 0)
				{		
					WhiteListEntry	orientationEntry	=	WhiteListEntry.parse(aLine);
							
					if(orientationEntry != null)
					{
						mWhiteList.put(orientationEntry.getPackageName(), orientationEntry);
					}
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}	
		finally
		{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void applyWhiteList()
	{	
		AppOrientationInfo info;
		
		for(Map.Entry<String, WhiteListEntry> entry :	mWhiteList.entrySet())
		{
			String			key		=	entry.getKey();
			WhiteListEntry		value	=	entry.getValue();

			//mMaps에  있는 정보를 교체하면 될것이다.
			info =	new AppOrientationInfo(context);
			// A wildcard entry covers every activity; otherwise only the listed names get 2.
			// Either way the new info replaces the scanned entry, so scanned values for other
			// activities of that package are lost.
			if(value.isWildcard())
			{
				info.setAllActivities(true);				
				info.setOrientation(2);
				synchronized(mMaps)
				{
					mMaps.put(key, info);
				}
			}
			else
			{
				info.addActivities(value.getActivityNames(), 2);
				synchronized(mMaps)
				{
					mMaps.put(key, info);
				}
			}
		}		
	}

	/**
	 * Used before the scan ends. White-listed packages give 2 or -1. Others map
	 * ActivityInfo.screenOrientation to 2, 3 or -1, as the scan does.
	 */
	private int queryOrientation(String packageName, String activityName)
	{
		//white	list에 있는 경우 만
		WhiteListEntry entry =	mWhiteList.get(packageName);

		// A white-listed package is answered from the list alone, without reading its manifest.
		// For example, an entry listing one activity gives -1 for any other activity.
		if(entry != null)
		{
			if(entry.isWildcard())
				return	2;
			else	if(entry.hasActivity(activityName))
				return	2;
			else
				return	-1;			
		}

		if(packageName == null)
			return	-1;
		
		ComponentName componentName =	new ComponentName(packageName, activityName);

		int orientation;
		ActivityInfo pi;

		try {
			pi =	context.getPackageManager().getActivityInfo(componentName, PackageManager.MATCH_DEFAULT_ONLY);
			
			orientation	=	AppOrientationInfo.mapOrientation(pi.screenOrientation);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("OrientationInstallAppList", "CANNOT get package information : " + packageName);
			return	-1;
		}
		catch(Exception e)
		{
			Log.e("OrientationInstallAppList", "CANNOT retreive package information : " + packageName);
			return	-1;
		}
		
		return	orientation;		
	}
	
	/**
	 * Before the scan finishes, each call does a PackageManager lookup. After it finishes, the
	 * call is a map read, and a package without an entry gives -1.
	 */
	public int getOrientation(String packageName, String activityName)
	{
		AppOrientationInfo info;
		int result;
		
		if(scanFinished	== false)
		{
			result =	queryOrientation(packageName, activityName);
		}
		else
		{
			synchronized(mMaps)
			{
				info =	mMaps.get(packageName);
			}
			
			if(info != null)
				result	=	info.getOrientation(activityName);
			else
				result	=	-1;
		}

		return	result;
	}

	/**
	 * Joins the scan thread before clearing, so the scan adds nothing to mMaps after the clear
	 * below.
	 */
	public void release()
	{
		
		if(scanThread != null)
		{
			scanThread.interrupt();
			try {
				scanThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized(mMaps)
		{
			mMaps.clear();
		}
		unregisterPackageReceiver();
	}
	
	private void logDebug(String s)
	{
	}
}
