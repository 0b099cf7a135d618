package com.dornero.uvs.carlink.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.UVSEngineV1;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.utils.UVSEngineControl;

import headunit.HeadUnitStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hotspot service's control port: the head unit on the phone's hotspot is told its number in
 * the hotspot info of its session, and the unit leaving it (the car switched off) turns the
 * hotspot off.
 */
@RunWith(RobolectricTestRunner.class)
public class CarLinkWiFiHotspotServiceTest {

    /** Runs the main looper's work, its clock going on with the time waited, until the condition holds (5 s at most). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Delivers what the app asked of the hotspot service to it, as the system does. */
    private static void deliver(MainApplication app, ServiceController<CarLinkWiFiHotspotService> hotspot) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (CarLinkWiFiHotspotService.class.getName().equals(i.getComponent().getClassName())) {
                hotspot.withIntent(i).startCommand(0, 1);
            }
        }
    }

    /** The control port of the last hotspot info the unit got, or -1. */
    private static int controlPort(List<HeadUnitStandIn.Received> received) {
        int port = -1;
        for (HeadUnitStandIn.Received m : received) {
            Matcher hotspot = Pattern.compile("<ControlPort>(-?\\d+)</ControlPort>").matcher(m.type == HeadUnitStandIn.TYPE_XML ? m.text() : "");
            port = hotspot.find() ? Integer.parseInt(hotspot.group(1)) : port;
        }
        return port;
    }

    @Test
    public void theHeadUnitIsToldTheControlPortAndLeavingItTurnsTheHotspotOff() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ServiceController<CarLinkWiFiHotspotService> hotspot = Robolectric.buildService(CarLinkWiFiHotspotService.class).create();
        // The phone's hotspot, saved in an earlier session (its control port then was 4000), is
        // switched on: the service's on command (after the hotspot manager's first check), then the
        // system's report that the access point is on.
        CarlinkPreferences.getInstance().setHotspotInfo("{\"ssid\":\"CarLink\",\"security\":\"WPA2_PSK\",\"password\":\"carlink1\",\"controlPort\":4000}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CarLinkWiFiHotspotService.setWifiHotspot(app, true);
        deliver(app, hotspot);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A head unit on the hotspot joins the engine.

        TopActivityAccessibility accessibility = Robolectric.buildService(TopActivityAccessibility.class).create().get();
        ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
        Intent bind = new Intent(IUVSEngine.class.getName()).setClassName(app, UVSEngineV1.class.getName());
        ServiceController<UVSEngineV1> service = Robolectric.buildService(UVSEngineV1.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        UVSEngineControl engine = app.getEngineHolder();
        try (HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            assertTrue(engine.startEngine() && waitFor(engine::isConnected));
            assertTrue(engine.startSourceAsServer(0, false));
            unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), UIConstants.serverPort));
            // The session has the service open its control port, and the unit is told that port.
            assertTrue(waitFor(() -> {
                deliver(app, hotspot);
                int port = controlPort(unit.received());
                return port > 0 && port != 4000;
            }));

            // The unit reaches it and leaves (the car switched off): the hotspot is turned off.
            new Socket(InetAddress.getLoopbackAddress(), controlPort(unit.received())).close();
            Intent off = null;
            for (int i = 0; i < 100 && off == null; i++) {
                Thread.sleep(20);
                off = shadowOf(app).getNextStartedService();
            }
            assertNotNull(off);
            assertEquals(1, off.getIntExtra("wifi_hospot_command", -1));
        } finally {
            engine.stopEngine();
            service.destroy();
        }
    }
}
