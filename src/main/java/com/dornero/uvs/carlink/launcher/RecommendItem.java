/*
 * Holds one recommended app entry as the recommendation list gives it: title, subtitle, package
 * name and a category type that picks the recommendation icon. Once RecommendLoader binds an
 * installed AppInfo through setAppInfo, that app is marked recommended, and the hidden and fixed
 * queries read from it. A selected flag tracks UI selection separately from the app.
 */
package com.dornero.uvs.carlink.launcher;

import com.dornero.uvs.carlink.R;

import java.io.Serializable;

public class RecommendItem implements Serializable {
    private String title;
    private String subtitle;
    private String packageName;
    private int iconRes;
    private int type;
    private boolean selected = false;

    private String key;
    private String description = "";
    private boolean flagged = false;

    private AppInfo appInfo = null;

    public RecommendItem(int type, String title, String subtitle, String packageName) {
        this.title = title;
        this.subtitle = subtitle;
        this.packageName = packageName;
        this.type = type;
        // Types 0 to 3 mean map, music, radio and video. Any other type leaves iconRes at 0.
        switch (this.type) {
            case 0:
                this.iconRes = R.drawable.main_menu_map_rec_selector;
                break;
            case 1:
                this.iconRes = R.drawable.main_menu_music_rec_selector;
                break;
            case 2:
                this.iconRes = R.drawable.main_menu_radio_rec_selector;
                break;
            case 3:
                this.iconRes = R.drawable.main_menu_video_rec_selector;
                break;
        }
    }

    /**
     * Passing null unbinds the item but does not clear the recommended mark on an app that was
     * bound earlier.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        if (appInfo != null) {
            appInfo.setRecommended(true);
        }
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    public String getKey() {
        return key;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getSubtitle() {
        return this.subtitle;
    }


    public String getTitle() {
        return this.title;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getType() {
        return this.type;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * With no bound app, this counts as not hidden, and isAppFixed likewise as not fixed.
     */
    public boolean isAppHidden() {
        if (this.appInfo == null) return false;
        return this.appInfo.isHidden();
    }

    public boolean isAppFixed() {
        if (this.appInfo == null) return false;
        return this.appInfo.isFixed();
    }


    /**
     * Example: a selected item titled Maps with no app gives "re_info=[(Maps) W ,null ]".
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("re_info=[");
        b.append("(").append(title).append(") ");
        if (isSelected()) {
            b.append("W");
        } else {
            b.append("_");
        }
        b.append(" ,").append(this.appInfo).append(" ]");
        return b.toString();
    }
}
