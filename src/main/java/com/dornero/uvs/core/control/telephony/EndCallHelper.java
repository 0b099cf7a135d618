/*
 * Ends the current phone call by calling TelephonyManager's non-public getITelephony through
 * reflection and then invoking endCall on the object it returns.
 */
package com.dornero.uvs.core.control.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EndCallHelper {

	Object telephonyService;
	Method endCallMethod;

	/**
	 * Any failure is printed and leaves endCallMethod null, which endCall then reports as false.
	 */
	public EndCallHelper(Context context)
	{
		if (telephonyService == null) {

			try {
				TelephonyManager tm 	=	(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				Class telephonyClass 	=	Class.forName(tm.getClass().getName());
				Method mt		=	telephonyClass.getDeclaredMethod("getITelephony");
				Class telephonyInterface;

				mt.setAccessible(true);

				telephonyService =	mt.invoke(tm);

				telephonyInterface =	Class.forName(telephonyService.getClass().getName());
				endCallMethod =	telephonyInterface.getDeclaredMethod("endCall");

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A result of true means only that the reflective invoke did not throw. A failure inside the
	 * call itself arrives as an InvocationTargetException and gives false.
	 */
	public boolean endCall()
	{
		boolean result =	false;

		if(endCallMethod == null)
		{
			Log.e("Telephony", "endCall is null");
			return	result;
		}

		try {
			endCallMethod.invoke(telephonyService);
			result	=	true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return	result;
	}
}
