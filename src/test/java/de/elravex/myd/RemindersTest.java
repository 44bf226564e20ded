/*
 * Robolectric tests of the reminder path and of system broadcasts. Scheduler sets an alarm.
 * fireAlarm takes that alarm's PendingIntent from the shadow AlarmManager and starts SrvAlarm with
 * the intent it holds, as the system would. posted reads the notification this posts. Notification
 * actions are sent as PendingIntents and then run with idle, and planned shows how far the next
 * reminder moved. The last test sends system broadcasts and checks the plan, the alarm, the update
 * service and the started main screen.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RemindersTest extends AppTest {
	private static final String[] VALUES = { "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on" };

	private AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	private Notification posted() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Both the reminder and the blessings notification are looked up under the id
		// R.string.const_run_mindnow.
		return shadowOf(nm).getNotification(R.string.const_run_mindnow);
	}

	/** SrvAlarm started by the alarm that Scheduler set. */
	private SrvAlarm fireAlarm() {
		// peekNextScheduledAlarm returns null when no alarm is set, so Scheduler must have set one
		// before this is called.
		PendingIntent alarm = shadowOf(alarms()).peekNextScheduledAlarm().operation;
		ServiceController<SrvAlarm> c = Robolectric.buildService(SrvAlarm.class, shadowOf(alarm).getSavedIntent());
		// The service is created and then receives one start command with flags 0 and start id 1.
		c.create().startCommand(0, 1);
		return c.get();
	}

	@Test
	public void alarmPostsMindNowNotificationWhoseActionsDelayTheReminder() throws Exception {
		hours(0, 48); // times stay where they are, no blessings
		mindNow(System.currentTimeMillis() - 3 * 3600000L, 30, VALUES);
		new Scheduler(app()).setAlarm(Scheduler.PRM_FORCENEW);
		SrvAlarm alarm = fireAlarm();
		Notification n = posted();
		assertEquals(app().getString(R.string.timer_headline_mindnow), n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith(app().getString(R.string.timer_swipeexplain)));
		assertEquals(2, n.actions.length);
		assertEquals("+1", n.actions[0].title);
		assertEquals(ActMindNow.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Running the alarm also starts the update service.
		assertEquals(ISrvDBUpdate.class.getName(), shadowOf(alarm).getNextStartedService().getComponent().getClassName());

		long before = planned();
		n.actions[0].actionIntent.send();
		idle();
		// The "+1" action delays the planned reminder by exactly 60 minutes.
		assertEquals(before + 60 * 60000L, planned());

		// swiping it away delays by the swipe delay
		prefs().edit().putString(app().getString(R.string.pref_swipedelaykey), "30").commit();
		fireAlarm();
		before = planned();
		posted().deleteIntent.send();
		idle();
		assertTrue(planned() > before);
	}

	@Test
	public void blessingsNotificationOpensBlessings() {
		hours(0, 0);
		mindNow(System.currentTimeMillis() - 3 * 3600000L, 30, VALUES);
		new Scheduler(app()).setAlarm(Scheduler.PRM_FORCENEW);
		// hours(0, 0) makes a blessing due, and the type preference records that the planned event
		// is a blessing.
		assertTrue(prefs().getBoolean(app().getString(R.string.pref_plannednexteventtype), false));
		fireAlarm();
		Notification n = posted();
		assertEquals(app().getString(R.string.timer_headline_blessing), n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActBlessings.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void swipeWithAForeignIdChangesNothing() {
		hours(0, 48); // times stay where they are, no blessings
		mindNow(System.currentTimeMillis() - 3 * 3600000L, 30, VALUES);
		new Scheduler(app()).setAlarm(Scheduler.PRM_FORCENEW);
		fireAlarm();
		long before = planned();
		// A dismissal broadcast with a 60-minute delay but this notification id must leave the
		// plan unchanged.
		app().sendBroadcast(new Intent("de.elravex.myd.DISMISSED").putExtra(SrvAlarm.NOTIFICATIONID, 2131165224 - 3)
				.putExtra("Delay in Minutes", 60));
		idle();
		assertEquals(before, planned());
	}

	@Test
	public void systemEventsReachRecAllThroughTheManifest() {
		hours(0, 48); // times stay where they are, no blessings
		mindNow(System.currentTimeMillis() - 3 * 3600000L, 30, VALUES);
		long start = System.currentTimeMillis();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// After boot, with the last entry three hours old, the plan lies between the moment before
		// the broadcast and 16 minutes past now.
		assertTrue(planned() >= start && planned() < System.currentTimeMillis() + 16 * 60000L);
		assertEquals(planned(), shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs());
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(ISrvDBUpdate.class.getName(), sync.getComponent().getClassName());
		// The update service is started with a caller extra that names the receiver.
		assertEquals("from RecAll", sync.getStringExtra(ISrvDBUpdate.SET_CALLER));

		long future = System.currentTimeMillis() + 3600000L;
		prefs().edit().putLong(app().getString(R.string.pref_plannednexteventtime), future).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// A reminder already planned in the future survives user-present and connectivity
		// broadcasts unchanged.
		assertEquals(future, planned());
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		assertEquals(future, planned());

		String hello = app().getString(R.string.app_hellokey);
		prefs().edit().putInt(hello, 7).commit();
		app().sendBroadcast(new Intent(hello).putExtra(hello, 8));
		idle();
		// This broadcast removes the stored int and starts ActMain. It must set
		// FLAG_ACTIVITY_NEW_TASK, because Android requires it when an activity is started from
		// outside an activity.
		assertFalse(prefs().contains(hello));
		Intent main = shadowOf(app()).getNextStartedActivity();
		assertEquals(ActMain.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
