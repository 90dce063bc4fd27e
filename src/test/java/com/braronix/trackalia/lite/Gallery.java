/*
 * Only query has behaviour: it builds a one-column cursor under MediaStore's DATA column, so code
 * that turns a picked image's Uri into a file path reads the static path. Insert, delete and
 * update change nothing and report no rows.
 */
package com.braronix.trackalia.lite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;

/**
 * The phone's image store for the tests (authority "media"): every picked picture resolves to
 * the file at path (no row while path is null). jpeg writes such a picture.
 */
public class Gallery extends ContentProvider {
	/**
	 * Static so a test can set it without reaching the provider instance that the framework
	 * creates.
	 */
	static String path;

	static void jpeg(String path, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A blank ARGB_8888 bitmap of w by h is compressed as JPEG at quality 90, and the
			// try-with-resources closes the stream even if compress throws.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		if (path != null) {
			// While path is null the cursor stays empty, so moveToFirst on it returns false.
			c.addRow(new Object[] {path});
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
