package com.dornero.uvs.carlink.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Licence activation: the licence server's answer reaches the manifest's KnoxLicenseReceiver,
 * which stores the outcome and tells the starter step.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseReceiverTest {

    @Test
    public void aRefusedActivationClearsTheFlagAndReportsTheErrorCode() {
        Context context = RuntimeEnvironment.getApplication();
        CarlinkPreferences.getInstance().setKnoxLicenseActivation(true);
        final List<Integer> failures = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                failures.add(intent.getIntExtra("extra_knox_license_error_code", -1));
            }
        }, new IntentFilter("action_knox_license_activation_fail"));

        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense("any key");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, failures.size());
        assertEquals(201, (int) failures.get(0));
        assertFalse(CarlinkPreferences.getInstance().isKnoxLicenseActivation());
    }
}
