package com.dornero.uvs.carlink.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotManager;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hotspot service's control port: its number goes to the head unit in the hotspot info, and
 * the unit leaving it (the car switched off) turns the hotspot off.
 */
@RunWith(RobolectricTestRunner.class)
public class CarLinkWiFiHotspotServiceTest {

    @Test
    public void theHeadUnitLeavingTheControlPortTurnsTheHotspotOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CarLinkWiFiHotspotService.setHotspotControl(app, true);
        Intent control = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CarLinkWiFiHotspotService.class, control).create().startCommand(0, 1);

        HotspotInfo info = new HotspotInfo();
        HotspotManager.getInstance().notifyInfo(info);
        new Socket("127.0.0.1", info.getControlPort()).close();

        Intent off = null;
        for (int i = 0; i < 100 && off == null; i++) {
            Thread.sleep(20);
            off = shadowOf(app).getNextStartedService();
        }
        assertEquals(1, off.getIntExtra("wifi_hospot_command", -1));
    }
}
