package com.dornero.uvs.core.accessibility;

import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.testitem.TestItem;
import com.dornero.uvs.core.utils.testitem.TestSet;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Sums up the results that the accessibility test runner set on the items of its test sets: one
 * line per item that did not pass, then the count of each result.
 */
public class TestResultReport {
    private final List<TestSet> testSets;

    public TestResultReport(List<TestSet> testSets) {
        this.testSets = testSets;
    }

    public void printReport() {
        Map<AccessibilityTestRunner.ResultType, Integer> counts = new EnumMap<>(AccessibilityTestRunner.ResultType.class);
        int notRun = 0;
        CrashLogger.logTrace("eng-acc-test", "TEST RESULT : " + testSets.size() + " test sets");
        for (TestSet testSet : testSets) {
            for (TestItem item : testSet.getItems()) {
                if (item == null) {
                    continue;
                }
                AccessibilityTestRunner.ResultType result = item.getFixState();
                if (result == null) {
                    notRun++;
                    continue;
                }
                Integer n = counts.get(result);
                counts.put(result, (n == null) ? 1 : n + 1);
                if (result.isFailure()) {
                    CrashLogger.logTrace("eng-acc-test", result + " " + testSet + " [" + item.getStartTime() + "]");
                }
            }
        }
        for (Map.Entry<AccessibilityTestRunner.ResultType, Integer> e : counts.entrySet()) {
            CrashLogger.logTrace("eng-acc-test", e.getKey() + " : " + e.getValue());
        }
        CrashLogger.logTrace("eng-acc-test", "NOT RUN : " + notRun);
    }
}
