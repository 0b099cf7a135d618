/*
 * Debug screen for a Samsung Knox setup, with three buttons. One registers or removes
 * KnoxAdminReceiver as device administrator, and the other two activate or deactivate a Knox
 * license. Every outcome, including caught exceptions, is written through KnoxLogger into a
 * scrolling text view. Registration goes through the system's add-device-admin screen, started
 * with request code 1. onActivityResult logs that result and relabels the admin button, and
 * onResume relabels it too, so the label follows the current admin state.
 */
package com.dornero.uvs.core.debug;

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
import com.dornero.uvs.R;
import com.dornero.uvs.carlink.knox.KnoxAdminReceiver;
import com.dornero.uvs.carlink.knox.KnoxLogger;
import com.dornero.uvs.core.utils.AndroidVersions;

public class KnoxTestActivity extends AppCompatActivity implements View.OnClickListener {
    private Button adminButton;
    private Button activateButton;
    private Button deactivateButton;
    private KnoxLogger knoxLogger;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Names KnoxAdminReceiver; used for the active-admin check, the removal and the registration
     * intent.
     */
    private ComponentName adminComponent;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only marks the activity to close, so the rest of onCreate still runs and
        // inflates the layout.
        if (!AndroidVersions.manufacturer.isSamsungDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w("knox-test", "not support knox test - finish activity");
            Toast.makeText(getApplicationContext(), "knox test not supported", Toast.LENGTH_LONG).show();
            finish();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_knox_test);
        TextView textView = (TextView)findViewById(R.id.logView);
        // Lets the log view scroll once its text outgrows the view.
        textView.setMovementMethod(new ScrollingMovementMethod());

        knoxLogger = new KnoxLogger(textView, "knox-test");

        devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, KnoxAdminReceiver.class);

        adminButton = (Button)findViewById(R.id.adminButton);
        adminButton.setOnClickListener(this);

        activateButton = (Button)findViewById(R.id.activateButton);
        activateButton.setOnClickListener(this);

        deactivateButton = (Button)findViewById(R.id.deactivateButton);
        deactivateButton.setOnClickListener(this);
    }


    /**
     * Resumed...
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here keeps the label right after the admin state changes elsewhere, such as
        // in system settings.
        updateAdminButton();
    }


    /**
     * Destroyed...
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Callback at activity was returned.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the admin registration started by toggleAdmin, is handled; other
        // request codes and other result codes are ignored.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        knoxLogger.log(getString(R.string.admin_registry_succss));
                        // Success changes the admin state, so the label switches to the
                        // cancellation text; a cancel leaves it as it was.
                        updateAdminButton();
                        break;
                    case RESULT_CANCELED:
                        knoxLogger.log(getString(R.string.registry_process_cancelled));
                        break;
                }
                break;
        }
    }


    /**
     * Toggle Administrator.
     */
    private void toggleAdmin() {
        // When the admin is already active, it is removed at once and the label is set here, since
        // removal is a direct call that produces no activity result.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            knoxLogger.log(getString(R.string.admin_already_exists));
            devicePolicyManager.removeActiveAdmin(new ComponentName(this, KnoxAdminReceiver.class));
            adminButton.setText(getString(R.string.admin_registry));
        }
        else {
            try {
                knoxLogger.log(getString(R.string.admin_no_permission));

                // The system screen asks the user to confirm, and the answer arrives in
                // onActivityResult under the same request code 1. Starting it can throw, and the
                // exception is logged instead.
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                startActivityForResult(intent, 1);
            }
            catch (Exception e) {
                knoxLogger.logException(e, "knox-test");
            }
        }
    }


    /**
     * Activate License.
     */
    private void activateLicense() {
        KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager
                = KnoxEnterpriseLicenseManager.getInstance(getApplicationContext());

        try {
            // The success string is logged as soon as the call returns without throwing; any
            // exception is logged in its place.
            knoxEnterpriseLicenseManager.activateLicense("YOUR_KNOX_LICENSE_KEY");
            knoxLogger.log(getResources().getString(R.string.license_activate));
        }
        catch (Exception e) {
            knoxLogger.logException(e, "knox-test");
        }
    }


    /**
     * Deactivate license.
     */
    private void deactivateLicense() {
        KnoxEnterpriseLicenseManager knoxEnterpriseLicenseManager
                = KnoxEnterpriseLicenseManager.getInstance(getApplicationContext());

        try {
            // Mirrors activateLicense, with the same key and the same logging of success or
            // exception.
            knoxEnterpriseLicenseManager.deActivateLicense("YOUR_KNOX_LICENSE_KEY");
            knoxLogger.log(getResources().getString(R.string.license_deactive));
        }
        catch (Exception e) {
            knoxLogger.logException(e, "knox-test");
        }
    }


    /**
     * Update Administrator button label.
     */
    private void updateAdminButton() {
        // An inactive admin shows the registration label; an active one shows the cancellation
        // label.
        if (devicePolicyManager.isAdminActive(adminComponent) == false) {
            adminButton.setText(getString(R.string.admin_registry));
        }
        else {
            adminButton.setText(getString(R.string.admin_cancellation));
        }
    }


    /**
     * Click Event.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id to the three actions; any other id does nothing.
        switch (v.getId()) {
            case R.id.adminButton:
                toggleAdmin();
                break;
            case R.id.activateButton:
                activateLicense();
                break;
            case R.id.deactivateButton:
                deactivateLicense();
                break;
        }
    }
}
