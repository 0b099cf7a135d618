/*
 * Bridges changes in CarlinkPreferences to a UI callback. bind stores the callback, registers this
 * listener with the store and can replay the current values of the main settings. Each change
 * notification is dispatched by key to one or more callback methods. The value is read back from
 * the store rather than from the SharedPreferences argument. Notifications arrive only between
 * bind and unbind, since registration happens in bind and unbind removes it.
 */
package com.dornero.uvs.carlink.preference;

import android.content.SharedPreferences;

public class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Public and created in the constructor, so callers can read settings through the same store
     * this listener watches.
     */
    public CarlinkPreferences store;
    private PreferenceCallback callback;

    public PreferenceListener() {
        store = CarlinkPreferences.getInstance();
    }

    /**
     * The callback is assigned before registering, so a change arriving right after addListener
     * finds it set. With force, eight value keys are pushed through the same dispatch path with a
     * null SharedPreferences. That works because dispatch never reads that argument. The _enable
     * keys are not replayed, so their state reaches the callback only on a later change.
     */
    public void bind(PreferenceCallback callback, boolean force) {
        this.callback = callback;
        store.addListener(this);
        if (!force) return;
        this.onSharedPreferenceChanged(null, "up_orientation_lock_set_ex");
        this.onSharedPreferenceChanged(null, "up_privacy_set");
        this.onSharedPreferenceChanged(null, "up_quickmenu_set");
        this.onSharedPreferenceChanged(null, "up_quickmenu_location_set_ex");
        this.onSharedPreferenceChanged(null, "up_hotkey_set");
        this.onSharedPreferenceChanged(null, "up_brightness_control_set");
        this.onSharedPreferenceChanged(null, "up_lowbattery_value");
        this.onSharedPreferenceChanged(null, "up_start_full_screen_value");
    }

    public void unbind() {
        store.removeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key carries nothing to dispatch on and is ignored, as are keys not listed below.
        if (key == null)
            return;
        if (key.equals("up_orientation_lock_set_ex")) {
            callback.setOrientationLock(store.getOrientationLock());
        } else if (key.equals("up_privacy_set")) {
            callback.setPrivacy(store.isPrivacySet());
        } else if (key.equals("up_quickmenu_set")) {
            // Each of the three quick-menu keys rebuilds the menu from all three current values
            // before calling its own setter, so the menu gets a consistent set whichever one
            // changed.
            callback.updateQuickMenu(store.isQuickMenu(), store.getHotkeySet(), store.getQuickMenuLocation());
            callback.setQuickMenuVisible(store.isQuickMenu());
        } else if (key.equals("up_quickmenu_location_set_ex")) {
            callback.updateQuickMenu(store.isQuickMenu(), store.getHotkeySet(), store.getQuickMenuLocation());
            callback.setQuickMenuLocation(store.getQuickMenuLocation());
        } else if (key.equals("up_hotkey_set")) {
            callback.updateQuickMenu(store.isQuickMenu(), store.getHotkeySet(), store.getQuickMenuLocation());
            callback.setHotkey(store.getHotkeySet());
        } else if (key.equals("up_brightness_control_set")) {
            callback.setBrightnessControl(store.isBrightnessControl());
        } else if (key.equals("up_lowbattery_value")) {
            callback.setLowBatteryLevel(store.getLowBatteryValue());
        } else if (key.equals("up_orientation_lock_set_ex_enable")) {
            callback.setOrientationLockEnabled(store.isOrientationLockEnabled());
        } else if (key.equals("up_privacy_set_enable")) {
            callback.setPrivacyEnabled(store.isPrivacySetEnabled());
        } else if (key.equals("up_quickmenu_set_enable")) {
            callback.setQuickMenuEnabled(store.isQuickMenuEnabled());
        } else if (key.equals("up_brightness_control_set_enable")) {
            callback.setBrightnessControlEnabled(store.isBrightnessControlEnabled());
        } else if (key.equals("up_hotkey_set_enable")) {
            callback.setHotkeyEnabled(store.isHotkeySetEnabled());
        } else if (key.equals("up_quickmenu_location_set_ex_enable")) {
            callback.setQuickMenuLocationEnabled(store.isQuickMenuLocationEnabled());
        } else if (key.equals("up_start_full_screen_value")) {
            callback.setStartFullScreen(store.isStartFullScreen());
        }
    }

    public interface PreferenceCallback {

        void setPrivacy(boolean setting);

        void setOrientationLock(int setting);

        void updateQuickMenu(boolean enabled, int hotkeySet, int location);

        void setQuickMenuLocation(int location);

        void setHotkey(int hotkeySet);

        void setQuickMenuVisible(boolean visible);

        void setBrightnessControl(boolean enabled);

        void setLowBatteryLevel(int level);

        void setPrivacyEnabled(boolean enabled);

        void setBrightnessControlEnabled(boolean enabled);

        void setQuickMenuEnabled(boolean enabled);

        void setOrientationLockEnabled(boolean enabled);

        void setQuickMenuLocationEnabled(boolean enabled);

        void setHotkeyEnabled(boolean enabled);

        void setStartFullScreen(boolean start);

    }
}
