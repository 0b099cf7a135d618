/*
 * Models the windows on one screen: fixed components for the status bar, navigation bar, divider,
 * input and picture-in-picture, three application slots, and a growing list of custom popups.
 * Every component created is also appended to allComponents in creation order, and copyFrom,
 * findComponent and hasComponentOfType walk that list. Components are filled from predictions,
 * accessibility windows or other layouts. updateForNode then orders the two application slots
 * left-to-right or top-to-bottom, resizes the applications to fill the screen and sorts the popups
 * by layer.
 */
package com.dornero.uvs.core.analyzer;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.dornero.uvs.core.accessibility.DisplayLayout;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.testitem.TestItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScreenLayout {
    private static final Object sPoolLock = new Object();
    private static ScreenLayout sPool;
    private static int sPoolSize = 0;

    /**
     * Orders windows by descending layer. For layers 5 and 2 the difference 3 is positive, so 5
     * sorts first. Equal layers compare as 0, and Collections.sort keeps those in their existing
     * order.
     */
    static class LayerComparator implements Comparator {
        public int compareLayer(WindowInfo w1, WindowInfo w2) {
            int diff = w1.getLayer() - w2.getLayer();
            if (diff == 0) {
                return 0;
            }
            return (diff > 0) ? -1 : 1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareLayer((WindowInfo) o1, (WindowInfo) o2);
        }
    }

    public enum ComponentType {
        UNKNOWN("???", new String[]{"????"}),
        StatusBar("STS", new String[]{"StatusBar", "Status"}),
        NavigationBar("NAV", new String[]{"NavigationBar", "navigation", "navi", "nav"}),
        Divider("DIV", new String[]{"Divider", "div"}),
        Input("INP", new String[]{"input"}),
        Application("APP", new String[]{"app", "application"}),
        PIP("PIP", new String[]{"pip"}),
        CustomPopup("CUS", new String[]{"Custom", "CustomPopup", "popup"});

        private String label;
        private String[] keywords;

        private ComponentType(String label, String[] key) {
            this.label = label;
            this.keywords = key;
        }

        private static final Map<String, ComponentType> keywordMap;

        static {
            // Keywords are stored lower-cased so lookup ignores case. No keyword repeats across
            // types, so no entry is overwritten.
            Map<String, ComponentType> m = new ConcurrentHashMap<>();
            ComponentType[] all = ComponentType.values();
            for (ComponentType ct : all) {
                String[] keywords = ct.keywords;
                for (String keyword : keywords) {
                    m.put(keyword.toLowerCase(), ct);
                }
            }
            keywordMap = Collections.unmodifiableMap(m);
        }

        /**
         * Matches keywords only, not the three-letter labels: "status" or "STATUSBAR" gives
         * StatusBar, while "STS" gives UNKNOWN. A null name throws.
         */
        public static ComponentType fromLabel(String name) {
            ComponentType t = keywordMap.get(name.toLowerCase());
            if (t != null) return t;
            return UNKNOWN;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Reference rectangle that matchesBounds compares with the status bar; it stays null until
     * setBounds is called.
     */
    private Rect bounds;

    private WindowInfo statusBar;
    private WindowInfo navigationBar;
    private WindowInfo divider;
    private WindowInfo input;
    private WindowInfo[] applications;
    private WindowInfo pip;
    private List<WindowInfo> customPopups;

    /**
     * Pops the free-list head and resets its pool links. A pooled instance keeps its old component
     * contents.
     */
    public static ScreenLayout obtain() {
        synchronized (sPoolLock) {
            ScreenLayout m;

            if (sPool != null) {
                m = sPool;
                sPool = sPool.nextInPool;
                sPoolSize--;
                m.nextInPool = null;
                m.recycled = false;
                return m;
            } else {
                return new ScreenLayout();
            }
        }
    }

    public void setMode(SplitMode mode) {
        this.mode = mode;
    }
    private static LayerComparator sComparator = new LayerComparator();
    private ScreenLayout nextInPool;

    private boolean recycled;

    /**
     * Initialised at its declaration so that it already exists when the constructor's
     * initComponents appends to it. Popups removed from customPopups stay in this list.
     */
    private List<WindowInfo> allComponents = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("layout=[ ");

        // Application slot 0, the divider and slots 1 and 2 are printed only when enabled. Input,
        // the bars, pip and every popup are always printed.
        if (applications[0].isEnabled()) {
            sb.append(applications[0]);
            sb.append(" ");
        }

        if (divider.isEnabled()) {
            sb.append("{");
            sb.append(divider.getTypeName());
            sb.append(" ");
            sb.append(divider.getBounds());
            sb.append("} ");
        }

        if (applications[1].isEnabled()) {
            sb.append(applications[1]);
            sb.append(" ");
        }

        if (applications[2].isEnabled()) {
            sb.append(applications[2]);
            sb.append(" ");
        }

        sb.append(input);
        sb.append(" ");
        sb.append(statusBar);
        sb.append(" ");
        sb.append(navigationBar);
        sb.append(" ");
        sb.append(pip);
        sb.append(" ");
        for (int i = 0; i < customPopups.size(); i++) {
            sb.append(customPopups.get(i));
            sb.append(" ");
        }
        sb.append(" ]");
        return sb.toString();
    }

    public enum SplitMode {
        NONE,
        CHOICE_SPLIT_APP;
    }

    public ScreenLayout() {
        initComponents();
    }

    public void setBounds(Rect bound){
        this.bounds = bound;
    }

    /**
     * Returns false when the status bar is disabled or bounds was never set, since
     * Rect.equals(null) is false.
     */
    public boolean matchesBounds(){
        if (!statusBar.isEnabled()) return false;
        if(statusBar.getBounds().equals(bounds)){
            return true;
        }
        return false;
    }

    /**
     * Every component, fixed or popup, is created here, so allComponents stays in step for
     * copyFrom and findComponent.
     */
    private WindowInfo createComponent(ComponentType type) {
        WindowInfo c = new WindowInfo(type);
        allComponents.add(c);
        return c;
    }

    /**
     * Creation order fixes the allComponents indices: status bar, navigation bar, divider, input,
     * pip, then the three applications. copyFrom relies on this order being the same in both
     * layouts.
     */
    private void initComponents() {
        statusBar = createComponent(ComponentType.StatusBar);
        navigationBar = createComponent(ComponentType.NavigationBar);
        divider = createComponent(ComponentType.Divider);
        input = createComponent(ComponentType.Input);
        applications = new WindowInfo[3];
        pip = createComponent(ComponentType.PIP);
        customPopups = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            applications[i] = createComponent(ComponentType.Application);
        }
    }

    /**
     * Copies component contents pairwise by index, then the applications by slot, so other must
     * hold at least as many components as this. Mode is reset to NONE rather than copied.
     */
    protected void copyFrom(ScreenLayout otherInfo) {
        // Index order here is creation order, which sortApplications can leave different from slot
        // order. The second loop therefore rewrites each slot from the same slot of otherInfo.
        // Extra popups in otherInfo are ignored, and customPopups membership is not changed.
        for (int i = 0; i < allComponents.size(); i++) {
            allComponents.get(i).copyFrom(otherInfo.allComponents.get(i));
        }
        for (int i = 0; i < applications.length; i++) {
            applications[i].copyFrom(otherInfo.applications[i]);
        }
        mode = SplitMode.NONE;
        // Copied so that addApplication continues from the next slot otherInfo had reached.
        appCounter = otherInfo.appCounter;
    }

    private SplitMode mode = SplitMode.NONE;

    public WindowInfo getStatusBar() {
        return statusBar;
    }

    public WindowInfo getNavigationBar() {
        return navigationBar;
    }

    public WindowInfo getInput() {
        return input;
    }

    public WindowInfo getApplication(int index) {
        return applications[index];
    }

    public WindowInfo[] getApplications() {
        return applications;
    }

    public WindowInfo getPip() {
        return pip;
    }

    public WindowInfo getDivider() {
        return divider;
    }

    public WindowInfo getCustomPopup(int index) {
        return customPopups.get(index);
    }

    public List<WindowInfo> getCustomPopups() {
        return customPopups;
    }

    /**
     * Copies the three slots by position, then the divider.
     */
    public void copyApplicationsFrom(ScreenLayout other) {
        for (int i = 0; i < applications.length; i++) {
            applications[i].copyFrom(other.applications[i]);
        }
        divider.copyFrom(other.divider);
    }
    public void copyStatusBarFrom(ScreenLayout other) {
        statusBar.copyFrom(other.statusBar);
    }
    public int countActiveApplications() {
        int c = 0;
        for (int i = 0; i < applications.length; i++) {
            if (applications[i].isEnabled()) {
                c++;
            }
        }
        return c;
    }

    public boolean hasMultipleApps() {
        return countActiveApplications() > 1;
    }

    public boolean hasCustomPopups() {
        return customPopupCount() > 0;
    }

    public int customPopupCount() {
        return customPopups.size();
    }

    /**
     * Popups are matched by package name only. Each popup of other whose package is absent here is
     * copied into a new component. popupMap is not updated while adding, so two popups of other
     * with the same new package are both added. Example: this holds packages a and b, other holds
     * b and c, so only c is added and 1 is returned.
     */
    public int mergeCustomPopups(ScreenLayout other) {
        int added = 0;

        Map<String, WindowInfo> popupMap = new HashMap<>();
        {
            for (WindowInfo i : customPopups) {
                String pkg = i.getPackageName();
                popupMap.put(pkg, i);
            }

            for (WindowInfo i : other.customPopups) {
                String pkg = i.getPackageName();

                if (!popupMap.containsKey(pkg)) {
                    WindowInfo c = createComponent(ComponentType.CustomPopup);
                    c.markBefore();
                    c.copyFrom(i);
                    customPopups.add(c);

                    added++;
                }
            }
        }
        return added;
    }

    /**
     * An enabled pip here always wins; other's pip is copied only into a disabled one.
     */
    public void copyPipFrom(ScreenLayout other) {
        WindowInfo newPip = other.getPip();
        if (pip.isEnabled()) {
            // skip
        } else {
            pip.copyFrom(newPip);
        }
    }


    /**
     * The new component holds a copy of src's contents; src itself is not stored.
     */
    public WindowInfo addCustomPopupComponent(WindowInfo src) {
        WindowInfo n = createComponent(ComponentType.CustomPopup);
        n.copyFrom(src);
        customPopups.add(n);
        return n;
    }

    public WindowInfo setApplicationComponent(int index, WindowInfo src) {
        WindowInfo c = applications[index];
        c.copyFrom(src);
        return c;
    }
    /**
     * Next slot for addApplication. It starts at 0 and is raised only there or set by copyFrom.
     */
    private int appCounter = 0;

     /**
      * Fills slot index in place and enables it; index must be 0, 1 or 2.
      */
     public WindowInfo setApplication(int index, String activity, String process, Rect bounds, int priority,
                                      int layer) {
        WindowInfo applicationWindow = applications[index];
        applicationWindow.setPackageName(activity);
        applicationWindow.setProcessName(process);
        applicationWindow.setPriority(priority);
        applicationWindow.setLayer(layer);
        applyComponent(applicationWindow, true, bounds);
        return applicationWindow;
    }

    /**
     * The window's package becomes the package name, its activity the process name, its type the
     * priority and its id the state, and the slot is then enabled.
     */
    public WindowInfo setApplicationFrom(int index, com.dornero.uvs.core.accessibility.WindowInfo disappWindow) {
        WindowInfo c = applications[index];
        c.setPackageName(disappWindow.getPackage());
        c.setProcessName(disappWindow.getActivity());
        c.setPriority(disappWindow.getType());
        c.setLayer(disappWindow.getLayer());
        c.setState(disappWindow.getId());
        applyComponent(c, true, disappWindow.getBounds());
        return c;
    }

    /**
     * Takes slots 0, 1 and 2 in turn with priority -1. A fourth call on the same layout indexes
     * past the array and throws.
     */
    public WindowInfo addApplication(String activity, String process, Rect bounds, int layer) {
        return setApplication(appCounter++, activity, process, bounds, -1, layer);
    }

    /**
     * Each popup-adding method creates a new component, which also appends it to allComponents,
     * and adds it at the end of customPopups. The list is in layer order only after
     * sortCustomPopups runs.
     */
    public WindowInfo addCustomPopup(com.dornero.uvs.core.accessibility.WindowInfo disappWindows) {
        WindowInfo p = createComponent(ComponentType.CustomPopup);
        p.setPackageName(disappWindows.getPackage());
        p.setPriority(disappWindows.getType());
        p.setLayer(disappWindows.getLayer());
        p.setState(disappWindows.getId());
        applyComponent(p, true, disappWindows.getBounds());
        customPopups.add(p);
        return p;
    }

    public WindowInfo addCustomPopupFull(boolean enabled, Rect bound, String activity, int priority, int layer, int state) {
        WindowInfo p = createComponent(ComponentType.CustomPopup);
        p.setPackageName(activity);
        p.setPriority(priority);
        p.setLayer(layer);
        p.setState(state);
        applyComponent(p, enabled, bound);
        customPopups.add(p);
        return p;
    }

    /**
     * Priority, layer and state are not set here.
     */
    public WindowInfo addCustomPopupSimple(boolean enabled, Rect bound, String activity) {
        WindowInfo p = createComponent(ComponentType.CustomPopup);
        p.setPackageName(activity);
        applyComponent(p, enabled, bound);
        customPopups.add(p);
        return p;
    }

    /**
     * Removes the popup from customPopups only; it stays in allComponents, so findComponent can
     * still return it.
     */
    public void removeCustomPopup(int index) {
        customPopups.remove(index);
    }

    public int removeCustomPopups(String pkg) {
        int removed = 0;

        if (customPopups.size() > 0) {
            // Walks backwards so that removing index i does not shift the popups not yet checked.
            // A popup with a null package name throws here.
            for (int i = customPopups.size() - 1; i >= 0; i--) {
                WindowInfo ci = customPopups.get(i);
                if (ci.getPackageName().equals(pkg)) {
                    customPopups.remove(i);
                    removed++;
                }
            }
        }

        return removed;
    }

    private void applyComponent(WindowInfo window, boolean enabled, Rect bounds) {
        window.setEnabled(enabled);
        window.setBounds(bounds);
    }

    public WindowInfo setStatusBar(boolean enabled, Rect bounds) {
        applyComponent(statusBar, enabled, bounds);
        return statusBar;
    }

    public WindowInfo setNavigationBar(boolean enabled, Rect bounds) {
        applyComponent(navigationBar, enabled, bounds);
        return navigationBar;
    }

    public WindowInfo setInput(boolean enabled, Rect bounds) {
        applyComponent(input, enabled, bounds);
        return input;
    }

    public WindowInfo setDivider(boolean enabled, Rect bounds, String name) {
        applyComponent(divider, enabled, bounds);
        divider.setPackageName(name);
        return divider;
    }

    public WindowInfo setPip(boolean enabled, String name, Rect bounds) {
        applyComponent(pip, enabled, bounds);
        pip.setPackageName(name);
        return pip;
    }

    public boolean hasNavigationBar() {
        return navigationBar.isEnabled();
    }

    public boolean hasInput() {
        return input.isEnabled();
    }

    public boolean hasDivider(){
        return divider.isEnabled();
    }
    /**
     * Exactly two active applications throws. Otherwise, if slot 0 is enabled, its window moves
     * into a new enabled popup with the same bounds, package, priority, layer and state, and the
     * slot is disabled. With slot 0 disabled, nothing changes.
     */
    public void switchToCustom() {
        {
            int activeApps = countActiveApplications();
            if (activeApps == 2) {
                throw new RuntimeException("multiApp Can't change to Custom  -- cur state: " + this.toString());
            }
        }

        if (applications[0].isEnabled()) {
            WindowInfo src = applications[0];

            addCustomPopupFull(true, src.getBounds(), src.getPackageName(),
                    src.getPriority(), src.getLayer(), src.getState());
            src.setEnabled(false);
        }
    }

    /**
     * Returns only the pip and the enabled popups, pip first; applications and bars are never
     * included.
     */
    public List<WindowInfo> getVisibleComponents() {
        List<WindowInfo> list = new LinkedList<>();

        if (pip.isEnabled()) {
            list.add(pip);
        }
        for (WindowInfo i : customPopups) {
            if (i.isEnabled()) {
                list.add(i);
            }
        }

        return list;
    }

    public boolean hasApplication(String name) {
        for (WindowInfo ai : applications) {
            if (ai.isEnabled() && ai.getPackageName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCustomPopup(String name) {
        for (WindowInfo ai : customPopups) {
            if (ai.isEnabled() && ai.getPackageName().equals(name)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first enabled component with that layer in allComponents order. Fixed components
     * therefore win over popups, and a tie among applications goes by creation order, not by slot.
     */
    public WindowInfo findComponent(int layer) {
        for (WindowInfo ci : allComponents) {
            if (ci.isEnabled() && ci.getLayer() == layer) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Compares the argument with each component's state, disabled components included.
     */
    public boolean hasComponentOfType(int state) {
        for (WindowInfo i : allComponents) {
            if (i.getState() == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Application and CustomPopup predictions create new components, so each call adds one; the
     * other types overwrite their fixed component. The block after the switch then overwrites all
     * fields, and a null attached package keeps the existing class name. UNKNOWN throws before any
     * change, and a null type throws at the switch.
     */
    public void applyPrediction(TestItem.Component pc) {
        WindowInfo sc = null;
        ComponentType t = pc.getComponentType();
        switch (t) {
            case StatusBar:
                sc = getStatusBar();
                break;
            case NavigationBar:
                sc = getNavigationBar();
                break;
            case Divider:
                sc = getDivider();
                break;
            case Input:
                sc = getInput();
                break;
            case Application:
                // for multiple app
                sc =
                        addApplication(pc.getPackageName(), pc.getActivityName(), pc.getRect(), pc.getLayer());
                break;
            case PIP:
                // only one pip
                sc = getPip();
                break;
            case CustomPopup:
                sc =
                        addCustomPopupSimple(pc.isVisible(), pc.getRect(), pc.getPackageName());
                break;
            case UNKNOWN:
                throw new IllegalArgumentException("setLayoutFromPrediction : UNKNOWN TYPE " + pc);
        }

        sc.setPackageName(pc.getPackageName());
        if (pc.getAttachedPackage() != null) {
            sc.setClassName(pc.getAttachedPackage());
        }
        sc.setProcessName(pc.getActivityName());
        sc.setEnabled(pc.isVisible());
        sc.setBounds(pc.getRect());
        sc.setLayer(pc.getLayer());
        sc.setState(pc.getWindowId());
    }

    /**
     * Only reorders the two application slots; bounds and popups are left unchanged.
     */
    public void refresh() {
        sortApplications();
    }

    /**
     * Only popups are clipped. Rect.intersect changes the rect in place only when it overlaps the
     * screen, so a popup lying entirely off-screen keeps its bounds.
     */
    public void clipToScreen(DisplayLayout node) {

        Rect screenBounds = new Rect(0,0,node.getSize().getWidth(),node.getSize().getHeight());
        for (WindowInfo pc : customPopups) {
            pc.getBounds().intersect(screenBounds);
        }

    }
    /**
     * Resizes the applications to cover the screen; with zero or three visible apps, nothing
     * changes. The two-app split always writes slots 0 and 1 and expects sortApplications to have
     * put the left or top app in slot 0. A null node throws at the first log call.
     */
    private void layoutForScreen(DisplayLayout node) {
        CrashLogger.logAssert("scr-comp-analyzer", node.toString());
        // With one visible app, the enabled slot gets the full screen.
        if (countVisibleApps() == 1) {
            for (WindowInfo ai : applications) {
                if (ai.isEnabled()) {
                    ai.setBounds(0, 0, node.getSize().getWidth(), node.getSize().getHeight());
                }
            }
        } else if (countVisibleApps() == 2) {
            int width, height, x, y;
            width = node.getSize().getWidth();
            height = node.getSize().getHeight();

            // Width over height; for example, 1080 by 2400 gives 0.45.
            double div = (double) width / (double) height;

            CrashLogger.logAssert("scr-comp-analyzer", "w:" + width + "  h:" + height);

            if(hasDivider()){
                x = divider.getBounds().centerX();
                y = divider.getBounds().centerY();

                CrashLogger.logAssert("scr-comp-analyzer", "divider:" + divider.toString() + "  x:" + x + " y:" +y);

                // With the aspect-ratio split, a screen at least as wide as it is tall splits side
                // by side at the divider's centre x; otherwise the apps are stacked at its centre
                // y.
                if (DeviceUtil.useAspectRatioSplit()) {
                    if(div >= 1.0){
                        applications[0].setBounds(0, 0, x, height);
                        applications[1].setBounds(x, 0, width, height);
                    }else{
                        applications[0].setBounds(0, 0, width, y);
                        applications[1].setBounds(0, y, width, height);
                    }
                } else {
                    if (node.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        applications[0].setBounds(0, 0, x, height);
                        applications[1].setBounds(x, 0, width, height);

                        CrashLogger.logAssert("scr-comp-analyzer", "land " + applications[0].toString() + "  " + applications[1].toString());
                    } else {
                        // Portrait still splits side by side when width over height is 0.7 or
                        // more. The 1080 by 2400 case, at 0.45, stacks the apps at the divider's
                        // centre y.
                        if (div >= 0.7) {
                            applications[0].setBounds(0, 0, x, height);
                            applications[1].setBounds(x, 0, width, height);
                        } else {
                            applications[0].setBounds(0, 0, width, y);
                            applications[1].setBounds(0, y, width, height);
                        }
                        CrashLogger.logAssert("scr-comp-analyzer", "port " + applications[0].toString() + "  " + applications[1].toString());

                    }
                }
            }
            else {
                if (node.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // Without a divider, the split line is the middle of the gap between the apps:
                    // app 0 right 1000 and app 1 left 1040 give x = 1020.
                    x = (applications[0].getBounds().right + applications[1].getBounds().left) / 2;
                    applications[0].setBounds(0, 0, x, height);
                    applications[1].setBounds(x, 0, width, height);
                } else {
                    y = (applications[0].getBounds().bottom + applications[1].getBounds().top) / 2;
                    node.getSize().getHeight();
                    applications[0].setBounds(0, 0, width, y);
                    applications[1].setBounds(0, y, width, height);
                }
            }
        }
    }
    /**
     * Puts the left or upper app in slot 0 by comparing centres on the axis with the larger
     * offset. For example, centres (800,500) and (200,520) give dx 600 and dy -20, so slot 0 lies
     * right of slot 1 and the two swap. When the offsets are equal, the vertical one decides. This
     * runs only with exactly two visible apps and compares slots 0 and 1.
     */
    private void sortApplications() {
        int activeApps = countVisibleApps();
        if (activeApps == 2) {
            Rect b1 = applications[0].getBounds();
            Rect b2 = applications[1].getBounds();

            int x1 = b1.centerX();
            int y1 = b1.centerY();
            int x2 = b2.centerX();
            int y2 = b2.centerY();

            int dx = x1 - x2;
            int dy = y1 - y2;

            // treat screen as 1:1
            boolean swap = Math.abs(dx) > Math.abs(dy) ? (dx > 0) : (dy > 0);
            if (swap) {
                WindowInfo temp = applications[0];
                applications[0] = applications[1];
                applications[1] = temp;
            }
        }
    }

    private void sortCustomPopups() {
        Collections.sort(customPopups, sComparator);
    }
    /**
     * The order matters: sorting first lets layoutForScreen treat slot 0 as the left or top app
     * when it computes the midpoint without a divider.
     */
    public void updateForNode(DisplayLayout node) {
        sortApplications();
        layoutForScreen(node);
        sortCustomPopups();
    }

    /**
     * Gives the same count as countActiveApplications.
     */
    public int countVisibleApps() {
        int cnt = 0;
        for (WindowInfo ai : applications) {
            if (ai.isEnabled()) {
                cnt++;
            }
        }

        return cnt;
    }

}
