/*
 * Turns one snapshot of on-screen windows from an AccessibilityRecord into a ScreenLayout and
 * hands it to the registered callback. The layout holds applications, custom popups, status and
 * navigation bars, keyboard, divider and PIP. analyze runs a fixed pipeline over the linked node
 * chain: it rejects invalid snapshots, prunes tiny and duplicate nodes, and tags system
 * components. It then picks two or three side-by-side apps or a single top app, attaches popups,
 * and falls back to the previous layout when no app is found. The last valid layout is kept in
 * compositionInfo, and together with popupCache, nodeTypes and layerTypes it carries state from
 * one call to the next, so each result depends on the calls before it. setListener must be called
 * before analyze, because every path ends in finishAnalysis, which calls the listener.
 */
package com.dornero.uvs.core.analyzer;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.accessibility.WindowInfo;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class CompositionAnalyzer implements AnalyzerContract.Analyzer {

    private static final String TAG = "scr-comp-analyzer-v1";

    private static WindowInfo[] scratchNodes = new WindowInfo[100];
    /**
     * Scratch array that collectVisibleAppNodes fills with qualifying application nodes before it
     * keeps the last three. It is static, so every instance shares it, and more than 100
     * qualifying nodes would run past its end.
     */
    private static WindowInfo[] selectedNodes = new WindowInfo[100];

    /**
     * nodeBuffer receives the active nodes from collectActive in isPipCoveringScreen, and
     * scratchRects holds the rectangles passed to RectUtils.computeOverlapAreas. Both are static
     * and shared by all instances, so two analyses must not run at the same time.
     */
    static WindowInfo[] nodeBuffer = new WindowInfo[100];
    static Rect[] scratchRects = new Rect[100];

    static Rect scratchRect = new Rect();
    /**
     * Output pair of computeOverlapAreas. Index 0 is read as the area inside the target rect and
     * index 1 as the area outside it; scratchRect is shared working space for that call and for
     * isPipCoveringScreen.
     */
    static int[] coverCounts = new int[2];

    /**
     * Launcher package taken from the latest record; isHomePackage compares against it for every
     * record that is not a test record.
     */
    private String contextPackage = "";
    /**
     * Consulted only for test records, in place of the record's own launcher package.
     */
    private Set<String> launcherPackageSet = new HashSet<String>();//lanucher 계열 패키지
    private List<String> launcherAppList = new ArrayList<String>();

    /**
     * Layout from the last analysis that finished valid, read everywhere as the "before" layout;
     * only finishAnalysis replaces it.
     */
    private ScreenLayout compositionInfo = ScreenLayout.obtain();

    private AnalyzerContract.Callback listener;

    /**
     * Id of the node last classified as the status bar, used by findPopupNodes to reapply the
     * status bar. -1 means none, and the layer > 0 test there keeps it from matching. Unlike
     * dividerDepth it is not reset in analyze, so an id from an earlier call can still match.
     */
    private int statusBarDepth = -1;
    /**
     * Id of the divider node found in the current analysis. It is reset to -1 before
     * classification and read by collectVisibleAppNodes.
     */
    private int dividerDepth = -1;

    /**
     * nodeTypes, keyed by node id, marks nodes that findLastAppNode and collectVisibleAppNodes
     * must skip. layerTypes, keyed by component state, records ids that were applications or
     * popups. Nothing in this class clears either map, so marks from earlier analyses still apply
     * to later nodes with the same id.
     */
    private SparseArray<ScreenLayout.ComponentType> nodeTypes = new SparseArray<>();
    private SparseArray<ScreenLayout.ComponentType> layerTypes = new SparseArray<>();

    /**
     * Packages whose custom popups are stripped from every layout near the end of analyze.
     */
    private List<String> carLinkPackages = new LinkedList<>();

    /**
     * Maps a window id or component state to a copied component from an earlier layout, so a
     * system-owned window can keep standing in for the same app across analyses.
     */
    private PopupCache popupCache = new PopupCache();

    /**
     * Reused candidate list for findMultiApp; it holds at most three nodes, most recent in the
     * chain first.
     */
    private NodeBuffer multiAppBuffer = new NodeBuffer();

    /**
     * Copied from the record's screen on each analyze. The value 1 and the value 2 select
     * different navigation-bar, input and divider rules.
     */
    private int orientation;

    public CompositionAnalyzer() {
        this.launcherPackageSet.add("com.sec.android.app.launcher");//Galaxy
        this.launcherPackageSet.add("com.lge.launcher3");//LG
        this.launcherPackageSet.add("com.lge.launcher2");//LG
        this.launcherAppList.add("com.sec.android.app.launcher");

        // carLink
        this.carLinkPackages.add("com.dornero.uvs.carlink");
    }

    @Override
    public void setListener(AnalyzerContract.Callback listener) {
        this.listener = listener;
    }

    private void setNodeType(WindowInfo node, ScreenLayout.ComponentType type) {
        // SparseArray.append overwrites an existing key, so marking the same id twice keeps the
        // latest type.
        nodeTypes.append(node.getId(), type);
    }

    private boolean hasNodeType(WindowInfo node) {
        return (nodeTypes.get(node.getId()) != null);
    }

    private void setLayerType(int layer, ScreenLayout.ComponentType type) {
        layerTypes.append(layer, type);
    }

    private boolean hasLayerType(WindowInfo node) {
        // Looks up the node's id among keys that analyze stores from component states, so a node
        // matches when its id equals the state of an earlier application or popup.
        return (layerTypes.get(node.getId()) != null);
    }

    /**
     * True when the node's positive id equals the state of a custom popup from the previous
     * layout. Popups whose package is "android" are passed over with a log, so they never match.
     */
    private boolean isCustomPopupInBeforeLayout(WindowInfo node) {
        for (com.dornero.uvs.core.analyzer.WindowInfo popup : compositionInfo.getCustomPopups()) {
            if(popup.getPackageName().equals("android")) {
                CrashLogger.logAssert(TAG,"isCustomPopupInBeforeLayout check skip - android ");
            } else if(node.getId() > 0 && node.getId() == popup.getState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same package, and the overlap covers more than 90% of info1's area; the ratio uses only
     * info1, so swapping the arguments can change the answer. Example: info1 1000x1000 and an
     * intersection of 950,000 gives 0.95, which counts as the same window.
     */
    private boolean isSameAppWindow(com.dornero.uvs.core.analyzer.WindowInfo info1, com.dornero.uvs.core.analyzer.WindowInfo info2) {
        return TextUtils.equals(info1.getPackageName(), info2.getPackageName()) && ((float) RectUtils.intersectionArea(info2.getBounds(), info1.getBounds()) / RectUtils.area(info1.getBounds()) > 0.9f);
    }

    /**
     * Walks with getNext rather than nextVisible, so it inspects every node and returns the first
     * active one, or null when the start is null or none is active.
     */
    private WindowInfo findFirstVisible(WindowInfo node) {
        if (node == null) {
            return null;
        }

        WindowInfo cur = node;
        for ( ; cur != null; cur = cur.getNext()) {
            if (cur.isActive()) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Every exit goes through finishAnalysis exactly once, so the listener hears about every
     * record, valid or not. The early exits cover a null window chain, a missing screen size and
     * invalid nodes; the others are a home app beside a divider, a bad multi-app result, and no
     * app found with nothing to restore.
     */
    @Override
    public void analyze(AccessibilityRecord record) {
        WindowInfo rootNode = record.getWindows();
        LayoutState layoutState = LayoutState.obtain();
        if (rootNode == null) {
            layoutState.setStatus(false, LayoutState.ReasonCode.NULL_NODE);
            finishAnalysis(layoutState, record);
            return;
        }


        Size scrSize = record.getScreen().getSize();
        if (scrSize == null) {
            layoutState.setStatus(false, LayoutState.ReasonCode.INVALID_SCREEN_SIZE);
            finishAnalysis(layoutState, record);
            return;
        }

        record.getAct();

        // contextPackage and orientation are stored in fields because isHomePackage,
        // isTwoAppCoverFullScreen and findMultiApp read them later in this call.
        contextPackage = record.getLauncherPkg();

        ScreenLayout layout = layoutState.getLayout();
        layoutState.setNode(record.getScreen());
        orientation = record.getScreen().getOrientation();
        int ori = orientation;
        // The screen rect always starts at 0,0; isNodeMatchingScreenRatio compares node edges
        // against 0 directly and relies on this.
        Rect originBounds = new Rect(0, 0, scrSize.getWidth(), scrSize.getHeight());
        layout.setBounds(originBounds);

        // Validation runs on the raw chain, before tiny nodes are pruned, so an off-screen PIP or
        // a second PIP is caught first.
        if (checkInvalidNodes(rootNode, layoutState, originBounds)) {
            finishAnalysis(layoutState, record);
            return;
        }

        // Pruning comes before classification so that slivers and exact duplicates are never taken
        // as bars, dividers or apps.
        removeTinyNodes(rootNode, layoutState, originBounds);
        removeDuplicateNodes(rootNode);

        WindowInfo node = findFirstVisible(rootNode);
        removeDuplicateAppNodes(node);

        // Reset so that collectVisibleAppNodes does not cut its list at a divider id left over
        // from the previous call.
        dividerDepth = -1;

        // Each node is hidden first and only the final else unhides it, so only nodes not taken as
        // a bar, keyboard, divider or PIP stay unhidden. The order of the tests matters: a
        // status-bar match is never tested as a navigation bar, and only the first navigation-bar
        // match is kept.
        for (; node != null; node = node.nextVisible()) { // divider,statusbar 찾기
            node.setHidden(true);
            if (isSystemUiFullWidth(node, scrSize)) {
                layout.setStatusBar(true, node.getBounds());
                statusBarDepth = node.getId();

            } else if (!layout.hasNavigationBar() && isNodeMatchingScreenRatio(node, originBounds, ori)) {
                layout.setNavigationBar(true, node.getBounds());

            } else if (node.isInputMethod()) {
                layout.setInput(true, node.getBounds());

            } else if (isSplitWindow(node)) {
                layout.setDivider(true, node.getBounds(), node.getPackage());
                dividerDepth = node.getId();

            } else if(node.isPipApplication()) {
                CrashLogger.logAssert(TAG,"cur Node is PIP :"+node.getPackage());
                // a PIP reported as systemui takes the package of the previous PIP
                if(node.getPackage().equals("com.android.systemui")) {
                    CrashLogger.logVerbose(TAG,"change systemUi PIP to "+compositionInfo.getPip().getPackageName());
                    // The PIP package comes from the previous layout, compositionInfo, not from
                    // the layout being built.
                    node.updateActivity(compositionInfo.getPip().getPackageName(), "");
                }
                layout.setPip(true, node.getPackage(), node.getBounds());
            } else {
                node.setHidden(false);
            }

        }

        // A home screen sharing the screen with a divider ends the analysis as a choice-split
        // layout, with no multi-app search.
        if (handleSplitApp(layout, rootNode, record)) {
            finishAnalysis(layoutState, record);
            return;
        }

        // findMultiApp may mark the state invalid, for example when two candidate windows overlap
        // too much.
        findMultiApp(originBounds, layoutState, rootNode);
        if (!layoutState.isValid()) {
            finishAnalysis(layoutState, record);
            return;
        }

        // A divider implies a split, so fewer than two found apps makes the whole snapshot
        // invalid.
        if (layout.hasDivider() && layout.countActiveApplications() < 2) {
            layoutState.setStatus(false, LayoutState.ReasonCode.INVALID_MULTI_APP);
            finishAnalysis(layoutState, record);
            return;
        }

        // Runs after the multi-app search, so its removals affect only the single-app pick and the
        // popup scan below.
        handleSystemUiUndefType(findFirstVisible(rootNode));

        if (!layout.hasMultipleApps()) {

            // Takes the last application in visible order, allowing one trailing non-application
            // node. With visible A(app), B(app), C(non-app), B is returned.
            WindowInfo willBeFirstAppNode = findLastAppNode(rootNode);

            if (willBeFirstAppNode != null) {
                addFirstAppNode(layout, willBeFirstAppNode, originBounds);

                com.dornero.uvs.core.analyzer.WindowInfo nowFirstApp = layout.getApplication(0);//mainNode 담고있음.
                if(nowFirstApp.isEnabled()) {
                    // When the top window matches a popup from the previous layout, and its bounds
                    // are not almost the full screen (the 0.4 test), the previous applications are
                    // kept and the layout switches to custom mode. In that case the window is
                    // treated as an overlay on the earlier apps.
                    if(this.compositionInfo != null && this.compositionInfo.hasCustomPopups()) {
                        //custompopup중에서 현재 위치한 것과 같은게 있는지
                        boolean isMultiCase = false;
                        for (com.dornero.uvs.core.analyzer.WindowInfo popup : this.compositionInfo.getCustomPopups()){
                            if(isSameAppWindow(nowFirstApp, popup)) {
                                isMultiCase = true;
                            }
                        }
                        if(isMultiCase && !isAlmostSameRect(nowFirstApp.getBounds(), originBounds, 0.4f)) {
                            layout.switchToCustom();
                            layout.copyApplicationsFrom(this.compositionInfo);
                        }
                    }
                    // The loop stops at the first enabled previous application that is the same
                    // window as the current top app.
                    if(this.compositionInfo != null && this.compositionInfo.hasMultipleApps()) {
                        boolean isMultiAppCase = false;
                        for (int i = 0; i < this.compositionInfo.countActiveApplications(); ++i){
                            if(this.compositionInfo.getApplication(i).isEnabled() && isSameAppWindow(nowFirstApp, this.compositionInfo.getApplication(i))) {
                                isMultiAppCase = true;
                                break;
                            }
                        }
                        // the top app is one of the previous multi apps: keep the previous applications
                        if(isMultiAppCase) {
                            layout.copyApplicationsFrom(this.compositionInfo);
                        }
                    }
                }
            }

        }

        // Runs before findPopupNodes, so it sees only the applications chosen so far.
        findCustomPopup(layout, layoutState);

        // The app count is captured before popups are scanned, so the restore decision below
        // depends only on apps found by the window scan.
        int count = layout.countActiveApplications();
        findPopupNodes(layout, rootNode, originBounds);

        if (layout.countActiveApplications() != 2) {
            if (count == 0) {
                // Restore case 0 ends the analysis as NO_APP. Case 1 copies the previous
                // applications. Case 2 also copies the previous status bar. Case 3 copies the
                // previous status bar only when the current one is disabled.
                int nodeRestoreCase = getRestoreCase(layout, originBounds);
                if (nodeRestoreCase == 0) {
                    Log.d(TAG, layout.toString());
                    layoutState.setStatus(false, LayoutState.ReasonCode.NO_APP);
                    finishAnalysis(layoutState, record);
                    return;
                }
                if (nodeRestoreCase == 1) {
                    layout.copyApplicationsFrom(this.compositionInfo);
                } else if (nodeRestoreCase == 2) {
                    layout.copyApplicationsFrom(this.compositionInfo);
                    layout.copyStatusBarFrom(this.compositionInfo);
                } else if (nodeRestoreCase == 3) {
                    if (!layout.getStatusBar().isEnabled()) {
                        layout.copyStatusBarFrom(this.compositionInfo);
                    }
                    layout.copyApplicationsFrom(this.compositionInfo);
                }
                // Every restore case also merges the previous custom popups and copies the
                // previous PIP, so the restored layout looks like the last valid one.
                CrashLogger.logAssert(TAG, "restored popup cnt:" + layout.mergeCustomPopups(this.compositionInfo));
                layout.copyPipFrom(this.compositionInfo);
                CrashLogger.logTrace(TAG, "use before layout!!");
                CrashLogger.logTrace(TAG, layout.toString());
            } else if (count == 1) {
                if (layout.customPopupCount() >=1 ) {
                    String appPackage = layout.getApplication(0).getPackageName();
                    layout.getCustomPopup(0);
                    appPackage.equals("com.android.systemui");
                }

            }
        }

        // Despite its name, this removes custom popups that belong to the carLink packages.
        addCarLinkPackages(layout);

        //layer types
        if (layout.getApplication(0).isEnabled()) {
            // Application and popup states are recorded as layer types so that later
            // findPopupNodes and removeDuplicateAppNodes calls can recognise these ids.
            setLayerType(layout.getApplication(0).getState(), ScreenLayout.ComponentType.Application);
        }
        if (layout.getApplication(1).isEnabled()) {
            setLayerType(layout.getApplication(1).getState(), ScreenLayout.ComponentType.Application);
        }

        for (com.dornero.uvs.core.analyzer.WindowInfo popup : layout.getCustomPopups()) {
            setLayerType(popup.getState(), ScreenLayout.ComponentType.CustomPopup);
        }

        finishAnalysis(layoutState, record);
    }

    /**
     * Finds the first node with type -1 and package systemui, records its layer and restarts the
     * walk from firstNode. On that second pass every application with a higher layer is marked
     * removed. Example: systemui at layer 5 removes apps at layers 6 and 7 but keeps one at 4.
     * Without such a node, nothing is removed.
     */
    private void handleSystemUiUndefType(WindowInfo firstNode) {
        Log.d(TAG,"handle UndefType Systemui");

        int sysUiLayer = -1;
        boolean findSysUiTypeLauncher = false;
        WindowInfo node = firstNode;
        while (node != null) {
            if(findSysUiTypeLauncher) {

                if(node.isApplication() && node.getLayer() > sysUiLayer) {
                    Log.d(TAG,"skip -- "+node.getPackage());
                    node.markRemoved();//apps with a higher layer than systemui are removed
                }

            } else {
                if(node.getType() == -1) {
                    if(node.getPackage().equals("com.android.systemui")) {
                        sysUiLayer = node.getLayer();
                        findSysUiTypeLauncher = true;
                        Log.d(TAG,"find sysui, type= -1 ==> "+firstNode.getPackage()+"  layer:"+sysUiLayer);

                        // restart from the first node
                        node = firstNode;
                        continue;
                    }

                }
            }
            node = node.nextVisible();
        }
    }

    /**
     * Compares neighbouring visible nodes. When both share a package and exact bounds and the
     * earlier one has type -1 and is not an input method, the earlier one is marked removed and
     * the later one is kept.
     */
    private void removeDuplicateNodes(WindowInfo node) {
        WindowInfo prev = null;
        for (WindowInfo cur = findFirstVisible(node); cur != null; cur = cur.nextVisible()) {
            if(prev != null && !prev.isInputMethod() && prev.getPackage().equals(cur.getPackage())
                    && prev.getBounds().equals(cur.getBounds()) && prev.getType() == -1 ) {
                prev.markRemoved();
            }
            prev = cur;
        }
    }

    /**
     * A node counts as a divider when it reports itself as one, or when its package is the
     * splitwindow package.
     */
    private boolean isSplitWindow(WindowInfo node) {
        return (node.isSplitDivider() || node.getPackage().equals("com.lge.splitwindow"));
    }

    /**
     * Only acts when a divider was found. The first visible node that belongs to the home package
     * becomes application 0, the mode becomes CHOICE_SPLIT_APP, the divider is cleared, and true
     * tells analyze to stop.
     */
    private boolean handleSplitApp(ScreenLayout layout, WindowInfo rootNode, AccessibilityRecord record) {
        if (layout.hasDivider()) {
            WindowInfo node = rootNode;
            for (; node != null; node = node.nextVisible()) {
                String pkg = node.getPackage();
                if (pkg != null && isHomePackage(record, pkg)) {

                    layout.setMode(ScreenLayout.SplitMode.CHOICE_SPLIT_APP);
                    layout.setApplicationFrom(0, node);

                    layout.setDivider(false, null, null);
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Needs at least three equal edges, then overlap above 95% of rhs's area. Example: lhs
     * 1080x2200 and rhs 1080x2340 share left, right and top; 2,376,000 / 2,527,200 = 0.94 fails
     * here but passes the 0.4 variant.
     */
    private boolean isAlmostSameRect(Rect lhs, Rect rhs) {
        int sameSideCount = 0;
        if (lhs.left == rhs.left) {
            sameSideCount++;
        }
        if (lhs.right == rhs.right) {
            sameSideCount++;
        }

        if (lhs.top == rhs.top) {
            sameSideCount++;
        }
        if (lhs.bottom == rhs.bottom) {
            sameSideCount++;
        }

        if (sameSideCount < 3) {
            return false;
        }

        float percent = (float) RectUtils.intersectionArea(lhs, rhs) / (float) RectUtils.area(rhs);
        if (percent > 0.95F) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same edge test as the fixed version, with the caller choosing the coverage threshold;
     * callers use 0.4 and 0.9.
     */
    private boolean isAlmostSameRect(Rect lhs, Rect rhs, float percent) {
        int sameSideCount = 0;
        if (lhs.left == rhs.left) {
            sameSideCount++;
        }
        if (lhs.right == rhs.right) {
            sameSideCount++;
        }

        if (lhs.top == rhs.top) {
            sameSideCount++;
        }
        if (lhs.bottom == rhs.bottom) {
            sameSideCount++;
        }

        if (sameSideCount < 3) {
            return false;
        }

        float percentByText = (float) RectUtils.intersectionArea(lhs, rhs) / (float) RectUtils.area(rhs);

        if (percentByText > percent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Equivalent to isAlmostSameRect with a 0.4 threshold: three equal edges and more than 40% of
     * rhs covered.
     */
    private boolean isHalfOverlapping(Rect lhs, Rect rhs) {
        int sameSideCount = 0;
        if (lhs.left == rhs.left) {
            sameSideCount++;
        }
        if (lhs.right == rhs.right) {
            sameSideCount++;
        }

        if (lhs.top == rhs.top) {
            sameSideCount++;
        }
        if (lhs.bottom == rhs.bottom) {
            sameSideCount++;
        }

        if (sameSideCount < 3) {
            return false;
        }

        float percent = (float) RectUtils.intersectionArea(lhs, rhs) / (float) RectUtils.area(rhs);

        if (percent > 0.4F) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Some system or assistant windows are turned into custom popups instead of application 0.
     * These are systemui when it is not almost full screen, cocktailbarservice always, and
     * googlequicksearchbox when its bounds differ from the screen. The node is hidden either way.
     */
    private void addFirstAppNode(ScreenLayout layout, WindowInfo node, Rect originBounds) {
        final String pkg = node.getPackage();
        boolean isRecentAppCase = false;

        if (pkg.equals("com.android.systemui")) {
            isRecentAppCase = !isAlmostSameRect(node.getBounds(), originBounds);
        } else if (pkg.equals("com.samsung.android.app.cocktailbarservice")) {
            isRecentAppCase = true;
        } else if (pkg.equals("com.google.android.googlequicksearchbox")) {
            isRecentAppCase = !(originBounds.equals(node.getBounds()));
        }


        if (isRecentAppCase) {
            layout.addCustomPopup(node);
            node.setHidden(true);
        } else {
            layout.setApplicationFrom(0, node);
            node.setHidden(true);
        }
    }

    /**
     * Only acts when an application window is owned by "android" or by the package installer. The
     * component cached for that state is put in its slot and relabelled with that owner as class
     * name, falling back to the previous layout's component in the same slot. The earlier app thus
     * stays reported under its own identity.
     */
    private void findCustomPopup(ScreenLayout layout, LayoutState layoutState) {
        int count = layout.countActiveApplications();
        if (count == 0) {
            return;
        }

        if (count == 1) {
            com.dornero.uvs.core.analyzer.WindowInfo app = layout.getApplication(0);
            boolean findCustomPopup = false;
            String userName = "";
            if (app.getPackageName().equals("android")) {
                Log.i(TAG, "findCustomPopup: name = ANDROID");
                userName = "android";
                findCustomPopup = true;
            } else if (app.getPackageName().equals("com.google.android.packageinstaller")) {
                userName = "com.google.android.packageinstaller";
                findCustomPopup = true;
            }
            if(findCustomPopup) {
                com.dornero.uvs.core.analyzer.WindowInfo target = null;
                // The first time a state is seen, a copy of the previous application 0 is cached,
                // but only if it was enabled. The cached copy itself then receives the class name.
                if (popupCache.contains(app.getState())) {
                    target = popupCache.get(app.getState());
                } else {
                    target = this.compositionInfo.getApplication(0);
                    if (target.isEnabled()) {
                        popupCache.put(app.getState(), target);
                        target = popupCache.get(app.getState());
                    } else {
                        target = null;
                    }
                }
                if (target != null) {
                    target.setClassName(userName);
                    layout.setApplicationComponent(0, target);
                }
            }
        } else if (count == 2) {
            // The whole loop ends, rather than skipping, as soon as either slot has a null
            // package.
            layout.refresh();

            com.dornero.uvs.core.analyzer.WindowInfo []apps = layout.getApplications();

            for(int i = 0 ; i < 2 ; i++) {
                com.dornero.uvs.core.analyzer.WindowInfo cur = apps[i];
                if(cur.getPackageName() == null) return;

                String userName = "";
                boolean findCustomPopup = false;
                if (cur.getPackageName().equals("android")) {
                    userName = "android";
                    findCustomPopup = true;
                } else if (cur.getPackageName().equals("com.google.android.packageinstaller")) {
                    userName = "com.google.android.packageinstaller";
                    findCustomPopup = true;
                }
                if(findCustomPopup) {
                    com.dornero.uvs.core.analyzer.WindowInfo source = null;
                    com.dornero.uvs.core.analyzer.WindowInfo target = null;
                    if (popupCache.contains(cur.getState())) {
                        source = popupCache.get(cur.getState());
                    } else {
                        source = this.compositionInfo.getApplication(i);
                        if (source.isEnabled()) {
                            popupCache.put(cur.getState(), source);
                        } else {
                            source = null;
                        }
                    }

                    // A previous systemui component is not carried over, so that slot keeps the
                    // current window.
                    if (source == null || source.getPackageName().equals("com.android.systemui")) {
                        continue;
                    }
                    // A fresh component is built so that the cached copy stays unchanged; the
                    // current window's bounds replace the cached ones.
                    target = new com.dornero.uvs.core.analyzer.WindowInfo(ScreenLayout.ComponentType.Application);
                    target.copyFrom(source);
                    target.setBounds(cur.getBounds());
                    {
                        target.setClassName(userName);
                        layout.setApplicationComponent(i, target);
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the status bar fills the whole screen. Otherwise the first custom popup whose
     * package is listed decides: systemui gives 3, covertools or googlequicksearchbox give 1, and
     * cocktailbarservice gives 2. Popups with other packages are passed over, and 0 means there is
     * nothing to restore.
     */
    private int getRestoreCase(ScreenLayout layout, Rect originBounds) {
        com.dornero.uvs.core.analyzer.WindowInfo statusBar = layout.getStatusBar();
        if (statusBar.isEnabled() && statusBar.getBounds().equals(originBounds)) {
            return 1;
        }
        String userName = null;
        for (int i = 0; i < layout.customPopupCount(); i++) {
            userName = layout.getCustomPopup(i).getPackageName();
            if (userName.equals("com.android.systemui")) {
                Log.d(TAG,"return condition pkg: "+userName);
                return 3;
            } else if (userName.equals("com.lge.covertools")) {
                Log.d(TAG,"return condition pkg: "+userName);
                return 1;
            } else if (userName.equals("com.samsung.android.app.cocktailbarservice")) {
                Log.d(TAG,"return condition pkg: "+userName);
                return 2;
            } else if (userName.equals("com.google.android.googlequicksearchbox")) {
                Log.d(TAG,"return condition pkg: "+userName);
                return 1;
            }
        }

        return 0;
    }

    /**
     * A valid state publishes its layout. An invalid one is replaced by the previous layout with
     * the current status-bar bounds, when that layout still matches its bounds, and is then marked
     * valid. The callback fires before compositionInfo is updated, so during the callback
     * compositionInfo still holds the earlier layout.
     */
    private void finishAnalysis(LayoutState layoutState, AccessibilityRecord record) {
        if (layoutState.isValid()) {
            layoutState.updateLayout();
        } else {
            if (this.compositionInfo.matchesBounds()) {
                CrashLogger.logTrace(TAG, "status change!!!!");
                this.compositionInfo.setStatusBar(true, layoutState.getLayout().getStatusBar().getBounds());
                layoutState.setLayout(this.compositionInfo);
                layoutState.setStatus(true, LayoutState.ReasonCode.NONE);
            }
        }

        listener.onNodeChanged(layoutState, record);
        if(layoutState.isValid()) {
            this.compositionInfo = layoutState.getLayout();
        } else {
            CrashLogger.logTrace(TAG, "invalid compositionInfo --> ignored!! ");
        }

    }

    /**
     * Each visible node that is not already a layout component is handled here. A carLink node may
     * be tagged, the status-bar id is reapplied, and an "android" or installer window may reuse a
     * popup from the previous layout. Every other node becomes a custom popup of its own.
     */
    private void findPopupNodes(ScreenLayout layout, WindowInfo node, Rect originBounds) {
        node = findFirstVisible(node);
        for (; node != null; ) {
            int layer = node.getId();
            final String pkg = node.getPackage();

            // checkInvalidNodes lets a null package through only for input methods, so such a node
            // reaching this loop throws.
            if (pkg == null) {
                throw new RuntimeException("pkg is null :" + node.toString());
            } else if(pkg.equals("com.dornero.uvs.carlink")) {
                // A near full-screen carLink window with no recorded layer type is tagged UNKNOWN.
                // It is not added as a popup, and the tag excludes it from app selection in later
                // analyses.
                if(!hasLayerType(node) && isAlmostSameRect(node.getBounds(), originBounds, 0.9f)) {
                    setNodeType(node, ScreenLayout.ComponentType.UNKNOWN);
                }
            } else if( layer > 0 && (layer == statusBarDepth) ) {
                layout.setStatusBar(true, node.getBounds());
                node.setHidden(true);
            } else{
                if(layout.hasComponentOfType(node.getId())) {
                    CrashLogger.logAssert(TAG,"already has same Layer component in layout");
                } else {
                    boolean enableMakeCustomPopup = false;
                    String className = "android";
                    if (pkg.equals("android")) {
                        // On devices where DeviceUtil.isLgeAndroid10 holds, an "android" window
                        // gets no reuse and an empty class name, and becomes a popup of its own
                        // below.
                        if(DeviceUtil.isLgeAndroid10()) {
                            className = "";
                        } else {
                            Log.i(TAG, "findCustomPopup: name = ANDROID");
                            enableMakeCustomPopup = true;
                        }
                    } else if (node.getPackage().equals("com.google.android.packageinstaller")) {
                        className = "com.google.android.packageinstaller";
                        enableMakeCustomPopup = true;
                    } else {
                        className = "";
                    }

                    if (enableMakeCustomPopup) {
                        com.dornero.uvs.core.analyzer.WindowInfo popup = null;
                        // A miss searches the previous popups for one whose bounds contain this
                        // node, and caches only a hit. A node with no containing popup is searched
                        // again on every analysis.
                        if (!popupCache.contains(node.getId())) {
                            for (com.dornero.uvs.core.analyzer.WindowInfo element : this.compositionInfo.getCustomPopups()) {
                                if (element.getBounds().contains(node.getBounds())) {
                                    popup = element;
                                    popupCache.put(node.getId(), popup);
                                    break;
                                }
                            }
                        } else {
                            popup = popupCache.get(node.getId());
                        }

                        // When a previous popup stands in for this node, the node itself is
                        // neither added nor hidden.
                        if (popup != null) {
                            if (!layout.hasComponentOfType(popup.getState())) {
                                popup.setClassName(className);
                                layout.addCustomPopupComponent(popup);
                            }
                            node = node.nextVisible();
                            continue;
                        }
                    }

                    layout.addCustomPopup(node);
                    node.setHidden(true);
                }
            }

            node = node.nextVisible();
        }
    }

    private void addCarLinkPackages(ScreenLayout layout) {
        for(String carlinkPackage : this.carLinkPackages) {
            layout.removeCustomPopups(carlinkPackage);
        }
    }

    /**
     * Gathers the app rects plus any bar and keyboard rects and measures them against origin. Any
     * area outside fails; otherwise more than 85% must be covered inside. Example: on 1080x2340
     * (2,527,200), 2,200,000 covered gives 0.87, which passes.
     */
    private boolean isCoverFullScreen(Rect size1, Rect size2, Rect size3, Rect origin, Rect nav, Rect status, Rect input) {
        CrashLogger.logAssert(TAG, "coverFulScreen");
        int count = 0;
        scratchRects[count++] = size1;
        if (size2 != null) {
            scratchRects[count++] = size2;
        }
        if (size3 != null) {
            scratchRects[count++] = size3;
        }
        if (nav != null) {
            scratchRects[count++] = nav;
        }
        if (status != null) {
            scratchRects[count++] = status;
        }

        if (input != null) {
            scratchRects[count++] = input;
            CrashLogger.logAssert(TAG, "input is in!!");
        }
        RectUtils.computeOverlapAreas(coverCounts, origin, scratchRects, count, scratchRect);

        int inArea = coverCounts[0];
        int outArea = coverCounts[1];

        CrashLogger.logVerbose(TAG, "coverFullScreen 3 : in " + inArea + ", out " + outArea);
        if (outArea != 0) {
            return false;
        }
        float inRatio = (float) inArea / (origin.width() * origin.height());

        CrashLogger.logAssert(TAG, "coverFullScreen ratio :" + inRatio);
        if (inRatio > 0.85F) {
            return true;
        }
        return false;
    }

    /**
     * True when the shared area exceeds 80% of either rect. Example: areas 1000 and 500 with 450
     * shared give ratios 0.45 and 0.9, so true. A zero intersection returns false before any ratio
     * is used.
     */
    private boolean areOverlappedTooMuch(Rect src1, Rect src2) {
        float srcArea1 = (float)RectUtils.area(src1);
        float srcArea2 = (float)RectUtils.area(src2);
        float srcArea3 = (float)RectUtils.intersectionArea(src1, src2);

        float ratio1 = srcArea3/srcArea1;
        float ratio2 = srcArea3/srcArea2;

        CrashLogger.logVerbose(TAG, "areOverlappedTooMuch : "+srcArea3+",   "+ratio1+",   "+ratio2);
        if(srcArea3 == 0) {
            return false;
        } else if(ratio1 > 0.8f) {
            return true;
        } else if(ratio2 > 0.8f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only two windows that do not intersect at all can qualify. The bars are added to the cover
     * test, while the keyboard is dropped when a divider exists or the orientation is not 1.
     */
    private boolean isTwoAppCoverFullScreen(ScreenLayout layout, Rect origin, WindowInfo s1, WindowInfo s2) {
        int area1 = RectUtils.area(s1.getBounds());
        int area2 = RectUtils.area(s2.getBounds());

        int a3 = RectUtils.intersectionArea(s1.getBounds(), s2.getBounds());

        if (a3 == 0) {
            Rect nav = null;
            Rect status = null;
            Rect input = null;
            if (layout.getNavigationBar().isEnabled()) {
                nav = layout.getNavigationBar().getBounds();
            }
            if (layout.getStatusBar().isEnabled()) {
                status = layout.getStatusBar().getBounds();
            }
            if (layout.getInput().isEnabled()) {
                input = layout.getInput().getBounds();
            }

            if (layout.hasDivider()) {
                CrashLogger.logAssert(TAG,"input to null");
                input = null;
            } else if (orientation != 1) {
                CrashLogger.logAssert(TAG,"input to null");
                input = null;
            }
            return isCoverFullScreen(s1.getBounds(), s2.getBounds(), null, origin, nav, status, input);
        }
        return false;
    }

    /**
     * Same rule as the two-app version, with RectUtils.totalOverlap over all three windows
     * required to be zero.
     */
    private boolean isThreeAppCoverFullScreen(ScreenLayout layout,Rect origin,WindowInfo s1, WindowInfo s2, WindowInfo s3) {

        int area1 = RectUtils.area(s1.getBounds());
        int area2 = RectUtils.area(s2.getBounds());
        int area3 = RectUtils.area(s3.getBounds());

        int a4 = RectUtils.totalOverlap(s1.getBounds(), s2.getBounds(), s3.getBounds());

        if (a4 == 0) {
            Rect nav = null;
            Rect status = null;
            Rect input = null;
            if (layout.getNavigationBar().isEnabled()) {
                nav = layout.getNavigationBar().getBounds();
            }
            if (layout.getStatusBar().isEnabled()) {
                status = layout.getStatusBar().getBounds();
            }
            if (layout.getInput().isEnabled()) {
                input = layout.getInput().getBounds();
            }

            if (layout.hasDivider()) {
                CrashLogger.logAssert(TAG,"input to null");
                input = null;
            } else if (orientation != 1) {
                CrashLogger.logAssert(TAG,"input to null");
                input = null;
            }
            return isCoverFullScreen(s1.getBounds(), s2.getBounds(), s3.getBounds(), origin, nav, status, input);
        }
        return false;
    }

    /**
     * The axis with the larger center offset decides, and a tie goes to the vertical axis. The
     * result is 0 for left or top and 1 for right or bottom, with an equal center counting as 1.
     * Example: screen center x 540 and dest center x 270 with equal y gives 0.
     */
    private int getDirection(Rect src, Rect dest) {

        int diffCenterX =  dest.centerX() - src.centerX();
        int diffCenterY =  dest.centerY() - src.centerY();

        int absDiffCenterX = Math.abs(diffCenterX);
        int absDiffCenterY = Math.abs(diffCenterY);

        boolean vertical = (absDiffCenterX > absDiffCenterY);

        // 0: left or top, 1: right or bottom
        if(vertical) {
            return (diffCenterX >= 0) ? 1 : 0;
        } else {
            return (diffCenterY >= 0) ? 1 : 0;
        }
    }

    private void findMultiApp(Rect origin, LayoutState layoutState, WindowInfo node) {

        ScreenLayout layout = layoutState.getLayout();

        // With a divider, the top visible apps are paired across it. Without one, the apps must
        // tile the screen together with the bars, and a thin virtual divider is made between them.
        if (layout.hasDivider()) {

            CrashLogger.logAssert(TAG, "find MultiApp has divider ");


            collectVisibleAppNodes(false, node, multiAppBuffer);

            // A previous layout with one app and one popup that now reappear as two
            // non-overlapping full-screen windows is treated as a split. The stale popup is
            // removed from compositionInfo so it is not restored later.
            if(this.compositionInfo.countActiveApplications() == 1 && this.compositionInfo.customPopupCount() == 1) {
                if (multiAppBuffer.size() == 2) {
                    WindowInfo s1 = multiAppBuffer.get(0);
                    WindowInfo s2 = multiAppBuffer.get(1);
                    if (isTwoAppCoverFullScreen(layout, origin, s1, s2)) {

                        String before = this.compositionInfo.getApplication(0).getPackageName();
                        String pop = this.compositionInfo.getCustomPopup(0).getPackageName();
                        if( before.equals(s1.getPackage()) && pop.equals(s2.getPackage())
                                ||  before.equals(s2.getPackage()) && pop.equals(s1.getPackage())) {
                            this.compositionInfo.removeCustomPopup(0);
                        }
                    }
                }
            }

            // When the candidates cover at most 80% of the screen, the list is rebuilt without
            // nodes that were custom popups in the previous layout.
            boolean allowTransition = isUnionAreaSmall(multiAppBuffer, origin);
            collectVisibleAppNodes(allowTransition, node, multiAppBuffer);

            if (multiAppBuffer.isFull()) {
                if (multiAppBuffer.size() >= 3) {
                    WindowInfo s1 = multiAppBuffer.get(0);
                    WindowInfo s2 = multiAppBuffer.get(1);
                    WindowInfo s3 = multiAppBuffer.get(2);
                    // Three windows are handled when s1 and s3 each tile the screen with s2. Each
                    // window is then placed left/top or right/bottom of the screen center.
                    if (isTwoAppCoverFullScreen(layout, origin, s1, s2) && isTwoAppCoverFullScreen(layout, origin, s3, s2)) {

                        WindowInfo main;
                        WindowInfo sub1;
                        WindowInfo sub2;
                        int sub1Dir;

                        List<WindowInfo> leftOrA1 = new ArrayList<>();
                        List<WindowInfo> rightOrA2 = new ArrayList<>();

                        int s1Dir = getDirection(origin, s1.getBounds());
                        if(s1Dir == 0) {
                            leftOrA1.add(s1);

                        } else {
                            rightOrA2.add(s1);
                        }

                        int s2Dir = getDirection(origin, s2.getBounds());
                        if(s2Dir == 0) {
                            leftOrA1.add(s2);

                        } else {
                            rightOrA2.add(s2);
                        }

                        int s3Dir = getDirection(origin, s3.getBounds());
                        if(s3Dir == 0) {
                            leftOrA1.add(s3);

                        } else {
                            rightOrA2.add(s3);
                        }

                        // The side holding two windows yields main and sub1, and the lone window
                        // on the other side is sub2.
                        if(leftOrA1.size() == 2) {
                            main = leftOrA1.get(0);
                            sub1 = leftOrA1.get(1);
                            sub2 = rightOrA2.get(0);
                            sub1Dir = 0;
                        } else {
                            main = rightOrA2.get(0);
                            sub1 = rightOrA2.get(1);
                            sub2 = leftOrA1.get(0);
                            sub1Dir = 1;
                        }

                        // main must end up the "android" window of the pair when there is one;
                        // otherwise the two are swapped and the first of the pair becomes sub1.
                        if(!"android".equals(sub1.getPackage())) {
                            WindowInfo temp = main;
                            main = sub1;
                            sub1 = temp;
                        }

                        // When the pair was on the right or bottom side, main and sub2 trade
                        // places, so application 0 is always the left/top window and application 1
                        // the right/bottom one.
                        if(sub1Dir != 0) {
                            WindowInfo temp = sub2;
                            sub2 = main;
                            main = temp;
                        }
                        // sub1 is dropped, leaving one window on each side of the divider.
                        sub1.markRemoved();

                        layout.setApplicationFrom(0, main);
                        layout.setApplicationFrom(1, sub2);

                        main.setHidden(true);
                        sub2.setHidden(true);

                        return;

                    }

                }

                //2 app
                WindowInfo s1 = multiAppBuffer.get(0);
                WindowInfo s2 = multiAppBuffer.get(1);

                // Two candidates that overlap by more than 80% are not accepted as a split, and
                // the analysis is marked invalid.
                if (areOverlappedTooMuch( s1.getBounds(), s2.getBounds())) {
                    layoutState.setStatus(false, LayoutState.ReasonCode.INVALID_MULTI_APP);
                    return;
                } else {
                    layout.setApplicationFrom(0, s1);
                    layout.setApplicationFrom(1, s2);
                    s1.setHidden(true);
                    s2.setHidden(true);
                }
            }
        } else {
            CrashLogger.logAssert(TAG,"find MultiApp no divider ");

            // Without a divider the popup filter is not applied, and the two or three most recent
            // visible apps are taken as they stand.
            collectVisibleAppNodes(false, node, multiAppBuffer);

            if (multiAppBuffer.isFull()) {
                WindowInfo s1 = multiAppBuffer.get(0);
                WindowInfo s2 = multiAppBuffer.get(1);
                WindowInfo s3 = multiAppBuffer.get(2);
                // s3 is null when only two candidates exist; the size check before the cover test
                // keeps it from being used.
                if (multiAppBuffer.size() >= 3 && isThreeAppCoverFullScreen(layout, origin, s1, s2, s3)) {
                    //3app case
                    CrashLogger.logAssert(TAG,"findMultiApp : 3 APP ");
                    layout.setApplicationFrom(0, s1);
                    layout.setApplicationFrom(1, s2);
                    layout.setApplicationFrom(2, s3);

                    s1.setHidden(true);
                    s2.setHidden(true);
                    s3.setHidden(true);

                    CrashLogger.logFatal(TAG,"findMultiApp : 3 APP -> make virtual divider");
                    // The divider is a 6 px strip centered in the horizontal gap between s1 and
                    // s2. Example: s1 right at 540 and s2 left at 545 give center 542 and a strip
                    // from 539 to 545.
                    int centerStr;
                    if (s1.getBounds().left < s2.getBounds().left) {
                        centerStr = (s1.getBounds().right + s2.getBounds().left) / 2;
                    } else {
                        centerStr = (s1.getBounds().left + s2.getBounds().right) / 2;
                    }
                    int dLeft = centerStr - 3;
                    int dRight = centerStr + 3;
                    int dTop = origin.top;
                    int dBottom = origin.bottom;

                    Rect temp = new Rect(dLeft, dTop, dRight, dBottom);
                    temp.intersect(origin);
                    // A real node covering the strip is preferred over the synthetic "oncar"
                    // divider.
                    if (!checkUnCheckedDividerIsExist(node, temp, layout)) {
                        layout.setDivider(true, temp, "oncar");
                    }

                    CrashLogger.logVerbose(TAG,"findMultiApp : MULTIPLE APP -> divider "+temp);

                    return;
                } else {
                    if(isTwoAppCoverFullScreen(layout, origin, s1, s2)) {
                        layout.setApplicationFrom(0, s1);
                        layout.setApplicationFrom(1, s2);

                        s1.setHidden(true);
                        s2.setHidden(true);

                        int centerStr;

                        int dLeft = 0;
                        int dRight = 0;
                        int dTop = 0;
                        int dBottom = 0;

                        CrashLogger.logFatal(TAG,"findMultiApp : 2 APP -> make virtual divider");

                        // Orientation 2 always gives a vertical strip. Orientation 1 gives a
                        // vertical strip when the left edges differ, else a horizontal one.
                        // Example: s1 [0,0,1080,1160] above s2 [0,1180,1080,2340] gives center
                        // 1170 and a strip from y 1167 to 1173.
                        if(orientation == 2){
                            if (s1.getBounds().left < s2.getBounds().left) {
                                centerStr = (s1.getBounds().right + s2.getBounds().left) / 2;
                            } else {
                                centerStr = (s1.getBounds().left + s2.getBounds().right) / 2;
                            }
                            dLeft = centerStr - 3;
                            dRight = centerStr + 3;
                            dTop = origin.top;
                            dBottom = origin.bottom;
                        } else if(orientation == 1){
                            if (s1.getBounds().left != s2.getBounds().left) {
                                if (s1.getBounds().left < s2.getBounds().left) {
                                    centerStr = (s1.getBounds().right + s2.getBounds().left) / 2;
                                } else {
                                    centerStr = (s1.getBounds().left + s2.getBounds().right) / 2;
                                }
                                dLeft = centerStr - 3;
                                dRight = centerStr + 3;
                                dTop = origin.top;
                                dBottom = origin.bottom;
                            } else {
                                if (s1.getBounds().top < s2.getBounds().top) {
                                    centerStr = (s2.getBounds().top + s1.getBounds().bottom) / 2;
                                } else {
                                    centerStr = (s1.getBounds().top + s2.getBounds().bottom) / 2;
                                }
                                dLeft = origin.left;
                                dRight = origin.right;
                                dTop = centerStr - 3;
                                dBottom = centerStr + 3;
                            }
                        }

                        Rect temp = new Rect(dLeft, dTop, dRight, dBottom);
                        temp.intersect(origin);
                        if (!checkUnCheckedDividerIsExist(node, temp, layout)) {
                            layout.setDivider(true, temp, "oncar");

                        }
                        CrashLogger.logVerbose(TAG,"findMultiApp : MULTIPLE APP -> divider "+temp);
                        return;

                    } else {
                        // Windows that were the previous pair but now fail the cover test are
                        // rejected only if they overlap too much. Otherwise no applications are
                        // set here.
                        if (isSameAppsAsBefore(s1, s2)) {
                            CrashLogger.logTrace(TAG, "findMultiApp : SAME as before multiAPPS!!!!!!!!");
                            if (areOverlappedTooMuch(s1.getBounds(), s2.getBounds())) {
                                CrashLogger.logTrace(TAG, "findMultiApp : TOO MUCH OVERLAPPED AREA 2");
                                layoutState.setStatus(false, LayoutState.ReasonCode.INVALID_MULTI_APP);
                                return;
                            }
                        }

                        // A near full-screen systemui over an app that still covers more than 40%
                        // of the screen is taken as the recent-apps transition, and that app is
                        // removed.
                        if("com.android.systemui".equals(s1.getPackage()) && isAlmostSameRect(s1.getBounds(),origin)) {
                            Log.e(TAG,"findMultiApp : check Recent APP UI ");
                            if(isHalfOverlapping(s2.getBounds(),origin)) {
                                Log.e(TAG,"findMultiApp : check Recent APP UI -> TRANSITION????");
                                s2.markRemoved();//Transition by Recent APP SHOW!!
                            }

                        }
                    }
                }

            }
        }

    }

    /**
     * Scans from rootNode for a node whose bounds cover at least 64% of the strip; the first one
     * found becomes the divider and is hidden. Example: a 6x1080 strip (6480) needs 4147.2, and a
     * 20 px-wide divider over it covers 6480.
     */
    private boolean checkUnCheckedDividerIsExist(WindowInfo rootNode, Rect divider, ScreenLayout layout) {
        double dividerArea = divider.width()*divider.height();

        for (WindowInfo curNode = rootNode; curNode != null; curNode = curNode.nextVisible()) {

            Rect rect = curNode.getBounds();
            int intersectArea = RectUtils.intersectionArea(rect, divider);

            String info = "rect:"+rect+"\tdivider *"+0.64+"  "+(0.64 * dividerArea)
                    +"  intersect Area :"+intersectArea+"  dividerArea:"+dividerArea;
            CrashLogger.logAssert(TAG,"checkUnCheckedDividerIsExist : " + info);
            if (intersectArea >= 0.64 * dividerArea) {
                //Check Condition : intersection area >= divider area * 0.64
                CrashLogger.logTrace(TAG,"checkUnCheckedDividerIsExist : find divider!!  -> "+curNode.toShortString());
                layout.setDivider(true,rect,curNode.getPackage());
                curNode.setHidden(true);
                return true;
            }
        }

        return false;
    }

    /**
     * Walks every node with getNext and keeps active applications without a node type, also
     * skipping previous popups when withScratch is set. The buffer receives the last three in
     * reverse chain order: with A, B, C, D it holds D, C, B. Fewer than two leaves it empty.
     */
    private void collectVisibleAppNodes(boolean withScratch, WindowInfo rootNode, NodeBuffer selected) {
        selected.clear();

        WindowInfo curNode = rootNode;
        int numScratch = 0;
        while (curNode != null) {
            if (!curNode.isActive()) {
                if (curNode.getId() == dividerDepth && !DeviceUtil.isLgeAndroid11() && !DeviceUtil.isSamsungAndroid11())  {
                    // apps found before the divider are dropped
                    numScratch = 0;
                }
                curNode = curNode.getNext();
                continue;
            }

            // The popup filter is evaluated only when withScratch is true; with false every
            // untyped active application is collected.
            if(curNode.isApplication() && !hasNodeType(curNode) && (!withScratch || !isCustomPopupInBeforeLayout(curNode))) {
                selectedNodes[numScratch++] = curNode;
            }
            curNode = curNode.getNext();
        }

        if (numScratch >= 2) {
            selected.add(selectedNodes[numScratch - 1]);
            selected.add(selectedNodes[numScratch - 2]);
            if (numScratch >= 3) {
                selected.add(selectedNodes[numScratch - 3]);
            }
        }
    }



    /**
     * Returns true for an empty buffer, or when the bounding union of the candidates covers at
     * most 80% of the screen. Example: a union of 1080x1800 on 1080x2340 gives 0.77, which is
     * true.
     */
    private boolean isUnionAreaSmall(NodeBuffer selected, Rect screenBounds) {

        int count = selected.size();
        WindowInfo[] nodes = selected.nodes;
        if (count == 0) {
            CrashLogger.logAssert(TAG,"count == 0 return true");
            return true;
        }

        Rect unionRect = new Rect();
        for (int i = 0; i < count; i++) {
            unionRect.union(nodes[i].getBounds());
        }
        int screenArea = screenBounds.width()*screenBounds.height();
        int unionArea = unionRect.width()*unionRect.height();

        CrashLogger.logAssert(TAG,"screenArea : "+screenArea+"\t unionArea:"+unionArea);
        double coverage = (double)unionArea / screenArea;
        CrashLogger.logAssert(TAG,"area percent : "+coverage);
        return !(coverage > 0.8);

    }

    /**
     * True when the previous layout had several apps and its first two packages equal those of s1
     * and s2 in either order.
     */
    private boolean isSameAppsAsBefore(WindowInfo s1, WindowInfo s2) {
        if (this.compositionInfo == null) {
            return false;
        } else{
            if(!this.compositionInfo.hasMultipleApps()) {
                return false;
            } else {
                final String app0 = this.compositionInfo.getApplication(0).getPackageName();
                final String app1 = this.compositionInfo.getApplication(1).getPackageName();
                final String tp0 = s1.getPackage();
                final String tp1 = s2.getPackage();

                if(app0.equals(tp0) && app1.equals(tp1)) {
                    return true;
                } else if(app0.equals(tp1) && app1.equals(tp0)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * A node qualifies when no visible node follows it, or only a single non-application node
     * does; typed nodes are skipped. Visible A(app), C(non-app), D(non-app) therefore returns
     * null.
     */
    private WindowInfo findLastAppNode(WindowInfo node) {
        node = findFirstVisible(node);
        while (node != null) {
            if (node.isApplication()) {
                if (hasNodeType(node)) {
                    node = node.nextVisible();
                    continue;
                }

                WindowInfo next = node.nextVisible();
                if (next == null || !next.isApplication() && next.nextVisible() == null) {
                    return node;
                }
            }
            node = node.nextVisible();
        }
        return null;
    }

    /**
     * Returns true after setting the reason code. A null package on a non-input node gives
     * NULL_PKG, a window largely off screen gives TOO_LARGE_AREA_OUT_OF_SCREEN, and a second PIP
     * anywhere in the chain gives MULTIPLE_PIP.
     */
    private boolean checkInvalidNodes(WindowInfo node, LayoutState layoutState, Rect originBounds) {
        for (WindowInfo cur = findFirstVisible(node); null != cur; cur = cur.nextVisible()) {
            if (cur.getPackage() == null && !cur.isInputMethod()) {
                layoutState.setStatus(false, LayoutState.ReasonCode.NULL_PKG);
                return true;
            }
        }

        if (isPipCoveringScreen(originBounds, node)) {//전체 root 기반으로 검사.
            layoutState.setStatus(false, LayoutState.ReasonCode.TOO_LARGE_AREA_OUT_OF_SCREEN);
            return true;
        }

        int cnt_pip = 0;
        // Counts PIPs over the whole chain, inactive nodes included, and stops at the second one.
        for (WindowInfo cur = node; cur != null; cur = cur.getNext()) {//전체 root 기반으로 검사.
            if (cur.isPipApplication()) {
                cnt_pip++;
            }
            if (cnt_pip > 1) {
                layoutState.setStatus(false, LayoutState.ReasonCode.MULTIPLE_PIP);
                return true;
            }
        }


        return false;
    }

    /**
     * Applies to every node in the chain, active or not. Applications and input methods under 2 px
     * and unknown nodes under 5 px are removed, as is any node that misses the screen.
     * Applications that do touch the screen must be at least 10 px in both directions.
     */
    private void removeTinyNodes(WindowInfo node, LayoutState layoutState, Rect originBounds) {
        for (WindowInfo cur = node; cur != null; cur = cur.getNext()) {//전체 root 기반으로 검사.
            if (cur.isApplication()) {
                Rect bounds = cur.getBounds();
                if (bounds.width() < 2 || bounds.height() < 2) {
                    cur.markRemoved();
                }
            } else if (cur.isInputMethod()) {
                Rect bounds = cur.getBounds();
                if (bounds.width() < 2 || bounds.height() < 2) {
                    cur.markRemoved();
                }
            } else if (cur.isUnknown()) {
                Rect bounds = cur.getBounds();
                if (bounds.width() < 5 || bounds.height() < 5) {
                    cur.markRemoved();
                }
            }
            if(!cur.getBounds().intersect(originBounds)) {
                cur.markRemoved();
            } else if(cur.isApplication()) {
                Rect bounds = cur.getBounds();
                if (bounds.width() < 10 || bounds.height() < 10) {
                    cur.markRemoved();
                }
            }
        }
    }

    /**
     * The first test flags the snapshot when active windows have more area outside the screen than
     * inside and the inside covers under 90% of it. The second flags any application over 30% of
     * the screen area with less than 80% of itself on screen.
     */
    private boolean isPipCoveringScreen(Rect rect, WindowInfo rootNode) {
        int count = rootNode.collectActive(nodeBuffer);
        float bgArea = RectUtils.area(rect);
        if(count > 0) {
            for(int i = 0, cntIdx = 0 ; i < count; ++i) {
                scratchRects[cntIdx++] = nodeBuffer[i].getBounds();
            }
            RectUtils.computeOverlapAreas(coverCounts, rect, scratchRects, count, scratchRect);

            if(coverCounts[1] > coverCounts[0] && coverCounts[0] < 0.9 * bgArea) {
                return true;
            }
        }

        for (WindowInfo cur = rootNode; cur != null; cur = cur.getNext()) {
            if(cur.isApplication()) {
                scratchRect.set(cur.getBounds());
                float appArea = RectUtils.area(scratchRect);
                if(appArea / bgArea > 0.3f) {
                    // Rect.intersect leaves the rect unchanged when there is no overlap, so a
                    // fully off-screen app keeps a ratio of 1 and does not trigger this test.
                    scratchRect.intersect(rect);

                    float interArea = RectUtils.area(scratchRect);
                    CrashLogger.logAssert(TAG,"inArea:"+interArea+"  screenArea:"+bgArea);
                    // Example: on a 1080x2340 screen, a same-size app shifted right by 540 has
                    // 1,263,600 on screen, a ratio of 0.5, and is flagged.
                    if(interArea / appArea < 0.8f && interArea < 0.9 * bgArea) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isSystemUiFullWidth(WindowInfo node, Size scrSize) {
        // The status bar is a system node at the top owned by systemui that is wide, flat and
        // nearly as wide as the screen.
        if (node.isSystem() && node.isAtTop() && isWidthAboveScreen(node, scrSize) && node.getPackage().equals("com.android.systemui")) {
            return true;
        }
        return false;
    }

    private boolean isWidthAboveScreen(WindowInfo node, Size scrSize) {
        Rect rect = node.getBounds();
        try {
            int nodeWidth = Math.abs(rect.width());
            int nodeHeight = Math.abs(rect.height());
            // The width must be at least 3.5 times the height. Example: 1080x300 gives 360, which
            // passes; 1080x320 gives 337, which fails. A zero height throws, is caught, and gives
            // false.
            if (nodeWidth * 100 / nodeHeight < 350) {
                return false;
            }

            // Besides the shape test, the node must be wider than 95% of the screen: on a 1080 px
            // screen that means more than 1026.
            double nodeWid = nodeWidth;
            if ((0.95D * scrSize.getWidth()) < nodeWid) {
                return true;
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ratio is the node's width over its height times 100, truncated. Near-square screens
     * (width/height in [0.75, 1.4)) need a full-width bar more than 14 times (orientation 2) or 11
     * times as wide as high. Other screens need a full-height side bar in orientation 2 or a
     * full-width bottom bar in orientation 1.
     */
    private boolean isNodeMatchingScreenRatio(WindowInfo node, Rect origin, int ori) {

        if(node.isFloating()) {
            return false;
        }

        if(RectUtils.intersectionArea(origin, node.getBounds()) == 0) {
            return false;
        }

        Rect rect = node.getBounds();
        int nodeWidth = Math.abs(rect.width());
        int nodeHeight = Math.abs(rect.height());

        double screenRatio = (double)origin.width() / (double)origin.height();
        CrashLogger.logFatal(TAG, "info:"+rect.toString()+"\n"+origin.toString());
        double nodeRatio = (double)nodeWidth / (double)nodeHeight;

        CrashLogger.logTrace(TAG, "screenRatio:"+screenRatio+"  nodeRatio:"+nodeRatio);

        int ratio = (int)(nodeRatio * 100);

        CrashLogger.logAssert(TAG, node+ "\tori:"+ori+"    ratio:"+ratio);

        if(screenRatio < 1.4 && screenRatio >= 0.75) {
            if(ori == 2) {
                if( rect.width() == origin.width() && ratio > 1400) {
                    return true;
                }else {
                    return false;
                }
            } else {
                if( rect.width() == origin.width() && ratio > 1100) {
                    return true;
                }else {
                    return false;
                }
            }
        } else {
            if(ori == 2) {
                // Example: a 132x1080 landscape bar gives ratio 12, under 30, and passes if it
                // spans the full height.
                if( ratio < 30 && nodeHeight == origin.height() && rect.top == 0 && rect.bottom == origin.height()) {
                    return true;
                }else {
                    return false;
                }

            } else if(ori == 1) {
                // Example: a 1080x132 portrait bar gives 818, over 490, and passes if it is full
                // width at the bottom edge.
                if( ratio > 490 && nodeWidth == origin.width() && rect.left == 0 && rect.bottom == origin.height()) {
                    return true;
                }else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Test records check against the fixed launcher set; real records check against the launcher
     * package carried by the record.
     */
    private boolean isHomePackage(AccessibilityRecord record, String pkg) {
        if (record.isTest()) {
            return launcherPackageSet.contains(pkg);
        } else {
            return contextPackage.equals(pkg);
        }
    }

    /**
     * Pops from the end of the visible chain. Each earlier type-1 node with the same package as
     * the current keeper is removed and tagged UNKNOWN, unless it has a layer type. systemui is
     * exempt. Example: A(X), B(X), C(Y) keeps C and B and removes A.
     */
    private void removeDuplicateAppNodes(WindowInfo node) {
        Stack<WindowInfo> stack = buildNodeStack(node);
        if (stack.empty()) {
            return;
        }
        WindowInfo mainNode = stack.pop();
        WindowInfo sNode;

        while (!stack.empty()) {
            sNode = stack.pop();

            int mainNodeType = mainNode.getType();
            int sNodeType = sNode.getType();

            CrashLogger.logAssert(TAG,"mainNode: " + mainNode.getPackage() + "typeCheck:" + (mainNodeType == sNodeType));


            // After a removal mainNode stays the same, so a longer run of same-package type-1
            // nodes collapses to its last member.
            if(mainNodeType == sNodeType && mainNodeType == 1
                    && (mainNode.getPackage().equals(sNode.getPackage())) && !mainNode.getPackage().equals("com.android.systemui")) {
                CrashLogger.logTrace(TAG, "skip the sNode" + sNode.toShortString());

                if(!hasLayerType(sNode)) {
                    setNodeType(sNode, ScreenLayout.ComponentType.UNKNOWN);
                }

                sNode.markRemoved();

            } else {
                mainNode = sNode;
            }
        }
    }

    /**
     * Pushes in visible order starting at node, so pops return the last visible node first; a null
     * start gives an empty stack.
     */
    private Stack<WindowInfo> buildNodeStack(WindowInfo node) {
        Stack<WindowInfo> stack = new Stack<>();
        while (node != null) {
            stack.add(node);
            node = node.nextVisible();
        }
        return stack;
    }

    private static class PopupCache {
        private SparseArray<com.dornero.uvs.core.analyzer.WindowInfo> entries = new SparseArray<>();

        public boolean contains(int state) {
            return (entries.get(state) != null);
        }

        /**
         * Stores a copy, so later changes to the source component do not reach the cache. get
         * hands back that stored copy, so changes made to it, such as setClassName, persist for
         * later lookups.
         */
        public void put(int state, com.dornero.uvs.core.analyzer.WindowInfo value) {
            com.dornero.uvs.core.analyzer.WindowInfo copied = new com.dornero.uvs.core.analyzer.WindowInfo(value.getType());
            copied.copyFrom(value);
            this.entries.put(state, copied);
        }

        public com.dornero.uvs.core.analyzer.WindowInfo get(int state) {
            return entries.get(state);
        }
    }

    /**
     * Fixed three-slot list filled only by collectVisibleAppNodes, which adds two or three nodes
     * after clear. A fourth add would run past the array.
     */
    private static class NodeBuffer {
        WindowInfo[] nodes = new WindowInfo[3];
        int count = 0;

        public void clear() {
            for(int i = 0 ; i < nodes.length ; ++i) {
                nodes[i] = null;
            }
            count = 0;
        }

        public void add(WindowInfo info) {
            nodes[count++] = info;
        }

        /**
         * Means at least two nodes, the least findMultiApp needs to form a pair, not that all
         * three slots are used.
         */
        public boolean isFull() {
            return count >= 2;
        }

        public int size() {
            return count;
        }

        public WindowInfo get(int i) {
            return nodes[i];
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("aa=[ ");
            for(int i = 0 ; i < count ; ++i) {
                builder.append(nodes[i]);
                builder.append(" ");
            }
            builder.append("]");
            return builder.toString();
        }
    }
}
