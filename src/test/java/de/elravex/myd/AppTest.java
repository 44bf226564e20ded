package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import de.elravex.trace.UEHTraceIt;

/**
 * Runs screens as the app starts them: an activity started by another is built from the intent
 * that one handed to startActivity. Statics the app keeps per process are reset per test.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TextToastShadow.class)
public abstract class AppTest {
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void newProcess() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "eternalCount", -1);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "stackTraceFileList", null);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "lastStack", "");
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "lastCall", 0L);
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "specNames", new ArrayList<FTPSpecName>());
	}

	@After
	public void endProcess() {
		if (sqlHelper != null) sqlHelper.close();
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<?> c = controllers.get(i);
			if (!c.get().isDestroyed()) c.destroy();
		}
		Timer timer = ReflectionHelpers.getStaticField(ISrvDBUpdate.class, "watch4Updates");
		if (timer != null) timer.cancel();
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "watch4Updates", null);
	}

	/** Only created: a screen that finishes in onCreate goes no further on a device. */
	protected <T extends Activity> T create(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		controllers.add(c);
		return c.get();
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Leaves a screen: it is paused and stopped. */
	protected void leave(Activity a) {
		for (ActivityController<?> c : controllers) if (c.get() == a) c.pause().stop();
	}

	/** Closes a screen for good: it is paused, stopped and destroyed. */
	protected void close(Activity a) {
		for (ActivityController<?> c : controllers) if (c.get() == a) c.pause().stop().destroy();
	}

	/** The activity that from started last, checked to be of class cls, brought up. */
	protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent intent = nextStarted(from);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	protected Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Hands the result of a finished screen back to the one that asked for it. */
	protected void result(Activity asker, Activity finished) {
		assertEquals(true, finished.isFinishing());
		shadowOf(asker).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Stores a finished mind-now row at when with the seven texts and lifetime one minute. */
	protected void mindNow(long when, int points, String... fields) {
		ISrvDBUpdate.DBMinFld row = new ISrvDBUpdate().new DBMinFld();
		System.arraycopy(fields, 0, row.field, 0, fields.length);
		row.points = points;
		row.lifeTime = 60000;
		row.offset = 0;
		row.lastchange = when;
		new DBMindNow(app()).put(when, row, false);
	}

	private DBHelper sqlHelper;

	/** The app's database for looking at and setting up rows. */
	protected android.database.sqlite.SQLiteDatabase sql() {
		if (sqlHelper == null) sqlHelper = new DBHelper(app());
		return sqlHelper.getWritableDatabase();
	}

	protected android.app.Application app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	protected android.content.SharedPreferences prefs() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The morning and blessings hours of the settings. */
	protected void hours(int morning, int blessings) {
		prefs().edit().putString(app().getString(R.string.pref_morning_gokey), "" + morning)
				.putString(app().getString(R.string.pref_blessingskey), "" + blessings).commit();
	}

	/** The time of the planned reminder. */
	protected long planned() {
		return prefs().getLong(app().getString(R.string.pref_plannednexteventtime), 0);
	}

	protected String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
