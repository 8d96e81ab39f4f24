/*
 * Keeps FeedbackCase records in the feedback table, where rows are matched by caseid for updates
 * and deletes. Every public method opens its own database handle and closes it in finally. Writes
 * run inside a transaction, and failures are reported as false or as an empty list rather than
 * thrown. The unread column links the writers to the readers: updateUnread sets it, and
 * loadUnreadFeedbacks returns only the rows where it is 1.
 */
package cc.rocket.kylin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cc.rocket.kylin.model.FeedbackCase;

public class FeedbackStore extends VpnDatabaseHelper {

	public Context context;

	public FeedbackStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Maps caseid, creation time, title and unread to their columns; the table's own id column is
	 * left out so SQLite assigns it. A null case gives an empty ContentValues.
	 */
	private ContentValues toContentValues(FeedbackCase info) {
		ContentValues values = new ContentValues();
		if (info != null) {
			values.put("caseid", info.getCaseId());
			values.put("creationdate", info.getCreateTime());
			values.put("title", info.getTitle());
			values.put("unread", info.getUnread());
		}
		return values;
	}

	/**
	 * The delete and the inserts commit together, so any exception, including one from a null
	 * list, rolls back both and returns false with the old rows kept.
	 */
	public boolean replaceAllFeedbacks(ArrayList<FeedbackCase> infos) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + TABLE_FEEDBACK);
			for (FeedbackCase info : infos) {
				db.insert(TABLE_FEEDBACK, null, toContentValues(info));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Adds one row and leaves existing ones alone; nothing here stops two rows from sharing a
	 * caseid, and updateUnread and deleteByCaseId then act on all of them.
	 */
	public boolean insertFeedback(FeedbackCase info) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.insert(TABLE_FEEDBACK, null, toContentValues(info));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	public boolean updateUnread(int caseid, int unread) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// Both values are ints placed straight into the SQL, so updateUnread(42, 0) runs
			// "update feedback set unread=0 where caseid=42". A caseid with no row changes nothing
			// and still returns true.
			String sql = "update " + TABLE_FEEDBACK + " set unread=" + unread
					+ " where caseid=" + caseid;
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	public boolean deleteByCaseId(int caseid) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// Removes every row with this caseid; if none match, nothing is deleted and the result
			// is still true.
			String sql = "delete from " + TABLE_FEEDBACK + " where caseid="
					+ caseid;
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Returns every row in whatever order the query yields, since no ordering is given; an
	 * exception stops reading and returns the rows gathered so far.
	 */
	public ArrayList<FeedbackCase> loadFeedbacks() {
		ArrayList<FeedbackCase> results = new ArrayList<FeedbackCase>();

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// distinct is true, but the autoincrement id is among the selected columns, so no two
			// rows are equal and all of them come back.
			c = db.query(true, TABLE_FEEDBACK, null, null, null, null, null,
					null, null);
			if (c.moveToFirst()) {
				do {
					FeedbackCase info = new FeedbackCase();
					info.setCaseId(c.getInt(c.getColumnIndex("caseid")));
					info.setCreateTime(c.getString(c.getColumnIndex("creationdate")));
					info.setTitle(c.getString(c.getColumnIndex("title")));
					info.setUnread(c.getInt(c.getColumnIndex("unread")));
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
	
	/**
	 * Reads every row the same way as loadFeedbacks, then filters in Java rather than in SQL.
	 */
	public ArrayList<FeedbackCase> loadUnreadFeedbacks() {
		ArrayList<FeedbackCase> results = new ArrayList<FeedbackCase>();

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			c = db.query(true, TABLE_FEEDBACK, null, null, null, null, null,
					null, null);
			if (c.moveToFirst()) {
				do {
					FeedbackCase info = new FeedbackCase();
					info.setCaseId(c.getInt(c.getColumnIndex("caseid")));
					info.setCreateTime(c.getString(c.getColumnIndex("creationdate")));
					info.setTitle(c.getString(c.getColumnIndex("title")));
					info.setUnread(c.getInt(c.getColumnIndex("unread")));
					// Only exactly 1 counts as unread here, so a stored 2 or -1 is left out just
					// like 0.
					if (info.getUnread() == 1)results.add(info);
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
