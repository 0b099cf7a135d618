package com.dornero.uvs.core.utils.testitem;

import com.google.gson.annotations.SerializedName;
import com.dornero.uvs.core.accessibility.AccessibilityTestRunner;
import com.dornero.uvs.core.accessibility.GlobalConfig;

import java.util.List;

public class TestSet {
    @SerializedName("Comment")
    private List<String> comments;
    @SerializedName("DoNotTest")
    public boolean skip = false;
    @SerializedName("GlobalConfig")
    private GlobalConfig globalConfig = null;
    @SerializedName("TestItems")
    public TestItem[] testItems;

    @Persisted
    private String path;

    public List<String> getLines() {
        return comments;
    }

    public TestItem[] getItems() {
        return testItems;
    }

    public void setName(String path) {
        this.path = path;
    }

    /**
     * Run this before the items are resolved, since it also sets each item's timestamp.
     */
    public void init() {
        for (TestItem item : testItems) {
            item.prepare(globalConfig);
        }
    }

    /**
     * Appends to the given list without clearing it. Items whose fix state was never set match
     * only a null collect.
     */
    public void collectItems(List<TestItem> list, AccessibilityTestRunner.ResultType collect) {
        for (TestItem item : testItems) {
            if (item.getFixState() == collect) {
                list.add(item);
            }
        }
    }

    @Override
    public String toString() {
        // Yields "null" when setName was never called.
        return "" + path;
    }
}
