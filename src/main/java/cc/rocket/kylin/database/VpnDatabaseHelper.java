/*
 * Defines the SQLite file vpn.db and its three tables. ContentDetailStore, FeedbackStore and
 * PingStore extend this helper to use its table names and to open the database. onCreate builds
 * the tables, and onUpgrade drops and rebuilds all three.
 */
package cc.rocket.kylin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VpnDatabaseHelper extends SQLiteOpenHelper
{
	static final String DB_NAME = "vpn.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and a higher value runs
	 * onUpgrade.
	 */
	static final int DB_VERSION = 6;

	public final static String TABLE_CONTENT_DETAIL = "contentdetail";
	public final static String TABLE_PING = "ping";
	public final static String TABLE_FEEDBACK = "feedback";

	public VpnDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names here must match the strings the store classes put and read; renaming one
		// needs both sides changed.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTENT_DETAIL + " (localid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id INTEGER," + "title TEXT," + "summary TEXT,"
				+ "picurl TEXT," + "weburl TEXT," + "creationdate TEXT,"
				+ "type INTEGER," + "up INTEGER," + "down INTEGER,"
				+ "playtimes INTEGER," + "source TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FEEDBACK  + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "caseid INTEGER," + "creationdate TIMESTAMP," + "title TEXT,"
				+ "unread INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PING + " (id INTEGER PRIMARY KEY AUTOINCREMENT," + "groupid INTEGER,"
				+ "addr TEXT," + "creationdate TIMESTAMP,"
				+ "type INTEGER," + "min INTEGER," + "avg INTEGER,"
				+ "max INTEGER," + "loss TEXT," + "port TEXT," + "dialup INTEGER )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are dropped whatever oldVersion is, so any version rise erases every stored row
		// before onCreate rebuilds the empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENT_DETAIL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDBACK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PING);
		onCreate(db);
	}

}
