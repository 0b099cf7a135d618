package com.dornero.uvs.core.accessibility;

import android.text.TextUtils;

import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.log.CrashLogger;

import java.util.ArrayDeque;

/**
 * A snapshot of the window stack at one accessibility event: the event's type, time, package,
 * activity and window, the windows as a WindowInfo chain and the display they lie on. Test
 * snapshots also carry their test item (test object) and its predicted layout (extra data).
 * Instances come from obtain() and go back, with their windows, through recycle().
 */
public class AccessibilityRecord {
    private static final ArrayDeque<AccessibilityRecord> pool = new ArrayDeque<>();

    private int type;
    private long time;
    private String pkg;
    private String act;
    private int windowId;
    private boolean fullScreen;
    private WindowInfo windows;
    private int windowCount;
    private DisplayLayout screen;
    private String launcherPkg;
    private GlobalConfig globalConfig;
    private Object testObject;
    private LayoutState extraData;

    public static AccessibilityRecord obtain() {
        synchronized (pool) {
            AccessibilityRecord r = pool.poll();
            return (r != null) ? r : new AccessibilityRecord();
        }
    }

    public void recycle() {
        if (windows != null) {
            windows.recycle();
        }
        windows = null;
        type = 0;
        time = 0;
        pkg = null;
        act = null;
        windowId = 0;
        fullScreen = false;
        windowCount = 0;
        screen = null;
        launcherPkg = null;
        globalConfig = null;
        testObject = null;
        extraData = null;
        synchronized (pool) {
            pool.push(this);
        }
    }

    /**
     * @return a new record with the same values and its own copy of the windows
     */
    public AccessibilityRecord copy() {
        AccessibilityRecord r = obtain();
        r.type = type;
        r.time = time;
        r.pkg = pkg;
        r.act = act;
        r.windowId = windowId;
        r.fullScreen = fullScreen;
        r.windows = (windows != null) ? windows.copyChain() : null;
        r.windowCount = windowCount;
        r.screen = screen;
        r.launcherPkg = launcherPkg;
        r.globalConfig = globalConfig;
        r.testObject = testObject;
        r.extraData = extraData;
        return r;
    }

    /**
     * @return 0 when other shows the same activity, display and windows (package, activity, type,
     * layer and bounds, in order), otherwise 1; a null other differs
     */
    public int diff(AccessibilityRecord other) {
        if (other == null) {
            return 1;
        }
        if (!TextUtils.equals(pkg, other.pkg) || !TextUtils.equals(act, other.act)
                || (screen != other.screen && (screen == null || other.screen == null
                || !screen.matchesSizeAndOrientation(other.screen.getSize().getWidth(),
                        other.screen.getSize().getHeight(), other.screen.getOrientation())))) {
            return 1;
        }
        WindowInfo a = windows;
        WindowInfo b = other.windows;
        for (; a != null && b != null; a = a.getNext(), b = b.getNext()) {
            if (!TextUtils.equals(a.getPackage(), b.getPackage()) || !TextUtils.equals(a.getActivity(), b.getActivity())
                    || a.getType() != b.getType() || a.getLayer() != b.getLayer() || !a.getBounds().equals(b.getBounds())) {
                return 1;
            }
        }
        return (a == null && b == null) ? 0 : 1;
    }

    public void dumpLog(String tag) {
        CrashLogger.logTrace(tag, toString());
        for (WindowInfo w = windows; w != null; w = w.getNext()) {
            CrashLogger.logTrace(tag, "    " + w);
        }
    }

    /**
     * @return the first window on the given layer, or null
     */
    public WindowInfo findWindow(int layer) {
        for (WindowInfo w = windows; w != null; w = w.getNext()) {
            if (w.getLayer() == layer) {
                return w;
            }
        }
        return null;
    }

    public void updateWindowCount() {
        int count = 0;
        for (WindowInfo w = windows; w != null; w = w.getNext()) {
            count++;
        }
        windowCount = count;
    }

    public boolean isTest() {
        return testObject != null;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public void setWindowId(int windowId) {
        this.windowId = windowId;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public WindowInfo getWindows() {
        return windows;
    }

    public void setWindows(WindowInfo windows) {
        this.windows = windows;
    }

    public DisplayLayout getScreen() {
        return screen;
    }

    public void setScreen(DisplayLayout screen) {
        this.screen = screen;
    }

    public String getLauncherPkg() {
        return launcherPkg;
    }

    public void setLauncherPkg(String launcherPkg) {
        this.launcherPkg = launcherPkg;
    }

    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public void setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    public Object getTestObject() {
        return testObject;
    }

    public void setTestObject(Object testObject) {
        this.testObject = testObject;
    }

    public LayoutState getExtraData() {
        return extraData;
    }

    public void setExtraData(LayoutState extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        return "AccessibilityRecord[type=" + type + ", time=" + time + ", pkg=" + pkg + ", act=" + act
                + ", window=" + windowId + (fullScreen ? ", full" : "") + ", windows=" + windowCount
                + ", screen=" + screen + "]";
    }
}
