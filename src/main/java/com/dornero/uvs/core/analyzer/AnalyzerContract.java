package com.dornero.uvs.core.analyzer;

import com.dornero.uvs.core.accessibility.AccessibilityRecord;

/**
 * An analyzer turns each accessibility record into a LayoutState and hands both to its callback.
 */
public interface AnalyzerContract {

    interface Analyzer {
        void setListener(Callback listener);

        void analyze(AccessibilityRecord record);
    }

    interface Callback {
        void onNodeChanged(LayoutState state, AccessibilityRecord record);
    }
}
