package com.dornero.uvs.core.accessibility;

import android.util.Size;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes and reads a Size as a JSON object with integer fields "mHeight" and "mWidth". Both
 * methods use these exact keys, so renaming one breaks reading of data already written.
 */
public class SizeSerializer implements JsonDeserializer<Size>, JsonSerializer<Size> {
    private static final String $HEIGHT_NAME = "mHeight";
    private static final String $WIDTH_NAME = "mWidth";

    @Override
    public JsonElement serialize(Size src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();
        Number height = src.getHeight();
        root.addProperty($HEIGHT_NAME, (Number) height);

        Number width = src.getWidth();
        root.addProperty($WIDTH_NAME, (Number) width);
        return root;
    }

    @Override
    public Size deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject root = json.getAsJsonObject();
        // A missing key makes get return null, so getAsInt throws. Width is read first because the
        // Size constructor takes width, then height.
        int w = root.get($WIDTH_NAME).getAsInt();
        int h = root.get($HEIGHT_NAME).getAsInt();
        return new Size(w, h);
    }
}
