/*
 * Robolectric tests of the three charts on the main screen: the pyramid, days and categories
 * views, switched by clicks and long clicks on main_viewchange. Each test draws the chart so it
 * has a size, then sends down and up events with a chosen press time. A short touch opens a tip
 * dialog, read back through the latest ShadowDialog. A long press opens ActFindEntry, and a tap
 * beside a day point opens blessings. Private fields are read by reflection to find touch targets.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import de.elravex.trace.Lib;

/** Text bounds, which the hit boxes of the categories rest on, need real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends AppTest {
	private static final long DAY = 86400000L;
	/**
	 * Start of today from Lib.today(0), set before each test; the days chart's dates are compared
	 * with it.
	 */
	private long today0;

	/** Two equal entries in each of the last six weeks, a third value once a week. */
	@Before
	public void sixWeeks() {
		today0 = Lib.today(0);
		for (int w = 0; w < 6; w++) {
			// Week days today0, -7, ..., -35 days, each with entries at 1, 2 and 3 hours worth 50,
			// 30 and 10 points.
			long day = today0 - w * 7 * DAY;
			mindNow(day + 3600000L, 50, "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on");
			mindNow(day + 7200000L, 30, "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on");
			mindNow(day + 10800000L, 10, "with Ben", "at work", "reading", "focus", "Work", "a clerk", "Stay");
		}
	}

	static void draw(View v) {
		// Idling first runs pending layout and posted work. The bitmap is at least 1x1 because
		// Bitmap.createBitmap rejects a zero size.
		shadowOf(Looper.getMainLooper()).idle();
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, float x, float y, long pressMs) throws InterruptedException {
		touch(v, x, y, x, pressMs);
	}

	/**
	 * Down at (x, y), an optional real-time sleep, then up at (upX, y); a different upX makes a
	 * horizontal drag. The up event's time is always t + 10, so the sleep matters only to code
	 * that reads a clock.
	 */
	static void touch(View v, float x, float y, float upX, long pressMs) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (pressMs > 0) Thread.sleep(pressMs);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, upX, y, 0));
	}

	/**
	 * The chart shown is the first child of the placeholder.
	 */
	private View chart(ActMain main) {
		return ((LinearLayout) main.findViewById(R.id.main_placeholder)).getChildAt(0);
	}

	private String tip(int id) {
		Dialog tip = ShadowDialog.getLatestDialog();
		assertNotNull(tip);
		return ((TextView) tip.findViewById(id)).getText().toString();
	}

	private String caption(View chart) {
		// Caption text comes from the chart's private txt field.
		return ReflectionHelpers.getField(chart, "txt");
	}

	@Test
	public void pyramidRangeTipAndFindEntry() throws Exception {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		View pyramid = chart(main);
		assertTrue(pyramid instanceof ViewAutoDilts);
		draw(pyramid);
		assertEquals(main.getString(R.string.main_alldays), caption(pyramid));
		// One click switches the range from all days to the last 7 days.
		main.findViewById(R.id.main_viewchange).performClick();
		assertEquals(main.getString(R.string.main_last7days), caption(pyramid));

		// the level "What" is the second from the bottom of six
		float level = pyramid.getHeight() / 6f;
		// Middle of the second level from the bottom: for a height of 600, level is 100 and y is
		// 450.
		touch(pyramid, pyramid.getWidth() / 2f, pyramid.getHeight() - 1.5f * level, 0);
		assertEquals("cooking\nreading", tip(R.id.tipcontent_left));
		assertEquals("1|1|1|1|1|1\nx|x|x|x|x|x", tip(R.id.tipcontent_right));
		// a touch outside the bubble closes it
		Dialog tip = ShadowDialog.getLatestDialog();
		touch(tip.findViewById(R.id.rlOutsideBackground), 1, 1, 0);
		// Advancing one second lets the dismiss run to its end, so the dialog is closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(tip.isShowing());

		// A 600 ms press below the levels opens nothing, so startNext then sees only the long
		// press on the level that follows.
		touch(pyramid, pyramid.getWidth() / 2f, pyramid.getHeight() + level, 600); // below the levels: nothing
		touch(pyramid, pyramid.getWidth() / 2f, pyramid.getHeight() - 1.5f * level, 600);
		// The long press on the second level opens the find screen for COL_WHAT.
		assertEquals(DBMindNow.COL_WHAT, startNext(main, ActFindEntry.class).getIntent().getStringExtra(ActFindEntry.SET_CATEGORY));
	}

	@Test
	public void daysRangesPointTipDayAndSwipe() throws Exception {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		// A long click switches to the days chart, stored as view 1. The back press changes its
		// range from weeks to months instead of leaving, and two clicks reach days.
		assertTrue(main.findViewById(R.id.main_viewchange).performLongClick());
		View days = chart(main);
		assertTrue(days instanceof ViewDays);
		assertEquals(1, prefs().getInt(main.getString(R.string.pref_currentview), 0));
		assertTrue(caption(days).startsWith("Weeks: "));
		main.onBackPressed();
		assertTrue(caption(days).startsWith("Months: "));
		main.findViewById(R.id.main_viewchange).performClick();
		main.findViewById(R.id.main_viewchange).performClick();
		assertTrue(caption(days).startsWith("Days: "));

		// a tap on a point shows that entry, a tap beside it opens the day's blessings
		draw(days);
		// Points come from the chart's private data list; their drawn x and y are the tap target.
		List<?> points = ReflectionHelpers.getField(days, "data");
		Object first = points.get(0);
		float x = ReflectionHelpers.getField(first, "x"), y = ReflectionHelpers.getField(first, "y");
		touch(days, x, y, 0);
		assertTrue(tip(R.id.tipcontent_center).contains("reading"));
		// The second tap lands 100 px away, towards the chart's middle so it stays inside, and
		// must open blessings for today.
		touch(days, x, y > days.getHeight() / 2 ? y - 100 : y + 100, 0);
		Intent blessings = nextStarted(main);
		assertEquals(ActBlessings.class.getName(), blessings.getComponent().getClassName());
		assertEquals(today0, Lib.dateAt(blessings.getLongExtra(ActBlessings.SET_DATE, 0), 0));

		// a swipe to the right goes a day back
		touch(days, 10, 10, days.getWidth() / 2f + 20, 0);
		assertEquals(today0 - DAY, (long) ReflectionHelpers.getField(main, "daysFirstDay"));
	}

	@Test
	public void categoriesPickTipAndFindEntry() throws Exception {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.main_viewchange).performLongClick();
		// Two long clicks from the pyramid reach the categories chart; a click then opens
		// ActSelectItem, and item 2 becomes the stored category.
		main.findViewById(R.id.main_viewchange).performLongClick();
		View categories = chart(main);
		assertTrue(categories instanceof ViewCategories);
		main.findViewById(R.id.main_viewchange).performClick();
		ActSelectItem pick = startNext(main, ActSelectItem.class);
		shadowOf((ListView) pick.findViewById(R.id.selectitem_selection)).performItemClick(2);
		result(main, pick);
		assertEquals(2, prefs().getInt(main.getString(R.string.pref_currentcategory), 0));
		// Advancing the looper clock ten seconds runs delayed work before the chart is drawn and
		// its boxes are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		draw(categories);
		// One hit box per value, read from the private rects field; the test data give two here.
		List<Rect> boxes = ReflectionHelpers.getField(categories, "rects");
		assertEquals(2, boxes.size());
		Rect patience = boxes.get(1); // items in alphabetical order: focus, patience
		touch(categories, patience.centerX(), patience.centerY(), 0);
		assertEquals("patience", tip(R.id.tipcontent_center));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		draw(categories);
		// A 900 ms press on the same box opens the find screen for COL_HOW and the value, joined
		// by a newline.
		touch(categories, patience.centerX(), patience.centerY(), 900);
		assertEquals(DBMindNow.COL_HOW + "\npatience",
				startNext(main, ActFindEntry.class).getIntent().getStringExtra(ActFindEntry.SET_CATEGORY));
	}
}
