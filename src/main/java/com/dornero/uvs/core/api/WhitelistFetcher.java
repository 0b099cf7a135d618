/*
 * Reads a package whitelist once from Firebase Realtime Database and passes it to a listener.
 * fetchWhitelist turns the key into a database path and registers a single-value read; on data,
 * each child node becomes a WhitelistPackage and the listener gets the list with the original key
 * and version. The listener is read only when data arrives, so with none set the list is dropped.
 */
package com.dornero.uvs.core.api;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dornero.uvs.core.api.model.WhitelistPackage;

import java.util.ArrayList;
import java.util.HashMap;

public class WhitelistFetcher implements WhitelistProvider {

    private Context context;
    private ApiManager.WhitelistListener listener;

    public WhitelistFetcher(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(ApiManager.WhitelistListener listener) {
        this.listener = listener;
    }

    @Override
    public void fetchWhitelist(final String key, final int version) {

        if (key == null) {
            Log.e("Api", String.format("key is null"));
            return;
        }
        // The limit of 2 splits only at the first dash: "acme-Tv-55" gives oem "acme" and model
        // "Tv-55", lowercased to the path /whitelist/acme/tv-55, while a key with no dash gives
        // one token and is only logged.
        String[] keys = key.split("-", 2);
        if (keys != null && keys.length == 2) {
            String oem = keys[0];
            String model = keys[1].toLowerCase();
            FirebaseDatabase.getInstance().getReference("/whitelist/" + oem + "/" + model).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<WhitelistPackage> list = parseWhitelist(dataSnapshot);
                    if (listener != null) {
                        listener.onWhitelistFetched(key, version, list);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            Log.e("Api", String.format("invalid key: %s, length:%d", keys, keys.length));
        }
    }

    private ArrayList<WhitelistPackage> parseWhitelist(DataSnapshot snapshot) {
        ArrayList<WhitelistPackage> result = new ArrayList<WhitelistPackage>();

        Object data = snapshot.getValue();

        // A missing node yields null and a plain value fails the HashMap check; both log and
        // deliver an empty list rather than null.
        if (data != null && data instanceof HashMap) {
            for (DataSnapshot snapshotData : snapshot.getChildren()) {
                WhitelistPackage pkg = snapshotData.getValue(WhitelistPackage.class);
                result.add(pkg);
            }
        } else {
            Log.e("Api", String.format("parseWhitelist: invalid value"));
        }

        return result;
    }
}
