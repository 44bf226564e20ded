/*
 * Tests DBMindNow queries on rows stored by the mindNow helper: the nearest date, value lists with
 * averages and deviations, the top values of each level, text cleaning on put, deleting an
 * unfinished row, and the list source of ActSelectItem. Each test gets a fresh DBMindNow and one
 * fixed now, so the row times are exact offsets from it.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.elravex.trace.Lib;

public class DBMindNowTest extends AppTest {
	private static final long H = 3600000L;
	private DBMindNow db;
	private long now;

	@Before
	public void rows() {
		db = new DBMindNow(app());
		now = System.currentTimeMillis();
	}

	/**
	 * Rows differ only in the value the COL_WHAT queries return, and in points.
	 */
	private void row(long when, int points, String what) {
		mindNow(when, points, "with Anna", "at home", what, "patience", "Food", "a cook", "Go on");
	}

	@Test
	public void nearestDateTakesTheCloserOneElseTheLastFinished() {
		// From now the rows are 10 and 30 minutes away, so the earlier wins; from now + 20 min
		// they are 30 and 10 away, so the later wins.
		row(now - 10 * 60000, 30, "a");
		row(now + 30 * 60000, 30, "b");
		assertEquals(now - 10 * 60000, db.getNearestDate(now));
		assertEquals(now + 30 * 60000, db.getNearestDate(now + 20 * 60000));

		row(now + 2 * H, 30, "c");
		sql().execSQL("UPDATE MindNow SET NEW = -1 WHERE DateTime = " + (now + 2 * H));
		// nothing finished at or after the point: the last finished one
		assertEquals(now + 30 * 60000, db.getNearestDate(now + 3 * H, true));
		// From now + 90 min the next row is the unfinished one at + 2 h, so the last finished row
		// at + 30 min is returned.
		assertEquals(now + 30 * 60000, db.getNearestDate(now + 90 * 60000, true));
	}

	@Test
	public void valueListsCountFilterOrderAndDeviation() {
		row(now - 1 * H, 20, "cooking");
		row(now - 2 * H, 40, "cooking");
		row(now - 3 * H, 50, "reading");
		row(now - 4 * H, 50, "reading");
		row(now - 5 * H, 10, "running");
		row(now - 10 * 24 * H, 60, "running");

		// cooking 20 and 40 has mean 30, deviation 10; running 10 and 60 has mean 35, deviation
		// 25. Items come in alphabetical order.
		DBMindNow.ClsItemAvgPtsCnt all = db.getAllItem(DBMindNow.COL_WHAT);
		assertEquals(Arrays.asList("cooking", "reading", "running"), all.items);
		assertEquals(10.0, all.stddev.get(0), 1e-9);
		assertEquals(25.0, all.stddev.get(2), 1e-9);
		assertEquals(35.0, all.points.get(2), 1e-9);

		// a single value of the last 7 days counts only when a filter (even "") is given
		assertEquals(Arrays.asList("cooking", "reading"), db.getAllItem(DBMindNow.COL_WHAT, 7).items);
		assertEquals(Arrays.asList("cooking", "reading", "running"), db.getAllItem(DBMindNow.COL_WHAT, "", 7).items);
		assertEquals(Arrays.asList("cooking"), db.getAllItem(DBMindNow.COL_WHAT, "ook", 7).items);
		// Sorting by average gives reading 50, running 35, cooking 30.
		assertEquals(Arrays.asList("reading", "running", "cooking"), db.getAllItem(DBMindNow.COL_WHAT, true).items);

		// an empty value sorts first and is a value of its own
		row(now - 6 * H, 30, "");
		List<DBMindNow.ClsCategoryItem> values = db.getAllItems(DBMindNow.COL_WHAT);
		assertEquals(4, values.size());
		assertEquals("", values.get(0).item);
		// The empty value's date list holds its single row time.
		assertEquals(Arrays.asList(now - 6 * H), values.get(0).dates);
	}

	@Test
	public void topOfLevelsByAverageLimitedAndOnlyFilledLevels() {
		row(now - 1 * H, 20, "cooking");
		row(now - 2 * H, 50, "reading");
		row(now - 3 * H, 40, "running");
		sql().execSQL("UPDATE MindNow SET Motto = ''");
		// With every Motto emptied, five levels come back. The first joins the first two texts;
		// the second keeps the two best averages, 50 and 40, dropping cooking at 20.
		ArrayList<ArrayList<String>> top = db.getTopOfLastXDays(now - 24 * H, now, 2, true);
		assertEquals(5, top.size());
		assertEquals(Arrays.asList("with Anna at home"), top.get(0));
		assertEquals(Arrays.asList("reading", "running"), top.get(1));
		prefs().edit().putBoolean(app().getString(R.string.pref_moreinfokey), true).commit();
		// With the more-info setting on, an item gets a count and its points scaled down, so 50
		// shows as 5.0.
		assertEquals("reading (1/5.0)", db.getTopOfLastXDays(now - 24 * H, now, 2, false).get(2).get(0));
		// A window holding no rows gives an empty list.
		assertEquals(0, db.getTopOfLastXDays(now - 48 * H, now - 24 * H, 2, true).size());
	}

	@Test
	public void storedTextsLoseApostrophesAndOuterBlanks() {
		// Apostrophes are removed and outer blanks trimmed: " Anna's friend " becomes "Annas
		// friend", "it' s" becomes "it s".
		db.put(60000, new String[] { " Anna's friend ", "at home", "x", "x", "x", "x", "it' s" }, 30, 0, 0);
		Cursor c = sql().rawQuery("SELECT withWhom, Motto FROM MindNow", null);
		assertTrue(c.moveToFirst());
		assertEquals("Annas friend", c.getString(0));
		assertEquals("it s", c.getString(1));
		c.close();
	}

	@Test
	public void deleteUnfinishedRefusesAnythingButOneUnfinishedRow() {
		row(now - H, 30, "a");
		// Deleting a finished row must throw; once the row is flagged NEW = -1 it is deleted and
		// the table is empty.
		try {
			db.deleteUnfinished(now - H);
			fail("a finished row was deleted");
		} catch (RuntimeException expected) {
		}
		sql().execSQL("UPDATE MindNow SET NEW = -1");
		db.deleteUnfinished(now - H);
		assertTrue(db.isEmpty());
	}

	@Test
	public void selectItemFixedListOrDatabaseList() {
		// A resource array gives a fixed list of six items with no search box; picking item 2
		// returns index 2.
		ActSelectItem fixed = start(ActSelectItem.class, new Intent().putExtra(ActSelectItem.SET_COLUMNID, R.array.autodilts));
		ListView list = (ListView) fixed.findViewById(R.id.selectitem_selection);
		assertEquals(6, list.getCount());
		assertEquals(View.GONE, fixed.findViewById(R.id.selectitem_searchbox).getVisibility());
		org.robolectric.Shadows.shadowOf(list).performItemClick(2);
		assertEquals(2, org.robolectric.Shadows.shadowOf(fixed).getResultIntent().getIntExtra(ActSelectItem.GET_INDEX, -1));

		row(now - H, 30, "cooking");
		row(now - 8 * 24 * H, 30, "old");
		// A column id lists stored values, but "old", eight days back, is left out while the
		// recent one stays, and the search box is shown.
		ActSelectItem fromDb = start(ActSelectItem.class, new Intent().putExtra(ActSelectItem.SET_COLUMNID, 2));
		ListView values = (ListView) fromDb.findViewById(R.id.selectitem_selection);
		assertEquals(1, values.getCount());
		assertEquals("cooking", values.getItemAtPosition(0));
		assertEquals(View.VISIBLE, fromDb.findViewById(R.id.selectitem_searchbox).getVisibility());
	}
}
