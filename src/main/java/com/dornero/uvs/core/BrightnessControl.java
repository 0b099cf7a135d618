/*
 * Dims the screen and later puts it back, picking one of two strategies in the constructor. On API
 * 19 and later it rewrites the system brightness settings; on older releases it adds a system
 * overlay window that requests a low window brightness. Callers pass false to setBrightnessControl
 * to dim and true to restore. Each strategy keeps state between those calls, so the same instance
 * must handle both.
 */
package com.dornero.uvs.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

public class BrightnessControl {

    /**
     * One way of dimming the screen and putting it back.
     */
    interface BrightnessAdjuster {
        /**
         * False dims and true restores; the settings strategy always returns true and the overlay
         * strategy always returns false, so the result says nothing about success.
         */
        boolean toggle(boolean isSet);

        /**
         * Reports whether the live brightness differs from what this strategy last wrote; the
         * overlay strategy always answers false.
         */
        boolean isChanged();
    }

    private Context context = null;
    BrightnessAdjuster control = null;

    public BrightnessControl(Context c){
        context = c;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            control = new SettingsBrightnessControl();
        } else {
            control = new OverlayBrightnessControl();
        }

    }

    public void setBrightnessControl(boolean isSet){
        if(control != null) {
            control.toggle(isSet);
        } else {
            Log.e("BrightnessControl", "BrightnessControl is null");
        }
    }

    public boolean isBrightnessChanged(){
        if (control != null) {
            return control.isChanged();
        } else {
            Log.e("BrightnessControl", "BrightnessControl is null");
            return false;
        }
    }

    class SettingsBrightnessControl implements BrightnessAdjuster {

        /**
         * Mode and level read before the first dim; if that read fails, the earlier values stay
         * (initially manual mode and level 0), and those are what a restore writes back.
         */
        int savedMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        int savedBrightness = 0;

        /**
         * True between a dim and the next restore, so repeated dims keep the values read before
         * the first one instead of saving already dimmed values.
         */
        boolean saved = false;

        /**
         * Last pair written by applyBrightness; applied stays true once set, so after a restore
         * isChanged compares against the restored pair.
         */
        boolean applied = false;
        int appliedMode = -1;
        int appliedBrightness = 0;

        @Override
        public boolean toggle(boolean isSet) {

            if (isSet == false) {
                // Values are saved only on the first dim, but manual mode with level 1 is written
                // on every dim call.
                if (saved == false) {
                    //save
                    try {
                        String tmp = Settings.System.SCREEN_BRIGHTNESS_MODE;
                        savedMode = Settings.System.getInt(context.getContentResolver(), tmp);
                        tmp = Settings.System.SCREEN_BRIGHTNESS;
                        savedBrightness = Settings.System.getInt(context.getContentResolver(), tmp);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                //set
                applyBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 1);
                saved = true;
            } else if (saved == true) {
                //restore
                try {
                    String tmp = Settings.System.SCREEN_BRIGHTNESS_MODE;
                    int mode = Settings.System.getInt(context.getContentResolver(), tmp);
                    tmp = Settings.System.SCREEN_BRIGHTNESS;
                    int brightness = Settings.System.getInt(context.getContentResolver(), tmp);
                    // Restores only if the settings still hold the dimmed pair, so a level chosen
                    // by the user or another app while dimmed is kept; the saved state is cleared
                    // either way.
                    if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL && brightness == 1) {
                        applyBrightness(savedMode, savedBrightness);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Log.e("BrightnessControl", "cannot get brightness config");
                    e.printStackTrace();
                }
                //clear
                saved = false;
            }

            return true;
        }

        /**
         * Records the pair before writing mode and then level to the system settings; isChanged
         * later compares the live settings against this record.
         */
        private void applyBrightness(int mode, int brightness){
            appliedBrightness = brightness;
            appliedMode = mode;
            applied = true;

            String tmp = Settings.System.SCREEN_BRIGHTNESS_MODE;
            Settings.System.putInt(context.getContentResolver(), tmp,
                    mode);
            tmp = Settings.System.SCREEN_BRIGHTNESS;
            Settings.System.putInt(context.getContentResolver(), tmp,
                    brightness);
        }

        @Override
        public boolean isChanged(){
            if(applied == false){
                return false;
            }

            try {
                String tmp = Settings.System.SCREEN_BRIGHTNESS_MODE;
                int mode = Settings.System.getInt(context.getContentResolver(), tmp);
                tmp = Settings.System.SCREEN_BRIGHTNESS;
                int brightness = Settings.System.getInt(context.getContentResolver(), tmp);
                // Example: after a dim the record is manual mode with level 1; if the level is
                // moved to 120, this returns true. A failed read falls through to false.
                if(mode != appliedMode || brightness != appliedBrightness ){
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

    }

    class OverlayBrightnessControl implements BrightnessAdjuster {

        /**
         * Carries the window manager, parameters and view into a task that adds the view when run,
         * so the add can be posted to the main looper.
         */
        class OverlayRunnable implements Runnable
        {
            final WindowManager.LayoutParams layoutParams;
            final TextView view;
            final WindowManager windowManager;

            public OverlayRunnable(WindowManager manager, WindowManager.LayoutParams params, TextView textView)
            {
                layoutParams = params;
                view = textView;
                windowManager = manager;
            }

            @Override
            public void run() {
                windowManager.addView(view, layoutParams);
            }
        }

        /**
         * Non-null while an overlay is added or its add is pending; it keeps repeated dims from
         * adding a second window and makes a restore do nothing when nothing was added.
         */
        private TextView overlay = null;

        @Override
        public boolean toggle(boolean isSet) {

            if (isSet == false) {
                if (overlay == null) {
                    overlay = new TextView(context);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);
                    // Window brightness runs from 0 to 1, so 0.01 asks for 1% of full brightness
                    // while this window is shown.
                    params.screenBrightness = 0.01f;

                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    OverlayRunnable run = new OverlayRunnable(wm,
                            params, overlay);
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(run);
                }
            } else {
                if (overlay != null) {
                    //clear
                    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    final TextView view = overlay;
                    // Posted to the main looper so that the view is removed on the UI thread,
                    // after any add that is still pending there.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            wm.removeView(view);
                        }
                    });
                    // Cleared at once rather than in the posted task, so a dim right after a
                    // restore builds a fresh view.
                    overlay = null;
                }
            }

            return false;
        }

        @Override
        public boolean isChanged(){
            return false;
        }
    }


}
