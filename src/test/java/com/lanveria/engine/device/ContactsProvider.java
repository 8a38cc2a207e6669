package com.lanveria.engine.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's contacts for tests: contacts and their phone rows in SQLite, queried by
 * ContactsContract's column names (selection and sort order passed through as the system does).
 */
public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider instance starts with no
		// contacts.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id text, display_name text, contact_last_updated_timestamp integer)");
		db.execSQL("create table phones (contact_id text, display_name text, data1 text, data2 integer, last_time_contacted integer, sort_key text)");
		return true;
	}

	/** Adds a contact with its phone numbers as (type, number) pairs. */
	public void add(String id, String name, long updated, Object... phones) {
		db.execSQL("insert into contacts values (?, ?, ?)", new Object[] {id, name, updated});
		// Phones come as (type, number) pairs. An odd count makes phones[i + 1] throw.
		for (int i = 0; i < phones.length; i += 2) {
			// last_time_contacted is fixed at 7, which is why a phone search reports timestamp
			// 7.0. sort_key repeats the name.
			db.execSQL("insert into phones values (?, ?, ?, ?, ?, ?)", new Object[] {id, name, phones[i + 1], phones[i], 7, name});
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Paths starting with /contacts read the contacts table. Every other URI, phone lookups
		// included, reads phones.
		String table = uri.getPath().startsWith("/contacts") ? "contacts" : "phones";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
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
