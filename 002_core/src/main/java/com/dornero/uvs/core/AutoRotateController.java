/*
 * Wraps an OrientationController that init creates once, start and stop run, and the
 * CallStateListener policy is told about as it is added or removed. init must run before start,
 * which otherwise only logs an error. release stops a still active controller, drops it,
 * unregisters the settings observer and clears the policy and listener. The controller's lock
 * callback feeds autoRotateOn, which a ContentObserver on the system accelerometer rotation
 * setting checks before asking the RotationCallback for a rotation, while per-app orientation
 * changes go to the callback unchanged.
 */
package com.dornero.uvs.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.dornero.uvs.core.control.rotation.OrientationController;

public class AutoRotateController {

    private Context context;
    private RotationCallback listener;
    private CallStateListener policy;

    private OrientationController orientationController = null;

    /**
     * True between start and stop; release reads it to stop a running controller before dropping
     * it.
     */
    boolean active = false;
    /**
     * Last lock state reported by the controller; the observer only requests a rotation while it
     * is true.
     */
    private boolean autoRotateOn = false;

    private ContentResolver resolver;

    public AutoRotateController(Context context, CallStateListener policy, RotationCallback listener) {
        this.context = context;
        this.policy = policy;
        this.listener = listener;
        resolver = this.context.getApplicationContext().getContentResolver();
    }

    public void init() {
        // The null check makes repeated init calls no-ops, so the observer is registered once per
        // controller.
        if (orientationController == null) {
            orientationController = new OrientationController(context.getApplicationContext(), new OrientationController.OrientationListener() {

                @Override
                public void onOrientationApplied(int optionId, int appOrientation, int systemOrientation) {
                }

                @Override
                public void onLockStateChanged(boolean state) {
                    autoRotateOn = state;
                }

                @Override
                public void onAppOrientationChanged(String pkg, String orientation) {
                    AutoRotateController.this.listener.onSettingChanged(pkg, orientation);
                }
            });

            resolver.registerContentObserver(Settings.System.getUriFor((Settings.System.ACCELEROMETER_ROTATION)), true, rotationObserver);
        }
    }

    public void start() {
        if (orientationController != null) {
            active = true;
            orientationController.start();
            policy.onCompositionChanged(orientationController);
        } else {
            Log.e("eng-org-scenario", "start : create first");
        }
    }

    public void stop() {
        active = false;
        if (orientationController != null) {
            // The policy is told of the removal before the controller stops, the reverse of the
            // order used in start.
            policy.onCompositionRemoved(orientationController);
            orientationController.stop();
        }
    }

    public void release() {
        if (orientationController != null) {
            if (active) {
                stop();
            }

            orientationController = null;
            resolver.unregisterContentObserver(rotationObserver);
        }
        policy = null;
        listener = null;
    }

    private void applyOrientation(int orientationOption) {
        if (orientationController != null) {
            orientationController.setUserOrientation(orientationOption);
        }
    }

    public void updateOrientation() {
        // Levels up to 2 are passed on as the orientation option only while the policy is active;
        // every other case sends -1. For example level 1 with an active policy calls
        // setUserOrientation(1), while level 3 sends -1.
        int level = SessionFlags.getInstance().getLevel();
        if (level <= 2) {
            if (policy.isActive()) {
                applyOrientation(level);
            } else {
                applyOrientation(-1);
            }
        } else {
            applyOrientation(-1);
        }
    }

    /**
     * Passes an orientation lock state to the orientation controller.
     */
    public void setOrientation(int packageName, boolean customOrientation) {
        // orientationController is used without a null check, so this needs init to have run and
        // release not to have run.
        orientationController.setOrientationLock(packageName, customOrientation);
    }

    /**
     * new Handler() binds to the looper of the thread that constructs this object, so construction
     * needs a thread with a Looper, and onChange runs on it.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The setting is read with a default of 0; only the value 1 together with autoRotateOn
            // triggers onRotationRequired.
            int level = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
            if (level == 1) {
                if (autoRotateOn) {
                    listener.onRotationRequired();
                }
            }
        }
    };

    public interface RotationCallback {
        void onSettingChanged(String packageName, String orientationStr);

        void onRotationRequired();
    }
}
