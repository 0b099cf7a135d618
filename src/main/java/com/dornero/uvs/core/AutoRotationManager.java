/*
 * Connects the device's auto-rotation state and an OrientationController to the rest of the app.
 * start creates the controller and registers an observer on the system accelerometer-rotation
 * setting. resume and pause start and stop the controller and add it to, or remove it from, the
 * CallEventListener, and release undoes all of this. The controller's callbacks record the lock
 * state in accelerometerEnabled and forward app changes to onDisplayChanged, while the settings
 * observer reports onAutoRotateDisabled. start must run before resume and before
 * setOrientationLock.
 */
package com.dornero.uvs.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.dornero.uvs.core.control.rotation.OrientationController;

public class AutoRotationManager
{
    private Context context;
    private CallEventListener rotationPolicy;
    private OrientationController orientationController = null;
    private ContentResolver resolver;
    private AutoRotationListener listener;

    @SuppressWarnings("FieldCanBeLocal")
    boolean started = false;

    private boolean accelerometerEnabled = false;

    /**
     * The Handler is created during construction, so the manager must be built on a thread that
     * has a Looper, and onChange runs on that thread.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange)
        {
            // onAutoRotateDisabled fires only when the system setting reads 1 and the controller's
            // last onLockChanged reported true.
            if (Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
            {
                if (accelerometerEnabled)
                    listener.onAutoRotateDisabled();
            }
        }
    };

    public interface AutoRotationListener
    {
        void onDisplayChanged(String pkg, String cls);
        void onAutoRotateDisabled();
    }

    public AutoRotationManager(Context context, CallEventListener rotationPolicy, AutoRotationListener listener)
    {
        this.context = context;
        this.rotationPolicy = rotationPolicy;
        this.listener = listener;
        this.resolver = context.getApplicationContext().getContentResolver();
    }

    public void start()
    {
        // The null guard makes repeated calls create one controller and register the observer only
        // once.
        if (orientationController == null)
        {
            orientationController = new OrientationController(context.getApplicationContext(), new OrientationController.OrientationListener()
            {
                @Override
                public void onOrientationChanged(int orientation, int screenRotation, int lockNumber)
                {
                }

                @Override
                public void onLockChanged(boolean autoRotationLockState)
                {
                    accelerometerEnabled = autoRotationLockState;
                }

                @Override
                public void onAppChanged(String pkg, String cls)
                {
                    listener.onDisplayChanged(pkg, cls);
                }
            });

            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        }
    }

    public void resume()
    {
        if (orientationController != null)
        {
            // started records that the controller is running, so release knows whether pause is
            // needed.
            started = true;
            orientationController.start();
            rotationPolicy.onResultListenerAdded(orientationController);
        }
        else
            Log.e("eng-org-scenario", "start : create first");
    }

    public void pause()
    {
        started = false;
        if (orientationController != null)
        {
            rotationPolicy.onResultListenerRemoved(orientationController);
            orientationController.stop();
        }
    }

    public void release()
    {
        if (orientationController != null)
        {
            // Pauses first so the controller is stopped and removed from rotationPolicy before its
            // reference is dropped.
            if (started)
                pause();

            orientationController = null;
            resolver.unregisterContentObserver(rotationObserver);
        }

        rotationPolicy = null;
        listener = null;
    }

    private void setOrientation(int mode)
    {
        if (orientationController != null)
            orientationController.setUserOrientation(mode);
    }

    public void updateOrientation()
    {
        int orientation = AppSettings.getInstance().getOrientationLock();
        // Lock values up to 2 reach the controller only while rotationPolicy reports a connection;
        // larger values, or no connection, fall back to SCREEN_ORIENTATION_UNSPECIFIED.
        if (orientation <= 2)
        {
            if (rotationPolicy.hasConnection())
                setOrientation(orientation);
            else
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The controller is used without a null check, so this needs start to have run and release not
     * yet.
     */
    public void setOrientationLock(int mode, boolean clear)
    {
        orientationController.setRotationLock(mode, clear);
    }
}
