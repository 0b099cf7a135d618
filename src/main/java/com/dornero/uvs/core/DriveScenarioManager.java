/*
 * Runs the safe-driving check and passes its BlockState results to registered ScenarioListeners.
 * startChecking creates a SafeDrivingController lazily from the app checker and the SDC code. Its
 * results go through ReportDispatcher to the main looper, where handleResult stamps each with the
 * driving flag and notifies listeners only on a change. Drive status comes from a local broadcast
 * or from onDriveStatus and takes the same route through handleDriveState. In OLD mode checkStart
 * starts checking on its own, NEW mode also needs activate(true), and an undefined mode never
 * starts; setAppChecker and setSdcCode must come first or startChecking throws.
 */
package com.dornero.uvs.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.api.model.WhitelistPackage;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.safedriving.BlockState;
import com.dornero.uvs.core.safedriving.SafeDrivingController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class DriveScenarioManager
{
    private Context context;
    private SafeDrivingController scenarioChecker = null;
    private LayoutAnalyzer appChecker;
    private ApiManager apiClient;
    private final Object lock = new Object();
    /**
     * Guarded by lock; each listener is stored once, compared by identity.
     */
    private List<ScenarioListener> listeners = new LinkedList<>();
    private String sdcCode = null;
    private ScenarioMode mode = ScenarioMode.NOT_DEFINED;
    private boolean running = false;
    private BroadcastReceiver driveReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with this action carry the drive flag in an extra of the same name, which
            // reads as false when absent.
            if (intent.getAction().equals("test_drive_status"))
            {
                boolean drive = intent.getBooleanExtra("test_drive_status", false);
                onDriveStatus(drive);
            }
        }
    };
    private boolean activated = false;
    private SafeDrivingController.BlockStateListener checkerListener = new SafeDrivingController.BlockStateListener()
    {
        @Override
        public void onBlockState(BlockState result)
        {
            // Results are not handled here but posted, so handleResult always runs on the main
            // looper.
            reportDispatcher.postResult(result);
        }
    };
    /**
     * driving and currentResult are written only by the dispatcher callbacks on the main looper.
     */
    private boolean driving = false;
    private ReportDispatcher reportDispatcher;
    private BlockState currentResult = null;

    public interface ScenarioListener
    {
        void onScenarioResult(BlockState result);
        void onDriveChanged(boolean drive);
    }

    private enum ScenarioMode
    {
        NOT_DEFINED,
        OLD,
        NEW
    }

    public DriveScenarioManager(Context context, ApiManager apiClient)
    {
        this.context = context;
        this.apiClient = apiClient;
        reportDispatcher = new ReportDispatcher(context);
        IntentFilter filter = new IntentFilter("test_drive_status");
        LocalBroadcastManager.getInstance(context).registerReceiver(driveReceiver, filter);
    }

    /**
     * A new listener is sent the latest result at once, if there is one, so it does not wait for
     * the next change.
     */
    public synchronized void addListener(ScenarioListener listener)
    {
        synchronized (lock)
        {
            ListIterator<ScenarioListener> iterator = listeners.listIterator();
            while (iterator.hasNext())
            {
                ScenarioListener next = iterator.next();
                if (next == listener)
                    return;
            }
            listeners.add(listener);

            if (currentResult != null)
                notifyListeners(listener, currentResult);
        }
    }

    public synchronized void removeListener(ScenarioListener listener)
    {
        synchronized (lock)
        {
            ListIterator<ScenarioListener> iterator = listeners.listIterator();
            while (iterator.hasNext())
            {
                ScenarioListener next = iterator.next();
                if (next == listener)
                {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * A null newListener notifies every stored listener; otherwise only the given one. In OLD mode
     * each also gets onDriveChanged with the result's blocked flag, and all calls happen while
     * holding lock.
     */
    public void notifyListeners(ScenarioListener newListener, BlockState currentResult)
    {
        synchronized (lock)
        {
            if (newListener == null)
            {
                ListIterator<ScenarioListener> iterator = listeners.listIterator();
                if (listeners.size() > 0)
                {
                    while (iterator.hasNext())
                    {
                        ScenarioListener next = iterator.next();

                        next.onScenarioResult(currentResult);

                        if (mode == ScenarioMode.OLD)
                            next.onDriveChanged(currentResult.isBlocked());
                    }
                }
                else
                    Log.e("safed-scenario", "No listener");
            }
            else
            {
                newListener.onScenarioResult(currentResult);
                if (mode == ScenarioMode.OLD)
                    newListener.onDriveChanged(currentResult.isBlocked());
            }
        }
    }

    /**
     * checkStart runs again only after activate(true), so a mode chosen later can still start
     * checking.
     */
    public void setOldMode(boolean old)
    {
        CrashLogger.logVerbose("safed-scenario", "setOldMode : " + old + ", cur -> " + activated);
        if (old)
            mode = ScenarioMode.OLD;
        else
            mode = ScenarioMode.NEW;

        if (activated)
            checkStart();
    }

    public void setSdcCode(String code)
    {
        CrashLogger.logVerbose("safed-scenario", "setSDC : " + code);
        sdcCode = code;
    }

    public void setAppChecker(LayoutAnalyzer checker)
    {
        appChecker = checker;
    }

    /**
     * activate(false) stops checking and clears activated but keeps the controller. Only
     * deactivate() disposes the controller.
     */
    public void activate(boolean enabled)
    {
        CrashLogger.logVerbose("safed-scenario", "activate + : " + enabled);
        if (!enabled)
        {
            activated = enabled;
            stopChecking();
            CrashLogger.logVerbose("safed-scenario", "activate -");
            return;
        }

        // activated is set before checkStart because NEW mode reads it to decide whether to start.
        activated = enabled;
        checkStart();
        CrashLogger.logVerbose("safed-scenario", "activate -");
    }

    public void checkStart()
    {
        CrashLogger.logVerbose("safed-scenario", "checkStart +");
        {
            // NOT_DEFINED never starts; OLD starts whatever activated holds.
            if (mode == ScenarioMode.NOT_DEFINED)
            {
                CrashLogger.logTrace("safed-scenario", "checkStart : MODE IS NOT DEFINED");
            }
            else if (mode == ScenarioMode.OLD)
            {
                CrashLogger.logVerbose("safed-scenario", "checkStart : START OLD MODE");
                startChecking();
            }
            else
            {
                // NEW MODE
                if (activated)
                {
                    CrashLogger.logVerbose("safed-scenario", "checkStart : START NEW MODE");
                    startChecking();
                }
                else
                {
                    CrashLogger.logTrace("safed-scenario", "checkStart : NEW MODE -> NOT ACTIVATED");
                }
            }
        }
        CrashLogger.logVerbose("safed-scenario", "checkStart -");
    }

    private void startChecking()
    {
        // These checks come before the running test, so a missing checker or code throws even when
        // checking is already running.
        if (appChecker == null)
            throw new IllegalStateException("start : no topappchecker");

        if (sdcCode == null)
            throw new IllegalStateException("start : no SDC");

        // running makes repeated starts no-ops until stopChecking or deactivate clears it.
        if (running)
            return;

        if (scenarioChecker == null)
        {
            scenarioChecker = new SafeDrivingController(context, checkerListener, appChecker, sdcCode);
            scenarioChecker.register();
            DebugState.getInstance().setActive(true, sdcCode);
            // The callback checks for null because deactivate may have dropped the controller
            // before the whitelist is delivered.
            apiClient.requestWhitelist(sdcCode, new ApiManager.WhitelistCallback()
            {
                @Override
                public void onWhitelistReady(ArrayList<WhitelistPackage> result)
                {
                    if (scenarioChecker != null)
                        scenarioChecker.loadAppList(result);
                }
            });
        }
        else
        {
            // A controller kept by activate(false) is only registered again, with no new whitelist
            // request.
            scenarioChecker.register();
            DebugState.getInstance().setActive(true, sdcCode);
        }

        running = true;
    }

    public void deactivate()
    {
        if (scenarioChecker != null)
        {
            stopChecking();
            scenarioChecker.dispose();
            scenarioChecker = null;
        }

        // After this, drive broadcasts no longer reach onDriveStatus.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(driveReceiver);

        running = false;
        // Mode goes back to NOT_DEFINED, so setOldMode must be called again before checking can
        // restart.
        mode = ScenarioMode.NOT_DEFINED;
        activated = false;
    }

    private void stopChecking()
    {
        if (scenarioChecker != null)
        {
            DebugState.getInstance().setActive(false, sdcCode);
            scenarioChecker.unregister();
        }

        running = false;
    }

    public void onDriveStatus(boolean drive)
    {
        DebugState.getInstance().setPaused(drive);

        // Driving can start a stopped check, but the end of driving never stops one.
        if (!running && drive)
            checkStart();

        // Drive state is always forwarded, so it is known when a controller starts later.
        reportDispatcher.postDriveState(drive);
    }

    private void handleDriveState(boolean drive)
    {
        CrashLogger.logVerbose("safed-scenario", "handleDriveState : drive=" + drive + ", current " + currentResult);

        driving = drive;
        // With no result yet nothing is reported; otherwise listeners hear of it only when
        // setActive returns true.
        boolean active = currentResult == null ? false : currentResult.setActive(driving);
        if (active)
        {
            CrashLogger.logVerbose("safed-scenario", "handleDriveState : " + currentResult);
            notifyListeners(null, currentResult);
        }
    }

    private void handleResult(BlockState result)
    {
        // The result is stamped with the current drive flag before it is compared with
        // currentResult.
        result.setActive(driving);
        CrashLogger.logVerbose("safed-scenario", "handleResult : new " + result + ", current " + currentResult);

        // The first result is always reported; later ones only when they differ from the stored
        // one.
        boolean changed = currentResult == null || !currentResult.equals(result);
        if (changed)
        {
            currentResult = result;

            CrashLogger.logTrace("safed-scenario", "handleResult : Mode " + mode + ", REPORT -> " + currentResult);
            notifyListeners(null, currentResult);
        }
    }

    /**
     * Moves work onto the main looper: message 0 carries the drive flag in arg1 and message 1
     * carries a BlockState in obj.
     */
    private class ReportDispatcher
    {
        private Handler handler;

        public ReportDispatcher(Context context)
        {
            handler = new Handler(context.getMainLooper(), new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    if (msg.what == 0)
                        handleDriveState(msg.arg1 == 1);
                    else if (msg.what == 1)
                        handleResult((BlockState) msg.obj);

                    return true;
                }
            });
        }

        public void postDriveState(boolean drive)
        {
            // Pending messages of the same kind are dropped first, so only the newest drive state
            // or result is handled when several queue up.
            handler.removeMessages(0);
            Message msg = handler.obtainMessage(0, drive ? 1 : 0, 0);
            handler.sendMessage(msg);
        }

        public void postResult(BlockState result)
        {
            handler.removeMessages(1);
            Message msg = handler.obtainMessage(1, result);
            handler.sendMessage(msg);
        }
    }
}
