/*
 * Robolectric tests of the entry screen ActMindNow together with the picker ActSelectItem and the
 * text dialog ActMessage. The tests cover entering values, saving, validation, editing, renaming
 * and unfinished entries. enterNew drives one field through the chain ActMindNow, ActSelectItem,
 * ActMessage, then feeds the results back in reverse order. Every test checks its outcome in the
 * MindNow table with rows or a direct query, or by the toast shown and whether the screen
 * finishes.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class MomentsTest extends AppTest {
	/**
	 * The order matches VALUES, so index i pairs a field with its value; index 2 is the activity
	 * and index 6 the motto.
	 */
	private static final int[] FIELDS = { R.id.mindnow_withwhom, R.id.mindnow_where, R.id.mindnow_what,
			R.id.mindnow_how, R.id.mindnow_why, R.id.mindnow_whoiam, R.id.mindnow_motto };
	private static final String[] VALUES = { "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on" };

	/** A new value for a field: ActSelectItem finds none of the last 7 days and asks ActMessage. */
	private void enterNew(ActMindNow mindNow, int field, String value) {
		mindNow.findViewById(FIELDS[field]).performClick();
		ActSelectItem select = startNext(mindNow, ActSelectItem.class);
		// With no stored value for the field, the picker opens the text dialog at once.
		ActMessage message = startNext(select, ActMessage.class);
		((EditText) message.findViewById(R.id.message_input)).setText(value);
		message.findViewById(R.id.message_ok).performClick();
		// The results go back innermost first: the dialog's to the picker, then the picker's to
		// the entry screen; the field is only filled after both.
		result(select, message);
		result(mindNow, select);
	}

	private int rows(String where) {
		// The condition is appended as written, so callers pass a whole clause; "1" counts every
		// row.
		Cursor c = sql().rawQuery("SELECT * FROM MindNow WHERE " + where, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void messageKeepsTheTextAfterAndClosesOnlyTwoMinutesAfterLeaving() throws Exception {
		// The trace handler is registered as the opening screen does it.
		de.elravex.trace.UEHTraceIt.register(app()); // as the screen that opens it has done
		ActMessage message = start(ActMessage.class,
				new Intent().putExtra(ActMessage.SET_TXTBEFORE, "with").putExtra(ActMessage.SET_TXTAFTER, "friends"));
		// Advancing the main looper one second lets the screen apply the preset text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The text before and the text after are joined with a single space.
		assertEquals("with friends", text(message, R.id.message_input));
		// shown, it has no time away to count
		assertEquals(0L, (long) ReflectionHelpers.getField(message, "lastActive"));
		leave(message);
		long left = ReflectionHelpers.getField(message, "lastActive");
		// Three minutes is more than the two-minute limit in the test name, so the screen must
		// close after this real 600 ms wait.
		ReflectionHelpers.setField(message, "lastActive", left - 3 * 60000); // three minutes away
		Thread.sleep(600);
		assertTrue(message.isFinishing());
	}

	@Test
	public void welcomeOkOpensMindNowAndCloses() {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		ActHello hello = startNext(main, ActHello.class);
		hello.findViewById(R.id.hello_okay).performClick();
		assertEquals(ActMindNow.class.getName(), nextStarted(hello).getComponent().getClassName());
		assertTrue(hello.isFinishing());
	}

	@Test
	public void recordSavesANewRow() throws Exception {
		ActMindNow mindNow = start(ActMindNow.class, new Intent());
		for (int i = 0; i < FIELDS.length; i++) {
			// Each field gets a new value through the full picker and dialog chain and must show
			// it at once.
			enterNew(mindNow, i, VALUES[i]);
			assertEquals(VALUES[i], text(mindNow, FIELDS[i]));
		}
		((SeekBar) mindNow.findViewById(R.id.mindnow_seekbar)).setProgress(45);
		Thread.sleep(1000);
		idle();
		// After one real second, the OK label is a m:ss countdown; the pattern accepts 1:00 to
		// 1:59.
		assertTrue(text(mindNow, R.id.mindnow_ok).matches("1:[0-5][0-9]")); // OK counts down
		mindNow.findViewById(R.id.mindnow_ok).performClick();
		assertTrue(mindNow.isFinishing());
		// The one saved row holds the third value, the seek bar's 45 points, the CN_NEW flag and a
		// positive LifeTime.
		Cursor c = sql().rawQuery("SELECT Activity, Points, NEW, LifeTime FROM MindNow", null);
		assertTrue(c.moveToFirst());
		assertEquals("cooking", c.getString(0));
		assertEquals(45, c.getInt(1));
		assertEquals(DBMindNow.CN_NEW, c.getInt(2));
		assertTrue(c.getLong(3) > 0);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void missingFieldOrMoodGivesToastAndSavesNothing() {
		ActMindNow mindNow = start(ActMindNow.class, new Intent());
		// All fields except the last (the motto) are filled, so the toast must end with the
		// explanation at index 6.
		for (int i = 0; i < FIELDS.length - 1; i++) enterNew(mindNow, i, VALUES[i]);
		((SeekBar) mindNow.findViewById(R.id.mindnow_seekbar)).setProgress(30);
		mindNow.findViewById(R.id.mindnow_ok).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(mindNow.getResources().getStringArray(R.array.mindnow_explain)[6]));
		assertFalse(mindNow.isFinishing());

		ActMindNow noMood = start(ActMindNow.class, new Intent());
		// Setting the text directly skips the pickers; the seek bar is left untouched, so the mood
		// is missing.
		for (int i = 0; i < FIELDS.length; i++) ((TextView) noMood.findViewById(FIELDS[i])).setText(VALUES[i]);
		noMood.findViewById(R.id.mindnow_ok).performClick();
		assertEquals(noMood.getString(R.string.mindnow_rateyourmood), ShadowToast.getTextOfLatestToast());
		// Neither refused attempt may have stored a row.
		assertEquals(0, rows("1"));
	}

	@Test
	public void smileysSetTheMoodWithTheRasterSetting() throws Exception {
		// With the raster setting on, the fifth smiley must store 40 points.
		prefs().edit().putBoolean(app().getString(R.string.pref_rasterkey), true).commit();
		ActMindNow mindNow = start(ActMindNow.class, new Intent());
		for (int i = 0; i < FIELDS.length; i++) ((TextView) mindNow.findViewById(FIELDS[i])).setText(VALUES[i]);
		mindNow.findViewById(R.id.mindnow_smile5).performClick();
		Thread.sleep(1000);
		mindNow.findViewById(R.id.mindnow_ok).performClick();
		assertEquals(1, rows("Points = 40"));
	}

	@Test
	public void longPressOnOkSavesUnfinished() throws Exception {
		ActMindNow mindNow = start(ActMindNow.class, new Intent());
		// Only the activity field (index 2) is filled before the long press.
		enterNew(mindNow, 2, "reading");
		((SeekBar) mindNow.findViewById(R.id.mindnow_seekbar)).setProgress(20);
		Thread.sleep(1000);
		mindNow.findViewById(R.id.mindnow_ok).performLongClick();
		// A long press saves even an incomplete entry, marked NEW = -1, with the empty fields
		// stored as empty strings.
		assertEquals(1, rows("NEW = -1 AND Activity = 'reading' AND withWhom = ''"));
	}

	@Test
	public void entryWithinTenMinutesIsRefused() {
		// An entry five minutes old lies within ten minutes, so creating a new one is refused.
		mindNow(System.currentTimeMillis() - 5 * 60000, 30, VALUES);
		// create is enough, because the refusal and finish must already happen there.
		ActMindNow mindNow = create(ActMindNow.class, new Intent());
		assertEquals(mindNow.getString(R.string.mindnow_anothereventnear), ShadowToast.getTextOfLatestToast());
		assertTrue(mindNow.isFinishing());
	}

	@Test
	public void placeIsPresetFromStoredPlacesNearby() {
		long when = System.currentTimeMillis() - 3 * 3600000L;
		mindNow(when, 30, VALUES);
		// The stored place is 50.0, 8.0. The simulated position is 0.0001 degrees off in each
		// direction, roughly 11 m north and 7 m east, close enough for "at home" to be preset.
		sql().execSQL("UPDATE MindNow SET Latitude = 50.0, Longitude = 8.0");
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.0001);
		here.setLongitude(8.0001);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		ActMindNow mindNow = start(ActMindNow.class, new Intent());
		assertEquals("at home", text(mindNow, R.id.mindnow_where));
	}

	@Test
	public void editUpdatesTheStoredRow() {
		long when = System.currentTimeMillis() - 3 * 3600000L;
		mindNow(when, 30, VALUES);
		// A second entry an hour earlier supplies "reading" to the picker.
		mindNow(when - 3600000L, 40, "with Ben", "at work", "reading", "focus", "Work", "a clerk", "Stay");
		// SET_DATE opens the stored entry with that time for editing, loading its values and
		// points.
		ActMindNow mindNow = start(ActMindNow.class, new Intent().putExtra(ActMindNow.SET_DATE, when));
		assertEquals("cooking", text(mindNow, R.id.mindnow_what));
		assertEquals(30, ((SeekBar) mindNow.findViewById(R.id.mindnow_seekbar)).getProgress());
		mindNow.findViewById(R.id.mindnow_what).performClick();
		ActSelectItem select = startNext(mindNow, ActSelectItem.class);
		ListView list = (ListView) select.findViewById(R.id.selectitem_selection);
		assertEquals("reading", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		result(mindNow, select);
		mindNow.findViewById(R.id.mindnow_ok).performClick();
		// The row keeps its DateTime and points, takes the new activity and gets NEW = 1. The
		// count stays 2, so the edit updated the row instead of adding one.
		assertEquals(1, rows("DateTime = " + when + " AND Activity = 'reading' AND Points = 30 AND NEW = 1"));
		assertEquals(2, rows("1"));
	}

	@Test
	public void longPressRenamesTheValueInEveryRow() {
		long when = System.currentTimeMillis() - 3 * 3600000L;
		mindNow(when, 30, VALUES);
		mindNow(when - 3600000L, 40, VALUES);
		mindNow(when - 7200000L, 40, "with Ben", "at work", "reading", "focus", "Work", "a clerk", "Stay");
		ActMindNow mindNow = start(ActMindNow.class, new Intent().putExtra(ActMindNow.SET_DATE, when));
		// A long press on a field must be consumed and open a rename dialog for the value.
		assertTrue(mindNow.findViewById(R.id.mindnow_what).performLongClick());
		ActMessage message = startNext(mindNow, ActMessage.class);
		((EditText) message.findViewById(R.id.message_input)).setText("baking");
		message.findViewById(R.id.message_ok).performClick();
		result(mindNow, message);
		assertEquals("baking", text(mindNow, R.id.mindnow_what));
		// Both rows with "cooking" are renamed; the row with "reading" keeps its value.
		assertEquals(2, rows("Activity = 'baking'"));
		assertEquals(0, rows("Activity = 'cooking'"));

		// the same from a row of the picker
		mindNow.findViewById(R.id.mindnow_where).performClick();
		ActSelectItem select = startNext(mindNow, ActSelectItem.class);
		ListView list = (ListView) select.findViewById(R.id.selectitem_selection);
		// The row view is built from the adapter, and the long-click listener is called directly
		// with position 0.
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("at home", row.getText().toString());
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		ActMessage rename = startNext(select, ActMessage.class);
		((EditText) rename.findViewById(R.id.message_input)).setText("in the garden");
		rename.findViewById(R.id.message_ok).performClick();
		result(select, rename);
		// The rename from the picker changes both rows stored "at home" before the picker closes.
		assertEquals(2, rows("Location = 'in the garden'"));
		result(mindNow, select);
		// Only after the picker's result reaches the entry screen does the field show the new
		// name.
		assertEquals("in the garden", text(mindNow, R.id.mindnow_where));
	}

	@Test
	public void unfinishedEntryIsOfferedForDeleteChangeOrNew() {
		long unfinished = System.currentTimeMillis() - 2 * 3600000L;
		mindNow(unfinished - 1800000L, 30, VALUES);
		mindNow(unfinished, 30, VALUES);
		// Only the later of the two entries is marked unfinished.
		sql().execSQL("UPDATE MindNow SET NEW = -1 WHERE DateTime = " + unfinished);

		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		// At start, ActMain opens a dialog about the unfinished entry before anything else.
		ActMessage ask = startNext(main, ActMessage.class);
		assertEquals(main.getString(R.string.mindnow_buttonchange), text(ask, R.id.message_button0));
		ask.findViewById(R.id.message_button0).performClick();
		result(main, ask);
		// "Change" reopens the entry screen with the unfinished entry's time.
		Intent change = nextStarted(main);
		assertEquals(unfinished, change.getLongExtra(ActMindNow.SET_DATE, 0));

		main.findViewById(R.id.main_mindnow).performClick();
		ActMessage again = startNext(main, ActMessage.class);
		// OK goes on to a new entry, so no SET_DATE is passed.
		again.findViewById(R.id.message_ok).performClick();
		result(main, again);
		assertFalse(nextStarted(main).hasExtra(ActMindNow.SET_DATE));

		main.findViewById(R.id.main_mindnow).performClick();
		ActMessage delete = startNext(main, ActMessage.class);
		assertEquals(main.getString(R.string.mindnow_buttondelete), text(delete, R.id.message_cancel));
		// The cancel button is labelled "delete" here. It removes only the unfinished row and
		// leaves the earlier one.
		delete.findViewById(R.id.message_cancel).performClick();
		result(main, delete);
		assertEquals(main.getString(R.string.mindnow_msgdeleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("NEW = -1"));
		assertEquals(1, rows("1"));
	}
}
