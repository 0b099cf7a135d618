/*
 * Parses and holds one white-list line: a package name followed by activity names, or by "*" to
 * cover every activity. AppOrientationManager keys entries by package and reads them through
 * isWildcard, hasActivity and getActivityNames.
 */
package com.dornero.uvs.core.control.rotation;

import android.util.Log;

public class WhiteListEntry
{
	private WhiteListEntry(String packageName, String[] activityNames, int count) {
		mPackageName = packageName;
		mActivityNames = activityNames;
		mCount = count;
	}

	private String mPackageName = null;
	private String[] mActivityNames = null;
	private String mOrientationName = null;
	private int mCount = 0;

	/**
	 * "com.example.app,.Main,.Detail" gives two names, and "com.example.app,*" gives a wildcard. A
	 * line without a comma, or "com.example.app," whose trailing empty field split drops, has one
	 * segment and gives null. Spaces around commas stay in the names.
	 */
	static public WhiteListEntry parse(String line)
	{
		String[] segments;
		String packageName;
		String[] activities = null;
		String activityName;
		int count = 0;
		
		segments =	line.split(",");

		if(segments.length < 2)
		{
			Log.e("OrientationAppInfo", "ParseLine invalid");
			return	null;
		}

		packageName = segments[0];
		count	=	segments.length - 1;
		activities	=	new String[count];
		
		for(int i = 0; i < count; i++)
		{
			activityName =	segments[i+1];
			activities[i] =	activityName;
		}

		return new WhiteListEntry(packageName, activities, count);
	}	

	@Override
	public String toString()
	{
		if(mPackageName != null && mActivityNames != null)
		{
			StringBuilder builder = new StringBuilder();

			builder.append("OrientationAppInfo=[");
			builder.append("Length = ").append(mCount);
			builder.append("mPackageName = ").append(mPackageName);

			for(int i = 0; i < mCount; i++)
			{
				builder = appendActivity(builder, i, mActivityNames[i]);
			}

			builder.append("mOrientationName = ").append(mOrientationName).append("]");
			return	builder.toString();
		}
		else
		{			
			Log.e("OrientationAppInfo", "toString is invalid");
			return	null;
		}
	}

	public String getPackageName()
	{
		if(mPackageName == null)
		{
			Log.e("OrientationAppInfo", "GetPkey mPackageName is invalid");
			return null;
		}
		else
		{
			return mPackageName;
		}
	}

	private StringBuilder appendActivity(StringBuilder builder, int pos, String entry)
	{
		String prefix = " ActivityName[" + pos + "] = ";
		builder.append(prefix).append(entry);
		return builder;
	}

	/**
	 * Matching is exact, case-sensitive string equality. A wildcard entry matches any name,
	 * including null.
	 */
	public boolean hasActivity(String activityName)
	{
		if(isWildcard())
			return true;
		for(int i=0;i<mActivityNames.length;i++)
		{
			if(mActivityNames[i].equals(activityName))
			{
				return true;
			}
		}

		return	false;
	}

	/**
	 * Only the first name is checked, so a "*" later in the list is treated as an ordinary name.
	 * parse guarantees there is at least one name.
	 */
	public boolean isWildcard()
	{
		if(mActivityNames[0].compareTo("*") == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Returns the entry's own array, not a copy. Parsed entries always have a count of at least 1,
	 * so they never return null.
	 */
	public String[] getActivityNames()
	{
		if(mCount <= 0)
		{
			return null;
		}
		else
		{
			return mActivityNames;
		}
	}

}
