package com.dornero.uvs.carlink.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.knox.KnoxAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The start-up wizard: one step at a time, the first being the tutorial, each step's button
 * leading the user on.
 */
@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    @Test
    public void afterTheTutorialTheAccessibilityStepSendsTheUserToItsSettings() {
        ActivityController<StarterActivity> controller = Robolectric.buildActivity(StarterActivity.class).setup();
        assertTrue(controller.get().findViewById(R.id.starter_tutorial_text).isShown());
        controller.get().findViewById(R.id.starter_tutorial_btn).performClick();
        shadowOf(controller.get().getMainLooper()).idle();

        Activity recreated = controller.get();
        View ok = recreated.findViewById(R.id.accessibility_ok_btn);
        assertTrue(ok.isShown());
        ok.performClick();

        Intent next = shadowOf(recreated).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next.getAction());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_main_textview);
        assertEquals(recreated.getString(R.string.starter_accessibility_toast), toast.getText().toString());
    }

    /** A Samsung phone on which the user has made CarLink a device administrator (the Knox step before). */
    private static void samsungWithKnoxAdmin() {
        ShadowBuild.setManufacturer("samsung");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(context, KnoxAdminReceiver.class));
    }

    /** Past the service's cut-off date, the install step's button opens the store at the service. */
    private static String storeLinkOfTheServiceInstallStep() {
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        starter.findViewById(R.id.plugin1_btn_layout).performClick();
        Intent store = shadowOf(starter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        return store.getDataString();
    }

    @Test
    public void onASamsungPhoneTheServiceInstallStepOpensTheGalaxyStoreAtTheService() {
        samsungWithKnoxAdmin();
        assertEquals("samsungapps://ProductDetail/com.dornero.uvsservice", storeLinkOfTheServiceInstallStep());
    }

    @Test
    public void onAnLgPhoneTheServiceInstallStepOpensTheStoreAtTheLgService() {
        ShadowBuild.setManufacturer("LGE");
        assertEquals("market://details?id=com.dornero.uvsservice.flg", storeLinkOfTheServiceInstallStep());
    }

    @Test
    public void theKnoxLicenceStepShowsTheCodeOfTheRefusal() {
        samsungWithKnoxAdmin();
        PackageInfo service = new PackageInfo();
        service.packageName = "com.dornero.uvsservice";
        service.versionCode = 20002;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();

        starter.findViewById(R.id.starter_knox_okbtn).performClick();
        shadowOf(starter.getMainLooper()).idle();

        TextView text = starter.findViewById(R.id.starter_knox_text);
        TextView warning = starter.findViewById(R.id.starter_knox_warning);
        assertEquals(starter.getString(R.string.starter_knox_license_fail_text), text.getText().toString());
        assertEquals("Error 201. Tap OK to try again.", warning.getText().toString());
    }
}
