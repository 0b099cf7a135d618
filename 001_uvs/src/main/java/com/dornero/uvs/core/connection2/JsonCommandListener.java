package com.dornero.uvs.core.connection;

import org.json.JSONObject;

/**
 * getTag returns a tag name, and readJson fills the object from a parsed JSONObject.
 */
public interface JsonSerializable {
    String getTag();

    void readJson(JSONObject reader);
}
