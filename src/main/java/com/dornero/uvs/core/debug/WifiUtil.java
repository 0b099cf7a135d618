/*
 * Static helpers that query and toggle the Wi-Fi hotspot through hidden WifiManager methods
 * reached by reflection, and that render the current Wi-Fi IPv4 address as text. toggleWifiAp
 * reads the hotspot state through isWifiApEnabled to choose the direction of the toggle.
 */
package com.dornero.uvs.core.debug;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class WifiUtil {
    
    /**
     * 와이파이 핫스팟 활성화 상태를 리턴한다.
     */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiAPOn = false;
        try {
            // isWifiApEnabled는 숨겨진 메소드이므로 리플렉션으로 호출한다.
            Method isWifiApEnabled = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            isWifiAPOn = (Boolean)isWifiApEnabled.invoke(wifi);

        } catch (Throwable ignore) {
            // Any failure, including a missing method, a null result or a non-Boolean result, is
            // reported as the hotspot being off.
            isWifiAPOn = false;
        }

        return isWifiAPOn;
    }
    
    /**
     * 와이파이 핫스팟을 켜거나 끄는 메소드
     */
	public static boolean toggleWifiAp(Context context) {
        boolean ret = false; 
      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
      try {
        if(isWifiApEnabled(context)){
             //핫스팟이 켜져 있으면 와이파이를 끈다. 
             wifi.setWifiEnabled(false);
        }
        // Found with getMethod, so only public methods of the runtime class or its supertypes
        // match, unlike the getDeclaredMethod lookup above.
        Method wifiApConfiguration = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class); 
        //핫스팟이 켜져 있으면 끈다 꺼져 있으면 켠다.
        wifiApConfiguration.invoke(wifi, null, !isWifiApEnabled(context)); 
        // true only means the reflective call returned; any exception leads to false.
        return true;
      } catch (Exception e) { 
          e.printStackTrace(); 
      } 
      return ret;
    }
	public static String getIpAddress2(Context context) {
	       String ipAddress = "";
	       WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        int ip = wifiInfo.getIpAddress();

	              /*
	               * Obtain the IP in integer form and convert it to a literal string by using BigInteger
	               * */
	        byte[] bytes = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)?
	        Integer.reverseBytes(ip):ip).toByteArray();

	        try {
	            ipAddress = InetAddress.getByAddress(bytes).getHostAddress();
	        } catch (UnknownHostException e) {
	            Log.e("WIFIIP", "Unable to get host address.");
	            // If the bytes don't form a valid address, the text "not connected" is returned
	            // instead of an exception.
	            ipAddress = "not connected";
	        }

	     return ipAddress;
	   }
	    
}
