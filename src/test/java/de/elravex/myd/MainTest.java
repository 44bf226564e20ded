/*
 * Robolectric tests of the main screen, built on the AppTest helpers. Each test seeds preferences
 * or stored entries, starts ActMain and clicks its views, then checks the next started screen or
 * intent. startNext follows to the opened activity, and result feeds its outcome back to the
 * opener. The tests cover four cases: the empty-database start, the status screen behind the logo,
 * the settings screen, and the broadcasts from the update service.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class MainTest extends AppTest {
	/**
	 * Seven field values for one stored entry, passed to mindNow.
	 */
	private static final String[] VALUES = { "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on" };

	@Test
	public void emptyDatabaseShowsMainScreenAndWelcome() {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		LinearLayout chart = (LinearLayout) main.findViewById(R.id.main_placeholder);
		// Even with no data, the placeholder holds the chart view and the blessings view is
		// hidden.
		assertTrue(chart.getChildAt(0) instanceof ViewAutoDilts);
		assertEquals(View.GONE, main.findViewById(R.id.main_blessings).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_adview).getVisibility());
		// With an empty database, the next screen ActMain opens is the welcome screen.
		startNext(main, ActHello.class);

		// started again by an intent without an action while another screen is the task's root
		ActivityController<ActMain> again = Robolectric.buildActivity(ActMain.class, new Intent());
		// The screen is made not the task root and started without an action; the test requires
		// that it does not finish itself in this case.
		shadowOf(again.get()).setIsTaskRoot(false);
		again.create();
		assertFalse(again.get().isFinishing());
		again.destroy();
	}

	@Test
	public void statusShowsVersionAndNextReminderAndMovesIt() {
		hours(0, 24); // no blessings due
		mindNow(System.currentTimeMillis() - 3600000L, 30, VALUES);
		// Planned half an hour ahead. The "+1 hour" button must move it by 3600000 ms, for example
		// from now + 30 min to now + 90 min, in both the preference and the alarm.
		long planned = System.currentTimeMillis() + 30 * 60000L;
		prefs().edit().putLong(app().getString(R.string.pref_plannednexteventtime), planned).commit();
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.main_logo).performClick();
		ActMessage status = startNext(main, ActMessage.class);
		String headline = ((TextView) status.findViewById(R.id.message_message)).getText().toString();
		// The headline is the app name and version, separated by a newline.
		assertEquals("MYD\n1.0.0001", headline);
		assertEquals(main.getString(R.string.mindnow_nextevent) + "\n" + main.getString(R.string.mindnow),
				((TextView) status.findViewById(R.id.message_prefix)).getText().toString());
		assertEquals(main.getString(R.string.main_plus1hour), ((TextView) status.findViewById(R.id.message_cancel)).getText());
		status.findViewById(R.id.message_cancel).performClick();
		// The cancel button carries the "+1 hour" label, so its result, fed back to main, is what
		// moves the plan.
		result(main, status);
		assertEquals(planned + 3600000L, prefs().getLong(main.getString(R.string.pref_plannednexteventtime), 0));
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(planned + 3600000L, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());

		// Three further logo clicks, four in all with the first, start the debug screen from the
		// trace package.
		for (int i = 0; i < 3; i++) main.findViewById(R.id.main_logo).performClick();
		assertEquals(de.elravex.trace.ActDebug.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void settingsHoldEveryKeyAndLeavingReArmsAndSyncs() {
		hours(0, 24); // no blessings due
		mindNow(System.currentTimeMillis() - 3600000L, 30, VALUES);
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.main_preferences).performClick();
		ActPreferences settings = startNext(main, ActPreferences.class);
		int[] keys = { R.string.pref_morning_gokey, R.string.pref_blessingskey, R.string.pref_waittimekey,
				R.string.pref_swipedelaykey, R.string.pref_tonekey, R.string.pref_vibratekey, R.string.pref_rasterkey,
				R.string.pref_colorfulkey, R.string.pref_moreinfokey, R.string.pref_whoandwherekey,
				R.string.pref_hostnamekey, R.string.pref_usernamekey, R.string.pref_passwordkey };
		// The key string doubles as the assertion message, so a failure names the missing key.
		for (int key : keys) assertNotNull(main.getString(key), ((PreferenceActivity) settings).findPreference(main.getString(key)));
		((android.preference.ListPreference) settings.findPreference(main.getString(R.string.pref_waittimekey))).setValue("3");
		assertEquals("3", prefs().getString(main.getString(R.string.pref_waittimekey), ""));

		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm is cancelled here, so the later non-null check proves that leaving
		// the settings armed a new one.
		am.cancel(shadowOf(am).peekNextScheduledAlarm().operation);
		leave(settings);
		// Leaving the settings also starts the update service.
		Intent sync = shadowOf(settings).getNextStartedService();
		assertEquals(ISrvDBUpdate.class.getName(), sync.getComponent().getClassName());
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());

		// A long click must be consumed (true) and open the web page as a VIEW intent.
		assertTrue(main.findViewById(R.id.main_preferences).performLongClick());
		Intent help = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(main.getString(R.string.main_webpage), help.getDataString());
	}

	@Test
	public void dataChangedRefreshesAndClosesWelcomeOtherMessagesToast() {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		ActHello hello = startNext(main, ActHello.class);
		mindNow(System.currentTimeMillis() - 3600000L, 30, VALUES);
		// This broadcast is a command rather than text: GET_MESSAGE carries COMMAND and GET_NUMBER
		// carries DATA_CHANGED.
		Intent changed = new Intent(main.getString(R.string.isrvdbupdate)).putExtra(ActMain.GET_MESSAGE, ActMain.COMMAND)
				.putExtra(ActMain.GET_NUMBER, ActMain.DATA_CHANGED);
		app().sendBroadcast(changed);
		idle();
		// Once an entry exists, the data-changed command closes the open welcome screen.
		assertTrue(hello.isFinishing());
		ViewAutoDilts pyramid = (ViewAutoDilts) ((LinearLayout) main.findViewById(R.id.main_placeholder)).getChildAt(0);
		// The chart's private "list" field is read by reflection; one stored entry must give 6
		// items.
		ArrayList<?> levels = org.robolectric.util.ReflectionHelpers.getField(pyramid, "list");
		assertEquals(6, levels.size());

		// A message that is not COMMAND is shown as a toast with its text unchanged.
		app().sendBroadcast(new Intent(main.getString(R.string.isrvdbupdate)).putExtra(ActMain.GET_MESSAGE, "Files read: 2"));
		idle();
		assertEquals("Files read: 2", ShadowToast.getTextOfLatestToast());
	}
}
