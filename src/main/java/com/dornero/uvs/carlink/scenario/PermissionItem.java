package com.dornero.uvs.carlink.scenario;

/**
 * One row of the starter's permission list: a permission group's title and description.
 */
public class PermissionItem {
    private final String title;
    private final String description;

    public PermissionItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
