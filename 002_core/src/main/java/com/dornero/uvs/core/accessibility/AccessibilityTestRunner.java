/*
 * Loads JSON test suites from the "Accessibility" asset folder and builds a predicted screen
 * layout for every test case. It then replays each case's snapshot through a fresh
 * ScreenComposition and, in the rotation-event callback, compares the layout the composition
 * reports with the prediction, logging one result label per case. runAllTestSets runs on a
 * background thread started by start() and, for each suite, waits on a CountDownGate that the
 * callback releases when it handles the suite's last item. Predictor keeps prediction state
 * between callbacks of one suite. ScreenMatcher compares bars, apps, popups and PIP field by
 * field, with ComparisonFlags choosing the fields and CompareReport keeping the worst MatchStatus
 * seen.
 */
package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Size;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.composition.ExtraInfo;
import com.dornero.uvs.core.composition.ScreenComposition;
import com.dornero.uvs.core.composition.ScreenLayout;
import com.dornero.uvs.core.composition.WindowInfo;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.utils.CountDownGate;
import com.dornero.uvs.core.utils.testing.RuntimeField;
import com.dornero.uvs.core.utils.testing.TestCase;
import com.dornero.uvs.core.utils.testing.TestSuite;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AccessibilityTestRunner implements ScreenComposition.RotationEventListener {

    private Context context;
    /**
     * Registers SizeSerializer for Size values and skips any field annotated with RuntimeField
     * when serializing or parsing. Suite parsing below builds its own Gson with only the Size
     * adapter.
     */
    private static Gson GSON = new GsonBuilder().registerTypeAdapter(Size.class, new SizeSerializer()).setExclusionStrategies(new ExclusionStrategy[]{new AnnotationExclusionStrategy()}).create();
    /**
     * Shared by every callback of the runner; it is reset when the callback sees item index 0, so
     * state from one suite does not leak into the next.
     */
    private Predictor predictor = new Predictor();

    public AccessibilityTestRunner(Context context) {
        this.context = context;
    }

    public static void noOp(AccessRecord record) {
    }

    /**
     * Each call starts a new thread. runAllTestSets blocks on a gate once per suite, so running it
     * on the caller's thread would hold that thread until every suite has finished.
     */
    public void start() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                AccessibilityTestRunner.this.runAllTestSets();
            }
        })).start();
    }

    /**
     * Runs the suites one at a time in file-name order, and the cases of a suite in array order,
     * then prints the summary report and the skip list. Any exception ends the whole run after
     * logging, with no report.
     */
    private void runAllTestSets() {
        // Declared outside the try block so the error banner in the catch can name the suite that
        // was being processed when the exception was thrown.
        String testSetName = "";
        Logger.fine("eng-acc-test", " ");
        Logger.fine("eng-acc-test", "======================================================================================================");
        Logger.fine("eng-acc-test", "                 ACCESSIBILITY TEST START");
        Logger.fine("eng-acc-test", "======================================================================================================");
        Logger.fine("eng-acc-test", " ");
        List testSets = new LinkedList();
        List skippedSets = new LinkedList();

        try {
            AssetManager assets = this.context.getAssets();
            String[] files = assets.list("Accessibility");
            // Sorting gives a fixed processing order regardless of the order in which the asset
            // manager lists the files.
            Arrays.sort(files);
            List fileList = new LinkedList(Arrays.asList(files));
            if (fileList.size() == 0) {
                Logger.fine("eng-acc-test", "======================================================================================================");
                Logger.fine("eng-acc-test", "loadAllTestSet : NO TEST FILES");
                Logger.fine("eng-acc-test", "======================================================================================================");
                return;
            }

            for (Object entry : fileList) {
                testSetName = (String) entry;
                // Asset paths are relative to the asset root, so the folder name is prefixed to
                // each listed file name.
                String json = ApiManager.readAssetFile(this.context, "Accessibility/" + testSetName);
                Logger.verbose("eng-acc-test", "======================================================================================================");
                Logger.verbose("eng-acc-test", "\tPREPARE TEST SET : " + testSetName);
                // An empty file is only logged, and the loop moves on to the next file.
                if (TextUtils.isEmpty(json)) {
                    Logger.fine("eng-acc-test", "******************************************************************");
                    Logger.fine("eng-acc-test", " loadAllTestSet : TEST SET is EMPTY " + testSetName);
                    Logger.fine("eng-acc-test", "******************************************************************");
                } else {
                    TestSuite testSuite = new GsonBuilder().registerTypeAdapter(Size.class, new SizeSerializer()).create().fromJson(json, TestSuite.class);
                    // A null parse result returns from the whole method, so later files are not
                    // processed and neither the report nor the END banner is printed.
                    if (testSuite == null) {
                        Logger.fine("eng-acc-test", "******************************************************************");
                        Logger.fine("eng-acc-test", " loadAllTestSet : TEST SET is NULL for " + testSetName);
                        Logger.fine("eng-acc-test", "******************************************************************");
                        return;
                    }

                    if (testSuite.doNotTest) {
                        Logger.fine("eng-acc-test", "====================================================================================================== ");
                        Logger.fine("eng-acc-test", "======================================================================================================");
                        Logger.fine("eng-acc-test", " ");
                        Logger.fine("eng-acc-test", "\tSKIP TEST SET : " + testSetName);
                        Logger.fine("eng-acc-test", " ");
                        Logger.fine("eng-acc-test", "======================================================================================================");
                        Logger.fine("eng-acc-test", "====================================================================================================== ");
                        Logger.fine("eng-acc-test", " ");
                        skippedSets.add(testSetName);
                    } else {
                        // The suite is added before its cases run, so the final report also covers
                        // suites whose cases later record no result.
                        testSets.add(testSuite);
                        testSuite.applyGlobalConfig();
                        testSuite.setPath(testSetName);
                        // Counts only non-null cases, so index 0 always belongs to the first real
                        // case, which is the item the callback treats as the start of the suite.
                        int itemIndex = 0;
                        LinkedList items = new LinkedList();
                        // Carries the most recent non-null prediction forward. If case 1 yields P1
                        // and case 2 yields null, case 3 is still built with P1 as its previous
                        // prediction.
                        ExtraInfo previousPrediction = null;
                        TestCase[] testCases = testSuite.getTestItems();
                        int count = testCases.length;

                        for (int k = 0; k < count; ++k) {
                            TestCase testCase = testCases[k];
                            if (testCase == null) {
                                Logger.fine("eng-acc-test", "******************************************************************");
                                Logger.fine("eng-acc-test", " loadAllTestSet : TEST item is NULL");
                                Logger.fine("eng-acc-test", "******************************************************************");
                            } else {
                                // Receives the full case array, including any null entries,
                                // together with its position among the non-null cases.
                                TestItem item = new TestItem(previousPrediction, testSuite, testCase, testSuite.getTestItems(), itemIndex++);
                                ExtraInfo prediction = testCase.buildResult(item);
                                if (prediction != null) {
                                    // A prediction is prepared and completed before it can become
                                    // the previous prediction for the next case.
                                    prediction.prepare();
                                    prediction.complete();
                                    previousPrediction = prediction;
                                }

                                items.add(item);
                            }
                        }

                        // Only the last item gets the gate, and the callback releases it only when
                        // an item carries a reporter. If every case was null, items is empty,
                        // getLast throws NoSuchElementException, and the outer catch ends the run.
                        CountDownGate gate = new CountDownGate();
                        ((TestItem) items.getLast()).setReporter(gate);
                        ScreenComposition composition = new ScreenComposition();
                        // Each suite gets its own composition with no event parser and no
                        // observer; results reach this runner only through the rotation listener
                        // registered next.
                        composition.initialize((EventParser) null, (ScreenComposition.Observer) null);
                        composition.addListener((ScreenComposition.RotationEventListener) this);
                        Iterator iterator = items.iterator();
                        // Snapshots are fed in case order. Results come back through
                        // onScreenCompositionChanged, which finds the item through the record's
                        // test data.
                        while (iterator.hasNext()) {
                            TestItem entryItem = (TestItem) iterator.next();
                            composition.process(entryItem.testCase.getSnapshot(), true);
                        }

                        // Blocks this background thread until the callback for the last item
                        // releases the gate. Only then is the composition torn down.
                        gate.await();
                        // The listener is removed before destroy so that a later suite's
                        // composition is the only source of callbacks to this runner.
                        composition.removeListener(this);
                        composition.destroy();
                        Logger.verbose("eng-acc-test", "======================================================================================================");
                        Logger.verbose("eng-acc-test", "\tEND TEST SET : " + testSetName);
                        Logger.verbose("eng-acc-test", "======================================================================================================");
                        Logger.fine("eng-acc-test", " ");
                    }
                }
            }
        } catch (Exception e) {
            // Catches any exception from asset listing, parsing or the run itself. It logs the
            // current suite name and returns without printing the summary.
            e.printStackTrace();
            Logger.fine("eng-acc-test", "======================================================================================================");
            Logger.fine("eng-acc-test", "                  ACCESSIBILITY TEST ERROR");
            Logger.fine("eng-acc-test", "                    TEST SET : " + testSetName);
            Logger.fine("eng-acc-test", "======================================================================================================");
            Logger.logExceptionWithMessage("eng-acc-test", e);
            return;
        }

        // Built only after every suite has run, so the report sees the results that reportResult
        // stored in each test case.
        ResultReport report = new ResultReport(testSets);
        report.printReport();
        if (skippedSets.size() > 0) {
            Logger.fine("eng-acc-test", " ");
            Logger.fine("eng-acc-test", "======================================================================================================");
            Logger.fine("eng-acc-test", "  SKIP LIST");
            Logger.fine("eng-acc-test", "======================================================================================================");
            Iterator iterator = skippedSets.iterator();

            while (iterator.hasNext()) {
                String skipped = (String) iterator.next();
                Logger.verbose("eng-acc-test", " " + skipped);
            }

            Logger.fine("eng-acc-test", "======================================================================================================");
            Logger.fine("eng-acc-test", " ");
        }

        Logger.fine("eng-acc-test", " ");
        Logger.fine("eng-acc-test", "======================================================================================================");
        Logger.fine("eng-acc-test", "                  ACCESSIBILITY TEST END");
        Logger.fine("eng-acc-test", "======================================================================================================");
        Logger.fine("eng-acc-test", " ");
    }

    /**
     * Picks the log level from the severity sign of the kind: negative goes to fine, positive to
     * detail and zero to config. For example, OK_ACCEPTABLE (severity 1) goes to detail and
     * PERFECT (0) to config. The kind is also stored on the test case for the final report.
     */
    private void reportResult(TestItem item, ResultKind kind, ExtraInfo.Reason reason) {
        String line = kind.getLabel() + " " + item + (reason != null ? " R : " + reason : "");
        if (kind.isFailure()) {
            Logger.fine("eng-acc-test", line);
        } else if (kind.isPositive()) {
            Logger.detail("eng-acc-test", line);
        } else {
            Logger.config("eng-acc-test", line);
        }

        item.testCase.setResult(kind);
    }

    /**
     * Judges one replayed snapshot. The checks run in a fixed order: a case expected to be
     * ignored, then a known error, then an invalid actual screen, and finally a full comparison.
     * The first check that applies decides the result. The gate is released at the end for the
     * last item of the suite.
     */
    @Override
    public void onScreenCompositionChanged(ExtraInfo actual, AccessRecord record) {
        if (actual == null) {
            Logger.fine("eng-acc-test", "onScreenCompositionChanged : No ScreenCompositionInfo ");
        } else if (record != null) {
            TestItem item = (TestItem) record.getTestData();
            if (item == null) {
                Logger.fine("eng-acc-test", "onScreenCompositionChanged : not a VALID DATA -> " + record);
            } else {
                String text;
                // The first real case of a suite prints the suite header and comments and clears
                // the predictor.
                if (item.index == 0) {
                    Logger.verbose("eng-acc-test", "======================================================================================================");
                    Logger.verbose("eng-acc-test", "\tSTART TEST SET : " + item.testSet.toString());
                    Iterator iterator = item.testSet.getComments().iterator();

                    while (iterator.hasNext()) {
                        text = (String) iterator.next();
                        Logger.verbose("eng-acc-test", "\t\t" + text);
                    }

                    Logger.verbose("eng-acc-test", "======================================================================================================");
                    this.predictor.reset();
                }

                // A null attachment sets predictionMissing but keeps the earlier prediction. The
                // prediction read on the next line can therefore belong to an earlier case, and
                // the "(L)" marker in the logs shows that situation.
                this.predictor.setPredicted(record.getAttachment());
                // The default report stays NOT_COMPARED, which isMatched treats as unmatched. So
                // when there is no prediction at all, every branch that needs a match fails.
                CompareReport compareReport = new CompareReport();
                ExtraInfo prediction = this.predictor.getPredicted();
                if (prediction != null) {
                    compareReport = this.comparePredictionWithOptions(prediction.getLayout(), actual.getLayout(), item.testCase.getSnapshot().getScreen());
                }

                // When the case expects to be ignored: a valid actual screen fails, and an invalid
                // one passes only when this case supplied no prediction. An invalid screen that
                // does have a prediction only prints an error banner and records no result.
                if (item.testCase.getTestSetting().isExpectIgnored()) {
                    if (actual.isValid()) {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.FAIL_NOT_IGNORED, (ExtraInfo.Reason) null);
                        Logger.fine("eng-acc-test", "\tNOT IGNORED");
                        Logger.detail("eng-acc-test", "\tactual     : " + actual);
                    } else if (this.predictor.isPredictionMissing()) {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.OK_IGNORED, actual.getReason());
                    } else {
                        Logger.fine("eng-acc-test", "==================================================================");
                        Logger.fine("eng-acc-test", "================================================================== ");
                        Logger.fine("eng-acc-test", "   ERROR : CHECK STATE");
                        Logger.fine("eng-acc-test", "==================================================================");
                        Logger.fine("eng-acc-test", "================================================================== ");
                    }
                } else if (item.testCase.getTestSetting().isKnownError()) {
                    if (!compareReport.isMatched()) {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.FAIL_KNOWN, (ExtraInfo.Reason) null);
                        Logger.fine("eng-acc-test", "\tKNOWN ERROR");
                        text = "\t";
                        String marker = this.predictor.isPredictionMissing() ? "(L)" : "   ";
                        Logger.detail("eng-acc-test", text + "predic " + marker + " : " + prediction);
                        if (actual.isValid()) {
                            Logger.detail("eng-acc-test", "\tactual     : " + actual);
                        }
                    } else {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.OK_ERROR, (ExtraInfo.Reason) null);
                        Logger.detail("eng-acc-test", "\tKNOWN ERROR");
                        text = "\t";
                        String marker = this.predictor.isPredictionMissing() ? "(L)" : "   ";
                        Logger.detail("eng-acc-test", text + "predic " + marker + " : " + prediction);
                        if (actual.isValid()) {
                            Logger.detail("eng-acc-test", "\tactual     : " + actual);
                        }
                    }
                } else if (!actual.isValid()) {
                    // checked is set after a matched comparison and cleared when a different
                    // prediction object arrives. So an invalid screen that follows an already
                    // matched prediction counts as IGNORE, while one with an unchecked prediction
                    // fails.
                    if (this.predictor.isChecked()) {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.IGNORE, actual.getReason());
                    } else {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.FAIL_IGNORED, actual.getReason());
                        text = "\t";
                        String marker = this.predictor.isPredictionMissing() ? "(L)" : "   ";
                        Logger.detail("eng-acc-test", text + "predic " + marker + " : " + prediction);
                    }
                } else {
                    // A mismatch prints every message collected by the matcher before the
                    // prediction and actual dumps.
                    if (!compareReport.isMatched()) {
                        this.reportResult(item, AccessibilityTestRunner.ResultKind.FAIL, (ExtraInfo.Reason) null);
                        Iterator iterator = compareReport.getMessages().iterator();

                        while (iterator.hasNext()) {
                            String message = (String) iterator.next();
                            Logger.fine("eng-acc-test", message);
                        }

                        text = "\t";
                        String marker = this.predictor.isPredictionMissing() ? "(L)" : "   ";
                        Logger.detail("eng-acc-test", text + "predic " + marker + " : " + prediction);
                        Logger.detail("eng-acc-test", "\tactual     : " + actual);
                        Logger.detail("eng-acc-test", " ");
                    } else {
                        // Reaching this branch requires a matched report, and a report can only
                        // match if the comparison ran. So prediction is non-null here and toString
                        // is safe to call.
                        String predictionText = prediction.toString();
                        String actualText = actual.toString();
                        boolean identical = false;
                        if (predictionText.equals(actualText)) {
                            identical = true;
                        }

                        // Both PERFECT and OK need every compared field to be an exact match. They
                        // differ only in whether the full string forms are also equal. Any clipped
                        // or bar-merged match gives OK_ACCEPTABLE.
                        if (compareReport.isPerfect()) {
                            if (identical) {
                                this.reportResult(item, AccessibilityTestRunner.ResultKind.PERFECT, (ExtraInfo.Reason) null);
                            } else {
                                this.reportResult(item, AccessibilityTestRunner.ResultKind.OK, (ExtraInfo.Reason) null);
                            }
                        } else {
                            this.reportResult(item, AccessibilityTestRunner.ResultKind.OK_ACCEPTABLE, (ExtraInfo.Reason) null);
                        }

                        // Equal layouts can still print differently. The mark line sits under the
                        // actual line so that each '^' points at a differing character.
                        if (!identical) {
                            Logger.detail("eng-acc-test", "\t BUT check the difference between string itself");
                            String prefix = "\t";
                            String marker = this.predictor.isPredictionMissing() ? "(L)" : "   ";
                            Logger.detail("eng-acc-test", prefix + "predic " + marker + " : " + prediction);
                            Logger.detail("eng-acc-test", "\tactual     : " + actual);
                            Logger.detail("eng-acc-test", "\t             " + this.describeDiffMarks(predictionText, actualText));
                            Logger.detail("eng-acc-test", " ");
                        } else if (item.testCase.getTestSetting().isPrintResult()) {
                            Logger.detail("eng-acc-test", "\t PRINT because TestSetting.print_result = true");
                            String prefix = "\t";
                            String marker = this.predictor.isPredictionMissing() ? "(L)" : "   ";
                            Logger.detail("eng-acc-test", prefix + "predic " + marker + " : " + prediction);
                            Logger.detail("eng-acc-test", "\tactual     : " + actual);
                        }

                        // Marks this prediction as confirmed, so that later invalid screens with
                        // the same prediction are reported as IGNORE rather than as failures.
                        this.predictor.markChecked();
                    }

                    this.predictor.setPredicted(prediction);
                }

                // Only the last item of a suite has a reporter, and releasing it lets
                // runAllTestSets tear down the composition and move on.
                if (item.reporter != null) {
                    item.reporter.release();
                }
            }
        }
    }

    // Marks differing characters with '^' and the length difference with '#'
    private String describeDiffMarks(String first, String second) {
        // Example: "abcd" against "abxdef" gives "  ^ ##". Only the third character differs in the
        // shared four characters, and the two extra characters of the longer string become '#'.
        int maxLength = Math.max(first.length(), second.length());
        int minLength = Math.min(first.length(), second.length());
        StringBuilder builder = new StringBuilder();

        int position;
        for (position = 0; position < minLength; ++position) {
            if (first.charAt(position) != second.charAt(position)) {
                builder.append("^");
            } else {
                builder.append(" ");
            }
        }

        for (position = minLength; position < maxLength; ++position) {
            builder.append("#");
        }

        return builder.toString();
    }

    /**
     * The snapshot's ScreenInfo is used only to clip predicted bounds to the screen when a looser
     * rectangle match is allowed.
     */
    private CompareReport comparePredictionWithOptions(ScreenLayout prediction, ScreenLayout actual, ScreenInfo screen) {
        AccessibilityTestRunner.ScreenMatcher matcher = new AccessibilityTestRunner.ScreenMatcher(screen);
        return matcher.compareScreens(prediction, actual);
    }

    /**
     * Lets Gson leave out every field marked RuntimeField, while still handling every class.
     */
    private static class AnnotationExclusionStrategy implements ExclusionStrategy {
        private AnnotationExclusionStrategy() {
        }

        @Override
        public boolean shouldSkipField(FieldAttributes attributes) {
            if (attributes.getAnnotation(RuntimeField.class) != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    /**
     * Holds the current prediction of a suite and two flags across callbacks. predictionMissing
     * means the latest item supplied no prediction. checked means the current prediction has
     * already matched a valid screen.
     */
    private static class Predictor {
        ExtraInfo predicted;
        boolean predictionMissing;
        boolean checked;

        private Predictor() {
        }

        /**
         * A null argument only raises predictionMissing and keeps the previous prediction and its
         * checked flag. The same object again changes nothing. A new object replaces the
         * prediction and clears both flags.
         */
        public void setPredicted(ExtraInfo info) {
            if (info == null) {
                this.predictionMissing = true;
            } else if (info != this.predicted) {
                this.predictionMissing = false;
                this.predicted = info;
                this.checked = false;
            }
        }

        public ExtraInfo getPredicted() {
            return this.predicted;
        }

        /**
         * Called at index 0 of a suite, so the first case starts with no prediction and both flags
         * cleared.
         */
        public void reset() {
            this.predictionMissing = false;
            this.checked = false;
            this.predicted = null;
        }

        public boolean isPredictionMissing() {
            return this.predictionMissing;
        }

        public boolean isChecked() {
            return this.checked;
        }

        public void markChecked() {
            this.checked = true;
        }
    }

    /**
     * Ties a case to its suite, the last non-null prediction built before it, and its 0-based
     * position among the suite's non-null cases. reporter is set only on the last item.
     */
    public static class TestItem {
        public TestSuite testSet;
        public ExtraInfo prediction;
        public TestCase testCase;
        public TestCase[] items;
        int index;
        CountDownGate reporter;

        public TestItem(ExtraInfo prediction, TestSuite testSet, TestCase testCase, TestCase[] items, int index) {
            this.prediction = prediction;
            this.testCase = testCase;
            this.testSet = testSet;
            this.index = index;
            this.items = items;
        }

        public void setReporter(CountDownGate reporter) {
            this.reporter = reporter;
        }

        @Override
        public String toString() {
            // Shows the index as 1-based over the full case array length, including null entries.
            // For example, index 2 in a 5-entry suite prints "3/5".
            String details = this.testCase.getSnapshot().getTime() + "   " + (this.index + 1) + "/" + this.testSet.getTestItems().length;
            return "TestItem=[ " + details + " ]";
        }
    }

    /**
     * Starts at NOT_COMPARED, the highest ordinal, so the first update always lowers it. Messages
     * from every comparison step accumulate in insertion order.
     */
    public static class CompareReport {
        MatchStatus result;
        private List<String> messages;

        public CompareReport() {
            this.result = MatchStatus.NOT_COMPARED;
            this.messages = new LinkedList();
        }

        // Keeps the worst status seen so far
        public void updateResult(MatchStatus status) {
            // Example: MATCHED and then MATCHED_ACCEPTABLE leave MATCHED_ACCEPTABLE, and a later
            // MATCHED does not raise it again. Passing NOT_COMPARED never changes the result.
            if (status.ordinal() < this.result.ordinal()) {
                this.result = status;
            }

        }

        public void addMessage(String message) {
            this.messages.add(message);
        }

        public List<String> getMessages() {
            return this.messages;
        }

        /**
         * NOT_COMPARED counts as unmatched, so a report that no comparison has touched fails.
         */
        public boolean isMatched() {
            return this.result == MatchStatus.MATCHED || this.result == MatchStatus.MATCHED_ACCEPTABLE;
        }

        public boolean isPerfect() {
            return this.result == MatchStatus.MATCHED;
        }
    }

    /**
     * Compares two screen layouts window by window. The ScreenInfo given to the constructor is
     * used only to clip the second rectangle of a pair to the screen.
     */
    static class ScreenMatcher {
        private ScreenInfo options = null;

        public ScreenMatcher(ScreenInfo options) {
            this.options = options;
        }

        /**
         * Each candidate is checked against a fresh report with descriptions off, so a failed
         * trial adds no messages. The window under test is passed as the actual side, so rectangle
         * clipping applies to the candidate.
         */
        private boolean matchesAnyElement(WindowInfo window, List<WindowInfo> candidates, AccessibilityTestRunner.ComparisonFlags flags) {
            for (WindowInfo candidate : candidates) {
                AccessibilityTestRunner.CompareReport report = new AccessibilityTestRunner.CompareReport();
                this.compareElement(report, candidate, window, flags, (String) null, false);
                if (report.isMatched()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Bars, input method, apps, popups and PIP all update the same report, so any NOT_MATCHED
         * among them makes the screen fail. barsMatched is captured before the input method is
         * compared, so only the two bars decide whether app bounds may be extended by bar bounds.
         */
        private CompareReport compareScreens(ScreenLayout prediction, ScreenLayout actual) {
            AccessibilityTestRunner.ComparisonFlags flags = new AccessibilityTestRunner.ComparisonFlags();
            AccessibilityTestRunner.CompareReport report = new AccessibilityTestRunner.CompareReport();
            flags.clear();
            flags.withVisibility().withType().withRect();
            this.compareElement(report, prediction.getNavigationBar(), actual.getNavigationBar(), flags, "NavigationBar", true);
            this.compareElement(report, prediction.getStatusBar(), actual.getStatusBar(), flags, "Status", true);
            boolean barsMatched = report.isMatched();
            this.compareElement(report, prediction.getInputMethod(), actual.getInputMethod(), flags, "Input", true);
            this.compareApps(report, prediction, actual, barsMatched);
            this.comparePopups(report, prediction, actual);
            flags.clear();
            // PIP also requires the same package and class name through bit 1, on top of the
            // checks used for the bars.
            flags.withVisibility().withType().withPackage().withRect();
            this.compareElement(report, prediction.getPip(), actual.getPip(), flags, "PIP", true);
            return report;
        }

        private boolean isSameApp(WindowInfo first, WindowInfo second) {
            return TextUtils.equals(first.getPackageName(), second.getPackageName()) && TextUtils.equals(first.getClassName(), second.getClassName());
        }

        /**
         * First checks that every app on each side has an exact counterpart on the other side,
         * comparing visibility, type, package and class, package, and exact bounds. Only apps left
         * over from that pass are retried with looser bounds rules. If either side has no apps,
         * the comparison fails outright.
         */
        private void compareApps(CompareReport report, ScreenLayout prediction, ScreenLayout actual, boolean useBars) {
            ComparisonFlags flags = new ComparisonFlags();
            List<WindowInfo> predictedApps = new LinkedList<>();
            List<WindowInfo> actualApps = new LinkedList<>();
            List<WindowInfo> predictionOnly = new LinkedList<>();
            List<WindowInfo> actualOnly = new LinkedList<>();
            predictedApps.clear();
            actualApps.clear();
            actualOnly.clear();
            predictionOnly.clear();
            boolean mismatch = false;
            Rect navigationBounds = null;
            Rect statusBounds = null;

            if (prediction.getAppCount() != 0 && actual.getAppCount() != 0) {
                int index;
                for (index = 0; index < actual.getAppCount(); ++index) {
                    actualApps.add(actual.getApp(index));
                }

                for (index = 0; index < prediction.getAppCount(); ++index) {
                    predictedApps.add(prediction.getApp(index));
                }

                flags.clear();
                // With bit 4, bounds must be identical: no clipping is allowed in this exact pass.
                flags.withVisibility().withType().withPackage().withActivity().withExactRect();

                for (WindowInfo app : actualApps) {
                    if (!this.matchesAnyElement(app, predictedApps, flags)) {
                        actualOnly.add(app);
                        mismatch = true;
                    }
                }

                for (WindowInfo app : predictedApps) {
                    if (!this.matchesAnyElement(app, actualApps, flags)) {
                        predictionOnly.add(app);
                        mismatch = true;
                    }
                }

                if (!mismatch) {
                    report.updateResult(AccessibilityTestRunner.MatchStatus.MATCHED);
                } else {
                    flags.clear();
                    flags.withVisibility().withType().withPackage().withActivity().withExactRect();
                    // Bar bounds are used only when the bars themselves matched and are visible in
                    // the prediction. Otherwise they stay null, and boundsMatch falls back to
                    // plain equality.
                    if (useBars) {
                        if (prediction.getNavigationBar().isVisible()) {
                            navigationBounds = prediction.getNavigationBar().getBounds();
                        }

                        if (prediction.getStatusBar().isVisible()) {
                            statusBounds = prediction.getStatusBar().getBounds();
                        }
                    }

                    // An unmatched actual app is accepted when an unmatched predicted app with the
                    // same package and class has equal bounds, either after merging adjacent bar
                    // areas or after clipping the predicted bounds to the screen. Either way the
                    // best possible result is MATCHED_ACCEPTABLE.
                    for (WindowInfo actualApp : actualOnly) {
                        boolean found = false;
                        for (WindowInfo predictedApp : predictionOnly) {
                            if (!this.isSameApp(actualApp, predictedApp)) {
                                continue;
                            }
                            if (this.boundsMatch(actualApp.getBounds(), predictedApp.getBounds(), navigationBounds, statusBounds)) {
                                found = true;
                                report.updateResult(AccessibilityTestRunner.MatchStatus.MATCHED_ACCEPTABLE);
                                break;
                            }
                            if (this.matchesAcceptable(actualApp.getBounds(), predictedApp.getBounds())) {
                                found = true;
                                report.updateResult(AccessibilityTestRunner.MatchStatus.MATCHED_ACCEPTABLE);
                                break;
                            }
                        }
                        if (!found) {
                            report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                            report.addMessage("\t * APP : " + actualApp + " is MISSED in PREDICTION");
                        }
                    }

                    // The reverse pass is needed because a predicted app can be left unmatched
                    // even when every actual app found a partner.
                    for (WindowInfo predictedApp : predictionOnly) {
                        boolean found = false;
                        for (WindowInfo actualApp : actualOnly) {
                            if (!this.isSameApp(actualApp, predictedApp)) {
                                continue;
                            }
                            if (this.boundsMatch(actualApp.getBounds(), predictedApp.getBounds(), navigationBounds, statusBounds)) {
                                found = true;
                                report.updateResult(AccessibilityTestRunner.MatchStatus.MATCHED_ACCEPTABLE);
                                break;
                            }
                            if (this.matchesAcceptable(actualApp.getBounds(), predictedApp.getBounds())) {
                                found = true;
                                report.updateResult(AccessibilityTestRunner.MatchStatus.MATCHED_ACCEPTABLE);
                                break;
                            }
                        }
                        if (!found) {
                            report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                            report.addMessage("\t * APP : " + predictedApp + " is MISSED in ACTUAL");
                        }
                    }
                }
            } else {
                report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                if (prediction.getAppCount() == 0) {
                    report.addMessage("\t * APP :  prediction HAS NO APPS");
                }

                if (actual.getAppCount() == 0) {
                    report.addMessage("\t * APP :  actual     HAS NO APPS");
                }

            }
        }

        /**
         * Popups must match in both directions using visibility, type, package and class, and
         * bounds, where the second rectangle may be clipped to the screen. After that they must
         * also match one to one by position. Two empty popup lists produce MATCHED.
         */
        private void comparePopups(AccessibilityTestRunner.CompareReport report, ScreenLayout prediction, ScreenLayout actual) {
            AccessibilityTestRunner.ComparisonFlags flags = new AccessibilityTestRunner.ComparisonFlags();
            List<WindowInfo> predictedPopups = new LinkedList<>();
            List<WindowInfo> actualPopups = new LinkedList<>();
            List<WindowInfo> predictionOnly = new LinkedList<>();
            List<WindowInfo> actualOnly = new LinkedList<>();
            predictedPopups.clear();
            actualPopups.clear();
            actualOnly.clear();
            predictionOnly.clear();


            for (int index = 0; index < actual.getPopupCount(); ++index) {
                actualPopups.add(actual.getPopup(index));
            }

            for (int index = 0; index < prediction.getPopupCount(); ++index) {
                predictedPopups.add(prediction.getPopup(index));
            }

            flags.clear();
            flags.withVisibility().withType().withPackage().withRect();
            boolean mismatch = false;
            Iterator<WindowInfo> iterator = actualPopups.iterator();

            while (iterator.hasNext()) {
                WindowInfo popup = iterator.next();
                if (!this.matchesAnyElement(popup, predictedPopups, flags)) {
                    report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                    report.addMessage("\t * POP : " + popup + " is MISSED in PREDICTION");
                    mismatch = true;
                }
            }

            iterator = predictedPopups.iterator();

            while (iterator.hasNext()) {
                WindowInfo popup = iterator.next();
                if (!this.matchesAnyElement(popup, actualPopups, flags)) {
                    report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                    report.addMessage("\t * POP : " + popup + " is MISSED in ACTUAL");
                    mismatch = true;
                }
            }

            // Any-match in both directions does not prove equal lists. For example, actual [A, A2]
            // against predicted [A], where both actual popups match A, passes both loops but fails
            // the count check.
            if (!mismatch) {
                if (actualPopups.size() == predictedPopups.size()) {
                    for (int index = 0; index < actualPopups.size(); ++index) {
                        ComparisonResults results = this.compareFields(actualPopups.get(index), predictedPopups.get(index), flags);
                        if (results.overallResult() == AccessibilityTestRunner.MatchStatus.NOT_MATCHED) {
                            report.addMessage("\t * POP : SAME ? BUT ORDER is DIFFERENT!!!");
                            report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                            return;
                        }
                    }
                } else {
                    report.addMessage("\t * POP : SAME ? BUT COUNT is not SAME");
                    report.updateResult(AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                }

                // Never raises a result that an earlier step lowered, so a count or order failure
                // above still stands.
                report.updateResult(AccessibilityTestRunner.MatchStatus.MATCHED);

            }
        }

        /**
         * True when any edge of rect lies on the opposite edge line of other. Whether the two
         * rectangles overlap along that edge is not checked.
         */
        private boolean isAdjacent(Rect rect, Rect other) {
            return rect.left == other.right || rect.top == other.bottom || rect.right == other.left || rect.bottom == other.top;
        }

        /**
         * Stretches rect over other only in the direction where they touch. Vertical contact keeps
         * rect's left and right, horizontal contact keeps rect's top and bottom, and no contact
         * gives an empty rectangle. For example, (0,100,1000,2000) touching (0,2000,1080,2100)
         * gives (0,100,1000,2100).
         */
        private Rect mergeAdjacent(Rect rect, Rect other) {
            Rect merged = new Rect(rect);
            merged.union(other);
            if (rect.top != other.bottom && rect.bottom != other.top) {
                if (rect.left != other.right && rect.right != other.left) {
                    merged.setEmpty();
                } else {
                    merged.top = rect.top;
                    merged.bottom = rect.bottom;
                }
            } else {
                merged.left = rect.left;
                merged.right = rect.right;
            }

            return merged;
        }

        /**
         * Extends each rectangle separately by the navigation bar and by the status bar, then
         * compares the unions. Example: predicted (0,100,1080,2000) with status (0,0,1080,100) and
         * nav (0,2000,1080,2100) becomes (0,0,1080,2100). Actual (0,0,1080,2100) touches neither
         * bar and stays the same, so the two match.
         */
        private boolean boundsMatch(Rect first, Rect second, Rect navigationBounds, Rect statusBounds) {
            if (navigationBounds == null && statusBounds == null) {
                return first.equals(second);
            } else {
                Rect firstWithNavigation = new Rect(first);
                Rect secondWithNavigation = new Rect(second);
                if (navigationBounds != null) {
                    if (this.isAdjacent(firstWithNavigation, navigationBounds)) {
                        firstWithNavigation = this.mergeAdjacent(firstWithNavigation, navigationBounds);
                    }

                    if (this.isAdjacent(secondWithNavigation, navigationBounds)) {
                        secondWithNavigation = this.mergeAdjacent(secondWithNavigation, navigationBounds);
                    }
                }

                Rect firstWithStatus = new Rect(first);
                Rect secondWithStatus = new Rect(second);
                if (statusBounds != null) {
                    if (this.isAdjacent(firstWithStatus, statusBounds)) {
                        firstWithStatus = this.mergeAdjacent(firstWithStatus, statusBounds);
                    }

                    if (this.isAdjacent(secondWithStatus, statusBounds)) {
                        secondWithStatus = this.mergeAdjacent(secondWithStatus, statusBounds);
                    }
                }

                firstWithNavigation.union(firstWithStatus);
                secondWithNavigation.union(secondWithStatus);
                return firstWithNavigation.equals(secondWithNavigation);
            }
        }

        /**
         * Clips the second rectangle to the screen before comparing. Callers pass predicted app
         * bounds as the second argument.
         */
        private boolean matchesAcceptable(Rect bounds, Rect other) {
            Rect clipped = new Rect(other);
            this.options.clipToScreen(clipped);
            return bounds.equals(clipped);
        }

        /**
         * The first window argument is the prediction and the second is the actual, but
         * compareFields receives them as (actual, prediction), so any clipping applies to the
         * prediction. Messages are added only when describe is true.
         */
        private void compareElement(AccessibilityTestRunner.CompareReport report, WindowInfo prediction, WindowInfo actual, AccessibilityTestRunner.ComparisonFlags flags, String name, boolean describe) {
            AccessibilityTestRunner.ComparisonResults results = this.compareFields(actual, prediction, flags);
            if (describe) {
                for (int index = 0; index < results.size(); ++index) {
                    if (results.getResult(index) == AccessibilityTestRunner.MatchStatus.NOT_MATCHED) {
                        report.addMessage(this.describeFieldDifference(name, prediction, actual, index));
                    }
                }
            }

            report.updateResult(results.overallResult());
        }

        /**
         * Bit meanings here: 5 is visibility, 0 is type, 1 is package and class name together, 2
         * is package name alone, 4 is exact bounds and 3 is bounds that may use clipping. Bits 3
         * and 4 both write result slot 3, and slot 4 is never written, so describeFieldDifference
         * is not reached with field 4 from compareElement.
         */
        public ComparisonResults compareFields(WindowInfo first, WindowInfo second, ComparisonFlags flags) {
            AccessibilityTestRunner.ComparisonResults results = new AccessibilityTestRunner.ComparisonResults();
            if (flags.isEnabled(5)) {
                // Two invisible windows match without checking any other field, and a visibility
                // difference fails immediately. In both cases later slots stay NOT_COMPARED and do
                // not affect overallResult.
                if (!first.isVisible() && !second.isVisible()) {
                    results.setResult(5, AccessibilityTestRunner.MatchStatus.MATCHED);
                    return results;
                }

                if (first.isVisible() != second.isVisible()) {
                    results.setResult(5, AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                    return results;
                }

                results.setResult(5, AccessibilityTestRunner.MatchStatus.MATCHED);
            }

            if (flags.isEnabled(0)) {
                if (first.getType() != second.getType()) {
                    results.setResult(0, AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                } else {
                    results.setResult(0, AccessibilityTestRunner.MatchStatus.MATCHED);
                }
            }

            if (flags.isEnabled(1)) {
                if (!this.isSameApp(first, second)) {
                    results.setResult(1, AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                } else {
                    results.setResult(1, AccessibilityTestRunner.MatchStatus.MATCHED);
                }
            }

            if (flags.isEnabled(2)) {
                if (!TextUtils.equals(first.getPackageName(), second.getPackageName())) {
                    results.setResult(2, AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                } else {
                    results.setResult(2, AccessibilityTestRunner.MatchStatus.MATCHED);
                }
            }

            if (flags.isEnabled(4)) {
                if (first.getBounds().equals(second.getBounds())) {
                    results.setResult(3, AccessibilityTestRunner.MatchStatus.MATCHED);
                } else {
                    results.setResult(3, AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                }
            }

            if (flags.isEnabled(3)) {
                if (first.getBounds().equals(second.getBounds())) {
                    results.setResult(3, AccessibilityTestRunner.MatchStatus.MATCHED);
                } else {
                    // Only the second window's bounds are clipped. A second rectangle that extends
                    // past the screen but equals the first once clipped counts as
                    // MATCHED_ACCEPTABLE.
                    Rect clipped = new Rect(second.getBounds());
                    this.options.clipToScreen(clipped);
                    if (first.getBounds().equals(clipped)) {
                        results.setResult(3, AccessibilityTestRunner.MatchStatus.MATCHED_ACCEPTABLE);
                    } else {
                        results.setResult(3, AccessibilityTestRunner.MatchStatus.NOT_MATCHED);
                    }
                }
            }
            return results;
        }

        private String formatDifference(String name, String field, Object prediction, Object actual) {
            return "\t * " + name + " Different " + field + " => prediction : " + prediction + " <-> actual : " + actual;
        }


        /**
         * Field numbers follow the ComparisonResults slots. Field 1 shows package names, and field
         * 2 shows window titles under the ACTIVITY label. Any field other than 0, 1, 2, 3 or 5
         * throws.
         */
        private String describeFieldDifference(String name, WindowInfo prediction, WindowInfo actual, int field) {

            String description;
            if (field == 5) {
                description = this.formatDifference(name, "VISIBILITY", prediction.isVisible(), actual.isVisible());
            } else if (field == 0) {
                description = this.formatDifference(name, "TYPE      ", prediction.getType(), actual.getType());
            } else if (field == 1) {
                description = this.formatDifference(name, "PACKAGE   ", prediction.getPackageName(), actual.getPackageName());
            } else if (field == 2) {
                description = this.formatDifference(name, "ACTIVITY", prediction.getTitle(), actual.getTitle());
            } else {
                if (field != 3) {
                    throw new IllegalArgumentException("");
                }

                description = this.formatDifference(name, "RECT    ", prediction.getBounds(), actual.getBounds());
            }

            return description;
        }
    }

    /**
     * The order of the constants is used for ranking: a lower ordinal is a worse result.
     * NOT_COMPARED is last, so updateResult and overallResult never let it replace a real outcome.
     */
    public enum MatchStatus {
        NOT_MATCHED,
        MATCHED_ACCEPTABLE,
        MATCHED,
        NOT_COMPARED
    }

    /**
     * One status per field slot, all starting as NOT_COMPARED. Slot 5 is visibility, 0 is type, 1
     * is package and class, 2 is package, and 3 is bounds.
     */
    public static class ComparisonResults {
        private AccessibilityTestRunner.MatchStatus[] results = new AccessibilityTestRunner.MatchStatus[6];

        public ComparisonResults() {
            for (int index = 0; index < this.results.length; ++index) {
                this.results[index] = AccessibilityTestRunner.MatchStatus.NOT_COMPARED;
            }

        }

        public void setResult(int index, AccessibilityTestRunner.MatchStatus status) {
            this.results[index] = status;
        }

        public AccessibilityTestRunner.MatchStatus getResult(int index) {
            return this.results[index];
        }

        public int size() {
            return this.results.length;
        }

        // Returns the worst status among all fields
        public AccessibilityTestRunner.MatchStatus overallResult() {
            // Example: slots {MATCHED, NOT_COMPARED, MATCHED_ACCEPTABLE, ...} give
            // MATCHED_ACCEPTABLE. If every slot is NOT_COMPARED, the result is NOT_COMPARED.
            AccessibilityTestRunner.MatchStatus overall = AccessibilityTestRunner.MatchStatus.NOT_COMPARED;
            AccessibilityTestRunner.MatchStatus[] statuses = this.results;
            for (MatchStatus status : statuses) {
                AccessibilityTestRunner.MatchStatus worst;
                if (status.ordinal() < overall.ordinal()) {
                    worst = status;
                } else {
                    worst = overall;
                }
                overall = worst;
            }

            return overall;
        }
    }

    /**
     * Selects which checks compareFields performs. Each builder method sets one bit and returns
     * this so calls can be chained. clear() must run before a new combination, because flags
     * objects are reused between steps.
     */
    public static class ComparisonFlags {
        private BitSet flags = new BitSet(6);

        public ComparisonFlags() {
        }

        public ComparisonFlags withType() {
            this.flags.set(0);
            return this;
        }

        public ComparisonFlags withPackage() {
            this.flags.set(1);
            return this;
        }

        public ComparisonFlags withActivity() {
            this.flags.set(2);
            return this;
        }

        public ComparisonFlags withRect() {
            this.flags.set(3);
            return this;
        }

        /**
         * Makes compareFields require identical bounds in slot 3, without the clipping tolerance
         * of bit 3.
         */
        public ComparisonFlags withExactRect() {
            this.flags.set(4);
            return this;
        }

        public ComparisonFlags withVisibility() {
            this.flags.set(5);
            return this;
        }

        public void clear() {
            this.flags.clear();
        }

        public boolean isEnabled(int index) {
            return this.flags.get(index);
        }
    }

    /**
     * Only the sign of the severity is used here. Negative kinds are failures logged at fine,
     * positive kinds are logged at detail, and zero kinds are logged at config.
     */
    public enum ResultKind {
        FAIL(-2, "[ FAIL              ]"),
        FAIL_NOT_IGNORED(-2, "[ FAIL: NOT_IGNORED ]"),
        FAIL_IGNORED(-2, "[ FAIL:     IGNORED ]"),
        FAIL_KNOWN(-1, "[ FAIL:       KNOWN ]"),

        OK_IGNORED(1, "[ OK:       IGNORED ]"),
        PERFECT(0, "[ PERFECT           ]"),
        OK(0, "[ OK                ]"),
        OK_ACCEPTABLE(1, "[ OK:      ACCEPTED ]"),
        OK_ERROR(2, "[ OK:         ERROR ]"),
        IGNORE(2, "[ IGNORED           ]");

        private int severity;
        private String label;

        private ResultKind(int severity, String label) {
            this.severity = severity;
            this.label = label;
        }

        public boolean isFailure() {
            return this.severity < 0;
        }

        public boolean isPositive() {
            return this.severity > 0;
        }

        public String getLabel() {
            return this.label;
        }
    }
}
