/*
 * Turns phone call state changes into car mode switches: while a call is ringing or off hook, car
 * mode is turned off, and when the line goes idle it is turned back on through CarModeControl.
 * init must run once before getInstance returns anything but null. startListening registers the
 * listener with TelephonyManager only when the device passes checkSupported. The listening flag is
 * shared by start, stop and updateCarMode, so a callback arriving while not listening updates
 * callState but pushes no car mode change.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.core.utils.DeviceUtil;

/**
 *  This helper class will inform current cell call state changed to CarMode
 */
public class CallStateMonitor {
    private Context appContext;
    private TelephonyManager telephonyManager;
    /**
     * Starts as idle, so isCallIdle reports true until the first callback arrives.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Prevents registering the listener twice, and gates updateCarMode.
     */
    private boolean listening = false;
    /**
     * Computed once in the constructor; startListening does nothing while this is false.
     */
    private boolean supported = false;

    private static CallStateMonitor instance;

    PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Stored before the switch so isCallIdle reflects the latest state even when
            // updateCarMode ignores it.
            callState = state;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:  // no call
                    updateCarMode(true);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    updateCarMode(false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    updateCarMode(false);
                    break;
            }
        }
    };

    private CallStateMonitor(Context ctx) {
        appContext = ctx;
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        supported = checkSupported();
        instance = this;
    }

    public static CallStateMonitor getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // A second call throws IllegalStateException rather than replacing the existing monitor.
        if (instance != null) {
            throw new IllegalStateException("initialized already");
        }
        instance = new CallStateMonitor(context);
    }

    public boolean isSupported() {
        return supported;
    }

    private boolean checkSupported() {
        // True on API level N or later, or on API levels LOLLIPOP and LOLLIPOP_MR1 when
        // DeviceUtil.ManufacturerCheck passes; every other device is reported unsupported.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                || (DeviceUtil.ManufacturerCheck.isLg() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)));
    }

    public boolean isCallIdle() {
        return (callState == TelephonyManager.CALL_STATE_IDLE);
    }

    public void startListening() {
        if (!isSupported()) {
            return;
        }

        if (listening) {
            return;
        }

        listening = true;
        // The flag is set before registering; LISTEN_CALL_STATE delivers onCallStateChanged for
        // each change.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopListening() {
        if (!listening) {
            return;
        }

        listening = false;
        // LISTEN_NONE unregisters the listener; callState keeps its last value.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    private void updateCarMode(boolean modeOn) {
        if (!listening) {
            return;
        }

        CarModeControl.getInstance().setCarMode(modeOn);
    }

}
