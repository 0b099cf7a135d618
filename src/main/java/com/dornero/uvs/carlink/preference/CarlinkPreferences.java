/*
 * Wraps the app's default SharedPreferences in a process-wide singleton that gives typed getters,
 * setters and reset methods for each stored setting, each tied to a fixed key and a default. init
 * must run once before getInstance returns anything but null; every accessor then reads or writes
 * the same preferences object. Writes go through Editor.apply, which updates the in-memory values
 * at once and persists them in the background. The singleton registers itself as the preferences'
 * change listener and passes each change on to the listeners added through addListener.
 * resetPreferences clears the store and writes back a chosen set of saved values and fixed
 * defaults.
 */
package com.dornero.uvs.carlink.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.dornero.uvs.core.StatePublisher;

import java.util.ArrayList;

/**
 * Holds the only instance, created by init, and forwards preference changes to its own listener
 * list.
 */
public class CarlinkPreferences implements OnSharedPreferenceChangeListener {
    private SharedPreferences prefs = null;
    /**
     * Stays null until init runs; init refuses a second call, so this is set at most once per
     * process.
     */
    private static CarlinkPreferences instance = null;

    /**
     * Listeners that get every change reported to this instance, in the order they were added;
     * addListener keeps out duplicates.
     */
    private ArrayList<OnSharedPreferenceChangeListener> listeners = new ArrayList();

    /**
     * Private so that instances come only from init; the context is used only to look up the
     * default preferences.
     */
    private CarlinkPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Throws IllegalStateException on a second call instead of replacing the instance, so
     * listeners already registered on the first instance are kept.
     */
    public static void init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("initialized already");
        }
        instance = new CarlinkPreferences(context);
        // SharedPreferences keeps its change listeners only weakly, so the strong reference in the
        // static field is what keeps this registration alive.
        instance.prefs.registerOnSharedPreferenceChangeListener(instance);
    }

    /**
     * Returns null until init has run; callers, including setDefaultOrientationLock, depend on
     * init having been called first.
     */
    public static CarlinkPreferences getInstance() {
        return instance;
    }

    public boolean isPrivacySet() {
        return prefs.getBoolean("up_privacy_set", false);
    }

    public boolean isPrivacySetEnabled()
    {
        return prefs.getBoolean("up_privacy_set_enable", true);
    }

    /**
     * The value that setOrientationLockOn(true) writes; it starts at 2 and changes only through
     * setDefaultOrientationLock. The read default in getOrientationLock is a separate literal.
     */
    private static int defaultOrientationLock = 2;

    public int getOrientationLock() {
        return prefs.getInt("up_orientation_lock_set_ex", 2);
    }

    /**
     * Any nonzero stored value counts as on: the default 2 gives true, a stored 0 gives false, and
     * a negative value would also give true.
     */
    public boolean isOrientationLockOn() {
        int orientationLock = getOrientationLock();
        if (orientationLock != 0)
        {
            return true;
        }
        return false;
    }

    public boolean isOrientationLockEnabled()
    {
        return prefs.getBoolean("up_orientation_lock_set_ex_enable", true);
    }

    public boolean isBrightnessControl() {
        return prefs.getBoolean("up_brightness_control_set", true);
    }

    public boolean isBrightnessControlEnabled()
    {
        return prefs.getBoolean("up_brightness_control_set_enable", true);
    }

    public boolean isQuickMenu() {
        return prefs.getBoolean("up_quickmenu_set", false);
    }

    public boolean isQuickMenuEnabled()
    {
        return prefs.getBoolean("up_quickmenu_set_enable", true);
    }

    public boolean isReadyGuideSkipAuto() {
        return prefs.getBoolean("up_readyguide_skip_auto", false);
    }

    public boolean isNetPopupSkipAuto() {
        return prefs.getBoolean("up_netpopup_skip_auto", false);
    }

    /**
     * Boxes the stored long, so a missing key comes back as Long 0 rather than null.
     */
    public Long getHuUpdateNotiSkip() {
        return Long.valueOf(prefs.getLong("up_hu_update_noti_skip", 0L));
    }

    public boolean isLowBatteryActionSet() {
        return prefs.getBoolean("up_lowbattery_action_set", false);
    }

    public boolean isLowBatteryActionValue() {
        return prefs.getBoolean("up_lowbattery_action_value", false);
    }

    public boolean isStartFullScreen() {
        return prefs.getBoolean("up_start_full_screen_value", false);
    }

    public boolean isLowBatteryActionNoSet() {
        return prefs.getBoolean("up_lowbattery_action_noset", false);
    }

    public int getLowBatteryValue() {
        return prefs.getInt("up_lowbattery_value", 0);
    }

    public boolean isPermissionSkip() {
        return prefs.getBoolean("up_permission_skip_value", false);
    }

    public boolean isPermissionSkipForCallLog() {
        return prefs.getBoolean("up_permission_skip_for_call_log_value", false); // by default we check for call log
    }

    public boolean isKnoxLicenseActivation() {
        return prefs.getBoolean("up_knox_license_activation", false);
    }

    public long getTimeStampWaitingConnectionPopupSkipDelay() {
        return prefs.getLong("up_time_stamp_waitingconnection_popup_skip_delay", 0L);
    }

    public long getTimeRemainedWaitingConnectionPopupSkipDelay() {
        return prefs.getLong("up_time_remained_waitingconnection_popup_skip_delay", 0L);
    }

    public int getQuickMenuLocation() {
        return prefs.getInt("up_quickmenu_location_set_ex", 0);
    }

    public boolean isQuickMenuLocationEnabled()
    {
        return prefs.getBoolean("up_quickmenu_location_set_ex_enable", false);
    }

    public boolean isHotkeyTutorial() {
        return prefs.getBoolean("hotkey_tutorial_value", false);
    }

    public boolean isHotkeySetEnabled()
    {
        return prefs.getBoolean("up_hotkey_set_enable", true);
    }

    public int getHotkeySet() {
        return prefs.getInt("up_hotkey_set", 1);
    }

    public boolean isMirroringAgreement() {
        return prefs.getBoolean("up_mirroring_agreement", false);
    }

    public boolean isConnectionInfoTutorial() {
        return prefs.getBoolean("up_connection_info_tutorial", false);
    }

    /**
     * Returns an empty string when nothing has been stored; after resetPreferences this key is
     * written back only if an engine was connected.
     */
    public String getLatestConnectionInfo() {
        return prefs.getString("latest_connection_info", "");
    }

    public void setLatestConnectionInfo(String value) {
        Editor e = prefs.edit();
        e.putString("latest_connection_info", value);
        e.apply();
    }

    public String getSimcardCountryInfo() {
        // The default is the four-letter string "null", not a null reference, so callers compare
        // against that text.
        return prefs.getString("up_simcard_country_info", "null");
    }

    public String getLatestAppMap() {
        return prefs.getString("up_latestapp_map", "");
    }

    public String getLatestAppMusic() {
        return prefs.getString("up_latestapp_music", "");
    }

    public String getLatestAppRadio() {
        return prefs.getString("up_latestapp_radio", "");
    }

    public String getLatestAppVideo() {
        return prefs.getString("up_latestapp_video", "");
    }

    public int getUpdateAppVersionCode() {
        return prefs.getInt("up_update_app_versioncode", 0);
    }

    public int getUpdateServiceVersionCode() {
        return prefs.getInt("up_update_service_versioncode", 0);
    }

    public int getUpdateProxyVersionCode() {
        return prefs.getInt("up_update_proxy_versioncode", 0);
    }

    public String getBtMac() {
        return prefs.getString("bt_mac", "");
    }

    public String getHotspotInfo() {
        // Key and default come from hotspotInfoPref, which setHotspotInfo and resetHotspotInfo
        // also use, so the three always agree.
        return prefs.getString(hotspotInfoPref.key, hotspotInfoPref.defaultValue);
    }

    public boolean isLangToKorForRecommend() { return prefs.getBoolean("lang_to_kor_for_recommend", false); }

    public void setSimcardCountryInfo(String info) {
        Editor e = prefs.edit();
        e.putString("up_simcard_country_info", info);
        e.apply();
    }

    public void setLatestAppMap(String app) {
        Editor e = prefs.edit();
        e.putString("up_latestapp_map", app);
        e.apply();
    }

    public void setLatestAppMusic(String app) {
        Editor e = prefs.edit();
        e.putString("up_latestapp_music", app);
        e.apply();
    }

    public void setLatestAppRadio(String app) {
        Editor e = prefs.edit();
        e.putString("up_latestapp_radio", app);
        e.apply();
    }

    public void setLatestAppVideo(String app) {
        Editor e = prefs.edit();
        e.putString("up_latestapp_video", app);
        e.apply();
    }

    public void setUpdateAppVersionCode(int versionCode) {
        Editor e = prefs.edit();
        e.putInt("up_update_app_versioncode", versionCode);
        e.apply();
    }

    public void setUpdateServiceVersionCode(int versionCode) {
        Editor e = prefs.edit();
        e.putInt("up_update_service_versioncode", versionCode);
        e.apply();
    }

    public void setUpdateProxyVersionCode(int versionCode) {
        Editor e = prefs.edit();
        e.putInt("up_update_proxy_versioncode", versionCode);
        e.apply();
    }

    public void setPrivacySet(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_privacy_set", value);
        e.apply();

    }

    public void setPrivacySetEnabled(boolean value)
    {
        Editor e = prefs.edit();
        e.putBoolean("up_privacy_set_enable", value);
        e.apply();
    }

    /**
     * Static, and calls getInstance, so init must have run or this throws NullPointerException.
     */
    public static void setDefaultOrientationLock(int orientationLock) {
        defaultOrientationLock = orientationLock;
        // Re-applies the new default only when the lock is currently on. For example,
        // setDefaultOrientationLock(1) with 2 stored writes 1, while a stored 0 stays 0.
        if (getInstance().getOrientationLock() != 0) {
            getInstance().setOrientationLockOn(true);
        }
    }

    public void setOrientationLockOn(boolean value) {
        Editor e = prefs.edit();
        // True writes defaultOrientationLock and false writes 0, so turning the lock on restores
        // the current default rather than any earlier specific value.
        int orientationLock = value?defaultOrientationLock:0;
        e.putInt("up_orientation_lock_set_ex", orientationLock);
        e.apply();
    }

    public void setOrientationLock(int orientationLock) {
        Editor e = prefs.edit();
        e.putInt("up_orientation_lock_set_ex", orientationLock);
        e.apply();
    }

    public void setOrientationLockEnabled(boolean value)
    {
        Editor e = prefs.edit();
        e.putBoolean("up_orientation_lock_set_ex_enable", value);
        e.apply();
    }

    public void setBrightnessControl(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_brightness_control_set", value);
        e.apply();
    }

    public void setBrightnessControlEnabled(boolean value)
    {
        Editor e = prefs.edit();
        e.putBoolean("up_brightness_control_set_enable", value);
        e.apply();
    }

    public void setQuickMenuLocationEnabled(boolean value)
    {
        Editor e = prefs.edit();
        e.putBoolean("up_quickmenu_location_set_ex_enable", value);
        e.apply();
    }

    public void setQuickMenuLocation(int value) {
        Editor e = prefs.edit();
        e.putInt("up_quickmenu_location_set_ex", value);
        e.apply();
    }

    public void setQuickMenu(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_quickmenu_set", value);
        e.apply();
    }

    public void setQuickMenuEnabled(boolean value)
    {
        Editor e = prefs.edit();
        e.putBoolean("up_quickmenu_set_enable", value);
        e.apply();
    }

    public void setReadyGuideSkipAuto(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_readyguide_skip_auto", value);
        e.apply();
    }

    public void setNetPopupSkipAuto(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_netpopup_skip_auto", value);
        e.apply();
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException before anything is
     * written.
     */
    public void setHuUpdateNotiSkip(Long value) {
        Editor e = prefs.edit();
        e.putLong("up_hu_update_noti_skip", value.longValue());
        e.apply();
    }

    public void setLowBatteryActionSet(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_lowbattery_action_set", value);
        e.apply();
    }

    public void setLowBatteryActionValue(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_lowbattery_action_value", value);
        e.apply();
    }

    public void setLowBatteryActionNoSet(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_lowbattery_action_noset", value);
        e.apply();
    }

    public void setLowBatteryValue(int value) {
        Editor e = prefs.edit();
        e.putInt("up_lowbattery_value", value);
        e.apply();
    }

    public void setStartFullScreen(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_start_full_screen_value", value);
        e.apply();
    }

    public void setPermissionSkip(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_permission_skip_value", value);
        e.apply();
    }

    public void setPermissionSkipForCallLog(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_permission_skip_for_call_log_value", value);
        e.apply();
    }


    public void setKnoxLicenseActivation(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_knox_license_activation", value);
        e.apply();
    }

    public void setTimeStampWaitingConnectionPopupSkipDelay(long value) {
        Editor e = prefs.edit();
        e.putLong("up_time_stamp_waitingconnection_popup_skip_delay", value);
        e.apply();
    }

    public void setTimeRemainedWaitingConnectionPopupSkipDelay(long value) {
        Editor e = prefs.edit();
        e.putLong("up_time_remained_waitingconnection_popup_skip_delay", value);
        e.apply();
    }

    public void setHotkeyTutorial(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("hotkey_tutorial_value", value);
        e.apply();
    }

    public void setHotkeySetEnabled(boolean value)
    {
        Editor e = prefs.edit();
        e.putBoolean("up_hotkey_set_enable", value);
        e.apply();
    }

    public void setHotkeySet(int value) {
        Editor e = prefs.edit();
        e.putInt("up_hotkey_set", value);
        e.apply();
    }

    public void setBtMac(String addr) {
        Editor e = prefs.edit();
        // Upper-casing stores addresses in one case whatever case the caller used. A null address
        // throws here before the editor writes anything.
        e.putString("bt_mac", addr.toUpperCase());
        e.apply();
    }

    public void setHotspotInfo(String data) {
        Editor e = prefs.edit();
        e.putString(hotspotInfoPref.key, data);
        e.apply();
    }

    /**
     * The Boolean is unboxed, so null throws NullPointerException; setConnectionInfoTutorial
     * behaves the same way.
     */
    public void setMirroringAgreement(Boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_mirroring_agreement", value.booleanValue());
        e.apply();
    }

    public void setConnectionInfoTutorial(Boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("up_connection_info_tutorial", value.booleanValue());
        e.apply();
    }

    /**
     * Only ever writes true; after a reset that clears the store, the getter falls back to false.
     */
    public void enableLangToKorForRecommend() {
        Editor e = prefs.edit();
        e.putBoolean("lang_to_kor_for_recommend", true);
        e.apply();
    }

    /**
     * Every value that survives the reset has to be read into locals here, before the clear below,
     * because afterwards the getters return only their defaults.
     */
    public boolean resetPreferences() {
        //keep update flags
        boolean permissionSkip = isPermissionSkip();
        boolean permissionSkipForCallLog = isPermissionSkipForCallLog();
        int updateAppVersion = getUpdateAppVersionCode();
        int updateServiceVersion = getUpdateServiceVersionCode();
        int updateProxyVersion = getUpdateProxyVersionCode();
        String connectionInfo = getLatestConnectionInfo();
        // Checked before clearing; it decides below whether the latest connection info is restored
        // and how the full-screen flag is set.
        boolean connected = StatePublisher.getInstance().getEngineInfo() != null;
        boolean fullscreen = isStartFullScreen();
        //keep connection flags
        boolean mirroringAgreement = isMirroringAgreement();
        boolean connectionInfoTutorial = isConnectionInfoTutorial();
        String btMac = getBtMac();
        String hotspotInfo = getHotspotInfo();

        Editor e = prefs.edit();

        // apply updates the in-memory map at once, so the clear has taken effect before the
        // individual setters below write their values back.
        e.clear();
        e.apply();

        // When connected, the connection info is kept and full screen is forced off. When not
        // connected, the connection info stays empty and the earlier full-screen choice is kept.
        if (connected) {
            setLatestConnectionInfo(connectionInfo);
            setStartFullScreen(false);
        } else {
            setStartFullScreen(fullscreen);
        }

        // Keys not written back from here on, such as the low-battery, hotkey, latest-app and
        // update-notification values, read as their getter defaults after the clear.
        setBtMac(btMac);
        setHotspotInfo(hotspotInfo);
        setQuickMenuLocation(0);
        setQuickMenu(false);


        setPrivacySet(false);
        // Writes the literal 2 to match the getter's default, not defaultOrientationLock, so a
        // changed default is not used here.
        setOrientationLock(2);
        setBrightnessControl(true);
        setConnectionInfoTutorial(false);
        setMirroringAgreement(mirroringAgreement);
        // Runs after the call that writes false, so the value saved before the clear is what
        // remains stored.
        setConnectionInfoTutorial(connectionInfoTutorial);

        // Permission-skip flags and update version codes carry over unchanged, so a reset does not
        // bring back permission prompts or lose the recorded update versions.
        setPermissionSkip(permissionSkip);
        setPermissionSkipForCallLog(permissionSkipForCallLog);
        setUpdateAppVersionCode(updateAppVersion);
        setUpdateServiceVersionCode(updateServiceVersion);
        setUpdateProxyVersionCode(updateProxyVersion);


        // Always returns true; failures inside apply are not reported to the caller.
        return true;
    }

    /**
     * Sets every enable flag at once, the counterpart of resetEnableFlags.
     */
    public void setEnabled(boolean value)
    {
        setOrientationLockEnabled(value);
        setBrightnessControlEnabled(value);
        setQuickMenuEnabled(value);
        setQuickMenuLocationEnabled(value);
        setHotkeySetEnabled(value);
        setPrivacySetEnabled(value);
    }

    /**
     * Each flag goes back to its getter's default: true for five of them and false for quick-menu
     * location, which is the one enable flag whose getter defaults to false.
     */
    public void resetEnableFlags()
    {
        resetOrientationLockEnabled();
        resetBrightnessControlEnabled();
        resetQuickMenuEnabled();
        resetQuickMenuLocationEnabled();
        resetHotkeySetEnabled();
        resetPrivacySetEnabled();
    }

    /**
     * Writes all eight values through one editor and one apply, so they land as a single change
     * instead of eight. The enable flags, low-battery set flags and stored strings are left
     * untouched.
     */
    public void resetDefaultSettings() {
        Editor e = prefs.edit();

        e.putInt("up_orientation_lock_set_ex", 2);
        e.putInt("up_hotkey_set", 1);
        e.putInt("up_quickmenu_location_set_ex", 0);

        e.putBoolean("up_brightness_control_set", true);
        e.putBoolean("up_quickmenu_set", false);
        e.putBoolean("up_privacy_set", false);
        e.putBoolean("up_lowbattery_action_value", false);
        e.putBoolean("up_readyguide_skip_auto", false);

        // The values written match the getters' defaults, such as orientation 2 and hotkey 1, so
        // afterwards the stored values and the defaults agree.
        e.apply();
    }

    public void resetOrientationLockEnabled()
    {
        Editor e = prefs.edit();
        e.putBoolean("up_orientation_lock_set_ex_enable", true);
        e.apply();
    }

    public void resetBrightnessControlEnabled()
    {
        Editor e = prefs.edit();
        e.putBoolean("up_brightness_control_set_enable", true);
        e.apply();
    }

    public void resetQuickMenuEnabled()
    {
        Editor e = prefs.edit();
        e.putBoolean("up_quickmenu_set_enable", true);
        e.apply();
    }

    public void resetPrivacySetEnabled()
    {
        Editor e = prefs.edit();
        e.putBoolean("up_privacy_set_enable", true);
        e.apply();
    }

    /**
     * Resets to false rather than true, matching the false default in isQuickMenuLocationEnabled.
     */
    public void resetQuickMenuLocationEnabled()
    {
        Editor e = prefs.edit();
        e.putBoolean("up_quickmenu_location_set_ex_enable", false);
        e.apply();
    }

    public void resetHotkeySetEnabled()
    {
        Editor e = prefs.edit();
        e.putBoolean("up_hotkey_set_enable", true);
        e.apply();
    }

    public void resetOrientationLock() {
        Editor e = prefs.edit();
        e.putInt("up_orientation_lock_set_ex", 2);
        e.apply();
    }

    public void resetBrightnessControl() {
        Editor e = prefs.edit();
        e.putBoolean("up_brightness_control_set", true);
        e.apply();
    }

    public void resetQuickMenu() {
        Editor e = prefs.edit();
        e.putBoolean("up_quickmenu_set", false);
        e.apply();
    }

    public void resetQuickMenuLocation() {
        Editor e = prefs.edit();
        e.putInt("up_quickmenu_location_set_ex", 0);
        e.apply();
    }

    public void resetHotkeySet() {
        Editor e = prefs.edit();
        e.putInt("up_hotkey_set", 1);
        e.apply();
    }

    public void resetPrivacySet() {
        Editor e = prefs.edit();
        e.putBoolean("up_privacy_set", false);
        e.apply();
    }

    public void resetLowBatteryActionValue() {
        Editor e = prefs.edit();
        e.putBoolean("up_lowbattery_action_value", false);
        e.apply();
    }

    public void resetTimeStampWaitingConnectionPopupSkipDelay() {
        Editor e = prefs.edit();
        e.putLong("up_time_stamp_waitingconnection_popup_skip_delay", 0L);
        e.apply();
    }

    public void resetTimeRemainedWaitingConnectionPopupSkipDelay() {
        Editor e = prefs.edit();
        e.putLong("up_time_remained_waitingconnection_popup_skip_delay", 0L);
        e.apply();
    }

    /**
     * Writes the default value explicitly instead of removing the key, so the key still exists
     * afterwards with the default stored.
     */
    public void resetHotspotInfo() {
        Editor e = prefs.edit();
        e.putString(hotspotInfoPref.key, hotspotInfoPref.defaultValue);
        e.apply();
    }

    /**
     * The contains check makes adding twice harmless: a listener added twice is still called only
     * once per change.
     */
    public void addListener(OnSharedPreferenceChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(OnSharedPreferenceChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Called for changes made through this class or anything else using the same preferences, and
     * passes the unchanged arguments to each listener in order. A listener that calls addListener
     * or removeListener during this loop would change the list while it is being iterated.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        for (OnSharedPreferenceChangeListener listener : listeners) {
            listener.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /**
     * Pairs a key with its default so that the getter, setter and reset for one setting share a
     * single definition; only the hotspot info setting uses it.
     */
    private static class PrefEntry<T> {
        String key;
        T defaultValue;

        public PrefEntry(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * The empty-string default is what getHotspotInfo returns when nothing is stored and what
     * resetHotspotInfo writes back.
     */
    static final PrefEntry<String> hotspotInfoPref = new PrefEntry<String>("up_wifi_hotspot_info", "");

}
