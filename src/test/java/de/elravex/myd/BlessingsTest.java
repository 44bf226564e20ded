/*
 * Robolectric tests of the blessings screen. They cover writing today's three moments and
 * contributions through ActMessage, browsing a read-only past day with its pager of mind-now
 * entries, finding a day by a value through ActFindEntry, and handling an unfinished mind-now
 * entry on open. Each test stores rows first, then drives screens by clicks, chaining them through
 * startNext() and result() from AppTest.
 */
package de.elravex.myd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import de.elravex.trace.Lib;

public class BlessingsTest extends AppTest {
	private static final long DAY = 86400000L;
	/**
	 * Moments and contributions alternate, in the same order as TEXTS, so TEXTS[i] is expected in
	 * field INPUT[i].
	 */
	private static final int[] INPUT = { R.id.blessings_positvemoment1, R.id.blessings_contribution1,
			R.id.blessings_positvemoment2, R.id.blessings_contribution2, R.id.blessings_positvemoment3,
			R.id.blessings_contribution3 };
	private static final String[] TEXTS = { "sun", "went out", "call", "picked up", "meal", "cooked" };

	/**
	 * Stores a day with lifetime 30000 ms, registering UEHTraceIt with the app first, as
	 * DBBlessingsTest also does before writing days.
	 */
	private void blessing(long day, String... texts) {
		de.elravex.trace.UEHTraceIt.register(app());
		new DBBlessings(app()).put(day, 30000, texts);
	}

	@Test
	public void enterThreeMomentsWithContributionsAndSave() {
		hours(0, 0); // the whole day is the evening window: today is editable
		long earlier = Lib.today(0) + 60000;
		// A single entry of 40 points; the review line below expects today's date with (4.0).
		mindNow(earlier, 40, "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on");
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.main_blessings).performClick();
		ActBlessings blessings = startNext(main, ActBlessings.class);
		assertEquals(blessings.getString(R.string.blessings_write3positive), text(blessings, R.id.blessings_threemoments));
		assertTrue(text(blessings, R.id.blessings_revieworview).contains(Lib.getDate(System.currentTimeMillis()) + " (4.0)"));

		// Pressing OK with every field empty must show the missing-entry toast.
		blessings.findViewById(R.id.blessings_ok).performClick();
		assertEquals(blessings.getString(R.string.blessings_missingentry), ShadowToast.getTextOfLatestToast());

		// After a moment's result, the screen is expected to start the message for its
		// contribution on its own. After each contribution (odd i) the test taps the next moment
		// itself; after the sixth text nothing more is started.
		blessings.findViewById(INPUT[0]).performClick();
		for (int i = 0; i < 6; i++) {
			ActMessage message = startNext(blessings, ActMessage.class);
			((EditText) message.findViewById(R.id.message_input)).setText(TEXTS[i]);
			message.findViewById(R.id.message_ok).performClick();
			result(blessings, message);
			assertEquals(TEXTS[i], text(blessings, INPUT[i]));
			if (i % 2 == 1 && i < 5) blessings.findViewById(INPUT[i + 1]).performClick();
		}
		assertNull(nextStarted(blessings));
		blessings.findViewById(R.id.blessings_ok).performClick();
		assertTrue(blessings.isFinishing());
		// The saved day read back for now holds the six texts in entry order.
		assertArrayEquals(TEXTS, new DBBlessings(app()).getAllDuring(System.currentTimeMillis()));
	}

	@Test
	public void readOnlyDayPreviousNextAndPagerOfMoments() throws Exception {
		hours(0, 0);
		long today = System.currentTimeMillis();
		blessing(today - 2 * DAY, TEXTS);
		blessing(today - DAY, "rain", "stayed in", "book", "read", "tea", "made it");
		// One hour after Lib.dateAt(yesterday, 0); a second entry follows an hour later, so both
		// fall on yesterday.
		long moment = Lib.dateAt(today - DAY, 0) + 3600000L;
		mindNow(moment, 50, "with Ben", "at work", "reading", "focus", "Work", "a clerk", "Stay");
		mindNow(moment + 3600000L, 30, "with Ben", "at work", "writing", "focus", "Work", "a clerk", "Stay");

		// Opening with SET_DATE on yesterday shows that stored day read-only, with OK hidden and
		// fields disabled.
		ActBlessings blessings = start(ActBlessings.class, new Intent().putExtra(ActBlessings.SET_DATE, moment));
		assertEquals(View.VISIBLE, blessings.findViewById(R.id.blessings_finished).getVisibility());
		assertEquals(View.GONE, blessings.findViewById(R.id.blessings_ok).getVisibility());
		assertEquals("rain", text(blessings, INPUT[0]));
		assertFalse(blessings.findViewById(INPUT[0]).isEnabled());
		// 2:30 matches the two one-minute entries plus the 30-second day written by blessing().
		assertTrue(text(blessings, R.id.blessings_timespend).startsWith("2:30 "));

		// The pager's first page is the earlier entry (reading): no previous link, but a next
		// link.
		View page = blessings.findViewById(R.id.fragment_collection_object);
		TextView moment1 = (TextView) page.findViewById(R.id.blessing_blessing);
		assertTrue(moment1.getText().toString().contains("reading"));
		assertEquals(View.GONE, page.findViewById(R.id.blessing_mindnowprevious).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.blessing_mindnownext).getVisibility());

		// A long click opens ActMindNow at that entry's time; the row is then changed in SQL, and
		// a RESULT_OK return must make the page reread it.
		assertTrue(moment1.performLongClick());
		Intent open = nextStarted(blessings);
		assertEquals(moment, open.getLongExtra(ActMindNow.SET_DATE, 0));
		sql().execSQL("UPDATE MindNow SET Activity = 'dreaming' WHERE DateTime = " + moment);
		// absentTime is read before the 50 ms sleep, so the difference after the result shows the
		// time spent away was counted.
		long absent = ReflectionHelpers.getStaticField(ActBlessings.class, "absentTime");
		Thread.sleep(50);
		shadowOf(blessings).receiveResult(open, Activity.RESULT_OK, null);
		assertTrue(moment1.getText().toString().contains("dreaming"));
		// the time away is not taken from the page's countdown
		assertTrue((long) ReflectionHelpers.getStaticField(ActBlessings.class, "absentTime") - absent >= 50);

		// Previous goes back to the day two days ago, the oldest stored, so previous is hidden
		// there; next returns to yesterday.
		blessings.findViewById(R.id.blessings_previous).performClick();
		assertEquals(TEXTS[0], text(blessings, INPUT[0]));
		assertEquals(View.GONE, blessings.findViewById(R.id.blessings_previous).getVisibility());
		blessings.findViewById(R.id.blessings_next).performClick();
		assertEquals("rain", text(blessings, INPUT[0]));
	}

	@Test
	public void findEntryListsValuesAndDatesAndOpensTheDay() {
		// Entries three and four days back, differing only in the first two texts, which the
		// spinner joins with a space.
		long when = System.currentTimeMillis() - 3 * DAY;
		mindNow(when, 40, "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on");
		mindNow(when - DAY, 40, "with Ben", "at work", "cooking", "patience", "Food", "a cook", "Go on");
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		// A long click on the logo opens the find screen.
		assertTrue(main.findViewById(R.id.main_logo).performLongClick());
		ActFindEntry find = startNext(main, ActFindEntry.class);
		Spinner items = (Spinner) find.findViewById(R.id.findentry_items);
		assertEquals(2, items.getCount());
		assertEquals("with Ben at work", items.getItemAtPosition(1));
		items.setSelection(1);
		// Idling lets the spinner's selection callback run before the date list is read.
		idle();
		ListView dates = (ListView) find.findViewById(R.id.findentry_dates);
		assertEquals(1, dates.getCount());
		shadowOf(dates).performItemClick(0);
		Intent day = nextStarted(find);
		assertEquals(ActBlessings.class.getName(), day.getComponent().getClassName());
		// The opened day carries the entry's exact time, not a day start.
		assertEquals(when - DAY, day.getLongExtra(ActBlessings.SET_DATE, 0));
	}

	@Test
	public void unfinishedEntryCanBeChangedOrDeletedFromBlessings() {
		hours(0, 0);
		// Two rows half an hour apart; the later one is flagged NEW = -1, the unfinished state.
		long unfinished = System.currentTimeMillis() - 2 * 3600000L;
		mindNow(unfinished - 1800000L, 30, TEXTS);
		mindNow(unfinished, 30, TEXTS);
		sql().execSQL("UPDATE MindNow SET NEW = -1 WHERE DateTime = " + unfinished);

		// Opening the blessings screen with an unfinished row must ask about it at once through
		// ActMessage.
		ActBlessings blessings = start(ActBlessings.class, new Intent());
		ActMessage change = startNext(blessings, ActMessage.class);
		// The first button opens ActMindNow at the unfinished time and finishes the blessings
		// screen.
		change.findViewById(R.id.message_button0).performClick();
		result(blessings, change);
		Intent mindNow = nextStarted(blessings);
		assertEquals(ActMindNow.class.getName(), mindNow.getComponent().getClassName());
		assertEquals(unfinished, mindNow.getLongExtra(ActMindNow.SET_DATE, 0));
		assertTrue(blessings.isFinishing());

		blessings = start(ActBlessings.class, new Intent());
		ActMessage delete = startNext(blessings, ActMessage.class);
		// Cancel deletes the unfinished row, shows the deleted toast, leaves the finished row and
		// starts nothing.
		delete.findViewById(R.id.message_cancel).performClick();
		result(blessings, delete);
		assertEquals(blessings.getString(R.string.mindnow_msgdeleted), ShadowToast.getTextOfLatestToast());
		Cursor c = sql().rawQuery("SELECT DateTime FROM MindNow", null);
		assertEquals(1, c.getCount());
		c.close();
		assertNull(nextStarted(blessings));
	}
}
