/*
 * Adds a full-screen, non-focusable overlay view to the window manager and removes it again.
 * show() calls addOverlay() only when isVisible() reports the overlay hidden; addOverlay() sizes
 * the window from the real display size and the rotation. removeOverlay() notifies
 * HotspotControlPortraitActivity before taking the view down. overlayView is the shared state:
 * null means no overlay exists, and removeOverlay() resets it to null. On Q and later no view is
 * ever inflated and isVisible() always returns false, but hide() still sends the activity its
 * removal callback.
 */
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
import com.dornero.uvs.core.utils.AndroidVersions;

public class OverlayController {
    private Context context;
    private View overlayView;

    public OverlayController(Context context) {
        this.context = context;
    }

    /**
     * On Q or later this returns false whatever overlayView holds, so show() always calls
     * addOverlay(), which then returns before inflating anything.
     */
    public boolean isVisible() {
        boolean visible = false;
        if ( !AndroidVersions.isQOrLater() ) {
            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) visible = true;
        }
        return visible;
    }

    public void show() {
        if ( !isVisible() ) { addOverlay(); }
    }

    public void hide() {
        removeOverlay();
    }

    private void addOverlay() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full physical display including system bars, so the overlay can
        // cover the whole screen.
        display.getRealSize(size);

        int width = size.x;
        int height = size.y;

        boolean isPortrait = true;
        // Get the display rotation
        final int rotation = display.getRotation();
        // Rotations of 0 and 180 count as portrait and 90 and 270 as landscape; any other value
        // leaves isPortrait true.
        switch (rotation) {
            case Surface.ROTATION_0:
                isPortrait = true;
                break;
            case Surface.ROTATION_90:
                isPortrait = false;
                break;
            case Surface.ROTATION_180:
                isPortrait = true;
                break;
            case Surface.ROTATION_270:
                isPortrait = false;
                break;
        }

        // When the AndroidVersions check on this line holds, the rotation is ignored and the
        // overlay is always sized as portrait.
        if ( AndroidVersions.isSamsungPieOrLater() ) { isPortrait = true; }
        // Swap the width and height values when they don't match the orientation
        if ((!isPortrait && size.x < size.y) || (isPortrait && size.x > size.y)) {
            width = size.y;
            height = size.x;
        }

        // The window type is chosen through selectTargetValue. The flags keep the overlay from
        // taking focus and let it extend past the screen decor limits. TRANSLUCENT allows
        // see-through content.
        final WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                width, height,
                AndroidVersions.selectTargetValue(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Anchoring at the top-left with the full display size makes the overlay cover the display
        // from its origin.
        p.gravity = Gravity.TOP | Gravity.LEFT;

        // A view is inflated only when none exists, and on Q or later the method returns here
        // before anything is added. screenOrientation is set only on this path, so when an
        // existing view is reused the new params keep their default orientation.
        if ( this.overlayView == null ) {
            if ( AndroidVersions.isQOrLater() ) { return; }
            p.screenOrientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            this.overlayView = inflater.inflate(R.layout.overlay_root, null, false);
        }

        // If the view is already attached, this branch removes it immediately instead of adding
        // it, and overlayView stays non-null. A second addOverlay() call therefore takes the
        // overlay off the screen.
        if ( !overlayView.isAttachedToWindow() )
            wm.addView(this.overlayView, p);
        else
            wm.removeViewImmediate(this.overlayView);
    }

    private void removeOverlay() {
        // Only an attached view is removed. The activity is notified first, and overlayView is
        // cleared so that the next show() inflates a fresh view.
        if ( this.overlayView != null && this.overlayView.isAttachedToWindow() ) {
            HotspotControlPortraitActivity.onOverlayRemoved();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(this.overlayView);
            this.overlayView = null;
        }
        else {
            // On Q or later no overlay exists, so this branch makes sure the activity still
            // receives the removal callback.
            if ( AndroidVersions.isQOrLater() ) {
                HotspotControlPortraitActivity.onOverlayRemoved();
            }
        }
    }
}
