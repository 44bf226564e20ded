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
public abstract class AppTest {
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "eternalCount", -1);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "stackTraceFileList", null);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "lastStack", "");
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "lastCall", 0L);
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "specNames", new ArrayList<FTPSpecName>());
	}

	@After
	public void endProcess() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<?> c = controllers.get(i);
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		Timer timer = ReflectionHelpers.getStaticField(ISrvDBUpdate.class, "watch4Updates");
		if (timer != null) timer.cancel();
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "watch4Updates", null);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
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

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
