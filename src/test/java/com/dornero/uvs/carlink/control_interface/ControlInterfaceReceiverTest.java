package com.dornero.uvs.carlink.control_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Direct mode: another app starts the launcher through the exported carlink.intent.action.CONTROL.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlInterfaceReceiverTest {

    @Test
    public void theStartCommandOpensTheLauncherHiddenForARestart() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("carlink.intent.action.CONTROL").setPackage(app.getPackageName()).putExtra("command", 0));
        shadowOf(app.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ControlInterfaceService.class, service).create().startCommand(0, 1);

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(CarlinkManager.getInstance().isHideLauncher());
        assertTrue(CarlinkManager.getInstance().isPendingRestart());
    }
}
