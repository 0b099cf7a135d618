/*
 * Fetches a country's app categories from the Firebase Realtime Database for ApiManager.
 * getCategory reads /category/<country> once, parseCategories turns each numeric child into an
 * AppCategoryData, and the callback gets the list together with the country and version it was
 * asked for. The version only travels back to the caller and is not part of the database path. A
 * non-object result gives an empty list, which ApiManager's callback ignores. When the read is
 * cancelled, no callback is made.
 */
package com.dornero.uvs.core.api;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dornero.uvs.core.api.model.AppCategoryData;

import java.util.ArrayList;
import java.util.HashMap;

public class FirebaseCategorySource implements CategorySource {

    private Context context;
    private com.dornero.uvs.core.api.ApiManager.CategoryCallback callback;

    public FirebaseCategorySource(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(com.dornero.uvs.core.api.ApiManager.CategoryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void getCategory(final String country, final int version) {
        if ( country != null && country.length() == 2) {
            // A code that is not two characters is only logged, and no callback follows.
            String path = String.format("/category/%s", country);
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<AppCategoryData> list = parseCategories(dataSnapshot);
                    if ( callback != null) {
                        // The country and version are passed back unchanged, so ApiManager saves
                        // the file under the version it requested.
                        callback.onCategories(country, version, list);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

            });
        } else {
            Log.e("Api", String.format("getCategory! invalid country code: %s", country));
        }
    }

    private ArrayList<AppCategoryData> parseCategories(DataSnapshot dataSnapshot) {
        ArrayList<AppCategoryData> list = new ArrayList<>();
        Object value = dataSnapshot.getValue();
        // The node must be an object whose children map package names to category numbers;
        // anything else gives an empty list.
        if ( value != null && value instanceof HashMap) {
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                Object dataobj = snapshot.getValue();
                if (dataobj instanceof Long || dataobj instanceof Integer) {
                    // The database returns whole numbers as Long, and the value is narrowed to int
                    // for AppCategoryData.
                    long category = (Long) dataobj;
                    // Database keys cannot contain dots, so package names are stored with dashes,
                    // e.g. com-example-app becomes com.example.app.
                    String packageName = snapshot.getKey().replaceAll("-", ".");
                    list.add(new AppCategoryData(packageName, (int)category));
                }
            }
        } else {
            Log.e("Api", String.format("parseCategory: invalid value"));
        }

        return list;
    }
}
