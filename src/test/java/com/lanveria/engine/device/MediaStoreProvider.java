/*
 * Answers MediaStore requests in tests. insert keeps each row in a static list and returns the
 * row's position as the new id. openFile maps a URI to a cache file named from the URI's last
 * segment. call always returns an EXTRA_STREAM image URI ending in 0, while queries return null
 * and updates report one row.
 */
package com.lanveria.engine.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for tests: scans files into content URIs and keeps inserted rows. */
public class MediaStoreProvider extends ContentProvider {

	/**
	 * The list is static so tests can read what was inserted, and onCreate empties it each time
	 * the provider is set up.
	 */
	static final List<ContentValues> inserted = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		inserted.clear();
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "0"));
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		inserted.add(values);
		// Ids start at 1, so the first insert into .../media returns .../media/1.
		return ContentUris.withAppendedId(uri, inserted.size());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// A URI ending in 0, as call gives, opens cacheDir/media0.
		File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
