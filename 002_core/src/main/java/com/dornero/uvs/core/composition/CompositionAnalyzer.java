/*
 * Turns one accessibility snapshot of on-screen windows into a ScreenLayout of apps, popups,
 * status bar, divider, input method and picture-in-picture, and hands the result to a listener.
 * analyze drives a fixed pipeline. It first rejects snapshots with null packages, too much window
 * area off screen or more than one PiP. It then prunes tiny, duplicate and repeated nodes,
 * classifies special windows, and searches for split or multi-app arrangements before falling back
 * to a single bottom app plus popups. Where the new snapshot is incomplete it copies parts of
 * compositionInfo, the last accepted layout, which finishComposition replaces after each valid
 * result. Id-keyed maps and a popup cache persist across calls, and static scratch arrays are
 * shared by every instance.
 */
package com.dornero.uvs.core.composition;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import com.dornero.uvs.core.accessibility.AccessRecord;
import com.dornero.uvs.core.accessibility.WindowInfo;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.utils.AndroidVersions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class CompositionAnalyzer implements Composition.Analyzer {
    private static WindowInfo[] spareNodes = new WindowInfo[100];
    /**
     * Scratch array that collectVisibleApps fills from index 0 on each call; being static, it is
     * shared by all instances and overwritten by each call.
     */
    private static WindowInfo[] collectedNodes = new WindowInfo[100];

    /**
     * Filled by WindowInfo.getPip in isPipCovering, which reads back as many entries as getPip
     * returns.
     */
    static WindowInfo[] nodeBuffer = new WindowInfo[100];
    /**
     * Rects handed to AreaUtils.computeCoverage by coversFullScreen and isPipCovering; each call
     * passes its own count along with the array.
     */
    static Rect[] rectBuffer = new Rect[100];
    /**
     * Scratch rect passed to computeCoverage, and reused by isPipCovering for per-node areas after
     * its own coverage call.
     */
    static Rect scratchRect = new Rect();
    /**
     * Receives two ints from computeCoverage; callers treat index 0 as the area inside the screen
     * and index 1 as the area outside.
     */
    static int[] overlapResult = new int[2];

    /**
     * Receives every result from finishComposition; setListener must be called before analyze,
     * because onAnalyzed is invoked without a null check.
     */
    private Composition.Listener listener;

    /**
     * Refreshed from record.getLauncherPkg() in each analyze that gets past the null checks;
     * isForegroundPackage compares against it when the launcher is not shown.
     */
    private String foregroundPackage = "";
    /**
     * Packages that count as foreground when the record reports the launcher as shown; filled once
     * in the constructor.
     */
    private Set<String> launcherPackages = new HashSet();
    private List<String> launcherPackageList = new ArrayList();
    /**
     * Last accepted layout. It starts as an empty ScreenLayout and is replaced in
     * finishComposition only when the result is valid; analyze restores apps, popups or the status
     * bar from it when the new snapshot is incomplete.
     */
    private ScreenLayout compositionInfo = ScreenLayout.create();
    /**
     * Id of the wide system UI bar found in analyze; addTopNodes turns a node with this id into
     * the status bar. It is not reset between calls, so an id from an earlier snapshot keeps
     * matching until another bar replaces it.
     */
    private int appLayer = -1;
    /**
     * Id of the split-window node in the current snapshot, reset to -1 before each classification
     * loop; collectVisibleApps restarts its count when it passes a non-selectable node with this
     * id.
     */
    private int splitLayer = -1;
    /**
     * Node ids marked UNKNOWN by removeSameNodes and addTopNodes. Entries are only ever added, so
     * a listed id is skipped by collectVisibleApps and findBottomAppNode in every later analysis.
     */
    private SparseArray<ScreenLayout.WindowType> appTypes = new SparseArray();
    /**
     * Ids that ended up as apps or custom popups in a finished layout; a listed id is never added
     * to appTypes, which keeps a known app or popup from being filtered out later.
     */
    private SparseArray<ScreenLayout.WindowType> popupTypes = new SparseArray();
    private List<String> ownPackages = new LinkedList();
    /**
     * Orientation of the current screen; the code branches on the values 1 and 2.
     */
    private int orientation;
    /**
     * Per-dialog-id copies of the layout entry chosen to stand in for a system dialog, shared by
     * applyLauncherInfo and addTopNodes.
     */
    private CompositionAnalyzer.PopupCache popupCache = new CompositionAnalyzer.PopupCache();

    /**
     * SparseArray of LayoutComponent keyed by window id; a missing key reads as null, which is
     * what contains tests.
     */
    private static class PopupCache {
        private SparseArray<LayoutComponent> cache;

        private PopupCache() {
            this.cache = new SparseArray();
        }

        public boolean contains(int id) {
            return this.cache.get(id) != null;
        }

        /**
         * Stores a fresh LayoutComponent of the same type filled by copyFrom, so later edits to
         * the argument do not reach the cache; a second put for the same id replaces the entry.
         */
        public void put(int id, LayoutComponent popup) {
            LayoutComponent clonedPopup = new LayoutComponent(popup.getType());
            clonedPopup.copyFrom(popup);
            this.cache.put(id, clonedPopup);
        }

        /**
         * Returns the stored copy itself, so a caller that sets its label also changes what later
         * gets return.
         */
        public LayoutComponent get(int id) {
            return (LayoutComponent)this.cache.get(id);
        }
    }

    /**
     * Holds at most three nodes in a fixed array; add past the third slot throws
     * ArrayIndexOutOfBoundsException, and collectVisibleApps never adds more than three.
     */
    private static class NodeGroup {
        WindowInfo[] nodes = new WindowInfo[3];
        int count = 0;

        private NodeGroup() {
        }

        /**
         * Nulls every slot as well as the count, so get on an index at or past size returns null
         * after a clear.
         */
        public void clear() {
            for(int i = 0; i < this.nodes.length; ++i) {
                this.nodes[i] = null;
            }

            this.count = 0;
        }

        public void add(WindowInfo node) {
            this.nodes[this.count++] = node;
        }

        public boolean hasAtLeastTwo() {
            return this.count >= 2;
        }

        public int size() {
            return this.count;
        }

        public WindowInfo get(int idx) {
            return this.nodes[idx];
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("aa=[ ");

            for(int i = 0; i < this.count; ++i) {
                sb.append(this.nodes[i]).append(" ");
            }

            sb.append("]");
            return sb.toString();
        }
    }

    private NodeGroup multiAppNodes = new NodeGroup();

    /**
     * Fills the launcher set with three package names, the list with one, and ownPackages with the
     * single package that addTopNodes and addCarlinkNodes treat as this program's own.
     */
    public CompositionAnalyzer() {
        this.launcherPackages.add("com.sec.android.app.launcher");
        this.launcherPackages.add("com.lge.launcher3");
        this.launcherPackages.add("com.lge.launcher2");
        this.launcherPackageList.add("com.sec.android.app.launcher");
        this.ownPackages.add("com.dornero.uvs.carlink");
    }

    @Override
    public void setListener(Composition.Listener listener) {
        this.listener = listener;
    }

    /**
     * SparseArray.append replaces any earlier value for the same id, so marking a node twice is
     * harmless.
     */
    private void putAppType(WindowInfo node, ScreenLayout.WindowType windowType) {
        this.appTypes.append(node.getId(), windowType);
    }

    private boolean hasAppType(WindowInfo node) {
        return this.appTypes.get(node.getId()) != null;
    }

    private void putPopupType(int id, ScreenLayout.WindowType windowType) {
        this.popupTypes.append(id, windowType);
    }

    private boolean hasPopupType(WindowInfo node) {
        return this.popupTypes.get(node.getId()) != null;
    }

    /**
     * Matches the node's id against the previous layout's custom popups. Entries whose package is
     * "android" are skipped, and ids of zero or less never match, so a node without a positive id
     * is never a custom popup.
     */
    private boolean isCustomPopup(WindowInfo node) {
        boolean result = false;
        Iterator popupIterator = this.compositionInfo.getCustomPopups().iterator();

        while(popupIterator.hasNext()) {
            LayoutComponent window = (LayoutComponent)popupIterator.next();
            if(window.getPkg().equals("android")) {
                Logger.config("scr-comp-analyzer-v1", "isCustomPopupInBeforeLayout check skip - android ");
            } else if(node.getId() > 0 && node.getId() == window.getId()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Requires the same package (TextUtils.equals, so two null packages also match) and more than
     * 90% of win1's area covered by win2. Example: win1 1000x500 = 500000 with overlap 460000
     * gives 0.92, so true; the test is not symmetric because only win1's area is the divisor.
     */
    private boolean isSameApp(LayoutComponent win1, LayoutComponent win2) {
        if(TextUtils.equals(win1.getPkg(), win2.getPkg()) && (float)AreaUtils.intersectArea(win2.getRect(), win1.getRect()) / (float)AreaUtils.area(win1.getRect()) > 0.9F) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks from head through getPrevWindow and returns the first selectable node, head included;
     * returns null for a null head or when no node is selectable. Most forward scans below start
     * from this node and then follow getNextWindow.
     */
    private WindowInfo findVisibleNode(WindowInfo head) {
        WindowInfo visibleNode = null;
        if(head != null) {
            for(WindowInfo curNode = head; curNode != null; curNode = curNode.getPrevWindow()) {
                if(curNode.isSelectable()) {
                    visibleNode = curNode;
                    break;
                }
            }
        }

        return visibleNode;
    }

    /**
     * Runs the whole pipeline for one record; every path that returns normally ends in exactly one
     * finishComposition call, so the listener hears once per record whatever the outcome.
     */
    @Override
    public void analyze(AccessRecord record) {
        final WindowInfo head = record.getWindows();
        ExtraInfo extraInfo = ExtraInfo.create();
        // A null window list cannot be analysed; finishComposition may still substitute
        // compositionInfo if that layout is reusable.
        if(head == null) {
            extraInfo.setValid(false, ExtraInfo.Reason.NULL_NODE);
            this.finishComposition(extraInfo, record);
        } else {
            Size size = record.getScreen().getSize();
            if(size == null) {
                extraInfo.setValid(false, ExtraInfo.Reason.INVALID_SCREEN_SIZE);
                this.finishComposition(extraInfo, record);
            } else {
                record.getAct();
                // Whatever the getter's name, this value is the package isForegroundPackage
                // matches when no launcher is shown.
                this.foregroundPackage = record.getLauncherPkg();

                ScreenLayout newLayout = extraInfo.getLayout();
                extraInfo.setScreen(record.getScreen());
                this.orientation = record.getScreen().getOrientation();
                // The screen rect always starts at 0,0; every coverage and ratio test below
                // measures against it.
                Rect screen_rect = new Rect(0, 0, size.getWidth(), size.getHeight());
                newLayout.setScreenRect(screen_rect);
                // Must run before any step that calls getPkg().equals, since it rejects snapshots
                // holding a non-input-method node with a null package.
                boolean thereAreInvalidNodes = this.checkInvalidNodes(head, extraInfo, screen_rect);
                if(thereAreInvalidNodes) {
                    this.finishComposition(extraInfo, record);
                } else {
                    // Pruning runs before classification so nodes it marks removed are already
                    // marked when the loop below and later scans inspect them; removeSameNodes
                    // starts from the same first visible node the loop does.
                    this.removeTinyNodes(head, extraInfo, screen_rect);
                    this.removeDuplicateNodes(head);
                    WindowInfo curNode = this.findVisibleNode(head);
                    this.removeSameNodes(curNode);
                    // Resetting here keeps a split window from an earlier record out of this
                    // record's collectVisibleApps.
                    this.splitLayer = -1;

                    // Each node is marked checked up front and unmarked only in the final else.
                    // Branch order matters: a node is tested as a wide system UI bar before
                    // divider candidate, input method, split window and PiP, and takes only the
                    // first branch that matches.
                    for(; curNode != null; curNode = curNode.getNextWindow()) {
                        curNode.setChecked(true);
                        // Only a wide system UI bar at the top qualifies (see isSystemUiWidePip);
                        // its id is kept in appLayer for addTopNodes.
                        if(this.isSystemUiWidePip(curNode, size)) {
                            newLayout.setStatusBar(true, curNode.getBounds());
                            this.appLayer = curNode.getId();
                        } else if(!newLayout.isDividerSet() && this.isSplitCandidate(curNode, screen_rect, this.orientation)) {
                            newLayout.setDivider(true, curNode.getBounds());
                        } else if(curNode.isInputMethod()) {
                            newLayout.setInputMethod(true, curNode.getBounds());
                        } else if(this.isSplitWindow(curNode)) {
                            newLayout.setDivider(true, curNode.getBounds(), curNode.getPkg());
                            this.splitLayer = curNode.getId();
                        } else if(curNode.isPipApp()) {
                            Logger.config("scr-comp-analyzer-v1", "cur Node is PIP :" + curNode.getPkg());
                            // A PiP window owned by system UI is given the package of the previous
                            // layout's PiP, with an empty activity, before being recorded.
                            if(curNode.getPkg().equals("com.android.systemui")) {
                                Logger.info("scr-comp-analyzer-v1", "change systemUi PIP to " + this.compositionInfo.getPip().getPkg());
                                curNode.setPkgAct(this.compositionInfo.getPip().getPkg(), "");
                            }

                            newLayout.setPip(true, curNode.getPkg(), curNode.getBounds());
                        } else {
                            curNode.setChecked(false);
                        }
                    }

                    // When a divider was found and a foreground package appears in the list, the
                    // layout switches to CHOICE_SPLIT_APP with that node as the only app and is
                    // finished at once, skipping the multi-app search.
                    boolean findOtherApp = this.findChoiceSplitApp(newLayout, head, record);
                    if(findOtherApp) {
                        this.finishComposition(extraInfo, record);
                    } else {
                        // findMultiApp may fill apps 0 to 2, add a divider, mark nodes removed or
                        // invalidate extraInfo.
                        this.findMultiApp(screen_rect, extraInfo, head);
                        if(!extraInfo.isValid()) {
                            this.finishComposition(extraInfo, record);
                        } else if(newLayout.hasDivider() && newLayout.getAppCount() < 2) {
                            extraInfo.setValid(false, ExtraInfo.Reason.INVALID_MULTI_APP);
                            this.finishComposition(extraInfo, record);
                        } else {
                            // Runs after multi-app detection, so app nodes it marks removed here
                            // can still affect the single-app search and addTopNodes below.
                            this.handleUndefinedSystemUi(this.findVisibleNode(head));
                            // Single-app path: the bottom application node becomes app 0, or a
                            // popup when addMultiAppNode treats it as a card.
                            if(!newLayout.isMultiApp()) {
                                WindowInfo bottomNode = this.findBottomAppNode(head);
                                if(bottomNode != null) {
                                    this.addMultiAppNode(newLayout, bottomNode, screen_rect);
                                    // App 0 is read back whatever addMultiAppNode did; the restore
                                    // checks below only run when it is valid.
                                    LayoutComponent topWin = newLayout.getApp(0);
                                    if(topWin.isValid() && this.compositionInfo != null) {
                                        if(this.compositionInfo.hasCustomPopups()) {
                                            boolean isSame = false;

                                            // Every previous custom popup is tested; the loop does
                                            // not stop at the first match.
                                            for(LayoutComponent cand : this.compositionInfo.getCustomPopups()) {
                                                if(this.isSameApp(topWin, cand)) {
                                                    isSame = true;
                                                }
                                            }

                                            // If the new single app matches a previous custom
                                            // popup and does not cover the screen (three equal
                                            // edges and over 40%), the new app list is discarded
                                            // and the previous apps are restored.
                                            if(isSame && !this.isOverlapAbove(topWin.getRect(), screen_rect, 0.4F)) {
                                                newLayout.clearApps();
                                                newLayout.restoreApps(this.compositionInfo);
                                            }
                                        }

                                        // If the previous layout was multi-app and the new single
                                        // app matches any of its valid apps, the previous apps are
                                        // restored on top of the current list.
                                        if(this.compositionInfo.isMultiApp()) {
                                            boolean isSame = false;

                                            for(int idx = 0; idx < this.compositionInfo.getAppCount(); ++idx) {
                                                if(this.compositionInfo.getApp(idx).isValid() && this.isSameApp(topWin, this.compositionInfo.getApp(idx))) {
                                                    isSame = true;
                                                    break;
                                                }
                                            }

                                            if(isSame) {
                                                newLayout.restoreApps(this.compositionInfo);
                                            }
                                        }
                                    }
                                }
                            }

                            // applyLauncherInfo substitutes cached or previous entries for
                            // system-dialog apps; tmpLayout keeps the app count from before
                            // addTopNodes, which is what the fallback below tests.
                            this.applyLauncherInfo(newLayout, extraInfo);
                            int tmpLayout = newLayout.getAppCount();
                            this.addTopNodes(newLayout, head, screen_rect);
                            // With other than two apps after adding top nodes, a snapshot that
                            // started with no apps is rebuilt from compositionInfo according to
                            // countSpecialPackages: 0 rejects it, 1 restores apps, 2 restores apps
                            // and status bar, 3 restores the status bar only if the new one is
                            // invalid, then apps. Example: no full-screen status bar and a system
                            // UI popup first in the list gives 3.
                            if(newLayout.getAppCount() != 2) {
                                if(tmpLayout == 0) {
                                    int systemUi = this.countSpecialPackages(newLayout, screen_rect);
                                    if(systemUi == 0) {
                                        Log.d("scr-comp-analyzer-v1", newLayout.toString());
                                        extraInfo.setValid(false, ExtraInfo.Reason.NO_APP);
                                        this.finishComposition(extraInfo, record);
                                        return;
                                    }

                                    if(systemUi == 1) {
                                        newLayout.restoreApps(this.compositionInfo);
                                    } else if(systemUi == 2) {
                                        newLayout.restoreApps(this.compositionInfo);
                                        newLayout.restoreStatusBar(this.compositionInfo);
                                    } else if(systemUi == 3) {
                                        if(!newLayout.getStatusBar().isValid()) {
                                            newLayout.restoreStatusBar(this.compositionInfo);
                                        }

                                        newLayout.restoreApps(this.compositionInfo);
                                    }

                                    // Popups and the remaining parts are restored in every nonzero
                                    // case; the count of restored popups is only logged.
                                    Logger.config("scr-comp-analyzer-v1", "restored popup cnt:" + newLayout.restorePopups(this.compositionInfo));
                                    newLayout.restoreRemaining(this.compositionInfo);
                                    Logger.fine("scr-comp-analyzer-v1", "use before layout!!");
                                    Logger.fine("scr-comp-analyzer-v1", newLayout.toString());
                                } else if(tmpLayout == 1 && newLayout.getPopupCount() >= 1) {
                                    String cand = newLayout.getApp(0).getPkg();
                                    newLayout.getPopup(0);
                                    if(cand.equals("com.android.systemui")) {
                                        ;
                                    }
                                }
                            }

                            this.addCarlinkNodes(newLayout);
                            // Ids of apps 0 and 1 and of every custom popup go into popupTypes, so
                            // removeSameNodes and addTopNodes in later analyses never add them to
                            // appTypes. App 2 is not recorded.
                            if(newLayout.getApp(0).isValid()) {
                                this.putPopupType(newLayout.getApp(0).getId(), ScreenLayout.WindowType.Application);
                            }

                            if(newLayout.getApp(1).isValid()) {
                                this.putPopupType(newLayout.getApp(1).getId(), ScreenLayout.WindowType.Application);
                            }

                            for(LayoutComponent popup : newLayout.getCustomPopups()) {
                                this.putPopupType(popup.getId(), ScreenLayout.WindowType.CustomPopup);
                            }

                            this.finishComposition(extraInfo, record);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first system UI node of type -1 going forward, notes its layer, then restarts from
     * the start node and marks removed every application node with a higher layer, including nodes
     * before the system UI node. Example: system UI at layer 20 and apps at 10 and 25 remove only
     * the app at 25. Without such a node nothing changes.
     */
    private void handleUndefinedSystemUi(WindowInfo head) {
        Log.d("scr-comp-analyzer-v1", "handle UndefType Systemui");
        boolean isFind = false;
        int sysBaseLayer = -1;

        WindowInfo curNode = head;
        while(curNode != null) {
            // After the restart the system UI test is no longer reached, so the second pass only
            // removes apps and ends at the end of the list.
            if(isFind) {
                if(curNode.isApplication() && curNode.getLayer() > sysBaseLayer) {
                    Log.d("scr-comp-analyzer-v1", "skip -- " + curNode.getPkg());
                    curNode.markRemoved();
                }
            } else if(curNode.getType() == -1 && curNode.getPkg().equals("com.android.systemui")) {
                sysBaseLayer = curNode.getLayer();
                isFind = true;
                Log.d("scr-comp-analyzer-v1", "find sysui, type= -1 ==> " + head.getPkg() + "  layer:" + sysBaseLayer);
                // start over from the head now that the base layer is known
                curNode = head;
                continue;
            }

            curNode = curNode.getNextWindow();
        }

    }

    /**
     * Compares each node with the one before it, going forward from the first visible node. When
     * both share package and bounds, and the earlier one has type -1 and is not an input method,
     * the earlier one is marked removed and the later copy survives. The input-method test comes
     * first because it is the only kind checkInvalidNodes lets through with a null package.
     */
    private void removeDuplicateNodes(WindowInfo head) {

        WindowInfo duplicateNode = null;

        WindowInfo curNode;
        WindowInfo next;
        for(curNode = this.findVisibleNode(head); curNode != null; curNode = next) {

            if(duplicateNode != null && !duplicateNode.isInputMethod() && duplicateNode.getPkg().equals(curNode.getPkg()) && duplicateNode.getBounds().equals(curNode.getBounds()) && duplicateNode.getType() == -1) {
                duplicateNode.markRemoved();
            }

            next = curNode.getNextWindow();
            duplicateNode = curNode;
        }

    }

    /**
     * True for nodes flagged as a split divider or owned by the named split-window package.
     */
    private boolean isSplitWindow(WindowInfo node) {
        return node.isSplitDivider() || node.getPkg().equals("com.lge.splitwindow");
    }

    /**
     * Only runs when a divider was set. Scans from head itself, not the first visible node, and
     * takes the first node whose package isForegroundPackage accepts; that node becomes app 0 and
     * the divider is cleared with a null rect and package.
     */
    private boolean findChoiceSplitApp(ScreenLayout layout, WindowInfo head, AccessRecord record) {
        boolean findOtherApp = false;
        if(layout.hasDivider()) {

        while(head != null) {
            String pkg = head.getPkg();
            if(pkg != null && this.isForegroundPackage(record, pkg)) {
                layout.setMode(ScreenLayout.LayoutMode.CHOICE_SPLIT_APP);
                layout.setApp(0, head);
                layout.setDivider(false, (Rect)null, (String)null);
                findOtherApp = true;
                break;
            }

            head = head.getNextWindow();
        }
        }

        return findOtherApp;
    }

    /**
     * Needs at least three of the four edges equal and the intersection over rect2's area above
     * 0.95. Example: rect1 0,0,1080,1900 and rect2 0,0,1080,1920 share three edges and 2052000 /
     * 2073600 = 0.99, so true.
     */
    private boolean isAlmostSameRect(Rect rect1, Rect rect2) {
        int equalCnt = 0;
        boolean result = false;
        if(rect1.left == rect2.left) {
            ++equalCnt;
        }

        if(rect1.right == rect2.right) {
            ++equalCnt;
        }

        if(rect1.top == rect2.top) {
            ++equalCnt;
        }

        if(rect1.bottom == rect2.bottom) {
            ++equalCnt;
        }

        if(equalCnt >= 3 && (float)AreaUtils.intersectArea(rect1, rect2) / (float)AreaUtils.area(rect2) > 0.95F) {
            result = true;
        }

        return result;
    }

    /**
     * Same three-equal-edges rule as isAlmostSameRect with the threshold passed in; the ratio is
     * always over rect2's area. Example with 0.4: rect1 0,960,1080,1920 against a 1080x1920 screen
     * shares left, right and bottom and covers 0.5, so true.
     */
    private boolean isOverlapAbove(Rect rect1, Rect rect2, float percent) {
        int equalCnt = 0;
        boolean result = false;
        if(rect1.left == rect2.left) {
            ++equalCnt;
        }

        if(rect1.right == rect2.right) {
            ++equalCnt;
        }

        if(rect1.top == rect2.top) {
            ++equalCnt;
        }

        if(rect1.bottom == rect2.bottom) {
            ++equalCnt;
        }

        if(equalCnt >= 3 && (float)AreaUtils.intersectArea(rect1, rect2) / (float)AreaUtils.area(rect2) > percent) {
            result = true;
        }

        return result;
    }

    /**
     * Fixed 0.4 form of isOverlapAbove.
     */
    private boolean isOverlapAboveForty(Rect rect1, Rect rect2) {
        int equalCnt = 0;
        boolean result = false;
        if(rect1.left == rect2.left) {
            ++equalCnt;
        }

        if(rect1.right == rect2.right) {
            ++equalCnt;
        }

        if(rect1.top == rect2.top) {
            ++equalCnt;
        }

        if(rect1.bottom == rect2.bottom) {
            ++equalCnt;
        }

        if(equalCnt >= 3 && (float)AreaUtils.intersectArea(rect1, rect2) / (float)AreaUtils.area(rect2) > 0.4F) {
            result = true;
        }

        return result;
    }

    /**
     * Puts the node in the popups instead of app 0 when it is a system UI window not almost
     * filling the screen, belongs to the second package tested, or belongs to the third package
     * tested and does not exactly match the screen. Either way the node is marked checked.
     */
    private void addMultiAppNode(ScreenLayout layout, WindowInfo node, Rect screenRect) {
        String bottomPkg = node.getPkg();
        boolean systemUiCard = false;
        if(bottomPkg.equals("com.android.systemui")) {
            systemUiCard = !this.isAlmostSameRect(node.getBounds(), screenRect);
        } else if(bottomPkg.equals("com.samsung.android.app.cocktailbarservice")) {
            systemUiCard = true;
        } else if(bottomPkg.equals("com.google.android.googlequicksearchbox") && !screenRect.equals(node.getBounds())) {
            systemUiCard = true;
        }

        if(systemUiCard) {
            layout.addPopup(node);
            node.setChecked(true);
        } else {
            layout.setApp(0, node);
            node.setChecked(true);
        }

    }

    /**
     * Handles system dialogs owned by "android" or the package installer that ended up in an app
     * slot. With one app, slot 0 gets the entry cached for that dialog id or, on first sight, the
     * previous layout's app 0 itself (a copy is cached), labelled with the dialog's package. With
     * two apps, after arrangeApps, each dialog slot is replaced by a copy of its cached or
     * previous-slot entry carrying the dialog's rect and label. Other counts are left alone.
     */
    private void applyLauncherInfo(ScreenLayout layout, ExtraInfo extraInfo) {
        int layoutType = layout.getAppCount();

        String label;
        if(layoutType == 1) {
            LayoutComponent onlyOnePopup = layout.getApp(0);
            boolean isLauncher = true;
            if(onlyOnePopup.getPkg().equals("android")) {
                Log.i("scr-comp-analyzer-v1", "findCustomPopup: name = ANDROID");
                label = "android";
            } else if(onlyOnePopup.getPkg().equals("com.google.android.packageinstaller")) {
                label = "com.google.android.packageinstaller";
            } else {
                label = "";
                isLauncher = false;
            }

            if(isLauncher) {
                LayoutComponent curPop;
                // The cache keeps the entry captured the first time this dialog id was seen, so
                // later records reuse it even after compositionInfo has been replaced by a layout
                // holding the dialog.
                if(this.popupCache.contains(onlyOnePopup.getId())) {
                    curPop = this.popupCache.get(onlyOnePopup.getId());
                } else {
                    curPop = this.compositionInfo.getApp(0);
                    this.popupCache.put(onlyOnePopup.getId(), curPop);
                }

                curPop.setLabel(label);
                layout.setApp(0, curPop);
            }
        } else if(layoutType == 2) {
            layout.arrangeApps();

            LayoutComponent[] floatingApps = layout.getApps();
            for(int idx = 0; idx < 2; ++idx) {
                LayoutComponent curPop = floatingApps[idx];
                // A slot with a null package ends the whole method, leaving any later slot
                // untouched.
                if(curPop.getPkg() == null) {
                    return;
                }

                boolean isPopup = false;
                if(curPop.getPkg().equals("android")) {
                    label = "android";
                    isPopup = true;
                } else if(curPop.getPkg().equals("com.google.android.packageinstaller")) {
                    label = "com.google.android.packageinstaller";
                    isPopup = true;
                } else {
                    label = "";
                }

                if(isPopup) {
                    LayoutComponent cachedPop;
                    if(this.popupCache.contains(curPop.getId())) {
                        cachedPop = this.popupCache.get(curPop.getId());
                    } else {
                        cachedPop = this.compositionInfo.getApp(idx);
                        // An invalid previous slot is not cached, so the lookup is tried again on
                        // the next record.
                        if(cachedPop.isValid()) {
                            this.popupCache.put(curPop.getId(), cachedPop);
                        } else {
                            cachedPop = null;
                        }
                    }

                    if(cachedPop != null && !cachedPop.getPkg().equals("com.android.systemui")) {
                        LayoutComponent replace = new LayoutComponent(ScreenLayout.WindowType.Application);
                        replace.copyFrom(cachedPop);
                        replace.setRect(curPop.getRect());
                        replace.setLabel(label);
                        layout.setApp(idx, replace);
                    }
                }
            }
        }

    }

    /**
     * Returns 1 when the status bar is valid and exactly the screen rect. Otherwise it returns the
     * code of the first popup, in popup order, whose package it knows: 3 for system UI, 2 for the
     * third package tested, 1 for the second or fourth, and 0 when none matches.
     */
    private int countSpecialPackages(ScreenLayout layout, Rect screenRect) {
        int retIdx = 0;
        LayoutComponent info = layout.getStatusBar();
        if(info.isValid() && info.getRect().equals(screenRect)) {
            retIdx = 1;
        } else {
            for(int i = 0; i < layout.getPopupCount(); ++i) {
                String pkg = layout.getPopup(i).getPkg();
                if(pkg.equals("com.android.systemui")) {
                    Log.d("scr-comp-analyzer-v1", "return condition pkg: " + pkg);
                    retIdx = 3;
                    break;
                }

                if(pkg.equals("com.lge.covertools")) {
                    Log.d("scr-comp-analyzer-v1", "return condition pkg: " + pkg);
                    retIdx = 1;
                    break;
                }

                if(pkg.equals("com.samsung.android.app.cocktailbarservice")) {
                    Log.d("scr-comp-analyzer-v1", "return condition pkg: " + pkg);
                    retIdx = 2;
                    break;
                }

                if(pkg.equals("com.google.android.googlequicksearchbox")) {
                    Log.d("scr-comp-analyzer-v1", "return condition pkg: " + pkg);
                    retIdx = 1;
                    break;
                }
            }
        }

        return retIdx;
    }

    /**
     * A valid result is committed. An invalid one is replaced by compositionInfo when that layout
     * is reusable: the old layout first takes the new snapshot's status-bar rect, then becomes the
     * result and is marked valid with reason NONE, without a commit. Only a valid outcome becomes
     * the new compositionInfo, so a rejected record leaves the baseline as it was.
     */
    private void finishComposition(ExtraInfo extraInfo, AccessRecord record) {
        if(extraInfo.isValid()) {
            extraInfo.commit();
        } else if(this.compositionInfo.isReusable()) {
            Logger.fine("scr-comp-analyzer-v1", "status change!!!!");
            this.compositionInfo.setStatusBar(true, extraInfo.getLayout().getStatusBar().getRect());
            extraInfo.setLayout(this.compositionInfo);
            extraInfo.setValid(true, ExtraInfo.Reason.NONE);
        }

        // The listener runs before compositionInfo is updated, so during onAnalyzed that field
        // still holds the previous layout, which the reuse branch above may have handed out as the
        // result.
        this.listener.onAnalyzed(extraInfo, record);
        if(extraInfo.isValid()) {
            this.compositionInfo = extraInfo.getLayout();
        } else {
            Logger.fine("scr-comp-analyzer-v1", "invalid compositionInfo --> ignored!! ");
        }

    }

    /**
     * Walks forward from the first visible node and turns each node not already in the layout into
     * a popup or the status bar. Input-method nodes with a null package are skipped; any other
     * null package throws RuntimeException. Nodes of this program's own package are never added;
     * one covering over 90% of the screen with three equal edges that is not a known popup gets
     * its id listed in appTypes, so later app searches skip it.
     */
    private void addTopNodes(ScreenLayout layout, WindowInfo head, Rect screenRect) {
        WindowInfo curNode;
        for(curNode = this.findVisibleNode(head); curNode != null; curNode = curNode.getNextWindow()) {
            int id = curNode.getId();
            String pkg = curNode.getPkg();
            if(pkg == null) {
                if(curNode.isInputMethod()) {
                    continue;
                }
                throw new RuntimeException("pkg is null :" + curNode.toString());
            }

            if(pkg.equals("com.dornero.uvs.carlink")) {
                if(!this.hasPopupType(curNode) && this.isOverlapAbove(curNode.getBounds(), screenRect, 0.9F)) {
                    this.putAppType(curNode, ScreenLayout.WindowType.UNKNOWN);
                }
                continue;
            }

            // A node whose id matches the wide bar recorded earlier becomes the status bar, even
            // on a later record, since appLayer is kept across calls; a value of 0 or less turns
            // this off.
            if(this.appLayer > 0 && id == this.appLayer) {
                layout.setStatusBar(true, curNode.getBounds());
                curNode.setChecked(true);
            } else if(layout.hasLayer(curNode.getId())) {
                Logger.config("scr-comp-analyzer-v1", "already has same Layer component in layout");
            } else {
                String name = "";
                boolean isPopup = false;
                // Dialogs owned by "android" are handled this way only when
                // AndroidVersions.excludesAndroidPopups() is false; otherwise they fall to the
                // plain popup branch below.
                if(curNode.getPkg().equals("android")) {
                    if(!AndroidVersions.excludesAndroidPopups()) {
                        Log.i("scr-comp-analyzer-v1", "findCustomPopup: name = ANDROID");
                        name = "android";
                        isPopup = true;
                    }
                } else if(curNode.getPkg().equals("com.google.android.packageinstaller")) {
                    name = "com.google.android.packageinstaller";
                    isPopup = true;
                }

                if(isPopup) {
                    LayoutComponent cachedPop = null;
                    // On first sight the previous layout's first custom popup whose rect contains
                    // the node's bounds is cached under the node id and used directly; later
                    // records use the cached copy instead.
                    if(!this.popupCache.contains(curNode.getId())) {
                        for(LayoutComponent win : this.compositionInfo.getCustomPopups()) {
                            if(win.getRect().contains(curNode.getBounds())) {
                                cachedPop = win;
                                this.popupCache.put(curNode.getId(), win);
                                break;
                            }
                        }
                    } else {
                        cachedPop = this.popupCache.get(curNode.getId());
                    }

                    if(cachedPop != null) {
                        if(!layout.hasLayer(cachedPop.getId())) {
                            cachedPop.setLabel(name);
                            layout.addPopup(cachedPop);
                        }
                        continue;
                    }
                    layout.addPopup(curNode);
                    curNode.setChecked(true);
                } else {
                    layout.addPopup(curNode);
                    curNode.setChecked(true);
                }
            }
        }

    }

    private void addCarlinkNodes(ScreenLayout layout) {
        for(String ownPkg : this.ownPackages) {
            int count = layout.countPackage(ownPkg);
            if(count > 0) {
                ;
            }
        }

    }

    /**
     * Gathers size1 and every non-null rect into rectBuffer, asks computeCoverage for the inside
     * and outside area against the screen, and returns false if any outside area is reported.
     * Otherwise the inside area must exceed 85% of the screen. Example: two 1080x950 halves on a
     * 1080x1920 screen give 2052000 / 2073600 = 0.99, so true.
     */
    private boolean coversFullScreen(Rect size1, Rect size2, Rect size3, Rect screen, Rect divider, Rect status, Rect input) {
        Logger.config("scr-comp-analyzer-v1", "coverFulScreen");
        rectBuffer[0] = size1;
        int idx = 1;
        if(size2 != null) {
            rectBuffer[idx++] = size2;
        }

        if(size3 != null) {
            rectBuffer[idx++] = size3;
        }

        if(divider != null) {
            rectBuffer[idx++] = divider;
        }

        if(status != null) {
            rectBuffer[idx++] = status;
        }

        if(input != null) {
            rectBuffer[idx++] = input;
            Logger.config("scr-comp-analyzer-v1", "input is in!!");
        }

        AreaUtils.computeCoverage(overlapResult, screen, rectBuffer, idx, scratchRect);
        int inArea = overlapResult[0];
        int outArea = overlapResult[1];
        Logger.info("scr-comp-analyzer-v1", "coverFullScreen 3 : in " + inArea + ", out " + outArea);
        if(outArea != 0) {
            return false;
        } else {
            float ratio = (float)inArea / (float)(screen.width() * screen.height());
            Logger.config("scr-comp-analyzer-v1", "coverFullScreen ratio :" + ratio);
            return ratio > 0.85F;
        }
    }

    /**
     * True when the overlap exceeds 80% of either rect's area, so a small window mostly inside a
     * large one counts. Example: 1000x1000 and 900x1000 sharing 850x1000 give 0.85 and 0.94, so
     * true. Zero overlap returns false without dividing.
     */
    private boolean isOverlappedTooMuck(Rect src1, Rect src2) {
        boolean result = false;
        float srcArea1 = (float)AreaUtils.area(src1);
        float srcArea2 = (float)AreaUtils.area(src2);
        float areaOfOverlap = (float)AreaUtils.intersectArea(src1, src2);
        Logger.info("scr-comp-analyzer-v1", "areOverlappedTooMuch : " + areaOfOverlap + ",   " + areaOfOverlap / srcArea1 + ",   " + areaOfOverlap / srcArea2);
        if(areaOfOverlap != 0.0F) {
            if(areaOfOverlap / srcArea1 > 0.8F) {
                result = true;
            } else if(areaOfOverlap / srcArea2 > 0.8F) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Two windows count as a split only if they do not intersect at all and, together with the
     * layout's valid divider and status bar, and the input method when allowed, cover the screen
     * as coversFullScreen requires. Every call here passes the layout being built, not
     * compositionInfo.
     */
    private boolean isTwoAppSplit(ScreenLayout prevLayout, Rect screenRect, WindowInfo splitApp1, WindowInfo splitApp2) {
        Rect bounds1 = splitApp1.getBounds();
        AreaUtils.area(bounds1);
        Rect bounds2 = splitApp2.getBounds();
        AreaUtils.area(bounds2);
        if(AreaUtils.intersectArea(splitApp1.getBounds(), splitApp2.getBounds()) == 0) {
            Rect divider = null;
            if(prevLayout.getDivider().isValid()) {
                divider = prevLayout.getDivider().getRect();
            }

            Rect status = null;
            if(prevLayout.getStatusBar().isValid()) {
                status = prevLayout.getStatusBar().getRect();
            }

            Rect input = null;
            if(prevLayout.getInputMethod().isValid()) {
                input = prevLayout.getInputMethod().getRect();
            }

            // The input method counts toward coverage only in orientation 1 with no divider.
            if(prevLayout.hasDivider() || this.orientation != 1) {
                Logger.config("scr-comp-analyzer-v1", "input to null");
                input = null;
            }

            return this.coversFullScreen(splitApp1.getBounds(), splitApp2.getBounds(), null, screenRect, divider, status, input);
        } else {
            return false;
        }
    }

    /**
     * Same rule as isTwoAppSplit for three windows, using the three-rect intersectArea as the
     * no-overlap test.
     */
    private boolean isThreeAppSplit(ScreenLayout prevLayout, Rect screenRect, WindowInfo splitApp1, WindowInfo splitApp2, WindowInfo splitApp3) {
        Rect bounds1 = splitApp1.getBounds();
        AreaUtils.area(bounds1);
        Rect bounds2 = splitApp2.getBounds();
        AreaUtils.area(bounds2);
        Rect bounds3 = splitApp3.getBounds();
        AreaUtils.area(bounds3);
        boolean result;
        if(AreaUtils.intersectArea(splitApp1.getBounds(), splitApp2.getBounds(), splitApp3.getBounds()) == 0) {
            Rect divider = null;
            if(prevLayout.getDivider().isValid()) {
                divider = prevLayout.getDivider().getRect();
            }

            Rect status = null;
            if(prevLayout.getStatusBar().isValid()) {
                status = prevLayout.getStatusBar().getRect();
            }

            Rect input = null;
            if(prevLayout.getInputMethod().isValid()) {
                input = prevLayout.getInputMethod().getRect();
            }

            if(prevLayout.hasDivider() || this.orientation != 1) {
                Logger.config("scr-comp-analyzer-v1", "input to null");
                input = null;
            }

            result = this.coversFullScreen(splitApp1.getBounds(), splitApp2.getBounds(), splitApp3.getBounds(), screenRect, divider, status, input);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Picks the axis on which target's centre is farther from refRect's centre and returns 0 when
     * target lies before that centre (left or above), 1 otherwise; a tie uses the vertical axis.
     * Example: with a 1080x1920 screen centred at 540,960, a target centred at 270,960 gives 0 and
     * one centred at 540,1400 gives 1.
     */
    private int relativeDirection(Rect refRect, Rect target) {
        int dx = target.centerX() - refRect.centerX();
        int dy = target.centerY() - refRect.centerY();
        return Math.abs(dx) > Math.abs(dy)?(dx >= 0?1:0):(dy >= 0?1:0);
    }

    /**
     * Fills up to three app slots from the visible application nodes that collectVisibleApps
     * gathers, with separate rules for layouts that already have a divider and layouts that do
     * not. It may also promote a popup in compositionInfo, mark nodes removed, add a real or
     * synthesized divider, or mark extraInfo invalid when two windows overlap too much.
     */
    private void findMultiApp(Rect screenRect, ExtraInfo extraInfo, WindowInfo head) {
        ScreenLayout layout = extraInfo.getLayout();
        if(layout.hasDivider()) {
            Logger.config("scr-comp-analyzer-v1", "find MultiApp has divider ");
            this.collectVisibleApps(false, head, this.multiAppNodes);
            // If the previous layout was one app plus one popup and the two new windows split the
            // screen cleanly with the same two packages in either order, the previous layout's
            // popup is promoted.
            if(this.compositionInfo.getAppCount() == 1 && this.compositionInfo.getPopupCount() == 1 && this.multiAppNodes.size() == 2) {
                WindowInfo newApp1 = this.multiAppNodes.get(0);
                WindowInfo newApp2 = this.multiAppNodes.get(1);
                if(this.isTwoAppSplit(layout, screenRect, newApp1, newApp2)) {
                    String beforeApp = this.compositionInfo.getApp(0).getPkg();
                    String beforePopup = this.compositionInfo.getPopup(0).getPkg();
                    boolean isSame;
                    if(beforeApp.equals(newApp1.getPkg())) {
                        isSame = beforePopup.equals(newApp2.getPkg());
                    } else {
                        isSame = beforeApp.equals(newApp2.getPkg()) && beforePopup.equals(newApp1.getPkg());
                    }

                    if(isSame) {
                        this.compositionInfo.promotePopup(0);
                    }
                }
            }

            // The second collection drops previous custom popups only when the first group's union
            // covers at most 80% of the screen.
            this.collectVisibleApps(this.isNotFullScreenUnion(this.multiAppNodes, screenRect), head, this.multiAppNodes);
            if(this.multiAppNodes.hasAtLeastTwo()) {
                if(this.multiAppNodes.size() >= 3) {
                    WindowInfo newApp1 = this.multiAppNodes.get(0);
                    WindowInfo newApp2 = this.multiAppNodes.get(1);
                    WindowInfo newApp3 = this.multiAppNodes.get(2);
                    // Node 2 must split cleanly against both node 1 and node 3. Example: nodes 1
                    // and 3 both on the left, node 3 owned by "android": node 3 is removed, node 1
                    // becomes app 0 and node 2 app 1.
                    if(this.isTwoAppSplit(layout, screenRect, newApp1, newApp2) && this.isTwoAppSplit(layout, screenRect, newApp3, newApp2)) {
                        List<WindowInfo> nearSide = new ArrayList<>();
                        List<WindowInfo> farSide = new ArrayList<>();
                        if(this.relativeDirection(screenRect, newApp1.getBounds()) == 0) {
                            nearSide.add(newApp1);
                        } else {
                            farSide.add(newApp1);
                        }

                        if(this.relativeDirection(screenRect, newApp2.getBounds()) == 0) {
                            nearSide.add(newApp2);
                        } else {
                            farSide.add(newApp2);
                        }

                        if(this.relativeDirection(screenRect, newApp3.getBounds()) == 0) {
                            nearSide.add(newApp3);
                        } else {
                            farSide.add(newApp3);
                        }

                        // Two of the three nodes share a side: drop one of that pair (the "android" one if present)
                        // and keep the survivor together with the single node, left/top first.
                        WindowInfo pairFirst;
                        WindowInfo pairSecond;
                        WindowInfo single;
                        boolean pairOnFarSide;
                        if(nearSide.size() == 2) {
                            pairFirst = nearSide.get(0);
                            pairSecond = nearSide.get(1);
                            single = farSide.get(0);
                            pairOnFarSide = false;
                        } else {
                            pairFirst = farSide.get(0);
                            pairSecond = farSide.get(1);
                            single = nearSide.get(0);
                            pairOnFarSide = true;
                        }

                        WindowInfo removedApp;
                        // Without an "android" second member, the pair's first node is removed and
                        // the second is kept.
                        if("android".equals(pairSecond.getPkg())) {
                            removedApp = pairSecond;
                        } else {
                            removedApp = pairFirst;
                            pairFirst = pairSecond;
                        }

                        WindowInfo leftApp;
                        WindowInfo rightApp;
                        if(pairOnFarSide) {
                            leftApp = single;
                            rightApp = pairFirst;
                        } else {
                            leftApp = pairFirst;
                            rightApp = single;
                        }

                        removedApp.markRemoved();
                        layout.setApp(0, leftApp);
                        layout.setApp(1, rightApp);
                        leftApp.setChecked(true);
                        rightApp.setChecked(true);
                        return;
                    }
                }

                // Otherwise the first two nodes become apps 0 and 1, unless they overlap by more
                // than 80% of either area, which invalidates the record.
                WindowInfo leftApp = this.multiAppNodes.get(0);
                WindowInfo rightApp = this.multiAppNodes.get(1);
                if(this.isOverlappedTooMuck(leftApp.getBounds(), rightApp.getBounds())) {
                    extraInfo.setValid(false, ExtraInfo.Reason.INVALID_MULTI_APP);
                } else {
                    layout.setApp(0, leftApp);
                    layout.setApp(1, rightApp);
                    leftApp.setChecked(true);
                    rightApp.setChecked(true);
                }
            }
        } else {
            Logger.config("scr-comp-analyzer-v1", "find MultiApp no divider ");
            this.collectVisibleApps(false, head, this.multiAppNodes);
            if(this.multiAppNodes.hasAtLeastTwo()) {
                WindowInfo newApp1 = this.multiAppNodes.get(0);
                WindowInfo newApp2 = this.multiAppNodes.get(1);
                // get returns null for an unused slot, so newApp3 is null when only two nodes were
                // collected; it is only passed on after the size check.
                WindowInfo newApp3 = this.multiAppNodes.get(2);
                if(this.multiAppNodes.size() >= 3 && this.isThreeAppSplit(layout, screenRect, newApp1, newApp2, newApp3)) {
                    Logger.config("scr-comp-analyzer-v1", "findMultiApp : 3 APP ");
                    layout.setApp(0, newApp1);
                    layout.setApp(1, newApp2);
                    layout.setApp(2, newApp3);
                    newApp1.setChecked(true);
                    newApp2.setChecked(true);
                    newApp3.setChecked(true);
                    Logger.finest("scr-comp-analyzer-v1", "findMultiApp : 3 APP -> make virtual divider");
                    int center;
                    // The virtual divider is 6 pixels wide, centred between the facing edges of
                    // apps 1 and 2. Example: app 1 at 0..530 and app 2 at 550..1920 give center
                    // (530 + 550) / 2 = 540 and a divider from 537 to 543 spanning the screen
                    // height.
                    if(newApp1.getBounds().left < newApp2.getBounds().left) {
                        center = newApp1.getBounds().right + newApp2.getBounds().left;
                    } else {
                        center = newApp1.getBounds().left + newApp2.getBounds().right;
                    }

                    center /= 2;
                    Rect divider = new Rect(center - 3, screenRect.top, center + 3, screenRect.bottom);
                    divider.intersect(screenRect);
                    // A real window lying on the virtual divider is preferred; otherwise a divider
                    // with package "oncar" is added.
                    if(!this.addDividerIfExists(head, divider, layout)) {
                        layout.setDivider(true, divider, "oncar");
                    }

                    Logger.info("scr-comp-analyzer-v1", "findMultiApp : MULTIPLE APP -> divider " + divider);
                } else if(this.isTwoAppSplit(layout, screenRect, newApp1, newApp2)) {
                    layout.setApp(0, newApp1);
                    layout.setApp(1, newApp2);
                    newApp1.setChecked(true);
                    newApp2.setChecked(true);
                    Logger.finest("scr-comp-analyzer-v1", "findMultiApp : 2 APP -> make virtual divider");
                    int dividerLeft = 0;
                    int dividerTop = 0;
                    int dividerRight = 0;
                    int dividerBottom = 0;
                    // Orientation 2 always splits side by side. Orientation 1 splits side by side
                    // when the left edges differ and top over bottom when they match; any other
                    // value leaves all four edges at 0.
                    if(this.orientation == 2) {
                        int center;
                        if(newApp1.getBounds().left < newApp2.getBounds().left) {
                            center = newApp1.getBounds().right + newApp2.getBounds().left;
                        } else {
                            center = newApp1.getBounds().left + newApp2.getBounds().right;
                        }

                        center /= 2;
                        dividerLeft = center - 3;
                        dividerRight = center + 3;
                        dividerTop = screenRect.top;
                        dividerBottom = screenRect.bottom;
                    } else if(this.orientation == 1) {
                        if(newApp1.getBounds().left != newApp2.getBounds().left) {
                            int center;
                            if(newApp1.getBounds().left < newApp2.getBounds().left) {
                                center = newApp1.getBounds().right + newApp2.getBounds().left;
                            } else {
                                center = newApp1.getBounds().left + newApp2.getBounds().right;
                            }

                            center /= 2;
                            dividerLeft = center - 3;
                            dividerRight = center + 3;
                            dividerTop = screenRect.top;
                            dividerBottom = screenRect.bottom;
                        } else {
                            int center;
                            if(newApp1.getBounds().top < newApp2.getBounds().top) {
                                // Centre of the gap between the upper window's bottom and the
                                // lower window's top. Example: 0..950 and 970..1920 give (970 +
                                // 950) / 2 = 960 and a divider from 957 to 963.
                                center = newApp2.getBounds().top + newApp1.getBounds().bottom;
                            } else {
                                center = newApp1.getBounds().top + newApp2.getBounds().bottom;
                            }

                            center /= 2;
                            dividerLeft = screenRect.left;
                            dividerRight = screenRect.right;
                            dividerTop = center - 3;
                            dividerBottom = center + 3;
                        }
                    }

                    Rect divider = new Rect(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    divider.intersect(screenRect);
                    if(!this.addDividerIfExists(head, divider, layout)) {
                        layout.setDivider(true, divider, "oncar");
                    }

                    Logger.info("scr-comp-analyzer-v1", "findMultiApp : MULTIPLE APP -> divider " + divider);
                } else {
                    // Two windows that do not split the screen cleanly are rejected only when they
                    // repeat the previous multi-app packages and overlap by more than 80%.
                    if(this.isSameAsBefore(newApp1, newApp2)) {
                        Logger.fine("scr-comp-analyzer-v1", "findMultiApp : SAME as before multiAPPS!!!!!!!!");
                        if(this.isOverlappedTooMuck(newApp1.getBounds(), newApp2.getBounds())) {
                            Logger.fine("scr-comp-analyzer-v1", "findMultiApp : TOO MUCH OVERLAPPED AREA 2");
                            extraInfo.setValid(false, ExtraInfo.Reason.INVALID_MULTI_APP);
                            return;
                        }
                    }

                    // With a near-full-screen system UI window as the first node, the second is
                    // marked removed when it shares three edges with the screen and covers over
                    // 40% of it; the record stays valid.
                    if("com.android.systemui".equals(newApp1.getPkg()) && this.isAlmostSameRect(newApp1.getBounds(), screenRect)) {
                        Log.e("scr-comp-analyzer-v1", "findMultiApp : check Recent APP UI ");
                        if(this.isOverlapAboveForty(newApp2.getBounds(), screenRect)) {
                            Log.e("scr-comp-analyzer-v1", "findMultiApp : check Recent APP UI -> TRANSITION????");
                            newApp2.markRemoved();
                        }
                    }
                }
            }
        }

    }

    /**
     * Walks forward from head itself, not the first visible node, and takes the first node whose
     * bounds cover at least 64% of the divider rect as the real divider, marking it checked.
     * Example: a 6x1080 divider has area 6480 and needs 4147.2; a node overlapping it by 6x700 =
     * 4200 qualifies.
     */
    private boolean addDividerIfExists(WindowInfo head, Rect dividerRect, ScreenLayout layout) {
        boolean result = false;
        double maxArea = (double)(dividerRect.width() * dividerRect.height());

        for(WindowInfo curNode = head; curNode != null; curNode = curNode.getNextWindow()) {
            Rect bound = curNode.getBounds();
            int intersectArea = AreaUtils.intersectArea(bound, dividerRect);
            Logger.config("scr-comp-analyzer-v1", "checkUnCheckedDividerIsExist : rect:" + bound + "\tdivider *" + 0.64 + "  " + maxArea * 0.64 + "  intersect Area :" + intersectArea + "  dividerArea:" + maxArea);
            if((double)intersectArea >= maxArea * 0.64) {
                Logger.fine("scr-comp-analyzer-v1", "checkUnCheckedDividerIsExist : find divider!!  -> " + curNode.describe());
                layout.setDivider(true, curNode.getBounds(), curNode.getPkg());
                curNode.setChecked(true);
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Walks from head through getPrevWindow and collects selectable application nodes not listed
     * in appTypes, also skipping previous custom popups when isNoFUll is true. Passing a
     * non-selectable node whose id is splitLayer restarts the count unless an AndroidVersions flag
     * keeps the apps below it. The group receives the last collected node first, then the one
     * before it, then a third if present; fewer than two leave it empty.
     */
    private void collectVisibleApps(boolean isNoFUll, WindowInfo head, NodeGroup group) {
        group.clear();
        int count = 0;

        for(WindowInfo curNode = head; curNode != null; curNode = curNode.getPrevWindow()) {
            if(curNode.isSelectable()) {
                if(curNode.isApplication() && !this.hasAppType(curNode) && (!isNoFUll || !this.isCustomPopup(curNode))) {
                    collectedNodes[count++] = curNode;
                }
            } else if(curNode.getId() == this.splitLayer && !AndroidVersions.keepsAppsBelowSplitWindow() && !AndroidVersions.keepsAppsBelowSplitLayer()) {
                count = 0;
            }
        }

        if(count >= 2) {
            group.add(collectedNodes[count - 1]);
            group.add(collectedNodes[count - 2]);
            if(count >= 3) {
                group.add(collectedNodes[count - 3]);
            }
        }

    }

    /**
     * True for an empty group. Otherwise it unions the group's bounds, starting from an empty Rect
     * that union simply replaces, and returns false once the bounding box exceeds 80% of the
     * screen. Example: a 1080x1800 box on a 1080x1920 screen is 0.94, so false. The box includes
     * any gaps between windows.
     */
    private boolean isNotFullScreenUnion(NodeGroup group, Rect screenRect) {
        boolean result = true;
        int count = group.size();
        WindowInfo[] arr = group.nodes;
        if(count == 0) {
            Logger.config("scr-comp-analyzer-v1", "count == 0 return true");
        } else {
            Rect uRect = new Rect();

            for(int i = 0; i < count; ++i) {
                uRect.union(arr[i].getBounds());
            }

            int screenArea = screenRect.width() * screenRect.height();
            int unionArea = uRect.width() * uRect.height();
            Logger.config("scr-comp-analyzer-v1", "screenArea : " + screenArea + "\t unionArea:" + unionArea);
            double percent = (double)unionArea / (double)screenArea;
            Logger.config("scr-comp-analyzer-v1", "area percent : " + percent);
            if(percent > 0.8D) {
                result = false;
            }
        }

        return result;
    }

    /**
     * True when compositionInfo is multi-app and its apps 0 and 1 carry the two node packages in
     * either order.
     */
    private boolean isSameAsBefore(WindowInfo newNode1, WindowInfo newNode2) {
        boolean isSame = false;
        if(this.compositionInfo != null && this.compositionInfo.isMultiApp()) {
            String before1 = this.compositionInfo.getApp(0).getPkg();
            String before2 = this.compositionInfo.getApp(1).getPkg();
            String curPkg1 = newNode1.getPkg();
            String curPkg2 = newNode2.getPkg();
            if(before1.equals(curPkg1) && before2.equals(curPkg2)) {
                isSame = true;
            } else if(before1.equals(curPkg2) && before2.equals(curPkg1)) {
                isSame = true;
            }
        }

        return isSame;
    }

    /**
     * Walks forward from the first visible node and returns the first application node not in
     * appTypes that is either last or followed only by one final non-application node; null if
     * none qualifies.
     */
    private WindowInfo findBottomAppNode(WindowInfo head) {
        for(WindowInfo curNode = this.findVisibleNode(head); curNode != null; curNode = curNode.getNextWindow()) {
            if(curNode.isApplication()) {
                if(this.hasAppType(curNode)) {
                    continue;
                }

                WindowInfo next = curNode.getNextWindow();
                if(next == null || !next.isApplication() && next.getNextWindow() == null) {
                    return curNode;
                }
            }
        }

        return null;
    }

    /**
     * Returns true, with a reason set on extraInfo, at the first of three rejections: a
     * non-input-method node with a null package from the first visible node forward, too much
     * window area off screen per isPipCovering, or more than one PiP node counted from head
     * backward. The null-package test runs first because later steps call getPkg().equals without
     * a null guard.
     */
    private boolean checkInvalidNodes(WindowInfo head, ExtraInfo extraInfo, Rect screenRect) {
        WindowInfo curNode;
        for(curNode = this.findVisibleNode(head); curNode != null; curNode = curNode.getNextWindow()) {
            if(curNode.getPkg() == null && !curNode.isInputMethod()) {
                extraInfo.setValid(false, ExtraInfo.Reason.NULL_PKG);
                return true;
            }
        }

        if(!this.isPipCovering(screenRect, head)) {
            int pipCnt = 0;

            for(curNode = head; curNode != null; curNode = curNode.getPrevWindow()) {
                if(curNode.isPipApp()) {
                    ++pipCnt;
                }

                // The check sits inside the loop, so the walk stops at the second PiP found.
                if(pipCnt > 1) {
                    extraInfo.setValid(false, ExtraInfo.Reason.MULTIPLE_PIP);
                    return true;
                }
            }
        } else {
            extraInfo.setValid(false, ExtraInfo.Reason.TOO_LARGE_AREA_OUT_OF_SCREEN);
            return true;
        }

        return false;
    }

    /**
     * Walks from head through getPrevWindow and marks removed application and input-method nodes
     * under 2 pixels in either dimension and unknown-type nodes under 5. Every node that does not
     * overlap the screen is then removed, and application nodes are also removed under 10 pixels;
     * a node may be marked more than once.
     */
    private void removeTinyNodes(WindowInfo head, ExtraInfo extraInfo, Rect screenRect) {
        for(WindowInfo curNode = head; curNode != null; curNode = curNode.getPrevWindow()) {
            if(curNode.isApplication()) {
                Rect bounds = curNode.getBounds();
                if(bounds.width() < 2 || bounds.height() < 2) {
                    curNode.markRemoved();
                }
            } else if(curNode.isInputMethod()) {
                Rect bounds = curNode.getBounds();
                if(bounds.width() < 2 || bounds.height() < 2) {
                    curNode.markRemoved();
                }
            } else if(curNode.isUnknownType()) {
                Rect bounds = curNode.getBounds();
                if(bounds.width() < 5 || bounds.height() < 5) {
                    curNode.markRemoved();
                }
            }

            // Rect.intersect clips the rect it is called on to the screen when they overlap and
            // returns false, leaving it unchanged, when they do not; the 10-pixel test reads
            // getBounds again after that call.
            if(!curNode.getBounds().intersect(screenRect)) {
                curNode.markRemoved();
            } else if(curNode.isApplication()) {
                Rect bounds = curNode.getBounds();
                if(bounds.width() < 10 || bounds.height() < 10) {
                    curNode.markRemoved();
                }
            }
        }

    }

    // Returns true when too much of the windows' area lies outside the screen.
    private boolean isPipCovering(Rect screenRect, WindowInfo head) {
        // result starts true and turns false only when the application scan below runs to the end
        // without a break.
        boolean result = true;
        // getPip fills nodeBuffer and returns the count to read; their rects go into rectBuffer
        // for one computeCoverage call.
        int count = head.getPip(nodeBuffer);
        float screenArea = (float)AreaUtils.area(screenRect);
        if(count > 0) {
            int idx = 0;

            for(int i = 0; i < count; ++i) {
                rectBuffer[idx++] = nodeBuffer[i].getBounds();
            }

            AreaUtils.computeCoverage(overlapResult, screenRect, rectBuffer, idx, scratchRect);
            int pipArea = overlapResult[0];
            int outArea = overlapResult[1];
            // PiP windows fail when more of their area is outside the screen than inside and the
            // inside part is under 90% of the screen.
            if(outArea > pipArea && (double)screenArea * 0.9D > (double)pipArea) {
                return true;
            }
        }

        WindowInfo curNode;
        // Any application node over 30% of the screen fails when under 80% of its own area is on
        // screen and that part is under 90% of the screen. Example: a 1080x1920 app shifted down
        // 960 on a 1080x1920 screen keeps 1036800 of 2073600, which is 0.5, so the scan breaks and
        // the method returns true.
        for(curNode = head; curNode != null; curNode = curNode.getPrevWindow()) {
            if(curNode.isApplication()) {
                scratchRect.set(curNode.getBounds());
                float area = (float)AreaUtils.area(scratchRect);
                if(area / screenArea > 0.3F) {
                    scratchRect.intersect(screenRect);
                    float inArea = (float)AreaUtils.area(scratchRect);
                    Logger.config("scr-comp-analyzer-v1", "inArea:" + inArea + "  screenArea:" + screenArea);
                    if(inArea / area < 0.8F && (double)screenArea * 0.9D > (double)inArea) {
                        break;
                    }
                }
            }
        }

        if(curNode == null) {
            result = false;
        }

        return result;
    }

    /**
     * Needs a system window for which isAtTop is true, owned by system UI, at least 3.5 times as
     * wide as tall and wider than 95% of the screen; analyze treats a match as the status bar.
     */
    private boolean isSystemUiWidePip(WindowInfo node, Size screenSize) {
        return node.isSystemWindow() && node.isAtTop() && this.isWideRatio(node, screenSize) && node.getPkg().equals("com.android.systemui");
    }

    private boolean isWideRatio(WindowInfo node, Size screenSize) {
        boolean result = false;
        Rect rect = node.getBounds();

        try {
            int width = Math.abs(rect.width());
            int height = Math.abs(rect.height());
            // A zero height throws ArithmeticException, which is caught below, so the node counts
            // as not wide. A 1080x100 bar gives 1080 * 100 / 100 = 1080 >= 350, and 1080 is more
            // than 95% of a 1080 screen width.
            int ratio = width * 100 / height;
            if(ratio >= 350 && (double)screenSize.getWidth() * 0.95D < (double)width) {
                result = true;
            }
        } catch (ArithmeticException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Only non-interactive nodes overlapping the screen qualify. On a near-square screen (width
     * over height from 0.75 up to 1.4) the node must be full width with width over height times
     * 100 above 1400 in orientation 2, or above 1100 otherwise. On other screens, orientation 2
     * needs a full-height strip from the top with a ratio under 30, orientation 1 a full-width bar
     * at left 0 reaching the bottom with a ratio over 490, and other values never qualify.
     */
    private boolean isSplitCandidate(WindowInfo node, Rect screenRect, int orientation) {
        if(node.isInteractive()) {
            return false;
        } else {
            int intersectArea = AreaUtils.intersectArea(screenRect, node.getBounds());
            if(intersectArea == 0) {
                return false;
            } else {
                Rect nodeRect = node.getBounds();
                int nodeW = Math.abs(nodeRect.width());
                int nodeH = Math.abs(nodeRect.height());
                double screenRatio = (double) screenRect.width() / (double) screenRect.height();
                Logger.finest("scr-comp-analyzer-v1", "info:" + nodeRect + "\n" + screenRect);
                // Double division, so a zero height gives infinity rather than throwing, and the
                // int cast below turns that into Integer.MAX_VALUE. Example: a 1080x200 bar gives
                // 5.4 and 540, which passes the orientation 1 test on a 1080x1920 screen when it
                // sits at left 0 on the bottom edge.
                double nodeRatio = (double) nodeW / (double) nodeH;
                Logger.fine("scr-comp-analyzer-v1", "screenRatio:" + screenRatio + "  nodeRatio:" + nodeRatio);
                int percentageMul = (int) (nodeRatio * 100.0D);
                Logger.config("scr-comp-analyzer-v1", node + "\tori:" + orientation + "    ratio:" + percentageMul);
                return screenRatio < 1.4D && screenRatio >= 0.75D ? (orientation == 2 ? nodeRect.width() == screenRect.width() && percentageMul > 1400 : nodeRect.width() == screenRect.width() && percentageMul > 1100) : (orientation == 2 ? percentageMul < 30 && nodeH == screenRect.height() && nodeRect.top == 0 && nodeRect.bottom == screenRect.height() : (orientation == 1 ? percentageMul > 490 && nodeW == screenRect.width() && nodeRect.left == 0 && nodeRect.bottom == screenRect.height() : false));
            }
        }
    }

    private boolean isForegroundPackage(AccessRecord record, String packageName) {
        boolean result = false;
        if(record.isLauncherShown()) {
            result = this.launcherPackages.contains(packageName);
        } else {
            result = this.foregroundPackage.equals(packageName);
        }

        return result;
    }

    /**
     * Pushes the chain from head forward and pops it, so nodes are compared from the far end back.
     * Each popped node is compared with the current main node; when both have type 1 and the same
     * package other than system UI, the popped node is marked removed and, unless it is a known
     * popup, listed as UNKNOWN in appTypes, while the main node stays. Example: chain A1, A2, B
     * with A1 and A2 sharing a package: B, then A2 become main, and A1 is removed.
     */
    private void removeSameNodes(WindowInfo head) {
        Stack<WindowInfo> nodeStack = this.toStack(head);
        if(!nodeStack.empty()) {
            WindowInfo mNode = nodeStack.pop();
            while(!nodeStack.empty()) {
                WindowInfo sNode = nodeStack.pop();
                int mType = mNode.getType();
                int sType = sNode.getType();
                boolean typeCheck = mType == sType;
                Logger.config("scr-comp-analyzer-v1", "mainNode: " + mNode.getPkg() + "typeCheck:" + typeCheck);
                if(typeCheck && mType == 1 && mNode.getPkg().equals(sNode.getPkg()) && !mNode.getPkg().equals("com.android.systemui")) {
                    Logger.fine("scr-comp-analyzer-v1", "skip the sNode" + sNode.describe());
                    if(!this.hasPopupType(sNode)) {
                        this.putAppType(sNode, ScreenLayout.WindowType.UNKNOWN);
                    }

                    sNode.markRemoved();
                    // keep comparing against the main node
                    sNode = mNode;
                }

                mNode = sNode;
            }
        }

    }

    /**
     * Stack.add pushes onto the top, so the last node in forward order pops first.
     */
    private Stack<WindowInfo> toStack(WindowInfo head) {
        Stack<WindowInfo> s = new Stack<>();

        for(WindowInfo node = head; node != null; node = node.getNextWindow()) {
            s.add(node);
        }

        return s;
    }
}
