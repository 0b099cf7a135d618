/*
 * Data holder that Firebase fills from a whitelist child node through DataSnapshot.getValue,
 * mapping the public fields by name. IgnoreExtraProperties makes unknown keys in the node be
 * skipped, and the three maps hold string keys to boolean values as stored.
 */
package com.dornero.uvs.core.api.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class WhitelistPackage {

    public String name;
    public HashMap<String, Boolean> defValue;
    public HashMap<String, Boolean> code;
    public HashMap<String, Boolean> activity;

    public String getName() {
        return name;
    }

    public HashMap<String, Boolean> getDefValue() {
        return defValue;
    }

    public HashMap<String, Boolean> getCode() {
        return code;
    }

    public HashMap<String, Boolean> getActivity() {
        return activity;
    }

    @Override
    public String toString() {

        // Only non-null fields are printed, each after a newline except the name, so a package
        // with no name starts with a newline.
        StringBuilder sb = new StringBuilder();

        if (name != null) {
            sb.append("name: ");
            sb.append(name);
        }

        if (defValue != null) {
            sb.append("\n");
            sb.append("defValue: ");
            sb.append(defValue);
        }

        if (code != null) {
            sb.append("\n");
            sb.append("code: ");
            sb.append(code);
        }

        if (activity != null) {
            sb.append("\n");
            sb.append("activity: ");
            sb.append(activity);
        }

        return sb.toString();
    }
}
