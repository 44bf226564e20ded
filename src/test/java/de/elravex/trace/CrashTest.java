/*
 * Tests the crash handler UEHTraceIt: how register installs it, the stack files it writes to the
 * app's private "stacktraces" directory, the report sent at the next start, the eternal log and
 * the debug screen. newProcess resets the handler's statics and installs it again, so only what
 * preferences and files hold carries over, as after a restart. Reports travel through SIS4FTP to a
 * local FTPS server whose user directory the test reads directly.
 */
package de.elravex.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.elravex.myd.ActMain;
import de.elravex.myd.AppTest;
import de.elravex.myd.FtpsServer;
import de.elravex.myd.R;

public class CrashTest extends AppTest {
	/**
	 * Exceptions reaching the handler that was the default before UEHTraceIt, showing that a crash
	 * is handed on to it.
	 */
	private final List<Throwable> passedOn = new ArrayList<>();

	private File stacks() {
		return app().getDir("stacktraces", Context.MODE_PRIVATE);
	}

	/** The handler register installs, once its thread has run. */
	private Thread.UncaughtExceptionHandler installed() throws InterruptedException {
		// register installs the handler from another thread, so this polls up to 100 times 20 ms
		// before asserting.
		for (int i = 0; i < 100 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof UEHTraceIt); i++) Thread.sleep(20);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UEHTraceIt);
		return Thread.getDefaultUncaughtExceptionHandler();
	}

	/** A new process: UEHTraceIt forgets everything but what the preferences and files hold. */
	private void newProcess(StackInfoSender sender) {
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "eternalCount", -1);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "stackTraceFileList", null);
		ReflectionHelpers.setStaticField(UEHTraceIt.class, "lastStack", "");
		// The eternal log array is emptied in place, so the log can only come back from what was
		// stored.
		java.util.Arrays.fill((String[]) ReflectionHelpers.getStaticField(UEHTraceIt.class, "eternalLog"), null);
		// Cleared so that register installs its handler on top of no earlier one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		UEHTraceIt.register(app(), sender);
	}

	private ActDebug debugScreen() {
		ActMain main = start(ActMain.class, new Intent(Intent.ACTION_MAIN));
		// Four taps on the logo open the debug screen, which startNext returns.
		for (int i = 0; i < 4; i++) main.findViewById(R.id.main_logo).performClick();
		return startNext(main, ActDebug.class);
	}

	@Test
	public void crashIsWrittenPassedOnAndReportedAtTheNextStart() throws Exception {
		FtpsServer server = new FtpsServer();
		// Reports sent by SIS4FTP land in this user's home directory.
		File reports = server.addUser("YOUR_FTP_USER", "YOUR_FTP_PASSWORD");
		server.start();
		try {
			// Set before the debug screen starts and registers, so UEHTraceIt has this handler to
			// pass crashes on to.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
			ActDebug debug = debugScreen();
			Thread.UncaughtExceptionHandler handler = installed();
			((EditText) ReflectionHelpers.getField(debug, "etInner")).setText("Test crash");
			TextView log = ReflectionHelpers.getField(debug, "tv");
			RuntimeException crash = null;
			try {
				// With a reason typed in, five taps on the log throw a RuntimeException whose
				// message is that reason.
				for (int i = 0; i < 5; i++) log.performClick();
			} catch (RuntimeException e) {
				crash = e;
			}
			assertEquals("Test crash", crash.getMessage());
			// The test calls the handler itself, with the exception the taps threw.
			handler.uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn.get(0));
			String[] files = stacks().list();
			assertEquals(1, files.length);
			// The file name is the package, "V", the version and a count.
			assertEquals("de.elravex.myd V 1.0.0001-0.stacktrace", files[0]);

			// At the new start the stack file is taken up and removed at once, and the report is
			// sent in the background.
			newProcess(new SIS4FTP());
			assertEquals(0, stacks().list().length);
			// Waits up to 200 times 50 ms, running the main looper, until a non-empty report
			// appears; the sleep after it lets the write complete.
			for (int i = 0; i < 200 && (reports.list().length == 0 || reports.listFiles()[0].length() == 0); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(200);
			File[] sent = reports.listFiles();
			assertEquals(1, sent.length);
			assertTrue(sent[0].getName().startsWith("de.elravex.myd") && sent[0].getName().endsWith(".txt"));
			String report = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(report, report.startsWith("package_name:    de.elravex.myd\npackage_version: de.elravex.myd V 1.0.0001\n"));
			assertTrue(report, report.contains("java.lang.RuntimeException: Test crash"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void stackFileReadBackHeaderAndFrameworkLinesDropped() throws Exception {
		UEHTraceIt.register(app());
		RuntimeException e = new RuntimeException("boom");
		e.setStackTrace(new StackTraceElement[] { new StackTraceElement("de.elravex.myd.ActMain", "onCreate", "ActMain.java", 10),
				new StackTraceElement("android.app.Activity", "performCreate", "Activity.java", 20),
				new StackTraceElement("java.lang.Thread", "run", "Thread.java", 30) });
		// The trace holds one app frame and two framework frames; only the app frame is read back.
		installed().uncaughtException(Thread.currentThread(), e);
		final List<StackInfo> infos = new ArrayList<>();
		newProcess(new StackInfoSender() {
			@Override
			public void submitStackInfos(Collection<StackInfo> col, String packageName) {
				infos.addAll(col);
			}
		});
		assertEquals(1, infos.size());
		StackInfo info = infos.get(0);
		assertEquals("de.elravex.myd V 1.0.0001", info.getPackageVersion());
		// The model text starts with a newline and a fixed label.
		assertEquals("\nDevice:           " + android.os.Build.MODEL, info.getPhoneModel());
		assertEquals("Android OS Ver.   " + android.os.Build.VERSION.RELEASE, info.getAndroidVersion());
		String trace = android.text.TextUtils.join("\n", info.getStacktrace());
		assertTrue(trace, trace.contains("Error:            java.lang.RuntimeException"));
		assertTrue(trace, trace.contains("at de.elravex.myd.ActMain.onCreate(ActMain.java:10)"));
		assertFalse(trace, trace.contains("at android.app.Activity"));
		assertFalse(trace, trace.contains("at java.lang.Thread"));
	}

	@Test
	public void atMostTwentyStackFiles() throws Exception {
		UEHTraceIt.register(app());
		Thread.UncaughtExceptionHandler handler = installed();
		// With 19 files already there the crash writes the 20th; a 21st crash leaves the count at
		// 20.
		for (int i = 0; i < 19; i++) new FileWriter(new File(stacks(), "old-" + i + ".stacktrace")).close();
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("20th"));
		assertEquals(20, stacks().list().length);
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("21st"));
		assertEquals(20, stacks().list().length);
	}

	/**
	 * Each call logs from the same call site, so repeated entries fold into one slot with one
	 * stack.
	 */
	private static void logFromOnePlace(String message) {
		UEHTraceIt.add2EternalLog(message);
	}

	@Test
	public void eternalLogFoldsRepeatsKeepsThirtyAndIsRestored() {
		UEHTraceIt.register(app());
		for (int i = 0; i < 3; i++) logFromOnePlace("same place " + i);
		String log = UEHTraceIt.getEternalLog();
		assertTrue(log.startsWith("++++++++++++++++ Eternal Logfile Start"));
		// one slot: the three headers, newest first, above one call stack
		assertTrue(log.indexOf("same place 2") < log.indexOf("same place 1") && log.indexOf("same place 1") < log.indexOf("same place 0"));
		// The method name appears once: the three entries share a single call stack.
		assertEquals(log.lastIndexOf("logFromOnePlace"), log.indexOf("logFromOnePlace"));

		// 80 more entries from two call sites; 30 slots are kept, newest first, so entries 25 to
		// 39 of each loop stay and the older entries are dropped.
		for (int i = 0; i < 40; i++) {
			UEHTraceIt.add2EternalLog("entry " + i);
			UEHTraceIt.add2EternalLog("other " + i);
		}
		log = UEHTraceIt.getEternalLog();
		assertTrue(log.indexOf("other 39") < log.indexOf("entry 39"));
		assertTrue(log.contains("entry 25"));
		assertFalse(log.contains("entry 24\n"));
		assertFalse(log.contains("same place"));

		// Restored from storage, the log holds the latest entries below the registration entry of
		// the new start, which is newest.
		newProcess(null);
		String restored = UEHTraceIt.getEternalLog();
		assertTrue(restored.contains("other 39"));
		assertTrue(restored.contains("entry 26"));
		assertTrue(restored.indexOf("Registering exceptions handler") < restored.indexOf("other 39"));
	}

	@Test
	public void debugLogShowsAndRefreshesAndAsksForAReason() {
		ActDebug debug = debugScreen();
		TextView log = ReflectionHelpers.getField(debug, "tv");
		assertTrue(log.getText().toString().contains("Registering exceptions handler"));
		UEHTraceIt.add2EternalLog("something new");
		// The debug screen refreshes its log within a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(log.getText().toString().contains("something new"));
		// Three taps with no reason typed in ask for one in a toast; further taps do not crash.
		for (int i = 0; i < 3; i++) log.performClick();
		assertEquals("Please supply a reason", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++) log.performClick(); // no reason: no crash

		// closed, it refreshes no more
		close(debug);
		UEHTraceIt.add2EternalLog("after the close");
		// After close, two seconds pass without the text picking up the new entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(log.getText().toString().contains("after the close"));
	}

	@Test
	public void refusedReportLoginIsLoggedAndEndsTheUpload() throws Exception {
		// The server has no users, so every login is answered with 530.
		FtpsServer server = new FtpsServer(); // no users: every login is refused
		server.start();
		try {
			UEHTraceIt.register(app());
			StackInfo info = new StackInfo("v", "model", "os", "error", java.util.Collections.singletonList("trace"));
			// doInBackground is called directly, so the upload runs on the test's thread and its
			// failure is logged before the assertion.
			new SIS4FTP().new SendStackInfoTask("de.elravex.myd").doInBackground(info);
			assertTrue(UEHTraceIt.getEternalLog(), UEHTraceIt.getEternalLog().contains("login: 530"));
		} finally {
			server.stop();
		}
	}
}
