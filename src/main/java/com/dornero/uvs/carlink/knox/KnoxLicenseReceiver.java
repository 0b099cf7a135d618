/*
 * Turns each license status broadcast into stored state, local broadcasts and user feedback.
 * onReceive reads the result type and error code from the intent extras. For activation and
 * deactivation results it updates the activation flag in CarlinkPreferences and sends a success or
 * fail intent through LocalBroadcastManager, so in-process screens can react. Fail intents carry
 * the error code under one extra key. Codes outside the handled lists only produce a toast and a
 * log entry, with no broadcast and no change to the stored flag.
 */
package com.dornero.uvs.carlink.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;

/*
* Handles the results of KPE license activation and deactivation, stores the activation
* state and forwards the result as a local broadcast.
* */
public class KnoxLicenseReceiver extends BroadcastReceiver {
    /**
     * Used when the intent carries no error code; -1 matches none of the handled codes, so a
     * missing code ends in the unknown-code branch.
     */
    private int defaultErrorCode = -1;

    private void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    private void showToast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action gives nothing to dispatch on, so the receiver returns silently.
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            CarlinkPreferences prefs = CarlinkPreferences.getInstance();
            // A missing result type reads as -1, which matches neither case below, so the
            // broadcast is ignored.
            int resultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1);
            int errorCode = defaultErrorCode;
            String msg;
            int errorMsg;
            switch (resultType) {
                case 800: // activation result
                    errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode);
                    Log.i("KnoxLicenseReceiver", "LICENSE_RESULT_TYPE_ACTIVATION, errorCode: " + errorCode);

                    // Example: code 203 clears the stored flag, falls through to send the fail
                    // intent with extra 203, and logs. Code 501 skips the flag update and only
                    // sends the fail intent, so the stored activation state survives a network
                    // error. No toast is shown for activation failures, unlike deactivation
                    // failures.
                    switch (errorCode) {
                        case 0:
                            msg = context.getString(R.string.kpe_activated_succesfully);
                            Log.d("KnoxLicenseReceiver", msg);
                            prefs.setKnoxLicenseActivation(true);
                            lbm.sendBroadcast(new Intent("action_knox_license_activation_success"));
                            break;
                        case 201: // invalid license
                        case 203: // license terminated
                        case 204: // invalid package name
                        case 601: // user disagrees license agreement
                            prefs.setKnoxLicenseActivation(false);
                            // fall through
                        case 101: // null params
                        case 102: // unknown
                        case 205: // not current date
                        case 301: // internal
                        case 401: // internal server
                        case 501: // network disconnected
                        case 502: // network general
                            Intent localIntent1 = new Intent("action_knox_license_activation_fail");
                            localIntent1.putExtra("extra_knox_license_error_code", errorCode);

                            lbm.sendBroadcast(localIntent1);

                            Log.e("KnoxLicenseReceiver", "knox license activation is failed: " + errorCode);

                            break;
                        default:
                            // Unrecognized codes, including the -1 default, return early. The
                            // status text extra is combined with the code into a formatted message
                            // shown as a toast, and neither the flag nor any local broadcast is
                            // touched.
                            msg = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                            msg = context.getResources().getString(R.string.err_kpe_code_unknown, Integer.toString(errorCode), msg);

                            showToast(context, msg);
                            Log.e("KnoxLicenseReceiver", msg);
                            return;
                    }

                    break;
                // Every deactivation outcome shows a toast, and a failed deactivation leaves the
                // stored flag as it was, whatever the code.
                case 802: { // deactivation result
                    errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode);
                    Log.i("KnoxLicenseReceiver", "LICENSE_RESULT_TYPE_DEACTIVATION, errorCode: " + errorCode);
                    if (errorCode == 0) {
                        showToast(context, R.string.kpe_deactivated_succesfully);
                        msg = context.getString(R.string.kpe_deactivated_succesfully);
                        Log.d("KnoxLicenseReceiver", msg);

                        prefs.setKnoxLicenseActivation(false);
                        lbm.sendBroadcast(new Intent("action_knox_license_deactivation_success"));
                    } else {
                        // Maps each known code to its message resource. errorMsg is assigned on
                        // every path that reaches the code after this switch, because the default
                        // branch returns.
                        switch (errorCode) {
                            case 101:
                                errorMsg = R.string.err_kpe_null_params;
                                break;
                            case 401:
                                errorMsg = R.string.err_kpe_internal_server;
                                break;
                            case 501:
                                errorMsg = R.string.err_kpe_network_disconnected;
                                break;
                            case 502:
                                errorMsg = R.string.err_kpe_network_general;
                                break;
                            case 301:
                                errorMsg = R.string.err_kpe_internal;
                                break;
                            case 201:
                                errorMsg = R.string.err_kpe_licence_invalid_license;
                                break;
                            case 203:
                                errorMsg = R.string.err_kpe_licence_terminated;
                                break;
                            case 204:
                                errorMsg = R.string.err_kpe_invalid_package_name;
                                break;
                            case 205:
                                errorMsg = R.string.err_kpe_not_current_date;
                                break;
                            case 102:
                                errorMsg = R.string.err_kpe_unknown;
                                break;
                            case 601:
                                errorMsg = R.string.err_kpe_user_disagrees_license_agreement;
                                break;
                            default: {
                                msg = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                                msg = context.getResources().getString(R.string.err_kpe_code_unknown, Integer.toString(errorCode), msg);

                                showToast(context, msg);
                                Log.e("KnoxLicenseReceiver", msg);
                                return;
                            }
                        }

                        // Built the same way as the activation fail intent, with the code under
                        // the same extra key, so listeners read it the same way for both actions.
                        Intent localIntent = new Intent("action_knox_license_deactivation_fail");
                        localIntent.putExtra("extra_knox_license_error_code", errorCode);

                        lbm.sendBroadcast(localIntent);

                        // The resource id is resolved twice: once inside the toast helper and once
                        // for the log text.
                        showToast(context, errorMsg);
                        Log.e("KnoxLicenseReceiver", context.getString(errorMsg));
                    }
                }
            }
        }
    }
}
