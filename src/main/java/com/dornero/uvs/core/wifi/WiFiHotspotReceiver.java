/*
 * Listens for the system hotspot state broadcast and reduces each access point state to enabled or
 * disabled for a HotspotListener. register adds the receiver to the context only once, and
 * onReceive then calls the listener for each broadcast that carries a known state.
 */
package com.dornero.uvs.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class WiFiHotspotReceiver extends BroadcastReceiver 
{

	public static interface HotspotListener 
	{
		public void onHotspotStateChanged(boolean enabled);
	}

	private Context context = null;
	/**
	 * Guards register against adding the same receiver twice.
	 */
	boolean registered = false;
	private HotspotListener listener = null;

	public WiFiHotspotReceiver(Context context, HotspotListener l) 
	{
		this.context = context;
		this.listener = l;
	}

	/**
	 * Registers this receiver for hotspot state changes, once.
	 */
	public void register() 
	{
		if (this.registered) 
		{
			return;
		}		
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		this.context.registerReceiver(this, intentFilter);
		this.registered = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();

		if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))
		{
			// -2 stands for a missing extra; it, and any state not listed below, produces no
			// callback.
			int extraWifiState = intent.getIntExtra("wifi_state", -2);
			
			// access point states: 10 disabling, 11 disabled, 13 enabled, 14 failed
			switch(extraWifiState)
			{
				case 10:
				case 11:
				case 14:
				
					listener.onHotspotStateChanged(false);
					break;
					
				case 13:
				
					listener.onHotspotStateChanged(true);
					break;

			}
		}	

		return;
	}
}
