package com.dornero.uvs.core.api.model;

/**
 * One package and the category level it belongs to, as read from the database, the cache or the
 * bundled list.
 */
public class AppCategoryData {
    private String name;
    private int category;

    public AppCategoryData(String name, int category) {
        this.name = name;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }
}
