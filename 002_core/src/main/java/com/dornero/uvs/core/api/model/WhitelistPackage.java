/*
 * Firebase deserialization target for one whitelist package; the public no-argument constructor
 * lets snapshot.getValue create it, and unknown properties in the data are ignored. toString
 * prints only the fields that are not null, with each field after name on its own line.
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

    public WhitelistPackage() {

    }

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
        StringBuilder sb = new StringBuilder();

        if (name != null) {
            sb.append("name: ").append(name);
        }
        if (defValue != null) {
            sb.append("\n").append("defValue: ").append(defValue);
        }
        if (code != null) {
            sb.append("\n").append("code: ").append(code);
        }
        if (activity != null) {
            sb.append("\n").append("activity: ").append(activity);
        }
        return sb.toString();
    }
}
