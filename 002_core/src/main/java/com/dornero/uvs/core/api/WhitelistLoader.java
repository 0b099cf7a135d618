/*
 * Reads the /version node once from the Firebase Realtime Database and turns its whitelist and
 * category children into lookup tables of positive integer values. Both tables go into one shared
 * map under the keys "whitelist" and "category", and that same map is passed to the callback after
 * the read; on cancellation the callback gets null instead. The map is reused across calls to
 * load, so a table missing from a later snapshot keeps what an earlier load stored.
 */
package com.dornero.uvs.core.api;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class WhitelistLoader implements WhitelistSource {

    private ApiManager.ConfigCallback callback;
    
    /**
     * The callback receives this object itself, so later loads change the map a caller already
     * holds.
     */
    private HashMap<String,Object> whitelist = new HashMap<>();

    public WhitelistLoader(Context context) {
        
    }

    @Override
    public void setCallback(ApiManager.ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void load() {
        FirebaseDatabase.getInstance().getReference("/version").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Children other than these two keys are ignored.
                    if (snapshot.getKey().equals("whitelist")) {
                        parseWhitelist(snapshot);
                    }
                    if (snapshot.getKey().equals("category")) {
                        parseCategories(snapshot);
                    }
                }
                if(callback != null) {
                    callback.onConfig(whitelist);
                }
            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
                if(callback != null) {
                    callback.onConfig(null);
                }
            }
        });
    }

    /**
     * Flattens a two-level tree into keys of the form parent-child, lowercasing only the child
     * part, which matches how WhitelistClient.queryWhitelist splits its query. For example a leaf
     * Foo/Bar = 5 becomes "Foo-bar" -> 5, while a leaf of 0 or below is left out.
     */
    private void parseWhitelist(DataSnapshot dataSnapshot) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            for (DataSnapshot subsnapshot : snapshot.getChildren()) {
                // Grandchildren that have children of their own are skipped; only leaves carry a
                // value.
                if (subsnapshot.hasChildren() == false) {
                    try {
                        String entry = snapshot.getKey() + "-" + subsnapshot.getKey().toLowerCase();
                        // A leaf that is not an integer, such as a string or a fractional number,
                        // fails this cast; the catch logs it and skips just that entry.
                        long val = (Long)subsnapshot.getValue();
                        if(val > 0) {
                            data.put(entry, (int)val);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        whitelist.put("whitelist", data);
    }

    /**
     * Applies the same filtering as parseWhitelist, but over a single level and keyed by the
     * lowercased child name alone.
     */
    private void parseCategories(DataSnapshot dataSnapshot) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            if (snapshot.hasChildren() == false) {
                try {
                    String entry = snapshot.getKey().toLowerCase();
                    long val = (Long)snapshot.getValue();
                    if(val > 0) {
                        data.put(entry, (int)val);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        whitelist.put("category", data);
    }
}
