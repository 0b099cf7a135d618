/*
 * Runs a license check for a sink device through WebClient and reports success or a numeric
 * failure code to an AuthListener. authenticate stores the device as pending and sends the query,
 * and WebClient answers through onLicense or onError. Each onError retries with the device's next
 * auth entry as its MAC until the entries run out, then records that MAC so a repeat attempt
 * within three seconds fails at once. pendingDevice and retryCount are shared by all callbacks, so
 * only one request is tracked at a time, and setSupportType must be called before a license answer
 * arrives.
 */
package com.dornero.uvs.core.auth;

import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.web.WebClient;

public class Authenticator implements WebClient.LicenseListener {
    private AuthListener listener;

    private SinkInfo pendingDevice;
    private int retryCount = 0;

    WebClient licenseChecker = new WebClient();
    MacCache macCache;

    String supportType;

    public class MacCache {
        String mac = null;
        Long timestamp = null;

        public void record(String mac) {
            this.mac = mac;
            timestamp = System.nanoTime();
        }

        public boolean isSameRecentMac(String mac) {
            if (this.mac == null) {
                return false;
            } else if (this.mac.equals(mac)) {
                // Nanoseconds divided by 1e9 give seconds: recorded at 10.0 s and checked at 12.5
                // s gives 2.5, under 3, so the check fails fast.
                if ((System.nanoTime() - timestamp) / 1000000000.0 < 3) {
                    CrashLogger.logError("UVSAuthentication", "same Mac, BY_LICENSE_FAIL");
                    return true;
                }
            }

            return false;
        }
    }


    public interface AuthListener {
        public void onSuccess(SinkInfo dev);

        public void onFailure(SinkInfo dev, int errCode);

    }

    public Authenticator(AuthListener listener) {
        this.listener = listener;
        licenseChecker.setLicenseListener(this);
        macCache = new MacCache();
    }

    public void authenticate(SinkInfo dev) {
        CrashLogger.logVerbose("UVSAuthentication", "+ authenticate");
        if (macCache.isSameRecentMac(dev.getMac())) {
            listener.onFailure(dev, 3);
            return;
        }
        pendingDevice = dev;
        licenseChecker.querySink(dev);
        retryCount = 0;
        CrashLogger.logVerbose("UVSAuthentication", "- authenticate");
    }

    public void setSupportType(String supportType) {
        this.supportType = supportType;
    }

    @Override
    public void onLicense(boolean activated, String mac, String support) {
        CrashLogger.logVerbose("UVSAuthentication", "onLicenseOk - mac : " + mac + ", support=" + support);
        if (!activated) {
            CrashLogger.logError("UVSAuthentication", "LICENSE ERROR : not activated");
            listener.onFailure(pendingDevice, 3);
            return;
        }

        // support is matched as a substring, so supportType "tv" passes for support "tv,mobile".
        if (supportType == null) {
            CrashLogger.logError("UVSAuthentication", "LICENSE ERROR : support type was not specified");
            listener.onFailure(pendingDevice, 3);
            return;

        } else if (!support.contains(supportType)) {
            CrashLogger.logError("UVSAuthentication", "LICENSE ERROR : not matched support type " + supportType + ":" + support);
            listener.onFailure(pendingDevice, 3);
            return;
        }

        // A license that passes only after an alternate MAC was tried is reported as code 7
        // instead of success.
        if (retryCount == 0) {
            listener.onSuccess(pendingDevice);
        } else {
            CrashLogger.logError("UVSAuthentication", "LICENSE ERROR : license ok but it is not preferred interface ");
            listener.onFailure(pendingDevice, 7);
        }
    }

    @Override
    public void onError(int errorCode, String reason) {

        CrashLogger.logInfo("UVSAuthentication", "Fail in authentication for " + pendingDevice.getMac());

        // With two auth entries, the first error retries with entry 0, the second with entry 1,
        // and the third fails with code 3.
        final int AUTHENTICATION_RETRY_COUNT = pendingDevice.getAuthEntryCount();

        if (AUTHENTICATION_RETRY_COUNT > retryCount) {
            pendingDevice.setMacAddress(pendingDevice.getAuthEntry(retryCount));
            CrashLogger.logInfo("UVSAuthentication", "Try authentication for " + pendingDevice.getMac());
            licenseChecker.querySink(pendingDevice);
            retryCount++;
        } else {
            macCache.record(pendingDevice.getMac());
            listener.onFailure(pendingDevice, 3);
        }
    }
}
