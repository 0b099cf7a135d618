/*
 * Loads the recommendation groups for a language and links each item to the installed app with the
 * same package. The parsed groups are cached and parsed again only when the language changes or no
 * groups are held. Binding runs on every load, so items track the current AppListManager contents.
 * The lookup methods return empty or null results until a load succeeds.
 */
package com.dornero.uvs.carlink.launcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.util.RecommendListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendLoader {

    private AppListManager appManager;
    /**
     * Outer index is the group ID, matching the kinds 0 to 3 used by menu items. It stays null
     * until a parse succeeds.
     */
    private List<List<RecommendItem>> groups = null;
    private String lastLanguage = null;
    public RecommendLoader(AppListManager appManager) {
        this.appManager = appManager;
    }

    /**
     * Every item is rebound, and packages not found in AppListManager get null, so a removed app
     * does not stay linked.
     */
    private void bindApps() {
        for (int i = 0; i < this.groups.size(); i++) {
            List<RecommendItem> group = this.groups.get(i);
            for (RecommendItem re : group) {
                AppInfo appInfo = this.appManager.getAppInfo(re.getPackageName());
                if (appInfo != null) {
                    re.setAppInfo(appInfo);
                } else {
                    re.setAppInfo(null);
                }
            }
        }
    }

    public void load(Context context, String lang) {
        // TextUtils.equals treats two nulls as equal, so calling again with the same null language
        // reuses the cached groups.
        if(this.groups == null || !TextUtils.equals(lang, lastLanguage)) {
            RecommendListParser parser = new RecommendListParser(context);
            List<List<RecommendItem>> groups = null;

            try {
                // Hotkeys are enabled only when the language-specific list parses. An IOException
                // switches to the "recommend_list_null" list and disables hotkeys.
                CarlinkManager.getInstance().setHotkeyEnabled(true);
                groups = parser.parse("recommend_list_" + lang);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    CarlinkManager.getInstance().setHotkeyEnabled(false);
                    groups = parser.parse("recommend_list_null");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("app-recapp", "loadRecommendListByXml error");
                e.printStackTrace();
            }
            // The language is recorded even when parsing failed. The null groups still force a new
            // parse on the next call.
            this.lastLanguage = lang;
            this.groups = groups;
        }
        if (this.groups != null) {
            bindApps();
        }
    }


    /**
     * Group 8, a negative ID, or an ID past the end returns null. For example, with 4 groups, ID 4
     * returns null.
     */
    public List<RecommendItem> getGroup(int groupId) {
        if (groupId == 8) {
            return null;
        } else if (this.groups == null || groupId >= this.groups.size() || groupId < 0) {
            return null;
        }
        return this.groups.get(groupId);
    }

    /**
     * Package names are lowercased here but compared with exact case in findItem.
     */
    public List<String> getAllPackages() {
        List<String> packages = new ArrayList<String>();
        if (this.groups == null) return packages;
        for (int i = 0; i < this.groups.size(); i++) {
            List<RecommendItem> group = this.groups.get(i);
            for (RecommendItem re : group) {
                String packageName = re.getPackageName().toLowerCase();
                packages.add(packageName);
            }
        }
        return packages;
    }

    /**
     * Returns the first item whose package matches exactly, searching groups in order.
     */
    public RecommendItem findItem(String packageName) {
        if(this.groups == null) return null;
        for(int i = 0; i < this.groups.size(); i++) {
            List<RecommendItem> group = this.groups.get(i);
            for(int j = 0; j < group.size(); j++) {
                RecommendItem item = group.get(j);
                if(item.getPackageName().equals(packageName)) {
                    return item;
                }
            }
        }
        return null;
    }
}
