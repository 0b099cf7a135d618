package com.dornero.uvs.core.wifi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

import com.dornero.uvs.carlink.HotspotControlPortraitActivity;
import com.dornero.uvs.core.accessibility.AccessibilityAgreement;

/**
 * Accessibility work for when the app cannot switch the hotspot itself (Oreo and later): it opens
 * the portrait hotspot control screen and over it the tethering settings, and sets the hotspot switch shown there, off for mode 0 and on for the
 * other modes. The outcome reaches HotspotManager as the result of a manual AP control.
 */
public class HotspotControllerOreo implements AccessibilityAgreement {
    private final int mode;

    public HotspotControllerOreo(int mode) {
        this.mode = mode;
    }

    @Override
    public void onStart(Context context) {
        // The portrait screen is held under the settings while the switch is set; the overlay
        // closes it when it hides.
        context.startActivity(new Intent(context, HotspotControlPortraitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent intent = new Intent("android.settings.TETHER_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("hotspot-control", "no tethering settings : " + e);
        }
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public int getTimeout() {
        return 10000;
    }

    @Override
    public String getName() {
        return "hotspot-oreo-" + mode;
    }

    /**
     * 3 once the switch shows the wanted state, 2 after clicking it, 1 (ignored) while no switch
     * is on screen.
     */
    @Override
    public int checkEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo toggle = findSwitch(event.getSource());
        if (toggle == null) {
            return 1;
        }
        if (toggle.isChecked() == (mode != 0)) {
            return 3;
        }
        toggle.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        return 2;
    }

    private AccessibilityNodeInfo findSwitch(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        if (node.isCheckable() && Switch.class.getName().contentEquals(String.valueOf(node.getClassName()))) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findSwitch(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void sendResult(Context context) {
        HotspotManager.sendControlResult(context, true);
    }

    @Override
    public void onFail(Context context, boolean timeout) {
        HotspotManager.sendControlResult(context, false);
    }
}
