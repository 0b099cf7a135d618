package com.dornero.uvs.carlink.scenario;

/**
 * A permission group with the string resources of its rationale title and description.
 */
class PermissionGroup {
    private final String group;
    private final int titleRes;
    private final int descriptionRes;

    PermissionGroup(String group, int titleRes, int descriptionRes) {
        this.group = group;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    String getGroup() {
        return group;
    }

    int getTitleRes() {
        return titleRes;
    }

    int getDescriptionRes() {
        return descriptionRes;
    }
}
