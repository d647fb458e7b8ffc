package com.qualeto.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A test's stand-in for another app's content provider: the app only queries it, so the other calls do nothing. */
public abstract class QueryOnlyProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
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
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
