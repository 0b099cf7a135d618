/*
 * Holds one test case read from JSON by Gson: a recorded accessibility snapshot, per-case settings
 * and a list of expected window components. prepare must run first so the timestamp is copied and
 * a missing global config is filled in. buildResult then turns the expected components into an
 * ExtraInfo layout and attaches it, with the test data, to the snapshot. Each Component gets its
 * package, class, bounds and window id from the current snapshot, from another test item's
 * snapshot matched by time, or from the runner's prediction, and then applies JSON overrides.
 * Resolution runs in two passes over the list so that rects cut at a divider can use the last
 * divider in the list.
 */
package com.dornero.uvs.core.utils.testing;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Size;

import com.google.gson.annotations.SerializedName;
import com.dornero.uvs.core.accessibility.AccessRecord;
import com.dornero.uvs.core.accessibility.AccessibilityTestRunner;
import com.dornero.uvs.core.accessibility.GlobalConfig;
import com.dornero.uvs.core.composition.ExtraInfo;
import com.dornero.uvs.core.composition.ScreenLayout;
import com.dornero.uvs.core.composition.WindowInfo;
import com.dornero.uvs.core.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestItem {

    /**
     * Gson fills these three from the test JSON; snapshot must be present, since prepare and
     * buildResult dereference it without a check.
     */
    @SerializedName("ss")
    private AccessRecord snapshot;
    @SerializedName("test_setting")
    private TestSetting testSetting;

    @SerializedName("predictions")
    private PredictionList predictions;

    /**
     * Copied from the snapshot in prepare, not read from the JSON.
     */
    @RuntimeField
    private long timestamp;
    /**
     * Only stored through setRootNode and returned through getRootNode; no other method in this
     * class reads it.
     */
    @RuntimeField
    private AccessibilityTestRunner.ResultKind rootNode;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

    /**
     * Must be called before buildResult so that timestamp, which the must_be_ignored error message
     * uses, holds the snapshot time. A global config already in the snapshot wins over the one
     * passed in.
     */
    public void prepare(GlobalConfig globalConfig) {
        snapshot.updateLastWindow();
        timestamp = snapshot.getTime();
        if (snapshot.getGlobalConfig() == null) {
            snapshot.setGlobalConfig(globalConfig);
        }
    }

    public AccessRecord getSnapshot() {
        return snapshot;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TestSetting getTestSetting() {
        return testSetting;
    }

    /**
     * testData must be an AccessibilityTestRunner.TestItem, since it is cast without a check and
     * any other type throws ClassCastException. A missing test_setting is replaced by one with
     * every flag false, so computePredictions can read it without a null check. The attachment set
     * on the snapshot is null when there are no predictions.
     */
    public ExtraInfo buildResult(Object testData) {
        if (testSetting == null) {
            testSetting = new TestSetting();
        }
        ExtraInfo ss_result = computePredictions((AccessibilityTestRunner.TestItem) testData);
        snapshot.setAttachment(ss_result);
        snapshot.setTestData(testData);
        return ss_result;
    }

    // @formatter:off
    private ExtraInfo computePredictions(AccessibilityTestRunner.TestItem testRun) {
        // The runner's prediction becomes ctx.result, which components whose from is "Previous"
        // read their window info from.
        ExtraInfo prediction = testRun.prediction;
        ExtraInfo info = null;

        // No predictions, or a null or empty comp_list, yields null rather than an empty layout,
        // and the must_be_ignored check below is then skipped.
        if (predictions == null) {
            return null;
        }

        List<Component> predList = predictions.getComponents();
        if (predList == null || predList.size() == 0) {
            return null;
        }

        // A case flagged must_be_ignored is rejected only when it also lists components.
        if (getTestSetting().isMustBeIgnored()) {
            throw new IllegalArgumentException("update : THERE IS SOME PREDICTION  in [" + timestamp + "]");
        }

        info = ExtraInfo.create();
        ScreenLayout screen_layout = info.getScreenLayout();

        UpdateContext ctx = new UpdateContext();
        ctx.result = prediction;

        ctx.collecting = true;  // first pass: find the divider
        for (Component comp : predList) {
            comp.resolve(snapshot, ctx, testRun.items);
            if (comp.getComponentType() == ScreenLayout.WindowType.UNKNOWN) {
                Logger.fine("eng-acc-test-item",
                        "getComponentInfoPrediction : UNKNOWN TYPE " + comp);
                continue;
            }

            // Each Divider found overwrites ctx.divider, so when several are listed the last one
            // in list order is the one fullToDivider rects are clipped against.
            if (comp.getComponentType() == ScreenLayout.WindowType.Divider) {
                ctx.divider = comp;
            }
        }

        // Components resolved in the first pass return at once; those with a fullToDivider rect
        // are redone and now clip against ctx.divider. Every component is added to the layout in
        // list order.
        ctx.collecting = false;  // resolve all
        for (Component comp : predList) {
            comp.resolve(snapshot, ctx, testRun.items);
            screen_layout.addComponent(comp);
        }

        info.setScreen(snapshot.getScreen());

        return info;
    }

    /**
     * A null or empty string gives an all-zero Rect. Otherwise the first match of RECT_PATTERN
     * anywhere in the string is used, so surrounding text is ignored; for example "0,0-1080,1920"
     * gives left 0, top 0, right 1080, bottom 1920. A number too large for int makes parseInt
     * throw NumberFormatException, which is an IllegalArgumentException and so is wrapped in
     * resolve like a non-matching string.
     */
    private static Rect parseRect(String rect) {
        Rect info = null;

        if (TextUtils.isEmpty(rect)) {
            info = new Rect();
        } else {
            Matcher matcher = RECT_PATTERN.matcher(rect);
            if (!matcher.find()) {
                throw new IllegalArgumentException("invalid Rect String : \"" + rect + "\"");
            }
            info = new Rect(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)));
        }

        return info;
    }
    // @formatter:on
    private static Pattern RECT_PATTERN = Pattern
            .compile("\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*[-|,]\\s*(-?\\d+)\\s*,\\s*(-?\\d+)");

    /**
     * Flags absent from the JSON stay false; of the three, only mustBeIgnored is read in this
     * class.
     */
    public static class TestSetting {
        @SerializedName("must_be_ignored")
        boolean mustBeIgnored;
        @SerializedName("print_result")
        boolean printResult;
        @SerializedName("known_error")
        boolean knownError;

        public boolean isMustBeIgnored() {
            return mustBeIgnored;
        }

        public boolean isPrintResult() {
            return printResult;
        }

        public boolean isKnownError() {
            return knownError;
        }
    }

    public void setRootNode(AccessibilityTestRunner.ResultKind rootNode) {
        this.rootNode = rootNode;
    }

    public AccessibilityTestRunner.ResultKind getRootNode() {
        return rootNode;
    }

    public static class PredictionList {
        @SerializedName("comp_list")
        List<Component> components;

        public List<Component> getComponents() {
            return components;
        }
    }

    public static class ReplaceRule {
        @SerializedName("from")
        private String from;
        @SerializedName("layer")
        private int layer;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("replace=[");
            builder.append("from=").append(from);
            builder.append(", layer=").append(layer);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * A Component carrying a fix object is rejected at the end of resolve.
     */
    public static class FixRule {
        @SerializedName("rect")
        private String rect;
        @SerializedName("pkg")
        private String pkg;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("fix=[");
            builder.append("rect=").append(rect);
            builder.append(", pkg=").append(pkg);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * The JSON fields describe the expected window and its overrides; the runtime fields are
     * filled by resolve and read through the getters afterwards.
     */
    public static class Component {
        @SerializedName("type")
        String typeName = null;

        @SerializedName("from")
        String fromSnapshot = null;

        /**
         * -1000 marks a layer absent from the JSON, and resolve rejects it. Layer -1 is the one
         * value allowed to match no window in the current snapshot.
         */
        @SerializedName("layer")
        int layer = -1000;

        @SerializedName("fix")
        FixRule fixRule = null;

        @SerializedName("replace")
        ReplaceRule replaceRule = null;

        @SerializedName("visible")
        boolean visible = true;

        @SerializedName("pkg")
        String jsonPackage;

        @SerializedName("att_pkg")
        String jsonAttPackage;

        @SerializedName("rect")
        String jsonRect;

        /**
         * Read from JSON but overwritten whenever a window is found, so the JSON value survives
         * only for layer -1 with no matching window in the current snapshot.
         */
        @SerializedName("wid")
        int windowId;

        @RuntimeField
        String packageName;
        @RuntimeField
        String attachedPackage;
        @RuntimeField
        String className;
        @RuntimeField
        Rect bounds;
        @RuntimeField
        ScreenLayout.WindowType componentType = ScreenLayout.WindowType.UNKNOWN;
        /**
         * Set only when a resolve call finishes with nothing left to wait for; a fullToDivider
         * component is still false after the collecting pass.
         */
        @RuntimeField
        boolean resolved = false;

        /**
         * Fills in package, class, bounds and window id from the snapshot (or a referenced one) and applies the
         * JSON overrides. A "fullToDivider" rect stays unresolved until a divider is known.
         */
        private boolean resolve(AccessRecord snapshot, UpdateContext ctx, TestItem[] tests) {
            // ok decides only whether resolved is set; the method returns true on every path that
            // does not throw.
            boolean ok = true;

            if (resolved) {
                return ok;
            }

            // Error messages carry this snapshot's time and this component's toString, which shows
            // type UNKNOWN if the failure comes before the type is parsed.
            long timestamp = snapshot.getTime();
            String where = "update";

            do {
                if (typeName == null) {
                    throw new IllegalArgumentException(where + " : TYPE is NULL in " + this + " [" + timestamp + "]");
                }

                if (layer == -1000) {
                    throw new IllegalArgumentException(
                            where + " : INVALID LAYER -> " + layer + " in " + this + " [" + timestamp + "]");
                }

                componentType = ScreenLayout.WindowType.fromString(typeName);
                if (componentType == ScreenLayout.WindowType.UNKNOWN) {
                    throw new IllegalArgumentException(
                            where + " : INVALID TYPE -> " + typeName + " in " + this + " [" + timestamp + "]");
                }

                // Window data comes from one of three sources: no from looks the layer up in this
                // snapshot, "Previous" reads the runner's prediction, and any other value is taken
                // as the time of another test item's snapshot.
                if (fromSnapshot == null) {
                    com.dornero.uvs.core.accessibility.WindowInfo winfo = snapshot.findWindow(layer);
                    if (winfo == null) {
                        // A missing window is allowed only for layer -1; the fields then keep what
                        // they held, which on a first call leaves package, class and bounds null,
                        // so the JSON pkg and rect must supply them.
                        if (layer != -1) {
                            throw new IllegalArgumentException(where + " : No Matched Window Info -> Layer "
                                    + layer
                                    + " in " + this + " [" + timestamp + "]");
                        }
                    }

                    if (winfo != null) {
                        packageName = winfo.getPkg();
                        className = winfo.getAct();
                        bounds = winfo.getBounds();
                        windowId = winfo.getId();
                    }
                } else if ("Previous".equals(fromSnapshot)) {
                    // ctx.result yields the composition WindowInfo keyed by layer, a different
                    // class from the accessibility WindowInfo used in the other two branches.
                    WindowInfo prev = ctx.result.getWindowInfo(layer);
                    if (prev == null) {
                        throw new IllegalArgumentException(where + ": CANNOT find PREVIOUS info for layer "
                                + layer + " in " + this + " [" + timestamp + "]");
                    }
                    bounds = prev.getBounds();
                    packageName = prev.getPackageName();
                    className = prev.getClassName();
                    windowId = prev.getWindowId();
                    Logger.config("eng-acc-test-item", where + ": from PREVIOUS PKG " + packageName
                            + "(" + jsonAttPackage + "), RECT " + bounds + ", layer " + layer);
                } else {
                    // For example from "1500" matches the first item in tests whose snapshot time
                    // is 1500; a non-numeric value is rethrown as IllegalArgumentException.
                    long timestampFrom = 0L;
                    try {
                        timestampFrom = Long.parseLong(fromSnapshot);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(where + ": " + e.toString() + " in " + this + " [" + timestamp + "]");
                    }

                    AccessRecord snapshotFrom = null;
                    for (TestItem test : tests) {
                        if (test.getSnapshot().getTime() == timestampFrom) {
                            snapshotFrom = test.getSnapshot();
                            break;
                        }
                    }

                    if (snapshotFrom == null) {
                        throw new IllegalArgumentException(where + "(replace): CANNOT find Snapshot " + fromSnapshot + " in "
                                + this + " [" + timestamp + "]");
                    }

                    com.dornero.uvs.core.accessibility.WindowInfo winfo = snapshotFrom.findWindow(layer);
                    if (winfo == null) {
                        throw new IllegalArgumentException(where + " : No Matched Window Info -> Layer "
                                + layer
                                + " (" + fromSnapshot + ") in " + this + " [" + timestamp + "]");
                    }

                    packageName = winfo.getPkg();
                    className = winfo.getAct();
                    bounds = winfo.getBounds();
                    windowId = winfo.getId();
                }

                // Input components may lack a package; every other type needs one from the window
                // or from pkg.
                if (packageName == null && jsonPackage == null
                        && componentType != ScreenLayout.WindowType.Input) {
                    throw new IllegalArgumentException(
                            where + ": NO Package INFO in " + this + " [" + timestamp + "]");
                }

                // A JSON rect may stand in for missing window bounds, except fullToDivider, which
                // needs the window bounds to choose a side of the divider.
                if (bounds == null && jsonRect == null) {
                    throw new IllegalArgumentException(
                            where + ": NO RECT INFO in " + this + " [" + timestamp + "]");
                }

                if (jsonAttPackage != null) {
                    attachedPackage = jsonAttPackage;
                }

                Rect rect = null;
                if (jsonRect != null) {
                    Size screenSize = snapshot.getScreen().getSize();
                    String str = jsonRect;

                    // "full" covers the whole screen, for example 0,0,1080,1920 on a 1080 by 1920
                    // screen, replacing the window bounds.
                    if ("full".equals(str)) {
                        rect = new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight());
                    } else if ("fullToDivider".equals(str)) {
                        // ok stays false in the first pass, since a later divider may still follow.
                        // That leaves resolved false, so the second pass retries this component.
                        ok = false;
                        if (bounds == null) {
                            throw new IllegalArgumentException(
                                    where + ": null Rect String in " + this + " [" + timestamp + "]");
                        }

                        if (ctx.collecting) {
                            Logger.config("eng-acc-test-item", where + ": fix RECT -> WAIT for last Divider, WAIT to NEXT");
                        } else {
                            if (ctx.divider == null) {
                                throw new IllegalArgumentException(
                                        where + ": fullToDivider no Divider " + this + " [" + timestamp + "]");
                            }
                            // The full screen rect is cut at the divider's center on the side
                            // where this window's own bounds lie, as worked out in clipRect.
                            Rect divRect = ctx.divider.getBounds();
                            rect = new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight());
                            clipRect(bounds, rect, divRect, snapshot.getScreen().isHorizontalDivider());
                            ok = true;
                        }
                    } else {
                        try {
                            rect = parseRect(str);
                            // Clearing str makes the log tag read fix- for parsed rects, while
                            // full and fullToDivider keep their names in it.
                            str = "";
                        } catch (IllegalArgumentException e) {
                            throw new IllegalArgumentException(where + ": " + e.toString() + " in " + this + " [" + timestamp + "]");
                        }
                    }

                    // rect stays null only for fullToDivider in the collecting pass, so bounds are
                    // left as found until the second pass.
                    if (rect != null) {
                        Logger.config("eng-acc-test-item",
                             where + "(fix-" + str + "): fix RECT " + bounds + " -> " + rect);
                        bounds = rect;
                    }
                }

                // pkg is applied after the rect step and overrides the package even when the
                // window supplied one.
                if (jsonPackage != null) {
                    Logger.config("eng-acc-test-item",
                            where + "(fix): fix PACKAGE " + packageName + " -> " + jsonPackage);
                    packageName = jsonPackage;
                }

                // This check runs last, so a component with fix still has its fields filled in
                // before the exception is thrown.
                if (fixRule != null) {
                    throw new IllegalArgumentException(
                            where + "(fix): fix is OBSOLETE " + this + " [" + timestamp + "]");
                }
            } while (false);

            if (ok) {
                resolved = true;
            }

            return true;
        }

        /**
         * Cuts dst at the divider's center, keeping the side of it on which target lies.
         */
        private void clipRect(Rect target, Rect dst, Rect divRect, boolean hor) {
            // For a horizontal divider with top 940 and bottom 980 on a 1080 by 1920 screen, the
            // center is 960; a target centered at y 400 lies above, so dst becomes 0,0,1080,960,
            // while one centered at or below 960 gets top 960 instead. The vertical case does the
            // same with x, right and left.
            if (hor) {
                if (target.centerY() < divRect.centerY()) {
                    dst.bottom = divRect.centerY();
                } else {
                    dst.top = divRect.centerY();
                }
            } else {
                if (target.centerX() < divRect.centerX()) {
                    dst.right = divRect.centerX();
                } else {
                    dst.left = divRect.centerX();
                }
            }
        }

        public Rect getBounds() {
            return bounds;
        }

        public ScreenLayout.WindowType getComponentType() {
            return componentType;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAttachedPackage() {
            return attachedPackage;
        }

        public String getClassName() {
            return className;
        }

        public boolean isVisible() {
            return visible;
        }

        public int getLayer() {
            return layer;
        }

        /**
         * Shows componentType, which is UNKNOWN until resolve parses the type, plus layer, any fix
         * or replace rule and visibility.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("comp=[");
            builder.append("type=").append(componentType);
            builder.append(", layer=").append(layer);
            if (fixRule != null) {
                builder.append(", ").append(fixRule);
            }
            if (replaceRule != null) {
                builder.append(", ").append(replaceRule);
            }
            builder.append(", visible=").append(visible);
            builder.append("]");
            return builder.toString();
        }

        public int getWindowId() {
            return windowId;
        }

    }

    /**
     * Shared by all components of one computePredictions call: result is the runner's prediction,
     * collecting marks the first pass, and divider holds the last Divider seen in it.
     */
    public static class UpdateContext {
        ExtraInfo result;
        boolean collecting;
        Component divider;
    }

}
