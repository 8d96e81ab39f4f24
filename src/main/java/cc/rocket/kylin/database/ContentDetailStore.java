/*
 * Keeps a local copy of ContentDetail records in the contentdetail table that VpnDatabaseHelper
 * creates. replaceAllContentDetails empties the table and writes the given list inside one
 * transaction. loadContentDetails reads every row back into new ContentDetail objects, using the
 * same column names that toContentValues writes. Each public call opens its own database handle
 * and closes it before returning, so no handle stays open between calls.
 */
package cc.rocket.kylin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cc.rocket.kylin.model.ContentDetail;

public class ContentDetailStore extends VpnDatabaseHelper {

	/**
	 * Set from the constructor and used by loadContentDetails; the helper itself receives the same
	 * context through super.
	 */
	public Context context;

	public ContentDetailStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Each ContentDetail getter goes into the column named here, and loadContentDetails reads the same
	 * pairs back, so change both together. A null info gives empty values.
	 */
	private ContentValues toContentValues(ContentDetail info) {
		ContentValues values = new ContentValues();
		if (info != null) {
			values.put("id", info.getId());
			values.put("title", info.getTitle());
			values.put("summary", info.getSummary());
			values.put("picurl", info.getPicUrl());
			values.put("weburl", info.getWebUrl());
			values.put("creationdate", info.getPublishTime());
			values.put("type", info.getType());
			values.put("playtimes", info.getPlayTimes());
			values.put("source", info.getSource());
			values.put("up", info.getUp());
			values.put("down", info.getDown());
		}
		return values;
	}

	/**
	 * The delete and all inserts share one transaction, so a thrown exception rolls them back,
	 * keeps the previous rows and returns false; a null list throws inside the try and ends the
	 * same way. An empty list leaves the table empty and returns true.
	 */
	public boolean replaceAllContentDetails(ArrayList<ContentDetail> infos) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + TABLE_CONTENT_DETAIL);
			for (ContentDetail info : infos) {
				db.insert(TABLE_CONTENT_DETAIL, null, toContentValues(info));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
			// back. It has to run before close.
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Returns an empty list instead of throwing when the table is empty or the read fails at once;
	 * if a row fails partway through, the rows read before it are still returned.
	 */
	public ArrayList<ContentDetail> loadContentDetails() {
		ArrayList<ContentDetail> results = new ArrayList<ContentDetail>();

		context.getSharedPreferences("account", Context.MODE_PRIVATE);

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// distinct is true, but every column is selected, including the autoincrement localid,
			// so no two rows are equal and every stored row comes back.
			c = db.query(true, TABLE_CONTENT_DETAIL, null, null, null, null,
					null, null, null);
			if (c.moveToFirst()) {
				do {
					ContentDetail info = new ContentDetail();
					info.setId(c.getInt(c
							.getColumnIndex("id")));
					info.setTitle(c.getString(c
							.getColumnIndex("title")));
					info.setSummary(c.getString(c
							.getColumnIndex("summary")));
					info.setPicUrl(c.getString(c
							.getColumnIndex("picurl")));
					info.setWebUrl(c.getString(c
							.getColumnIndex("weburl")));
					info.setPublishTime(c.getString(c
							.getColumnIndex("creationdate")));
					info.setType(c.getInt(c
							.getColumnIndex("type")));
					info.setPlayTimes(c.getInt(c
							.getColumnIndex("playtimes")));
					info.setSource(c.getString(c
							.getColumnIndex("source")));
					info.setUp(c.getInt(c
							.getColumnIndex("up")));
					info.setDown(c.getInt(c
							.getColumnIndex("down")));
					results.add(info);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}
		return results;
	}
}
