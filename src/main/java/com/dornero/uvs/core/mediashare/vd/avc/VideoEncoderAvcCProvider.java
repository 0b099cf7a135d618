/*
 * Serves fixed H.264 encoder settings (bitrate, GOP and frame rate) to other apps through a
 * content provider, and stores values sent to it in the default shared preferences. query always
 * answers the one matched path with the same constant row and never reads back what update stored.
 */
package com.dornero.uvs.core.mediashare.vd.avc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class VideoEncoderAvcCProvider extends ContentProvider {
	private final String TAG = "AVC_CP";
	static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		URI_MATCHER.addURI("com.dornero.uvs.carlink.codec", "codec_avc", 1);
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A URI that does not match leaves cursor null, so the caller gets null rather than an
		// empty cursor.
		MatrixCursor cursor = null;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			cursor = new MatrixCursor(new String[] {"avc_bitrate","avc_gop","avc_fps"});
			cursor.addRow(new Object[] {"1800000","1","10"});
			break;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		if (values != null) {
			switch (URI_MATCHER.match(uri)) {
				case 1:
					// A key missing from values gives null from getAsString, and putString with
					// null removes that preference. commit writes synchronously, yet the method
					// still reports 0 rows.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
					SharedPreferences.Editor edit = pref.edit();
					Log.i(TAG,String.format("update content values [%s, %s, %s] ", values.getAsString("avc_bitrate"), values.getAsString("avc_gop"), values.getAsString("avc_fps")));
					edit.putString("avc_bitrate", values.getAsString("avc_bitrate"));
					edit.putString("avc_gop", values.getAsString("avc_gop"));
					edit.putString("avc_fps", values.getAsString("avc_fps"));
					edit.commit();
					break;
			}
		}
		return 0;
	}

}
