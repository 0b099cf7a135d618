package com.dornero.uvs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.Surface;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.utils.UVSEngineControl;

import headunit.HeadUnitStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine service as the app starts and binds it, serving the car's head unit (the stand-in in
 * stubs/headunit), which joins it on this machine as it would over the phone's hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitSessionTest {

    private TopActivityAccessibility accessibility;
    private ServiceController<UVSEngineV1> service;
    private IUVSEngine binder;
    private UVSEngineControl engine;

    /** Runs what the engine's threads hand to the main looper until the condition holds (5 s at most). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private static int sinkCount(IUVSEngine engine) {
        try {
            return engine.getSinkCount();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void bindEngineService() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        accessibility = Robolectric.buildService(TopActivityAccessibility.class).create().get();
        ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
        // What the system does for the app's startService + bindService: the engine service is
        // created and its binder handed to the app's connection.
        Intent bind = new Intent(IUVSEngine.class.getName()).setClassName(app, UVSEngineV1.class.getName());
        service = Robolectric.buildService(UVSEngineV1.class, bind).create();
        binder = IUVSEngine.Stub.asInterface(service.get().onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder.asBinder());
        engine = app.getEngineHolder();
    }

    @After
    public void stopEngine() {
        engine.stopEngine();
        service.destroy();
    }

    /** Starts the engine as the app does and connects the unit until the source is ready for it. */
    private void connect(HeadUnitStandIn unit) throws Exception {
        assertTrue(engine.startEngine());
        assertTrue(waitFor(engine::isConnected));
        assertTrue(engine.startSourceAsServer(0, false));

        unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), UIConstants.serverPort));
        assertTrue(waitFor(() -> sinkCount(binder) == 1));
        // The engine's state messages end with the source ready for this unit.
        assertTrue(waitFor(() -> unit.received().stream().anyMatch(m -> m.type == HeadUnitStandIn.TYPE_XML
                && m.text().contains("<SourceState") && m.text().contains("<State>1</State>"))));
    }

    @Test
    public void aHeadUnitConnectsGetsTheEngineMessagesAndItsTouchReachesThePhone() throws Exception {
        try (HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            connect(unit);

            unit.touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
            unit.touch(MotionEvent.ACTION_UP, 0, 100, 200);
            assertTrue(waitFor(() -> !shadowOf(accessibility).getGesturesDispatched().isEmpty()));
            assertEquals(1, shadowOf(accessibility).getGesturesDispatched().size());
        }
    }

    // ---- the unit's pointer events and multi-touch points; HID touches ----

    /** The bounds of a dispatched gesture's stroke, in the phone's coordinates. */
    private RectF strokeBounds(int gesture) {
        GestureDescription description = shadowOf(accessibility).getGesturesDispatched().get(gesture).description();
        RectF bounds = new RectF();
        description.getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    /** Where the input manager maps a point of the unit's frame on the phone. */
    private static RectF mapped(int left, int top, int right, int bottom) {
        SourceScreenConfig config = SourceScreenManager.getInstance().getSourceScreenConfig();
        return new RectF((int) (left * config.getWidthRatio()), (int) (top * config.getHeightRatio()),
                (int) (right * config.getWidthRatio()), (int) (bottom * config.getHeightRatio()));
    }

    @Test
    public void theUnitsPointerEventsAndMultiTouchPointsBecomeGesturesAtTheMappedPoints() throws Exception {
        try (HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            connect(unit);

            // Button pressed, moved with it, released; the move after the release hovers.
            unit.pointer(1, 100, 200);
            unit.pointer(1, 150, 220);
            unit.pointer(0, 150, 220);
            unit.pointer(0, 400, 400);
            assertTrue(waitFor(() -> shadowOf(accessibility).getGesturesDispatched().size() == 1));
            assertEquals(mapped(100, 200, 150, 220), strokeBounds(0));

            // The unit's own action ids, then two fingers down (a third point, outside the unit's
            // screen, is dropped) and up.
            unit.simpleEvent(1, 10, 11, 12, 13, 14);
            unit.simpleEvent(2, 3, 7, 5000, 100, 8, 200, 100, 9, 250, 150, 10, 10, 13);
            unit.simpleEvent(2, 2, 8, 220, 110, 9, 250, 150, 11, 14);
            assertTrue(waitFor(() -> shadowOf(accessibility).getGesturesDispatched().size() == 2));
            assertEquals(mapped(200, 100, 220, 110), strokeBounds(1));
        }
    }

    /** The point (0..9999 on each axis) of each HID touch report the engine has sent the unit. */
    private static List<String> hidTouchPoints(HeadUnitStandIn unit) {
        return unit.received().stream().filter(m -> m.kind == HeadUnitStandIn.HID && m.body[3] == 1)
                .map(m -> ByteBuffer.wrap(m.body, 27, 4).order(ByteOrder.LITTLE_ENDIAN))
                .map(report -> report.getShort() + "," + report.getShort()).collect(Collectors.toList());
    }

    @Test
    public void aHidUnitsTouchesAreReportedAtTheirPointsInItsFrame() throws Exception {
        byte[] hidSinkInfo = new String(HeadUnitStandIn.defaultSinkInfo(), StandardCharsets.UTF_8)
                .replace("</SoftwareInfo>", "<AOAP><HID><Support>true</Support></HID></AOAP></SoftwareInfo>")
                .getBytes(StandardCharsets.UTF_8);
        try (HeadUnitStandIn unit = new HeadUnitStandIn(hidSinkInfo)) {
            unit.setProtocol(3, 0);
            connect(unit);
            // The engine sets up its HID touch device; the unit answers it ready (state 0).
            HeadUnitStandIn.Received setup = unit.await(HeadUnitStandIn.HID, -1, 5000);
            assertNotNull(setup);
            long sequence = ByteBuffer.wrap(setup.body).getLong(4);
            unit.simpleEvent(4, 2, 0, (int) (sequence >>> 32), (int) sequence, 0);

            unit.touch(MotionEvent.ACTION_DOWN, 0, 80, 47);
            unit.touch(MotionEvent.ACTION_UP, 0, 80, 47);
            unit.touch(MotionEvent.ACTION_DOWN, 0, 240, 423);
            assertTrue(waitFor(() -> hidTouchPoints(unit).size() == 3));
            // 80/320, 47/470 and 240/320, 423/470 of the frame (320 x 470 here).
            assertEquals(List.of("2500,1000", "2500,1000", "7500,9000"), hidTouchPoints(unit));

            // A cancelled touch lifts the finger: its report has the tip switch off.
            unit.touch(MotionEvent.ACTION_CANCEL, 0, 240, 423);
            assertTrue(waitFor(() -> hidTouchPoints(unit).size() == 4));
            assertEquals(0, unit.received().stream().filter(m -> m.kind == HeadUnitStandIn.HID && m.body[3] == 1)
                    .reduce((first, second) -> second).get().body[25]);

            // With the phone turned half round, the point is mirrored on both axes.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
            unit.touch(MotionEvent.ACTION_DOWN, 0, 80, 47);
            assertTrue(waitFor(() -> hidTouchPoints(unit).size() == 5));
            assertEquals("7500,9000", hidTouchPoints(unit).get(4));
        }
    }
}
