package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot: a node of the local JSON tree with its key. Values come out
 * as the real library gives them: objects as HashMap, whole numbers as Long, other numbers as
 * Double; getValue(Class) fills the fields of the class of the same names (through Gson).
 */
public class DataSnapshot {
    private static final Gson gson = new Gson();

    private final String key;
    private final JsonElement node;

    DataSnapshot(String key, JsonElement node) {
        this.key = key;
        this.node = node;
    }

    /** The child node of an object, or of an array by its index; JsonNull where there is none. */
    static JsonElement child(JsonElement node, String key) {
        JsonElement child = null;
        if (node.isJsonObject()) {
            child = node.getAsJsonObject().get(key);
        } else if (node.isJsonArray() && key.matches("\\d{1,9}") && Integer.parseInt(key) < node.getAsJsonArray().size()) {
            child = node.getAsJsonArray().get(Integer.parseInt(key));
        }
        return child == null ? JsonNull.INSTANCE : child;
    }

    public String getKey() {
        return key;
    }

    public boolean hasChildren() {
        return getChildren().iterator().hasNext();
    }

    /** The children in the order of the file; array elements are keyed by their index. */
    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        } else if (node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                children.add(new DataSnapshot(Integer.toString(i), array.get(i)));
            }
        }
        return children;
    }

    public Object getValue() {
        return toValue(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return gson.fromJson(node, valueType);
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            double number = value.getAsDouble();
            return number == Math.rint(number) ? (Object) value.getAsLong() : (Object) number;
        }
        return value.getAsString();
    }
}
