/*
 * Stores one row of six texts per day in the Blessings table, keyed by the day encoded as a
 * yyyymmdd number from DateOnly.val(). Each row also holds a lifetime, a time-zone offset, a
 * last-change time and a NEW flag. Methods that touch the database open and close the shared
 * connection themselves through a reference counter, so calls may nest, as put does when it checks
 * for an existing row. Several readers skip rows flagged CN_DELETE. put either adds a lifetime to
 * an existing day or stores a supplied record as given.
 */
package de.elravex.myd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.TimeZone;

public class DBBlessings implements Constants {
	
	public static final String TBL_NAME = "Blessings";
	public static final String COL_MOMENT1 = "moment1";
	public static final String COL_MYPART1 = "mypart1";
	public static final String COL_MOMENT2 = "moment2";
	public static final String COL_MYPART2 = "mypart2";
	public static final String COL_MOMENT3 = "moment3";
	public static final String COL_MYPART3 = "mypart3";
		/**
		 * The order fixes the index of each text in the arrays read by getAllDuring and getRecord
		 * and written by put.
		 */
		public static final String[] COLUMNS = {
				COL_MOMENT1, COL_MYPART1,
				COL_MOMENT2, COL_MYPART2,
				COL_MOMENT3, COL_MYPART3 };
	public static final String COL_DATETIME = "DateTime";
	public static final String COL_NEW = "NEW";
	public static final int CN_NORMAL = 0; // nicht neu
	public static final int CN_NEW = 1; // neu
	public static final int CN_DELETE = 2; // zu ignorieren / zu entfernen
	public static final String COL_OFFSET = "Offset";
	public static final String COL_LASTCHANGE = "LastChange";
	public static final String COL_LIFETIME = "LifeTime";
	
	/**
	 * Nesting depth of open calls; the connection is fetched only on the first open and released
	 * only when the last close brings the count back to zero.
	 */
	private int cntDBOpen = 0;
	private Context context = null;
	private DBHelper dbHelper = null;
	private SQLiteDatabase db = null;

	/**
	 * Matches CN_NORMAL and CN_NEW rows, so filtered queries treat CN_DELETE rows as absent.
	 */
	private static String EXISTING = COL_NEW + " < " + CN_DELETE;
	private static String AND_EXISTING = " AND " + EXISTING;
	
	private static String DATETIME_ASC = COL_DATETIME + " ASC";
	private static String DATETIME_DESC = COL_DATETIME + " DESC";

	
	/** Constructor */
	public DBBlessings(Context ctxt) {
		context = ctxt;
		dbHelper = new DBHelper(ctxt);
	}
	
	/** close the database */
	public void close() {
		if (cntDBOpen <= 0)
		{
			// Calling close with nothing open is treated as a programming error.
			throw new RuntimeException();
		}
		if (cntDBOpen == 1)
		{
			dbHelper.close();
		}
		cntDBOpen--;
	}
	
	/** open the database */
	public void open()
	{
		if (cntDBOpen == 0)
		{
			db = dbHelper.getWritableDatabase();
		}
		cntDBOpen++;
	}

	/** get Strings of all segments at one date */
	public String[] getAllDuring(long date) { return getAllDuring(new DateOnly(date)); }
	public String[] getAllDuring(DateOnly date) {
		String[] ret = null;
		open();
		// Returns null when the day has no non-deleted row; otherwise one text per entry of
		// COLUMNS, in that order.
		final String SELECTION = COL_DATETIME + " = " + date.val() + AND_EXISTING;
		Cursor c = db.query(TBL_NAME, null, SELECTION, null, null, null, null);
		if (c.moveToFirst())
		{
			ret = new String[COLUMNS.length];
			for (int i=0; i < COLUMNS.length; i++) {
				ret[i] = c.getString(c.getColumnIndexOrThrow(COLUMNS[i]));
			}
		}
		c.close();
		close();
		return ret;
	}
	
	/** get lifetime of the blessing at the date/when */
	public long getLifeTime(long when) { return getLifeTime(new DateOnly(when)); }
	public long getLifeTime(DateOnly date) {
		long lifeTime = 0;
		open();
		final String SELECTION = COL_DATETIME + " = " + date.val() + AND_EXISTING;
		Cursor c = db.query(TBL_NAME, null, SELECTION, null, null, null, null);
		if (c.moveToFirst()) {
			lifeTime = c.getLong(c.getColumnIndexOrThrow(COL_LIFETIME));
		}
		c.close();
		close();
		return lifeTime;
	}
	
	/** get lifetime of the blessing at dayTomorrow plus the summed MindNow lifetime
	 * @param dayTomorrow: time stamp passed to both lookups
	 */
	public long getSumLifeTime(long dayTomorrow) {
		// Both lookups take the same timestamp; a day with no row in this table contributes 0 from
		// it.
		return getLifeTime(new DateOnly(dayTomorrow)) + 
				new DBMindNow(context).getSumLifeTime(dayTomorrow);
	}
	
	/**
	 * Compares the stored LastChange of the day's non-deleted row with the given value, e.g.
	 * stored 500 against 700 gives -1, and 700 against 700 gives 0.
	 */
	public int compareChange(DateOnly when, long where2checkAgainst) {
		// -100...no record at "when"
		// stored LastChange "where" compared to "where2checkAgainst"
		// where < where2checkAgainst = -1
		// where = where2checkAgainst = 0
		// where > where2checkAgainst = 1
		int ret = -100;
		open();
		final String SELECTION = COL_DATETIME + " = " + when.val() + AND_EXISTING;
		String[] COLUMNS_BASIC = {COL_LASTCHANGE};
		Cursor c = db.query(TBL_NAME, COLUMNS_BASIC, SELECTION, null, null, null, null);
		if (c.moveToFirst()) {
			long where = c.getLong(0);
			ret = (where < where2checkAgainst) ? -1 : 1;
			// The second test overrides the first, because the first maps equality to 1.
			ret = (where == where2checkAgainst) ? 0 : ret;
		}
		c.close();
		close();
		return ret;
	}
	
	/* get all dates from DB that match SELECTION
	 * @param SELECTION
	 * condition string, e.g. "true" or COL_DATETIME + " = " + when.val()
	 */
	public ArrayList<DateOnly> getAllDatesWhere(String SELECTION) {
		ArrayList<DateOnly> ret = new ArrayList<>();
		open();
		final String[] COLUMNS_BASIC = {COL_DATETIME};
		Cursor c = db.query(TBL_NAME, COLUMNS_BASIC, SELECTION, null, null, null, null);
		if (c.moveToFirst())
		{
			do {
				// Stored keys are positive yyyymmdd numbers; negating one makes DateOnly decode it
				// as year, month and day instead of milliseconds.
				ret.add(new DateOnly(-c.getLong(0)));
			} while (c.moveToNext());
		}
		c.close();
		close();
		return ret;
	}
	
	public boolean isDateInDB(long when) { return isDateInDB(new DateOnly(when)); }
	public boolean isDateInDB(DateOnly when) {
		boolean ret = false;
		open();
		// Unlike dateInDB there is no NEW filter, so a CN_DELETE row also counts; put relies on
		// this to choose update over insert for the primary key.
		final String SELECTION = COL_DATETIME + " = " + when.val();
		final String[] COLUMNS_BASIC = {COL_DATETIME};
		Cursor c = db.query(TBL_NAME, COLUMNS_BASIC, SELECTION, null, null, null, null);
		ret = c.moveToFirst();
		c.close();
		close();
		return ret;
	}

	/** find out if a data tuple exists in database
	 * @param when: time to look into database */
	public boolean dateInDB(long when) { return dateInDB(new DateOnly(when)); }
	public boolean dateInDB(DateOnly when) {
		boolean ret = false;
		open();
		final String SELECTION = COL_DATETIME + " = " + when.val() + AND_EXISTING;
		Cursor c = db.query(TBL_NAME, null, SELECTION, null, null, null, null);
		ret = c.moveToFirst();
		c.close();
		close();
		return ret;
	}
	
	/** get date of most recent blessings available */
	public DateOnly getLastDate() {
		open();
		DateOnly ret = null;
		final String[] COLUMNS_BASIC = {COL_DATETIME};
		// Sorting by the yyyymmdd key with limit 1 gives the latest day, including CN_DELETE rows;
		// null when the table is empty.
		Cursor c = db.query(TBL_NAME, COLUMNS_BASIC, null, null, null, null, DATETIME_DESC, "1");
		if (c.moveToFirst()) {
			ret = new DateOnly(-c.getLong(0)); 
		}
		c.close();
		close();
		return ret;
	}

	/** get date of oldest blessings in database */
	public DateOnly getFirstDate() {
		open();
		DateOnly ret = null;
		final String[] COLUMNS_BASIC = {COL_DATETIME};
		// Same as getLastDate but ascending, so the earliest day.
		Cursor c = db.query(TBL_NAME, COLUMNS_BASIC, null, null, null, null, DATETIME_ASC, "1");
		if (c.moveToFirst()) {
			ret = new DateOnly(-c.getLong(0)); 
		}
		c.close();
		close();
		return ret;
	}
	
	public ISrvDBUpdate.DBBleFld getRecord(DateOnly when) {
		ISrvDBUpdate.DBBleFld record = null;
		open();
		// No NEW filter here, so a CN_DELETE row is returned as well; null when the day has no
		// row.
		final String SELECTION = COL_DATETIME + " = " + when.val();
		Cursor c = db.query(TBL_NAME, null, SELECTION, null, null, null, null);
		if (c.moveToFirst()) {
			record = (new ISrvDBUpdate()).new DBBleFld();
			for (int i=0; i < record.field.length; i++) {
				record.field[i] = c.getString(c.getColumnIndex(COLUMNS[i]));
			}
			record.offset = c.getLong(c.getColumnIndex(COL_OFFSET));
			record.lastchange = c.getLong(c.getColumnIndex(COL_LASTCHANGE));
			record.lifeTime = c.getLong(c.getColumnIndex(COL_LIFETIME));
		}
		c.close();
		close();
		return record;
	}

	public void update2normal(DateOnly when) {
		open();
		ContentValues nv = new ContentValues();
		nv.put(COL_NEW, CN_NORMAL);
		final String WHERE_CLAUSE = COL_DATETIME + " = " + when.val();
		// Clears the flag whatever it was, including CN_DELETE; no row for the day means nothing
		// changes.
		db.update(TBL_NAME, nv, WHERE_CLAUSE, null);
		close();
	}
	
	/** put into DB, set COL_LASTCHANGE to current UTC */
	public void put(long when, long lifetime, String[] texts) {
		// -1 as lastchange selects the branch that stamps the current time; the offset is the
		// default zone's offset in milliseconds at that instant.
		put(
				new DateOnly(when), 
				lifetime, 
				texts,
				TimeZone.getDefault().getOffset(when),
				-1
			);
	}
	
	public void put(DateOnly when, ISrvDBUpdate.DBBleFld record) {
		put(when, record.lifeTime, record.field, record.offset, record.lastchange);
	}
	
	private void put(DateOnly when, long lifetime, String[] texts, long offset, long lastchange) {
		final String MINDNOW_KEY_WHERE_CAUSE = COL_DATETIME + " = " + when.val();
		ContentValues cvs = new ContentValues();
		// exist ignores CN_DELETE rows, so a deleted day is rewritten as if it were new.
		boolean exist = dateInDB(when);
		if (lastchange == -1) {
			if (!exist) {
				cvs.put(COL_NEW, CN_NEW);
				cvs.put(COL_LASTCHANGE, System.currentTimeMillis());
				cvs.put(COL_OFFSET, offset);
				cvs.put(COL_LIFETIME, lifetime);
			} else {
				// Existing day: marked normal, offset left unchanged, and lifetime added to the
				// stored one, e.g. stored 300 plus 200 writes 500.
				cvs.put(COL_NEW, CN_NORMAL);
				cvs.put(COL_LASTCHANGE, System.currentTimeMillis());
				// add up lifetime
				cvs.put(COL_LIFETIME, lifetime + getLifeTime(when));
			}
		} else { // given record: keep its lastchange
			// Supplied record: its LastChange, offset and lifetime are stored unchanged.
			cvs.put(COL_LASTCHANGE, lastchange);
			cvs.put(COL_NEW, CN_NORMAL); // should be non-new
			cvs.put(COL_OFFSET, offset);
			cvs.put(COL_LIFETIME, lifetime);
		}
		cvs.put(COL_DATETIME, when.val());
		// texts:
		for (int i = 0; i < COLUMNS.length; i++) {
			// texts needs at least COLUMNS.length entries; a shorter array throws before anything
			// is written.
			cvs.put(COLUMNS[i], texts[i]);
		}
		// Held open across the check and the write, so the nested isDateInDB call reuses this
		// connection; insertOrThrow would fail on the DateTime primary key if the row already
		// existed.
		open();
		UEHTraceIt.add2EternalLog("Writing Blessing: " + when.val());
		// A row flagged CN_DELETE still holds the day's key, so it is overwritten.
		if (!isDateInDB(when)) {
			db.insertOrThrow(TBL_NAME, null, cvs);
		} else {
			db.update(TBL_NAME, cvs, MINDNOW_KEY_WHERE_CAUSE, null);
		}
		close();
	}

}
