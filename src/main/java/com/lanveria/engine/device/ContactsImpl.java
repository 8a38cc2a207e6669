/*
 * Reads the device address book through the contacts provider. read pages through contacts sorted
 * by display name and fills in phone numbers from a map that readPhones builds by grouping phone
 * rows by contact ID; search matches names or numbers directly in the phone table. Each phone row
 * fills one of four number slots by its type, so a later number of the same type replaces an
 * earlier one. Query failures, including a missing contacts permission, are printed and yield a
 * count of 0 or an empty list.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 通讯录设备实现类。
 */
public class ContactsImpl {

	/**
	 * 初始化。 
	 */
	public static void init() {
		
	}
	
	/**
	 * Counts contacts by querying only their IDs; returns 0 if the query throws or returns no
	 * cursor.
	 */
	public static int getCount() {
		Cursor cursor = null;
		try {
			cursor = Device
					.getActivity()
					.getContentResolver()
					.query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
							null, null, null);
		} catch (java.lang.SecurityException e) {
			// read contacts permission error
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		int count = 0;
		
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}
	
	@SuppressLint("InlinedApi")
	public static ArrayList<Contact> read(int from, int limit, int flag) {
		// A negative from counts back from the end: with 100 contacts, from -10 becomes 90, so the
		// page starts at the last ten.
		if (from < 0) {
			from = getCount() + from;
		}
		ArrayList<Contact> cons = new ArrayList<Contact>();
		
		// A limit of zero or less returns an empty list without querying.
		if (limit > 0) {
			HashMap<String, Contact> phones = readPhones();
			
			long startTick = System.currentTimeMillis();
			
			String[] projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME};
			// The last-updated column exists from API 18, so it is only projected there.
			if (Build.VERSION.SDK_INT >= 18) {
				projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME,
						Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};
			}
			
			// Paging works by appending an SQL limit offset,count clause to the sort order; e.g.
			// from 20 and limit 10 yields "limit 20,10".
			String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC limit " +
					from + "," + limit;
			
			Cursor cursor = null;
			try {
				cursor = Device
						.getActivity()
						.getContentResolver()
						.query(Contacts.CONTENT_URI, projection,
								null, null, sortOrder);
			} catch (java.lang.SecurityException e) {
				// read contacts permission error
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.i("", "query contacts " + (System.currentTimeMillis() - startTick));
			
			startTick = System.currentTimeMillis();
			
			if (cursor != null) {
				Contact contact = null;
				int nameIdx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
				int idIdx = cursor.getColumnIndex(Contacts._ID);
				int lastUpdatedIdx = -1;
				if (Build.VERSION.SDK_INT >= 18) {
					lastUpdatedIdx = cursor.getColumnIndex(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);
				}
				// Each cursor row becomes one Contact; a contact with no phone rows keeps null
				// numbers, and below API 18 also a zero timestamp.
				while(cursor.moveToNext()) {
					contact = new Contact();
					contact.id = cursor.getString(idIdx);
					contact.name = cursor.getString(nameIdx);
					
					// Copies the numbers and last-contacted time that readPhones gathered for this
					// contact ID, if it has any.
					Contact phone = phones.get(contact.id);
					if (phone != null) {
						contact.timestamp = phone.timestamp;
						contact.mobileNumber = phone.mobileNumber;
						contact.homeNumber =  phone.homeNumber;
						contact.workNumber =  phone.workNumber;
						contact.otherNumber =  phone.otherNumber;
					}
					// On API 18 and up the last-updated time replaces the phone's last-contacted
					// time.
					if (lastUpdatedIdx >= 0) {
						contact.timestamp = cursor.getLong(lastUpdatedIdx);
					}

					cons.add(contact);
				}
				cursor.close();
			}
			
			Log.i("", "loop contacts " + (System.currentTimeMillis() - startTick));
		}
		
		return cons;
	}
	
	/**
	 * Builds a map from contact ID to a Contact holding only numbers and a timestamp; the
	 * timestamp comes from the last phone row read for that contact.
	 */
	private static HashMap<String, Contact> readPhones() {
		HashMap<String, Contact> phones = new HashMap<String, Contact>();
		
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED };
		
		long startTick = System.currentTimeMillis();
		Cursor cursor = null;
		try {
			cursor = Device
					.getActivity()
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							projection, null, null, null);
		} catch (java.lang.SecurityException e) {
			// read contacts permission error
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i("", "query phone numbers " + (System.currentTimeMillis() - startTick));
		
		if (cursor != null) {
			startTick = System.currentTimeMillis();
			Contact phone = null;
			String id;
			String number;
			int conIdIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int typeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			int contactedIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED);
			// One row per phone number: rows sharing a contact ID update the same Contact.
			while(cursor.moveToNext()) {
				id = cursor.getString(conIdIdx);
				phone = phones.get(id);
				if (phone == null) {
					phone = new Contact();
					phones.put(id, phone);
				}
				
				number = cursor.getString(numberIdx);
				phone.timestamp = cursor.getLong(contactedIdx);
				// Home, mobile and work types have their own slots; every other type goes to
				// otherNumber.
				switch ((cursor.getInt(typeIdx))) {
					case Phone.TYPE_HOME:
						//家庭电话(固定电话) 
						phone.homeNumber = number;
						break;
					case Phone.TYPE_MOBILE:
						//移动电话 
						phone.mobileNumber = number;
						break;
					case Phone.TYPE_WORK:
						//工作电话 
						phone.workNumber = number;
						break;
					default:
						phone.otherNumber = number;
						break;
				}
			}
			cursor.close();
			
			Log.i("", "loop phone numbers " + (System.currentTimeMillis() - startTick));
		}
		
		return phones;
	}

	public static ArrayList<Contact> search(String keyword) {
		// Wraps keyword in % so LIKE matches it anywhere in the name or number; e.g. "13" becomes
		// "%13%".
		keyword = "%" + keyword + "%";
		
		ArrayList<Contact> results = new ArrayList<Contact>();
		HashMap<String, Contact> ids = new HashMap<String, Contact>();
		
		long startTick = System.currentTimeMillis();
		Cursor cursor = null;
		try {
			// Queries the phone table, so contacts without a number never match.
			cursor = Device
					.getActivity()
					.getContentResolver()
					.query(Phone.CONTENT_URI, null,
							Phone.DISPLAY_NAME + " like ? or " + Phone.NUMBER + " like ? ",
							new String[] { keyword, keyword },
							Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		} catch (java.lang.SecurityException e) {
			// read contacts permission error
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i("", "search contacts " + (System.currentTimeMillis() - startTick));
		
		startTick = System.currentTimeMillis();
		
		if (cursor != null) {
			int idIdx = cursor.getColumnIndex(Phone.CONTACT_ID);
			int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			int typeIdx = cursor.getColumnIndex(Phone.TYPE);
			int numberIdx = cursor.getColumnIndex(Phone.NUMBER);
			int contactedIdx = cursor.getColumnIndex(Phone.LAST_TIME_CONTACTED);
			
			String id = null;
			String number = null;
			while(cursor.moveToNext()) {
				id = cursor.getString(idIdx);
				number = cursor.getString(numberIdx);
				
				// The first row of each contact ID creates its entry and sets its name and
				// last-contacted time, keeping the query's name order; later rows only add
				// numbers.
				Contact contact = ids.get(id);
				if (contact == null) {
					contact = new Contact();
					results.add(contact);
					contact.id = id;
					contact.name = cursor.getString(nameIdx);
					contact.timestamp = cursor.getLong(contactedIdx);
					ids.put(id, contact);
				}
				
				switch ((cursor.getInt(typeIdx))) {
					case Phone.TYPE_HOME:
						//家庭电话(固定电话) 
						contact.homeNumber = number;
						break;
					case Phone.TYPE_MOBILE:
						//移动电话 
						contact.mobileNumber = number;
						break;
					case Phone.TYPE_WORK:
						//工作电话 
						contact.workNumber = number;
						break;
					default:
						contact.otherNumber = number;
						break;
				}
			}
			cursor.close();
		}
		
		Log.i("", "loop contacts " + (System.currentTimeMillis() - startTick));
		
		return results;
	}
}
