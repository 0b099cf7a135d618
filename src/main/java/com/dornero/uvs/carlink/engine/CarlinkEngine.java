/*
 * Keeps the phone's display and quick-menu preferences in step with a connected car sink that may
 * speak either of two option-control formats. After connect, both parsers are registered on a
 * ForwardingCallback bridge. Each parser's listener stores the car's requests in
 * CarlinkPreferences, answers on the bridge, and picks which reply sink is active. Local
 * preference changes reach passThroughSink once requestSync binds it, and it forwards each one to
 * the active sink, which encodes a reply in the matching format. Six SinkPref pins record the
 * options the car has disabled, so later local attempts to re-enable them are reverted.
 */
package com.dornero.uvs.carlink.engine;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.engine.control.OptionControlCodec;
import com.dornero.uvs.carlink.engine.control.OptionControlHandler;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.preference.PreferenceListener;
import com.dornero.uvs.core.CallEventListener;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.ForwardingCallback;
import com.dornero.uvs.core.UVSEngineBR;
import com.dornero.uvs.core.message.uem.XmlMessage;

public class CarlinkEngine {
    private Context context;
    /**
     * Created only in connect, so it stays null until then; every outgoing message and local
     * display change goes through it.
     */
    private ForwardingCallback bridge;
    /**
     * The listener that passThroughSink is bound to in requestSync; setEnabled toggles its store.
     */
    private PreferenceListener prefStore;
    /**
     * Shared singleton holding the persisted values and enable flags that the listeners and sinks
     * read and write.
     */
    private CarlinkPreferences prefManager;

    /**
     * Each pin is set only with false, by the two option listeners when the car disables an
     * option, so a controlled pin always holds false. resetStates clears all six.
     */
    private SinkPref privacyPref = new SinkPref(); //Privacy
    private SinkPref orientationLockPref = new SinkPref(); //OrientationLock
    private SinkPref quickMenuPref = new SinkPref(); //Quickmenu Enable
    private SinkPref brightnessControlPref = new SinkPref(); // BrightnessControl
    private SinkPref quickMenuLocationPref = new SinkPref(); // QuickMenuLocation
    private SinkPref hotkeySetPref = new SinkPref(); // HotkeySet

    /**
     * Starts as defaultSink in the constructor. optionHandler's onOptionStart and optionCodec's
     * reset each switch it, and passThroughSink reads it on every call.
     */
    PreferenceListener.PreferenceCallback activeSink;
    /**
     * Reply sink for the optionCodec format, chosen when optionCodec's listener is reset.
     */
    PreferenceListener.PreferenceCallback carSink = new PreferenceListener.PreferenceCallback() {
        @Override
        public void setStartFullScreen(boolean enable) {
        }

        @Override
        public void setPrivacy(boolean enable) {
            // Skipped when connect has not yet created bridge, so the change is then neither
            // applied locally nor sent.
            if (bridge != null) {
                bridge.setPrivacyMode(enable);
                bridge.sendMessage(new XmlMessage(OptionControlCodec.buildPrivacyValue(enable)), false);
            }
        }

        @Override
        public void setOrientationLock(int value) {
            if (bridge != null) {
                bridge.setOrientationLock(value);

                bridge.sendMessage(new XmlMessage(OptionControlCodec.buildOrientationLockValue(value)), false);
            }
        }

        @Override
        public void setLowBatteryLevel(int value) {
            // The value argument is not used. The intent is built from the constant 15 and a flag
            // that is true only when the stored low-battery value equals 2. It is broadcast within
            // the app process through LocalBroadcastManager.
            Intent intent = UVSEngineBR.createBatteryLevelIntent(15, prefManager.getLowBatteryValue() == 2);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void setBrightnessControl(boolean enable) {
            // Unlike setPrivacy and setOrientationLock, bridge is not checked here, so this
            // requires connect to have run.
            bridge.setBrightnessControl(enable);

            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildAutoBrightnessValue(enable)), false);
        }

        @Override
        public void updateQuickMenu(boolean enable, int transparent, int size) {
            // Applied on the phone only. No message is sent to the car for quick-menu appearance.
            bridge.updateQuickMenu(enable, transparent, size);
        }

        @Override
        public void setQuickMenuVisible(boolean visible) {
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildQuickMenuValue(visible)), false);
        }

        @Override
        public void setHotkey(int integer) {
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildHotKeyValue(integer)), false);
        }

        @Override
        public void setQuickMenuLocation(int integer) {
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildQuickMenuLocationValue(integer)), false);
        }

        // Reverts a local change to an option the car has pinned. The incoming value is checked
        // against the pin and the pin's value is written back. For example, after the car disables
        // privacy the pin holds false; a later setPrivacyEnabled(true) differs from it, so
        // setPrivacySetEnabled(false) restores it. An unpinned option is left alone.
        @Override
        public void setPrivacyEnabled(boolean enable) {
            SinkPref privacySetPref = privacyPref;
            if(privacySetPref.isControlled()) {
                if(privacySetPref.getValue() != enable) {
                    prefManager.setPrivacySetEnabled(privacySetPref.getValue());
                }
            }
        }

        @Override
        public void setBrightnessControlEnabled(boolean enable) {
            // Same revert rule as setPrivacyEnabled, applied to the brightness-control pin. The
            // next four methods follow it for their own pins.
            SinkPref pref = brightnessControlPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setBrightnessControlEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setQuickMenuEnabled(boolean enable) {
            SinkPref pref = quickMenuPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setQuickMenuEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setOrientationLockEnabled(boolean enable) {
            SinkPref pref = orientationLockPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setOrientationLockEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setQuickMenuLocationEnabled(boolean enable) {
            SinkPref pref = quickMenuLocationPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setQuickMenuLocationEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setHotkeyEnabled(boolean enable) {
            SinkPref pref = hotkeySetPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setHotkeySetEnabled(pref.getValue());
                }
            }
        }
    };

    /**
     * Replies use OptionControlHandler encoding and call bridge without a null check, so this sink
     * must only be active after connect. Hotkey and quick-menu-location calls do nothing here, and
     * the optionHandler listener has no callbacks for them.
     */
    PreferenceListener.PreferenceCallback defaultSink = new PreferenceListener.PreferenceCallback() {
        @Override
        public void setStartFullScreen(boolean enable) {
        }

        @Override
        public void setPrivacy(boolean enable) {
            // The display change is applied locally before the car is told of the new value.
            bridge.setPrivacyMode(enable);

            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildPrivacyValue(enable)), false);
        }

        @Override
        public void setOrientationLock(int value) {
            bridge.setOrientationLock(value);

            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildOrientationLockValue(value)), false);
        }

        // Unlike carSink, no battery broadcast is sent while the optionHandler format is active.
        @Override
        public void setLowBatteryLevel(int value) {
        }

        @Override
        public void setBrightnessControl(boolean enable) {
            bridge.setBrightnessControl(enable);

            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildAutoBrightnessValue(enable)), false);
        }

        @Override
        public void updateQuickMenu(boolean enable, int transparent, int size) {
            bridge.updateQuickMenu(enable, transparent, size);
        }

        @Override
        public void setQuickMenuVisible(boolean visible) {
            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildQuickMenuValue(visible)), false);
        }

        @Override
        public void setHotkey(int integer) {
        }

        @Override
        public void setQuickMenuLocation(int integer) {
        }

        // Same pin-revert rule as carSink, for the four options this format can pin.
        @Override
        public void setPrivacyEnabled(boolean enable) {
            SinkPref privacySetPref = privacyPref;
            if(privacySetPref.isControlled()) {
                if(privacySetPref.getValue() != enable) {
                    prefManager.setPrivacySetEnabled(privacySetPref.getValue());
                }
            }
        }

        @Override
        public void setBrightnessControlEnabled(boolean enable) {
            SinkPref pref = brightnessControlPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setBrightnessControlEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setQuickMenuEnabled(boolean enable) {
            SinkPref pref = quickMenuPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setQuickMenuEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setOrientationLockEnabled(boolean enable) {
            SinkPref pref = orientationLockPref;
            if(pref.isControlled()) {
                if(pref.getValue() != enable) {
                    prefManager.setOrientationLockEnabled(pref.getValue());
                }
            }
        }

        @Override
        public void setQuickMenuLocationEnabled(boolean enable) {
        }

        @Override
        public void setHotkeyEnabled(boolean enable) {
        }
    };

    /**
     * The callback actually bound to prefStore. It forwards every call except setStartFullScreen
     * to whatever activeSink holds at that moment, so switching formats takes effect without
     * rebinding.
     */
    PreferenceListener.PreferenceCallback passThroughSink = new PreferenceListener.PreferenceCallback() {
        @Override
        public void setStartFullScreen(boolean enable) {
        }

        @Override
        public void setPrivacy(boolean enable) {
            activeSink.setPrivacy(enable);
        }

        @Override
        public void setOrientationLock(int value) {
            activeSink.setOrientationLock(value);
        }

        @Override
        public void setLowBatteryLevel(int value) {
            activeSink.setLowBatteryLevel(value);
        }

        @Override
        public void setBrightnessControl(boolean enable) {
            activeSink.setBrightnessControl(enable);
        }

        @Override
        public void updateQuickMenu(boolean enable, int transparent, int size) {
            activeSink.updateQuickMenu(enable, transparent, size);
        }

        @Override
        public void setQuickMenuVisible(boolean visible) {
            activeSink.setQuickMenuVisible(visible);
        }

        @Override
        public void setHotkey(int integer) {
            activeSink.setHotkey(integer);
        }

        @Override
        public void setQuickMenuLocation(int integer) {
            activeSink.setQuickMenuLocation(integer);
        }

        @Override
        public void setPrivacyEnabled(boolean enable) {
            activeSink.setPrivacyEnabled(enable);
        }

        @Override
        public void setBrightnessControlEnabled(boolean enable) {
            activeSink.setBrightnessControlEnabled(enable);
        }

        @Override
        public void setQuickMenuEnabled(boolean enable) {
            activeSink.setQuickMenuEnabled(enable);
        }

        @Override
        public void setOrientationLockEnabled(boolean enable) {
            activeSink.setOrientationLockEnabled(enable);
        }

        @Override
        public void setQuickMenuLocationEnabled(boolean enable) {
            activeSink.setQuickMenuLocationEnabled(enable);
        }

        @Override
        public void setHotkeyEnabled(boolean enable) {
            activeSink.setHotkeyEnabled(enable);
        }
    };

    /**
     * Listener for the optionHandler format, registered on the bridge in connect. It accepts only
     * disable requests for the four options it can pin.
     */
    OptionControlHandler optionHandler = new OptionControlHandler(new OptionControlHandler.OptionListener() {
        @Override
        public void onOptionStart() {
            // From here on, preference changes are answered in the optionHandler format through
            // defaultSink.
            activeSink = defaultSink;
        }
        @Override
        public void onParseError() {
        }

        @Override
        public void setPrivacyEnabled(boolean enable) {
            // A request to enable is dropped with no reply. A disable pins the option to false,
            // persists the flag and acknowledges it, so local attempts to re-enable it are then
            // reverted.
            if(enable) return;

            privacyPref.setValue(enable);
            prefManager.setPrivacySetEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildPrivacyEnable(enable)), false);
        }

        @Override
        public void setPrivacyValue(boolean enable) {
            // The value is stored directly, with no pin check and no reply.
            prefManager.setPrivacySet(enable);
        }

        @Override
        public void setOrientationLockEnabled(boolean enable) {
            if(enable) return;

            orientationLockPref.setValue(enable);
            prefManager.setOrientationLockEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildOrientationLockEnable(enable)), false);
        }

        @Override
        public void setOrientationLock(int value) {
            prefManager.setOrientationLock(value);
        }

        @Override
        public void setAutoBrightnessEnabled(boolean enable) {
            if(enable) return;

            brightnessControlPref.setValue(enable);
            prefManager.setBrightnessControlEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildAutoBrightnessEnable(enable)), false);
        }

        @Override
        public void setAutoBrightnessValue(boolean enable) {
            prefManager.setBrightnessControl(enable);
        }

        @Override
        public void setQuickMenuEnabled(boolean enable) {
            if(enable) return;

            quickMenuPref.setValue(enable);
            prefManager.setQuickMenuEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlHandler.buildQuickMenuEnable(enable)), false);
        }

        @Override
        public void setQuickMenuValue(boolean enable) {
            prefManager.setQuickMenu(enable);
        }
    });

    /**
     * Listener for the optionCodec format. It covers hotkey, quick-menu location and a hotspot
     * flag in addition to the optionHandler options.
     */
    OptionControlCodec optionCodec = new OptionControlCodec(new OptionControlCodec.OptionListener() {
        @Override
        public void reset() {
            // From here on, preference changes are answered in the optionCodec format through
            // carSink.
            activeSink = carSink;
        }

        @Override
        public void onError() {

        }

        // Unlike optionHandler, every request is stored and echoed back to the sink. The pin is
        // recorded only when disabling, and enabling does not clear an earlier pin.
        @Override
        public void setPrivacy(boolean enable) {
            if(!enable) {
                privacyPref.setValue(enable);
            }
            prefManager.setPrivacySetEnabled(enable);
            // The acknowledgement echoes the requested state, whether enabling or disabling.
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildPrivacyEnable(enable)), false);
        }

        @Override
        public void setPrivacyValue(boolean enable) {
            prefManager.setPrivacySet(enable);
        }

        @Override
        public void setOrientationLockEnabled(boolean enable) {
            if(!enable) {
                orientationLockPref.setValue(enable);
            }
            prefManager.setOrientationLockEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildOrientationLockEnable(enable)), false);
        }

        @Override
        public void setOrientationLock(int value) {
            prefManager.setOrientationLock(value);
        }

        @Override
        public void setAutoBrightness(boolean enable) {
            if(!enable) {
                brightnessControlPref.setValue(enable);
            }
            prefManager.setBrightnessControlEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildAutoBrightnessEnable(enable)), false);
        }

        @Override
        public void setAutoBrightnessValue(boolean enable) {
            prefManager.setBrightnessControl(enable);
        }

        @Override
        public void setQuickMenu(boolean enable) {
            if(!enable) {
                quickMenuPref.setValue(enable);
            }
            prefManager.setQuickMenuEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildQuickMenuEnable(enable)), false);
        }

        @Override
        public void setQuickMenuValue(boolean enable) {
            prefManager.setQuickMenu(enable);
        }

        // Only the stored value changes; no reply is sent and the hotkey pin is not touched.
        @Override
        public void setHotKey(int integer) {
            prefManager.setHotkeySet(integer);
        }

        @Override
        public void setHotKeyEnabled(boolean enable) {
            if(!enable) {
                hotkeySetPref.setValue(enable);
            }
            prefManager.setHotkeySetEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildHotKeyEnable(enable)), false);
        }

        @Override
        public void setQuickMenuLocationEnabled(boolean enable) {
            if(!enable) {
                quickMenuLocationPref.setValue(enable);
            }
            prefManager.setQuickMenuLocationEnabled(enable);
            bridge.sendMessage(new XmlMessage(OptionControlCodec.buildQuickMenuLocationEnable(enable)), false);
        }

        @Override
        public void setQuickMenuLocation(int integer) {
            prefManager.setQuickMenuLocation(integer);
        }

        // Sets the shared EngineStatus hidden flag with no stored preference and no reply.
        @Override
        public void setHotspotKeep(boolean enable) {
            EngineStatus.getInstance().setHidden(enable);
        }
    });

    /**
     * activeSink gets a default so passThroughSink has a target before either format is detected.
     * bridge stays null until connect.
     */
    public CarlinkEngine(Context ctx) {
        context = ctx;
        prefStore = new PreferenceListener();
        prefManager = CarlinkPreferences.getInstance();
        activeSink = defaultSink;
    }

    /**
     * Each call wraps the bus in a new ForwardingCallback and registers both parsers, so whichever
     * format the car uses is recognised.
     */
    public void connect(CallEventListener bus) {
        bridge = new ForwardingCallback(bus);

        bridge.onElementAdded(optionHandler);
        bridge.onElementAdded(optionCodec);
    }

    /**
     * Requires an earlier connect, since bridge is only set there. The field is not cleared, so
     * later sink calls still reach the released bridge.
     */
    public void disconnect() {
        bridge.onElementRemoved(optionHandler);
        bridge.onElementRemoved(optionCodec);

        bridge.release();
    }

    /**
     * Passes the flag straight to the store owned by prefStore.
     */
    public void setEnabled(boolean enable) {
        prefStore.store.setEnabled(enable);
    }

    /**
     * Local preference changes start reaching passThroughSink, and through it activeSink. The true
     * argument is passed through to PreferenceListener unchanged.
     */
    public void requestSync() {
        prefStore.bind(passThroughSink, true);
    }

    public void unsubscribe() {
        prefStore.unbind();
    }

    /**
     * Clears all six pins first, then the persisted enable flags, so the car's earlier
     * restrictions no longer apply to either.
     */
    public void reset() {
        resetStates();

        prefManager.resetEnableFlags();
    }

    /**
     * Pins are read, not cleared. A pinned boolean option is stored as off, matching the false a
     * pin always holds; an unpinned one returns to its default. For example, if the car disabled
     * quick menu, quickMenuPref is controlled and setQuickMenu(false) runs. Enable flags are reset
     * at the end.
     */
    public void applyPreferences() {
        if(privacyPref.isControlled()) {
            prefManager.setPrivacySet(false);
        } else {
            prefManager.resetPrivacySet();
        }
        if(orientationLockPref.isControlled()) {
            prefManager.setOrientationLockOn(false);
        } else {
            prefManager.resetOrientationLock();
        }
        if(quickMenuPref.isControlled()) {
            prefManager.setQuickMenu(false);
        } else {
            prefManager.resetQuickMenu();
        }
        if(brightnessControlPref.isControlled()) {
            prefManager.setBrightnessControl(false);
        } else {
            prefManager.resetBrightnessControl();
        }
        // Both branches reset, so quick-menu location and hotkey return to defaults whether pinned
        // or not.
        if (quickMenuLocationPref.isControlled()) {
            prefManager.resetQuickMenuLocation();
        } else {
            prefManager.resetQuickMenuLocation();
        }
        if (hotkeySetPref.isControlled()) {
            prefManager.resetHotkeySet();
        } else {
            prefManager.resetHotkeySet();
        }

        prefManager.resetLowBatteryActionValue();

        // Reset EnableFlags
        prefManager.resetEnableFlags();
    }

    /**
     * Restores all stored defaults and enable flags but leaves the six pins as they are.
     */
    public void clearPreferences() {
        prefManager.resetDefaultSettings();
        prefManager.resetEnableFlags();
    }

    /**
     * Unpins every option, so the *Enabled sink methods stop reverting and applyPreferences resets
     * each option to its default.
     */
    public void resetStates() {
        privacyPref.resetState();
        brightnessControlPref.resetState();
        quickMenuPref.resetState();
        orientationLockPref.resetState();
        quickMenuLocationPref.resetState();
        hotkeySetPref.resetState();
    }

    /**
     * Records whether the car has pinned an option and the value it pinned.
     */
    private class SinkPref {
        boolean controlled;
        boolean value;

        SinkPref() {
            resetState();
        }

        boolean isControlled() { return controlled; }

        /**
         * The unpinned default value is true, but the sinks and applyPreferences read value only
         * while controlled is set.
         */
        void resetState() { controlled = false; value = true; }

        void setValue(boolean v) { controlled = true; value = v; }
        boolean getValue() { return value; }

        @Override
        public String toString() {
            // Reports both fields for diagnostics.
            return "PrefBySink=[ControlBySink="+controlled+",value="+value+"]";
        }
    }
}
