/*
 * Holds, for one package, the activities whose declared orientation maps to 2 or 3, keyed by
 * activity class name, or a flag that covers every activity. The package constructor fills the map
 * from the manifest through PackageManager. The context-only constructor leaves it empty for
 * addActivities or setAllActivities to fill. getOrientation and hasOrientation read the map and
 * the flag, and mapOrientation is shared with the manager's direct lookups.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

public class AppOrientationInfo {

	private Context context =	null;
	private int orientation	=	-1;
	private boolean	bAllActivities = false;
	
	/**
	 * Leaves the map empty, so hasOrientation is false until addActivities or setAllActivities is
	 * called.
	 */
	AppOrientationInfo(Context c)
	{
		context	=	c;
	}
	
	AppOrientationInfo(Context c, String strPackage)
	{
		context	=	c;
		loadActivities(strPackage);
	}
	
	/**
	 * If the lookup fails, the map stays empty. Activities that map to -1 are skipped, so only
	 * values 2 and 3 are stored.
	 */
	private void loadActivities(String packageName)
	{
		PackageInfo pi;
		
		try {
			pi =	context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);	
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("eng-org-appinfo", "CANNOT get package information : " + packageName);
			return;
		}
		catch(Exception e)
		{
			Log.e("eng-org-appinfo", "CANNOT retreive package information : " + packageName);
			return;
		}
	
			
		if(pi.activities == null)
			return;
		
		for(int i=0;i<pi.activities.length;i++)
		{
			int orientation	=	mapOrientation(pi.activities[i].screenOrientation);
		
			if(orientation == 2)
			{
				mMap.put(pi.activities[i].name, 2);
			}else if(orientation == 3)
			{				
				mMap.put(pi.activities[i].name, 3);
			}
		}
	}
	
	public void addActivities(String [] names, int orientation)
	{
		for(int i=0;i<names.length;i++)
		{
			mMap.put(names[i], orientation);
		}
	}
	
	@Override
	public String toString() 
	{
		StringBuilder builder;
		
		builder =	new StringBuilder();
		builder.append("OrientationInstallAppInfo=[");		
		builder.append("mMapSize() = ").append(this.mMap.size());
		
		if(bAllActivities)
		{
			builder.append("AllActivity mOrientation =").append(orientation);
		}
		else
		{
			builder =	appendMap(builder);
		}
		
		builder.append("]");
		
		return	builder.toString();
	}
	
	private StringBuilder appendMap(StringBuilder builder)
	{
		if(this.mMap.size() > 0)
		{
			for(String k : mMap.keySet())
			{
				builder.append("key = ").append(k);
				builder.append("orientation = ").append(mMap.get(k));
			}
		}
		
		return	builder;
	}

	public void setAllActivities(boolean	b)
	{
		bAllActivities = b;
	}

	public void setOrientation(int o)
	{
		this.orientation	=	o;
	}
	
	/**
	 * Portrait, sensor portrait and reverse portrait give 3. Sensor and full sensor give 2. Any
	 * other value, such as landscape or unspecified, gives -1.
	 */
	static int mapOrientation(int o)
	{
		if(o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		|| o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
		|| o == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT	)
		{
			return	3;
		}
		else if(o == ActivityInfo.SCREEN_ORIENTATION_SENSOR
		||	o == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
		{
			return	2;
		}
		return	-1;
	}
	
	/**
	 * With bAllActivities set, every name gives 2, whatever the orientation field holds; that
	 * field is only printed by toString. Otherwise a name missing from the map gives -1, and so
	 * does an empty map, which is also logged.
	 */
	public int getOrientation(String fullName)
	{
		if(bAllActivities)
			return	2;
		
		if(mMap.size() <= 0)
		{
			Log.e("eng-org-appinfo", "invalid map size");
			return	-1;
		}

		Integer val =	mMap.get(fullName);
		if(val != null)
			return	val.intValue();
		else
			return	-1;
	}

	public boolean	 hasOrientation()
	{
		return	mMap.size() > 0	|| bAllActivities;
	}

	HashMap<String, Integer> mMap = new HashMap<String, Integer>();
	

}
