package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.Size;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.overlay.presentation.PagePresentation;
import com.dornero.uvs.core.display2.ScreenMonitor;
import com.dornero.uvs.core.log.CrashLogger;

import java.util.List;

/**
 * Turns window-state and windows-changed events into AccessibilityRecord snapshots of the window
 * stack. A snapshot is reported only when it differs from the last one.
 */
public class EventParser implements EventListener {

    private EventDescriber flags = new EventDescriber();
    private Callback listener;

    private AccessibilityRecord lastSnapshot;
    private int screenOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Returns null for a null event, an empty window list, any other event type, or a state change
     * without a package or class name. The windows become a singly linked WindowInfo chain in
     * getWindows order. Input-method windows and windows without a root node keep a null package
     * and activity.
     */
    private AccessibilityRecord buildSnapshot(AccessibilityEvent event, List<AccessibilityWindowInfo> windows, DisplayLayout displayLayout) {
        int n = windows.size();
        int type;
        CharSequence packageName;
        CharSequence className;
        String pkg;
        String act;
        String wpkg;
        String wact;
        AccessibilityRecord snapshot;

        if (event == null) {
            return null;
        }

        if (n == 0) {
            return null;
        }

        type = event.getEventType();
        packageName = event.getPackageName();
        className = event.getClassName();
        int windowId = event.getWindowId();
        boolean isFullScreen = event.isFullScreen();

        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

            if ((packageName == null) || (className == null)) {
                return null;
            }

        } else if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {

            if (n == 0) {
                return null;
            }
        } else {
            return null;
        }

        pkg = packageName != null ? packageName.toString() : null;
        act = className != null ? className.toString() : null;

        snapshot = AccessibilityRecord.obtain();
        snapshot.setType(event.getEventType());
        snapshot.setTime(System.currentTimeMillis());
        snapshot.setPkg(pkg);
        snapshot.setAct(act);
        snapshot.setWindowId(windowId);
        snapshot.setFullScreen(isFullScreen);

        WindowInfo headWindow = null;
        WindowInfo tailWindow = null;

        for (AccessibilityWindowInfo awi : windows) {

            if (awi.getType() != AccessibilityWindowInfo.TYPE_INPUT_METHOD) {

                AccessibilityNodeInfo root = awi.getRoot();
                if (root != null) {
                    wpkg = (String) root.getPackageName();
                    wact = (String) root.getClassName();
                    root.recycle();
                } else {
                    wpkg = null;
                    wact = null;

                    CrashLogger.logTrace("eng-acc-main", "**********************************************");
                    CrashLogger.logTrace("eng-acc-main", "captureEvent : NODE is NULL");
                    CrashLogger.logTrace("eng-acc-main", "**********************************************");
                }

            } else {
                wpkg = null;
                wact = null;
            }

            WindowInfo window = WindowInfo.obtain();
            window.updateActivity(wpkg, wact);
            awi.getBoundsInScreen(window.getBounds());
            window.setType(awi.getType());
            window.setId(awi.getId());
            window.setLayer(awi.getLayer());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (awi.isInPictureInPictureMode()) {
                    window.setPip(true);
                }
            }

            CrashLogger.logAssert("eng-acc-main", "current awi : " + window.toString());

            if (tailWindow != null) {
                tailWindow.setNext(window);
            } else {
                headWindow = window;
            }
            tailWindow = window;
        }

        snapshot.setWindows(headWindow);
        // Must come after setWindows, because the screen info is corrected against the bounds of
        // those windows.
        snapshot.setScreen(getFixedScreenInfo(snapshot.getWindows(), displayLayout));

        return snapshot;
    }

    /**
     * Counts window right/bottom edges that match the reported width/height ("same") against edges
     * that match them swapped. With at least two swapped matches and no direct match, size and
     * orientation are flipped. Example: a reported 1080x2340 portrait screen and a window with
     * right 2340 and bottom 1080 give swapCount 2 and sameCount 0, so the result is 2340x1080
     * landscape.
     */
    private DisplayLayout getFixedScreenInfo(WindowInfo headWindow, DisplayLayout screenInfo) {
        DisplayLayout screen = screenInfo;

        int sw = screenInfo.getSize().getWidth();
        int sh = screenInfo.getSize().getHeight();
        int sameCount = 0;
        int swapCount = 0;

        for (WindowInfo window = headWindow; window != null; window = window.getNext()) {
            if (sw == window.getBounds().right) {
                sameCount++;
            }
            if (sh == window.getBounds().bottom) {
                sameCount++;
            }

            if (sw == window.getBounds().bottom) {
                swapCount++;
            }
            if (sh == window.getBounds().right) {
                swapCount++;
            }

        }

        if ((swapCount > 1) && (sameCount == 0)) {
            int orientation = (screenInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) ?
                    Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            Size size = new Size(sh, sw);
            screen = new DisplayLayout(size, orientation);
            CrashLogger.logTrace("eng-acc-main", "getFixedScreenInfo: SCREEN_INFO is fixed " + screenInfo + " -> " + screen);
        }
        return screen;
    }

    private void onWindowEvent(AccessibilityEvent event, List<AccessibilityWindowInfo> windows) {
    }

    @Override
    public void onEvent(AccessibilityEvent event, AccessibilityService target) {
        List<AccessibilityWindowInfo> windows = target.getWindows();
        String launcher = CarlinkManager.getInstance().getHomePackage();
        int type;
        CharSequence packageName = event.getPackageName();
        CharSequence className = event.getClassName();

        // Events from this app's own PagePresentation are skipped. The window infos are still
        // recycled before returning, as on the normal exit.
        if (packageName != null &&
                packageName.equals("com.dornero.uvs.carlink") &&
                PagePresentation.class.getName().equals(className)) {
            // skip
            for (AccessibilityWindowInfo window : windows) {
                window.recycle();
            }
            return;
        }

        type = event.getEventType();
        AccessibilityRecord snapshot;
        switch (type) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:

                snapshot = buildSnapshot(event, windows, ScreenMonitor.getInstance().getDisplayLayout());
                if (snapshot != null) {

                    // On API 30 and later, orientation comes from the largest right and bottom
                    // edges across all windows. Example: max right 2340 and max bottom 1080 give
                    // landscape. Downstream managers are told only on a change. screenOrientation
                    // starts UNDEFINED, so the first snapshot always notifies them.
                    if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                        int maxWidth = 0;
                        int maxHeight = 0;
                        for (AccessibilityWindowInfo awi : windows) {
                            Rect rect = new Rect();
                            awi.getBoundsInScreen(rect);
                            if (maxWidth < rect.right) {
                                maxWidth = rect.right;
                            }
                            if (maxHeight < rect.bottom) {
                                maxHeight = rect.bottom;
                            }
                        }
                        int newOrientation = maxWidth > maxHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                        if (newOrientation != screenOrientation) {
                            screenOrientation = newOrientation;
                            ScreenMonitor.getInstance().onRotationChanged(screenOrientation);
                            CarlinkManager.getInstance().onConfigurationChanged(null);
                            SourceScreenManager.getInstance().setScreenOrientation(
                                    screenOrientation,
                                    (screenOrientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 90));
                        }
                    }

                    snapshot.setLauncherPkg(launcher);
                    snapshot.dumpLog("eng-acc-main");

                    if (snapshot == this.lastSnapshot) {
                        CrashLogger.logTrace("eng-acc-main", "ERROR =============================================>");
                    }

                    // Only a changed snapshot is reported, and reportSnapshot takes ownership of
                    // it. An unchanged one is recycled here.
                    if (snapshot.diff(this.lastSnapshot) != 0) {
                        AccessibilityTestRunner.noOp(snapshot);
                        reportSnapshot(snapshot);

                    } else {
                        // we don't send it to reportSnapshot(), so recycle it here.

                        CrashLogger.logTrace("eng-acc-main", "parseEvent: the SAME as last snapshot");
                        CrashLogger.logTrace("eng-acc-main", "parseEvent: NEW  -> " + snapshot);
                        CrashLogger.logTrace("eng-acc-main", "parseEvent: LAST -> " + this.lastSnapshot);

                        snapshot.recycle();
                    }

                } else {
                    CrashLogger.logTrace("eng-acc-main", "parseEvent: Capturing event was failed...");
                }
                break;

            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:

                onWindowEvent(event, windows);
                break;

            default:
                break;
        }

        // Every AccessibilityWindowInfo from getWindows is recycled before returning. The snapshot
        // keeps only values read from them.
        for (AccessibilityWindowInfo window : windows) {
            window.recycle();
        }
    }

    /**
     * lastSnapshot belongs to this class, and the listener always receives a copy. With a listener
     * set, the previous record is recycled once it is replaced. A null argument re-sends the
     * current record, which setCallback relies on.
     */
    private void reportSnapshot(AccessibilityRecord snapshot) {
        AccessibilityRecord oldRecord;

        if (listener != null) {
            oldRecord = this.lastSnapshot;
            this.lastSnapshot = (snapshot != null) ? snapshot : this.lastSnapshot;
            if (this.lastSnapshot == null) {
                CrashLogger.logTrace("eng-acc-main", "report : No Snapshot");
                return;
            }
            listener.onAccessibilityEvent(this.lastSnapshot.copy(), false);
            if ((this.lastSnapshot != oldRecord) && (oldRecord != null)) {
                oldRecord.recycle();
            }
        } else {
            this.lastSnapshot = snapshot;
            CrashLogger.logTrace("eng-acc-main", "report : No Listener ");
        }
    }

    @Override
    public void setCallback(Callback listener) {
        // Setting a listener immediately replays the last snapshot, so a listener set after events
        // arrived still sees the current window state.
        this.listener = listener;
        if (listener != null) {
            reportSnapshot(this.lastSnapshot);
        }
    }
}
