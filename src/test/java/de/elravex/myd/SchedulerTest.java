/*
 * Tests how Scheduler.setAlarm chooses the planned next-event time in each mode. Each test sets
 * the hour settings with hours, seeds entries with mindNow, stored blessings with blessing and a
 * prior plan with plan. assertPlanned then runs setAlarm and checks the new planned time against a
 * window. The window allows the expected spread plus the time setAlarm took and one extra second.
 * The alarm set by the shadow AlarmManager must match the planned time.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;

import de.elravex.trace.Lib;

public class SchedulerTest extends AppTest {
	/**
	 * OFFSET, 15 × 60000 = 900000 ms, is the widest spread a planned time may land past its base.
	 */
	private static final long MIN = 60000L, DAY = 86400000L, OFFSET = 15 * MIN;
	private static final String[] VALUES = { "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on" };

	private void plan(long when) {
		prefs().edit().putLong(app().getString(R.string.pref_plannednexteventtime), when).commit();
	}

	/** setAlarm(mode), then the planned time lies in [from, from + span] */
	private void assertPlanned(int mode, long from, long span) {
		long before = System.currentTimeMillis();
		new Scheduler(app()).setAlarm(mode);
		// If setAlarm takes 20 ms, drift is 1020 ms and the window is [from, from + span + 1020].
		long drift = System.currentTimeMillis() - before + 1000;
		long p = planned();
		// The failure message shows the mode and how far the plan landed from the base.
		assertTrue(mode + ": " + (p - from), p >= from && p <= from + span + drift);
	}

	private void blessing(long day) {
		new DBBlessings(app()).put(day, 1000, new String[] { "a", "b", "c", "d", "e", "f" });
	}

	@Test
	public void emptyDatabasePlansTomorrowMorning() {
		hours(8, 22);
		// With no entries, the plan is tomorrow at hour 8 plus up to 15 minutes.
		assertPlanned(Scheduler.PRM_CHECKANDSET, Lib.today(8) + DAY, OFFSET);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(planned(), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void modesMoveThePlannedTime() {
		hours(0, 48); // times stay where they are, no blessings
		long now = System.currentTimeMillis();
		mindNow(now - 30 * MIN, 30, VALUES);
		// An entry half an hour old gives a base one hour after it, now + 30 min.
		assertPlanned(Scheduler.PRM_FORCENEW, now + 30 * MIN, OFFSET);
		plan(now + 2 * 3600000L);
		// CHECKANDSET keeps a plan still in the future exactly (span 0).
		assertPlanned(Scheduler.PRM_CHECKANDSET, now + 2 * 3600000L, 0);
		plan(now - MIN);
		assertPlanned(Scheduler.PRM_CHECKANDSET, now + 30 * MIN, OFFSET);
		plan(now - MIN);
		// MOVEPLUS20 from a past plan gives now + 20 min.
		assertPlanned(Scheduler.PRM_MOVEPLUS20, now + 20 * MIN, 1000);
		plan(now + 3600000L);
		// MOVEPLUS120 adds two hours to a future plan: now + 1 h becomes now + 3 h.
		assertPlanned(Scheduler.PRM_MOVEPLUS120, now + 3 * 3600000L, 0);
		plan(now - MIN);
		// Mode 5 gives now + 5 min from a past plan and adds 5 minutes to a future one, now + 60
		// min becoming now + 65 min.
		assertPlanned(5, now + 5 * MIN, 1000);
		plan(now + 3600000L);
		assertPlanned(5, now + 65 * MIN, 0);
		plan(now - MIN);
		// MOVE2NEXTDAY moves a past plan to tomorrow's hour 0, while a plan three days ahead stays
		// put.
		assertPlanned(Scheduler.PRM_MOVE2NEXTDAY, Lib.today(0) + DAY, OFFSET);
		plan(now + 3 * DAY);
		assertPlanned(Scheduler.PRM_MOVE2NEXTDAY, now + 3 * DAY, 0);
	}

	@Test
	public void wholeOffsetIsFifteenMinutesAtMost() {
		hours(0, 48);
		long now = System.currentTimeMillis();
		mindNow(now - 5 * 3600000L, 30, VALUES);
		// Fifty runs with an entry five hours old: every plan must lie in [now, now + 15 min].
		for (int i = 0; i < 50; i++) assertPlanned(Scheduler.PRM_FORCENEW, now, OFFSET);
	}

	@Test
	public void checkEventMovesTimesToTheMorning() {
		long now = System.currentTimeMillis();
		de.elravex.trace.UEHTraceIt.register(app());
		mindNow(now - 30 * MIN, 30, VALUES);
		blessing(now);
		blessing(now - DAY);
		// after the blessings hour: tomorrow's morning
		hours(0, 0);
		assertPlanned(Scheduler.PRM_FORCENEW, Lib.today(0) + DAY, OFFSET);
		// between midnight and the morning hour: today's morning (24 is the end of today)
		hours(24, 48);
		// The entry is moved to 59 minutes before today's hour 0 (today(0) − 3600000 + 60000).
		sql().execSQL("UPDATE MindNow SET DateTime = " + (Lib.today(0) - 3600000L + MIN));
		assertPlanned(Scheduler.PRM_FORCENEW, Lib.today(24), OFFSET);
	}

	@Test
	public void blessingsArePlannedWhenTheirDayIsMissing() {
		long now = System.currentTimeMillis();
		mindNow(now - 30 * MIN, 30, VALUES);
		hours(0, 0); // evening: today's blessing is missing
		plan(now + 2 * 3600000L); // a reminder still to come: the blessings alarm is set all the same
		assertPlanned(Scheduler.PRM_CHECKANDSET, now, OFFSET);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(planned(), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
		// FORCENEW also plans the missing blessing near now and sets the type flag.
		assertPlanned(Scheduler.PRM_FORCENEW, now, OFFSET);
		assertTrue(prefs().getBoolean(app().getString(R.string.pref_plannednexteventtype), false));
		hours(24, 48); // before the morning: yesterday's is missing
		new Scheduler(app()).setAlarm(Scheduler.PRM_FORCENEW);
		assertTrue(prefs().getBoolean(app().getString(R.string.pref_plannednexteventtype), false));
		blessing(now - DAY);
		new Scheduler(app()).setAlarm(Scheduler.PRM_FORCENEW);
		// With yesterday's blessing stored, the planned event is no longer a blessing.
		assertFalse(prefs().getBoolean(app().getString(R.string.pref_plannednexteventtype), true));
	}
}
