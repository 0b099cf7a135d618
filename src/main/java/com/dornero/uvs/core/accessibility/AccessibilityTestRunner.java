/*
 * Runs layout-prediction tests that are stored as JSON files in the app's Accessibility asset
 * folder, on a background thread started by start(). Each file becomes a TestSet whose steps are
 * wrapped with their running prediction. The steps' snapshots are then fed one by one into a fresh
 * LayoutAnalyzer, which reports back through onResult. onResult compares the analyzer's layout
 * with the current prediction through PredictionComparer, logs a ResultType for the step and
 * counts down the set's latch on its last step. runTestSets waits on that latch before going to
 * the next file, and predictionState carries the expected layout from one callback to the next
 * within a set.
 */
package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Size;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.analyzer.LayoutState.ReasonCode;
import com.dornero.uvs.core.analyzer.ScreenLayout;
import com.dornero.uvs.core.analyzer.WindowInfo;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.Latch;
import com.dornero.uvs.core.utils.testitem.Persisted;
import com.dornero.uvs.core.utils.testitem.TestSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

public class AccessibilityTestRunner implements LayoutAnalyzer.ResultListener {

	/**
	 * Log tag used for every line this runner writes through CrashLogger.
	 */
	private static final String AAA = "eng-acc-test";
	private static final String TEST_DIR = "Accessibility";

	/**
	 * Shared converter that writes Size through SizeSerializer and leaves out fields marked with
	 * Persisted when serializing; runTestSets builds its own per-file converter for reading.
	 */
	private static Gson gson = new GsonBuilder().
		registerTypeAdapter(Size.class, new SizeSerializer()).
		addSerializationExclusionStrategy(new AnnotationExclusion()).create();
	private Context context;
	/**
	 * Expectation state shared across onResult calls; it is reset when a set's first step arrives,
	 * so results from one set do not leak into the next.
	 */
	private PredictionState predictionState = new PredictionState();
	
	/**
	 * Excludes any field carrying the Persisted annotation; shouldSkipClass never excludes a whole
	 * class.
	 */
	private static class AnnotationExclusion implements ExclusionStrategy {

		@Override public boolean shouldSkipClass(Class <?> clazz) { return false; }

		@Override public boolean shouldSkipField(FieldAttributes field) {
			return field.getAnnotation(Persisted.class) != null;
		}
	}
	
	public AccessibilityTestRunner(Context context) { this.context = context; }
	/**
	 * Runs the whole suite on a new thread; the caller returns at once and results only appear in
	 * the log.
	 */
	public void start() { new Thread(new Runnable() { public void run() { runTestSets(); } }).start(); }

	/**
	 * Loads, runs and reports every asset test file in name order. Any exception stops the whole
	 * run, logs the current file name, and returns before the final report is printed.
	 */
	private void runTestSets() {
		
        String fileName = "";
        CrashLogger.logTrace(AAA, " ");
        CrashLogger.logTrace(AAA, "======================================================================================================");
        CrashLogger.logTrace(AAA, "                 ACCESSIBILITY TEST START");
        CrashLogger.logTrace(AAA, "======================================================================================================");
        CrashLogger.logTrace(AAA, " ");
        
        List<TestSet> testSets = new LinkedList<TestSet>();
        List<String> skipList = new LinkedList<String>();
        
        try {
            // Sorting makes the run order follow file names, so for example "01_x.json" runs
            // before "02_y.json".
            String[] fileNames = context.getAssets().list(TEST_DIR);
            Arrays.sort(fileNames);
            List<String> ret = new LinkedList<String>(Arrays.asList(fileNames));
            // With no files at all the run ends here without printing the start-of-report or end
            // banner.
            if(ret.size()==0) { 
               	CrashLogger.logTrace(AAA, "======================================================================================================");
               	CrashLogger.logTrace(AAA, "loadAllTestSet : NO TEST FILES");
               	CrashLogger.logTrace(AAA, "======================================================================================================");
               	return; 
            }
            
            for(String file : ret) {
            	fileName = file;
            	// fileName is set before reading so the catch block can name the file that was
            	// being processed when something threw.
            	String json = ApiManager.readAssetFile(context, TEST_DIR + "/" + file); 
            	CrashLogger.logVerbose(AAA, "======================================================================================================");
            	CrashLogger.logVerbose(AAA, "\tPREPARE TEST SET : " + file);
            	
            	// An empty or null file is logged and skipped, and the run continues with the next
            	// file.
            	if(TextUtils.isEmpty(json)) {
            		CrashLogger.logTrace(AAA, "******************************************************************");
                    CrashLogger.logTrace(AAA, " loadAllTestSet : TEST SET is EMPTY " + file);
                    CrashLogger.logTrace(AAA, "******************************************************************");
                    continue;
            	}
            	
            	// setExclusionStrategies applies to both directions in Gson, so Persisted fields
            	// are neither read from the JSON nor written.
            	GsonBuilder builder = new GsonBuilder();
            	Gson gson = builder.registerTypeAdapter(Size.class, new SizeSerializer()).setExclusionStrategies(new AnnotationExclusion()).create();
            	TestSet testSet = gson.fromJson(json, TestSet.class);
            	
            	// A null result here stops the whole run, including the final report, not just
            	// this file.
            	if (testSet == null) {
                    CrashLogger.logTrace(AAA, "******************************************************************");
                    CrashLogger.logTrace(AAA, " loadAllTestSet : TEST SET is NULL for " + file);
                    CrashLogger.logTrace(AAA, "******************************************************************");
                    return;
                }
            	
            	// Skipped files are collected so they can be listed after the report.
            	if (testSet.skip == true) {
                    CrashLogger.logTrace(AAA, "====================================================================================================== "); 
                    CrashLogger.logTrace(AAA, "======================================================================================================");
                    CrashLogger.logTrace(AAA, " ");
                    CrashLogger.logTrace(AAA, "\tSKIP TEST SET : " + file); 
                    CrashLogger.logTrace(AAA, " ");
                    CrashLogger.logTrace(AAA, "======================================================================================================");
                    CrashLogger.logTrace(AAA, "====================================================================================================== "); 
                    CrashLogger.logTrace(AAA, " ");
                    skipList.add(file);
                    continue;
            	}
            	
                // The set is added before init and setName, so the final report sees every set
                // that reached this point, even if a later step throws.
                testSets.add(testSet);

                testSet.init();
                testSet.setName(file);
                
                // Wrappers are only created for non-null items, so index counts non-null steps:
                // items [a, null, b] give indices 0 and 1.
                LinkedList <TestItem> allTestItems = new LinkedList <TestItem>();
                com.dornero.uvs.core.utils.testitem.TestItem [] items = testSet.getItems();
                
                // Each wrapper receives the prediction left by earlier steps, not its own; the
                // first step of a set gets null.
                LayoutState expectedLayout = null;
                for (int i = 0, index = 0; i < items.length; i++) {
                		com.dornero.uvs.core.utils.testitem.TestItem item = items[i];

                    if (item == null) {
                        CrashLogger.logTrace(AAA, "******************************************************************");
                        CrashLogger.logTrace(AAA, " loadAllTestSet : TEST item is NULL");
                        CrashLogger.logTrace(AAA, "******************************************************************");
                    } else {
                        // The wrapper is built before predict runs, so predict can see the
                        // previous expectation and the full step array.
                        TestItem wrap = new AccessibilityTestRunner.TestItem(expectedLayout, testSet, item, testSet.getItems(), index++);
                        LayoutState prediction = item.predict(wrap);

                        // keep the last non-null prediction as the expectation for the following items
                        if (prediction!=null) {
                            prediction.updateLayout();
                            prediction.clipLayout();
                            expectedLayout = prediction;
                        }
                        allTestItems.add(wrap);
                    }
                }
                
                // Only the last wrapper holds the latch, so the wait below ends when the last
                // step's result arrives. If every item was null, getLast throws
                // NoSuchElementException, which the catch below turns into an error that ends the
                // run.
                Latch latch = new Latch(); 
                allTestItems.getLast().setReport(latch);
                
                // A fresh analyzer per file is attached, listened to, and detached after the wait,
                // so listeners from one set never receive another set's steps.
                LayoutAnalyzer analyzer = new LayoutAnalyzer();
                
                analyzer.attach(null, null);
                analyzer.addListener(this);
                
                // Steps are submitted in array order; onResult relies on index 0 arriving first to
                // reset predictionState.
                for (TestItem item : allTestItems) { 
                	analyzer.onAccessibilityEvent(item.testStep.getSnapshot(), true); 
                }
                
                // Blocks this worker thread until the last step's onResult counts the latch down.
                latch.await();
                
                analyzer.removeListener(this);
                analyzer.detach();
                
                CrashLogger.logVerbose(AAA, "======================================================================================================");
            	CrashLogger.logVerbose(AAA, "\tEND TEST SET : " + file);
            	CrashLogger.logVerbose(AAA, "======================================================================================================");
            	CrashLogger.logTrace(AAA, " ");
            }
		}
        catch (Exception e) {
            // Both the stack trace and the tagged exception log are written, and the method
            // returns without the report or the skip list.
            e.printStackTrace();
            CrashLogger.logTrace(AAA, "======================================================================================================");
            CrashLogger.logTrace(AAA, "                  ACCESSIBILITY TEST ERROR");
            CrashLogger.logTrace(AAA, "                    TEST SET : " + fileName);
            CrashLogger.logTrace(AAA, "======================================================================================================");
            CrashLogger.logExceptionWithTag(AAA, e);
            return;
        }
        
        // Reached only when every file was processed or skipped without an exception.
        TestResultReport reportResult = new TestResultReport(testSets);
        reportResult.printReport();
        
        if (skipList.size()>0) {
        	CrashLogger.logTrace(AAA, " ");
        	CrashLogger.logTrace(AAA, "======================================================================================================");
        	CrashLogger.logTrace(AAA, "  SKIP LIST");
        	CrashLogger.logTrace(AAA, "======================================================================================================");
        	for (String file : skipList) { CrashLogger.logVerbose(AAA, " " + file); }
        	CrashLogger.logTrace(AAA, "======================================================================================================");
        	CrashLogger.logTrace(AAA, " ");
        }
        
        CrashLogger.logTrace(AAA, " ");
        CrashLogger.logTrace(AAA, "======================================================================================================");
        CrashLogger.logTrace(AAA, "                  ACCESSIBILITY TEST END");
        CrashLogger.logTrace(AAA, "======================================================================================================");
        CrashLogger.logTrace(AAA, " ");
	}
	
	/**
	 * The code sign drives logging: negative codes are failures and go to logTrace, positive codes
	 * go to logNotice, and zero codes go to logAssert. The label is the fixed-width tag that
	 * starts each result line.
	 */
	public enum ResultType {
        FAIL(-2, "[ FAIL              ]"), 
        FAIL_NOT_IGNORED(-2, "[ FAIL: NOT_IGNORED ]"), 
        FAIL_IGNORED(-2, "[ FAIL:     IGNORED ]"),
        FAIL_KNOWN(-1, "[ FAIL:       KNOWN ]"),
        
        OK_IGNORED(1, "[ OK:       IGNORED ]"), 
        
        PERFECT(0, "[ PERFECT           ]"),
        OK(0, "[ OK                ]"), 
        
        OK_ACCEPTABLE(1, "[ OK:      ACCEPTED ]"), 
        OK_ERROR(2, "[ OK:         ERROR ]"), 
        IGNORE(2, "[ IGNORED           ]")
        ;

        private int code;
        private String label;
        
        ResultType(int code, String string) { this.code = code; this.label = string; }
        public boolean isFailure() { return code < 0; }
        public boolean isPositive() { return code > 0; }
        public String getLabel() { return label; }
    }
	
	/**
	 * Logs one result line with its level chosen by the code sign. The optional reason from the
	 * analyzer's layout is appended after " R : ". The result is also stored on the step through
	 * setFixState.
	 */
	private void reportResult(TestItem item, ResultType result, ReasonCode reason) {
		String message = result.getLabel() + " " + item + ((reason!=null) ? (" R : " +reason) :  "");
		if(result.isFailure()) { CrashLogger.logTrace(AAA, message); }
		else if(result.isPositive()) { CrashLogger.logNotice(AAA, message); }
		else { CrashLogger.logAssert(AAA, message); }
		item.testStep.setFixState(result);
	}
	
	/**
	 * Handles one analyzer result for one step. It works out the expectation, compares it with the
	 * actual layout, picks a ResultType according to the step's test setting, and releases the
	 * latch when this is the set's last step. A null layout, null message or message without a
	 * wrapper returns early without counting down the latch.
	 */
	@Override
	public void onResult(LayoutState layout, AccessibilityRecord message) {
		
		if (layout == null) {
            CrashLogger.logTrace(AAA, "onScreenCompositionChanged : No ScreenCompositionInfo ");
            return;
        }
		
		// A null message returns without logging.
		if(message == null) return;

		// The test object is the wrapper built in runTestSets and carried inside the snapshot.
		TestItem wrap = (TestItem)message.getTestObject();
		if(wrap==null) {
			CrashLogger.logTrace(AAA, "onScreenCompositionChanged : not a VALID DATA -> " + message);
			return;
		}
		
        // Index 0 marks the first non-null step of a set, so the set header is printed and the
        // expectation state is cleared here.
        if (wrap.index==0) {
            CrashLogger.logVerbose(AAA, "======================================================================================================");
            CrashLogger.logVerbose(AAA, "\tSTART TEST SET : " + wrap.testSet.toString());
            for(String line : wrap.testSet.getLines()) {
                CrashLogger.logVerbose(AAA, "\t\t" + line);
            }
            CrashLogger.logVerbose(AAA, "======================================================================================================");
            predictionState.reset();
        }
        
		// A null value here keeps the previous expectation but flags noPrediction, which the log
		// lines show as "(L)".
		predictionState.update(message.getExtraData());

		// Without an expectation the report stays NOT_COMPARED, which isPassing treats as a
		// failure.
		ComparisonReport report = new ComparisonReport();
		LayoutState expectedState = predictionState.getCurrent();
		
		if(expectedState!=null) {
			report = compareScreens(expectedState.getLayout(), layout.getLayout(), wrap.testStep.getSnapshot().getScreen()); 
		}
		
		// Precedence is must-be-ignored, then known-error, then the normal check; only the normal
		// branch updates the prediction mark.
		if(wrap.testStep.getTestSetting().isMustBeIgnored()) {
			
			// A step that must be ignored fails if the analyzer still produced a valid layout.
			if(layout.isValid()) {
				reportResult(wrap, ResultType.FAIL_NOT_IGNORED, null);
				CrashLogger.logTrace(AAA, "\tNOT IGNORED");
				CrashLogger.logNotice(AAA, "\tactual     : " + layout);
			} 
			else {
				// A correctly ignored step only passes when no prediction was supplied for it;
				// otherwise just an error banner is logged and no ResultType is recorded.
				if(predictionState.isNoPrediction()) {
					reportResult(wrap, ResultType.OK_IGNORED, layout.getReason());
				} else {
                    CrashLogger.logTrace(AAA, "==================================================================");
                    CrashLogger.logTrace(AAA, "================================================================== ");
                    CrashLogger.logTrace(AAA, "   ERROR : CHECK STATE");
                    CrashLogger.logTrace(AAA, "==================================================================");
                    CrashLogger.logTrace(AAA, "================================================================== ");
				}
			}
			
		} else if(wrap.testStep.getTestSetting().isKnownError()) {
				// Known-error steps are reported as FAIL_KNOWN when the comparison fails, and as
				// OK_ERROR when it unexpectedly passes.
				if(!report.isPassing()) {
					reportResult(wrap, ResultType.FAIL_KNOWN, null);
					CrashLogger.logTrace(AAA, "\tKNOWN ERROR");
					CrashLogger.logNotice(AAA, "\tpredic " + (!predictionState.isNoPrediction() ? "   " : "(L)" ) +" : " + expectedState);
					if(layout.isValid()) {
						CrashLogger.logNotice(AAA, "\tactual     : " + layout);
					}
				} else {
					reportResult(wrap, ResultType.OK_ERROR, null);
					CrashLogger.logNotice(AAA, "\tKNOWN ERROR");
					CrashLogger.logNotice(AAA, "\tpredic " + (!predictionState.isNoPrediction() ? "   " : "(L)" ) + " : " + expectedState);
					if(layout.isValid()) {
						CrashLogger.logNotice(AAA, "\tactual     : " + layout);
					}
				}
		} else {

			// An invalid actual layout is accepted as IGNORE only after an earlier passing step
			// marked the current prediction; otherwise it is FAIL_IGNORED.
			if (!layout.isValid()) {
				if (predictionState.isMarked()) {
                    reportResult(wrap, ResultType.IGNORE, layout.getReason());
				} else {
                    reportResult(wrap, ResultType.FAIL_IGNORED, layout.getReason());
					CrashLogger.logNotice(AAA, "\tpredic " + (!predictionState.isNoPrediction() ? "   " : "(L)" ) + " : " + expectedState);
				}
			} 
			else {
				// A failing report lists each field and app difference gathered by the comparer
				// before the two layouts.
				if (!report.isPassing()) {
                    reportResult(wrap, ResultType.FAIL, null);
	
					for (String message1 : report.getMessages()) {
						CrashLogger.logTrace(AAA, message1);
					}
					
					CrashLogger.logNotice(AAA, "\tpredic " + (!predictionState.isNoPrediction() ? "   " : "(L)" ) + " : " + expectedState);
					CrashLogger.logNotice(AAA, "\tactual     : " + layout);
					CrashLogger.logNotice(AAA, " ");
				}
				else {
					
					// This branch is only reached when the report passes, which needs a non-null
					// expectation, so expectedState is set here.
					String sourceString = expectedState.toString();
					String currentString = layout.toString();

					boolean isSame = sourceString.equals(currentString);
					ResultType resultType;
					
					// PERFECT needs both an exact MATCHED report and identical string forms.
					// MATCHED with different strings gives OK, and MATCHED_ACCEPTABLE gives
					// OK_ACCEPTABLE.
					if(report.isPerfect()) {
						if(isSame) {
                            resultType = ResultType.PERFECT;
						} else {
                            resultType = ResultType.OK;
						}
					}
					else {
                        resultType = ResultType.OK_ACCEPTABLE;
					}

					String text;
                    reportResult(wrap, resultType, null);

					// When the strings differ, a marker line is printed under them so the
					// differing characters can be located.
					if(!isSame) {
						text = "\t BUT check the difference between string itself";
						CrashLogger.logNotice(AAA, text);
						CrashLogger.logNotice(AAA, "\tpredic " + (!predictionState.isNoPrediction() ? "   " : "(L)" ) + " : " + expectedState);
						CrashLogger.logNotice(AAA, "\tactual     : " + layout);
						CrashLogger.logNotice(AAA, "\t             " + diffMarkers(sourceString, currentString));
						CrashLogger.logNotice(AAA, " ");
				    } else if(wrap.testStep.getTestSetting().isPrintResult()) { 
				    	CrashLogger.logNotice(AAA, "\t PRINT because TestSetting.print_result = true");
						CrashLogger.logNotice(AAA, "\tpredic " + (!predictionState.isNoPrediction() ? "   " : "(L)" ) + " : " + expectedState);
						CrashLogger.logNotice(AAA, "\tactual     : " + layout);
				    }
					
					// Marking lets later invalid layouts under the same prediction count as
					// IGNORE; update clears the mark when a new prediction object arrives.
					predictionState.mark();
				}	
			
				// expectedState is the current value, so this changes nothing unless it is null,
				// in which case it only sets noPrediction.
				predictionState.update(expectedState);
			}
		}
		
		// Only the set's last wrapper has a latch, so only its result wakes runTestSets.
		if (wrap.report != null) {
			wrap.report.countDown();
		}
	}

	/**
	 * Builds a marker line: a space where the characters match, '^' where they differ, and '#' for
	 * each character past the shorter string. For example, "abc" against "abd e" gives "  ^##".
	 */
	private String diffMarkers(String string1, String string2) {
		int maxLength = Math.max(string1.length(), string2.length());
		int minLength = Math.min(string1.length(), string2.length());
		StringBuilder res = new StringBuilder();

		for(int i = 0; i<minLength; i++) {
			char c1 = string1.charAt(i);
			char c2 = string2.charAt(i);
	
			if (c1 != c2) {
				res.append("^");
			}
			else {
				res.append(" ");
			}
		}
		
		for(; minLength<maxLength; minLength++) { res.append("#"); }
		
		return res.toString();
	}

	public static void noOp(AccessibilityRecord record) {}
	/**
	 * A new comparer per call binds the comparison to the screen of the step's snapshot, which
	 * clampToScreen uses.
	 */
	private ComparisonReport compareScreens(ScreenLayout predicted, ScreenLayout actual, DisplayLayout screenInfo) {
		return new PredictionComparer(screenInfo).compareCompositions(predicted, actual);
	}
	
	/**
	 * Tracks the expected layout across steps of one set. noPrediction says the latest update was
	 * null, and marked says a step has passed against the current expectation.
	 */
	private static class PredictionState {
		
		LayoutState current;
		boolean noPrediction, marked;
		
		/**
		 * Changes are detected by reference, so passing the same object again keeps the mark, and
		 * a null keeps the old layout while flagging noPrediction.
		 */
		public void update(LayoutState layout) {
			if(layout == null) { noPrediction = true; }
			else if(layout != current) {
				noPrediction = false; 
				current = layout; 
				marked = false; 
			}
		}
		
		public LayoutState getCurrent() { return current; }

		public void reset() {
			current = null; 
			noPrediction = marked = false;
		}

		public boolean isNoPrediction() { return noPrediction; }
		public boolean isMarked() { return marked; }
		public void mark() { marked = true; }
	}
	
	/**
	 * Ties an analyzer step to its set, its position and the expectation that came before it. The
	 * report latch is set only on the set's last step.
	 */
	public static class TestItem {
		public TestSet testSet;
		public LayoutState expected;
		public com.dornero.uvs.core.utils.testitem.TestItem testStep;
		public com.dornero.uvs.core.utils.testitem.TestItem[] steps;
		Latch report;
		int index;
	
		public TestItem(LayoutState expected, TestSet testSet, com.dornero.uvs.core.utils.testitem.TestItem item, com.dornero.uvs.core.utils.testitem.TestItem[] steps, int index) {
			this.expected = expected;
			this.testStep = item;
			this.testSet = testSet;
			this.index = index;
			this.steps = steps;
		}
	
		public void setReport(Latch latch) { report = latch; }
		/**
		 * The position is shown 1-based against the full item array length, which also counts null
		 * items that were never wrapped.
		 */
		@Override public String toString() {
			int size = testSet.getItems().length;
			String allTestItems = "TestItem=[ " + testStep.getSnapshot().getTime() + "   " + (index + 1) + "/" + size + " ]"; 
			return allTestItems; 
		}
	}	
	
	/**
	 * Compares a predicted screen layout with the actual one field by field. Bounds that differ
	 * only by clamping to the screen, or by an adjacent status or navigation bar, are accepted as
	 * MATCHED_ACCEPTABLE instead of failing.
	 */
	static class PredictionComparer {

        private DisplayLayout matcher = null;

        public PredictionComparer(DisplayLayout matcher) {
			this.matcher = matcher; 
		}
	
		/**
		 * A window matches if any window in the list passes with the given flags; its messages go
		 * to a throwaway report.
		 */
		private boolean hasMatch(WindowInfo item, List <WindowInfo> list, CompareFlags flags) {
			for(WindowInfo current : list) {
				ComparisonReport report = new ComparisonReport();
				compareElement(report, current, item, flags, null, false);
				if(report.isPassing()) return true;
			}
			
			return false;
		}

		/**
		 * Each element updates one report whose status only gets worse, so a single failed part
		 * makes the whole comparison fail.
		 */
		private ComparisonReport compareCompositions(ScreenLayout predicted, ScreenLayout actual) {
			CompareFlags flags = new CompareFlags();
			ComparisonReport report = new ComparisonReport();
	
			flags.clearFlags();
			flags.withVisibility().withType().withRect();
			
			compareElement(report, predicted.getNavigationBar(), actual.getNavigationBar(), flags, "NavigationBar", true);
			compareElement(report, predicted.getStatusBar(), actual.getStatusBar(), flags, "Status", true);
			// Recorded before Input so that only the two bar checks decide whether the bar bounds
			// may be merged into app bounds in compareApps.
			boolean isRectPassing = report.isPassing();
			compareElement(report, predicted.getInput(), actual.getInput(), flags, "Input", true);
			compareApps(report, predicted, actual, isRectPassing);
			// compareOrder checks the custom popups, both as sets and by their position.
			compareOrder(report, predicted, actual);
	
			// PIP is the only bar-like element that also has to match on package and class.
			flags.clearFlags();
			flags.withVisibility().withType().withPackage().withRect();
	
			compareElement(report, predicted.getPip(), actual.getPip(), flags, "PIP", true);
	
			return report;
		}
	
		/**
		 * Both package and class names must be equal; TextUtils.equals treats two nulls as equal.
		 */
		private boolean samePackageAndActivity(WindowInfo rect1, WindowInfo rect2) {
			if (! TextUtils.equals(rect1.getPackageName(), rect2.getPackageName())) return false;
			if (! TextUtils.equals(rect1.getClassName(), rect2.getClassName())) return false;

			return true;
		}
		
		/**
		 * Pairs the active applications of both layouts. The first pass needs exact matches in
		 * both directions. Windows left over fall back to a same package and class match whose
		 * bounds agree after merging with an adjacent bar, or after clamping to the screen; such
		 * pairs give MATCHED_ACCEPTABLE.
		 */
		private void compareApps(ComparisonReport report, ScreenLayout predicted, ScreenLayout actual, boolean isRectPassing) {
			
			CompareFlags flags = new CompareFlags();
			
			List <WindowInfo> source = new LinkedList <WindowInfo>();
			List <WindowInfo> target = new LinkedList <WindowInfo>();
			List <WindowInfo> pSource = new LinkedList <WindowInfo>();
			List <WindowInfo> pTarget = new LinkedList <WindowInfo>();
			
			source.clear();
			target.clear();
			pTarget.clear();
			pSource.clear();
			
			// If either side has no active apps, the report fails without attempting any pairing.
			if (predicted.countActiveApplications() == 0 || actual.countActiveApplications() == 0) {
				report.updateStatus(MatchStatus.NOT_MATCHED);
				
				if (predicted.countActiveApplications() == 0) {
					report.addMessage("\t * APP :  prediction HAS NO APPS");
				}
				
				if (actual.countActiveApplications() == 0) {
					report.addMessage("\t * APP :  actual     HAS NO APPS");
				}
				
				return;
			}
			
			for (int i=0; i < actual.countActiveApplications(); i++) {
				source.add(actual.getApplication(i));
			}
			
			for (int i=0; i < predicted.countActiveApplications(); i++) {
				target.add(predicted.getApplication(i));
			}
			
			// ExactRect means bounds must be equal here, with no clamping fallback.
			flags.clearFlags();
			flags.withVisibility().withType().withPackage().withActivity().withExactRect();
			
			boolean complete = true;
			for(WindowInfo rect : source) { 
				if(!hasMatch(rect, target, flags)) { pSource.add(rect); complete = false; }; 
			}
			
			for(WindowInfo rect : target) { 
				if(!hasMatch(rect, source, flags)) { pTarget.add(rect); complete = false; }; 
			}
			
			// Every app on both sides found an exact partner, so the fallback below is skipped.
			if(complete) {
				report.updateStatus(MatchStatus.MATCHED);
				return;
			}
			
			flags.clearFlags();
			flags.withVisibility().withType().withPackage().withActivity().withExactRect();
			
			Rect navigationBounds = null, statusBounds = null;
	
			
			// Bar bounds are only used for merging when the bars themselves matched, and only for
			// bars the prediction has enabled.
			if(isRectPassing) {
				if(predicted.getNavigationBar().isEnabled()) navigationBounds = predicted.getNavigationBar().getBounds();
				if(predicted.getStatusBar().isEnabled()) statusBounds = predicted.getStatusBar().getBounds();
			}
			
			// Leftover actual apps are searched among leftover predicted apps; an app found by
			// neither fallback fails the report.
			for(WindowInfo app : pSource) {
				boolean found = false;
				for(WindowInfo current : pTarget) {
					if (samePackageAndActivity(app, current)) {
						if(rectsMatch(app.getBounds(), current.getBounds(), navigationBounds, statusBounds)) { 
							found = true; 
							report.updateStatus(MatchStatus.MATCHED_ACCEPTABLE); 
							break; 
						}
						
						else if(rectMatchesFlipped(app.getBounds(), current.getBounds())) { 
							found = true; 
							report.updateStatus(MatchStatus.MATCHED_ACCEPTABLE); 
							break; 
						}
					}
				}
				
				if(!found) { 
					report.updateStatus(MatchStatus.NOT_MATCHED); 
					report.addMessage("\t * APP : " + app + " is MISSED in PREDICTION"); 
				}
			}
			
			// The same search runs from the predicted side, so an unpaired app on either side adds
			// its own message.
			for(WindowInfo rect : pTarget) {
				boolean found = false;
				for(WindowInfo app : pSource) {
					if (samePackageAndActivity(app, rect)) {
						if(rectsMatch(app.getBounds(), rect.getBounds(), navigationBounds, statusBounds)) { 
							found = true; 
							report.updateStatus(MatchStatus.MATCHED_ACCEPTABLE); 
							break;
						}
						
						else if(rectMatchesFlipped(app.getBounds(), rect.getBounds())) { 
							found = true; 
							report.updateStatus(MatchStatus.MATCHED_ACCEPTABLE); 
							break; 
						}
					}
				}
				
				if(!found) { 
					report.updateStatus(MatchStatus.NOT_MATCHED); 
					report.addMessage("\t * APP : " + rect + " is MISSED in ACTUAL"); }
			}
		}
	
		/**
		 * Checks the custom popups in both directions, then checks that the counts are equal and
		 * that each index holds a matching popup. This catches duplicates, for example actual [A,
		 * A] against predicted [A], as well as reordering.
		 */
		private void compareOrder(ComparisonReport report, ScreenLayout predicted, ScreenLayout actual) {
			
			CompareFlags flags = new CompareFlags();
			
			List <WindowInfo> source = new LinkedList <WindowInfo>();
			List <WindowInfo> target = new LinkedList <WindowInfo>();
			List <WindowInfo> pSource = new LinkedList <WindowInfo>();
			List <WindowInfo> pTarget = new LinkedList <WindowInfo>();
			
			source.clear();
			target.clear();
			pTarget.clear();
			pSource.clear();
			
			for (int i=0; i<actual.customPopupCount(); i++) {
				source.add(actual.getCustomPopup(i));
			}
			
			for (int i=0; i<predicted.customPopupCount(); i++) {
				target.add(predicted.getCustomPopup(i));
			}
			
			flags.clearFlags();
			flags.withVisibility().withType().withPackage().withRect();
	
			// Two empty popup lists count as complete and end as MATCHED.
			boolean complete = true;
			for(WindowInfo rect : source) { 
				if(!hasMatch(rect, target, flags)) {
					report.updateStatus(MatchStatus.NOT_MATCHED);
					report.addMessage("\t * POP : " + rect + " is MISSED in PREDICTION"); 
					complete = false;
				} 
			}
			
			for(WindowInfo rect : target) {
				if(!hasMatch(rect, source, flags)) {
					report.updateStatus(MatchStatus.NOT_MATCHED);
					report.addMessage("\t * POP : " + rect + " is MISSED in ACTUAL"); 
					complete = false;
				} 
			}
			
			if(complete) {
				if(actual.customPopupCount() != predicted.customPopupCount()) {
					report.addMessage("\t * POP : SAME ? BUT COUNT is not SAME"); 
					report.updateStatus(MatchStatus.NOT_MATCHED);
				} else {
					// Popups at the same index are compared, so the same windows in a different
					// order fail here.
					for(int i=0; i<actual.customPopupCount(); i++) {
						ComparisonResult result = compareWithFlags(actual.getCustomPopup(i), predicted.getCustomPopup(i), flags);
						MatchStatus status = result.worstResult();
						if(status == MatchStatus.NOT_MATCHED) {						
							report.addMessage("\t * POP : SAME ? BUT ORDER is DIFFERENT!!!"); 
							report.updateStatus(MatchStatus.NOT_MATCHED);
							return;
						}
					}
				}

				report.updateStatus(MatchStatus.MATCHED);
			}
		}
	
		/**
		 * True when any edge of the first rect lies on the facing edge of the second, for example
		 * first.bottom == second.top. Only that one coordinate is checked, not overlap along the
		 * other axis.
		 */
		private boolean isAdjacent(Rect bar, Rect source) {
			if ((bar.left == source.right)) {
				return true;
			} else if ((bar.top == source.bottom)) {
				return true;
			} else if ((bar.right == source.left)) {
				return true;
			} else if ((bar.bottom == source.top)) {
				return true;
			}
	
			return false;
		}
	
		/**
		 * Union Bounds if they are properly placed
		 * @return union if ok or empty (0) rect if not aligned
		 */
		private Rect mergeRects(Rect source, Rect bar) {
			
			// Worked example: source (0,0,100,200) and bar (0,200,100,250) touch at y=200, so the
			// union (0,0,100,250) keeps the source's left and right and gives (0,0,100,250).
			Rect res = new Rect(source);
			res.union(bar);
	
			if ((source.top == bar.bottom) || (source.bottom == bar.top)) {
				res.left = source.left;
				res.right = source.right;
			} else if ((source.left == bar.right) || (source.right == bar.left)) {
				res.top = source.top;
				res.bottom = source.bottom;
			} else {
				res.setEmpty(); 
			}
			
			return res;
		}
		
		// Compares both rects after merging each with an adjacent navigation or status bar
		private boolean rectsMatch(Rect calculatedRect, Rect actualRect, Rect navBar, Rect statusBar) {
	
			// With no usable bars only exact equality counts. Otherwise each rect is widened
			// separately by the nav bar and by the status bar, and the two results are unioned
			// before comparing. For example, predicted (0,0,100,200) with nav bar (0,200,100,250)
			// becomes (0,0,100,250) and matches an actual rect of (0,0,100,250).
			if ( (navBar == null) && (statusBar == null) ) {
				return calculatedRect.equals(actualRect);
			}
	
			Rect source = new Rect(calculatedRect);
			Rect target = new Rect(actualRect);
			
			if (navBar != null) {
				if (isAdjacent(source, navBar)) source = mergeRects(source, navBar); 
				if (isAdjacent(target, navBar)) target = mergeRects(target, navBar); 
			}
	
			Rect source2 = new Rect(calculatedRect);
			Rect target2 = new Rect(actualRect);
	
			if (statusBar != null) {
				if (isAdjacent(source2, statusBar)) source2 = mergeRects(source2, statusBar); 
				if (isAdjacent(target2, statusBar)) target2 = mergeRects(target2, statusBar); 
			}
			
			source.union(source2);
			target.union(target2);
	
			return source.equals(target);
		}
	
		/**
		 * Accepts the match when the first rect equals a copy of the second after clamping to the
		 * screen; the second rect itself is not changed.
		 */
		private boolean rectMatchesFlipped(Rect calculatedRect, Rect actualRect) {
			Rect copy = new Rect(actualRect);
			matcher.clampToScreen(copy);
			
			return calculatedRect.equals(copy);
		}
		
		/**
		 * Differences are only written out when printDiff is set; hasMatch passes false so its
		 * trial comparisons stay silent.
		 */
		private void compareElement(ComparisonReport report, WindowInfo predicted, WindowInfo actual, CompareFlags flags, String message, boolean printDiff) {
			ComparisonResult results = compareWithFlags(actual, predicted, flags);
			if(printDiff) {
				for (int i = 0; i < results.size(); i++) {
	
					if (results.getResult(i) == MatchStatus.NOT_MATCHED) {		
						String messageString = describeField(message, predicted, actual, i);
						report.addMessage(messageString);
					}
				}
			}
			
			report.updateStatus(results.worstResult());
		}
	
		/**
		 * Fills one slot per selected flag. Slots that are not selected stay NOT_COMPARED and are
		 * ignored by worstResult.
		 */
		public ComparisonResult compareWithFlags(WindowInfo predicted, WindowInfo actual, CompareFlags flags) {
			
			ComparisonResult result = new ComparisonResult();
	
			// When both windows are disabled they match and no other field is checked; when only
			// one is disabled they fail at once.
			if (flags.isSet(CompareFlags.Visibility)) {
				if (! predicted.isEnabled() && !actual.isEnabled()) {
					result.setResult(CompareFlags.Visibility, MatchStatus.MATCHED);
					return result;
				}
				
				if (predicted.isEnabled() != actual.isEnabled()) {
					result.setResult(CompareFlags.Visibility, MatchStatus.NOT_MATCHED);
					return result;
				} else {
					result.setResult(CompareFlags.Visibility, MatchStatus.MATCHED);
				}
			}
	
			if (flags.isSet(CompareFlags.Type)) {
				if (predicted.getType() != actual.getType()) {
					result.setResult(CompareFlags.Type, MatchStatus.NOT_MATCHED);
				} else {
					result.setResult(CompareFlags.Type, MatchStatus.MATCHED);
				}
			}
	
			if (flags.isSet(CompareFlags.Package)) {
				
				if (!samePackageAndActivity(predicted, actual)) {
					result.setResult(CompareFlags.Package, MatchStatus.NOT_MATCHED);
				} else {
					result.setResult(CompareFlags.Package, MatchStatus.MATCHED);
				}
			}
	
			if (flags.isSet(CompareFlags.Activity)) {
				if (!TextUtils.equals(predicted.getPackageName(), actual.getPackageName())) {
					result.setResult(CompareFlags.Activity, MatchStatus.NOT_MATCHED);
				} else {
					result.setResult(CompareFlags.Activity, MatchStatus.MATCHED);
				}
			}
			
			// The ExactRect outcome is stored in the Rect slot, so slot 4 is never written and
			// describeField is never asked for it.
			if (flags.isSet(CompareFlags.ExactRect)) {
				if (predicted.getBounds().equals(actual.getBounds())) {
					result.setResult(CompareFlags.Rect, MatchStatus.MATCHED);
				} else {
					result.setResult(CompareFlags.Rect, MatchStatus.NOT_MATCHED);
				}
			}
			
			
			// An exact bounds match gives MATCHED; equality only after clampToScreen on a copy of
			// the second window's bounds gives MATCHED_ACCEPTABLE.
			if (flags.isSet(CompareFlags.Rect)) {
				if (predicted.getBounds().equals(actual.getBounds())) {
					result.setResult(CompareFlags.Rect, MatchStatus.MATCHED);
				} else {
					Rect flippedRect = new Rect(actual.getBounds());
					matcher.clampToScreen(flippedRect);
					if (predicted.getBounds().equals(flippedRect)) {
						result.setResult(CompareFlags.Rect, MatchStatus.MATCHED_ACCEPTABLE);
					} else {
						result.setResult(CompareFlags.Rect, MatchStatus.NOT_MATCHED);
					}
				}
			}
	
			return result;
		}
		
		private String describeDiff(String astring, String tag, Object item1, Object item2) {
			return "\t * " + astring + " Different " + tag + " => prediction : " + item1 + " <-> actual : " + item2;
		}
	
		/**
		 * Maps a ComparisonResult slot index to a readable difference line; the tag text is padded
		 * so the lines line up.
		 */
		private String describeField(String astring, WindowInfo predicted, WindowInfo actual, int index) {
	
			if (index == CompareFlags.Visibility) {
				return describeDiff(astring, "VISIBILITY", predicted.isEnabled(), actual.isEnabled());
			} else if (index == CompareFlags.Type) {
				return describeDiff(astring, "TYPE      ", predicted.getType(), actual.getType());
			} else if (index == CompareFlags.Package) {
				return describeDiff(astring, "PACKAGE   ", predicted.getPackageName(), actual.getPackageName());
			} else if (index == CompareFlags.Activity) {
				return describeDiff(astring, "ACTIVITY", predicted.getProcessName(), actual.getProcessName());
			} else if (index == CompareFlags.Rect) {
				return describeDiff(astring, "RECT    ", predicted.getBounds(), actual.getBounds());
			}
	
			// Only indices with a NOT_MATCHED result reach here, and compareWithFlags never writes
			// slot 4.
			throw new IllegalArgumentException("");
		}
	}
	
	/**
	 * Six slots, indexed by the CompareFlags constants 0 to 5, each holding the outcome for one
	 * property.
	 */
	public static class ComparisonResult {
		private MatchStatus [] results;
	
		public ComparisonResult() {
			results = new MatchStatus [6];
			for (int i = 0; i<results.length; i++) {
				results[i] = MatchStatus.NOT_COMPARED;
			}
		}
	
		public void setResult(int index, MatchStatus status) {
			results[index] = status;
		}
	
		public MatchStatus getResult(int index) {
			return results[index];
		}
	
		public int size() { return results.length; }
	
		/**
		 * Lower ordinal means a worse result (NOT_MATCHED < MATCHED_ACCEPTABLE < MATCHED <
		 * NOT_COMPARED). Untouched slots therefore never lower the result, and a result with no
		 * slots set stays NOT_COMPARED.
		 */
		public MatchStatus worstResult() {
	
			MatchStatus worst = MatchStatus.NOT_COMPARED;
			for (MatchStatus status : results) {
				if (status.ordinal() < worst.ordinal()) {
					worst = status;
				}
			}
	
			return worst;
		}
	}

    /**
     * Comparison report.
     */
    public static class ComparisonReport {
		/**
		 * Starts as NOT_COMPARED, the best ordinal, so the first update always takes effect.
		 */
		MatchStatus status = MatchStatus.NOT_COMPARED;
		private List <String> messages = new LinkedList <String> ();
		
		/**
		 * Keeps the worst status seen: after MATCHED then NOT_MATCHED then MATCHED, the status
		 * stays NOT_MATCHED.
		 */
		public void updateStatus(MatchStatus newStatus) { 
			if (newStatus.ordinal() < status.ordinal()) {
				status = newStatus;
			}
		}
		
		public void addMessage(String message) { messages.add(message); }
		public List <String> getMessages() { return messages; }
		/**
		 * A report that was never updated is NOT_COMPARED and does not pass.
		 */
		public boolean isPassing() {
			return (status == MatchStatus.MATCHED) || (status == MatchStatus.MATCHED_ACCEPTABLE);
		}
		
		public boolean isPerfect() { return (status == MatchStatus.MATCHED); }
	}

    /**
     * Flags selecting which window properties are compared.
     */
	public static class CompareFlags {
		
		/**
		 * Each bit index matches a ComparisonResult slot.
		 */
		private BitSet bits = new BitSet(6);
		
		public CompareFlags withType() { bits.set(Type); return this; }
		public CompareFlags withPackage() { bits.set(Package); return this; }
		public CompareFlags withActivity() { bits.set(Activity); return this; }
		public CompareFlags withRect() { bits.set(Rect); return this; }
		public CompareFlags withExactRect() { bits.set(ExactRect); return this; }
		public CompareFlags withVisibility() { bits.set(Visibility); return this; }
		public void clearFlags() { bits.clear(); }
		public boolean isSet(int index) { return bits.get(index); }
		
		public static final int Type 		= 0;
		public static final int Package 	= 1; 
		public static final int Activity 	= 2;
		public static final int ExactRect 	= 4;
		public static final int Rect 		= 3;
		public static final int Visibility 	= 5;
	}

    /**
     * Comparison results.
     */
	public enum MatchStatus {
		/**
		 * Declaration order is the severity scale used by updateStatus and worstResult, so
		 * reordering these constants changes every comparison result.
		 */
		NOT_MATCHED, MATCHED_ACCEPTABLE, MATCHED, NOT_COMPARED
	}
}
