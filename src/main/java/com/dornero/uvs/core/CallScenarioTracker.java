/*
 * Combines the latest call state from CallStateMonitor with the latest screen layout from the
 * analyzer to decide whether a call screen is idle, ringing or busy, and whether a dialer in-call
 * UI is shown full screen or as a popup. start() registers the screen listener with the source and
 * the call listener on the given handler, loads the default dialer packages and listens for dialer
 * changes; stop() undoes this. Each input caches its latest value and calls updateState with the
 * other input's cached value. Nothing is computed until both have arrived, and only a result that
 * differs from the previous one reaches the listener.
 */
package com.dornero.uvs.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.analyzer.ScreenLayout;
import com.dornero.uvs.core.analyzer.WindowInfo;
import com.dornero.uvs.core.callscreen.CallScreenInfo;
import com.dornero.uvs.core.callscreen.CallStateMonitor;
import com.dornero.uvs.core.log.CrashLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallScenarioTracker
        implements CallStateMonitor.CallContextListener {

    public interface StateListener {
        void onStateChanged(CallScreenInfo callScreenInfo);
    }

    /**
     * Appended to the dialer list only on releases before Marshmallow.
     */
    private static String[] phonePackages = new String[] {
        "com.lge.ltecall",                  // LGE
        "com.android.phone",
    };

    /**
     *  Maps a dialer app package to its in-call UI package.
     */
    private static class DialerPair {
        private String dialerPackage;
        private String incallPackage;

        public DialerPair(String dialerPackage, String incallPackage) {
            this.dialerPackage = dialerPackage;
            this.incallPackage = incallPackage;
        }

        public String getDialerPackage() {
            return dialerPackage;
        }

        public String getIncallPackage() {
            return incallPackage;
        }
    }

    /**
     * Dialer packages listed here are swapped for their in-call UI package, because the in-call
     * screen is what appears in visible windows during a call.
     */
    private static DialerPair[] dialerPairs = {
        new DialerPair("com.samsung.android.dialer", "com.samsung.android.incallui"),
        new DialerPair("com.android.dialer", "com.android.incallui"),
        new DialerPair("com.android.contacts", "com.android.incallui"),
        new DialerPair("com.samsung.android.contacts", "com.samsung.android.incallui")
    };

    private Context context;
    private CallEventListener source;
    private StateListener listener;
    private Handler handler = null;
    private List<String> defaultDialers;

    public CallScenarioTracker(Context context, CallEventListener source) {
        this.context = context;
        this.source = source;
    }

    /**
     * The handler receives CallStateMonitor callbacks, and screen results are posted to it, so
     * updateState runs on its thread.
     */
    public void start(Handler handler) {
        this.handler = handler;
        this.source.onResultListenerAdded(screenListener);
        CallStateMonitor.getInstance().addListener(this, handler);
        // Until this assignment defaultDialers is null, and both dialer checks return false.
        this.defaultDialers = getDefaultDialers(context);

        IntentFilter dialerChnageFilter = new IntentFilter(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED);
        context.registerReceiver(dialerChangeReceiver, dialerChnageFilter);
    }

    public void stop() {
        CallStateMonitor.getInstance().removeListener(this);
        if (this.source != null) {
            this.source.onResultListenerRemoved(screenListener);
            this.source = null;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when stop() runs without start().
        try {
            context.unregisterReceiver(dialerChangeReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * From Marshmallow on, the list holds only the system default dialer. Earlier releases list
     * every activity that handles ACTION_DIAL, followed by the fixed phone packages.
     */
    static public List<String> getDefaultDialers(Context context) {
        List<String> list = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String defaultPackage = ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getDefaultDialerPackage();
            list.add(defaultPackage);
        } else {
            Intent dialerIntent = new Intent();
            dialerIntent.setAction(Intent.ACTION_DIAL);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(dialerIntent, 0);
            for (ResolveInfo d: resolvedActivities) {
                list.add(d.activityInfo.packageName);
            }

            for (String phonePackage: phonePackages) {
                list.add(phonePackage);
            }
        }

        // replace to incallui package
        for (int i=0;i<list.size();i++) {
            String pkg = list.get(i);
            for (DialerPair pair: dialerPairs) {
                if (pair.getDialerPackage().equals(pkg)) {
                    list.set(i, pair.getIncallPackage());
                }
            }
        }

        CrashLogger.logVerbose("eng-call-scenario", "list : " + list);
        return list;
    }

    private String formatNumber(String phoneNumber) {
        return PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
    }

    /**
     * Only the windows counted by countVisibleApps are checked; a match means the in-call UI is a
     * visible application.
     */
    private boolean hasDialerComponent(LayoutState screen) {
        if (defaultDialers == null) return false;
        ScreenLayout layout = screen.getLayout();
        for (int i=0;i<layout.countVisibleApps();i++) {
            WindowInfo info = screen.getLayout().getApplication(i);
            if (defaultDialers.contains(info.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the wider list of visible components; updateState calls this only after
     * hasDialerComponent fails.
     */
    private boolean hasDialerInCallList(LayoutState screen) {
        if (defaultDialers == null) return false;
        List<WindowInfo> visibleComponents = screen.getLayout().getVisibleComponents();
        if (visibleComponents.size() > 0) {
            for (WindowInfo info: visibleComponents) {
                if (defaultDialers.contains(info.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateState(CallStateMonitor.CallContext call, LayoutState screen) {
        // Both inputs must be present, so a screen result that comes before any call state is
        // dropped here.
        if (call != null && screen != null) {
            CallScreenInfo.CallScreenState callScreenState = CallScreenInfo.CallScreenState.CALL_SCREEN_IDLE;

            // Any other state value leaves the default IDLE.
            if (call.state == TelephonyManager.CALL_STATE_IDLE) {
                callScreenState = CallScreenInfo.CallScreenState.CALL_SCREEN_IDLE;
            } else if (call.state == TelephonyManager.CALL_STATE_RINGING){
                callScreenState = CallScreenInfo.CallScreenState.CALL_SCREEN_RINGING;
            } else if (call.state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callScreenState = CallScreenInfo.CallScreenState.CALL_SCREEN_BUSY;
            }

            CallScreenInfo info = CallScreenInfo.obtain();
            info.set(callScreenState,
                    formatNumber(call.number),
                    CallStateMonitor.lookupContactName(this.context, call.number),
                    call.elapsedTime);


            // A full-screen match takes priority over a popup match; an idle call gets neither
            // flag.
            if (callScreenState != CallScreenInfo.CallScreenState.CALL_SCREEN_IDLE) {
                if (hasDialerComponent(screen)) {
                    info.setFullCallScreen(true);
                } else if (hasDialerInCallList(screen)) {
                    info.setPopupCallScreen(true);
                }
            }

            // The first result always counts as new because lastState starts null. The stored
            // value comes from copy(), not from the instance given to the listener.
            if (info.equals(lastState) == false) {
                notifyListener(info);    // new status
                lastState = info.copy();
            }
        }
    }

    private CallScreenInfo lastState = null;
    private CallStateMonitor.CallContext lastCallContext = null;
    private LayoutState lastScreen = null;

    LayoutAnalyzer.ResultListener screenListener = new LayoutAnalyzer.ResultListener() {
        @Override
        public void onResult(LayoutState state, AccessibilityRecord event) {
            CrashLogger.logVerbose("eng-call-scenario", "onScreenCompositionChanged -> " + state);
            // The posted update reads lastCallContext when it runs on the handler, while
            // lastScreen is assigned here on the calling thread after the post.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateState(lastCallContext, state);
                }
            });
            lastScreen = state;
        }
    };

    private BroadcastReceiver dialerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole list is rebuilt; the new package name in the extra is only logged.
            if (intent.getAction().equals(TelecomManager.ACTION_DEFAULT_DIALER_CHANGED)) {
                String packageName = intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME);
                CrashLogger.logVerbose("eng-call-scenario", "ACTION_DEFAULT_DIALER_CHANGED : " + packageName);
                defaultDialers = getDefaultDialers(CallScenarioTracker.this.context);
            }
        }
    };

    private void notifyListener(CallScreenInfo info) {
        CrashLogger.logVerbose("eng-call-scenario", "notifyToListener : " + info.toString());
        StateListener listener = this.listener;
        if (listener != null) {
            listener.onStateChanged(info);
        }
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the listener whatever instance is passed in.
     */
    public void clearListener(StateListener listener) {
        this.listener = null;
    }

    @Override
    public void onStateChanged(CallStateMonitor.CallContext call) {
        CrashLogger.logVerbose("eng-call-scenario", "onCallContextChanged (" + call.state + ") -> " + call.number + " , time : " + call.elapsedTime);
        updateState(call, lastScreen);
        lastCallContext = call;
    }
}
