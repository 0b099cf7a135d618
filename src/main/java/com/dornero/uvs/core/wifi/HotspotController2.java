/*
 * Switches the device's Wi-Fi hotspot on or off and reads its configuration by reflection on
 * platform methods. Before Oreo it calls hidden WifiManager hotspot methods, which isApEnabled
 * looks up by name and caches in fields. getHotspotInfo and the legacy switch call isApEnabled
 * first, so the cache is filled before they use it. From Oreo on it calls ConnectivityManager
 * tethering methods and passes a callback built from a generated proxy class. enabledByApp records
 * that station Wi-Fi was switched off to start the hotspot, so switching the hotspot off can turn
 * it back on.
 */
package com.dornero.uvs.core.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.NetworkUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HotspotController2 {
    private Context context = null;
    WifiManager wifiManager = null;
    Method[] methods = null;
    Method setApMethod = null;
    Method getApConfigMethod = null;
    Method getApStateMethod = null;
    Method setApConfigMethod = null;
    private boolean enabledByApp = false;

    public HotspotController2(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context
                .getSystemService(Context.WIFI_SERVICE);
        // getDeclaredMethods covers only methods declared by the WifiManager's runtime class, not
        // inherited ones. The array is scanned again on every isApEnabled call.
        methods = wifiManager.getClass().getDeclaredMethods();
    }

    /**
     * Returns false when the manager is missing, when any of the four methods is not found, or
     * when invoking the state getter throws. Otherwise it returns true only for the two state
     * codes checked below.
     */
    public boolean isApEnabled() {
        if (wifiManager == null) return false;

        boolean isEnabled = false;
        int status = -1;

        // Each call overwrites the cached fields with what it finds. A name absent from the array
        // leaves its field as it was.
        if (methods != null) {
            for (Method method : methods) {
                if (method.getName().equals("setWifiApEnabled")) {
                    setApMethod = method;
                } else if (method.getName().equals("getWifiApConfiguration")) {
                    getApConfigMethod = method;
                } else if (method.getName().equals("getWifiApState")) {
                    getApStateMethod = method;
                } else if (method.getName().equals("setWifiApConfiguration")) {
                    setApConfigMethod = method;
                }
            }
        }

        // All four must be present even though only the state getter is invoked here, because
        // getHotspotInfo and the legacy switch read the cached fields.
        if (setApMethod == null || getApConfigMethod == null
                || getApStateMethod == null || setApConfigMethod == null) {
            Log.e("hotspot-control",
                    "Some of mobile ap functions are net retrieved!!");
            return false;
        }

        try {
            status = (Integer) getApStateMethod.invoke(wifiManager);
            if (status == 12 || status == 13) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return isEnabled;
    }

    /**
     * Checks key-management bits in a fixed order, so a config with both NONE and WPA_PSK set
     * reports "NONE". Returns null when no known bit is set, except that on the listed models bit
     * 6 also maps to "WPA2_PSK".
     */
    private String getEncryptionType(WifiConfiguration config) {
        String securityType = null;
        if (config.allowedKeyManagement.get(KeyMgmt.NONE)) {
            securityType = "NONE";
        } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            securityType = "WPA_PSK";
        } else if (config.allowedKeyManagement.get(4)) {  //KeyMgmt.WPA2_PSK
            securityType = "WPA2_PSK";
        } else {
            Log.e("hotspot-control", "Unknown ecryption type - " + config);
            if (Build.MODEL.contains("LG-F240")
                    || Build.MODEL.contains("TG-L800S")
                    || Build.MODEL.contains("HW-SCL-L32")) {
                if (config.allowedKeyManagement.get(6)) {
                    securityType = "WPA2_PSK";
                }
            }
        }
        return securityType;
    }

    /**
     * The enabled flag comes from isApEnabled, which also fills getApConfigMethod for use below.
     * When the config is null or a reflection call throws, the info is returned with only the
     * fields set so far. The control port comes from NetworkUtils.getAvailablePort, not from the
     * hotspot config.
     */
    public HotspotInfo getHotspotInfo() {
        HotspotInfo hotspotInfo = new HotspotInfo();

        if (isApEnabled()) {
            hotspotInfo.setEnabled(true);
        } else {
            hotspotInfo.setEnabled(false);
        }

        try {
            WifiConfiguration apConfig = getApConfigMethod == null ? null : (WifiConfiguration) getApConfigMethod
                    .invoke(wifiManager);
            if (apConfig == null) {
                return hotspotInfo;
            }
            hotspotInfo.setSsid(apConfig.SSID);
            hotspotInfo.setPassword(apConfig.preSharedKey);
            hotspotInfo.setSecurityName(getEncryptionType(apConfig));
            hotspotInfo.setControlPort(NetworkUtils.getAvailablePort());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return hotspotInfo;
    }

    /**
     * Enabling does nothing and returns false when the hotspot is already on, and disabling does
     * the same when it is already off. A true result on enable only means the background switch
     * was started.
     */
    private boolean setHotspotEnabledLegacy(boolean enabled) {
        boolean result = false;
        final boolean isApEnabled = isApEnabled();
        try {
            if (enabled) {
                if (!isApEnabled) {
                    // Station Wi-Fi is switched off first, and enabledByApp lets a later disable
                    // restore it. If Wi-Fi was already off, the flag is left as it was.
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        wifiManager.setWifiEnabled(false);
                        enabledByApp = true;
                    }
                    // wait for clearing current connection
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isTimeOut = true;
                            // Polls up to 60 times, 100 ms apart, about six seconds in all, for
                            // Wi-Fi to report disabled. If Wi-Fi takes 250 ms to turn off, passes
                            // 0 to 2 sleep and pass 3 starts the hotspot. If Wi-Fi was already
                            // disabled, the hotspot starts on the first pass.
                            for (int i = 0; i < 60; i++) {
                                if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                                    SystemClock.sleep(100);
                                    continue;
                                }

                                try {
                                    // A null configuration is passed as the first argument.
                                    // Reflection failures are only logged, and the loop still ends
                                    // as if it succeeded, so no time-out is logged.
                                    setApMethod.invoke(wifiManager, null,
                                            true);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                isTimeOut = false;
                                break;
                            }
                            if (isTimeOut) {
                                Log.e("hotspot-control", "setting hotspot mode - time out");
                            }
                        }
                    }).start();
                    result = true;
                }
            } else {
                if (isApEnabled) {
                    // enabled is false here, so this switches the hotspot off before station Wi-Fi
                    // is restored.
                    setApMethod.invoke(wifiManager, null, enabled);
                    if(enabledByApp) {
                        wifiManager.setWifiEnabled(true);
                        enabledByApp = false;
                    }
                    result = true;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true when the tethering call returns without throwing. Returns false when the method
     * is not found or reflection fails. It does not wait for tethering to actually start or stop.
     */
    private boolean setTetheringViaConnectivity(boolean enabled) {
        boolean result = false;
        final int TETHERING_WIFI = 0;

        TetheringCallback tetheringCallback = new TetheringCallback(){
        };
        TetheringClassFactory tetheringClassFactory =
                new TetheringClassFactory(context, tetheringCallback);
        Class<?> onStartTetheringCallbackClass = tetheringClassFactory.createProxyClass();
        Object proxy = null;
        try {
            // The proxy class is built with a one-int constructor. If construction throws, proxy
            // stays null and that null is what startTethering receives.
            proxy = onStartTetheringCallbackClass.getDeclaredConstructor(int.class).newInstance(0);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (enabled) {
                Method startTethering = null;
                // getMethods lists public methods, inherited ones included, and the first
                // startTethering with exactly three parameters is used. The arguments below are
                // the tethering type, whether to show provisioning UI, and the callback.
                for(Method m : ConnectivityManager.class.getMethods()) {
                    if(m.getName().equals("startTethering")
                            && m.getParameterTypes().length == 3) {
                        startTethering = m;
                        break;
                    }
                }
                if(startTethering == null) {
                    return result;
                }
                boolean showProvisioningUi = false;
                startTethering.invoke(connectivityManager, TETHERING_WIFI,
                        showProvisioningUi, proxy);
                result = true;
            } else {
                Method stopTethering = null;
                // In the same way, the one-parameter stopTethering is matched; its only argument
                // is the tethering type.
                for(Method m : ConnectivityManager.class.getMethods()) {
                    if(m.getName().equals("stopTethering")
                            && m.getParameterTypes().length == 1) {
                        stopTethering = m;
                        break;
                    }
                }
                if(stopTethering == null) {
                    return result;
                }
                stopTethering.invoke(connectivityManager, TETHERING_WIFI);
                result = true;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Before Oreo the legacy result is not used, so this returns true. From Oreo on it returns the
     * tethering call's result, which BaseState.onStart uses to choose its fallback.
     */
    public boolean setHotspotEnabled(boolean enabled) {
        boolean result = true;
        if (!DeviceUtil.isOreoOrLater()) {
            setHotspotEnabledLegacy(enabled);
        } else {
            result = setTetheringViaConnectivity(enabled);
        }
        return result;
    }
}
