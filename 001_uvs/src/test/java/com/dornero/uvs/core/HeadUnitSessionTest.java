package com.dornero.uvs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.utils.UVSEngineControl;

import headunit.HeadUnitStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine service as the app starts and binds it, serving the car's head unit (the stand-in in
 * stubs/headunit), which joins it on this machine as it would over the phone's hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitSessionTest {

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

    @Test
    public void aHeadUnitConnectsGetsTheEngineMessagesAndItsTouchReachesThePhone() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        TopActivityAccessibility accessibility = Robolectric.buildService(TopActivityAccessibility.class).create().get();
        ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
        // What the system does for the app's startService + bindService: the engine service is
        // created and its binder handed to the app's connection.
        Intent bind = new Intent(IUVSEngine.class.getName()).setClassName(app, UVSEngineV1.class.getName());
        ServiceController<UVSEngineV1> service = Robolectric.buildService(UVSEngineV1.class, bind).create();
        IUVSEngine binder = IUVSEngine.Stub.asInterface(service.get().onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder.asBinder());
        UVSEngineControl engine = app.getEngineHolder();

        try (HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            assertTrue(engine.startEngine());
            assertTrue(waitFor(engine::isConnected));
            assertTrue(engine.startSourceAsServer(0, false));

            unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), UIConstants.codeA));
            assertTrue(waitFor(() -> sinkCount(binder) == 1));
            // The engine's state messages end with the source ready for this unit.
            assertTrue(waitFor(() -> unit.received().stream().anyMatch(m -> m.type == HeadUnitStandIn.TYPE_XML
                    && m.text().contains("<SourceState") && m.text().contains("<State>1</State>"))));

            unit.touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
            unit.touch(MotionEvent.ACTION_UP, 0, 100, 200);
            assertTrue(waitFor(() -> !shadowOf(accessibility).getGesturesDispatched().isEmpty()));
            assertEquals(1, shadowOf(accessibility).getGesturesDispatched().size());
        } finally {
            engine.stopEngine();
            service.destroy();
        }
    }
}
