/*
 * Checks how the day chart and the category chart turn touches into days and items and where they
 * draw. Charts are laid out at 300 by 300 pixels and drawn once, because positions and hit boxes
 * are only known after drawing; the test then reads the private fields that hold them by
 * reflection. Touches and drawing go through ChartsTest's helpers; rows differ only in time,
 * points and the "how" text.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.elravex.trace.Lib;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewRulesTest extends AppTest {
	private static final long DAY = 86400000L;

	private void row(long when, int points, String how) {
		mindNow(when, points, "with Anna", "at home", "cooking", how, "Food", "a cook", "Go on");
	}

	/**
	 * Exact 300 by 300 measure and layout, then one draw, so fields filled while drawing, such as
	 * points, frameLR and rects, can be read afterwards.
	 */
	private static void layOut(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 300, 300);
		ChartsTest.draw(v);
	}

	@Test
	public void daySwipesStopAtTheFirstAndLastDay() throws Exception {
		long today0 = Lib.today(0);
		row(today0 + 60000, 30, "a");
		row(today0 - 2 * DAY + 60000, 30, "b");
		// Stored current view 1 makes ActMain open with the day chart as the placeholder's first
		// child.
		prefs().edit().putInt(app().getString(R.string.pref_currentview), 1).commit();
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		View days = ((LinearLayout) main.findViewById(R.id.main_placeholder)).getChildAt(0);
		// Lets the layout pass run, so the chart has a width to swipe across.
		idle();
		int w = days.getWidth();
		// A right-to-left swipe asks for the next day; there is none after today, so the first
		// shown day stays today.
		ChartsTest.touch(days, w - 10, 10, 10, 0); // to the next day: there is none
		assertEquals(today0, (long) ReflectionHelpers.getField(main, "daysFirstDay"));
		// Three left-to-right swipes, one more than needed; paging back stops at the oldest row's
		// day, two days ago.
		for (int i = 0; i < 3; i++) ChartsTest.touch(days, 10, 10, w - 10, 0);
		assertEquals(today0 - 2 * DAY, (long) ReflectionHelpers.getField(main, "daysFirstDay"));
		assertEquals(Lib.dateAt(today0 - 2 * DAY, -1), (long) ReflectionHelpers.getField(main, "daysLastDay"));
	}

	@Test
	public void daysHitTestsPointsAndDays() {
		ViewDays days = new ViewDays(app());
		long day0 = Lib.today(0) - 3 * DAY;
		// Two points: 6 h into day0 with 60 points and 18 h into the next day with 0.
		days.setValue(Arrays.asList(day0 + 6 * 3600000L, day0 + DAY + 18 * 3600000L), Arrays.asList(60, 0), "");
		layOut(days);
		List<?> points = ReflectionHelpers.getField(days, "data");
		float x = ReflectionHelpers.getField(points.get(1), "x"), y = ReflectionHelpers.getField(points.get(1), "y");
		// A touch 9 pixels right of and above the point still hits it and gives that point's time.
		assertEquals(day0 + DAY + 18 * 3600000L, days.getDate(x + 9, y - 9));
		// 11 pixels to the right is outside the hit box, which gives -1.
		assertEquals(-1, days.getDate(x + 11, y));
		assertEquals(0L, (long) days.getDate(1));
		// the middle of the plot is the middle of the two days
		float frame = ReflectionHelpers.getField(days, "frameLR");
		// The plot runs from frameLR to the right edge at 300; its middle maps to the start of the
		// second day, within a minute.
		assertEquals(day0 + DAY, days.getDate(frame + (300 - frame) / 2), 60000);

		// each day's average bar covers its own day, the last one too
		final int dark = Color.parseColor(app().getString(R.color.evadark));
		final List<float[]> bars = new ArrayList<>();
		days.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint p) {
				if (p.getColor() == dark) bars.add(new float[] { left, right });
				super.drawRect(left, top, right, bottom, p);
			}
		});
		assertEquals(2, bars.size());
		assertTrue(bars.get(0)[0] < bars.get(0)[1]);
		// The first bar ends where the second begins, within half a pixel, so no day is skipped or
		// overlapped.
		assertEquals(bars.get(0)[1], bars.get(1)[0], 0.5);
		assertTrue(bars.get(1)[0] < bars.get(1)[1]);
	}

	@Test
	public void categoryHitBoxesJoinOverlappingItems() {
		long now = System.currentTimeMillis();
		// "alpha" and "alphb" sort next to each other and end up with overlapping labels; each
		// item gets two rows, and zeta one more below.
		String[] hows = { "alpha", "alphb", "zeta" };
		for (int i = 0; i < hows.length; i++) {
			row(now - 3600000L * (i + 1), 30, hows[i]);
			row(now - 3600000L * (i + 1) - 600000, 30, hows[i]);
		}
		row(now - 9 * 3600000L, 60, "zeta");
		DBMindNow.ClsItemAvgPtsCnt items = new DBMindNow(app()).getAllItem(DBMindNow.COL_HOW);
		ViewCategories categories = new ViewCategories(app());
		layOut(categories);
		categories.setValue(items, "How");
		ChartsTest.draw(categories);
		List<Rect> boxes = ReflectionHelpers.getField(categories, "rects");
		Rect alpha = boxes.get(0);
		// Overlapping items share one box, and its message lists both names, one per line.
		assertEquals("alpha\nalphb", categories.getMessage(alpha.left + 1, alpha.centerY()));
		Rect zeta = boxes.get(2);
		// zeta has the highest count: its label is drawn right-aligned, ending at its point
		float end = ReflectionHelpers.callInstanceMethod(categories, "drawX",
				ClassParameter.from(double.class, 3.0));
		Paint paint = ReflectionHelpers.getField(categories, "paint");
		assertEquals("zeta", categories.getMessage(end - paint.measureText("zeta") / 2, zeta.centerY()));
		// A point outside every box gives an empty message.
		assertEquals("", categories.getMessage(alpha.left - 2, alpha.top - 2));
		assertTrue(zeta.top < alpha.top);

		// a single item is drawn in the middle
		categories.setValue(new DBMindNow(app()).getAllItem(DBMindNow.COL_WHAT), "What");
		ChartsTest.draw(categories);
		List<Rect> single = ReflectionHelpers.getField(categories, "rects");
		assertEquals(150, single.get(0).centerX(), 2);
		assertTrue(single.get(0).top > 0 && single.get(0).bottom < 300);
	}
}
