/*
 * Runs a ScreenBlockController and turns its block results and in-process drive status broadcasts
 * into RestrictionState reports for registered listeners. Both inputs are posted through
 * ResultHandler to the main looper. There handleResult stamps each result with the last drive
 * state and reports it when it differs from the current one, and handleDriveState updates the
 * current result's active flag and reports a change. Checking never starts while the mode is
 * undefined, starts on any checkStart in the old mode, and in the new mode starts only when
 * activated. topAppChecker and sdc must be set before a start, and deactivate tears the controller
 * down and unregisters the receiver.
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

import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.api.model.WhitelistPackage;
import com.dornero.uvs.core.composition.ScreenComposition;
import com.dornero.uvs.core.debug.DebugLog;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.safedriving.RestrictionState;
import com.dornero.uvs.core.safedriving.ScreenBlockController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ScenarioManager {

    private enum ScenarioMode {
        NOT_DEFINED,
        OLD,
        NEW
    }

    private Context context;
    private ApiManager api;
    private ScreenBlockController checker = null;
    private final Object checkerLock = new Object();

    private List<ScenarioListener> listeners = new LinkedList<>();

    private String sdc = null;
    private ScenarioMode mode = ScenarioMode.NOT_DEFINED;
    private ScreenComposition topAppChecker;

    private boolean checkerRunning = false;

    /**
     * Registered through LocalBroadcastManager in the constructor, so only in-process broadcasts
     * reach it; the drive flag comes from an extra named like the action and defaults to false.
     */
    private BroadcastReceiver driveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("test_drive_status")) {
                boolean drive = intent.getBooleanExtra("test_drive_status", false);
                onDriveStatusChanged(drive);
            }
        }
    };

    private ResultHandler resultHandler;

    private boolean activated = false;
    /**
     * Results are only posted from here, so all comparison and reporting happens on the main
     * looper.
     */
    private ScreenBlockController.BlockListener checkerCallback = new ScreenBlockController.BlockListener() {
        @Override
        public void onBlockUpdate(RestrictionState result) {
            resultHandler.postResult(result);
        }
    };

    /**
     * Last drive state handled on the main looper; each new result is stamped with it before
     * comparison.
     */
    private boolean driving = false;
    /**
     * Last reported result, replayed to each listener as it is added.
     */
    private RestrictionState currentResult = null;

    public interface ScenarioListener {
        void onResult(RestrictionState result);
        void onDriveStateChanged(boolean state);
    }

    public ScenarioManager(Context context, ApiManager api) {
        this.context = context;
        this.api = api;
        this.resultHandler = new ResultHandler(this.context);

        IntentFilter driveFilter = new IntentFilter("test_drive_status");
        LocalBroadcastManager.getInstance(context).registerReceiver(driveReceiver, driveFilter);
    }

    /**
     * Listeners are compared by identity, so adding the same one twice has no effect; a new
     * listener at once receives the current result if one exists.
     */
    public synchronized void addListener(ScenarioListener listener) {
        synchronized (this.checkerLock) {
            ListIterator itr = this.listeners.listIterator();

            while (itr.hasNext()) {
                if (((ScenarioListener) itr.next()) == listener) {
                    return;
                }
            }

            this.listeners.add(listener);
            if (this.currentResult != null) {
                notifyListeners(listener, this.currentResult);
            }
        }
    }

    /**
     * Only the first identical entry is removed; removing an unknown listener does nothing.
     */
    public synchronized void removeListener(ScenarioListener listener) {
        synchronized (this.checkerLock) {
            boolean removed = false;

            ListIterator itr = this.listeners.listIterator();

            while (itr.hasNext()) {
                if (((ScenarioListener) itr.next()) == listener) {
                    removed = true;
                    itr.remove();
                    return;
                }
            }
        }
    }

    /**
     * A null listener means every registered listener, and all callbacks run while checkerLock is
     * held. In the old mode each listener also gets onDriveStateChanged with the result's blocking
     * state.
     */
    public void notifyListeners(ScenarioListener listener, RestrictionState result) {
        synchronized (this.checkerLock) {
            if (listener == null) {
                ListIterator itr = this.listeners.listIterator();
                if (listeners.size() > 0) {
                    while (itr.hasNext()) {
                        ScenarioListener l = (ScenarioListener) itr.next();
                        l.onResult(result);
                        if (mode == ScenarioMode.OLD) {
                            l.onDriveStateChanged(result.isBlocking());
                        }
                    }
                } else {
                    Log.e("safed-scenario", "No listener");
                }
            } else {
                listener.onResult(result);
                if (mode == ScenarioMode.OLD) {
                    listener.onDriveStateChanged(result.isBlocking());
                }
            }
        }
    }

    /**
     * Sets the scenario mode: old when true, new otherwise.
     *
     * @param mode flag to specify scenario mode
     */
    public void setOldMode(boolean mode) {
        Logger.verbose("safed-scenario", "setOldMode : " + mode + ", cur -> " + activated);
        if (mode) this.mode = ScenarioMode.OLD;
        else this.mode = ScenarioMode.NEW;

        // A mode change only triggers a start attempt once activated; it never stops a running
        // checker.
        if (activated) checkStart();
    }

    public void setSdc(String sdc) {
        Logger.verbose("safed-scenario", "setSDC : " + sdc);
        this.sdc = sdc;
    }

    public void setTopAppChecker(ScreenComposition checker) {
        this.topAppChecker = checker;
    }

    public void activate(boolean enabled) {
        Logger.verbose("safed-scenario", "activate + : " + enabled);
        // Deactivating stops the checker but keeps it, so a later start reuses it.
        if (!enabled) {
            this.activated = enabled;
            stopChecker();
            Logger.verbose("safed-scenario", "activate -");
        } else {
            this.activated = enabled;
            checkStart();
            Logger.verbose("safed-scenario", "activate -");
        }
    }

    public void checkStart() {
        Logger.verbose("safed-scenario", "checkStart +");
        // The old mode ignores the activated flag, so in that mode a drive broadcast can start
        // checking without activate.
        if (mode == ScenarioMode.NOT_DEFINED) {
            Logger.fine("safed-scenario", "checkStart : MODE IS NOT DEFINED");
        } else if (mode == ScenarioMode.OLD) {
            Logger.verbose("safed-scenario", "checkStart : START OLD MODE");
            startChecker();
        } else if (activated) {
            Logger.verbose("safed-scenario", "checkStart : START NEW MODE");
            startChecker();
        } else {
            Logger.fine("safed-scenario", "checkStart : NEW MODE -> NOT ACTIVATED");
        }
        Logger.verbose("safed-scenario", "checkStart -");
    }

    private void startChecker() {
        if (topAppChecker == null) {
            throw new IllegalStateException("start : no topappchecker");
        }
        if (sdc == null) {
            throw new IllegalStateException("start : no SDC");
        }

        // checkerRunning keeps a second start attempt from starting the controller again.
        if (!checkerRunning) {
            // An existing checker is reused and started again. Only a newly created one gets the
            // whitelist request.
            if (checker == null) {
                checker = new ScreenBlockController(context, checkerCallback, topAppChecker, sdc);
                checker.start();
                DebugLog.getInstance().logSafeDriving(true, sdc);
                // The whitelist arrives through a callback; the null check skips loading when
                // deactivate has cleared the checker in the meantime.
                api.requestWhitelist(sdc, new ApiManager.WhitelistListener() {
                    @Override
                    public void onWhitelistLoaded(ArrayList<WhitelistPackage> applist) {
                        if (checker != null) {
                            checker.loadAppList(applist);
                        }
                    }
                });
            } else {
                checker.start();
                DebugLog.getInstance().logSafeDriving(true, sdc);
            }
            checkerRunning = true;
        }
    }

    public void deactivate() {
        if (checker != null) {
            stopChecker();
            checker.shutdown();
            checker = null;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(driveReceiver);

        checkerRunning = false;
        // With the mode reset to undefined, checkStart does nothing until setOldMode is called
        // again; the receiver is only registered by the constructor.
        mode = ScenarioMode.NOT_DEFINED;
        activated = false;
    }

    private void stopChecker() {
        if (checker != null) {
            DebugLog.getInstance().logSafeDriving(false, sdc);
            checker.stop();
        }
        checkerRunning = false;
    }

    public void onDriveStatusChanged(boolean drive) {
        DebugLog.getInstance().logDriveStatus(drive);
        // Only a drive start triggers a start attempt; a drive stop never stops the checker here.
        if (!checkerRunning && drive) {
            checkStart();
        }
        // Drive state is always forwarded, so it is known when a checker starts later.
        resultHandler.postDriveState(drive);
    }

    private void handleDriveState(boolean drive) {
        Logger.verbose("safed-scenario", "handleDriveState : drive=" + drive + ", current " + currentResult);
        this.driving = drive;
        // The return of setActive serves as the changed flag; before any result exists the drive
        // state is only stored.
        boolean changed = (currentResult == null) ? false : currentResult.setActive(drive);
        if (changed) {
            Logger.verbose("safed-scenario", "handleDriveState : " + currentResult);
            notifyListeners(null, currentResult);
        }
    }

    private void handleResult(RestrictionState result) {
        // The incoming result is given the drive state before the equality check.
        result.setActive(this.driving);
        Logger.verbose("safed-scenario", "handleResult : new " + result +
                ", current " + currentResult);
        // A change is assumed when there is no current result.
        boolean changed = !(currentResult != null && currentResult.equals(result));
        if (changed) {
            currentResult = result;
            Logger.fine("safed-scenario", "handleResult : Mode " + mode + ", REPORT -> " + currentResult);
            notifyListeners(null, currentResult);
        }
    }

    /**
     * Message what 0 carries the drive flag in arg1 as 1 or 0, and what 1 carries the
     * RestrictionState in obj.
     */
    private class ResultHandler {
        private Handler handler;

        public ResultHandler(Context context) {
            handler = new Handler(context.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 0) {
                        handleDriveState(msg.arg1 == 1);
                    } else if (msg.what == 1) {
                        handleResult((RestrictionState) msg.obj);
                    }
                    return true;
                }
            });
        }

        public void postDriveState(boolean drive) {
            // Dropping a still pending drive message keeps only the latest state: if true and then
            // false are posted before the main thread runs, only false is handled.
            handler.removeMessages(0);
            Message message = handler.obtainMessage(0, (drive ? 1 : 0), 0);
            handler.sendMessage(message);
        }

        public void postResult(RestrictionState result) {
            // Likewise only the newest pending result is handled; older unprocessed results are
            // discarded.
            handler.removeMessages(1);
            Message message = handler.obtainMessage(1, result);
            handler.sendMessage(message);
        }
    }

}
