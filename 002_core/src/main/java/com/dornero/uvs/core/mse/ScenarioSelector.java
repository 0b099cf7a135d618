/*
 * Picks the Scenario for a session from the source type and the name of the sink's capabilities.
 * Only a source of type 3 paired with one of three sink names gets an active ModeScenario. Every
 * other case gets an inactive DefaultScenario.
 */
package com.dornero.uvs.core.mse;

import android.content.Context;

import com.dornero.uvs.core.CallStateListener;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.mediashare.AudioShareState;
import com.dornero.uvs.core.sink.SinkInfo;

public class ScenarioSelector {
    private Context context;
    private MseScreen startListener;
    private CallStateListener screenInfo;

    public ScenarioSelector(Context context, MseScreen startListener, CallStateListener screenInfo) {
        this.context = context;
        this.startListener = startListener;
        this.screenInfo = screenInfo;
    }

    public Scenario selectScenario(AudioShareState source, SinkInfo sinkInfo) {
        Scenario mse = null;
        boolean driveFlag = false;
        int mode = 0;
        // Example: type 3 with "TDCV" gives mode 1 and driveFlag true, "SYMC" gives mode 0 with
        // driveFlag true, and "RSM" gives mode 0 with driveFlag false. Any other name leaves mse
        // null.
        if (source.getSource().getType() == 3) {
            switch (sinkInfo.getCapabilities().getName()) {
            case "RSM":
                mse = new ModeScenario(screenInfo, mode);
                break;
            case "TDCV":
                mode = 1;
                driveFlag = true;
                mse = new ModeScenario(screenInfo, mode);
                break;
            case "SYMC":
                driveFlag = true;
                mse = new ModeScenario(screenInfo, mode);
                break;
            }
        }

        if (mse == null) {
            Logger.verbose("mse-selector", "select : DEFAULT");
            mse = new DefaultScenario();
            mse.setActive(false);
        } else {
            Logger.verbose("mse-selector", "select : " + mse);
            mse.setActive(true);
        }

        // Runs for the default too, which always receives driveFlag false and mode 0.
        mse.setDriveFlag(driveFlag);
        mse.setMode(mode);
        Logger.verbose("mse-selector", "select : " + mse);

        return mse;
    }
}
