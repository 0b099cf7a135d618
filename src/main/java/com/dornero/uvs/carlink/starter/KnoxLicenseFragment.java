/*
 * Walks the user through one of two Knox setup steps, chosen by the scenario argument: granting
 * device admin to KnoxAdminReceiver, or activating the enterprise license. A static licenseState
 * and failureCode are shared by every instance. The confirm button advances that state, and a
 * local broadcast receiver registered in onCreate updates it from activation results. refreshViews
 * redraws the header, text, logo and warning from the state, and onDestroy resets it and
 * unregisters the receiver so a later instance starts from NONE.
 */
package com.dornero.uvs.carlink.starter;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.knox.KnoxAdminReceiver;

public class KnoxLicenseFragment extends StarterFragment {

    /**
     * Kept as a field so onDestroy unregisters from the same manager the receiver was registered
     * with.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    public enum KnoxLicenseState {
        NONE,
        ACTIVATING,
        SUCCESS,
        FAIL
    }

    /**
     * Static, so every instance reads and writes the same progress; onDestroy puts it back to
     * NONE.
     */
    private static KnoxLicenseState licenseState = KnoxLicenseState.NONE;
    /**
     * Error code of the last failed activation, -1 when there is none; it is shown only in the
     * FAIL warning.
     */
    private static int failureCode = -1;


    BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A success only records the new state; unlike the fail branch it does not redraw, so
            // the screen changes on the next refreshViews call.
            if (action.equals("action_knox_license_activation_success")) {
                licenseState = KnoxLicenseState.SUCCESS;
            } else if (action.equals("action_knox_license_activation_fail")) {
                // -1 is used when the broadcast carries no error code.
                int error_code = intent.getIntExtra("extra_knox_license_error_code", -1);
                // Error 601 returns to the initial state instead of reporting a failure
                if (error_code == 601) {
                    licenseState = KnoxLicenseState.NONE;
                } else {
                    licenseState = KnoxLicenseState.FAIL;
                    failureCode = error_code;
                }
                // Redraws so the user sees either the agreement again (NONE) or the failure text
                // with its code (FAIL).
                refreshViews();
            }
        }
    };

    public KnoxLicenseFragment() {
        super();
    }

    /**
     * Unlike ConnectionInfoFragment, it stores LayoutRes and LayoutRootId as well as the scenario,
     * because onCreateView relies on super.onCreateView to provide rootView.
     */
    public static KnoxLicenseFragment newInstance(ScenarioManager.ScenarioType scenario) {
        KnoxLicenseFragment ret = new KnoxLicenseFragment();
        Bundle args = new Bundle();

        args.putInt("LayoutRes", R.layout.starter_knox_layout);
        args.putInt("LayoutRootId", R.id.starter_knox);
        args.putSerializable("FragmentId", scenario);
        ret.setArguments(args);
        return ret;
    }


    //region "KNOX Device Admin, License Activation"
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;


    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        // adminComponent names the receiver that the device-admin request asks the user to
        // activate.
        devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getContext(), KnoxAdminReceiver.class);
        IntentFilter licenseIntentFilter = new IntentFilter();
        licenseIntentFilter.addAction("action_knox_license_activation_success");
        licenseIntentFilter.addAction("action_knox_license_activation_fail");
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Registered in onCreate and unregistered in onDestroy, so results keep updating the state
        // for the fragment's whole life, even while it has no view.
        localBroadcastManager.registerReceiver(licenseReceiver, licenseIntentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call must come first: it sets rootView, which refreshViews and the button
        // lookup below read.
        super.onCreateView(inflater, container, savedInstanceState);

        // Draws the current shared state, so a view rebuilt while ACTIVATING keeps the button
        // hidden.
        refreshViews();

        Button okBtn = (Button) rootView.findViewById(R.id.starter_knox_okbtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentId == ScenarioManager.ScenarioType.KNOX_DEVICE_ADMIN) {
                    requestDeviceAdmin();
                } else if (fragmentId == ScenarioManager.ScenarioType.KNOX_LICENSE_ACTIVATION) {
                    // From NONE a tap starts activation and moves to ACTIVATING. From FAIL it goes
                    // back to NONE, so the agreement text shows again and the next tap retries.
                    // ACTIVATING and SUCCESS leave the state unchanged.
                    if (licenseState == KnoxLicenseState.NONE) {
                        startLicenseActivation();
                        licenseState = KnoxLicenseState.ACTIVATING;
                    } else if (licenseState == KnoxLicenseState.FAIL) {
                        licenseState = KnoxLicenseState.NONE;
                    }
                    refreshViews();
                }
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the shared static fields means a later instance does not start in ACTIVATING
        // or FAIL because of this one.
        licenseState = KnoxLicenseState.NONE;
        failureCode = -1;
        localBroadcastManager.unregisterReceiver(licenseReceiver);
    }

    private void refreshViews() {
        TextView tvHeader;
        TextView tvText;
        ImageView ivLogo;
        TextView tvWarning;
        Button okBtn;

        tvHeader = (TextView) rootView.findViewById(R.id.starter_knox_header);
        tvText = (TextView) rootView.findViewById(R.id.starter_knox_text);
        ivLogo = (ImageView) rootView.findViewById(R.id.starter_knox_logo);
        tvWarning = (TextView) rootView.findViewById(R.id.starter_knox_warning);
        okBtn = (Button) rootView.findViewById(R.id.starter_knox_okbtn);
        // Made visible first so that any state which does not hide it undoes an earlier INVISIBLE
        // set during ACTIVATING.
        okBtn.setVisibility(View.VISIBLE);

        if (fragmentId == ScenarioManager.ScenarioType.KNOX_DEVICE_ADMIN) {
            tvHeader.setText(R.string.starter_knox_device_admin_title);
            tvText.setText(R.string.starter_knox_device_admin_text);
            ivLogo.setImageResource(R.drawable.tuto_system_knox);
            tvWarning.setText(R.string.starter_knox_device_admin_warning);
        } else if (fragmentId == ScenarioManager.ScenarioType.KNOX_LICENSE_ACTIVATION) {
            tvHeader.setText(R.string.starter_knox_license_title);
            // SUCCESS has no branch, so only the header is set and the other views keep whatever
            // they last showed.
            if (licenseState == KnoxLicenseState.NONE) {
                tvText.setText(R.string.starter_knox_license_agreement_text);
                ivLogo.setImageResource(R.drawable.tuto_system_knox);
                tvWarning.setText(R.string.starter_knox_license_agreement_warning);
            } else if (licenseState == KnoxLicenseState.ACTIVATING) {
                tvText.setText(R.string.starter_knox_license_activating_text);
                ivLogo.setImageResource(R.drawable.tuto_system_knox);
                tvWarning.setText(R.string.starter_knox_license_activating_warning);
                // Hidden while activating, so the user cannot tap again until a result broadcast
                // or onDestroy changes the state.
                okBtn.setVisibility(View.INVISIBLE);
            } else if (licenseState == KnoxLicenseState.FAIL) {
                tvText.setText(R.string.starter_knox_license_fail_text);
                ivLogo.setImageResource(R.drawable.tuto_system_knox);
                // The fail warning is a format string with failureCode filled in, so an error code
                // of 42 appears as 42 in the text.
                tvWarning.setText(String.format(
                        getResources().getString(R.string.starter_knox_license_fail_warning)
                        , failureCode));
            }
        }
    }

    private void requestDeviceAdmin() {
        try {
            // Opens the system screen that asks the user to make adminComponent a device admin,
            // using request code 1.
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            // Any exception, for example when no activity handles the intent, is printed, and the
            // tap has no other effect.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The result of the device admin request is not handled here
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void startLicenseActivation() {
        KnoxEnterpriseLicenseManager lm;
        // The state leaves ACTIVATING only through licenseReceiver or onDestroy, so the outcome of
        // this call has to arrive as one of the two local broadcasts the receiver listens for.
        lm = KnoxEnterpriseLicenseManager.getInstance(getContext());
        try {
            lm.activateLicense("YOUR_KNOX_LICENSE_KEY");
        } catch (Exception e) {
            // A thrown exception is only printed; the caller still moves the state to ACTIVATING.
            e.printStackTrace();
        }
    }
    //endregion

}
