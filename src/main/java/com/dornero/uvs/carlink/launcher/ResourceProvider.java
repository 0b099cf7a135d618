/*
 * Supplies labels and icons for resolved activities, and strings and drawables by resource ID.
 */
package com.dornero.uvs.carlink.launcher;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public interface ResourceProvider {
    String getLabel(ResolveInfo resInfo);
    Drawable getIcon(ResolveInfo resInfo);
    String getString(int resId);
    Drawable getDrawable(int resId);
}
