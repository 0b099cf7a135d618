/*
 * Ends the current phone call by reaching the telephony service's endCall method through
 * reflection. The constructor gets that service object from TelephonyManager's hidden
 * getITelephony and looks up endCall on its runtime class; endCall then invokes it.
 */
package com.dornero.uvs.core.control.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelephonyCallEnder {
	// end call.
	Method endCallMethod;
	Object telephonyService;

	public TelephonyCallEnder(Context context) {
		if (telephonyService == null) {
			try {
				// get the TelephonyManager class object
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE); 
				 
				// invoke getITelephony method to get the ITelephony object
				Method miTelephony = Class.forName(tm.getClass().getName())
						.getDeclaredMethod("getITelephony"); 
				miTelephony.setAccessible(true); 
				telephonyService = miTelephony.invoke(tm);

				// get the methods from the telephonyService
				endCallMethod = Class.forName(
						telephonyService.getClass().getName()).getDeclaredMethod(
						"endCall");
			} catch (Exception e) {
				// Any failure leaves endCallMethod null, so endCall logs and returns false instead
				// of throwing.
				e.printStackTrace();
			}
		}
	}

	public boolean endCall() {
		boolean result = false;
		if (endCallMethod == null) {
			Log.e("Telephony", "endCall is null");
		} else {
			try {
				// end the call
				endCallMethod.invoke(telephonyService);
				// True means only that the invocation did not throw; the invoked method's own
				// return value is not read.
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
