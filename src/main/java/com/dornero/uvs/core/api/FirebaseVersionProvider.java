/*
 * Reads the /version node of the Firebase Realtime Database once per fetchVersions call. It
 * reports a map with whitelist and category sections, each mapping a key to a positive version.
 * The same map object is kept in a field and handed to the listener after each successful read,
 * with a section overwritten only when present. A cancelled read reports null.
 */
package com.dornero.uvs.core.api;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;

public class FirebaseVersionProvider implements VersionProvider {
    private HashMap<String, Object> versions = new HashMap<>();
    private ApiManager.VersionsCallback listener;

    public FirebaseVersionProvider(Context context) {
    }

    @Override
    public void setListener(ApiManager.VersionsCallback listener) {
        this.listener = listener;
    }

    @Override
    public void fetchVersions() {
        DatabaseReference rootRef = FirebaseDatabase.getInstance()
                .getReference("/version");

        rootRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only children named whitelist and category are parsed and others are ignored. A
                // snapshot with neither still reports the map, which is empty on a first fetch.
                Iterator<DataSnapshot> iter = dataSnapshot.getChildren().iterator();
                while (iter.hasNext()) {
                    DataSnapshot snapshot = iter.next();
                    if (snapshot.getKey().equals("whitelist")) {
                        parseWhitelistVersions(snapshot);
                    }
                    if (snapshot.getKey().equals("category")) {
                        parseCategoryVersions(snapshot);
                    }
                }

                if (listener != null) {
                    listener.onVersionsLoaded(versions);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Null tells ApiManager the load failed, which clears its ready flag.
                if (listener != null) {
                    listener.onVersionsLoaded(null);
                }
            }
        });
    }

    /**
     * Whitelist versions are two levels deep, group then name, keyed as group-name with the name
     * lowercased. For example, /version/whitelist/common/default = 3 gives "common-default" → 3.
     */
    private void parseWhitelistVersions(DataSnapshot whitelistSnapshot) {
        HashMap<String, Integer> versionMap = new HashMap<>();
        Iterator<DataSnapshot> iter1 = whitelistSnapshot.getChildren().iterator();
        while (iter1.hasNext()) {
            DataSnapshot model = iter1.next();

            Iterator<DataSnapshot> iter2 = model.getChildren().iterator();
            while (iter2.hasNext()) {
                DataSnapshot country = iter2.next();
                // Only leaf nodes hold versions. A value that is not a Long throws
                // ClassCastException, which the catch logs before the node is skipped; zero or
                // negative versions are dropped.
                if (!country.hasChildren()) {
                    try {
                        String key = model.getKey() + "-" + country.getKey().toLowerCase();
                        long version = (Long) country.getValue();
                        if (version > 0) {
                            versionMap.put(key, (int) version);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        versions.put("whitelist", versionMap);
    }

    /**
     * Category versions are one level deep, keyed by the lowercased country; for example,
     * /version/category/KR = 4 gives "kr" → 4.
     */
    private void parseCategoryVersions(DataSnapshot categorySnapshot) {
        HashMap<String, Integer> versionMap = new HashMap<>();
        Iterator<DataSnapshot> iter = categorySnapshot.getChildren().iterator();
        while (iter.hasNext()) {
            DataSnapshot country = iter.next();
            if (!country.hasChildren()) {
                try {
                    String key = country.getKey().toLowerCase();
                    long version = (Long) country.getValue();
                    if (version > 0) {
                        versionMap.put(key, (int) version);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        versions.put("category", versionMap);
    }
}
