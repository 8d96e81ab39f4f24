/*
 * Saves PingTarget measurements to the ping table and reads them back, with the address column
 * passed through CryptoHelper. The key is keyPart1 joined with keyPart2, in that order. Both
 * toContentValues and loadPings use it, so changing either part leaves earlier stored addresses
 * unreadable. replaceAllPings clears the table and inserts the list in one transaction. Each
 * public call opens and closes its own database handle.
 */
package cc.rocket.kylin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import cc.rocket.kylin.core.CryptoHelper;
import cc.rocket.kylin.ping.PingTarget;

public class PingStore extends VpnDatabaseHelper {

	public Context context;

	/**
	 * Joined with keyPart2, this one first, to form the key for both encrypt and decrypt.
	 */
	private String keyPart1 = "YOUR_KEY_PART_1";
	private String keyPart2 = "YOUR_KEY_PART_2";

	public PingStore(Context context) {
		super(context);
		this.context = context;
	}

	private ContentValues toContentValues(PingTarget info) {
		ContentValues values = new ContentValues();
		if (info != null) {
			values.put("groupid", info.getGroupId());
			// the address is stored encrypted
			try {
				// If encryption throws, addr is not put at all, so the row is still inserted with
				// an empty address column.
				values.put("addr", CryptoHelper.encrypt(keyPart1 + keyPart2, info.getIp()));
			} catch (Exception e) {
			}
			// This is the time of saving in milliseconds, not a value from the PingTarget; each
			// row of one replaceAllPings call gets its own reading of the clock.
			values.put("creationdate", new Date().getTime());
			values.put("type", info.getType());
			values.put("min", info.getMinDelay());
			values.put("avg", info.getAvgDelay());
			values.put("max", info.getMaxDelay());
			values.put("loss", info.getLoss());
			values.put("port", info.getPort());
			values.put("dialup", info.getDialup());
		}
		return values;
	}

	/**
	 * Any exception, including one from a null list, rolls back the delete and the inserts and
	 * returns false, leaving the earlier rows in place.
	 */
	public boolean replaceAllPings(ArrayList<PingTarget> infos) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + TABLE_PING);
			for (PingTarget info : infos) {
				db.insert(TABLE_PING, null, toContentValues(info));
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
	 * Returns an empty list if the query fails, and the rows read so far if a later row fails.
	 */
	public ArrayList<PingTarget> loadPings() {
		ArrayList<PingTarget> results = new ArrayList<PingTarget>();

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// The autoincrement id is selected too, so the distinct flag merges no rows.
			c = db.query(true, TABLE_PING, null, null, null, null, null,
					null, null);
			if (c.moveToFirst()) {
				do {
					PingTarget info = new PingTarget();
					info.setGroupId(c.getInt(c.getColumnIndex("groupid")));
					// A failed decrypt leaves ip unset but still keeps the row.
					try {
						String encryptedAddr = c.getString(c.getColumnIndex("addr"));
						info.setIp((CryptoHelper.decrypt(keyPart1 + keyPart2, encryptedAddr)));
					} catch (Exception e) {
					}
					// The stored milliseconds come back as a string into creationDate.
					info.setCreationDate(c.getString(c.getColumnIndex("creationdate")));
					info.setType(c.getInt(c.getColumnIndex("type")));
					info.setMinDelay(c.getInt(c.getColumnIndex("min")));
					info.setAvgDelay(c.getInt(c.getColumnIndex("avg")));
					info.setMaxDelay(c.getInt(c.getColumnIndex("max")));
					info.setLoss(c.getString(c.getColumnIndex("loss")));
					info.setPort(c.getString(c.getColumnIndex("port")));
					info.setDialup(c.getInt(c.getColumnIndex("dialup")));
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
