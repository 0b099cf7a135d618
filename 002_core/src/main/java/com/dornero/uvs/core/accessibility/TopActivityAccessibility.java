/*
 * An accessibility service that passes each event first to ParserDispatcher and then to its
 * WorkScheduler. It also offers static entry points that let other code queue work, query state
 * and trigger global actions. The constructor stores the latest instance in a static field. The
 * work and state helpers do nothing when there is no instance or scheduler yet, while the key and
 * global-action helpers need a live instance. sConnected tracks the binding between
 * onServiceConnected and onUnbind, and notifyListeners forwards the scheduler's working/idle
 * changes to registered listeners.
 */
package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.dornero.uvs.core.logging.Logger;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TopActivityAccessibility extends AccessibilityService {
    /**
     * Set in the constructor and not cleared in onDestroy.
     */
    static TopActivityAccessibility instance;
    private static boolean sDebugMode = false;
    private static boolean sConnected = false;
    private WorkScheduler scheduler;
    private ArrayList<StateListener> listeners = new ArrayList();
    public TopActivityAccessibility() {
        super();
        this.instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The scheduler is created here rather than in the constructor. Between construction and
        // onCreate, instance is already set but postWork, postWorkDelayed and isWorking treat the
        // service as unavailable.
        this.scheduler = new WorkScheduler(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        this.listeners.clear();
        super.onDestroy();

    }

    /**
     * Passes an externally reported result for the active work to the scheduler; the call is
     * ignored before onCreate.
     */
    public void onWorkResult(boolean result) {
        if ( this.scheduler != null )
            this.scheduler.onWorkResult(result);
    }

    public static TopActivityAccessibility getInstance() {
        return instance;
    }

    public static void postWork(AccessibilityWork work) {
        if ( instance != null && instance.scheduler != null ) {
            instance.scheduler.enqueue(work);

        }
    }

    public static void postWorkDelayed(AccessibilityWork work, long delay) {
        if ( instance != null && instance.scheduler != null ) {
            instance.scheduler.enqueueDelayed(work, delay);
        }
    }

    /**
     * "Working" means the scheduler's overlay is visible. On Q or later OverlayController never
     * shows one, so this returns false there.
     */
    public static boolean isWorking() {
        return (instance != null && instance.scheduler != null )?instance.scheduler.isOverlayVisible():false;
    }

    /**
     * First checks the global accessibility switch, then looks for
     * "package/fully.qualified.ClassName" as a substring of the enabled-services setting. A
     * missing ACCESSIBILITY_ENABLED setting is logged and reported as disabled.
     */
    public static boolean isServiceEnabled(Context context) {
        boolean enabled = false;
        String serviceName = context.getPackageName()+"/"+TopActivityAccessibility.class.getName();

        try {
            int accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityEnabled == 1) {

                String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

                if (settingValue != null && settingValue.contains(serviceName)) {
                    enabled = true;
                }
            }
        }
        catch (Settings.SettingNotFoundException e){ Logger.logException(e); }

        return enabled;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // The parser runs before the scheduler, so snapshots are published before the active work
        // sees the same event. If the parser throws, the scheduler never gets that event.
        // Exceptions are logged and swallowed unless sDebugMode is set, in which case an
        // IllegalStateException is thrown.
        try {
            ParserDispatcher.getInstance().parseEvent(event,this);
            this.scheduler.onEvent(event);
        }
        catch (Exception e) {
            Logger.logException(e);

            android.util.Log.e("eng-acc-svc", "******************************************************************");
            android.util.Log.e("eng-acc-svc", "*******************************************************************");
            android.util.Log.e("eng-acc-svc", "******************************************************************");
            android.util.Log.e("eng-acc-svc", "*******************************************************************");
            android.util.Log.e("eng-acc-svc", "******************************************************************");
            android.util.Log.e("eng-acc-svc", " " + e);
            android.util.Log.e("eng-acc-svc", "******************************************************************");
            android.util.Log.e("eng-acc-svc", "*******************************************************************");
            android.util.Log.e("eng-acc-svc", "******************************************************************");
            android.util.Log.e("eng-acc-svc", "*******************************************************************");
            android.util.Log.e("eng-acc-svc", "******************************************************************");

            if (sDebugMode) throw new IllegalStateException("ERROR");

        }
        finally {
            if (sDebugMode) ;
        }

    }

    public static boolean isConnected() {
        return sConnected;
    }
    @Override
    protected void onServiceConnected() {
        sConnected = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sConnected = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onInterrupt() {

    }

    public interface StateListener {
        public void onStateChanged(boolean working);
    }

    /**
     * Calls every registered listener in list order while holding the list's monitor. Any code
     * that synchronizes on the same list waits until delivery has finished.
     */
    public void notifyListeners(boolean working) {
      synchronized(this.listeners) {
          if ( this.listeners.size() > 0 ) {
              for(int i=0; i<this.listeners.size();i++)
                  this.listeners.get(i).onStateChanged(working);
          }
      }
    }

    /**
     * Only the ACTION_DOWN of BACK performs the global back action, so a press-and-release pair
     * fires it once. getInstance() must be non-null here.
     */
    public static void handleKeyEvent(KeyEvent event) {
        if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
            getInstance().performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    /**
     * Toggles split screen through the system global action; as with handleKeyEvent, a live
     * service instance is required.
     */
    public static void triggerGlobalAction() {
        getInstance().performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
    }

}
