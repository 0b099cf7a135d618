/*
 * A Gson adapter that writes an android.util.Size as a JSON object with numeric mWidth and mHeight
 * fields and reads the same shape back. deserialize delegates to parseSize, so both directions use
 * the same two field names.
 */
package com.dornero.uvs.core.accessibility;

import android.util.Size;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SizeSerializer implements JsonDeserializer<Size>, JsonSerializer<Size> {

	@Override
	public Size deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {

		return this.parseSize(jsonElement, type, context);
	}

	@Override
	public JsonElement serialize(Size src, Type typeOfSrc, JsonSerializationContext context) {

		JsonObject jso = new JsonObject();
		jso.addProperty("mHeight", src.getHeight());
		jso.addProperty("mWidth", src.getWidth());

		return jso;
	}

	/**
	 * The element must be a JSON object with both fields present. A non-object element fails in
	 * getAsJsonObject(), and a missing field makes get() return null, so getAsInt() then throws.
	 */
	public Size parseSize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {

		JsonObject jso = jsonElement.getAsJsonObject();

		int width = jso.get("mWidth").getAsInt();
		int height = jso.get("mHeight").getAsInt();

		return new Size(width, height);
	}
}
