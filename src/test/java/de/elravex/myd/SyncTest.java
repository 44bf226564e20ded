/*
 * Drives the app's database sync service against a local FTPS server, started before each test
 * with one user whose home directory stands for the server side. Tests seed rows through the
 * database helpers or SQL, and files named kind-version-DateTime-LastChange.csv straight into that
 * directory. They then run the service until it stops itself and check the directory, the tables
 * and the messages the service broadcast. The boolean form of sync first clears two static fields
 * of the service so the run starts as in a new process; the intent form keeps them, and the first
 * test's second run depends on that.
 */
package de.elravex.myd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import de.elravex.trace.UEHTraceIt;

public class SyncTest extends AppTest {
	/**
	 * One day in milliseconds, used to date rows and files a few days back so they fall on days
	 * other than today.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Typed in order into the seven fields listed at the start of the first test; "cooking" at
	 * index 2 is what that test later looks the uploaded row up by.
	 */
	private static final String[] VALUES = { "with Anna", "at home", "cooking", "patience", "Food", "a cook", "Go on" };
	private FtpsServer server;
	private File home;

	@Before
	public void server() throws Exception {
		server = new FtpsServer();
		// The returned directory is the user's home on the server; tests read and write it
		// directly instead of going through FTP.
		home = server.addUser("myd", "sync-pass");
		server.start();
		// Points the app at the local server with the matching password; tests that need a wrong
		// password or no host call settings again.
		settings("localhost", "sync-pass");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Stores host, the fixed user name "myd" and the password under the keys the app reads; commit
	 * writes them synchronously, so they are in place before the service reads them.
	 */
	private void settings(String host, String password) {
		prefs().edit().putString(app().getString(R.string.pref_hostnamekey), host)
				.putString(app().getString(R.string.pref_usernamekey), "myd")
				.putString(app().getString(R.string.pref_passwordkey), password).commit();
	}

	/**
	 * Creates or overwrites a file in the server home as UTF-8 text, so a test can place any name
	 * and content the service will then list.
	 */
	private void serverFile(String name, String content) throws Exception {
		Files.write(new File(home, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private String serverFile(String name) throws Exception {
		return new String(Files.readAllBytes(new File(home, name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Sorted so assertions that compare whole lists do not depend on the order the file system
	 * lists names in.
	 */
	private List<String> serverFiles() {
		List<String> names = new ArrayList<>(Arrays.asList(home.list()));
		Collections.sort(names);
		return names;
	}

	/** ISrvDBUpdate started with the intent the app handed over, until it stops itself. */
	private void sync(Intent intent) throws Exception {
		// Creates the service with the given intent and delivers one start command with flags 0
		// and start id 1.
		ServiceController<ISrvDBUpdate> c = Robolectric.buildService(ISrvDBUpdate.class, intent).create().startCommand(0, 1);
		// The work does not finish inside startCommand, so this polls up to 300 times 50 ms, about
		// 15 seconds, for the service to stop itself; the assertion below fails the test if it
		// never does.
		for (int i = 0; i < 300 && !shadowOf(c.get()).isStoppedBySelf(); i++) Thread.sleep(50);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		// Runs what the service posted to the main looper, so its broadcasts are recorded before
		// the test reads them.
		idle();
	}

	/** A run in a new process: nothing of the last run is remembered. */
	private void sync(boolean explicit) throws Exception {
		// With lastCall reset to 0 the run is not treated as following closely on another; the
		// timer test shows a plain run right after the previous one reads nothing.
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "lastCall", 0L);
		// The names known from an earlier run are forgotten, so every file the server lists counts
		// as new; the first test's second run shows that kept names mean nothing is read again.
		ReflectionHelpers.setStaticField(ISrvDBUpdate.class, "specNames", new ArrayList<FTPSpecName>());
		sync(new Intent(app(), ISrvDBUpdate.class).putExtra(ISrvDBUpdate.SET_EXPLICIT, explicit));
	}

	/**
	 * Collects the "Get message" extra of each broadcast carrying the service's action, oldest
	 * first; broadcasts pile up until a test clears them.
	 */
	private List<String> messages() {
		List<String> list = new ArrayList<>();
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (app().getString(R.string.isrvdbupdate).equals(i.getAction())) list.add(i.getStringExtra("Get message"));
		return list;
	}

	/**
	 * The content is the seven texts, the points and four fixed trailing values, twelve
	 * comma-separated fields for seven single texts; the times live only in the file name.
	 */
	private String mindNowFile(long when, long lastChange, String texts, int points) {
		return texts + "," + points + ",3600000,90000,8.5,50.25";
	}

	@Test
	public void explicitSyncUploadsNewRowsAndReadsTheServers() throws Exception {
		// A server row from two days back with 40 points, which the run must read into the empty
		// database.
		long other = System.currentTimeMillis() - 2 * DAY;
		serverFile("MindNow-12-" + other + "-" + (other + 5) + ".csv", mindNowFile(other, other + 5,
				"with Ben,at work,reading,focus,Work,a clerk,Stay", 40));
		DateOnly otherDay = new DateOnly(System.currentTimeMillis() - 3 * DAY);
		// A blessing file from three days back, named with its day value and a LastChange of 77.
		serverFile("Blessing-12-" + otherDay.val() + "-77.csv", "rain,stayed in,book,read,tea,made it,3600000,120000");
		UEHTraceIt.register(app());
		long blessed = System.currentTimeMillis() - DAY;
		// A local blessing from yesterday that has not been uploaded yet and must go to the
		// server.
		new DBBlessings(app()).put(blessed, 60000, new String[] { "sun", "went out", "call", "picked up", "meal", "cooked, tidied" });

		ActMindNow mindNow = start(ActMindNow.class, new Intent());
		int[] fields = { R.id.mindnow_withwhom, R.id.mindnow_where, R.id.mindnow_what, R.id.mindnow_how,
				R.id.mindnow_why, R.id.mindnow_whoiam, R.id.mindnow_motto };
		for (int i = 0; i < 7; i++) ((TextView) mindNow.findViewById(fields[i])).setText(VALUES[i]);
		((SeekBar) mindNow.findViewById(R.id.mindnow_seekbar)).setProgress(45);
		Thread.sleep(1000);
		mindNow.findViewById(R.id.mindnow_ok).performClick();
		leave(mindNow);
		// The screen may start the service more than once; intents are skipped until one has
		// SET_EXPLICIT true, and that exact intent is used for the run.
		Intent started = shadowOf(mindNow).getNextStartedService();
		while (!started.getBooleanExtra(ISrvDBUpdate.SET_EXPLICIT, false)) started = shadowOf(mindNow).getNextStartedService();
		sync(started);

		// A row with NEW = 0 has been handled by the sync; its DateTime and LastChange give the
		// name the uploaded file must carry.
		Cursor c = sql().rawQuery("SELECT DateTime, LastChange FROM MindNow WHERE NEW = 0 AND Activity = 'cooking'", null);
		assertTrue(c.moveToFirst());
		String uploaded = "MindNow-12-" + c.getLong(0) + "-" + c.getLong(1) + ".csv";
		c.close();
		assertTrue(serverFiles().toString(), serverFiles().contains(uploaded));
		// Twelve fields: seven texts, the points and four more values, the same layout as
		// mindNowFile.
		assertEquals(12, serverFile(uploaded).split(",").length);
		c = sql().rawQuery("SELECT LastChange FROM Blessings WHERE NEW = 0 AND DateTime = " + new DateOnly(blessed).val(), null);
		assertTrue(c.moveToFirst());
		String blessing = "Blessing-12-" + new DateOnly(blessed).val() + "-" + c.getLong(0) + ".csv";
		c.close();
		// The comma inside "cooked, tidied" is stored as "{" so commas can separate the fields;
		// the first 48 characters are the six texts each followed by a comma (4+9+5+10+5+15 = 48).
		assertEquals("sun,went out,call,picked up,meal,cooked{ tidied,", serverFile(blessing).substring(0, 48));

		assertEquals(40, new DBMindNow(app()).getPoints(other));
		assertEquals("rain", new DBBlessings(app()).getAllDuring(otherDay)[0]);
		// "2" is the count of files read from the server: the two seeded before the run.
		assertTrue(messages().contains(app().getString(R.string.isrvdbupdate_filesread) + " 2"));
		assertTrue(messages().contains(ActMain.COMMAND));
		// Four files: the two seeded ones plus the uploaded mind-now row and the uploaded
		// blessing.
		assertEquals(4, serverFiles().size());

		// the names it uploaded are remembered as the server lists them: nothing to read again
		shadowOf(app()).clearBroadcastIntents();
		// The same intent again, without resetting the service's statics.
		sync(started);
		assertFalse(messages().contains(app().getString(R.string.isrvdbupdate_readingdb)));
	}

	@Test
	public void contentsKeepCommasAndNumbersNewerServerFilesWinOlderAreRewritten() throws Exception {
		long when = System.currentTimeMillis() - DAY;
		// "with Anna, Ben" has a comma and "at home." ends in a period, to show how the sync
		// writes such texts.
		mindNow(when, 35, "with Anna, Ben", "at home.", "cooking", "patience", "Food", "a cook", "Go on");
		// Marks the row as not yet synced and gives it coordinates, so the run uploads it with
		// them.
		sql().execSQL("UPDATE MindNow SET NEW = 1, Longitude = 8.25, Latitude = 50.5");
		sync(true);
		String name = serverFiles().get(0);
		// Right after insertion LastChange equals DateTime, so both parts of the name are when.
		assertEquals("MindNow-12-" + when + "-" + when + ".csv", name);
		// The comma became "{", the trailing period of "at home." is gone, and the values after
		// the seven texts follow in order.
		assertEquals("with Anna{ Ben,at home,cooking,patience,Food,a cook,Go on,35,0,60000,8.25,50.5", serverFile(name));

		// read back into an empty database
		sql().execSQL("DELETE FROM MindNow");
		// The explicit flag is off; with the statics reset the run still lists the server and
		// reads the row back.
		sync(false);
		Cursor c = sql().rawQuery("SELECT withWhom, Location, Points, LifeTime, Longitude, Latitude, LastChange FROM MindNow", null);
		assertTrue(c.moveToFirst());
		// Reading turns "{" back into a comma, and LastChange is taken from the file name.
		assertEquals("with Anna, Ben", c.getString(0));
		assertEquals("at home", c.getString(1));
		assertEquals(35, c.getInt(2));
		assertEquals(60000, c.getLong(3));
		assertEquals(8.25, c.getDouble(4), 0);
		assertEquals(when, c.getLong(6));
		c.close();

		// a newer server file updates the row
		new File(home, name).delete();
		// The same DateTime with a LastChange 1000 ms later than the row's, so the server's
		// version is newer.
		serverFile("MindNow-12-" + when + "-" + (when + 1000) + ".csv", "with Anna,at home,baking,patience,Food,a cook,Go on,50,0,60000,8.25,50.5");
		sync(false);
		assertEquals(50, new DBMindNow(app()).getPoints(when));

		// an older one is replaced by the database's record
		long later = when + 5000;
		sql().execSQL("UPDATE MindNow SET LastChange = " + later);
		sync(false);
		// The row's LastChange is now later than the file's; afterwards only a file named with the
		// new LastChange is left, holding the database's values including "baking".
		assertEquals(Arrays.asList("MindNow-12-" + when + "-" + later + ".csv"), serverFiles());
		assertTrue(serverFile(serverFiles().get(0)).contains(",baking,"));

		// the rewritten record cannot be stored: the run ends as an error
		sql().execSQL("UPDATE MindNow SET LastChange = " + (later + 1));
		// A directory under the name the rewritten record would get, so the upload cannot create
		// that file.
		new File(home, "MindNow-12-" + when + "-" + (later + 1) + ".csv").mkdir();
		shadowOf(app()).clearBroadcastIntents();
		sync(false);
		assertTrue(messages().contains(app().getString(R.string.isrvdbupdate_errorreadingdb)));
	}

	@Test
	public void versionElevenFilesAreConverted() throws Exception {
		long when = System.currentTimeMillis() - DAY;
		// A version 11 mind-now file has ten fields, two fewer than version 12.
		serverFile("MindNow-11-" + when + "-" + when + ".csv", "with Anna,at home,cooking,patience,Food,a cook,Go on,30,0,60000");
		DateOnly day = new DateOnly(when);
		serverFile("Blessing-11-" + day.val() + "-9.csv", "a,b,c,d,e,f,0,1000");
		sync(false);
		// Both files are renamed to version 12; "Blessing" sorts before "MindNow", which fixes the
		// list order.
		assertEquals(Arrays.asList("Blessing-12-" + day.val() + "-9.csv", "MindNow-12-" + when + "-" + when + ".csv"), serverFiles());
		// The converted mind-now file gets ",0,0" appended to reach twelve fields, and the row is
		// read into the database as well.
		assertEquals("with Anna,at home,cooking,patience,Food,a cook,Go on,30,0,60000,0,0", serverFile(serverFiles().get(1)));
		assertEquals(30, new DBMindNow(app()).getPoints(when));
		assertEquals("a", new DBBlessings(app()).getAllDuring(day)[0]);
	}

	@Test
	public void unreadableFileRefusedLoginOrNoHostEndTheRun() throws Exception {
		// Only three fields where twelve are needed: reading fails and nothing reaches the
		// database.
		serverFile("MindNow-12-1000-1000.csv", "too,few,values");
		sync(false);
		assertTrue(messages().contains(app().getString(R.string.isrvdbupdate_errorreadingdb)));
		assertTrue(new DBMindNow(app()).isEmpty());

		// a listed name that cannot be fetched ends the run the same way
		new File(home, "MindNow-12-1000-1000.csv").delete();
		// A directory is listed under a valid file name but cannot be fetched as a file.
		new File(home, "MindNow-12-3000-3000.csv").mkdir();
		shadowOf(app()).clearBroadcastIntents();
		sync(false);
		assertTrue(messages().contains(app().getString(R.string.isrvdbupdate_errorreadingdb)));
		// so does one of an older version, which is to be converted
		new File(home, "MindNow-12-3000-3000.csv").renameTo(new File(home, "MindNow-11-3000-3000.csv"));
		shadowOf(app()).clearBroadcastIntents();
		sync(false);
		assertTrue(messages().contains(app().getString(R.string.isrvdbupdate_errorreadingdb)));

		shadowOf(app()).clearBroadcastIntents();
		settings("localhost", "wrong");
		sync(false);
		// With the wrong password the first message starts with the server's reply code 530, and
		// the run then also reports the reading error.
		assertTrue(messages().get(0), messages().get(0).startsWith("530"));
		assertTrue(messages().contains(app().getString(R.string.isrvdbupdate_errorreadingdb)));

		shadowOf(app()).clearBroadcastIntents();
		settings("", "sync-pass");
		new File(home, "MindNow-12-1000-1000.csv").delete();
		serverFile("MindNow-12-2000-2000.csv", "with Anna,at home,cooking,patience,Food,a cook,Go on,30,0,60000,0,0");
		// With an empty host nothing is broadcast and the valid server file is not read.
		sync(false);
		assertTrue(messages().isEmpty());
		assertTrue(new DBMindNow(app()).isEmpty());
	}

	@Test
	public void timerRunsAgainAndRunsWithinAMinuteAreDropped() throws Exception {
		// A timer run leaves the static watch4Updates set.
		sync(new Intent(app(), ISrvDBUpdate.class).putExtra(ISrvDBUpdate.SET_TIMERON, true));
		assertNotNull(ReflectionHelpers.getStaticField(ISrvDBUpdate.class, "watch4Updates"));
		serverFile("MindNow-12-2000-2000.csv", "with Anna,at home,cooking,patience,Food,a cook,Go on,30,0,60000,0,0");
		// A plain run right after, with the statics kept, reads nothing and leaves watch4Updates
		// null.
		sync(new Intent(app(), ISrvDBUpdate.class));
		assertTrue(new DBMindNow(app()).isEmpty());
		assertEquals(null, ReflectionHelpers.getStaticField(ISrvDBUpdate.class, "watch4Updates"));
		// An explicit run right after does read the file.
		sync(new Intent(app(), ISrvDBUpdate.class).putExtra(ISrvDBUpdate.SET_EXPLICIT, true));
		assertFalse(new DBMindNow(app()).isEmpty());
	}

	@Test
	public void specNamesParseFailAndSort() {
		UEHTraceIt.register(app());
		// The name's parts are parsed into DateTime and LastChange, or into a day value for a
		// blessing, plus the version.
		FTPSpecName min = new FTPSpecName("MindNow-12-1000-5.csv");
		assertEquals(1000, min.getDateTime());
		assertEquals(5, min.getLastChange());
		assertEquals("MindNow-12-1000-5.csv", min.getFileName());
		FTPSpecName ble = new FTPSpecName("Blessing-11-20240229-7.csv");
		assertEquals(20240229, ble.getDateOnly().val());
		assertEquals(11, ble.getDBVersion());
		// Missing parts, an unknown kind or a part that is not a number each make the constructor
		// throw a RuntimeException.
		for (String bad : new String[] { "MindNow-12-1000.csv", "Other-12-1000-5.csv", "MindNow-x-1000-5.csv",
				"MindNow-12-day-5.csv", "MindNow-12-1000-now.csv" }) {
			try {
				new FTPSpecName(bad);
				fail(bad);
			} catch (RuntimeException expected) {
			}
		}
		List<FTPSpecName> names = new ArrayList<>();
		for (String n : new String[] { "Blessing-12-20240101-1.csv", "MindNow-12-2000-1.csv", "MindNow-12-1000-9.csv",
				"MindNow-11-3000-1.csv", "MindNow-12-1000-2.csv" }) names.add(new FTPSpecName(n));
		Collections.sort(names);
		List<String> sorted = new ArrayList<>();
		for (FTPSpecName n : names) sorted.add(n.getFileName());
		// In this set version 11 comes first, then mind-now names by DateTime and then LastChange,
		// and the blessing last.
		assertEquals(Arrays.asList("MindNow-11-3000-1.csv", "MindNow-12-1000-2.csv", "MindNow-12-1000-9.csv",
				"MindNow-12-2000-1.csv", "Blessing-12-20240101-1.csv"), sorted);
		assertTrue(min.equals(new FTPSpecName("MindNow-12-1000-5.csv")));
		// equals also accepts a Long equal to the name's DateTime.
		assertTrue(min.equals(Long.valueOf(1000)));
	}
}
