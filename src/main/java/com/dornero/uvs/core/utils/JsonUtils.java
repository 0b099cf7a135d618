/*
 * Converts between JSON objects and UTF-8 bytes.
 */
package com.dornero.uvs.core.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	static final Charset UTF8 = Charset.forName("UTF-8");

	public static JSONObject fromBytes(ByteBuffer mb, int length) {

		// Reads exactly length bytes from the buffer's position and advances it; text that is not
		// a JSON object becomes IllegalArgumentException.
		byte[] data = new byte[length];
		mb.get(data);
		String s = new String(data, UTF8);

		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			throw new IllegalArgumentException("not a json string ? " + s);
		}
	}

	public static byte[] toBytes(JSONObject o) {
		return o.toString().getBytes(UTF8);

	}
}
