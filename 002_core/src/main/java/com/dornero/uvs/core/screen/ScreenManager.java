/*
 * Tracks the size and orientation of the first display as a process-wide singleton and notifies
 * one listener when the derived screen info changes. Each entry point (configuration change,
 * orientation change, refresh) first logs the displays, then rebuilds the ScreenState from the
 * real size and orientation, then recomputes a ScreenInfo. The new ScreenInfo is pushed to the
 * listener only if it differs from the stored one. setContext must run before these, and
 * applyOrientation must run before updateScreenInfo, because the Android R and later path reads
 * orientation from screenState. The listener and current screen info are swapped under a lock;
 * screenState and the shared realSize point are not.
 */
package com.dornero.uvs.core.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dornero.uvs.core.accessibility.ScreenState;
import com.dornero.uvs.core.logging.Logger;

public class ScreenManager
{
    private ScreenState screenState = null;
    private ScreenInfo screenInfo = null;
    private Object lock = new Object();

    private Context context = null;
    private ScreenInfoListener listener = null;



    private ScreenManager()
    {
    }

    /**
     * The holder class creates the single instance lazily, on the first getInstance call, relying
     * on the JVM's thread-safe class initialization.
     */
    private static class SingletonHolder
    {
        private static final ScreenManager INSTANCE = new ScreenManager();
    }

    public static ScreenManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }


    /**
     * The context can be set only once; a second call throws IllegalStateException even when the
     * same context is passed.
     */
    public void setContext(Context context)
    {
        if(this.context == null)
        {
            this.context = context;
        }
        else
        {
            throw new IllegalStateException("????");
        }
    }
    
    /**
     * If screen info has already been computed, the new listener is called right away with the
     * current value, so a late subscriber still gets the initial state. The callback runs while
     * the lock is held.
     */
    public void setScreenInfoListener(ScreenInfoListener listener)
    {
    	synchronized(lock)
    	{
    		this.listener = listener;
        	ScreenInfo screenInfo = this.screenInfo;
			if(this.listener != null && screenInfo != null)
        	{
        		this.listener.onScreenInfoChanged(screenInfo);
        	}
    	}
    }


    public void onConfigurationChanged(Configuration config)
    {
        logDisplays(context);
        applyConfiguration(context, config);
        updateScreenInfo(context);
    }

    public void onOrientationChanged(int orientation)
    {
        logDisplays(context);
        applyOrientation(context, orientation);
        updateScreenInfo(context);
    }

    /**
     * Reuses the orientation of the last stored screen info, so an earlier update must already
     * have stored one.
     */
    public void refresh()
    {
        logDisplays(context);
        applyOrientation(context, screenInfo.getOrientation());
        updateScreenInfo(context);
    }

    public void applyConfiguration(Context context, Configuration config)
    {
        // A null configuration becomes -1, which applyOrientation treats as a request to read the
        // orientation from the display rotation.
        applyOrientation(context, config != null ? config.orientation : -1);
    }

    public void applyOrientation(Context context, int orientation)
    {
        boolean c = false;
        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = dm.getDisplays();
        // Only the first display returned by DisplayManager is examined.
        Display display = displays[0];

        // realSize is one static Point shared by every call and overwritten here.
        display.getRealSize(realSize);

        // -1: derive the orientation from the display rotation
        if(orientation == -1)
        {
            switch(display.getRotation())
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        // A new ScreenState is built only when none exists or its size or orientation differs, so
        // repeated calls with unchanged values keep the same object.
        c |= (null == screenState || !screenState.matchesSizeAndOrientation(realSize.x, realSize.y, orientation));

        if(c) {
            screenState = new ScreenState(new Size(realSize.x, realSize.y), orientation);
        }
    }

    public ScreenState getScreenState()
    {
        return screenState;
    }


    /**
     * Two aspect ratios count as equal within this distance, e.g. 0.45 and 0.46 match while 0.45
     * and 0.5625 do not.
     */
    private static final float DELTA_DENSITY_THRESHOLD = 0.03f;
    private boolean isAlmostEqual(final float a, final float b) {
        final float delta = Math.abs(a - b);
        return delta < DELTA_DENSITY_THRESHOLD;
    }

    private void updateScreenInfo(Context context)
    {
        ScreenInfo newInfo = null;
        if(Build.VERSION_CODES.R <= Build.VERSION.SDK_INT)
        {

            ScreenInfo neInfo = computeScreenInfo(this.context);
            Size size = neInfo.getSize();

            // The size is made portrait-shaped, e.g. 2400x1080 becomes 1080x2400. Orientation is
            // carried by the rotation instead: ROTATION_0 for portrait and ROTATION_90 otherwise,
            // taken from screenState.
            int width, height;
            if(size.getWidth() > size.getHeight())
            {
                width = size.getHeight();
                height = size.getWidth();
            }
            else
            {
                width = size.getWidth();
                height = size.getHeight();
            }

            newInfo = new ScreenInfo(width, height, screenState.getOrientation() == Configuration.ORIENTATION_PORTRAIT ? Surface.ROTATION_0 : Surface.ROTATION_90);
        }
        else
            {
            newInfo = computeScreenInfo(context);
        }

        Logger.verbose(TAG, "updateScreenInfo : new = " + newInfo + ", old = " + screenInfo);
        // The listener fires only on a change, and equals compares size and rotation, so the same
        // size at a new rotation still counts as a change.
        if(newInfo.equals(screenInfo) == false)
        {
        	synchronized(this.lock)
			{
				screenInfo = newInfo;


				if(this.listener != null)
				{
					this.listener.onScreenInfoChanged(screenInfo);
				}
				else
				{
					Logger.fine(TAG, "updateScreenInfo : NO Listener");
				}
			}
        }
        else
		{
			Logger.fine(TAG, "updateScreenInfo : SAME Info");
		}
    }

    private ScreenInfo computeScreenInfo(Context context)
    {
        int width;
        int height;

        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = dm.getDisplays();
        Display display = displays[0];

        int rotation = display.getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        // Real metrics follow the current rotation, so for 90 and 270 the swap yields the portrait
        // shape, e.g. 2400x1080 becomes 1080x2400.
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // swap width < - > height
                width = metrics.heightPixels;
                height = metrics.widthPixels;
                break;
        }

        ScreenInfo rs = new ScreenInfo(width, height, rotation);

        // The second candidate comes from the display mode's physical size, or from the real size
        // before Android M. If reading the real size throws, width and height keep the values
        // computed above. Both candidates share one rotation, so the equality check below compares
        // size only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode mode = display.getMode();
            width = mode.getPhysicalWidth();
            height = mode.getPhysicalHeight();
        } else {
            Point displaydSize = new Point();
            try {
                display.getRealSize(displaydSize);
                width = displaydSize.x;
                height = displaydSize.y;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ScreenInfo ps = new ScreenInfo(width, height, rotation);

        Logger.verbose(TAG, "getInfo  :        REAL " + rs + ", ar=" + rs.getAspectRatio());
        Logger.verbose(TAG, "getInfo  :    PHYSICAL " + ps + ", ar=" + ps.getAspectRatio());

        if(rs.equals(ps))
        {
            Logger.verbose(TAG, "getInfo  : same size -> REAL");
            return rs;
        }

        // aspect ratio가 같으면 rs
        if(isAlmostEqual(rs.getAspectRatio(), ps.getAspectRatio()))
        {
            Logger.verbose(TAG, "getInfo  : almost same aspect ratio -> REAL");
            return rs;
        }

        // If exactly one candidate has a standard ratio, that one is returned. For example, a real
        // 1080x1920 (0.5625) paired with a non-standard physical size returns the real one.
        boolean rsStdRatio = isStandardRatio(rs);
        boolean psStdRatio = isStandardRatio(ps);
        if(rsStdRatio && psStdRatio == false) {
            Logger.verbose(TAG, "getInfo  : rs is proper " + rs);
            return rs;
        }

        if(rsStdRatio == false && psStdRatio) {
            Logger.verbose(TAG, "getInfo  : ps is proper " + ps);
            rs = ps;
            return rs;
        }

        if(rsStdRatio && psStdRatio) {
            if (rs.getArea() > ps.getArea()) {
                Logger.verbose(TAG, "getInfo  : rs is bigger " + rs);
                rs = ps;
            } else {
                Logger.verbose(TAG, "getInfo  : ps is bigger " + ps);
                rs = ps;
            }
            return rs;
        }

        // When neither ratio is standard, the physical size is taken if the real size is not a
        // multiple of 16 on both sides; otherwise the real size is returned after an error log.
        if(this.isPixelAligned(rs) == false)
        {
            Logger.verbose(TAG, "getInfo  : not valid real size, use physical size" + ps);
            rs = ps;

            if(isPixelAligned(rs) == false) {
                Log.e(TAG, "getInfo : but physical size ?????????");
            }
            return rs;
        }

        Log.e(TAG, "getInfo : ?????????????????????");
        return rs;
    }


    /**
     * True only when both sides are multiples of 16, e.g. 1088x1920 passes but 1080x1920 fails
     * because 1080 % 16 is 8.
     */
    private boolean isPixelAligned(ScreenInfo screenInfo) {
        return (screenInfo.getSize().getWidth() % 16) == 0 && (screenInfo.getSize().getHeight() % 16 == 0);
    }


    /**
     * Compares the width/height ratio by exact float equality with three fixed values. For
     * example, 1080x1920 gives 0.5625, which equals 9/16; a ratio that differs in the last float
     * bit does not match.
     */
    private boolean isStandardRatio(ScreenInfo screenInfo) {
        boolean result = false;
        float[] aspectRatios = { 9.0f/16.0f,  0.5f, 0.4864865f };
        for(int ii = 0;ii<aspectRatios.length;ii++)
        {
            if(aspectRatios[ii] == screenInfo.getAspectRatio())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    private static final String TAG = "eng-sim";
    private static Point realSize = new Point();

    /**
     * Returns the display mode's physical size on Android M and later, or the real size before it,
     * without any rotation adjustment. If reading the real size throws, 0 by 0 is returned.
     */
    public Point getPhysicalPortraitSize() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();
        int width = 0;
        int height = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Display.Mode mode = display.getMode();
            width = mode.getPhysicalWidth();
            height = mode.getPhysicalHeight();
        }
        else
        {
            Point displaydSize = new Point();
            try {
                display.getRealSize(displaydSize);
                width = displaydSize.x;
                height = displaydSize.y;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.i(TAG, "getPhysicalDisplayPortraitSize  : " + width + "/"+height);
        return new Point(width, height);
    }

    // Listener 등록을 위해
    public interface ScreenInfoListener {
        void onScreenInfoChanged(ScreenInfo newInfo);
    }


    /**
     * Writes a debug dump of every display from DisplayManager, followed by the WindowManager
     * default display, and changes no state.
     */
    private void logDisplays(Context context)
    {
        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = dm.getDisplays();

        Logger.fine(TAG, "             ");
        Logger.fine(TAG, "              ");
        Logger.fine(TAG, "==============================================================");
        Logger.fine(TAG, "==============================================================");
        Logger.fine(TAG, "   FROM DISPLAY_MANAGER          ");
        for(Display display : displays)
        {
            Logger.fine(TAG, "             ");
            Logger.fine(TAG, "  " + display.getDisplayId());
            logDisplay(display);
        }

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Logger.fine(TAG, "   FROM WINDOW_MANAGER          ");
        Logger.fine(TAG, "             ");
        Logger.fine(TAG, "  " + display.getDisplayId());
        logDisplay(display);
    }

    /**
     * Logs one display through each size API side by side (app metrics, real metrics, real size,
     * app size, rect size and, on M and later, the mode) so the values can be compared.
     */
    private void logDisplay(Display display)
    {
        Logger.verbose(TAG, "Orientation : " + display.getRotation());
        DisplayMetrics withoutSystemUi = new DisplayMetrics();
        display.getMetrics(withoutSystemUi);
        Logger.verbose(TAG, "Metrics     : " + withoutSystemUi);

        DisplayMetrics realSize = new DisplayMetrics();
        display.getRealMetrics(realSize);
        Logger.verbose(TAG,"RealMetrics : " + realSize);

        Point p = new Point();
        display.getRealSize(p);
        Logger.verbose(TAG,"realSize    : " + p);

        Point s = new Point();
        display.getSize(s);
        Logger.verbose(TAG,"Size        : " + s);


        Rect r = new Rect();
        display.getRectSize(r);
        Logger.verbose(TAG, "rectSize    : " + r);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.verbose(TAG, "mode        : " + display.getMode());
        }

        Logger.verbose(TAG, "             ");
    }
}
