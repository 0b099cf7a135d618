package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.dornero.uvs.carlink.HotspotControlPortraitActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.utils.DeviceUtil;

/**
 * Full-screen overlay shown while required work runs. On Q and later no view is ever created, so
 * isVisible always reports false there.
 */
public class HotspotOverlay {

    private View view;
    private Context context;

    public HotspotOverlay(Context context) {
        this.context = context;
    }

    public boolean isVisible() {
        if (DeviceUtil.isQOrLater()) {
            return false;
        }
        return (view != null) && (view.getVisibility() == View.VISIBLE);
    }

    public void show() {
        if (!isVisible()) {
            addOverlay();
        }
    }

    public void hide() {
        removeOverlay();
    }

    private void addOverlay() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int w = size.x;
        int h = size.y;
        int orie = display.getRotation();
        // A 90 or 270 degree rotation means landscape, except where DeviceUtil.isSamsungPie is
        // true, in which case portrait is forced.
        boolean landscape = (orie == Surface.ROTATION_90) || (orie == Surface.ROTATION_270);

        if (DeviceUtil.isSamsungPie()) {
            landscape = false;
        }

        // Width and height are swapped when the real size disagrees with that orientation.
        // Example: 1080x2340 reported while landscape becomes 2340x1080.
        if (((landscape) && (size.x < size.y)) ||
                ((!landscape) && (size.x > size.y))) {
            // swap
            w = size.y;
            h = size.x;
        }

        int type = DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_PHONE);
        int flag = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        int format = PixelFormat.TRANSLUCENT;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h, type, flag, format);
        lp.gravity = Gravity.TOP | Gravity.LEFT;

        if (view == null) {
            if (DeviceUtil.isQOrLater()) {
                return;
            }
            lp.screenOrientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            view = inflater.inflate(R.layout.settings_hotspot, null, false);
        }

        // An already attached view is detached here instead of being added again, since addView on
        // an attached view throws.
        if (!view.isAttachedToWindow()) {
            wm.addView(view, lp);
        } else {
            wm.removeViewImmediate(view);
        }
    }

    /**
     * The portrait hotspot control activity is closed together with the overlay. On Q and later it
     * is closed even though no overlay exists.
     */
    private void removeOverlay() {
        if ((view != null) && view.isAttachedToWindow()) {

            HotspotControlPortraitActivity.close();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(view);
            view = null;

        } else {
            if (DeviceUtil.isQOrLater()) {
                HotspotControlPortraitActivity.close();
            }
        }
    }

}
