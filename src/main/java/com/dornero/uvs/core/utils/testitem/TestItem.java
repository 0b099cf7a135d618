/*
 * Holds one recorded accessibility snapshot with its expected window components and test settings,
 * and turns those components into a LayoutState. After prepare sets the start time and global
 * config, predict runs buildPredictions, which calls update2 on each Component twice: the first
 * pass resolves windows and finds the divider, and the second finishes rectangles that needed it
 * before every component is applied to the layout. update2 fills package, activity, bounds and
 * window id from the current snapshot, from the expected state of the runner item, or from another
 * item's snapshot found by timestamp. It then applies the rect and package overrides. Bad test
 * data is reported by throwing IllegalArgumentException.
 */
package com.dornero.uvs.core.utils.testitem;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Size;

import com.google.gson.annotations.SerializedName;
import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.accessibility.AccessibilityTestRunner;
import com.dornero.uvs.core.accessibility.GlobalConfig;
import com.dornero.uvs.core.accessibility.WindowInfo;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.analyzer.ScreenLayout;
import com.dornero.uvs.core.analyzer.ScreenLayout.ComponentType;
import com.dornero.uvs.core.log.CrashLogger;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestItem {

	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd' 'HH:mm:ss.SSS");

	@SerializedName("ss")
	private AccessibilityRecord snapshot;

	@SerializedName("predictions")
	private Predictions predictions;

	@SerializedName("test_setting")
	private TestSettings testSetting;

	@com.dornero.uvs.core.utils.testitem.Persisted
	private AccessibilityTestRunner.ResultType fixState;

	/**
	 * Copies the snapshot time into startTime, which error messages quote, and supplies g only
	 * when the snapshot carries no global config of its own.
	 */
	public void prepare(GlobalConfig g) {
		snapshot.updateWindowCount();
		{
			startTime = snapshot.getTime();
		}

		if (snapshot.getGlobalConfig() == null)
			snapshot.setGlobalConfig(g);
	}
	
	public AccessibilityRecord getSnapshot() {
		return snapshot;
	}

	@com.dornero.uvs.core.utils.testitem.Persisted
	private long startTime;

	public long getStartTime() {
		return startTime;
	}

	public TestSettings getTestSetting() {
		return testSetting;
	}

	/**
	 * obj must be an AccessibilityTestRunner.TestItem or the cast throws; the resulting state,
	 * which is null when there are no predictions, is stored on the snapshot together with obj.
	 */
	public LayoutState predict(Object obj) {
		// A missing settings block is treated as all flags false, so buildPredictions can read it
		// without a null check.
		if (testSetting == null)
			testSetting = new TestSettings();

		LayoutState cmp = buildPredictions((AccessibilityTestRunner.TestItem) obj);
		snapshot.setExtraData(cmp);
		snapshot.setTestObject(obj);
		return cmp;
	}

	private LayoutState buildPredictions(AccessibilityTestRunner.TestItem item) {
		// The runner item's expected state is where components marked "Previous" copy their window
		// data from.
		LayoutState previous = item.expected;
		Predictions predictions = this.predictions;
		if (predictions == null)
			return null;

		List<Component> components = predictions.getComponents();
		if (components != null && components.size() != 0) {
			// An item flagged to be ignored must not carry predictions; finding any is a data
			// error.
			if (getTestSetting().isMustBeIgnored())
				throw new IllegalArgumentException("update : THERE IS SOME PREDICTION  in [" + startTime + "]");

			LayoutState state = LayoutState.obtain();
			ScreenLayout layout = state.getLayout();
			UpdateContext ctx = new UpdateContext();
			ctx.snapshot = previous;
			// On this pass update2 defers "fullToDivider" rectangles when no divider has been seen
			// yet, and that includes a divider listed later in comp_list.
			ctx.firstPass = true;
			// First pass: resolve what can be resolved and find the divider
			for (Component component : components) {
				component.update2(snapshot, ctx, item.steps);
				if (component.getComponentType() == ComponentType.UNKNOWN) {
					CrashLogger.logWarning("eng-acc-test-item", "getComponentInfoPrediction : UNKNOWN TYPE " + component);
					continue;
				}
				// If several components are dividers, the last one in list order is kept.
				if (component.getComponentType() == ComponentType.Divider) {
					ctx.divider = component;
				}
			}
			// Second pass: resolve the rest and collect every component
			ctx.firstPass = false;
			// Components finished on the first pass return at once from update2, while deferred
			// ones now use the divider or throw. Every component is then applied to the layout in
			// list order.
			for (Component component : components) {
				component.update2(snapshot, ctx, item.steps);
				layout.applyPrediction(component);
			}
			state.setNode(snapshot.getScreen());
			return state;
		}
		return null;
	}

	public static class TestSettings {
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

	public static class Predictions {
		@SerializedName("comp_list")
		List<Component> components;

		public List<Component> getComponents() {
			return components;
		}
	}

	 public static class ReplaceSpec {
		@SerializedName("from") private String from;
		@SerializedName("layer") private int layer;
		
		@Override
		public String toString() {
			return "replace=[from=" + from + "layer=" + layer + "]";
		}
	 }

	 public static class FixSpec {
		 @SerializedName("rect") private String rectSpec;
		 @SerializedName("pkg") private String pkgName;
		
		@Override
		public String toString() {
			return "fix=[rect=" + rectSpec + ", pkg=" + pkgName + "]";
		}
	}
		
	public static class Component {

		@SerializedName("type") String type = null;
		@SerializedName("from") String from = null; // "Previous" or the time of another snapshot
		/**
		 * -1000 marks a layer absent from the JSON, and update2 rejects it; -1 is the one layer
		 * allowed to have no matching window.
		 */
		@SerializedName("layer") int layer = -1000;
		@SerializedName("pkg") String pkgOverride; // if NULL -> will be gotten from a real component
		@SerializedName("att_pkg") String attPkgOverride;
		@SerializedName("rect") String rectOverride; // if NULL -> will be gotten from a real component
		@SerializedName("visible") boolean visible = true;

        @SerializedName("fix")
        FixSpec fix = null;

        @SerializedName("replace")
        ReplaceSpec replace = null;
		
		@com.dornero.uvs.core.utils.testitem.Persisted
		String packageName;

		@com.dornero.uvs.core.utils.testitem.Persisted
		String attachedPackage;
		
		@com.dornero.uvs.core.utils.testitem.Persisted
		String activityName;

		@com.dornero.uvs.core.utils.testitem.Persisted
		Rect rect;

		@com.dornero.uvs.core.utils.testitem.Persisted
		ComponentType componentType = ComponentType.UNKNOWN;
		
		@SerializedName("wid")
        int windowId;

		/**
		 * Set once the rect is final; update2 then returns immediately, so each component is
		 * resolved at most once.
		 */
		@com.dornero.uvs.core.utils.testitem.Persisted
		boolean done = false; // true : update2 已经完成

        /**
         * Always returns true; failures are thrown as IllegalArgumentException carrying this
         * component and the snapshot time.
         */
        private boolean update2(AccessibilityRecord snapshot, UpdateContext ctx, TestItem[] testItems) {
           if (done) {
               return true;
           }

            long timestamp = snapshot.getTime();

            // Check data errors
            if (type == null) throw new IllegalArgumentException("update : TYPE is NULL in " + this + " [" + timestamp + "]");
            if (layer == -1000) throw new IllegalArgumentException("update : INVALID LAYER -> " + layer + " in " + this + " [" + timestamp + "]");
            componentType = ComponentType.fromLabel(type);
            if (componentType == ComponentType.UNKNOWN) throw new IllegalArgumentException("update : INVALID TYPE -> " + type + " in " + this + " [" + timestamp + "]");

            // Update Package and Activity
            if (from == null) {
                // With no from, window data comes from this snapshot's window at the given layer.
                WindowInfo winInfo = snapshot.findWindow(layer);

                // Layer -1 may have no window; the fields then keep whatever they held, and the
                // checks below require overrides instead.
                if ((winInfo == null) && (layer != -1)) {
                    throw new IllegalArgumentException("update : No Matched Window Info -> Layer " + layer + " in " + this + " [" + timestamp + "]");
                }
                if (winInfo != null) {
                    packageName = winInfo.getPackage();
                    activityName = winInfo.getActivity();
                    rect = winInfo.getBounds();
                    windowId = winInfo.getId();
                }
            } else {
                if ("Previous".equals(this.from)) {
                    // Reads from the expected LayoutState's component: activityName takes its
                    // process name, and windowId takes its state value.
                    com.dornero.uvs.core.analyzer.WindowInfo refWin = ctx.snapshot.getComponent(layer);
                    if (refWin == null) {
                        throw new IllegalArgumentException("update: CANNOT find PREVIOUS info for layer " + layer + " in " + this + " [" + timestamp + "]");
                    }
                    rect = refWin.getBounds();
                    packageName = refWin.getPackageName();
                    activityName = refWin.getProcessName();
                    windowId = refWin.getState();
                    CrashLogger.logDebug("eng-acc-test-item", "update: from PREVIOUS PKG " + packageName + "(" + attPkgOverride + "), RECT " + rect + ", layer " + layer);

                } else {
                    long from;
                    try {
                        // Any other from is the snapshot time of another item in testItems, and
                        // the first item whose snapshot time matches is used.
                        from = Long.parseLong(this.from);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("update: " + e.toString() + " in " + this + " [" + timestamp + "]");
                    }
                    AccessibilityRecord prevSnapshot = null;
                    for (TestItem testItem : testItems) {
                        if (testItem.getSnapshot().getTime() == from) {
                            prevSnapshot = testItem.getSnapshot();
                            break;
                        }
                    }
                    if (prevSnapshot == null) {
                        throw new IllegalArgumentException("update(replace): CANNOT find Snapshot " + this.from + " in " + this + " [" + timestamp + "]");
                    }
                    WindowInfo refWin = prevSnapshot.findWindow(layer);
                    if (refWin == null) {
                        throw new IllegalArgumentException("update : No Matched Window Info -> Layer " + layer + " (" + this.from + ") in " + this + " [" + timestamp + "]");
                    }

                    packageName = refWin.getPackage();
                    activityName = refWin.getActivity();
                    rect = refWin.getBounds();
                    windowId = refWin.getId();
                }
            }

            // Check Package and Rect errors
            if (packageName == null && pkgOverride == null && componentType != ComponentType.Input) throw new IllegalArgumentException("update: NO Package INFO in " + this + " [" + timestamp + "]");
            if (rect == null && rectOverride == null) throw new IllegalArgumentException("update: NO RECT INFO in " + this + " [" + timestamp + "]");

            // Apply overrides
            if (attPkgOverride != null) {
                attachedPackage = attPkgOverride;
            }

            boolean fixRectApplied = true;
            String overrideLabel = "";
            // fixRectApplied drops to false only when a fullToDivider rect is deferred; rect then
            // stays unchanged and done stays false, so the second pass retries.
            if (rectOverride != null) {
                fixRectApplied = false;
                Rect fixedRect;
                Size screenSize = snapshot.getScreen().getSize();
                if ("full".equals(rectOverride)) {
                    fixedRect = new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight());
                    overrideLabel = rectOverride;
                    fixRectApplied = true;
                } else if ("fullToDivider".equals(rectOverride)) {
                    // The window rect is needed to decide which side of the divider to keep.
                    if (rect == null) throw new IllegalArgumentException("update: null Rect String in " + this + " [" + timestamp + "]");
                    if (ctx.firstPass) {
                        if (ctx.divider == null) {
                            CrashLogger.logDebug("eng-acc-test-item", "update: fix RECT -> no Divider, WAIT to NEXT");
                            fixedRect = null;
                        } else {
                            Rect divider = ctx.divider.getRect();
                            fixedRect = new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight());
                            clipToDivider(rect, fixedRect, divider, snapshot.getScreen().isHorizontalSplit());
                            overrideLabel = rectOverride;
                            fixRectApplied = true;
                        }
                    } else {
                        if (ctx.divider == null) throw new IllegalArgumentException("update: fullToDivider no Divider " + this + " [" + timestamp + "]");
                        Rect divider = ctx.divider.getRect();
                        fixedRect = new Rect(0, 0, screenSize.getWidth(), screenSize.getHeight());
                        clipToDivider(rect, fixedRect, divider, snapshot.getScreen().isHorizontalSplit());
                        overrideLabel = rectOverride;
                        fixRectApplied = true;
                    }
                } else {
                    // Any other value is a literal rectangle parsed by parseRect. A number too
                    // large for int also lands in the catch, since NumberFormatException is an
                    // IllegalArgumentException.
                    try {
                        fixedRect = TestItem.parseRect(rectOverride);
                        overrideLabel = "";
                        fixRectApplied = true;
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("update: " + e.toString() + " in " + this + " [" + timestamp + "]");
                    }
                }
                if (fixRectApplied) {
                    CrashLogger.logDebug("eng-acc-test-item", "update(fix-" + overrideLabel + "): fix RECT " + rect + " -> " + fixedRect);
                    rect = fixedRect;
                }
            }

            // The package override is applied on every call, including a deferred first pass,
            // after the window lookup has set packageName.
            if (pkgOverride != null) {
                CrashLogger.logDebug("eng-acc-test-item", "update(fix): fix PACKAGE " + packageName + " -> " + pkgOverride);
                packageName = pkgOverride;
            }

            // A component that still carries a fix spec is rejected; rect and pkg are the
            // overrides that are applied.
            if (fix != null) throw new IllegalArgumentException("update(fix): fix is OBSOLETE " + this + " [" + timestamp + "]");
            if (fixRectApplied) {
                done = true;
            }

            return true;
        }

        /**
         * Keeps the half of the full-screen fixedRect that lies on rect's side of the divider's
         * center line. Example: on a horizontal split with a 1080x2400 screen and a divider
         * centered at y 1200, a rect centered at y 600 gives 600 < 1200, so fixedRect becomes
         * (0,0,1080,1200); a rect centered at y 1800 gets top 1200 instead. A vertical split does
         * the same on x.
         */
        private void clipToDivider(Rect rect, Rect fixedRect, Rect dividerRect, boolean isHorizontal) {
            if (isHorizontal) {
                if (rect.centerY() < dividerRect.centerY()) {
                    fixedRect.bottom = dividerRect.centerY();
                } else {
                    fixedRect.top = dividerRect.centerY();
                }
            } else {
                if (rect.centerX() < dividerRect.centerX()) {
                    fixedRect.right = dividerRect.centerX();
                } else {
                    fixedRect.left = dividerRect.centerX();
                }
            }
        }

        public Rect getRect() {
			return rect;
		}

		public ComponentType getComponentType() {
			return componentType;
		}
		
		public String getPackageName() {
			return packageName;
		}

		public String getAttachedPackage() {
			return attachedPackage;
		}

		public String getActivityName() {
			return activityName;
		}

		public boolean isVisible() {
			return visible;
		}

		public int getLayer() {
			return layer;
		}

		@Override
		public String toString() {
			// Prints the resolved componentType rather than the raw type string, so it reads
			// UNKNOWN before update2 has run.
			StringBuilder builder = new StringBuilder();
			builder.append("comp=[");

			builder.append("type=");
			builder.append(componentType);
			builder.append(", layer=");
			builder.append(layer);
			if (fix != null) {
				builder.append(", ");
				builder.append(fix);
			}
			if (replace != null) {
				builder.append(", ");
				builder.append(replace);
			}
			builder.append(", visible=");
			builder.append(visible);
			builder.append("]");
			return builder.toString();
		}

        public int getWindowId() {
            return windowId;
        }
    }

	/**
	 * Four optionally signed integers: a comma separates the numbers inside each pair, and '-',
	 * '|' or ',' separates the pairs. find is used, so surrounding text is ignored.
	 */
	private static Pattern rectPattern = Pattern.compile("\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*[-|,]\\s*(-?\\d+)\\s*,\\s*(-?\\d+)");
	
	/**
	 * Example: "0,0-1080,1200" gives Rect(0, 0, 1080, 1200). A null or empty string gives a Rect
	 * with all four edges zero, and text with no match throws.
	 */
	private static Rect parseRect(String rect) {

		if (TextUtils.isEmpty(rect)) {
			return new Rect();
		}
		
		Matcher m = rectPattern.matcher(rect);
		if (m.find()) {
			return new Rect(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
		} else {
			throw new IllegalArgumentException("invalid Rect String : \"" + rect + "\"");
		}
	}

    public void setFixState(AccessibilityTestRunner.ResultType fixState) {
        this.fixState = fixState;
    }

    public AccessibilityTestRunner.ResultType getFixState() {
        return fixState;
    }

    /**
     * State shared across one buildPredictions run: snapshot is the expected LayoutState used for
     * "Previous", firstPass controls deferral, and divider is the divider component found on the
     * first pass.
     */
    public static class UpdateContext {
        LayoutState snapshot;
        boolean firstPass;
        Component divider;
    }
}
