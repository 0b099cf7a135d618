/*
 * Drives license-based authentication of one sink device at a time and reports the outcome through
 * AuthCallback. authenticate stores the device as pending and asks LicenseManager to check it, and
 * the manager answers through onLicenseResult or onAuthFailure, which both act on that pending
 * device. After a failure, the device's alternative auth IDs are tried one by one as MAC aliases.
 * When they run out, the MAC is remembered so that a repeat within three seconds is refused at
 * once. setSupportType must be called before a result arrives, or an activated license is still
 * rejected.
 */
package com.dornero.uvs.core.auth;

import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.license.LicenseManager;
import com.dornero.uvs.core.logging.Logger;

public class Authenticator implements LicenseManager.LicenseListener {
    private AuthCallback listener;
    String supportType;
    private int retryCount = 0;
    LicenseManager licenseManager = new LicenseManager();
    private SinkInfo pendingDevice;
    RecentMacTracker macTracker;

    public Authenticator(AuthCallback listener) {
        this.listener = listener;
        licenseManager.setListener(this);
        macTracker = new RecentMacTracker();
    }

    public void authenticate(SinkInfo device) {
        Logger.verbose("UVSAuthentication", "+ authenticate");
        // A repeat within three seconds of an exhausted failure is refused without contacting the
        // license manager, and pendingDevice keeps its previous value.
        if (macTracker.isSameRecentMac(device.getMacAddress())) {
            this.listener.onAuthError(device, 3);
        } else {
            pendingDevice = device;

            // web authentication is skipped for PC Sink devices only in the pcsink build
            if ("production".equals("pcsink") && device.isPcsinkKey()) {
                Logger.verbose("UVSAuthentication", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\r\n" +
                        "Web authentication is ignored because the connected device is oncar PC Sink.\r\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            } else {
                licenseManager.checkLicense(device);
            }
            // Resetting the counter marks the next result as coming from the device's own address
            // rather than an alias.
            retryCount = 0;
            Logger.verbose("UVSAuthentication", "- authenticate");
        }
    }

    public void setSupportType(String type) {
        supportType = type;
    }

    @Override
    public void onLicenseResult(boolean activated, String mac, String support) {
        Logger.verbose("UVSAuthentication", "onLicenseOk - mac : " + mac + ", support=" + support);
        if (activated) {
            // Success needs an activated license, a configured support type, a support string that
            // contains it, and no alias in use. The match is by substring, so supportType "x"
            // matches support "x,y".
            if (supportType != null) {
                if (support.contains(supportType)) {
                    // A nonzero retryCount means the license was granted to an alias ID, which is
                    // reported as error 7 instead of success.
                    if (retryCount == 0) {
                        listener.onAuthSuccess(pendingDevice);
                    } else {
                        Logger.error("UVSAuthentication", "LICENSE ERROR : license ok but it is not preferred interface ");
                        listener.onAuthError(pendingDevice, 7);
                    }
                } else {
                    Logger.error("UVSAuthentication", "LICENSE ERROR : not matched support type " + supportType + ":" + support);
                    listener.onAuthError(pendingDevice, 3);
                }
            } else {
                Logger.error("UVSAuthentication", "LICENSE ERROR : support type was not specified");
                listener.onAuthError(pendingDevice, 3);
            }
        } else {
            Logger.error("UVSAuthentication", "LICENSE ERROR : not activated");
            listener.onAuthError(pendingDevice, 3);
        }
    }

    @Override
    public void onAuthFailure(int errorCode, String errorMessage) {
        Logger.info("UVSAuthentication", "Fail in authentication for " + pendingDevice.getMacAddress());
        // retryCount is also the index of the next alias. With two auth IDs, the first failure
        // tries index 0 and sets the count to 1, the second tries index 1 and sets it to 2, and
        // the third failure ends the sequence.
        if (pendingDevice.getAuthIdCount() > retryCount) {
            pendingDevice.setMacAddressAlias(pendingDevice.getAuthIdAt(retryCount));
            Logger.info("UVSAuthentication", "Try authentication for " + pendingDevice.getMacAddress());
            licenseManager.checkLicense(pendingDevice);
            retryCount++;
        } else {
            // Recording here is what lets authenticate refuse an immediate retry of the same
            // address.
            macTracker.record(pendingDevice.getMacAddress());
            listener.onAuthError(pendingDevice, 3);
        }
    }

    public interface AuthCallback {
        void onAuthSuccess(SinkInfo device);

        void onAuthError(SinkInfo device, int errorCode);
    }

    /**
     * Remembers only the last failed address; each new record replaces the previous one.
     */
    public class RecentMacTracker {
        String mac = null;
        Long timestamp = null;

        public RecentMacTracker() {
        }

        public void record(String mac) {
            this.mac = mac;
            this.timestamp = System.nanoTime();
        }

        public boolean isSameRecentMac(String mac) {
            boolean retval = false;
            if (this.mac != null && this.mac.equals(mac)) {
                // Elapsed seconds on the monotonic nanosecond clock. A query 2.5 s after record
                // returns true, and one 3.1 s after returns false.
                Double delay = (double)(System.nanoTime() - this.timestamp.longValue()) / 1.0E9D;
                if (delay < 3.0D) {
                    Logger.error("UVSAuthentication", "same Mac, BY_LICENSE_FAIL");
                    retval = true;
                }
            }
            return retval;
        }
    }
}
