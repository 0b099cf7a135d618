/*
 * Looks up one whitelist entry in the Firebase Realtime Database and hands the parsed packages to
 * the callback asynchronously. A query such as "grp-item" is split on its first dash and mapped to
 * the path /whitelist/grp/item, with the second part lowercased. Each child of the returned node
 * is read as a WhitelistPackage. The listener reads the callback field when the single read
 * completes, so set the callback before calling queryWhitelist.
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

public class WhitelistClient implements WhitelistService{

    private Context context;
    private ApiManager.WhitelistCallback callback;
    public WhitelistClient(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(ApiManager.WhitelistCallback callback) {
        this.callback = callback;
    }

    @Override
    public void queryWhitelist(String query, int sdc) {
           
        if(query == null) {
            Log.e("Api", String.format("key is null"));
            return;
        } 
        // The limit of 2 keeps any later dashes in the second part: "a-b-C" becomes "a" and "b-c"
        // after lowercasing. A query with no dash yields one part and is rejected here.
        String keys[] = query.split("-", 2);
        if(keys == null || keys.length != 2) {
            Log.e("Api", String.format("invalid key: %s, length:%d", keys, keys.length));
            return;
        }

        String wlkey = keys[0];
        String wlvalue = keys[1].toLowerCase();

        ValueEventListener wlListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<WhitelistPackage> list = parseWhitelist(dataSnapshot);

                // The query and sdc are passed back unchanged so the caller can match the answer
                // to its request. With no callback set, the result is dropped.
                if(callback != null) {
                    callback.onWhitelist(query, sdc, list);
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                
            }
        };

        final String path = "/whitelist/" + wlkey + "/" + wlvalue;
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(wlListener);
    }

    private ArrayList<WhitelistPackage> parseWhitelist(DataSnapshot dataSnapshot) {
        ArrayList<WhitelistPackage> list = new ArrayList<>();

        Object obj = dataSnapshot.getValue();

        // Only a map-shaped node is treated as a set of packages. A missing node or a scalar value
        // gives an empty list rather than null.
        if(obj != null && obj instanceof HashMap) {
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                WhitelistPackage pack = snapshot.getValue(WhitelistPackage.class);
                list.add(pack);
            }
        } else {
            Log.e("Api", String.format("parseWhitelist: invalid value"));
        }
        return list;
    }
}
