package cc.rocket.kylin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cc.rocket.kylin.model.OrderInfo;

public class ContentDetailStore extends VpnDatabaseHelper {

	public Context context;

	public ContentDetailStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Each OrderInfo getter goes into the column named here, and loadContentDetails reads the same
	 * pairs back, so change both together. A null info gives empty values.
	 */
	private ContentValues toContentValues(OrderInfo info) {
		ContentValues values = new ContentValues();
		if (info != null) {
			values.put("id", info.getPlanType());
			values.put("title", info.getOrderId());
			values.put("summary", info.getSubject());
			values.put("picurl", info.getPrice());
			values.put("weburl", info.getTotalFee());
			values.put("creationdate", info.getOutTradeNo());
			values.put("type", info.getCount());
			values.put("playtimes", info.getStatus());
			values.put("source", info.getToken());
			values.put("up", info.getQuantity());
			values.put("down", info.getFlag());
		}
		return values;
	}

	/**
	 * The delete and all inserts share one transaction, so if an exception is thrown the old rows
	 * stay and false is returned.
	 */
	public boolean replaceAllContentDetails(ArrayList<OrderInfo> infos) {
		boolean result = true;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + TABLE_CONTENT_DETAIL);
			for (OrderInfo info : infos) {
				db.insert(TABLE_CONTENT_DETAIL, null, toContentValues(info));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached, otherwise it
			// rolls back; the connection is then closed.
			if (db != null && db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	public ArrayList<OrderInfo> loadContentDetails() {
		ArrayList<OrderInfo> results = new ArrayList<OrderInfo>();

		context.getSharedPreferences("account", Context.MODE_PRIVATE);

		Cursor c = null;
		SQLiteDatabase db = null;
		// Any exception stops the read silently and returns the rows gathered so far, possibly an
		// empty list.
		try {
			db = getReadableDatabase();
			c = db.query(true, TABLE_CONTENT_DETAIL, null, null, null, null,
					null, null, null);
			if (c.moveToFirst()) {
				do {
					OrderInfo info = new OrderInfo();
					info.setPlanType(c.getInt(c
							.getColumnIndex("id")));
					info.setOrderId(c.getString(c
							.getColumnIndex("title")));
					info.setSubject(c.getString(c
							.getColumnIndex("summary")));
					info.setPrice(c.getString(c
							.getColumnIndex("picurl")));
					info.setTotalFee(c.getString(c
							.getColumnIndex("weburl")));
					info.setOutTradeNo(c.getString(c
							.getColumnIndex("creationdate")));
					info.setCount(c.getInt(c
							.getColumnIndex("type")));
					info.setStatus(c.getInt(c
							.getColumnIndex("playtimes")));
					info.setToken(c.getString(c
							.getColumnIndex("source")));
					info.setQuantity(c.getInt(c
							.getColumnIndex("up")));
					info.setFlag(c.getInt(c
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
