package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the licence manager of the Samsung Knox SDK, which no registry serves. It stands for
 * the licence server too, and that ALWAYS refuses: activation and deactivation are answered with
 * the licence status broadcast to this app carrying error 201 (invalid licence). No key is checked,
 * kept or made.
 */
public class KnoxEnterpriseLicenseManager {
    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    private static final String EXTRA_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    private static final String EXTRA_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    private static final int RESULT_TYPE_ACTIVATION = 800;
    private static final int RESULT_TYPE_DEACTIVATION = 802;
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        refuse(RESULT_TYPE_ACTIVATION);
    }

    public void deActivateLicense(String licenseKey) {
        refuse(RESULT_TYPE_DEACTIVATION);
    }

    private void refuse(int resultType) {
        Intent status = new Intent(ACTION_LICENSE_STATUS);
        status.setPackage(context.getPackageName());
        status.putExtra(EXTRA_RESULT_TYPE, resultType);
        status.putExtra(EXTRA_ERROR_CODE, ERROR_INVALID_LICENSE);
        status.putExtra(EXTRA_STATUS, "fail");
        context.sendBroadcast(status);
    }
}
