/*
 * Fetches one country's app categories from the Firebase Realtime Database node /category/<code>
 * with a single read. It hands the parsed list, with the requested key and version, to the
 * listener. Each child of that node maps a stored package name to a numeric level.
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
import java.util.Iterator;

public class FirebaseCategoryProvider implements CategoryProvider {
    private Context context;
    private ApiManager.CategoryListener listener;

    public FirebaseCategoryProvider(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(ApiManager.CategoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void fetchCategories(final String key, final int version) {
        // Only two-character codes are read; other codes are logged and the listener is not
        // called.
        if ((key == null) || (key.length() != 2)) {
            Log.e("Api", String.format("getCategory! invalid country code: %s", key));
            return;
        }

        final DatabaseReference categoryRef = FirebaseDatabase.getInstance()
                .getReference("/category/" + key);

        categoryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<AppCategoryData> categories = parseCategories(dataSnapshot);
                if (listener != null) {
                    listener.onCategoriesFetched(key, version, categories);
                }

            }

            // A cancelled read does nothing, so the listener is called only after a successful
            // read.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private ArrayList<AppCategoryData> parseCategories(DataSnapshot categorySnapshot) {
        ArrayList<AppCategoryData> categories = new ArrayList<>();

        Object categoryData = categorySnapshot.getValue();
        // A node that is missing or not a map yields an empty list, which ApiManager ignores
        // without caching anything.
        if ((categoryData == null) || !(categoryData instanceof HashMap)) {
            Log.e("Api", String.format("parseCategory: invalid value"));
            return categories;
        }

        Iterator<DataSnapshot> iter = categorySnapshot.getChildren().iterator();
        while (iter.hasNext()) {
            DataSnapshot snapshot = iter.next();

            Object level = snapshot.getValue();
            // Non-numeric values are skipped; the Realtime Database returns whole numbers as Long.
            if (!((level instanceof Long) || (level instanceof Integer))) {
                continue;
            }

            int category = ((Long) level).intValue();
            // Realtime Database keys cannot contain '.', so packages are stored with '-' and
            // converted back; for example, com-example-app becomes com.example.app.
            String pkg = snapshot.getKey();

            // change package key to dot('.')-separated string.
            pkg = pkg.replaceAll("-", ".");

            categories.add(new AppCategoryData(pkg, category));
        }

        return categories;
    }
}
