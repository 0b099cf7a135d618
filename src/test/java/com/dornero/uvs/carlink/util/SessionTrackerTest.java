package com.dornero.uvs.carlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornero.uvs.core.sink.SinkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A head-unit session's analytics, in the engine's order (unit connected, reconnected, lost, source
 * stopped): a start hit, then one end hit with the unit's details, the reconnects and the reason.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {

    @Test
    public void aSessionSendsAStartHitAndOneEndHitWithTheUnitsDetails() {
        SinkInfo unit = new SinkInfo();
        unit.getDetails().setModel("SONATA");
        unit.getDetails().setOsType("Linux");
        SessionTracker session = new SessionTracker();
        session.setLicense(1);
        session.setSinkInfo(unit);
        session.startSession();
        session.incrementRecon();
        session.endSession("sd");
        session.endSession("ss");

        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        assertEquals(hits.toString(), 2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("category=SC"));
        for (String field : new String[] {"category=SD", "action=sd", "cd1=Linux", "cd5=SONATA", "cd8=1", "cm2=1.0"}) {
            assertTrue(hits.get(1), hits.get(1).contains(field));
        }
    }
}
