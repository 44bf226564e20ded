/*
 * Creates and versions the SQLite file behind DBBlessings and a MindNow table, both keyed by a
 * DateTime integer primary key so each holds at most one row per key. SQLiteOpenHelper calls
 * onCreate for a new file and onUpgrade when the stored version is below DB_VERSION.
 */
package de.elravex.myd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "myd.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops both tables with all
	 * their rows.
	 */
	public static final int DB_VERSION = 12;
	private Context context = null;
	
	private String CREATE_MINDNOW = "create table " + "MindNow" + " ("
			+ "DateTime" + " INTEGER NOT NULL, "
			+ "withWhom" + " TEXT, "
			+ "Location" + " TEXT, "
			+ "Activity" + " TEXT, "
			+ "Skill" + " TEXT, "
			+ "Reason" + " TEXT, "
			+ "Role" + " TEXT, "
			+ "Motto" + " TEXT, "
			+ "Points" + " INTEGER NOT NULL, "
			+ "Offset" + " INTEGER NOT NULL, "
			+ "LifeTime" + " INTEGER NOT NULL, "
			+ "LastChange" + " INTEGER NOT NULL, "
			+ "NEW" + " INTEGER NOT NULL, "
 			+ "Longitude" + " REAL NOT NULL, "
 			+ "Latitude" + " REAL NOT NULL, "
 			+ "PRIMARY KEY (" + "DateTime" + "));";

	private String CREATE_BLESSINGS = "create table " + DBBlessings.TBL_NAME + " ("
			+ DBBlessings.COL_DATETIME + " INTEGER NOT NULL, "
			+ DBBlessings.COL_MOMENT1 + " TEXT, " + DBBlessings.COL_MYPART1 + " TEXT, "
			+ DBBlessings.COL_MOMENT2 + " TEXT, " + DBBlessings.COL_MYPART2 + " TEXT, "
			+ DBBlessings.COL_MOMENT3 + " TEXT, " + DBBlessings.COL_MYPART3 + " TEXT, "
			+ DBBlessings.COL_OFFSET + " INTEGER NOT NULL, "
			+ DBBlessings.COL_LIFETIME + " INTEGER NOT NULL, "
			+ DBBlessings.COL_LASTCHANGE + " INTEGER NOT NULL, "
			+ DBBlessings.COL_NEW + " INTEGER NOT NULL, "
			+ "PRIMARY KEY (" + DBBlessings.COL_DATETIME + "));";

	public DBHelper(Context con) {
		super(con, DB_NAME, null, DB_VERSION);
		context = con;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Drops any table named persist before the two tables are created.
		db.execSQL("DROP TABLE IF EXISTS persist");

		db.execSQL(CREATE_MINDNOW);
		db.execSQL(CREATE_BLESSINGS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion == old DB_VERSION
		// newVersion == new DB_VERSION
		db.execSQL("DROP TABLE IF EXISTS " + "MindNow");
		// No migration: every upgrade discards both tables and recreates them empty through
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + DBBlessings.TBL_NAME);
		onCreate(db);
	}

}
