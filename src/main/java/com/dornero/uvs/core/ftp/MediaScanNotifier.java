package com.dornero.uvs.core.ftp;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Asks the Android media scanner to index one file: the constructor connects, the connected
 * callback starts the scan of the stored path, and the completion callback disconnects.
 */
public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection scanner;
	private File file;

	public MediaScanNotifier(Context context, File path) {
		this.file = path;
		scanner = new MediaScannerConnection(context, this);
		scanner.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		Log.i("UFTP", "Scanning [ "+ file.getAbsolutePath() + " ]");
		// Scanning must wait for this callback because the scanner connection is not usable until
		// it fires; a null MIME type lets the scanner infer it.
		scanner.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

}
