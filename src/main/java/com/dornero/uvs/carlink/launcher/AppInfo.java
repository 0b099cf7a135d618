/*
 * Wraps one launcher activity found by a package query. It records the activity's package, class
 * and label, holds display flags (hidden, fixed, recommended, blocked), and builds the intent that
 * launches the activity. Other launcher classes set the flags. For example, a menu slot marks its
 * apps fixed and a recommendation marks its app recommended. The label is resolved once in the
 * constructor, while the icon is loaded through the ResourceProvider on every getIcon call.
 */
package com.dornero.uvs.carlink.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class AppInfo {
    private ResolveInfo resolveInfo;
    private String packageName;
    private String className;
    private String label;
    /**
     * Used to load the icon lazily, so a caller must keep the provider valid for the lifetime of
     * this object.
     */
    private ResourceProvider resolver;
    private boolean hidden = false; // default shows
    private boolean fixed = false;
    private boolean recommended = false;
    private boolean blocked = false;

    /**
     * When set, this replaces the default launcher intent, for example a dial intent for the phone
     * slot.
     */
    private Intent customIntent = null;


    /**
     * Caches the default launcher intent after the first getLaunchIntent call that builds it.
     */
    private Intent launchIntent;

    public AppInfo(ResolveInfo _resolveInfo, ResourceProvider resolver, boolean hidden) {
        this.resolveInfo = _resolveInfo;
        this.packageName = this.resolveInfo.activityInfo.applicationInfo.packageName;
        this.className = this.resolveInfo.activityInfo.name;
        this.label = resolver.getLabel(this.resolveInfo);
        this.resolver = resolver;
        setHidden(hidden);
    }

    /**
     * A custom intent is returned without being cached. Once the default intent has been built and
     * cached, a custom intent set later is no longer returned.
     */
    public Intent getLaunchIntent() {
        if (launchIntent == null) {
            if (customIntent != null) {
                return customIntent;
            }
            Intent tIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(this.packageName, this.className);
            tIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            tIntent.setComponent(cn);
            launchIntent = tIntent;
        }
        return launchIntent;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return this.resolver.getIcon(resolveInfo);
    }

    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return this.fixed;
    }

    public void setBlocked(boolean b) {
        this.blocked = b;
    }

    /**
     * The task flags match the ones on the default intent, so either intent starts or resets the
     * app's task the same way. The passed intent is changed in place.
     */
    public void setCustomIntent(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.customIntent = intent;
    }

    /**
     * Writes one character per flag in the order hidden, fixed, recommended, blocked, with "_" for
     * false. Hidden and fixed only gives " IF__ ".
     */
    private void appendFlags(StringBuilder b) {
        b.append(" ");
        if (isHidden()) {
            b.append("I");
        } else {
            b.append("_");
        }
        if (fixed) {
            b.append("F");
        } else {
            b.append("_");
        }
        if (recommended) {
            b.append("R");
        } else {
            b.append("_");
        }
        if (blocked) {
            b.append("B");
        } else {
            b.append("_");
        }
        b.append(" ");
    }

    /**
     * Example: a fixed, visible app gives "app=[ _F__ com.a/com.a.Main ]".
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("app=[");
        appendFlags(b);
        b.append(packageName).append("/").append(className).append(" ]");
        return b.toString();
    }

    public String describe() {
        StringBuilder b = new StringBuilder();
        b.append("app=[");
        appendFlags(b);
        b.append(packageName).append(" ]");
        return b.toString();
    }

    /**
     * Equality uses the package name only, so two launcher activities from one package compare
     * equal.
     */
    public boolean equals(Object o) {
        AppInfo other = (AppInfo) o;
        return other.packageName.equals(this.packageName);
    }

}
