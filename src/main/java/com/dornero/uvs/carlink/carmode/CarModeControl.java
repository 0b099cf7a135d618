/*
 * Wraps the system UiModeManager to switch Android car mode on and off, relays the system's car
 * mode enter and exit broadcasts to registered listeners, and can open the car dock home screen.
 * It is one shared receiver object. init must run on it first, because the context, listener map
 * and UiModeManager are set only there. Entering car mode is refused while a phone call is ringing
 * or active. While carModeForced is true, the queries report car mode as available and active, and
 * the switching and registration methods do nothing.
 */
package com.dornero.uvs.carlink.carmode;

import android.Manifest;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.util.CallStateMonitor;

import java.util.HashMap;
import java.util.Map;

public class CarModeControl extends BroadcastReceiver{

    private static CarModeControl instance = new CarModeControl();

    private CarModeControl() {
    }

    public static CarModeControl getInstance() {
        return instance;
    }


    /**
     * Each listener is both key and value, so the map acts as a set: adding the same listener
     * twice keeps one entry. It stays null until init, and the add, remove and dispatch paths
     * check for that.
     */
    private HashMap<CarModeListener, CarModeListener> listeners = null;
    private Context context;
    private boolean receiverRegistered = false;
    /**
     * When true, isCarModeActive and canEnterCarMode answer true, and applyCarMode,
     * registerReceiver and unregisterReceiver return at once.
     */
    private boolean carModeForced = false;

    private UiModeManager uiModeManager;

    /**
     * isCarModeActive, setCarMode and the car dock methods use the context and UiModeManager
     * without null checks, so this must run first. Calling it again replaces the listener map,
     * which drops every registered listener.
     */
    public void init(Context context) {
        this.context = context;
        this.listeners = new HashMap<>();
        uiModeManager = (UiModeManager) this.context.getSystemService(Context.UI_MODE_SERVICE);
    }

    public void registerReceiver() {
        // The non-short-circuit | evaluates both flags but gives the same result as ||, so a
        // receiver that is already registered is not registered a second time.
        if (receiverRegistered | carModeForced)
            return;

        if (this.context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
            intentFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);

            // Delivers the system's enter and exit car mode broadcasts to onReceive below.
            this.context.registerReceiver(this, intentFilter);
        }
        this.receiverRegistered = true;
    }

    public void unregisterReceiver(){
        // Skips when nothing is registered, which avoids the exception Context.unregisterReceiver
        // throws for an unknown receiver.
        if (!receiverRegistered | carModeForced) {
            return;
        }

        if (this.context != null) {
            this.context.unregisterReceiver(this);
            this.receiverRegistered = false;
        }
    }

    public void addListener(CarModeListener listener) {
        if (this.listeners != null) {
            if (listener != null) {
                this.listeners.put(listener, listener);
            }
        }
    }

    public void removeListener(CarModeListener listener) {
        if (this.listeners != null) {
            if (listener != null) {
                this.listeners.remove(listener);
            }
        }
    }

    public void setCarMode(boolean flag) {
        applyCarMode(flag, 0);
    }

    /**
     * The flags go straight to enableCarMode or disableCarMode, and setCarMode passes 0. Example:
     * setCarMode(true) in normal mode with no call calls enableCarMode(0), while the same call
     * during a ringing or active call returns with no change. Disabling has no call check.
     */
    private void applyCarMode(boolean flag, int flags) {
        if (carModeForced) {
            return;
        }

        // Compares against the live UI mode, so a request for the mode already in effect does
        // nothing.
        if (this.isCarModeActive() == flag) {
            return;
        }

        if (flag) {
            MainApplication mApp = (MainApplication) context.getApplicationContext();
            CallStateMonitor mCallStateMonitor = CallStateMonitor.getInstance();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From Android 12, getCallState needs READ_PHONE_STATE, so the call check runs only
            // when that permission is not denied; without the permission, car mode is entered even
            // during a call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED) {
                    if (mCallStateMonitor.isSupported()) {
                        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            return;
                        }
                    }
                }
            } else {
                if (mCallStateMonitor.isSupported()) {
                    if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        return;
                    }
                }
            }

            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                // nothing happened
            } else {
                uiModeManager.enableCarMode(flags);
            }
        } else {
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL) {
                // nothing happened
            } else {
                uiModeManager.disableCarMode(flags);
            }
        }
    }

    public boolean isCarModeActive() {
        if (carModeForced) {
            return true;
        }
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public boolean canEnterCarMode() {
        if (carModeForced) {
            return true;
        }
        return isCarDockResolvable(context);
    }

    /**
     * Resolves the default handler for a MAIN intent in the CAR_DOCK category. It returns true
     * only when that handler belongs to this app's package; no handler, or another app's activity,
     * gives false.
     */
    private static boolean isCarDockResolvable(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_CAR_DOCK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        final PackageManager pm = context.getPackageManager();
        final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_META_DATA);

        if (resolveInfo != null) {
            return resolveInfo.activityInfo.packageName.equals(context.getPackageName());
        }
        return false;
    }

    public void launchCarDock() {
        startCarDockHome(context);
    }

    private static void startCarDockHome(final Context context) {

        final PackageManager pm = context.getPackageManager();
        // The component is enabled only around startActivity. DONT_KILL_APP keeps this process
        // running across both changes of its enabled state.
        final ComponentName homeComponent = new ComponentName(context, FakeCarModeHomeActivity.class);

        // Enable the fake car dock home
        pm.setComponentEnabledSetting(homeComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Start Home
        Intent carDockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(carDockIntent);

        // Disable the fake car dock home again
        pm.setComponentEnabledSetting(homeComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Broadcasts that arrive while no listener is registered are dropped, not queued.
            if (listeners != null && listeners.isEmpty() == false) {
                // These evaluate to false, false and true, so UNKNOWN and ENTERED share a value.
                // Only the two car mode actions reach the loop, so flag there is false for enter
                // and true for exit.
                final boolean UI_MODE_UNKNOWN = -1 == 0;
                final boolean UI_MODE_ENTERED = 1 == 0;
                final boolean UI_MODE_EXITED = 0 == 0;
                boolean flag = UI_MODE_UNKNOWN;
                if (action.compareTo(UiModeManager.ACTION_ENTER_CAR_MODE) == 0) {
                    flag = UI_MODE_ENTERED;
                } else if (action.compareTo(UiModeManager.ACTION_EXIT_CAR_MODE) == 0) {
                    flag = UI_MODE_EXITED;
                } else {
                    return;
                }

                // The HashMap iterator is fail-fast, so a listener must not add or remove
                // listeners from inside its callback.
                for (Map.Entry<CarModeListener, CarModeListener> e : listeners.entrySet()) {
                    if (flag == UI_MODE_ENTERED) {
                        e.getValue().onCarModeEntered();
                    } else {
                        e.getValue().onCarModeExited();
                    }
                }
            }
        }
    }

    /**
     * Callbacks run on the thread that calls onReceive, which is the main thread for a receiver
     * registered without a handler.
     */
    public interface CarModeListener {
        void onCarModeEntered();

        void onCarModeExited();
    }

}
