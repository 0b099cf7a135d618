package com.dornero.uvs.core.utils.testing;

import com.google.gson.annotations.SerializedName;
import com.dornero.uvs.core.accessibility.AccessibilityTestRunner;
import com.dornero.uvs.core.accessibility.GlobalConfig;

import java.util.List;

public class TestSuite {
    @SerializedName("Comment")
    private List<String> comments;
    @SerializedName("DoNotTest")
    public boolean doNotTest = false;
    @SerializedName("GlobalConfig")
    private GlobalConfig globalConfig = null;
    @SerializedName("TestItems")
    public TestItem[] testItems;

    @RuntimeField
    private String path;

    public List<String> getComments() {
        return comments;
    }

    public TestItem[] getTestItems() {
        return testItems;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Run this before the items are resolved, since it also sets each item's timestamp.
     */
    public void applyGlobalConfig() {
        for (TestItem item : testItems) {
            item.update2(globalConfig);
        }
    }

    /**
     * Appends to the given list without clearing it. Items whose root node was never set match
     * only a null collect.
     */
    public void collectItems(List<TestItem> list, AccessibilityTestRunner.ResultKind collect) {
        for (TestItem item : testItems) {
            if (item.getRootNode() == collect) {
                list.add(item);
            }
        }
    }

    @Override
    public String toString() {
        // Yields "null" when setPath was never called.
        return "" + path;
    }
}
