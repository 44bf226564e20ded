/*
 * Tests how ActBlessings picks the day to write from the morning and blessings hours and the
 * stored days. They also cover how DBBlessings.put merges local writes and synced records into one
 * row per day, what compareChange returns, and how DateOnly reads day numbers and milliseconds.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import de.elravex.trace.UEHTraceIt;

public class DBBlessingsTest extends AppTest {
	private static final long DAY = 86400000L;
	private static final String[] TEXTS = { "sun", "went out", "call", "picked up", "meal", "cooked" };

	private ActBlessings open(int morning, int blessings) {
		hours(morning, blessings);
		return start(ActBlessings.class, new Intent());
	}

	/**
	 * Hidden heading counts as "", so a read-only day with nothing to show compares as empty.
	 */
	private String moments(ActBlessings a) {
		TextView tv = (TextView) a.findViewById(R.id.blessings_threemoments);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	@Test
	public void hourWindowsDecideWhichDayIsWritten() {
		UEHTraceIt.register(app());
		// before the morning hour: yesterday is written
		ActBlessings early = open(24, 24);
		assertEquals(app().getString(R.string.blessings_write3positiveyesterday), moments(early));
		assertEquals(View.VISIBLE, early.findViewById(R.id.blessings_ok).getVisibility());
		// during the day with nothing stored: read only, nothing to show
		ActBlessings day = open(0, 24);
		assertEquals("", moments(day));
		assertEquals(View.GONE, day.findViewById(R.id.blessings_ok).getVisibility());
		assertEquals(View.VISIBLE, day.findViewById(R.id.blessings_finished).getVisibility());
		// during the day with yesterday missing: yesterday is written
		new DBBlessings(app()).put(System.currentTimeMillis() - 3 * DAY, 1000, TEXTS);
		ActBlessings missing = open(0, 24);
		assertEquals(app().getString(R.string.blessings_write3positiveyesterday), moments(missing));
		// after the blessings hour: today is written
		ActBlessings evening = open(0, 0);
		assertEquals(app().getString(R.string.blessings_write3positive), moments(evening));
		assertEquals(View.GONE, evening.findViewById(R.id.blessings_next).getVisibility());
	}

	@Test
	public void putNewDayRepeatedWriteAndGivenRecord() {
		UEHTraceIt.register(app());
		DBBlessings db = new DBBlessings(app());
		long when = System.currentTimeMillis() - DAY;
		DateOnly day = new DateOnly(when);
		// A first write flags the row CN_NEW with lifetime 1000; its LastChange is kept for the
		// compare below.
		db.put(when, 1000, TEXTS);
		Cursor c = sql().rawQuery("SELECT NEW, LifeTime, LastChange FROM Blessings WHERE DateTime = " + day.val(), null);
		assertTrue(c.moveToFirst());
		assertEquals(DBBlessings.CN_NEW, c.getInt(0));
		assertEquals(1000, c.getLong(1));
		long first = c.getLong(2);
		c.close();

		// A second local write keeps one row, sets CN_NORMAL and adds the lifetimes: 1000 + 500 =
		// 1500.
		db.put(when, 500, TEXTS);
		c = sql().rawQuery("SELECT NEW, LifeTime FROM Blessings", null);
		assertTrue(c.moveToFirst());
		assertEquals(DBBlessings.CN_NORMAL, c.getInt(0));
		assertEquals(1500, c.getLong(1));
		assertEquals(1, c.getCount());
		c.close();

		ISrvDBUpdate.DBBleFld given = new ISrvDBUpdate().new DBBleFld();
		given.field = TEXTS.clone();
		given.lifeTime = 700;
		given.offset = 0;
		given.lastchange = 12345;
		// A given record replaces the lifetime with 700 instead of adding to it.
		db.put(day, given);
		assertEquals(700, db.getLifeTime(day));
		// Equal change time gives 0, the stored 12345 against 12344 gives 1, against the first
		// write's clock time -1, and a day with no row -100.
		assertEquals(0, db.compareChange(day, 12345));
		assertEquals(1, db.compareChange(day, 12344));
		assertEquals(-1, db.compareChange(day, first));
		assertEquals(-100, db.compareChange(new DateOnly(when - DAY), 1));

		// a day flagged deleted is written anew, locally or from a synced record
		sql().execSQL("UPDATE Blessings SET NEW = " + DBBlessings.CN_DELETE);
		// A deleted day takes 300 alone, not 300 added to the old 700.
		db.put(when, 300, TEXTS);
		assertEquals(300, db.getLifeTime(day));
		sql().execSQL("UPDATE Blessings SET NEW = " + DBBlessings.CN_DELETE);
		db.put(day, given);
		assertEquals(700, db.getLifeTime(day));
	}

	@Test
	public void dateOnlyReadsDayNumbersAndMilliseconds() {
		// A negative argument is read as a yyyymmdd day number, a positive one as milliseconds.
		// One minute past 23:59 on 29 February moves to 1 March.
		DateOnly fromNumber = new DateOnly(-20240229L);
		assertEquals(20240229L, fromNumber.val());
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(2024, java.util.Calendar.FEBRUARY, 29, 23, 59);
		DateOnly fromMillis = new DateOnly(cal.getTimeInMillis());
		assertEquals(20240229L, fromMillis.val());
		assertEquals(fromNumber, fromMillis);
		assertTrue(fromNumber.LT(cal.getTimeInMillis() + DAY));
		assertEquals(new DateOnly(-20240301L), new DateOnly(cal.getTimeInMillis() + 60000));
	}
}
