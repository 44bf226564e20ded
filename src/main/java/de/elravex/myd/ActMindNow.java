/*
 * Runs a timed form for one mood entry with seven text fields and a 0–100 style seek bar, either
 * creating a new database row or showing and editing the row given by the SET_DATE extra. onCreate
 * may cancel at once, then initActivity fills the fields from the database, from the current
 * location or from explanatory texts. Clicks on a field open ActSelectItem and long clicks open
 * ActMessage, and onActivityResult writes their answers back into the fields. A Watch4Updates
 * timer shows a countdown on the OK button and finishes the activity after WAITTIME without
 * activity. checkOkay validates and stores the entry, and onStop hands pending changes to
 * ISrvDBUpdate and the Scheduler.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActMindNow extends Activity implements Constants {
	public static final String SET_DATE = "Set the date";
	/**
	 * Field order matters: index i matches sExplain[i], sPrefix[i], sPostfix[i], sDefault[i],
	 * DBMindNow.COLUMNS[i] and the request codes of long clicks; index 1 is the location field.
	 */
	private static int[] TEXTVIEWIDS = { R.id.mindnow_withwhom, R.id.mindnow_where, R.id.mindnow_what, R.id.mindnow_how, R.id.mindnow_why, R.id.mindnow_whoiam,
			R.id.mindnow_motto, };

	/**
	 * Smiley i sets the seek bar to i * 10, so the seven images map to 0 through 60.
	 */
	private static int[] SMILIES = { R.id.mindnow_smile1, R.id.mindnow_smile2, R.id.mindnow_smile3, R.id.mindnow_smile4, R.id.mindnow_smile5,
			R.id.mindnow_smile6, R.id.mindnow_smile7, };

	/**
	 * Resource string arrays loaded in initActivity, read by the field index, so each must hold at
	 * least TEXTVIEWIDS.length entries.
	 */
	private String[] sEntriesPrefix = null;
	private String[] sEntriesPostfix = null;
	private String[] sExplain = null;
	private String[] sPrefix = null;
	private String[] sPostfix = null;
	private String[] sDefault = null;

	/**
	 * -1 means a new entry; any other value is the key of an existing database row.
	 */
	private long theDate = -1;
	private boolean changesInDB = false;
	private long lastLifeTime = 0;
	/**
	 * -1 until the user rates the mood; checkOkay refuses to save while it is negative.
	 */
	private int moods = -1;

	private String[] sEntries = null;

	private InterstitialAd mInterstitialAd = null;

	/** Nach 2 Minuten ohne Aktivitaet wird die Activity beendet. */
	private static long WAITTIME = 2 * 60 * 1000;
	/**
	 * Countdown length for this entry: WAITTIME less the time already stored for an existing row.
	 */
	private long waitTime;
	/**
	 * Milliseconds left until enoughTime, refreshed by Watch4Updates; its difference to waitTime
	 * is the time saved with the entry.
	 */
	private long timeToDo = WAITTIME;
	private long lastActive = 0;

	/**
	 * Absolute end of the countdown; interstitials are shown on save only before this moment.
	 */
	private long enoughTime;

	private Timer watch4Updates = null;

	/**
	 * True while ActSelectItem or ActMessage is open, so onDestroy can close ActSelectItem.
	 */
	private boolean isSelectItemOpen = false;
	/**
	 * Passed to Scheduler.setAlarm in onStop; checkOkay switches it to PRM_FORCENEW after a save.
	 */
	private int schedulerParam = Scheduler.PRM_CHECKANDSET;

	/**
	 * Set in onCreate to the newest instance and returned by getInstance.
	 */
	public static ActMindNow actMindNow;

	/**
	 * Stellt die 7 Eintraege dar und gibt die Moeglichkeit, diese zu behalten
	 * oder zu veraendern. Bei laengerem Anklicken wird ein Untermenue angezeigt.
	 */
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");

		super.onCreate(savedInstanceState);

		UEHTraceIt.register(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		actMindNow = this;

		setContentView(R.layout.lay_mindnow);

		lastActive = System.currentTimeMillis();

		// Defaults to -1 when the extra is absent, which marks a new entry.
		theDate = getIntent().getLongExtra(ActMindNow.SET_DATE, -1);

		long now = System.currentTimeMillis();

		// neuer Eintrag zu nah an einem bestehenden
		if (!new DBMindNow(this).isDateInDB(theDate) && now - new DBMindNow(this).getNearestDate(now) < 10 * 60 * 1000) {
			Toast.makeText(this, R.string.mindnow_anothereventnear, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			ActMindNow.this.finish();
			return;
		}

		// Ads are set up only when isPaid returns false; mInterstitialAd stays null otherwise,
		// which later ad calls check.
		if (!isPaid()) {
			MobileAds.initialize(this, getString(R.string.app_admobkey));
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.app_admobkey_interstitial));

			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID").build();

			mInterstitialAd.loadAd(adRequest);
		}

		initActivity();
	}
	private ArrayList<String> locations = null;
	private double longitude = 0;
	private double latitude = 0;

	/**
	 * Reads location and resources, loads the row for theDate and wires all listeners; runs once
	 * from onCreate after the early-cancel check.
	 */
	private void initActivity() {
		GPSTracker gpsTracker = new GPSTracker(this);
		if (gpsTracker.canGetLocation()) {
			latitude = gpsTracker.getLatitude();
			longitude = gpsTracker.getLongitude();

			locations = new DBMindNow(this).getLocations(longitude, latitude);
		}

		// A planned event time that already lies in the past dismisses the pending alarm.
		long plannedNextEventTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(getString(R.string.pref_plannednexteventtime), 0);
		if (plannedNextEventTime < System.currentTimeMillis()) {
			new Scheduler(this).dismissAlarm(5);
		}

		// Example: WAITTIME 120000 ms and a stored lifetime of 30000 ms give a 90000 ms countdown
		// for an existing entry.
		if (theDate > 0) {
			waitTime = WAITTIME - new DBMindNow(this).getLifeTime(theDate);
		} else {
			waitTime = WAITTIME;
		}
		timeToDo = waitTime;
		enoughTime = System.currentTimeMillis() + waitTime;

		sEntriesPrefix = getResources().getStringArray(R.array.mindnow_entry);
		sEntriesPostfix = getResources().getStringArray(R.array.mindnow_exit);
		sExplain = getResources().getStringArray(R.array.mindnow_explain);
		sPrefix = getResources().getStringArray(R.array.mindnow_prefix);
		sPostfix = getResources().getStringArray(R.array.mindnow_postfix);
		sDefault = getResources().getStringArray(R.array.mindnow_default);

		DBMindNow dbMindNow = new DBMindNow(this);
		dbMindNow.open();
		// A null result means there is no such row, so the form falls back to defaults and theDate
		// becomes -1 even if an extra was passed.
		String[] sAllFields = dbMindNow.getAllFields(theDate);
		if (sAllFields == null) {// Default-Belegung
			theDate = -1;
		} else {
			lastLifeTime = dbMindNow.getLifeTime(theDate);

			TextView tvOfTheDay = (TextView) this.findViewById(R.id.mindnow_takeabreak);
			tvOfTheDay.setText(">>>>>>>>>> " + Lib.getDateTimeShort(theDate));
		}

		int evaDark = Color.parseColor(getResources().getString(R.color.evadark));
		int white = Color.parseColor(getResources().getString(R.color.white));
		int evaGreenish = Color.parseColor(getResources().getString(R.color.evagreenish));
		TextView textView;

		for (int i = 0; i < TEXTVIEWIDS.length; i++) {
			textView = (TextView) findViewById(TEXTVIEWIDS[i]);
			textView.setOnClickListener(new TextViewClicked());
			textView.setOnLongClickListener(new TextViewLongClicked());

			if (sAllFields == null) {// Default-Belegung
				// For a new entry the location field is prefilled with the first stored location
				// near the current position; other fields show their explanation on a dark
				// background, which checkOkay treats as empty.
				if (i == 1 && locations != null && locations.size() > 0) {
					textView.setText(locations.get(0));
				} else {
					textView.setText(sExplain[i]);
				}
				textView.setBackgroundColor(evaDark);
			} else {
				textView.setText(sAllFields[i]);
				textView.setBackgroundColor(white);
			}
		}

		// Smiley shortcuts get listeners only when this preference is on.
		boolean useSmilies = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_rasterkey), false);
		ImageView imageView;

		if (useSmilies) {
			for (int i = 0; i < SMILIES.length; i++) {
				imageView = (ImageView) findViewById(SMILIES[i]);
				imageView.setOnClickListener(new ImageClicked());
				imageView.setBackgroundColor(white);
			}
		}

		SeekBar seekBar = (SeekBar) findViewById(R.id.mindnow_seekbar);
		TextView cantBeChangedLater = (TextView) findViewById(R.id.mindnow_cantbechangedlater);

		// For an existing entry the stored mood is shown but no change listener is set, so moods
		// keeps the loaded value; the hint that the mood is fixed stays visible only here.
		if (theDate != -1) {// Spinnerwert aus DB lesen, keine Listener aktivieren
			moods = dbMindNow.getPoints(theDate);
			seekBar.setProgress(moods);
			seekBar.setBackgroundColor(evaGreenish);
		} else {
			seekBar.setBackgroundColor(white);
			seekBar.setOnSeekBarChangeListener(new SeekBarChanged());
			cantBeChangedLater.setVisibility(View.GONE);
		}

		TextView textViewCancel = (TextView) findViewById(R.id.mindnow_cancel);
		textViewCancel.setOnClickListener(new TextViewClicked());

		tvOk = (TextView) findViewById(R.id.mindnow_ok);
		tvOk.setOnClickListener(new TextViewClicked());
		tvOk.setOnLongClickListener(new TextViewLongClicked());
	}

	public static ActMindNow getInstance() {
		return actMindNow;
	}

	/**
	 * Returns true only when the companion package is installed and the stored code matches one of
	 * the last days; if the package is installed but the check fails, it opens that package and
	 * finishes this activity.
	 */
	private boolean isPaid() {
		final int NUMDAYS = 10;

		boolean paid = false;

		paid = isProInstalled();
		if (paid) {
			int checkCode = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.app_hellokey), 0);
			if (checkCode != 0) {
				// Whole days since the epoch, used as the basis of the code check.
				long today = System.currentTimeMillis() / 24 / 60 / 60 / 1000;
				int numdays = NUMDAYS;

				// Freischaltcode gegen die letzten Tage pruefen
				while (true) {
					// The code is compared with the hash of the day number as a string; the loop
					// tries today and then ten earlier days (numdays runs from 10 down to 0)
					// before giving up.
					if (checkCode == ("" + today).hashCode()) {
						return true;
					} else if (numdays-- <= 0) {
						callPro();
						finish();
						return false;
					}

					today--;
				}
			}

			callPro();
			finish();
			paid = false;
		}

		return paid;
	}

	/**
	 * A missing package throws NameNotFoundException, which leaves the result false.
	 */
	private boolean isProInstalled() {
		boolean installed = false;
		try {
			installed = getPackageManager().getPackageInfo("de.elravex.mydp", 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return installed;
	}

	private void callPro() {
		final Intent intent = new Intent();
		intent.setClassName("de.elravex.mydp", "de.elravex.mydp.ActMain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		lastActive = System.currentTimeMillis();

		// Result defaults to canceled; only a successful checkOkay replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		Intent serviceIntent = new Intent(this, ISrvDBUpdate.class);
		serviceIntent.putExtra("Set caller", "from ActMindNow");
		serviceIntent.putExtra("Set timer on", true);
		startService(serviceIntent);

		if (watch4Updates == null) {
			watch4Updates = new Timer();
			// One timer per instance, firing every 900 ms from now on; the null check stops a
			// second start, and onDestroy cancels it.
			watch4Updates.scheduleAtFixedRate(new Watch4Updates(), 0, 900);
		}

		super.onStart();
	}

	@Override
	protected void onResume() {
		lastActive = System.currentTimeMillis();

		super.onResume();
	}

	@Override
	protected void onPause() {
		lastActive = System.currentTimeMillis();

		super.onPause();
	}

	@Override
	protected void onStop() {
		Intent intent = new Intent(this, ISrvDBUpdate.class);

		// The explicit flag is added only when this screen wrote to the database.
		if (changesInDB) {
			intent.putExtra("Set explicit", true);
		}

		intent.putExtra("Set caller", "from ActMindNow");
		startService(intent);

		// Uses PRM_CHECKANDSET unless an entry was saved, in which case PRM_FORCENEW is passed.
		new Scheduler(this).setAlarm(schedulerParam);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (watch4Updates != null) {
			watch4Updates.cancel();
			watch4Updates = null;
		}

		// ActSelectItem is reached through its static instance, so a still open selection screen
		// closes together with this one.
		if (isSelectItemOpen) {
			ActSelectItem.getInstance().finish();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		lastActive = System.currentTimeMillis();
		isSelectItemOpen = false;

		TextView tvSelectedLine;
		String result;

		// Codes 0 to 7 come from long clicks, where the code is the field index and the answer
		// replaces that value in all rows of the column; 107 comes from a plain click and only
		// updates the view.
		switch (requestCode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (resultCode == RESULT_OK) {
				result = data.getStringExtra("ResultString");

				tvSelectedLine = (TextView) findViewById(TEXTVIEWIDS[requestCode]);

				DBMindNow dbMindNow = new DBMindNow(this);
				dbMindNow.changeEntry(DBMindNow.COLUMNS[requestCode], tvSelectedLine.getText().toString(), result);
				changesInDB = true;

				tvSelectedLine.setText(result);
				tvSelectedLine.setBackgroundColor(Color.WHITE);
			}

			break;
		// The field index travels back in the result extras instead of the request code.
		case 107:
			if (resultCode == RESULT_OK) {
				int column = data.getIntExtra("Get ColumnID", -1);
				result = data.getStringExtra("Get Result");

				tvSelectedLine = (TextView) findViewById(TEXTVIEWIDS[column]);
				tvSelectedLine.setText(result);
				tvSelectedLine.setBackgroundColor(Color.WHITE);
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Linear search returning the position of resID in resSet, or -1 if it is absent.
	 */
	private int getIndex(final int[] resSet, final int resID) {
		for (int i = 0; i < resSet.length; i++) {
			if (resSet[i] == resID) {
				return i;
			}
		}

		return -1;
	}

	private void showMsg(final int resID) {
		showMsg(-1, -1, getString(resID));
	}

	private void showMsg(final String msg) {
		showMsg(-1, -1, msg);
	}

	private void showMsg(final int[] xy, final int resID) {
		showMsg(xy[0], xy[1], resID);
	}

	private void showMsg(final int[] xy, final String msg) {
		showMsg(xy[0], xy[1], msg);
	}

	private void showMsg(final int x, final int y, final int resID) {
		showMsg(x, y, getString(resID));
	}

	/**
	 * A toast is placed at the given screen point in red only when both coordinates are
	 * non-negative; the overloads pass -1 to get the default position.
	 */
	private void showMsg(final int x, final int y, final String msg) {
		final Toast show = Toast.makeText(ActMindNow.this, msg, Toast.LENGTH_SHORT);
		if (x >= 0 && y >= 0) {
			TextView textView = (TextView) show.getView().findViewById(android.R.id.message);
			textView.setTextColor(Color.RED);
			show.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		}
		show.show();
	}

	/**
	 * With changeAll false every field must differ from its explanation and a mood must be set;
	 * with changeAll true unfilled fields are stored as empty strings and putSpecial is used for
	 * new rows.
	 */
	private void checkOkay(final boolean changeAll) {
		TextView textView;
		boolean okay = true;

		if (changeAll == false) {
			for (int i = 0; i < TEXTVIEWIDS.length; i++) {
				textView = (TextView) findViewById(TEXTVIEWIDS[i]);

				// Only the first unfilled field gets a toast at its screen position; later ones
				// just keep okay false.
				if (sExplain[i].equals(textView.getText().toString())) {
					// nur den ersten fehlenden Eintrag melden
					if (okay) {
						int[] xy = new int[2];
						textView.getLocationOnScreen(xy);
						String stringToast = getString(R.string.mindnow_missingentry) + " ";
						stringToast += sExplain[i];
						showMsg(xy, stringToast);
					}

					okay = false;
				}

			}
		}

		// Example: waitTime 120000 ms and timeToDo 90000 ms store 30000 ms as the time spent on
		// the entry.
		if (okay == true || changeAll) {
			if (moods >= 0) {
				sEntries = new String[TEXTVIEWIDS.length];

				for (int i = 0; i < TEXTVIEWIDS.length; i++) {
					textView = (TextView) findViewById(TEXTVIEWIDS[i]);

					if (changeAll && sExplain[i].equals(textView.getText().toString())) {
						sEntries[i] = "";
					} else {
						sEntries[i] = textView.getText().toString();
					}
				}

				// New entries are inserted with the current location; existing ones are updated
				// without it.
				if (theDate == -1) {
					if (changeAll) {
						new DBMindNow(this).putSpecial(waitTime - timeToDo, sEntries, moods, longitude, latitude);
					} else {
						new DBMindNow(this).put(waitTime - timeToDo, sEntries, moods, longitude, latitude);
					}
				} else {
					new DBMindNow(this).update(theDate, waitTime - timeToDo, sEntries, moods);
				}

				// Marks the save so onStop forces a new alarm and asks the service for an explicit
				// update.
				schedulerParam = Scheduler.PRM_FORCENEW;
				changesInDB = true;
			} else {
				SeekBar seekBar = (SeekBar) findViewById(R.id.mindnow_seekbar);
				int[] xy = new int[2];
				okay = false;

				seekBar.getLocationOnScreen(xy);
				showMsg(xy, R.string.mindnow_rateyourmood);
			}
		}

		if (okay) {
			setResult(RESULT_OK);

			// The interstitial is shown only for unpaid use, before enoughTime has passed and once
			// the ad has loaded.
			if (!isPaid() && enoughTime - System.currentTimeMillis() > 0 && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}

			new Scheduler(this).dismissAlarm(Scheduler.PRM_NO_NEW_ALARM);
			finish();
		}
	}

	/**
	 * Handles plain clicks on cancel, OK and the seven fields; a field click opens ActSelectItem
	 * with request code 107.
	 */
	private class TextViewClicked implements View.OnClickListener {
		private ActMindNow mindNow;

		public TextViewClicked() {
			this.mindNow = ActMindNow.this;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			TextView textView;

			// Field ids are not fixed cases, so they reach the default branch and are found
			// through getIndex.
			switch (v.getId()) {
			case R.id.mindnow_cancel:
				mindNow.finish();

				if (mindNow.mInterstitialAd != null && mindNow.mInterstitialAd.isLoaded()) {
					mindNow.mInterstitialAd.show();
				}
				mindNow.finish();

				break;
			case R.id.mindnow_ok:
				checkOkay(false);
				break;

			default:
				mindNow.lastActive = System.currentTimeMillis();
				int index = getIndex(TEXTVIEWIDS, v.getId());

				if (index >= 0) {
					intent = new Intent(mindNow, ActSelectItem.class);
					intent.putExtra("Set ColumnID", index);
					intent.putExtra("Set Prefix", mindNow.sPrefix[index]);
					intent.putExtra("Set POSTFIX", mindNow.sPostfix[index]);

					textView = (TextView) findViewById(v.getId());
					String currentValue = textView.getText().toString();
					intent.putExtra("Set CurrentValue", currentValue);

					// Stored locations are offered only for the location field and only once it
					// holds a real value.
					if (index == 1 && locations != null && locations.size() > 0 && !currentValue.equals(sExplain[1])) {
						intent.putStringArrayListExtra("Set locations", locations);
					}

					isSelectItemOpen = true;

					startActivityForResult(intent, 107);
				}

				break;
			}
		}
	}

	/**
	 * A long press on OK saves even with unfilled fields; on a filled field it opens ActMessage to
	 * rename that value in every row, using the field index as request code.
	 */
	private class TextViewLongClicked implements View.OnLongClickListener {
		private ActMindNow mindNow;

		public TextViewLongClicked() {
			this.mindNow = ActMindNow.this;
		}

		@Override
		public boolean onLongClick(View v) {
			boolean longClick = true;
			Intent intent;
			int index;
			TextView textView;
			String currentValue;

			switch (v.getId()) {
			case R.id.mindnow_ok:
				checkOkay(true);
				break;

			default:
				index = getIndex(TEXTVIEWIDS, v.getId());

				textView = (TextView) findViewById(v.getId());
				currentValue = textView.getText().toString();

				// Returning false leaves a long press on an unfilled field unconsumed.
				if (index < 0 || sExplain[index].equals(currentValue)) {
					longClick = false;
					break;
				}

				intent = new Intent(mindNow, ActMessage.class);

				int countSameWords = new DBMindNow(mindNow).getCount(DBMindNow.COLUMNS[index], currentValue);
				String sCount = "" + countSameWords + " " + getString(R.string.selectitem_indb) + " " + currentValue;

				intent.putExtra("Set Headline", sCount);
				intent.putExtra("MessagePrefix", getString(R.string.message_changestring));
				intent.putExtra("MessagePostfix", "" + countSameWords + " " + getString(R.string.selectitem_changeall));
				intent.putExtra("MessageOnly", false);
				intent.putExtra("MessageEntry", currentValue);

				isSelectItemOpen = true;

				// The count of rows holding the same value is shown in the headline and message
				// before the change is confirmed.
				startActivityForResult(intent, index);

				break;
			}

			return longClick;
		}
	}

	/**
	 * Maps the clicked smiley to its position and moves the seek bar there.
	 */
	private class ImageClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int x = getIndex(SMILIES, v.getId());

			SeekBar seekBar = (SeekBar) findViewById(R.id.mindnow_seekbar);
			// Example: the third smiley (index 2) sets progress 20; moods changes only if
			// SeekBarChanged is registered, which is the case for new entries.
			seekBar.setProgress(x * 10);

			lastActive = System.currentTimeMillis();
		}
	}

	/**
	 * Registered only for new entries; every move stores the progress in moods and counts as
	 * activity.
	 */
	private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			moods = progress;

			lastActive = System.currentTimeMillis();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private TextView tvOk;

	/**
	 * Runs on the timer thread, so view changes go through runOnUiThread while timeToDo and the
	 * idle check are handled here.
	 */
	private class Watch4Updates extends TimerTask {

		@Override
		public void run() {
			// The old value decides, so the view is refreshed once more after the countdown runs
			// out and switches the button back to the OK text.
			boolean updateView = timeToDo >= 0;
			long now = System.currentTimeMillis();

			timeToDo = enoughTime - now;

			if (updateView) {
				runOnUiThread(new UpdateViewRunnable());
			}

			// Finishes after more than WAITTIME (120000 ms) without activity; lastActive is
			// refreshed by lifecycle calls, clicks and seek bar moves.
			if (lastActive > 0 && lastActive + WAITTIME < now) {// laenger als WAITTIME keine Aktivitaet
				UEHTraceIt.add2EternalLog("Aborted after 2 Minutes of inInvisibilty");

				ActMindNow.this.finish();
			}
		}

		class UpdateViewRunnable implements Runnable {

			@Override
			public void run() {
				// Example: 95000 ms left gives min 1 and sec 95 - 60 = 35, shown as "1:35".
				if (timeToDo > 0) {
					int min = (int)(timeToDo / 60 / 1000);
					int sec = (int)(timeToDo / 1000 - (long)min * 60);
					tvOk.setText(String.format("%d:%02d", min, sec));
				} else {
					tvOk.setText(R.string.app_ok);
				}

				// The button turns yellow after 100000 ms without activity and red after 110000
				// ms, shortly before the timer finishes the activity.
				if (System.currentTimeMillis() - lastActive > WAITTIME - 20000) {
					tvOk.setTextColor(Color.YELLOW);
				}

				if (System.currentTimeMillis() - lastActive > WAITTIME - 10000) {
					tvOk.setTextColor(Color.RED);
				}
			}
		}
	}
}
