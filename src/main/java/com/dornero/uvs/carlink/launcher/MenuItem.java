/*
 * Models one main-menu entry. A type, a kind and an ordered list of apps pinned to it together
 * decide its label and icon. The kind selects a row in labelIds and iconIds: kinds 0 to 6 are
 * fixed categories, 7 shows the vendor state, and 8 or above takes its label and icon from its
 * first app. Every add marks the AppInfo fixed and every removal or clear unmarks it, so the flag
 * tracks membership. Apps can also be addressed by their launch-intent URI strings, which line up
 * index for index with the apps list.
 */
package com.dornero.uvs.carlink.launcher;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.model.AppCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuItem implements Serializable, AppCategory {
    /**
     * Indexed by kind from 0 to 7. Kind 8 has no entry here, and getLabelId returns 0 for it
     * instead.
     */
    public static ArrayList<Integer> labelIds = new ArrayList<Integer>() {{
        add(R.string.label_map);
        add(R.string.label_music);
        add(R.string.label_radio);
        add(R.string.label_video);
        add(R.string.label_phone);
        add(R.string.label_messages);
        add(R.string.label_apps);
        add(R.string.label_manufacturer_ready);
    }};

    /**
     * Each row holds three drawables chosen by app count: index 0 for no apps, 1 for one, and 2
     * for several. Row 8 is the add icon, and its two 0 entries are unused by getIcon.
     */
    public static ArrayList<ArrayList<Integer>> iconIds = new ArrayList<ArrayList<Integer>>() {
        {
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_map_off_selector);
                    add(R.drawable.main_menu_map_on_selector);
                    add(R.drawable.main_menu_map_folder_selector);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_music_off_selector);
                    add(R.drawable.main_menu_music_on_selector);
                    add(R.drawable.main_menu_music_folder_selector);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_radio_off_selector);
                    add(R.drawable.main_menu_radio_on_selector);
                    add(R.drawable.main_menu_radio_folder_selector);
                }
            });
            add(new ArrayList<Integer>() {
               {
                   add(R.drawable.main_menu_video_off_selector);
                   add(R.drawable.main_menu_video_on_selector);
                   add(R.drawable.main_menu_video_folder_selector);
               }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_phone_on_selector);
                    add(R.drawable.main_menu_phone_on_selector);
                    add(R.drawable.main_menu_phone_on_selector);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_message_on_selector);
                    add(R.drawable.main_menu_message_on_selector);
                    add(R.drawable.main_menu_message_on_selector);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_apps_on_selector);
                    add(R.drawable.main_menu_apps_on_selector);
                    add(R.drawable.main_menu_apps_on_selector);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_connect_off_selector);
                    add(R.drawable.main_menu_connect_on_selector);
                    add(R.drawable.main_menu_connect_on_selector);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(R.drawable.main_menu_add);
                    add(0);
                    add(0);
                }
            });

        }
    };

    private int type;
    private int kind;
    private ResourceProvider resourceProvider;
    /**
     * Order matters, because getApp, removeApp and removeAppUri all work by position.
     */
    private final List<AppInfo> apps = new ArrayList();

    /**
     * Without a kind, the item defaults to kind 8, the app-backed entry. No ResourceProvider is
     * set here.
     */
    public MenuItem(int _type) {
        super();
        this.type = _type;
        this.kind = 8;

    }

    public MenuItem(int _type, int _kind) {
        super();
        this.type = _type;
        this.kind = _kind;

    }

    public MenuItem(int _type, int _kind, List<AppInfo> appUris, ResourceProvider resourceProvider) {
        super();
        this.type = _type;
        this.kind = _kind;
        this.resourceProvider = resourceProvider;
        if (appUris != null) {
            for (AppInfo appInfo : appUris) {
                this.addApp(appInfo);
            }
        }
    }

    /**
     * Unmarks each app before clearing, so the apps no longer report themselves as fixed.
     */
    public void clearApps() {
        for (AppInfo appInfo : this.apps) {
            appInfo.setFixed(false);
        }
        this.apps.clear();
    }

    public int getType() {
        return type;
    }

    /**
     * Null is ignored. The same AppInfo can be added twice, and it then appears twice.
     */
    public void addApp(AppInfo appInfo) {
        if (appInfo != null) {
            appInfo.setFixed(true);
            this.apps.add(appInfo);
        }
    }

    public List<AppInfo> getApps() {
        return this.apps;
    }

    /**
     * Returns null when pos is at or past the end.
     */
    public AppInfo getApp(int pos) {
        if (this.apps.size() > pos) {
            return this.apps.get(pos);
        }
        return null;
    }

    /**
     * Each entry is the app's launch intent as a URI string. Custom intents are included, since
     * getLaunchIntent returns them.
     */
    public List<String> getAppUris() {
        List<String> uris = new ArrayList<String>();
        if (this.apps != null) {
            for (AppInfo appInfo : this.apps) {
                uris.add(appInfo.getLaunchIntent().toUri(0));
            }
        }
        return uris;
    }


    /**
     * A null argument leaves the current apps untouched. Otherwise the old apps are unmarked
     * before the new ones are added and marked.
     */
    public void setApps(ArrayList<AppInfo> newApps) {
        if (newApps != null) {
            for (AppInfo appInfo : this.apps) {
                appInfo.setFixed(false);
            }
            this.apps.clear();
            for (AppInfo appInfo : newApps) {
                this.addApp(appInfo);
            }
        }
    }

    /**
     * An out-of-range position is ignored silently.
     */
    public void removeApp(int pos) {
        try {
            AppInfo item = this.apps.get(pos);
            this.apps.remove(pos);
            item.setFixed(false);
        } catch (IndexOutOfBoundsException ignored) {

        }
    }

    /**
     * Works because getAppUris lists URIs in the same order as apps. Only the first match is
     * removed.
     */
    public void removeAppUri(String appUri) {
        int index = getAppUris().indexOf(appUri);
        if (index >= 0) {
            apps.remove(index).setFixed(false);
        }
    }

    public boolean isManufacturerReady() {
        return this.kind == 7;
    }

    public boolean isApps() {
        return this.kind == 6;
    }

    public int getAppCount() {
        return this.apps.size();
    }

    public boolean isEmpty() {
        return this.apps.size() == 0;
    }

    public boolean isSingle() {
        return this.apps.size() == 1;
    }

    public boolean isMultiple() {
        return this.apps.size() > 1;
    }

    public int getKind() {
        return kind;
    }

    /**
     * The category of a folder slot is its kind: 0 map, 1 music, 2 radio, 3 video.
     */
    @Override
    public int getCategory() {
        return kind;
    }

    /**
     * Maps the app count to an icon column. For example, 0 apps gives 0, 1 app gives 1, and 3 apps
     * give 2. The last else branch cannot be reached, since a size is never negative.
     */
    private int getIconVariant() {
        int count = this.apps.size();
        if (count == 0) {
            return 0;
        } else if (count == 1) {
            return 1;
        } else if (count > 1) {
            return 2;
        } else {
            return 0;
        }
    }

    private int getLabelId() {
        if (this.kind == 8) {
            return 0;
        } else {
            return labelIds.get(this.kind);
        }
    }

    /**
     * Kinds below 7 read a string resource through the ResourceProvider. Kind 7 asks
     * CarlinkManager's vendor manager for a state label. Any higher kind uses the first app's
     * label, or an empty string when there are no apps.
     */
    public String getLabel() {
        if (this.kind < 7) {
            return this.resourceProvider.getString(getLabelId());
        } else if (this.kind == 7) {
            CarlinkManager carlinkManager = CarlinkManager.getInstance();
            return carlinkManager.getVendorManager().getStateLabel();
        } else {
            if (this.apps.size() > 0) {
                return this.apps.get(0).getLabel();
            } else {
                return "";
            }
        }
    }

    /**
     * A kind beyond the table's nine rows falls back to row 8. For example, kind 12 returns the
     * add-icon row. The variant must be 0, 1 or 2.
     */
    public int getIconResId(int variant) {
        if (iconIds.size() > this.kind) {
            return iconIds.get(this.kind).get(variant);
        } else {
            return iconIds.get(8).get(variant);
        }
    }



    /**
     * For kinds up to 7, the icon comes from the table by app count, and animated drawables are
     * started before they are returned. Higher kinds show the first app's icon, or the add icon
     * when the item has no apps.
     */
    public Drawable getIcon() {
        Drawable drawable = null;
        if(this.kind <= 7) {
            int resId = iconIds.get(this.kind).get(getIconVariant());
            drawable = this.resourceProvider.getDrawable(resId);
            if(drawable instanceof AnimationDrawable) {
                ((AnimationDrawable)drawable).start();
            }
        } else {
            if(this.apps.size() > 0 ) {
                drawable = this.apps.get(0).getIcon();
            } else {
                int resId = iconIds.get(8).get(0);
                drawable = this.resourceProvider.getDrawable(resId);
            }
        }
        return drawable;
    }

    /**
     * Example: type 2, kind 1 with one fixed app gives "fi=[ 2 1 app=[ _F__ com.a ] ]".
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("fi=[ ");
        b.append(type).append(" ").append(kind).append(" ");
        for(AppInfo a : apps) {
            b.append(a.describe()).append(" ");
        }

        b.append("]");
        return b.toString();
    }
}
