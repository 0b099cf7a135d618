/*
 * Adds system UI visibility flags to a decor view to hide or dim the status and navigation bars.
 * The choice of flags comes from two DeviceQuirks checks and is fixed after the first call.
 */
package com.dornero.uvs.carlink.util;

import android.os.Build;
import android.view.View;

import com.dornero.uvs.core.DeviceQuirks;

public class SystemUiHelper {
    /**
     * Both modes start at -1, are set to 1 or 2 on first use, and are then cached for the process.
     */
    private static int navMode = -1;
    private static int statusMode = -1;

    public static void applyUiFlags(View decorView) {
        if(statusMode <= 0) {
            if(DeviceQuirks.isFullCaptureSupported()) {
                statusMode = 2;
            } else {
                statusMode = 1;
            }
        }
        if(navMode <= 0) {
            if(DeviceQuirks.canSupportImmersiveMode()) {
                navMode = 2;
            } else {
                navMode = 1;
            }
        }

        // New flags are ORed onto the current visibility, so flags already set are not removed
        // here.
        int uiOptions = decorView.getSystemUiVisibility();

        // navMode 1 only dims the bars. Otherwise, on API level JELLY_BEAN or later the status bar
        // is hidden with sticky immersive mode, and the navigation bar is hidden too when
        // statusMode is 2.
        if(navMode == 1) {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if(statusMode == 2) {
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if(statusMode == 2) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    public static boolean hasImmersiveFlags(int uiOptions) {
        int immersiveFlag = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // True if either flag is present; e.g. FULLSCREEN alone counts as immersive.
        return (uiOptions & immersiveFlag) != 0;
    }
}
