package com.dornero.uvs.core.connection2;

import org.json.JSONObject;

/**
 * Handles the JSON commands that arrive over the USB link under the key getName() returns.
 */
public interface JsonCommandListener {
	public String getName();

	public void onRequest(JSONObject request);
}
