package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.dornero.uvs.core.transport.UsbAoaManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The head unit plugged in over USB: the system's accessory intent reaches the launcher through
 * its manifest filter, the accessory is opened once the user allows it, and the phone starts the
 * AOA link on it. What the unit answers needs the unit itself: the accessory Robolectric opens is
 * a plain file, which ends after what the phone wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryAttachTest {

    @Test
    public void theAttachedUnitIsOpenedOncePermittedAndTheLinkStartsOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityTest.completeSetup();
        UsbAccessory unit = ReflectionHelpers.callConstructor(UsbAccessory.class,
                ClassParameter.from(String.class, "StandIn"), ClassParameter.from(String.class, "HeadUnit"),
                ClassParameter.from(String.class, "car"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "vd#STANDIN#l_code#de#r_code#DE"));
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(unit);
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, unit);
        ActivityInfo target = app.getPackageManager().resolveActivity(attached, 0).activityInfo;

        Activity main = Screen.start(attached.setClassName(target.packageName, target.name));
        assertFalse(main.isFinishing());
        assertEquals("", UsbAoaManager.getInstance().getLocaleLanguage());

        // The user allows the accessory: the system answers the app's permission request.
        shadowOf(usb).grantPermission(unit);
        app.sendBroadcast(new Intent("com.dornero.uvs.carlink.ACTION_AOAP_DEVICE_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_ACCESSORY, unit).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Screen.settle();

        // Its serial gives the unit's language; the transport's first packet (48-byte header,
        // flagged dummy) is in the accessory (Robolectric's file for UsbManager.openAccessory).
        assertEquals("de", UsbAoaManager.getInstance().getLocaleLanguage());
        File accessory = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        byte[] sent = Files.readAllBytes(accessory.toPath());
        assertEquals(0x02, sent[28]);
    }
}
