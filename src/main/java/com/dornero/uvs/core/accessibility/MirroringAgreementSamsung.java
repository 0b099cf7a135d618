package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * Accessibility work that agrees to the screen capture prompt (MediaProjectionPermissionActivity)
 * on the user's behalf by clicking its positive button, so mirroring starts without a touch on
 * the phone.
 */
public class MirroringAgreementSamsung implements AccessibilityAgreement {

    @Override
    public void onStart(Context context) {
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public int getTimeout() {
        return 5000;
    }

    @Override
    public String getName() {
        return "mirroring-agreement-samsung";
    }

    /**
     * 3 once the prompt's positive button was clicked, 1 (ignored) for any other event.
     */
    @Override
    public int checkEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source == null || !"com.android.systemui".contentEquals(String.valueOf(event.getPackageName()))) {
            return 1;
        }
        List<AccessibilityNodeInfo> buttons = source.findAccessibilityNodeInfosByViewId("android:id/button1");
        if (buttons == null || buttons.isEmpty()) {
            return 1;
        }
        buttons.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
        return 3;
    }

    @Override
    public void sendResult(Context context) {
    }

    @Override
    public void onFail(Context context, boolean timeout) {
    }
}
