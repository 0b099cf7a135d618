/*
 * Reads and switches the device hotspot through hidden WifiManager and ConnectivityManager methods
 * found by reflection. isApEnabled looks up and caches four WifiManager methods on every call, and
 * getApConfig and setApEnabledInternal depend on it having run first. Below Oreo, enabling turns
 * Wi-Fi off and a background thread turns the AP on once Wi-Fi is disabled; disabling restores
 * Wi-Fi if this object turned it off. From Oreo on, tethering is started or stopped through
 * ConnectivityManager with a generated callback object. Reflection errors are logged and returned
 * as false or as a partly filled HotspotInfo.
 */
package com.dornero.uvs.core.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dornero.uvs.core.utils.AndroidVersions;
import com.dornero.uvs.core.utils.SystemInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiApController {
	private Context context = null;
	WifiManager wm = null;
	Method[] wmMethods = null;
	Method wmSetWifiApEnabled = null;
	Method wmGetWifiApConfiguration = null;
	Method wmGetWifiApState = null;
	Method wmSetWifiApConfiguration = null;
	/**
	 * Set only when enabling turned Wi-Fi off and cleared when disabling turns it back on; it
	 * lives in this instance only.
	 */
	private boolean wasWifiEnabled = false;

	public WifiApController(Context appContext) {
		context = appContext;
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		//find and store reflected methods
		wmMethods = wm.getClass().getDeclaredMethods();
	}
	
	/**
	 * Check the state of the AP.
	 * @return true if AP is enabling or enabled, false otherwise.
	 */
	public boolean isApEnabled() {
        // Find the hidden AP methods in WifiManager class
        boolean isWifiApEnabled = false;

        if (wm == null) {
          return isWifiApEnabled;
        }
        if (wmMethods != null) {
            for (Method method : wmMethods) {
                if (method.getName().equals("setWifiApEnabled")) {
                    wmSetWifiApEnabled = method;
                } else if (method.getName().equals("getWifiApConfiguration")) {
                    wmGetWifiApConfiguration = method;
                } else if (method.getName().equals("getWifiApState")) {
                  wmGetWifiApState = method;
                }
                else if (method.getName().equals("setWifiApConfiguration")) {
                   wmSetWifiApConfiguration = method;
                }
            }
        }

        // All four methods must be found, although only getWifiApState is called here; if any one
        // is missing, the AP counts as off.
        if (wmSetWifiApEnabled == null || wmGetWifiApConfiguration == null || wmGetWifiApState == null || wmSetWifiApConfiguration == null) {
            Log.e("hotspot-control", "Some of mobile ap functions are net retrieved!!");
            return false;
        }

        // check the current wifi ap state
        try {
            int tmp = ((Integer) wmGetWifiApState.invoke(wm)).intValue();
			// Only states 12 and 13 count as on; any other value, or a failed invoke, leaves the
			// result false.
			if (tmp == 12 ||
                    tmp == 13) {
                isWifiApEnabled = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return isWifiApEnabled;
	}

	private String getSecurityType(WifiConfiguration wifiConfiguration) {
		String securityType = null;

		// Checked in this order, so a configuration that allows several schemes reports the first
		// match. If none matches, the result is null, except on three listed device models where
		// key management bit 6 is read as WPA2_PSK.
		if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
			securityType = "NONE";
		} else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			securityType = "WPA_PSK";
		} else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK)) {
			securityType = "WPA2_PSK";
		} else {
			Log.e("hotspot-control", "Unknown ecryption type - " + wifiConfiguration);
			if (Build.MODEL.contains("LG-F240") || Build.MODEL.contains("TG-L800S") || Build.MODEL.contains("HW-SCL-L32")) {
				if(wifiConfiguration.allowedKeyManagement.get(6)){
					securityType = "WPA2_PSK";
				}
			}
		}

		return securityType;
	}
	
	/**
	 * Get the state of AP and the configuration associated.
	 * @return current hotspot info
	 */
	public HotspotInfo getApConfig() {
		HotspotInfo hotspotInfo = new HotspotInfo();

        if (isApEnabled()) {
			hotspotInfo.setEnabled(true);
        } else {
        	hotspotInfo.setEnabled(false);
        }

        // Retrieve configuration
        WifiConfiguration wifiConfig;
        try {
            // Only isApEnabled, called just above, sets this method; if it is missing or returns
            // null, only the enabled flag is filled in.
            wifiConfig = wmGetWifiApConfiguration == null ? null : (WifiConfiguration) wmGetWifiApConfiguration.invoke(wm);
            if (wifiConfig == null) {
                return hotspotInfo;
            }
            hotspotInfo.setSsid(wifiConfig.SSID);
            hotspotInfo.setPassword(wifiConfig.preSharedKey);
            hotspotInfo.setSecurityType(getSecurityType(wifiConfig));
            hotspotInfo.setMac(SystemInfo.getMacAddress());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        return hotspotInfo;
    }

    private boolean setApEnabledInternal(final boolean enabled) {
		// Enabling reports true once the background thread starts, not once the AP is up; the
		// result is false when the AP is already in the requested state.
		boolean apReady = true;
		boolean apWasOn = isApEnabled();

		try {
			if (enabled) {
				if (!apWasOn) {
					// turn Wi-Fi off first; it is turned back on when the AP is disabled.
					if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						// Wi-Fi is turned off first and wasWifiEnabled is recorded, so that
						// disabling the AP later turns it back on.
						wm.setWifiEnabled(false);
						wasWifiEnabled = true;
					}

					// wait for Wi-Fi to be disabled before enabling the AP
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							boolean failed = true;
							int poll = 0;

							// Polls up to 60 times at 100 ms, about 6 s, for Wi-Fi to reach
							// DISABLED; otherwise a timeout is logged. An exception from the
							// invoke still counts as not failed.
							while (poll++ < 60) {
								int wifiState = wm.getWifiState();
								if (wifiState != WifiManager.WIFI_STATE_DISABLED) {
									SystemClock.sleep(100);
									continue;
								}

								try {
									wmSetWifiApEnabled.invoke(wm, null, enabled);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}

								failed = false;
								break;
							}

							if (failed) {
								Log.e("hotspot-control", "setting hotspot mode - time out");
							}
						}
					});

					th.start();
				} else {
					// AP already On.
					apReady = false;
				}
			} else {
				if (apWasOn) {
					// Wi-Fi is restored only after the AP call, and only if this object turned it
					// off.
					wmSetWifiApEnabled.invoke(wm, null, enabled);

					if (wasWifiEnabled) {
						wm.setWifiEnabled(true);
						wasWifiEnabled = false;
					}
				} else {
					apReady = false;
				}
			}


		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		}

        return apReady;
    }

    private boolean setApEnabledTethering(final boolean enabled) {
		Method startTethering = null;
		boolean apReady = false;
        Class<?> targetClass = null;
        Object target = null;

		// The generated class is instantiated through its int constructor with 0; if that fails,
		// target stays null and is still passed on.
		targetClass = new TetheringCallbackBuilder(context, new PlaceholderTarget() {}).build();
		try {
			target = targetClass.getDeclaredConstructor(int.class).newInstance(0);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			if (enabled) {
				// startTethering is matched by its three-parameter overload and stopTethering by
				// its one-parameter one; the variable startTethering holds whichever one is found.
				for (Method method : ConnectivityManager.class.getMethods()) {
					if (method.getName().equals("startTethering") && method.getParameterTypes().length == 3) {
						startTethering = method;
						break;
					}
				}
			} else {
				for (Method method : ConnectivityManager.class.getMethods()) {
					if (method.getName().equals("stopTethering") && method.getParameterTypes().length == 1) {
						startTethering = method;
						break;
					}
				}
			}

			// If the platform has no matching method, nothing is invoked and false is returned.
			if (startTethering == null) {
				return apReady;
			}

			if (enabled) {
				startTethering.invoke(cm, 0, false, target);
			} else {
				startTethering.invoke(cm, 0);
			}

			// Success here only means the invoke did not throw.
			apReady = true;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return apReady;
	}

	/**
	 * Enable / disable AP
	 * @return true if the operation succeeded, false otherwise
	 */
	public boolean setApEnabled(boolean enabled) {
		boolean apReady = true;
		// Below Oreo the result of setApEnabledInternal is discarded and true is returned. From
		// Oreo on the tethering result is returned, which BaseState.onApFailed uses to decide
		// whether to post accessibility work.
		if (!AndroidVersions.isOreoOrLater()) {
			setApEnabledInternal(enabled);
		} else {
			apReady = setApEnabledTethering(enabled);
		}

		return apReady;
	}
}
