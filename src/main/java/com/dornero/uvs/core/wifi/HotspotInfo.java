package com.dornero.uvs.core.wifi;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hotspot state and configuration as read from the AP settings or sent by the sink, saved as JSON
 * in the preferences.
 */
public class HotspotInfo {
    private boolean enabled = false;
    private String mac = null;
    private String ssid = null;
    private String password = null;
    private String securityName = null;
    private int controlPort = -1;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    /**
     * Valid once an SSID and a security type are known, whether the hotspot is on or off.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(ssid) && securityName != null;
    }

    public boolean isWpa2Psk() {
        return "WPA2_PSK".equals(securityName);
    }

    public static String toJson(HotspotInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", info.enabled);
            json.put("mac", info.mac);
            json.put("ssid", info.ssid);
            json.put("password", info.password);
            json.put("security", info.securityName);
            json.put("controlPort", info.controlPort);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /**
     * @throws IllegalArgumentException when json is not a saved hotspot info
     */
    public static HotspotInfo fromJson(String json) {
        HotspotInfo info = new HotspotInfo();
        try {
            JSONObject o = new JSONObject(json);
            info.enabled = o.optBoolean("enabled");
            info.mac = o.optString("mac", null);
            info.ssid = o.getString("ssid");
            info.password = o.optString("password", null);
            info.securityName = o.getString("security");
            info.controlPort = o.optInt("controlPort", -1);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return info;
    }

    @Override
    public String toString() {
        return "HotspotInfo [enabled=" + enabled + ", mac=" + mac + ", ssid=" + ssid
                + ", security=" + securityName + ", controlPort=" + controlPort + "]";
    }
}
