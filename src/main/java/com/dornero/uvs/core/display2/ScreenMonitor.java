/*
 * Process-wide singleton that tracks the first display's size and orientation and reports changes
 * to one listener. Each entry point (onConfigChanged, onRotationChanged, update) first logs all
 * displays. It then replaces the DisplayLayout when the current one does not match, and finally
 * recomputes a ScreenInfo, storing it and notifying the listener only when it differs from the
 * stored one. setContext must be called before any entry point, since each reads the context. The
 * ScreenInfo is replaced and a new listener installed under one lock, and installing a listener
 * replays the current info to it.
 */
package com.dornero.uvs.core.display2;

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

import com.dornero.uvs.core.accessibility.DisplayLayout;
import com.dornero.uvs.core.log.CrashLogger;

public class ScreenMonitor {
    /**
     * Static scratch point that updateOrientation overwrites with the display's real size on each
     * call.
     */
    private static Point realSize = new Point();

    private Context context;
    private DisplayLayout displayLayout = null;
    private ScreenInfo screenInfo = null;
    private Listener listener = null;
    /**
     * Held while screenInfo is replaced and the listener called, and while a new listener is
     * installed, so the two steps are not interleaved.
     */
    private Object lock = new Object();

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final ScreenMonitor INSTANCE = new ScreenMonitor();
    }

    private ScreenMonitor() {
    }

    public static ScreenMonitor getInstance() {
        return ScreenMonitor.SingletonHolder.INSTANCE;
    }


    public interface Listener {
        void onScreenInfoChanged(ScreenInfo screenInfo);
    }


    /**
     * Only one context may ever be installed; a second call throws IllegalStateException.
     */
    public void setContext(Context ctx) {
        if (context != null) {
            throw new IllegalStateException("????");
        }
        context = ctx;
    }

    /**
     * A new listener receives the current ScreenInfo at once if one has already been computed, so
     * it need not wait for the next change.
     */
    public void setListener(Listener listener) {
        synchronized (lock) {
            this.listener = listener;
            ScreenInfo scr = screenInfo;
            if (this.listener != null && scr != null) {
                this.listener.onScreenInfoChanged(scr);
            }
        }
    }

    /**
     * A null config turns into orientation -1 in updateFromConfiguration, which makes
     * updateOrientation derive the orientation from the display rotation.
     */
    public void onConfigChanged(Configuration config) {
        dumpDisplays(context);
        updateFromConfiguration(context, config);
        updateScreenInfo(context);
    }

    public void onRotationChanged(int rotation) {
        dumpDisplays(context);
        updateOrientation(context, rotation);
        updateScreenInfo(context);
    }

    /**
     * Needs a ScreenInfo stored by an earlier entry point, since it reuses that snapshot's
     * orientation, a Configuration value of the kind updateOrientation expects.
     */
    public void update() {
        dumpDisplays(context);
        updateOrientation(context, screenInfo.getOrientation());
        updateScreenInfo(context);
    }

    public void updateFromConfiguration(final Context context, final Configuration config) {
        final int orientation = config != null ? config.orientation : -1;
        updateOrientation(context, orientation);
    }

    /**
     * Only the first display returned by DisplayManager is inspected. For example, orientation -1
     * with the display at ROTATION_90 yields landscape, while a supplied ORIENTATION_PORTRAIT is
     * used as given whatever the rotation.
     */
    public void updateOrientation(final Context context, final int orientation) {
        final DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        final Display[] displays = dm.getDisplays();
        final Display display = displays[0];
        display.getRealSize(realSize);
        final int displayOrientation;
        // -1 means the orientation is derived from the display rotation
        if (orientation == -1) {
            if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
                displayOrientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                displayOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        } else {
            displayOrientation = orientation;
        }
        // A new DisplayLayout is built when none exists yet or the current one does not match, so
        // getDisplayLayout keeps returning the same object while nothing changes.
        final boolean matches = displayLayout == null ? false : displayLayout.matchesSizeAndOrientation(realSize.x, realSize.y, displayOrientation);
        if (!matches) {
            displayLayout = new DisplayLayout(new Size(realSize.x, realSize.y), displayOrientation);
        }
    }

    public DisplayLayout getDisplayLayout() {
        return displayLayout;
    }

    /**
     * Tolerance of 0.03 on width/height ratios. For example, 0.5625 and 0.55 differ by 0.0125 and
     * count as equal, while 0.5625 and 0.5 differ by 0.0625 and do not.
     */
    private boolean isAlmostEqual(float ar, float ar2) {
        return Math.abs(ar - ar2) < 0.03f;
    }

    private void updateScreenInfo(Context context) {
        ScreenInfo newInfo;
        // On R and later only the size comes from computeScreenInfo. It is normalized so the
        // smaller side is the width (2400x1080 becomes 1080x2400), and the rotation is set to 0 or
        // 90 from the DisplayLayout orientation. This relies on updateOrientation having run
        // first, which every entry point does.
        if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
            Size size = computeScreenInfo(this.context).getSize();

            int w = size.getWidth();
            int h = size.getHeight();
            if (w > h) {
                w = size.getHeight();
                h = size.getWidth();
            }
            newInfo = new ScreenInfo(w, h, displayLayout.getOrientation() == Configuration.ORIENTATION_PORTRAIT ? Surface.ROTATION_0 : Surface.ROTATION_90);
        } else {
            newInfo = computeScreenInfo(context);
        }
        CrashLogger.logVerbose("eng-sim", "updateScreenInfo : new = " + newInfo + ", old = " + screenInfo);
        // While nothing is stored yet, equals(null) returns false, so the first computed info is
        // always stored and passed to any listener.
        if (!newInfo.equals(screenInfo)) {
            synchronized (lock) {
                screenInfo = newInfo;
                if (listener != null) {
                    listener.onScreenInfoChanged(newInfo);
                } else {
                    CrashLogger.logTrace("eng-sim", "updateScreenInfo : NO Listener");
                }
            }
        } else {
            CrashLogger.logTrace("eng-sim", "updateScreenInfo : SAME Info");
        }
    }

    /**
     * Builds two candidates for the first display: rs from the real metrics and ps from the mode's
     * physical size, or from the real size before M. Identical snapshots, or aspect ratios within
     * 0.03, choose rs. If exactly one has a listed aspect ratio, that one wins, and if both do, ps
     * is returned. If neither does, ps is returned when a side of rs is not a multiple of 16, and
     * rs otherwise.
     */
    private ScreenInfo computeScreenInfo(Context context) {
        final DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        final Display display = dm.getDisplays()[0];
        final int rotation = display.getRotation();

        final DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        int w = realMetrics.widthPixels;
        int h = realMetrics.heightPixels;
        // Example: at ROTATION_90, real metrics of 2400x1080 become w=1080, h=2400.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        ScreenInfo rs = new ScreenInfo(w, h, rotation);


        // The mode sizes are used as reported, without the rotation swap applied to rs above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode m = display.getMode();
            w = m.getPhysicalWidth();
            h = m.getPhysicalHeight();
        } else {
            try {
                Point p = new Point();
                display.getRealSize(p);
                w = p.x;
                h = p.y;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        ScreenInfo ps = new ScreenInfo(w, h, rotation);
        CrashLogger.logVerbose("eng-sim", "getInfo  :        REAL " + rs + ", ar=" + rs.getAspectRatio());
        CrashLogger.logVerbose("eng-sim", "getInfo  :    PHYSICAL " + ps + ", ar=" + ps.getAspectRatio());

        // Both candidates share the same rotation, so this is purely a size comparison.
        if (rs.equals(ps)) {
            CrashLogger.logVerbose("eng-sim", "getInfo  : same size -> REAL");
            return rs;
        }
        if (isAlmostEqual(rs.getAspectRatio(), ps.getAspectRatio())) {
            CrashLogger.logVerbose("eng-sim", "getInfo  : almost same aspect ratio -> REAL");
            return rs;
        }

        boolean rsOk = isStandardAspect(rs);
        boolean psOk = isStandardAspect(ps);
        if (rsOk && !psOk) {
            CrashLogger.logVerbose("eng-sim", "getInfo  : rs is proper " + rs);
            return rs;
        }
        if (!rsOk && psOk) {
            CrashLogger.logVerbose("eng-sim", "getInfo  : ps is proper " + ps);
            return ps;
        }
        if (rsOk && psOk) {
            if (rs.getArea() > ps.getArea()) {
                CrashLogger.logVerbose("eng-sim", "getInfo  : rs is bigger " + rs);
                return ps;
            } else {
                CrashLogger.logVerbose("eng-sim", "getInfo  : ps is bigger " + ps);
                return ps;
            }
        } else {
            // Neither aspect ratio is listed here. psOk is reused to hold the 16-alignment result
            // for rs and then for ps, but only the result for rs decides the return; for example,
            // rs of 1080x2340 fails (1080 % 16 = 8), so ps is returned.
            psOk = isAligned16(rs);
            if (psOk == false) {
                CrashLogger.logVerbose("eng-sim", "getInfo  : not valid real size, use physical size" + ps);
                psOk = isAligned16(ps);
                if (psOk == false) {
                    Log.e("eng-sim", "getInfo : but physical size ?????????");
                }
                return ps;
            } else {
                Log.e("eng-sim", "getInfo : ?????????????????????");
            }
        }

        return rs;
    }

    /**
     * True only when both sides divide by 16: 1088x2400 passes, and 1080x2400 fails on the width.
     */
    private boolean isAligned16(ScreenInfo screenInfo) {
        if ((screenInfo.getSize().getWidth() % 16) != 0) {
            return false;
        }
        if ((screenInfo.getSize().getHeight() % 16) != 0) {
            return false;
        }
        return true;
    }

    /**
     * The test is exact float equality against each listed ratio, so 1080x1920 (exactly 0.5625)
     * matches, while a size whose ratio is merely close, such as 1080x1921, does not.
     */
    private boolean isStandardAspect(ScreenInfo screenInfo) {
        float aspectRatios[] = {
                0.5625f,
                0.5f,
                0.486486486486486486f,
        };
        for (int i = 0; i < aspectRatios.length; i++) {
            if (aspectRatios[i] == screenInfo.getAspectRatio()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads WindowManager's default display rather than DisplayManager's first display. It returns
     * the mode's physical size on M and later, else the real size, and returns (0, 0) if that
     * fallback throws.
     */
    public Point getPhysicalSize() {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int physicalDisplayPortraitWidth = 0;
        int physicalDisplayPortraitHeight = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Display.Mode mode = display.getMode();
            physicalDisplayPortraitWidth = mode.getPhysicalWidth();
            physicalDisplayPortraitHeight = mode.getPhysicalHeight();
        } else {
            try {
                Point p = new Point();
                display.getRealSize(p);
                physicalDisplayPortraitWidth = p.x;
                physicalDisplayPortraitHeight = p.y;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        Log.i("eng-sim", "getPhysicalDisplayPortraitSize  : " + physicalDisplayPortraitWidth + "/" + physicalDisplayPortraitHeight);
        return new Point(physicalDisplayPortraitWidth, physicalDisplayPortraitHeight);
    }

    /**
     * Logs each DisplayManager display and then the WindowManager default display, and changes no
     * state.
     */
    private void dumpDisplays(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();

        CrashLogger.logTrace("eng-sim", "             ");
        CrashLogger.logTrace("eng-sim", "              ");
        CrashLogger.logTrace("eng-sim", "==============================================================");
        CrashLogger.logTrace("eng-sim", "==============================================================");
        CrashLogger.logTrace("eng-sim", "   FROM DISPLAY_MANAGER          ");
        for (Display d : displays) {
            CrashLogger.logTrace("eng-sim", "             ");
            CrashLogger.logTrace("eng-sim", "  " + d.getDisplayId());
            dumpDisplay(d);
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        CrashLogger.logTrace("eng-sim", "   FROM WINDOW_MANAGER          ");
        CrashLogger.logTrace("eng-sim", "             ");
        CrashLogger.logTrace("eng-sim", "  " + d.getDisplayId());
        dumpDisplay(d);
    }

    /**
     * Logs rotation, app and real metrics, real and app sizes, rect size, and on M and later the
     * display mode.
     */
    private void dumpDisplay(Display d) {
        CrashLogger.logVerbose("eng-sim", "Orientation : " + d.getRotation());
        DisplayMetrics dm2 = new DisplayMetrics();
        d.getMetrics(dm2);
        CrashLogger.logVerbose("eng-sim", "Metrics     : " + dm2);
        DisplayMetrics dm3 = new DisplayMetrics();
        d.getRealMetrics(dm3);
        CrashLogger.logVerbose("eng-sim", "RealMetrics : " + dm3);

        Point p = new Point();
        d.getRealSize(p);
        CrashLogger.logVerbose("eng-sim", "realSize    : " + p);

        Point size = new Point();
        d.getSize(size);
        CrashLogger.logVerbose("eng-sim", "Size        : " + size);
        Rect r = new Rect();
        d.getRectSize(r);
        CrashLogger.logVerbose("eng-sim", "rectSize    : " + r);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CrashLogger.logVerbose("eng-sim", "mode        : " + d.getMode());
        }
        CrashLogger.logVerbose("eng-sim", "             ");
    }
}
