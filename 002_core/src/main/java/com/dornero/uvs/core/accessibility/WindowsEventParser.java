/*
 * Turns window-related accessibility events into AccessRecord snapshots of the current window
 * stack and hands changed ones to a single SnapshotListener. parseEvent skips events from the
 * app's own PagePresentation and captures a snapshot for window-state and windows-changed events.
 * On R and later it also infers the orientation from the window bounds and pushes changes to
 * ScreenManager, CarLinkManager and SourceScreenManager. A snapshot is reported only when it
 * differs from the last one. reportSnapshot owns lastSnapshot: it keeps the newest record, gives
 * the listener a copy and recycles the record it replaces. Each AccessibilityWindowInfo returned
 * by getWindows() is recycled before parseEvent returns.
 */
package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.Size;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.dornero.uvs.carlink.CarLinkManager;
import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.am.presentation.PagePresentation;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.screen.ScreenManager;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WindowsEventParser implements EventParser {
    private EventParser.SnapshotListener listener;
    /**
     * The record most recently reported, or stored when there was no listener. Each new snapshot
     * is compared with it, and it is recycled when replaced.
     */
    private AccessRecord lastSnapshot;
    private EventMask eventFlags = new EventMask();
    /**
     * Holds a Configuration orientation constant, not degrees. Its start value of 0
     * (ORIENTATION_UNDEFINED) makes the first snapshot on R or later always trigger an orientation
     * update.
     */
    private int screenRotation = 0;

    /**
     * Returns null when the event is null, the window list is empty, or the event is incomplete. A
     * window-state event needs both a package and a class name, a windows-changed event needs only
     * a non-empty list, and any other type never counts as complete. The record's windows form a
     * singly linked list in getWindows() order: the head is set with setWindows and each following
     * window is chained with setNextWindow.
     */
    private AccessRecord captureSnapshot(AccessibilityEvent event, List<AccessibilityWindowInfo> windows, ScreenInfo screen) {
        AccessRecord ss = null;
        int infoCount = windows.size();
        if ( event != null && infoCount != 0 ) {
            int eventType = event.getEventType();
            CharSequence packageName = event.getPackageName();
            CharSequence className = event.getClassName();
            int eventWindowId = event.getWindowId();
            boolean full = event.isFullScreen();
            boolean complete = (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)? packageName != null && className != null : (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) ? infoCount != 0 : false;
            if ( complete ) {
                // These null checks matter for windows-changed events, which can be complete
                // without a package or class name.
                String pkg = (packageName != null) ? packageName.toString() : null;
                String act = (className != null) ? className.toString() : null;

                ss = AccessRecord.obtain();
                ss.setType(event.getEventType());
                ss.setTime(System.currentTimeMillis());
                ss.setPkg(pkg);
                ss.setAct(act);
                ss.setWindowId(eventWindowId);
                ss.setFull(full);

                WindowInfo previous = null;
                WindowInfo current = null;
                for ( AccessibilityWindowInfo awi : windows ) {
                    String windowPkg = null, windowAct = null;
                    if ( awi.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD ) {
                        // input method windows are recorded without package and activity
                    }
                    else {
                        // The root node is recycled once its names have been copied. A null root
                        // leaves the window's package and activity null, but the window is still
                        // recorded.
                        AccessibilityNodeInfo node = awi.getRoot();
                        if (node != null) {
                            windowPkg = (String) node.getPackageName();
                            windowAct = (String) node.getClassName();
                            node.recycle();
                        } else {
                            Logger.fine("eng-acc-main", "**********************************************");
                            Logger.fine("eng-acc-main", "captureEvent : NODE is NULL");
                            Logger.fine("eng-acc-main", "**********************************************");
                        }
                    }
                    current = WindowInfo.obtain();
                    current.updatePkgAct(windowPkg, windowAct);
                    awi.getBoundsInScreen(current.getBounds());
                    current.setType(awi.getType());
                    current.setId(awi.getId());
                    current.setLayer(awi.getLayer());
                    // The picture-in-picture flag is read only on O and later, where
                    // isInPictureInPictureMode exists.
                    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
                        if ( awi.isInPictureInPictureMode() ) current.setPip(true);
                    }

                    Logger.config("eng-acc-main", "current awi : "+current.toString());

                    if ( previous != null ) { previous.setNextWindow(current); }
                    else ss.setWindows(current);
                    previous = current;
                }
                ss.setScreen(this.fixScreenInfo(ss.getWindows(),screen));
            }
        }
        return ss;
    }

    /**
     * Counts how many window right/bottom edges match the reported screen size as given ("normal")
     * and how many match it swapped ("flip"). If at least two edges match only the swapped size
     * and none match as given, a new ScreenInfo is built with width and height swapped and the
     * orientation flipped. For example, a reported 1080x2340 portrait screen with a full-screen
     * window whose right is 2340 and bottom is 1080 gives normal 0 and flip 2, so the result is
     * 2340x1080 landscape. In every other case the same object is returned.
     */
    private ScreenInfo fixScreenInfo(WindowInfo firstWindow, ScreenInfo screenInfo) {

        int normal = 0;
        int flip = 0;
        int sourceWidth = screenInfo.getSize().getWidth();
        int sourceHeight = screenInfo.getSize().getHeight();
        WindowInfo wi = firstWindow;
        ScreenInfo fixed = screenInfo;

        while ( wi != null ) {
            if ( sourceWidth == wi.getBounds().right ) normal++;
            if ( sourceHeight == wi.getBounds().bottom ) normal++;
            if ( sourceWidth == wi.getBounds().bottom ) flip++;
            if ( sourceHeight == wi.getBounds().right ) flip++;
            wi = wi.getNextWindow();
        }

        if ( flip > 1 && normal == 0 ) {
            // Any orientation other than portrait, including undefined, becomes portrait.
            int orientation = (screenInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT ;
            Size size = new Size(sourceHeight, sourceWidth);
            fixed = new ScreenInfo(size, orientation);

            Logger.fine("eng-acc-main", "getFixedScreenInfo: SCREEN_INFO is fixed "+screenInfo+" -> "+fixed);
        }
        return fixed;
    }

    @Override
    public void parseEvent(AccessibilityEvent event, AccessibilityService service) {
        List<AccessibilityWindowInfo> windows = service.getWindows();
        String launcherPkg = CarLinkManager.getInstance().getLauncherPkg();

        int eventType = event.getEventType();
        CharSequence packageName = event.getPackageName();
        CharSequence className = event.getClassName();
        // When this early return is taken, the windows are recycled here because the cleanup at
        // the end of the method is skipped.
        if ( packageName != null && packageName.equals("com.dornero.uvs.carlink") && className != null && className.equals(PagePresentation.class.getName()) ) {
            // Ignore events coming from our own presentation.
            for ( AccessibilityWindowInfo awi : windows) { awi.recycle(); }
            return;
        }

        if (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            AccessRecord ss = captureSnapshot(event, windows, ScreenManager.getInstance().getScreenState());
            if (ss != null) {
                // From R on, the orientation is inferred from the largest right and bottom edges
                // across all windows. For example, windows reaching right 2340 and bottom 1080
                // give landscape; equal extents count as portrait.
                if( android.os.Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {

                    int maxWidth = 0;
                    int maxHeight = 0;
                    for(AccessibilityWindowInfo windowInfo : windows) {
                        Rect bounds = new Rect();
                        windowInfo.getBoundsInScreen(bounds);
                        maxWidth = (maxWidth < bounds.right) ? bounds.right : maxWidth;
                        maxHeight = (maxHeight < bounds.bottom) ? bounds.bottom : maxHeight;
                    }
                    int newRotation = (maxWidth > maxHeight) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                    // The downstream managers are notified only when the inferred orientation
                    // changes. Landscape maps to a 90-degree rotation and portrait to 0.
                    if(newRotation != screenRotation) {
                        screenRotation = newRotation;
                        ScreenManager.getInstance().onOrientationChanged(screenRotation);

                        CarLinkManager.getInstance().onConfigurationChanged(null);

                        SourceScreenManager.getInstance().setCurrentRotationAndLock(screenRotation, screenRotation != Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
                    }
                }

                ss.setLauncherPkg(launcherPkg);
                ss.dump("eng-acc-main");

                if ( ss == this.lastSnapshot ) {
                    Logger.fine("eng-acc-main","ERROR =============================================>");
                }

                // A compare result of 0 means the snapshot matches the last one. Such records are
                // recycled here instead of reported, so listeners see only changes.
                if ( ss.compare(this.lastSnapshot) != 0 ) {
                    AccessibilityTestRunner.noOp(ss);
                    reportSnapshot(ss);
                }
                else {
                    Logger.fine("eng-acc-main", "parseEvent: the SAME as last snapshot");
                    Logger.fine("eng-acc-main", "parseEvent: NEW  -> "+ss);
                    Logger.fine("eng-acc-main", "parseEvent: LAST -> "+this.lastSnapshot);
                    ss.recycle();
                }
            }
            else {
                Logger.fine("eng-acc-main","parseEvent: Capturing event was failed...");
            }
        }
        else if ( eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED ) {
            handleWindowChange(event, windows);
        }

        // The windows can be recycled at this point because the snapshot has already copied the
        // values it needs into its own WindowInfo objects.
        for (AccessibilityWindowInfo awi : windows) { awi.recycle(); }
    }
    private void handleWindowChange(AccessibilityEvent event, List<AccessibilityWindowInfo> infos) {
    }

    /**
     * With a null argument, this re-sends the stored lastSnapshot. With a new record, it sends
     * that record, makes it lastSnapshot and recycles the previous one unless it is the same
     * object. The listener always receives a copy, so it never holds a record that this parser may
     * later recycle. Without a listener, the argument simply replaces lastSnapshot.
     */
    private void reportSnapshot(AccessRecord newSS) {
        SnapshotListener listener = this.listener;
        AccessRecord ss = this.lastSnapshot;
        AccessRecord oldSS = ss;
        ss = (newSS != null) ? newSS : ss;
        if ( listener != null ) {
            if ( ss == null ) {
                Logger.fine("eng-acc-main","report : No Snapshot");
            }
            else {
                listener.onSnapshot(ss.copy(), false);
                this.lastSnapshot = ss;
                if ( oldSS != ss && oldSS != null) {
                    oldSS.recycle();
                }
            }
        }
        else {
            this.lastSnapshot = newSS;
            Logger.fine("eng-acc-main","report : No Listener ");
        }
    }


    /**
     * Registering a listener immediately replays the last snapshot, if there is one, so a late
     * subscriber gets the current state. Passing null just detaches the listener.
     */
    @Override
    public void setListener(SnapshotListener l) {
        this.listener = l;
        if ( this.listener != null ) reportSnapshot(null);
    }


}
