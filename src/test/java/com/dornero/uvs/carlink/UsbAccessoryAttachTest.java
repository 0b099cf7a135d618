package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.UVSEngineV1;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.common.UVSScenarioState;
import com.dornero.uvs.core.transport.UsbAoaManager;

import headunit.HeadUnitStandIn;

import java.io.FileDescriptor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The head unit plugged in over USB: the system's accessory intent reaches the launcher through
 * its manifest filter, the accessory is opened once the user allows it, and the unit (the stand-in
 * in stubs/headunit, answering on the accessory) opens its session on the engine's port over the
 * phone's AOA transport and joins the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAccessoryAttachTest.AccessoryOnTheUnitsLink.class)
public class UsbAccessoryAttachTest {

    /**
     * Robolectric's UsbManager, whose opened accessory is the unit's link instead of a plain file,
     * and which keeps the app's permission request for the system's answer.
     */
    @Implements(UsbManager.class)
    public static class AccessoryOnTheUnitsLink extends ShadowUsbManager {
        static FileDescriptor link;
        static PendingIntent permissionAnswer;

        @Implementation
        protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
            permissionAnswer = pi;
        }

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            ParcelFileDescriptor opened = super.openAccessory(accessory);
            ReflectionHelpers.setField(ReflectionHelpers.getField(Shadow.extract(opened), "file"), "fd", link);
            return opened;
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void theAttachedUnitIsOpenedOncePermittedAndItsSessionConnects() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivityTest.completeSetup();
        // What the system does for the app's bindService: the engine service is created for it.
        Intent bind = new Intent(IUVSEngine.class.getName()).setClassName(app, UVSEngineV1.class.getName());
        ServiceController<UVSEngineV1> service = Robolectric.buildService(UVSEngineV1.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        UsbAccessory accessory = ReflectionHelpers.callConstructor(UsbAccessory.class,
                ClassParameter.from(String.class, "StandIn"), ClassParameter.from(String.class, "HeadUnit"),
                ClassParameter.from(String.class, "car"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "vd#STANDIN#l_code#de#r_code#DE"));
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        ActivityInfo target = app.getPackageManager().resolveActivity(attached, 0).activityInfo;

        try (HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            Activity main = Screen.start(attached.setClassName(target.packageName, target.name));
            assertFalse(main.isFinishing());
            assertEquals("", UsbAoaManager.getInstance().getLocaleLanguage());

            // The user allows the accessory: the system answers through the app's permission
            // request, filling in the accessory and the grant.
            AccessoryOnTheUnitsLink.link = unit.openUsbLink();
            shadowOf(usb).grantPermission(accessory);
            AccessoryOnTheUnitsLink.permissionAnswer.send(app, 0, new Intent()
                    .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            Screen.settle();
            // Its serial gives the unit's language.
            assertEquals("de", UsbAoaManager.getInstance().getLocaleLanguage());

            unit.connectUsb(UIConstants.serverPort);
            assertTrue(waitFor(() -> {
                UVSScenarioState state = app.getEngineHolder().getScenarioState();
                return state != null && "s.usb.connect".equals(state.getName());
            }));
            // The unit's sink info (country, manufacturer, vendor and model of sink-info.xml).
            assertEquals("US.StandIn.StandIn.StandIn", CarlinkPreferences.getInstance().getLatestConnectionInfo());
        } finally {
            app.getEngineHolder().stopEngine();
            service.destroy();
        }
    }

    @Test
    public void aSerialWithAnEmptyRegionCodeStillGivesTheUnitsLanguage() {
        UsbAccessory accessory = ReflectionHelpers.callConstructor(UsbAccessory.class,
                ClassParameter.from(String.class, "StandIn"), ClassParameter.from(String.class, "HeadUnit"),
                ClassParameter.from(String.class, "car"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "vd#STANDIN#l_code#de#r_code#"));
        UsbAoaManager aoa = ReflectionHelpers.callConstructor(UsbAoaManager.class);
        assertTrue(aoa.setAccessoryInfo(accessory));
        assertEquals("de", aoa.getLocaleLanguage());
    }
}
