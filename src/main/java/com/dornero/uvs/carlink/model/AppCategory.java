package com.dornero.uvs.carlink.model;

import com.dornero.uvs.carlink.launcher.AppInfo;

/**
 * A category of apps (map, music, radio, video) as the hotkey panel shows and switches it.
 */
public interface AppCategory {
    int getCategory();

    int getAppCount();

    AppInfo getApp(int pos);

    int getIconResId(int variant);
}
