/*
 * A LinearLayout that reads the android-namespace title, key and summary attributes from its XML
 * at construction. It exposes them through getters, along with an enable key derived from key, and
 * the summary can be replaced later.
 */
package com.dornero.uvs.carlink.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UVSPreference extends LinearLayout {

    private final String namespace = "http://schemas.android.com/apk/res/android";

    private String title = "";
    private String key = "";
    private String keyEnable = "";
    private String summary = null;

    private Context context;

    public UVSPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
    }

    public UVSPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(context, attrs);
    }

    /**
     * A value starting with "@" is taken as a resource reference whose remainder is a decimal id,
     * which is parsed and resolved through the context; any other value is used literally. A
     * missing title becomes empty, and a missing summary stays null.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        String attrVal = attrs.getAttributeValue(namespace, "title");
        if (attrVal != null) {
            if (attrVal.startsWith("@")) {
                int resId = Integer.parseInt(attrVal.substring(1));
                title = context.getString(resId);
            } else {
                title = attrVal;
            }

        } else {
            title = "";
        }

        key = attrs.getAttributeValue(namespace, "key");
        // For example, key "up_privacy_set" yields "up_privacy_set_enable". A missing key leaves
        // key null and makes this "null_enable".
        keyEnable = key + "_enable";

        attrVal = attrs.getAttributeValue(namespace, "summary");
        if(attrVal != null) {
            if (attrVal.startsWith("@")) {
                int resId = Integer.parseInt(attrVal.substring(1));
                summary = context.getString(resId);
            } else {
                summary = attrVal;
            }
        } else {
            summary = null;
        }


    }

    /**
     * Resolves the id immediately through the context kept from the constructor.
     */
    public void setSummary(int resId) {
        this.summary = context.getString(resId);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getKey() {
        return key;
    }

    public String getKeyEnable() {
        return keyEnable;
    }
}
