/*
 * Keeps an in-memory list of launched apps and saves their package names to a SQLite table. The
 * constructor reads the table back through loadApps, which turns each package name into an AppInfo
 * through CarlinkManager. addApp appends to the list, and save rewrites the whole table from the
 * newest 50 entries. Calling reset on its own clears the stored history until the next save.
 */
package com.dornero.uvs.carlink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dornero.uvs.carlink.launcher.AppInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppHistoryStore {

    private AppHistoryDbHelper dbHelper;

    /**
     * Matched against each added app's package name by exact string equality; a match means the
     * app never reaches the list.
     */
    private List<String> excludedPackages = new ArrayList<String>();

    /**
     * Ordered oldest first: the loaded rows, then each addApp in call order; there is no duplicate
     * check, so one package can appear several times.
     */
    private List<AppInfo> apps = new LinkedList<AppInfo>();

    public AppHistoryStore(Context context) {
        dbHelper = new AppHistoryDbHelper(context);
        // packages that are never recorded in the history
        excludedPackages.add("com.google.android.apps.googleassistant");
        excludedPackages.add("com.google.android.googlequicksearchbox");
        apps.addAll(loadApps());
    }

    public void addApp(AppInfo app) {
        for (String excludedPackage : excludedPackages) {
            if (excludedPackage.equals(app.getPackageName())) return;
        }
        apps.add(app);
    }

    public void save() {
        // The table is dropped and recreated first, so rows from an earlier save never mix with
        // the new ones.
        reset();
        // if app history list size is over or equals 50, just save the latest 50 app history
        int counterMax = 50;
        int counterVal = 0;

        if (counterMax > apps.size()) {
            counterVal = 0;
        }
        else {
            // Example: with 73 entries counterVal is 23, so indices 23 to 72 are kept; with 30
            // entries every entry is kept from index 0.
            counterVal = apps.size() - counterMax;
        }
        List<AppInfo> targets = new ArrayList<AppInfo>(counterMax);
        for (int i=counterVal; i<apps.size(); i++) {
            targets.add(apps.get(i));
        }

        List<ContentValues> values = new ArrayList<ContentValues>();
        // Each row gets _ID i, so the kept entries are numbered 0 to n-1 from oldest to newest.
        for (int i=0; i<targets.size(); i++) {
            final ContentValues value = new ContentValues();
            AppInfo info = targets.get(i);
            // only the package name is stored
            value.put(Columns._ID, i);
            value.put(Columns.PACKAGE_NAME, info.getPackageName());
            values.add(value);
        }
        // An empty list inserts nothing, which leaves the table empty after the reset.
        if (values.size() > 0) {
            dbHelper.insertRows(values);
        }
    }

    public List<AppInfo> loadApps() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.query(Columns.NAME, null, null, null, null, null, null);
        final List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            cursor.getLong(cursor.getColumnIndexOrThrow(Columns._ID));
            // Index 1 is package_name because onCreate declares _ID as the first column.
            String packageName = cursor.getString(1);

            values.add(packageName);
        }
        cursor.close();
        var loadedApp = new ArrayList<AppInfo>();
        for (String appPackage : values) {
            // Packages that CarlinkManager cannot resolve are skipped, so they drop out of the
            // history at the next save.
            var realApp = CarlinkManager.getInstance().getAppByPackage(appPackage);
            if (realApp != null) {
                loadedApp.add(realApp);
            }
        }
        return loadedApp;
    }

    public void reset() {
        dbHelper.resetTable();
    }

    /**
     * Table and column names of the app history table.
     * _ID : Integer : Primary Key
     * PACKAGE_NAME : String
     */
    private static class Columns {
        static String NAME = "apphistory";
        static String _ID = "_ID";
        static String PACKAGE_NAME = "package_name";
    }

    private static class AppHistoryDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "AppHistory.db";
        private static final int DATABASE_VERSION = 1;

        public AppHistoryDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(Columns.NAME);
            sb.append(" (");
            sb.append(Columns._ID);
            sb.append(" INTEGER PRIMARY KEY, ");
            sb.append(Columns.PACKAGE_NAME);
            sb.append(" TEXT");
            sb.append(");");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("ocm-ah", "AppHistoryDBHelper.onUpgrage : old="+oldVersion+", new="+newVersion);
        }

        public void insertRows(List<ContentValues> values) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i < values.size(); i++) {
                db.insert(Columns.NAME, null, values.get(i));
            }
            // Marking success before endTransaction makes all the inserts commit together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        public boolean resetTable() {
            SQLiteDatabase db = getWritableDatabase();
            if (db==null) {
                return false;
            }
            // Calling onCreate after the drop rebuilds an empty table with the same schema.
            db.execSQL("DROP TABLE IF EXISTS " + Columns.NAME);
            onCreate(db);
            return true;
        }

    }
}
