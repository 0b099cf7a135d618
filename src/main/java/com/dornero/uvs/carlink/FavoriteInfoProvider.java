package com.dornero.uvs.carlink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the favourite slots, one row per slot: _id is the slot index, category the slot's kind
 * and intent the JSON of its apps' launch intents. A new or reset table holds the default slots:
 * map, music, radio, video, phone, messages, apps and manufacturer, then empty slots (kind 8).
 */
public class FavoriteInfoProvider extends ContentProvider {
    static final String AUTHORITY = "com.dornero.uvs.carlink.provider.info";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    /** A query on this URI restores the default slots. */
    public static final Uri RESET_URI = Uri.parse("content://" + AUTHORITY + "/reset");

    private static final String TABLE = "favorites";
    private static final int FAVORITES = 1;
    private static final int FAVORITE_ID = 2;
    private static final int RESET = 3;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        URI_MATCHER.addURI(AUTHORITY, "favorites/#", FAVORITE_ID);
        URI_MATCHER.addURI(AUTHORITY, "reset", RESET);
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case FAVORITES:
                return db.query(TABLE, projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "_id" : sortOrder);
            case RESET:
                db.delete(TABLE, null, null);
                helper.insertDefaults(db);
                notifyChange(uri);
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
    }

    /**
     * An update of favorites/N writes slot N, adding its row when it has none yet.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if (URI_MATCHER.match(uri) == FAVORITE_ID) {
            ContentValues row = new ContentValues(values);
            row.put("_id", Long.parseLong(uri.getLastPathSegment()));
            db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            count = 1;
        } else {
            count = db.update(TABLE, values, selection, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Observers are told unless the URI carries notify=false.
     */
    private void notifyChange(Uri uri) {
        if (!"false".equals(uri.getQueryParameter("notify"))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            super(context, "favorites.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, category INTEGER, intent TEXT)");
            insertDefaults(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        void insertDefaults(SQLiteDatabase db) {
            Resources r = context.getResources();
            int slots = r.getInteger(R.integer.config_count_favorite_items_per_page)
                    * r.getInteger(R.integer.config_count_favorite_pages);
            for (int i = 0; i < slots; i++) {
                ContentValues values = new ContentValues();
                values.put("_id", i);
                values.put("category", Math.min(i, 8));
                values.put("intent", "{\"appIntents\":[]}");
                db.insert(TABLE, null, values);
            }
        }
    }
}
