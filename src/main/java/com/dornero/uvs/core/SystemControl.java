/*
 * Process-wide singleton that, once init(context) has built an EndCallHelper, asks it to end the
 * current call through isTelephonyReady().
 */
package com.dornero.uvs.core;

import android.content.Context;
import android.util.Log;

import com.dornero.uvs.core.control.telephony.EndCallHelper;

public class SystemControl {

	private static SystemControl instance = new SystemControl();

	public static SystemControl getInstance() {
		return instance;
	}

	private Context context;

	private SystemControl() {

	}

	public void init(Context context) {
		this.context = context;
		
		// Each init call replaces the helper with one built on the new context.
		this.telephony = new EndCallHelper(context);
	}

	///////////////////////////////////
	//// Telephony management
	private EndCallHelper telephony;

	// ends the current call; false when init() was not called
	public boolean isTelephonyReady() {
		if( telephony==null ) {
			Log.e("SystemControl", "Telephony is null");
			return false;
		}
		
		return telephony.endCall();
	}
}
