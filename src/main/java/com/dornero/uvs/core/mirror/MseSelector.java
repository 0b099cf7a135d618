/*
 * Chooses how mirroring is presented for a sink: a visible RsmScenario when the default video
 * codec id is 3 and the sink model is one of three listed names, otherwise a hidden
 * DefaultScenario. Pinning and z-order are then set on whichever scenario was chosen.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;

import com.dornero.uvs.core.CallEventListener;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.sink.SinkInfo;

public class MseSelector {

    private MirrorManager provider;
    private CallEventListener session;
    private Context context;

    public MseSelector(Context context, MirrorManager provider, CallEventListener session) {
        this.context = context;
        this.provider = provider;
        this.session = session;
    }

    public MirrorScenario select(MediaShareInfo mediaShareInfo, SinkInfo sinkInfo) {

        MirrorScenario scenario = null;

        boolean pinned = false;
        int zOrder = 0;
        if (mediaShareInfo.getDefVideo().getCodecId() == 3) {

            String model = sinkInfo.getDetails().getModel();
            // TDCV is pinned with z-order 1, RSM stays unpinned at 0, and SYMC is pinned at 0; any
            // other model leaves scenario null and falls to the default.
            switch (model) {
                case "TDCV":
                    pinned = true;
                    zOrder = 1;
                    scenario = new RsmScenario(session, zOrder);
                    break;
                case "RSM":
                    scenario = new RsmScenario(session, zOrder);
                    break;
                case "SYMC":
                    pinned = true;
                    scenario = new RsmScenario(session, zOrder);
                    break;
            }
        }
        if (scenario == null) {
            CrashLogger.logVerbose("mse-selector", "select : DEFAULT");
            scenario = new DefaultScenario();
            scenario.setVisible(false);
        } else {
            CrashLogger.logVerbose("mse-selector", "select : " + scenario);
            scenario.setVisible(true);
        }
        // Applied after the branch so the default case is also set, unpinned with z-order 0.
        scenario.setPinned(pinned);
        scenario.setZOrder(zOrder);
        CrashLogger.logVerbose("mse-selector", "select : " + scenario);
        return scenario;
    }

}
