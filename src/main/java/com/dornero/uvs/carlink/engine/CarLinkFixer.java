/*
 * Adjusts a connected sink's reported details before use. It flags one model for orientation
 * warnings, picks the blocking popup layout by vendor, and gives any vendor starting with RENAULT
 * the vendor code RENAULT. It forces the audio path for vendors containing RENAULT and, for
 * RENAULT sinks, picks a profile from a four-character model code. It ends by storing a default
 * orientation lock: 1 for a RENAULT sink that fails the widescreen test, 2 otherwise.
 * isNotWidescreen supplies that test, and clampForModel caps sizes for two models and returns null
 * for the rest.
 */
package com.dornero.uvs.carlink.engine;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.AudioPathManager;
import com.dornero.uvs.core.utils.Dimension;

public class CarLinkFixer {

    private enum TestMode {
        Default,
        EzTest,
        BoschTest
    }

    /**
     * Always Default here, so the EzTest and BoschTest vendor overrides in fixSinkInfo run only if
     * this constant is changed.
     */
    private static final TestMode testMode = TestMode.Default;
    private static final Dimension[] supportedSizes = {new Dimension(800, 480), new Dimension(800, 712), new Dimension(1024, 592)};

    public static void fixSinkInfo(SinkInfo info) {
        // Set only on the RENAULT path below, and it alone decides which orientation lock value is
        // stored at the end.
        boolean forceNotWidescreen = false;

        if (info.getDetails().getModel().equals("MHBN3000B")) {
            CrashLogger.logVerbose("CarLinkFixer", "MHBN3000B must support orientation warning popup");
            info.setOrientationWarning(true);
        }

        // blockingViewLayout is a static field rewritten on every call.
        if (info.getDetails().getVendor().equals("SYMC")) {
            UIConstants.Codes.ExtendedCodes.blockingViewLayout = R.layout.popup_blocking_view_symc;
        } else {
            UIConstants.Codes.ExtendedCodes.blockingViewLayout = R.layout.popup_blocking_view;
        }

        String sinkName = info.getDetails().getVendor();
        // A vendor such as RENAULT plus a suffix is logged as invalid because it is not exactly
        // RENAULT, and it is still given the vendor code RENAULT.
        if (sinkName.startsWith("RENAULT")) {
            if (!sinkName.equals("RENAULT")) {
                CrashLogger.logTrace("CarLinkFixer", "==========================================================");
                CrashLogger.logTrace("CarLinkFixer", "==========================================================");
                CrashLogger.logError("CarLinkFixer", "  INVALID VENDOR NAME : " + sinkName);
                CrashLogger.logTrace("CarLinkFixer", "==========================================================");
                CrashLogger.logTrace("CarLinkFixer", "==========================================================");
            }
            info.getDetails().setVendorCode("RENAULT");
        }

        // Uses the vendor read before the override above and matches RENAULT anywhere in it, so a
        // vendor that only contains RENAULT also forces the audio path.
        if (sinkName.contains("RENAULT")) {
            AudioPathManager.getInstance().setForced(true);
        } else {
            AudioPathManager.getInstance().setForced(false);
        }

        if (testMode == TestMode.BoschTest) {
            info.getDetails().setVendorCode("RENAULT");
        } else if (testMode == TestMode.EzTest) {
            info.getDetails().setVendorCode("EZ_TEST");
        }

        // Read again after the setVendorCode calls above rather than reusing sinkName, so the
        // check below sees the current vendor.
        String normalizedSinkName = info.getDetails().getVendor();
        CrashLogger.logVerbose("CarLinkFixer", "fixSinkInfo : " + normalizedSinkName + ", " + isNotWidescreen(info));
        if (normalizedSinkName.equals("RENAULT")) {
            CrashLogger.logVerbose("CarLinkFixer", "fixSinkInfo : RENAULT " + isNotWidescreen(info));

            boolean notWidescreen = isNotWidescreen(info);
            CrashLogger.logVerbose("CarLinkFixer", "fixSinkInfo : model => " + info.getDetails().getModel());
            String modelNumber = "";
            try {
                // Takes characters 8 to 11 of the model name. A model shorter than 12 characters
                // throws here, and the catch falls back to RENAULT_02. For example, 3100 in that
                // position maps to type 2 and so to RENAULT_01.
                modelNumber = info.getDetails().getModel().substring(8,12) ;
                int modelNumberType = 0 ;
                switch(modelNumber) {
                    case "0E00": modelNumberType = 1 ; break ;
                    case "3100": modelNumberType = 2 ; break ;
                    case "1D00": modelNumberType = 3 ; break ;
                    case "0100": modelNumberType = 0 ; break ;
                    default: modelNumberType = -1 ;
                }

                // Types 0 and 1 and every unrecognized code give RENAULT_02; only 3100 and 1D00
                // give RENAULT_01.
                if ( (modelNumberType == 0) || (modelNumberType == 1) )
                    info.getDetails().setProfile("RENAULT_02");
                else if ( (modelNumberType == 2) || (modelNumberType == 3) )
                    info.getDetails().setProfile("RENAULT_01");
                else
                    info.getDetails().setProfile("RENAULT_02");

            } catch (Exception ex) {
                info.getDetails().setProfile("RENAULT_02");
            }

            if (notWidescreen) {
                forceNotWidescreen = true;
            }
        }

        // Runs for every sink, so each call overwrites the stored default lock, and a non-RENAULT
        // sink always gets 2.
        if (forceNotWidescreen) {
            CarlinkPreferences.setDefaultOrientationLock(1);
        } else {
            CarlinkPreferences.setDefaultOrientationLock(2);
        }
    }

    public static boolean isNotWidescreen(SinkInfo sinkInfo) {
        boolean notWidescreen = false;
        Dimension dimension = sinkInfo.getDetails().getDisplay().getResolution();
        float aspectRatio = dimension.aspectRatio();

        // A ratio above 1.6 counts as widescreen; a ratio of 1.6 or less makes this return true.
        if (dimension.aspectRatio() > 1.6f) {
            notWidescreen = false;
        } else {
            notWidescreen = true;
        }

        return notWidescreen;
    }

    /**
     * Only SLNK_7_NAVI and SMARTCONNECT_2 are clamped, to at most 480 wide and 800 high, so 1024
     * by 600 becomes 480 by 600. Other models get null, which callers must check before use.
     */
    public static Dimension clampForModel(SinkInfo sinkInfo, int width, int height) {
        if (sinkInfo.getDetails().getModel().equals("SLNK_7_NAVI") || sinkInfo.getDetails().getModel().equals("SMARTCONNECT_2")) {
            int w = (width > 480) ? 480 : width;
            int h = (height > 800) ? 800 : height;
            return new Dimension(w, h);
        } else {
            return null;
        }
    }
}
