package com.dornero.uvs.core.connection2;

import org.json.JSONObject;

/**
 * getName returns a tag name, and onRequest handles the JSONObject sent under that tag.
 */
public interface JsonCommandListener {
    String getName();

    void onRequest(JSONObject request);
}
