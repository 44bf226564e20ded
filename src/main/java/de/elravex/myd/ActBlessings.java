/*
 * Shows one day's six text entries from DBBlessings, three pairs of a positive moment and a
 * contribution, together with one swipeable page for each DBMindNow entry of that day, and lets
 * the user fill the six texts in when the date, the configured hours and the stored entries allow
 * it. initActivity picks the shown day and whether it is editable, then loads both databases into
 * the views and into static fields that the nested fragment class reads. It runs again each time
 * the day arrows move theDate. Edits go through ActMessage dialogs whose results arrive in
 * onActivityResult, where the first field of each pair opens the dialog for the second. While the
 * page is editable, a timer counts down on the OK button and closes the page after WAITTIME
 * without interaction; saving writes the texts and the spent time, dismisses the alarm and makes
 * onStop force a new one.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActBlessings extends FragmentActivity implements Constants {

	/**
	 * Request code for ActMindNow opened from a fragment page; it fits in the lower 16 bits, so
	 * the masked switch in onActivityResult still matches it.
	 */
	private static final int BACKFROMACTMINDNOW = 33456;
	/**
	 * Entries of the shown day, ordered as DBMindNow.getAll returns them; static so the static
	 * MindNowFragment and the pager adapter can read it, and it must be loaded before the adapter
	 * is set.
	 */
	private static ArrayList<DBMindNow.ClsDateFullTxtPts> mindNow = null;
	/**
	 * Order alternates positive moment and contribution, so even indices are moments and odd ones
	 * contributions; tvset and the result cases rely on this order.
	 */
	private static int[] INPUTID = { R.id.blessings_positvemoment1,
			R.id.blessings_contribution1, R.id.blessings_positvemoment2,
			R.id.blessings_contribution2, R.id.blessings_positvemoment3,
			R.id.blessings_contribution3 };
	/**
	 * The shown date in milliseconds, including time of day; static because the fragments use it
	 * to reload and average the same day.
	 */
	private static long theDate = 0L;
	/**
	 * Milliseconds spent in ActMindNow; UpdateTimerRunnable subtracts it from the shown countdown.
	 */
	private static long absentTime = 0L;
	private static long absentBegin = 0L;
	/**
	 * Time of the last interaction; the timer closes the page once it is more than WAITTIME old.
	 */
	private static long lastActive = 0L;
	/**
	 * Set while a fragment has ActMindNow open, so onDestroy can finish that activity too.
	 */
	private static boolean isMindNowOpen = false;
	public static final String SET_DATE = "Set date";

	/**
	 * Static reference used by the fragments as the Context for DBMindNow.
	 */
	private static ActBlessings actBlessings;
	private FSPAMindNow mMindNowAdapter;
	private static VPMindNow mVPMindNow;

	private int currentDataHash = 0;
	private boolean modify = false;
	private long lastLifeTime = 0L;
	/**
	 * Milliseconds left until endTime, written by the timer thread; it stays 0 if the timer never
	 * runs.
	 */
	private long timeToDo = 0L;
	private long endTime;
	private Timer watch4Pause = null;
	/**
	 * 180000 ms, three minutes, used both as countdown length and as inactivity limit.
	 */
	private long WAITTIME = 180000L;
	private TextView tvOk;
	/**
	 * Passed to Scheduler.setAlarm in onStop; replaced by PRM_FORCENEW after a save.
	 */
	private int schedulerParam = Scheduler.PRM_CHECKANDSET;
	private boolean changesInDB = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		UEHTraceIt.register(this);
		actBlessings = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lay_blessings);
		// The countdown ends WAITTIME after creation; initActivity then subtracts the time already
		// stored for the day.
		endTime = System.currentTimeMillis() + WAITTIME;
		lastActive = System.currentTimeMillis();

		((ImageView) findViewById(R.id.blessings_next))
				.setOnClickListener(new ImageClicked());
		((ImageView) findViewById(R.id.blessings_previous))
				.setOnClickListener(new ImageClicked());

		long theNow = System.currentTimeMillis();
		theDate = getIntent().getLongExtra(SET_DATE, 0);
		// Without a date extra the current moment is shown; a given date snaps to the nearest
		// stored DBMindNow date only when both fall on the same day, so the pager can select that
		// entry.
		if (theDate == 0) {
			theDate = theNow;
		} else {
			long nearestDate = new DBMindNow(this).getNearestDate(theDate);
			if (Lib.dateAt(nearestDate, 0) == Lib.dateAt(theDate, 0)) {
				theDate = nearestDate;
			}
		}
		UEHTraceIt.add2EternalLog("Blessings called with: "
				+ Lib.getDateTimeFull(theDate));
		// Leaving without saving reports RESULT_OK; a save replaces it with the remaining time.
		setResult(Activity.RESULT_OK);

		initActivity();

		// Checked after initActivity, so the dialog opens over a fully built page.
		long badTime = new DBMindNow(this).getFirstUnfinished();
		if (badTime > 0) {
			doCheckUnfinished(badTime);
		}
	}

	/**
	 * Rebuilds the whole page for theDate and may move theDate one day back, so callers must set
	 * theDate first and read it again afterwards.
	 */
	private void initActivity() {
		lastActive = System.currentTimeMillis();
		modify = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Preference values are stored as strings holding hours; defaults 22 for the end and 8 for
		// the start of the day.
		int lastTime = Integer.parseInt(prefs.getString(
				getString((R.string.pref_blessingskey)), "22"));
		int startTime = Integer.parseInt(prefs.getString(
				getString((R.string.pref_morning_gokey)), "8"));
		DBBlessings database = new DBBlessings(this);
		database.open();
		TextView tvThreeMoments = ((TextView) findViewById(R.id.blessings_threemoments));
		((ImageView) findViewById(R.id.blessings_next)).setVisibility(View.VISIBLE);
		// Between today's start hour and end hour: the previous day is read only if it already has
		// an entry or no entry exists at all, otherwise the user is asked to write the previous
		// day.
		if (theDate >= Lib.today(startTime) && theDate < Lib.today(lastTime)) // Lese
																				// Daten
																				// (8-20)
		{
			((ImageView) findViewById(R.id.blessings_next)).setVisibility(View.GONE);
			if (database.getAllDuring(theDate - 86400000L) != null
					|| database.getLastDate() == null) {
				UEHTraceIt.add2EternalLog("entry present and out of time (8-20)"
						+ Lib.getDateTime(theDate));
				tvThreeMoments.setVisibility(View.VISIBLE);
				tvThreeMoments.setText(R.string.blessings_read3positive);
			} else {
				UEHTraceIt.add2EternalLog("no entry yesterday (8-20)"
						+ Lib.getDateTime(theDate));
				modify = true;
				theDate -= 86400000L;
				tvThreeMoments.setVisibility(View.VISIBLE);
				tvThreeMoments
						.setText(R.string.blessings_write3positiveyesterday);
			}
		} else if (theDate >= Lib.today(lastTime)
				&& theDate <= Lib.dateAt(theDate, -1)) // Enter neue Daten
														// (20-24)
		{
			// At or after today's end hour the date itself becomes editable.
			UEHTraceIt.add2EternalLog("enter data (20-24)"
					+ Lib.getDateTime(theDate));			
			((ImageView) findViewById(R.id.blessings_next)).setVisibility(View.GONE);
			modify = true;
			tvThreeMoments.setVisibility(View.VISIBLE);
			tvThreeMoments.setText(R.string.blessings_write3positive);
		} else if (theDate >= Lib.today(0) && theDate < Lib.today(startTime)) // Enter
																				// Daten
																				// (0-8)
		{
			// Before today's start hour the entry belongs to the previous day, so theDate moves
			// back 86400000 ms, one day.
			UEHTraceIt.add2EternalLog("enter data (0-8)"
					+ Lib.getDateTime(theDate));			
			((ImageView) findViewById(R.id.blessings_next)).setVisibility(View.GONE);
			modify = true;
			theDate -= 86400000L;
			tvThreeMoments.setVisibility(View.VISIBLE);
			tvThreeMoments
					.setText(R.string.blessings_write3positiveyesterday);
		}

		// Dates outside all three ranges, such as past days reached with the arrows, stay
		// read-only with the next arrow visible.
		long spendTime = database.getSumLifeTime(theDate);
		// Time already spent on this day shortens the countdown, so a second session continues
		// rather than restarts it.
		endTime -= database.getLifeTime(theDate);
		String[] sa = database.getAllDuring(theDate);
		if (sa != null) {
			currentDataHash = sa.hashCode();
		}else {
			currentDataHash = 0;
		}
		DateOnly leastDate = database.getFirstDate();
		// The previous arrow is shown only when getFirstDate returns a date whose LT(theDate)
		// holds.
		if (leastDate != null && leastDate.LT(theDate)) {
			((ImageView) findViewById(R.id.blessings_previous))
					.setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.blessings_previous))
					.setVisibility(View.GONE);
		}
		database.close();
		DBMindNow mindNowDb = new DBMindNow(this);
		mindNowDb.open();
		// Loads the 24-hour window starting at Lib.dateAt(theDate, 0), with 86400000 - 1 making
		// the end inclusive.
		mindNow = mindNowDb.getAll(Lib.dateAt(theDate, 0), Lib.dateAt(theDate,
				0) + 86400000L - 1);
		// Adding 0.5 before the int cast rounds a non-negative average, for example 64.5 to 65,
		// shown below as "(6.5)".
		int avgPts = (int) (mindNowDb.getAvgPts(theDate) + 0.5);
		mindNowDb.close();

		tvOk = ((TextView) findViewById(R.id.blessings_ok));
		TextView tvCancel = (TextView) findViewById(R.id.blessings_cancel);
		TextView tvFinished = (TextView) findViewById(R.id.blessings_finished);
		// Editable pages offer OK and cancel; read-only pages offer only the finished button and
		// hide the heading when the day has no entry.
		if (modify) {
			tvOk.setVisibility(View.VISIBLE);
			tvOk.setOnClickListener(new TextViewClicked());
			tvCancel.setVisibility(View.VISIBLE);
			tvCancel.setOnClickListener(new TextViewClicked());
			tvFinished.setVisibility(View.GONE);
		} else {
			tvOk.setVisibility(View.GONE);
			tvCancel.setVisibility(View.GONE);
			tvFinished.setVisibility(View.VISIBLE);
			tvFinished.setOnClickListener(new TextViewClicked());
			if (sa == null) {
				tvThreeMoments.setVisibility(View.GONE);
			}
		}

		String sSpendTime = Lib.getMinSec(spendTime) + " "
				+ getString(R.string.blessings_reflections);
		((TextView) findViewById(R.id.blessings_timespend))
				.setText(sSpendTime);

		int white_color = Color.parseColor(getResources().getString(
				R.color.white));
		int black_color = Color
				.parseColor(getResources().getString(R.color.black));
		int green_color = Color.parseColor(getResources().getString(
				R.color.evagreenish));

		// Editable fields show stored text or placeholders and open a dialog on click; read-only
		// fields are disabled and green, and hidden when the day has no entry.
		for (int i = 0; i < INPUTID.length; i++) {
			TextView tv = (TextView) findViewById(INPUTID[i]);
			if (modify) {
				tv.setVisibility(View.VISIBLE);
				tv.setBackgroundColor(white_color);
				tv.setText(tvset(sa, i));
				tv.setSelectAllOnFocus(true);
				tv.setOnClickListener(new TextViewClicked());
			} else if(sa == null){
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setBackgroundColor(green_color);
				tv.setText(tvset(sa, i));
				tv.setTextColor(black_color);
				tv.setFocusable(false);
				tv.setEnabled(false);
				tv.setCursorVisible(false);
				tv.setKeyListener(null);
			}
		}

		TextView tv = (TextView) findViewById(R.id.blessings_revieworview);
		tv.setText(Lib.getWeekdayDate(theDate)
				+ String.format(" (%.1f) ", avgPts / 10f));

		mMindNowAdapter = new FSPAMindNow(getSupportFragmentManager());
		mVPMindNow = (VPMindNow) findViewById(R.id.fragment_collection_object);
		mVPMindNow.setAdapter(mMindNowAdapter);
		// getIndex returns 0 when no entry matches theDate exactly.
		mVPMindNow.setCurrentItem(mMindNowAdapter.getIndex(theDate));

	}

	/**
	 * Shows a dialog for the unfinished entry at badTime, adding the nearest other entry and a
	 * delete button when that entry lies within one hour (3600000 ms).
	 */
	private void doCheckUnfinished(long badTime) {
		long other = new DBMindNow(this).getNearestDate(badTime, true);
		Intent i = new Intent(this, ActMessage.class);
		i.putExtra("Set Headline", getString(R.string.mindnow_hasunfinisheddata));
		String sDateTime = Lib.getDateTime(badTime) + " ("
				+ getString(R.string.mindnow_unfinisheditem) + ")";
		if (Math.abs(badTime - other) < 60 * 60 * 1000) {
			sDateTime = Lib.getDateTime(other) + " ("
					+ getString(R.string.mindnow_lastitem) + ")" + "\n"
					+ sDateTime;
			i.putExtra("Set button 0", R.string.mindnow_buttonchange);
			i.putExtra("Set button 1", R.string.mindnow_buttondelete);
			i.putExtra("MessagePostfix",
					getString(R.string.mindnow_changedeleteornew));
		} else {
			i.putExtra("MessagePostfix", getString(R.string.mindnow_changeornew));
			i.putExtra("Set button 1", R.string.mindnow_buttonchange);
		}
		i.putExtra("MessagePrefix", sDateTime);
		i.putExtra("MessageOnly", true);
		i.putExtra("Set button 2", R.string.mindnow_buttonaddnew);
		// ActMessage returns the pressed button's label id. Result 99 opens ActMindNow on the
		// first unfinished entry and closes this page, deletes that entry or opens a new one.
		startActivityForResult(i, 99);
	}

	/**
	 * With no stored entry, even indices get the positive moment placeholder and odd ones the
	 * contribution placeholder; otherwise sa must hold at least six texts.
	 */
	private String tvset(String[] sa, int i) {
		String s;
		if (sa == null) {
			if (i % 2 == 0) {
				s = getString(R.string.blessings_iwashappywhen);
			} else {
				s = getString(R.string.blessings_contribution);
			}
		} else {
			s = sa[i];
		}
		return s;
	}

	/**
	 * Runs on the Timer thread every 900 ms, so view changes go through runOnUiThread.
	 */
	private class Watch4PauseTask extends TimerTask {
		@Override
		public void run() {
			// The flag uses the value from the previous tick: the label is updated once more on
			// the tick where the countdown turns negative, showing OK, and never again after that.
			boolean makeLabel = timeToDo >= 0;
			long now = System.currentTimeMillis();
			timeToDo = endTime - now;
			if (makeLabel) {
				runOnUiThread(new UpdateTimerRunnable());
			}
			// Closes the page when no interaction happened for more than WAITTIME; lastActive of 0
			// disables this.
			if (lastActive > 0 && lastActive + WAITTIME < now) {
				UEHTraceIt.add2EternalLog("Aborted after 2 Minutes of inVisibilty");
				finish();
			}
		}

		class UpdateTimerRunnable implements Runnable {

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// Remaining time minus absentTime; for example endTime 100000 ms ahead with
				// absentTime 30000 ms shows 1:10.
				long time = endTime - now - absentTime;
				if (time > 0) {
					tvOk.setText(Lib.getMinSec(time));
				} else {
					tvOk.setText(R.string.app_ok);
				}
				// With WAITTIME 180000, the label turns yellow after 160 s without interaction and
				// red after 170 s.
				if (System.currentTimeMillis() - lastActive > WAITTIME - 20000L) {
					tvOk.setTextColor(Color.YELLOW);
				}
				if (System.currentTimeMillis() - lastActive > (WAITTIME - 10000)) {
					tvOk.setTextColor(Color.RED);
				}
			}
		}
	}

	private class ImageClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			lastActive = System.currentTimeMillis();
			switch (v.getId()) {
			case R.id.blessings_next:
				// Next moves to the following day's start, switching to the current time when that
				// start is today so the time-of-day branches in initActivity apply.
				theDate = Lib.dateAt(theDate, 0) + 86400000L;
				theDate = theDate == Lib.today(0) ? System.currentTimeMillis() : theDate;
				initActivity();
				break;
			case R.id.blessings_previous:
				// Previous keeps the time of day and moves exactly one day back.
				theDate -= 86400000L;
				initActivity();
				break;
			}
		}
	}

	/**
	 * On gaining focus opens the same dialog as getInput, but sends the text as MessagePrefix;
	 * placeholder text is selected and sent as empty.
	 */
	private class TextViewFocusChanged implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				String s = ((TextView) v).getText().toString();
				if (s.equals(getString(R.string.blessings_iwashappywhen))
						|| s.equals(getString(R.string.blessings_contribution))) {
					((EditText) v).selectAll();
					s = "";
				}

				Intent i = new Intent(ActBlessings.this, ActMessage.class);
				String sTitel = getString(R.string.blessings_iwashappywhen);
				switch (v.getId()) {
				case R.id.blessings_contribution1:
				case R.id.blessings_contribution2:
				case R.id.blessings_contribution3:
					sTitel = getString(R.string.blessings_contribution);
				}
				i.putExtra("Set Headline", sTitel);
				i.putExtra("MessagePrefix", s);
				startActivityForResult(i, v.getId() & 0xffff);
			}
		}
	}

	private class TextViewClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.blessings_ok:
				// Validation stops at the first field holding a placeholder or only whitespace,
				// shows a red toast at the OK button and saves nothing.
				String a[] = new String[6];
				for (int i = 0; i < INPUTID.length; i++) {
					a[i] = ((TextView) findViewById(INPUTID[i])).getText()
							.toString().trim();
					if (a[i].equals(getString(R.string.blessings_iwashappywhen))
							|| a[i].equals(getString(R.string.blessings_contribution))
							|| a[i].length() == 0
					) {
						int[] pos = new int[2];
						v.getLocationOnScreen(pos);
						showMsg(pos, R.string.blessings_missingentry);
						v.requestFocus();
						return;
					}
				}
				// Spent time is WAITTIME minus what is left, so a countdown that ran past zero
				// yields more than WAITTIME.
				long realLifeTime = (WAITTIME - timeToDo) + lastLifeTime;
				DBBlessings database = new DBBlessings(ActBlessings.this);
				database.open();
				database.put(theDate, realLifeTime, a);
				database.close();
				
				// After saving, the alarm is dismissed and onStop passes PRM_FORCENEW to setAlarm
				// instead of the default PRM_CHECKANDSET.
				new Scheduler(ActBlessings.this).dismissAlarm(Scheduler.PRM_NO_NEW_ALARM);
				schedulerParam = Scheduler.PRM_FORCENEW;
				changesInDB = true;

				// The result code carries the remaining milliseconds, cast to int.
				setResult((int) timeToDo);
				finish();
				break;
			// Cancel and finished close the page without writing anything.
			case R.id.blessings_cancel:
				finish();
				break;
			case R.id.blessings_finished:
				finish();
				break;
			// Any other view here is one of the six input fields.
			default:
				lastActive = System.currentTimeMillis();
				getInput(v);
				break;
			}
		}
	}

	private void getInput(View v) {
		// A placeholder is sent as an empty entry, so the dialog starts blank.
		String s = ((TextView) v).getText().toString();
		if (s.equals(getString(R.string.blessings_iwashappywhen))
				|| s.equals(getString(R.string.blessings_contribution))) {
			s = "";
		}

		Intent i = new Intent(ActBlessings.this, ActMessage.class);
		String sTitel = getString(R.string.blessings_iwashappywhen);
		switch (v.getId()) {
		case R.id.blessings_contribution1:
		case R.id.blessings_contribution2:
		case R.id.blessings_contribution3:
			sTitel = getString(R.string.blessings_contribution);
		}
		i.putExtra("Set Headline", sTitel);
		i.putExtra("MessageEntry", s);
		// FragmentActivity accepts only request codes in the lower 16 bits, so the view id is
		// masked.
		startActivityForResult(i, v.getId() & 0xffff);
	}

	@Override
	protected void onResume() {
		lastActive = System.currentTimeMillis();
		if (modify) {
			// The timer only runs if the page was editable when it was last resumed, with a tick
			// every 900 ms. Later resumes reuse the running task.
			if (watch4Pause == null) {
				watch4Pause = new Timer();
				watch4Pause.scheduleAtFixedRate(new Watch4PauseTask(), 0, 900);
			}
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		lastActive = System.currentTimeMillis();
		// Starts ISrvDBUpdate with its timer on; onStop starts it again without that flag.
		Intent i = new Intent(this, ISrvDBUpdate.class);
		i.putExtra("Set caller", "from ActBlessings");
		i.putExtra("Set timer on",true);
		startService(i);

	}

	@Override
	protected void onPause() {
		lastActive = System.currentTimeMillis();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Called on every stop, saved or not, with the parameter chosen by the last action.
		new Scheduler(this).setAlarm(schedulerParam);

		Intent i = new Intent(this, ISrvDBUpdate.class);
		if (changesInDB) {
			i.putExtra("Set explicit",true);
		}
		i.putExtra("Set caller", "from ActBlessings");
		startService(i);
				
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (watch4Pause != null) {
			// Cancelling stops the timer thread, so no tick can update or finish a destroyed page.
			watch4Pause.cancel();
			watch4Pause = null;
		}
		if (isMindNowOpen) {
			ActMindNow.getInstance().finish();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		lastActive = System.currentTimeMillis();
		// Any result, even from a text dialog, clears the flag.
		isMindNowOpen = false;
		String s = "";
		// Cases 15 to 20 write the returned text into INPUTID[0] to INPUTID[5] in that order. A
		// cancelled dialog or an empty text leaves the field as it was. A fragment's request code
		// arrives with its fragment index in the upper 16 bits.
		switch (requestCode & 0xffff) {
		case 15:
			if (resultCode == Activity.RESULT_OK) {
				s = data.getStringExtra("ResultString");
			}
			if (resultCode != Activity.RESULT_OK || s.length() == 0) {
				return;
			}
			((TextView) findViewById(INPUTID[0])).setText(s);
			// After the first field of a pair is filled, the dialog for its contribution opens at
			// once; cases 17 and 19 do the same.
			getInput(findViewById(INPUTID[1]));
			break;
		case 16:
			if (resultCode == Activity.RESULT_OK) {
				s = data.getStringExtra("ResultString");
			}
			if (resultCode != Activity.RESULT_OK || s.length() == 0) {
				return;
			}
			((TextView) findViewById(INPUTID[1])).setText(s);
			break;
		case 17:
			if (resultCode == Activity.RESULT_OK) {
				s = data.getStringExtra("ResultString");
			}
			if (resultCode != Activity.RESULT_OK || s.length() == 0) {
				return;
			}
			((TextView) findViewById(INPUTID[2])).setText(s);
			getInput(findViewById(INPUTID[3]));
			break;
		case 18:
			if (resultCode == Activity.RESULT_OK) {
				s = data.getStringExtra("ResultString");
			}
			if (resultCode != Activity.RESULT_OK || s.length() == 0) {
				return;
			}
			((TextView) findViewById(INPUTID[3])).setText(s);
			break;
		case 19:
			if (resultCode == Activity.RESULT_OK) {
				s = data.getStringExtra("ResultString");
			}
			if (resultCode != Activity.RESULT_OK || s.length() == 0) {
				return;
			}
			((TextView) findViewById(INPUTID[4])).setText(s);
			getInput(findViewById(INPUTID[5]));
			break;
		case 20:
			if (resultCode == Activity.RESULT_OK) {
				s = data.getStringExtra("ResultString");
			}
			if (resultCode != Activity.RESULT_OK || s.length() == 0) {
				return;
			}
			((TextView) findViewById(INPUTID[5])).setText(s);
			break;
		// Any other result of the dialog, such as backing out, does nothing.
		case 99:
			long b = new DBMindNow(this).getFirstUnfinished();
			Intent i = new Intent(this, ActMindNow.class);
			if (resultCode == R.string.mindnow_buttonchange) {
				i.putExtra("Set the date", b);
				startActivity(i);
				finish();
			} else if (resultCode == R.string.mindnow_buttondelete) {
				new DBMindNow(this).deleteUnfinished(b);
				Toast.makeText(this, R.string.mindnow_msgdeleted, Toast.LENGTH_LONG).show();
			} else if (resultCode == R.string.mindnow_buttonaddnew) {
				startActivity(i);
			}
			break;
		// The fragment uses this request code when it opens ActMindNow.
		case BACKFROMACTMINDNOW:
			if (resultCode == Activity.RESULT_OK) {
				// Only a successful return adds the time spent away and reloads the day, so the
				// pager shows edited entries.
				absentTime += System.currentTimeMillis() - absentBegin;
				mindNow = new DBMindNow(this).getAll(Lib.dateAt(theDate, 0),
						Lib.dateAt(theDate, 0) + 86400000L - 1);
				mVPMindNow.getAdapter().notifyDataSetChanged();
			}
			// The fragment that asked refreshes its page.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	private void showMsg(String s) {
		showMsg(-1, -1, s);

	}

	private void showMsg(int resId) {
		showMsg(-1, -1, getString(resId));
	}

	private void showMsg(int[] pos, String s) {
		showMsg(pos[0], pos[1], s);
	}

	private void showMsg(int[] pos, int resId) {
		showMsg(pos[0], pos[1], getString(resId));
	}

	private void showMsg(int x, int y, int resId) {
		showMsg(x, y, getString(resId));
	}

	/**
	 * Negative coordinates give a normal toast; non-negative ones make the text red and anchor the
	 * toast at that screen point.
	 */
	private void showMsg(int x, int y, String s) {
		Toast te = Toast.makeText(ActBlessings.this, s, Toast.LENGTH_SHORT);
		if (x >= 0 && y >= 0) {
			View v = te.getView();
			((TextView) v.findViewById(android.R.id.message))
					.setTextColor(Color.RED);
			te.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		}
		te.show();
	}

	/**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment
	 * representing an object in the collection.
	 */
	public class FSPAMindNow extends FragmentStatePagerAdapter {

		public FSPAMindNow(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Each page gets only its position; the fragment reads its data from the static
			// mindNow list.
			Fragment fragment = new MindNowFragment();
			Bundle args = new Bundle();
			// Our object is just an integer :-P
			args.putInt(MindNowFragment.ARG_OBJECT, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Depends on mindNow being loaded before the adapter is attached to the pager.
			return mindNow.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "OBJECT " + (position + 2001);
		}

		/**
		 * Linear search for an entry whose date equals theDate2 exactly.
		 */
		public int getIndex(long theDate2) {
			for (int i = 0; i < mindNow.size(); i++) {
				if (theDate2 == mindNow.get(i).getDate()) {
					return i;
				}
			}
			return 0;
		}
	}

	/**
	 * Instances of this class are fragments representing a single object in our
	 * collection.
	 */
	public static class MindNowFragment extends Fragment {
		/**
		 * The fragment class is static, so it shares data with the activity only through the
		 * static fields and actBlessings.
		 */
		public static final String ARG_OBJECT = "object";

		public static int lastWidth = 0;
		public View rootView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.lay_blessings_frag_mindnow,
					container, false);
			((ImageView) rootView.findViewById(R.id.blessing_mindnownext))
					.setOnClickListener(new ImageClicked());
			((ImageView) rootView.findViewById(R.id.blessing_mindnowprevious))
					.setOnClickListener(new ImageClicked());

			Bundle args = getArguments();
			int obj = args.getInt(ARG_OBJECT);
			// The first page hides the previous arrow and the last page hides the next arrow; with
			// one entry both are hidden.
			if (obj <= 0) {
				((ImageView) rootView.findViewById(R.id.blessing_mindnowprevious))
						.setVisibility(View.GONE);
			} else {
				((ImageView) rootView.findViewById(R.id.blessing_mindnowprevious))
						.setVisibility(View.VISIBLE);
				((ImageView) rootView.findViewById(R.id.blessing_mindnowprevious))
						.setOnClickListener(new ImageClicked());
			}
			if (obj >= mindNow.size() - 1) {
				((ImageView) rootView.findViewById(R.id.blessing_mindnownext))
						.setVisibility(View.GONE);
			} else {
				((ImageView) rootView.findViewById(R.id.blessing_mindnownext))
						.setVisibility(View.VISIBLE);
				((ImageView) rootView.findViewById(R.id.blessing_mindnownext))
						.setOnClickListener(new ImageClicked());
			}
			DBMindNow.ClsDateFullTxtPts obj1 = mindNow.get(obj);
			TextView tv = (TextView) rootView.findViewById(R.id.blessing_time);
			// Entries below the rounded day average are shown in red; for example mood 58 against
			// average 65 gives a red "(5.8)".
			int avgPts = (int) (new DBMindNow(actBlessings).getAvgPts(theDate) + 0.5);
			String s = obj1.getLocalHHMM()
					+ (obj1.getMood() < avgPts ? "<font color = red>" : "")
					+ String.format(" (%.1f) ", obj1.getMood() / 10f)
					+ (obj1.getMood() < avgPts ? "</font>" : "")
					+ Lib.getMinSec(obj1.getLifeTime());
			tv.setText(Html.fromHtml(s));
			tv = (TextView) rootView.findViewById(R.id.blessing_blessing);
			tv.setText(obj1.getFullText());
			tv.setOnLongClickListener(new TextViewLongClicked());
			return rootView;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Reloads the day whatever the result code, then refreshes only this page's text from
			// its stored position.
			mindNow = new DBMindNow(getContext()).getAll(Lib.dateAt(theDate, 0),
					Lib.dateAt(theDate, 0) + 86400000L - 1);
			Bundle args = getArguments();
			int obj = args.getInt(ARG_OBJECT);
			DBMindNow.ClsDateFullTxtPts obj1 = mindNow.get(obj);
			TextView tv = (TextView) rootView.findViewById(R.id.blessing_blessing);
			tv.setText(obj1.getFullText());
			super.onActivityResult(requestCode, resultCode, data);
		}

		private class ImageClicked implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				lastActive = System.currentTimeMillis();
				// Moves the shared pager by one page from its current item.
				int obj = mVPMindNow.getCurrentItem();
				switch (v.getId()) {
				case R.id.blessing_mindnowprevious:
					mVPMindNow.setCurrentItem(obj - 1);
					UEHTraceIt.add2EternalLog(">>>>>>>>" + (obj - 1));
					break;
				case R.id.blessing_mindnownext:
					mVPMindNow.setCurrentItem(obj + 1);
					UEHTraceIt.add2EternalLog(">>>>>>>>" + (obj + 1));
					break;
				}
			}
		}

		private class TextViewLongClicked implements View.OnLongClickListener {

			@Override
			public boolean onLongClick(View v) {
				lastActive = System.currentTimeMillis();
				// Uses the pager's current item, which is the page being long-clicked while it is
				// visible.
				DBMindNow.ClsDateFullTxtPts classMindNow = mindNow
						.get(mVPMindNow.getCurrentItem());
				Intent i = new Intent(getContext(), ActMindNow.class);
				i.putExtra("Set the date", classMindNow.getDate());
				// Start of the time away, which onActivityResult adds to absentTime on a
				// successful return.
				absentBegin = System.currentTimeMillis();
				startActivityForResult(i, BACKFROMACTMINDNOW);
				isMindNowOpen = true;
				return true;
			}
		}
	}

}
