/*
 * Debug screen for Samsung devices on API 26 or later that lets a tester toggle this app's
 * device-admin status and send Knox license activate or deactivate requests, writing each step to
 * a scrolling on-screen log. Button taps reach onClick, which routes to toggleDeviceAdmin,
 * activateLicense or deactivateLicense. Enabling admin goes through the system consent screen, and
 * the answer returns in onActivityResult under request code 1. The admin button's label is
 * recomputed from DevicePolicyManager in onResume and after a successful enable, so it follows the
 * real admin state rather than the last tap.
 */
package com.dornero.uvs.core.debug;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.knox.KnoxAdminReceiver;
import com.dornero.uvs.carlink.knox.TextLogger;
import com.dornero.uvs.core.utils.DeviceUtil;

public class KnoxTestActivity extends AppCompatActivity implements View.OnClickListener {

    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    private TextLogger logger;

    private Button activateLicenseButton;
    private Button deactivateLicenseButton;
    private Button toggleAdminButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Devices that are not Samsung, or are below API 26, get a warning log and a toast, and
        // the activity is asked to finish.
        if (!DeviceUtil.ManufacturerCheck.isSamsung() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w("knox-test", "not support knox test - finish activity");
            Toast.makeText(getApplicationContext(), "knox test not supported", Toast.LENGTH_LONG).show();
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knox_test);

        TextView logView = (TextView) findViewById(R.id.logview_id);
        logView.setMovementMethod(new ScrollingMovementMethod());
        // Log lines go into logView through TextLogger; the scrolling movement method lets the
        // text view scroll once lines overflow it.
        logger = new TextLogger(logView, "knox-test");

        devicePolicyManager = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        // The same receiver component identifies this app's admin for isAdminActive, for the
        // add-admin intent and, through an equal ComponentName, for removal.
        adminComponent = new ComponentName(this, KnoxAdminReceiver.class);

        toggleAdminButton = (Button) findViewById(R.id.toggleAdminBtn);
        toggleAdminButton.setOnClickListener(this);

        activateLicenseButton = (Button) findViewById(R.id.activateLicenseBtn);
        activateLicenseButton.setOnClickListener(this);

        deactivateLicenseButton = (Button) findViewById(R.id.deactivateLicenseBtn);
        deactivateLicenseButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAdminButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one toggleDeviceAdmin passes to startActivityForResult; other
        // request codes and other result codes are ignored.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    logger.log(getString(R.string.admin_enabled));
                    // Only a granted request refreshes the label; a cancel leaves it showing the
                    // activate action.
                    updateAdminButton();
                    break;
                case Activity.RESULT_CANCELED:
                    logger.log(getString(R.string.admin_cancelled));
                    break;
            }
        }
    }

    private void toggleDeviceAdmin() {
        // The branch is chosen from the live admin state, not from the button text.
        boolean active = devicePolicyManager.isAdminActive(adminComponent);
        if (active) {
            logger.log(getString(R.string.deactivating_admin));

            // Deactivate component as a device admin
            ComponentName demoDeviceAdmin = new ComponentName(this,
                    KnoxAdminReceiver.class);
            // Removal needs no user prompt, so the label is switched to the activate action at
            // once instead of waiting for onResume.
            devicePolicyManager.removeActiveAdmin(demoDeviceAdmin);

            toggleAdminButton.setText(getString(R.string.activate_admin));
        } else {
            // Launch the activity to have the user enable our admin.
            try {
                logger.log(getString(R.string.activating_admin));
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                // The outcome arrives later in onActivityResult; an exception while starting the
                // consent screen is written to the log instead of propagating.
                startActivityForResult(intent, 1);
            }
            catch (Exception e){
                logger.logError(e, "knox-test");
            }
        }
    }

    private void activateLicense() {
        KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(getApplicationContext());
        // Activate a Knox license
        try {
            licenseManager.activateLicense("KNOX_LICENSE_KEY_PLACEHOLDER");
            // This line only records that the request was issued; exceptions thrown by
            // activateLicense are logged instead of propagating.
            logger.log(getResources().getString(R.string.activate_license_progress));
        }
        catch (Exception e){
            logger.logError(e, "knox-test");
        }
    }

    private void deactivateLicense() {
        KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(getApplicationContext());
        // Deactivate a Knox license
        try {
            licenseManager.deActivateLicense("KNOX_LICENSE_KEY_PLACEHOLDER");
            // As with activation, the log line only records that the request was made, and
            // failures are logged.
            logger.log(getResources().getString(R.string.deactivate_license_progress));
        }
        catch (Exception e){
            logger.logError(e, "knox-test");
        }
    }

    private void updateAdminButton() {
        // Called from onResume and after admin is granted; the label names the action a tap will
        // take, so an inactive admin shows the activate text.
        boolean active = devicePolicyManager.isAdminActive(adminComponent);
        if (!active) {
            toggleAdminButton.setText(getString(R.string.activate_admin));
        } else {
            toggleAdminButton.setText(getString(R.string.deactivate_admin));
        }
    }

    @Override
    public void onClick(View v) {
        // Views with none of the three ids fall through and do nothing.
        switch (v.getId()) {
            // Invoke activate or deactivate admin
            case R.id.toggleAdminBtn:
                toggleDeviceAdmin();
                break;
            // Activate license
            case R.id.activateLicenseBtn:
                activateLicense();
                break;
            // Deactivate license
            case R.id.deactivateLicenseBtn:
                deactivateLicense();
                break;
        }
    }
}
