package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.dornero.uvs.core.log.CrashLogger;

import java.util.ArrayList;

/**
 * Accessibility service that passes window events to EventDispatcher and the WorkScheduler. Its
 * static entry points let other components queue work while the service is alive.
 */
public class TopActivityAccessibility extends AccessibilityService {

    static TopActivityAccessibility instance;
    private WorkScheduler scheduler;
    private ArrayList<WorkListener> listeners = new ArrayList<>();
    private static boolean hasError = false;
    private static boolean serviceConnected = false;


    {
        // This runs when the system constructs the service, before onCreate. The scheduler stays
        // null until onCreate, which is why the static callers check both.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.scheduler = new WorkScheduler(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        listeners.clear();
        super.onDestroy();
    }

    public void setWorkFinished(boolean success) {
        if (scheduler != null) {
            scheduler.onWorkResult(success);
        }

    }

    public static TopActivityAccessibility getInstance() {
        return instance;
    }

    /**
     * If the service or its scheduler does not exist yet, the work is dropped and the caller gets
     * no result callback.
     */
    public static void postWork(AccessibilityAgreement agreement) {
        if (instance != null && instance.scheduler != null) {
            instance.scheduler.enqueue(agreement);
        }
    }

    public static void postWorkDelayed(AccessibilityAgreement agreement, long delayMillis) {
        if (instance != null && instance.scheduler != null) {
            instance.scheduler.enqueueDelayed(agreement, delayMillis);
        }
    }

    public static boolean isOverlayVisible() {
        boolean result = false;
        if (instance != null && instance.scheduler != null) {
            result = instance.scheduler.isOverlayVisible();
        }
        return result;
    }

    /**
     * Searches the enabled-services list for the "package/class" component name as a substring.
     * Returns false when accessibility is off, when the list is null, or when the setting is
     * missing.
     */
    public static boolean isServiceEnabled(Context context) {
        String service = context.getPackageName() + "/" + TopActivityAccessibility.class.getName();
        try {
            int accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    return (settingValue.contains(service));
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            CrashLogger.logException(e);
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Exceptions are logged and swallowed so one bad event does not stop the service. They are
        // rethrown only when hasError is true.
        try {
            EventDispatcher.getInstance().onEvent(event, this);
            scheduler.onEvent(event);
        } catch (Exception e) {
            CrashLogger.logException(e);
            Log.e("eng-acc-svc", "******************************************************************");
            Log.e("eng-acc-svc", "*******************************************************************");
            Log.e("eng-acc-svc", "******************************************************************");
            Log.e("eng-acc-svc", "*******************************************************************");
            Log.e("eng-acc-svc", "******************************************************************");
            Log.e("eng-acc-svc", " " + e);
            Log.e("eng-acc-svc", "******************************************************************");
            Log.e("eng-acc-svc", "*******************************************************************");
            Log.e("eng-acc-svc", "******************************************************************");
            Log.e("eng-acc-svc", "*******************************************************************");
            Log.e("eng-acc-svc", "******************************************************************");
            if (hasError) {
                throw new IllegalStateException("ERROR");
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    public static boolean isConnected() {
        return serviceConnected;
    }

    /**
     * serviceConnected is static, so isConnected works without an instance. It becomes true on
     * connect and false again on unbind.
     */
    @Override
    protected void onServiceConnected() {
        serviceConnected = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        serviceConnected = false;
        return super.onUnbind(intent);
    }

    /**
     * Listeners are called in list order while the list's monitor is held, so a slow listener
     * blocks other callers of this method.
     */
    public void notifyListeners(boolean working) {

        synchronized (listeners) {
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++) {
                    WorkListener listener = listeners.get(i);
                    listener.onChanged(working);
                }
            }
        }
    }

    /**
     * Only the down half of the back key triggers the global back action, so one press gives one
     * action.
     */
    public static void handleBackKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                getInstance().performGlobalAction(GLOBAL_ACTION_BACK);
            }
        }
    }


    public static void lockScreen() {
        getInstance().performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
    }


    public interface WorkListener {
        void onChanged(boolean working);
    }
}
