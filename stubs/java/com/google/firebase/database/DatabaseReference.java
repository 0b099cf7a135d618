package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Firebase's DatabaseReference: one path in the local JSON tree that
 * FirebaseDatabase names.
 */
public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Reads the JSON file once and answers on the main thread, as the real library does. A missing
     * node gives a snapshot with a null value; a missing or unreadable file gives onCancelled.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String file = System.getProperty(FirebaseDatabase.FILE_PROPERTY);
                JsonElement node;
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    node = JsonParser.parseReader(reader);
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError("cannot read " + FirebaseDatabase.FILE_PROPERTY + "=" + file + ": " + e));
                    return;
                }
                String key = null;
                for (String segment : path.split("/")) {
                    if (!segment.isEmpty()) {
                        key = segment;
                        node = DataSnapshot.child(node, segment);
                    }
                }
                listener.onDataChange(new DataSnapshot(key, node));
            }
        });
    }
}
