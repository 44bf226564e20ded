/*
 * Shows the app's main screen: one of three chart views sits in a placeholder layout, and button
 * taps, touches and returned results are routed to it. Shared fields hold the current view and its
 * index, the selected category, the day range shown by ViewDays and the start of the category
 * animation. startAFreshView builds a view and its touch listener, and refreshView reloads that
 * view's data from DBMindNow. Sub-activities are started with request codes that onActivityResult
 * maps back to actions. A receiver registered in onStart and unregistered in onStop refreshes the
 * screen when a service broadcasts changes; ads are hidden when isPaid succeeds.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.elravex.myd.DBMindNow.ClsItemAvgPtsCnt;
import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ActMain extends Activity implements Constants {
	/**
	 * Intent extra keys read by ReceiveUpdates: a GET_MESSAGE equal to COMMAND means GET_NUMBER
	 * carries a command number, and any other non-empty message is shown as a toast.
	 */
	public static final String COMMAND = "de.elravex.ActMain.Command";
	public static final String GET_MESSAGE = "Get message";
	public static final String GET_NUMBER = "Get number";
	
	/**
	 * String resource ids reused as command numbers in the receiver's switch, so senders must put
	 * these same ids under GET_NUMBER.
	 */
	public static final int DATA_CHANGED = R.string.main_datachanged;
	public static final int TIMER_CHANGED = R.string.main_timerchanged;
	
	private AdView mAdView;
	
	
	/**
	 * Button icon per view index; its length of 3 bounds viewIndex and must match the cases in
	 * startAFreshView.
	 */
	private static int[] VIEWIMAGE = {
		R.drawable.ic_pyramid,
		R.drawable.ic_graph,
		R.drawable.ic_category
	};
	private int viewIndex = 0;
	private ViewBase vBase = null;
	private String[] vAutoDilts;
	private String[] vCategories;
	private int vCategoryIndex = 0;
	
	/**
	 * Index into daysRangeList, whose entries run days, weeks, months, years as far as the data
	 * span allows; daysFirstDay and daysLastDay are the shown range bounds in milliseconds.
	 */
	private int daysRangeIndex;
	private ArrayList<String> daysRangeList;
	private long daysFirstDay, daysLastDay;
	
	/**
	 * True shows all days in ViewAutoDilts, false only the last 7; toggled by the view-change
	 * button and reset to true whenever that view is rebuilt.
	 */
	private boolean autoDiltsRangeSwitch = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * log for AIDE IDE error dialogs to file
         */
        ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lay_main);
		
		// When this activity is not the task root and was started as a launcher main intent, it
		// finishes at once, so a launcher tap does not stack a second main screen; the event is
		// logged with its categories.
		if(!isTaskRoot()) {
			Intent intent = this.getIntent();
			String add = "";
			if(intent.getCategories() != null) {
				for(String s :intent.getCategories()) add += " / " + s;
			}
			UEHTraceIt.add2EternalLog("Main is already running. "+intent.getAction()+" cat: "+add);					
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
			     Intent.ACTION_MAIN.equals(intent.getAction())) {
				finish();
				return;
			}
		}
		/** check database first unfinished item
		 * 
		 */
		long lastFinished = new DBMindNow(this).getFirstUnfinished();
		// Prompts only for an unfinished entry, meaning a positive timestamp that is more than 300
		// ms in the past.
		if(lastFinished > 0 && lastFinished < System.currentTimeMillis() - 300) {
			doCheckUnfinished(lastFinished);					
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The preference, true by default, picks the short labels with SPECCOLS or the long labels
		// with COLUMNS; the two arrays are paired by index through vCategoryIndex.
		if(pref.getBoolean(getString(R.string.pref_whoandwherekey), true)) {
			vAutoDilts = getResources().getStringArray(R.array.autodilts);
			vCategories = DBMindNow.SPECCOLS.clone();
		}else{
			vAutoDilts = getResources().getStringArray(R.array.autodiltslong);
			vCategories = DBMindNow.COLUMNS.clone();
		}
		UEHTraceIt.register(this);
		Scheduler s =new Scheduler(this);
		s.setAlarm(Scheduler.PRM_CHECKANDSET);
		// An empty database opens ActHello on top; the receiver finishes it when DATA_CHANGED
		// arrives.
		if(new DBMindNow(this).isEmpty()) startActivity(new Intent(this, ActHello.class));
		
		// Saved view and category indexes fall back to 0 when out of range, for example when the
		// category count changed with the preference.
		viewIndex = pref.getInt(getString(R.string.pref_currentview), 0);
		if(viewIndex < 0 || viewIndex >=VIEWIMAGE.length) viewIndex = 0;
		vCategoryIndex = pref.getInt(getString(R.string.pref_currentcategory), 0);
		if(vCategoryIndex < 0 || vCategoryIndex >= vCategories.length) vCategoryIndex = 0;
		
		startAFreshView(viewIndex);
		
		int[] imgButtons = { 
			R.id.main_logo,
			R.id.main_mindnow,
			R.id.main_blessings,
			R.id.main_preferences,
			R.id.main_viewchange
		};
		// Each button gets its own listener instances, so ImageClicked's tap counter and timer are
		// kept per button.
		for(int i : imgButtons) {
			ImageView img = (ImageView) findViewById(i);
			img.setOnClickListener(new ImageClicked());
			img.setOnLongClickListener(new ImageLongClicked());
		}
		
	}
	
	/**
	 * Builds an ActMessage prompt about the unfinished entry; the pressed button's string id
	 * returns as the result code under request 99.
	 */
	private void doCheckUnfinished(long lastFinished) {
		long firstUnfinished = new DBMindNow(this).getNearestDate(lastFinished, true);
		String question = Lib.getDateTime(lastFinished) + " ("+getString(R.string.mindnow_unfinisheditem)+")";
		boolean secondOccasion = false;
		// Entries less than an hour apart, e.g. 40 minutes = 2,400,000 ms < 3,600,000, list both
		// dates and offer change and delete; otherwise only change is offered. Add-new is offered
		// in both cases.
		if(Math.abs(lastFinished - firstUnfinished) < 1000 * 60 * 60) {
			question = Lib.getDateTime(firstUnfinished) + " ("+getString(R.string.mindnow_lastitem)+")" + "\n" + question;
			secondOccasion = true;
		}
		Intent intent = new Intent(this, ActMessage.class);
		intent.putExtra("Set Headline", getString(R.string.mindnow_hasunfinisheddata));
		intent.putExtra("MessagePrefix", question);
		if(secondOccasion) {
			intent.putExtra("MessagePostfix", getString(R.string.mindnow_changedeleteornew));
			intent.putExtra("Set button 0", R.string.mindnow_buttonchange);
			intent.putExtra("Set button 1", R.string.mindnow_buttondelete);
			}else{
				intent.putExtra("MessagePostfix", getString(R.string.mindnow_changeornew));
				intent.putExtra("Set button 1", R.string.mindnow_buttonchange);
			}
			intent.putExtra("MessageOnly", true);
			intent.putExtra("Set button 2", R.string.mindnow_buttonaddnew);	
			startActivityForResult(intent, 99);
	}
	/**
	 * check if pro version is installed and its key is valid
	 */
	private boolean isPaid() {
		// Pro Version installed?
		if(isProInstalled()) {
			// The stored key must equal the hashCode of today's day-number string or that of one
			// of the 10 days before, 11 days in all; a day number of 19000 is compared as the hash
			// of "19000". A zero key or no match starts the other package's activity and finishes
			// this one.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			int ppn_key = pref.getInt(getString(R.string.app_hellokey), 0);
			if(ppn_key == 0) {
				callPro();
				finish();
			}
			// Integer division by the milliseconds in a day gives whole days since the epoch in
			// UTC.
			long daynumber=System.currentTimeMillis()/24/60/60/1000;
			for(int i=10; i>=0; i--) {
				// key must match one of the last days
				if(ppn_key==(daynumber+"").hashCode()) return true;
				daynumber--;
			}
			callPro();
			finish();
		}
		return false;
	}
	
	/**
	 * Returns true only when the package manager finds the named package; NameNotFoundException
	 * leaves it false.
	 */
	private boolean isProInstalled() {
		boolean app_installed = false;
		try {
			android.content.pm.PackageInfo info = getPackageManager().getPackageInfo("de.elravex.mydp", 0);
			if( info != null ) {
				app_installed = true;
			}
		}
		catch( PackageManager.NameNotFoundException e ) {
		}
		return app_installed;
	}
	
	private void callPro() {
		Intent intent = new Intent();
		intent.setClassName("de.elravex.mydp", "de.elravex.mydp.ActMain");
		// FLAG_ACTIVITY_NEW_TASK starts the other package's main activity in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

 	@Override
   protected void onStart() {
       super.onStart();
       mAdView = (AdView) findViewById(R.id.main_adview);
       // When paid the ad view is removed from layout; otherwise ads are initialised with the key
       // from resources and a request is loaded.
       if(isPaid()) {
           mAdView.setVisibility(View.GONE);
       } else {
            MobileAds.initialize(this, getString(R.string.app_admobkey));
			AdRequest adRequest = new AdRequest.Builder()
	            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID")
	            .build();
  			mAdView.loadAd(adRequest);
       }
       
       // Registered here and unregistered in onStop, so broadcasts only arrive while the screen is
       // visible; the blessings button is hidden while the database is empty.
       registerReceiver(receiveUpdates, new IntentFilter(getString(R.string.isrvdbupdate)));
       ImageView imgBlessings = (ImageView) findViewById(R.id.main_blessings);
       imgBlessings.setVisibility((new DBMindNow(this).isEmpty()) ? View.GONE : View.VISIBLE);
       refreshView();
   }
   
   @Override
   protected void onStop() {
       unregisterReceiver(receiveUpdates);
       super.onStop();
   }
   
	@Override
	protected void onPause() {
		// onPause starts the update service without the timer extra, while onResume passes "Set
		// timer on" as true.
		Intent intent = new Intent(this, ISrvDBUpdate.class);
		intent.putExtra("Set caller", "from ActMain");
		startService(intent);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Intent intent = new Intent(this, ISrvDBUpdate.class);
		intent.putExtra("Set timer on", true);
		intent.putExtra("Set caller", "from ActMain");
		startService(intent);
		refreshView();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Read before the switch because case 99 needs the unfinished timestamp; the ActMindNow
		// intent is shared by its change and add-new branches.
		long lastFinished = new DBMindNow(this).getFirstUnfinished();
		Intent intent = new Intent(this, ActMindNow.class);
		switch(requestCode) {
		case 51:
			if(resultCode == RESULT_OK) {
				refreshView();
			}
		break;
		case 31:
			// These result codes are string resource ids of the ActMessage buttons set in
			// showStatus; they postpone the alarm by 60 or 120.
			if(resultCode==R.string.main_plus1hour) {
				new Scheduler(this).dismissAlarm(60);	
			}else if(resultCode==R.string.main_plus2hours) {
				new Scheduler(this).dismissAlarm(120);	
			}
		break;
		case 8:
			if(resultCode==RESULT_OK) {
				// The selected index comes from ActSelectItem, with -1 when absent; resetting
				// categoryAnimationStartDay makes refreshView replay the animation for the new
				// category.
				int index = data.getIntExtra("Get Index", -1);
				if(index >= 0) {
					UEHTraceIt.add2EternalLog(">>>");
					vCategoryIndex = index;
					PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putInt(getString(R.string.pref_currentcategory), vCategoryIndex).apply();
					categoryAnimationStartDay = 0;
					refreshView();
				}
			}
		break;
		case 99:
			if(resultCode==R.string.mindnow_buttonchange) {
				intent.putExtra("Set the date", lastFinished);
				startActivity(intent);
			}else if(resultCode==R.string.mindnow_buttondelete) {
				new DBMindNow(this).deleteUnfinished(lastFinished);
				Toast.makeText(this, R.string.mindnow_msgdeleted, Toast.LENGTH_LONG).show();
				refreshView();
			}else if(resultCode==R.string.mindnow_buttonaddnew) {
				startActivity(intent);
			}
		break;
		case 50:
			if(resultCode == RESULT_OK) {
				refreshView();
			}
		break;
		default:
			// Any request code not issued by this class throws.
			throw new RuntimeException("undefined returncode: "+requestCode);
		}
	}
	/**
	 * sets dates depending if ViewDays is show
	 */
	private void setFirstLastDay(float dx) {
		// a = -signum(dx): a rightward swipe (positive dx) gives -1 and an earlier range, leftward
		// gives +1, and dx 0 keeps the position and only re-clamps after a range type change. min
		// and max come from the first and last database dates.
		int a = -(int)Math.signum(dx);
		long min = Lib.dateAt(new DBMindNow(this).getFirstDate(), 0);
		long max = Lib.dateAt(new DBMindNow(this).getLastDate(), -1);
		switch(daysRangeIndex) {
		case 0: // Days
			// Days: one day before or after daysLastDay, clamped to the data, and the range is
			// that single day.
			daysFirstDay = Lib.dateAt((daysLastDay + a * 24 * 60* 60 * 1000), 0);
			if(daysFirstDay > max) daysFirstDay = Lib.dateAt(max, 0);
			if(daysFirstDay < min) daysFirstDay = min;
			daysLastDay = Lib.dateAt(daysFirstDay, -1);
		break;
		case 1: // Weeks
			// Weeks: the 7-day window ending at daysLastDay moves by a weeks and is clamped so it
			// ends no later than max and starts no earlier than min.
			daysFirstDay = Lib.dateAt((daysLastDay - 6 * 24*60*60*1000) + a * 7 * 24*60*60*1000, 0);
			if(daysFirstDay + 6 * 24*60*60*1000 > max) daysFirstDay = Lib.dateAt(Lib.dateAt(max, 0) - 6 * 24*60*60*1000, 0);
			if(daysFirstDay < min) daysFirstDay = min;
			daysLastDay = Lib.dateAt(daysFirstDay+  6 * 24*60*60*1000, -1);
		break;
		case 2: // Months
			UEHTraceIt.add2EternalLog("\n"+Lib.getDateTime(daysFirstDay)+" "+Lib.getDateTime(daysLastDay)
				+"\n"+Lib.getDateTime(Lib.monthAt(daysFirstDay))+" "+Lib.getDateTime(Lib.monthAt(daysLastDay)));
			// Months: forward adds 33 days to the start, which from a month's first day lands in
			// the next month. Backward steps 27 days only when the range lies within one month;
			// otherwise it snaps to the month of daysFirstDay.
			if(a == 1) {
				daysFirstDay = Lib.monthAt(daysFirstDay+33L*24*60*60*1000);
			}else{
				if(a == -1 && Lib.monthAt(daysFirstDay) == Lib.monthAt(daysLastDay)) {
					daysFirstDay = Lib.monthAt(daysFirstDay-27L*24*60*60*1000);
				}else{
					daysFirstDay = Lib.monthAt(daysFirstDay);
				}
			}
			if(daysFirstDay > max) daysFirstDay = Lib.monthAt(max);
			if(daysFirstDay < min) daysFirstDay = Lib.monthAt(min);
			// The end is the next month's start minus 1 ms.
			daysLastDay = Lib.monthAt(daysFirstDay+33L*24*60*60*1000) -1;
			UEHTraceIt.add2EternalLog("\n"+Lib.getDateTime(daysFirstDay)+" "+Lib.getDateTime(daysLastDay));
		break;
		case 3: // Years
			// Years: the deprecated Date setters shift daysLastDay's year by a, clamp it, then set
			// January 1 and December 31 of that year as the bounds.
			Date date = new Date(Lib.dateAt(daysLastDay, 0));
			date.setYear(date.getYear() + a);
			if(date.getTime() > max) date.setTime(Lib.dateAt(max, 0));
			if(date.getTime() < min) date.setTime(min);
			date.setMonth(Calendar.JANUARY);
			date.setDate(1);
			daysFirstDay = date.getTime();
			date.setMonth(Calendar.DECEMBER);
			date.setDate(31);
			daysLastDay = Lib.dateAt(date.getTime(), -1);
		break;
		}
	}
	/**
	 * additional class of main
	 */
	private class ImageClicked implements View.OnClickListener {
		private final ActMain activity = ActMain.this;
		/**
		 * Time of the previous click on this button and the count of rapid follow-up clicks.
		 */
		private long mTimer = 0;
		private int mCounter = 0;

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.main_logo: // Show version
					// Clicks less than 1000 ms apart count up. A first click shows the status; the
					// fourth click in quick succession reaches a count of 3 and opens the debug
					// screen.
					if(System.currentTimeMillis() - mTimer < 1000) {
						mCounter++;
						if(mCounter==3) {
							Intent intent = new Intent(activity, de.elravex.trace.ActDebug.class);
							activity.startActivity(intent);
							mCounter = 0;
						}
					}else{
						mCounter = 0;
						activity.showStatus();
					}
					mTimer = System.currentTimeMillis();
				break;
				case R.id.main_mindnow:
					long lastFinished = new DBMindNow(activity).getFirstUnfinished();
					if(lastFinished > 0) {
						activity.doCheckUnfinished(lastFinished);
					}else{
						Intent intent = new Intent(activity, ActMindNow.class);
						activity.startActivityForResult(intent, 50);
					}		
				break;
				case R.id.main_blessings:
					Intent intent = new Intent(activity, ActBlessings.class);
					intent.putExtra("Set date", 0);
					activity.startActivityForResult(intent, 50);
				break;
				case R.id.main_preferences:
					activity.startActivityForResult(new Intent(activity, ActPreferences.class), 51);			
				break;
				case R.id.main_viewchange:
					// In ViewDays, steps to the next smaller range and wraps to the largest; in
					// ViewAutoDilts, toggles all days and the last 7; in ViewCategories, opens
					// ActSelectItem with the labels matching the preference, returning under
					// request 8.
					if(activity.vBase instanceof ViewDays) {
						activity.daysRangeIndex--;
						if(activity.daysRangeIndex < 0) activity.daysRangeIndex = activity.daysRangeList.size() -1;
						activity.setFirstLastDay(0);
						activity.refreshView();
					}
					if(activity.vBase instanceof ViewAutoDilts) {
						activity.autoDiltsRangeSwitch = !activity.autoDiltsRangeSwitch;
						activity.refreshView();
					}
					if(activity.vBase instanceof ViewCategories) {
						Intent intent2 = new Intent(activity, ActSelectItem.class);
						if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_whoandwherekey), true)) { 
							intent2.putExtra("Set ColumnID", R.array.autodilts);
						}else{
							intent2.putExtra("Set ColumnID", R.array.autodiltslong);
						}
						intent2.putExtra("Set Prefix", activity.getString(R.string.main_selectcolumn));
						intent2.putExtra("Set CurrentValue", vAutoDilts[vCategoryIndex]);
						activity.startActivityForResult(intent2, 8);
					}
				break;
			}		
		}
	}
	/**
	 * additional class of main - long click on imagebutton
	 */
	private class ImageLongClicked implements View.OnLongClickListener {
		private final ActMain activity = ActMain.this;

		@Override
		public boolean onLongClick(View v) {
			boolean result = false;
			// Returning true consumes the long click; mindnow and blessings return false.
			switch(v.getId()) {
				case R.id.main_logo: // Show symbols
					Intent intent = new Intent(activity, ActFindEntry.class);
					intent.putExtra("Set category", activity.vCategories[activity.vCategoryIndex]);
					activity.startActivity(intent);
					result = true;
				break;
				case R.id.main_mindnow:
				break;
				case R.id.main_blessings:
				break;
				case R.id.main_preferences:
					activity.showWebHelp();
					result = true;
				break;
				case R.id.main_viewchange:
					// Cycles the views 0, 1, 2, then back to 0.
					activity.startAFreshView((activity.viewIndex + 1) % VIEWIMAGE.length);
					result = true;
				break;
			}
			return result;
		}
	}
	/**
	 *  get status info
	 */
	private void showStatus() {
		Intent intent = new Intent(this, ActMessage.class);
		// The headline appends " Pro" when isPaid succeeds, followed by the version text.
		intent.putExtra("Set Headline", getString(R.string.app_name)+
			((isPaid()) ? " Pro\n" : "\n") + UEHTraceIt.version(this));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String name = getString(R.string.blessings);
		// The stored event type picks the name, with false meaning mindnow; the next time defaults
		// to -1 when unset.
		if(!pref.getBoolean(getString(R.string.pref_plannednexteventtype), false)) name = getString(R.string.mindnow);
		String text = getString(R.string.mindnow_nextevent)+"\n"+name;
		long next = pref.getLong(getString(R.string.pref_plannednexteventtime), -1);
		String txt2 = Lib.getDateTime(next);
		intent.putExtra("MessageOnly", true);
		intent.putExtra("MessagePrefix", text);
		intent.putExtra("MessagePostfix", txt2);
		// The postpone buttons appear only when the next event is under two hours away, which
		// includes the unset -1.
		if(next < System.currentTimeMillis() + 2 * 60 * 60 * 1000) {
			intent.putExtra("Set button 1", R.string.main_plus1hour);
			intent.putExtra("Set button 0", R.string.main_plus2hours);
		}
		startActivityForResult(intent, 31);
	}
	/**
	 * check backpressed
	 */
	@Override
	public void onBackPressed() {
		// In ViewDays, back widens the range one step until the largest is reached; only then, or
		// in other views, does normal back handling run.
		if(vBase instanceof ViewDays && daysRangeIndex < daysRangeList.size() - 1) {
			daysRangeIndex++;
			setFirstLastDay(0);
			refreshView();
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * get webpage help
	 */
	private void showWebHelp() {
		String url = getString(R.string.main_webpage);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	/**
	 * start view
	 */
	private void startAFreshView(int index) {
		viewIndex = index;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The label and column arrays are re-read from the preference on every rebuild.
		if(pref.getBoolean(getString(R.string.pref_whoandwherekey), true)) {
			vAutoDilts = getResources().getStringArray(R.array.autodilts);
			vCategories = DBMindNow.SPECCOLS;
		}else{
			vAutoDilts = getResources().getStringArray(R.array.autodiltslong);
			vCategories = DBMindNow.COLUMNS;
		}
		ViewBase nextView;														
		OnTouchListener nextTouch;
		switch(viewIndex) {
		case 0:
			nextView = new ViewAutoDilts(this);
			nextTouch= new ViewAutoDiltsTouched();
			autoDiltsRangeSwitch = true;
		break;
		case 1:
			nextView = new ViewDays(this);
			nextTouch= new ViewDaysTouched();
			daysRangeList = new ArrayList<String>();
			long lastDay = new DBMindNow(this).getLastDate();
			long firstDay = new DBMindNow(this).getFirstDate();
			String[] list = getResources().getStringArray(R.array.main_selection);
			daysRangeList.add(list[0]); // Days
			if(firstDay > 0) {
				// Range types depend on the data span. For example, 30 days between the first and
				// last entries gives days, weeks and months, since years needs more than 63.
				if((lastDay - firstDay) / 24 / 60 / 60 / 1000 >= 13) daysRangeList.add(list[1]); // Weeks
				if((lastDay - firstDay) / 24 / 60 / 60 / 1000 >= 28) daysRangeList.add(list[2]); // Month
				if((lastDay - firstDay) / 24 / 60 / 60 / 1000 > 63) daysRangeList.add(list[3]); // Years
			}
			// With only days available, today is shown; otherwise the last 7 days are shown at the
			// weeks index.
			if(daysRangeList.size() == 1) {
				daysFirstDay = Lib.dateAt(System.currentTimeMillis(), 0);
				daysLastDay  = Lib.dateAt(System.currentTimeMillis(), -1);
				daysRangeIndex = 0;
			}else{
				daysFirstDay = Lib.dateAt(System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000, 0);
				daysLastDay  = Lib.dateAt(System.currentTimeMillis(), -1);
				daysRangeIndex = 1;
			}
		break;
		case 2:
			nextView = new ViewCategories(this);
			nextTouch= new ViewCategoriesTouched();
		break;
		default:
			throw new RuntimeException("What is this? "+viewIndex);
		}
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView fab = (ImageView) this.findViewById(R.id.main_viewchange);
		LinearLayout lay = (LinearLayout) findViewById(R.id.main_placeholder);
		SharedPreferences.Editor edit = pref.edit();
		// The old view is removed before the new one is added; the new index is saved so onCreate
		// restores it.
		if(vBase != null) lay.removeView(vBase);
		edit.putInt(getString(R.string.pref_currentview), viewIndex).apply();
		vBase = nextView;
		vBase.setOnTouchListener(nextTouch);
		fab.setImageResource(VIEWIMAGE[viewIndex]);
		lay.addView(vBase, param);
		refreshView();
	}
	/**
	 * refresh view
	 */
	private void refreshView() {
		// The database is opened for these queries and closed before invalidating the layout.
		DBMindNow db = new DBMindNow(this);
		db.open();
		if(vBase instanceof ViewAutoDilts) {
			long today = System.currentTimeMillis();
			long oneWeekBack = Lib.dateAt(today - 6 * 24 * 60 * 60 * 1000, 0);
			long lastDay = Lib.dateAt(today, -1);
			// Top 4 entries, either from the first stored date or from the start of six days ago,
			// through the end of today.
			long firstDay = (autoDiltsRangeSwitch) ? db.getFirstDate() : oneWeekBack;
			boolean full = vCategories.length == DBMindNow.SPECCOLS.length;
			((ViewAutoDilts) vBase).setValue(db.getTopOfLastXDays(firstDay, lastDay, 4, full),
				getString((autoDiltsRangeSwitch) ? R.string.main_alldays : R.string.main_last7days), vAutoDilts);
		}else if(vBase instanceof ViewDays) {
			ArrayList<Long> dates= db.getAllDates(daysFirstDay, daysLastDay);
			ArrayList<Integer> points= db.getAllPoints(daysFirstDay, daysLastDay);
			// %tb formats the timestamp as an abbreviated month name, so a range crossing months
			// is labelled with both months joined by " - ".
			String month1 = String.format("%tb", daysFirstDay);
			String month2 = String.format("%tb", daysLastDay);
			String text = daysRangeList.get(daysRangeIndex) +": "+month1 + ((!month1.equals(month2)) ? (" - "+month2) : "");
			((ViewDays) vBase).setValue(dates, points, text);
		}else if(vBase instanceof ViewCategories) {
			UEHTraceIt.add2EternalLog("Animation Start = "+categoryAnimationStartDay);
			// The animation is posted only while the start day is 0, so refreshes during or after
			// it do not restart it.
			if(categoryAnimationStartDay == 0) categoryAnimationHandler.post(categoryAnimationRunCode);
		}
		db.close();
		LinearLayout lay = (LinearLayout) findViewById(R.id.main_placeholder);
		lay.invalidate();
		// Repeats the paid check so the ad stays hidden after refreshes.
		if(isPaid() && mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}
	private class ViewAutoDiltsTouched implements OnTouchListener {
		private final ActMain activity = ActMain.this;
		float oldX, oldY;
		long lastDown = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				oldX = event.getX(); oldY = event.getY();
				lastDown = System.currentTimeMillis();
				result = true;
			break;
			case MotionEvent.ACTION_UP:
				// The row height is the view height split evenly over the categories and truncated
				// to a whole number. A hit needs x inside a centred band one row wide and y within
				// the rows.
				float height = (int)((float)v.getHeight() / (float)activity.vCategories.length);
				if(event.getX() < (v.getWidth() + height) / 2 && event.getX() > (v.getWidth() - height) / 2
						&& event.getY() >= 0 && event.getY() < height * activity.vCategories.length) {
					// Rows count from the bottom: with 5 categories and 100 px rows, y = 50 gives
					// 5 - 0 = 5, i.e. the top row and category index 4.
					int point = (activity.vCategories.length - (int)(event.getY() / height));
					// Holding longer than 500 ms opens the entries of that category.
					if(System.currentTimeMillis() - lastDown > 500) { // Show Symbols
						Intent intent = new Intent(activity, ActFindEntry.class);
						intent.putExtra("Set category", activity.vCategories[point -1]);
						activity.startActivity(intent);
						lastDown = 0;
					}else{ // Show Helpdialog?
						// Rows 1 to 3 get gravity flag 0 and higher rows flag 1, which also shifts
						// the tip's anchor row below.
						int flag = (point < 4) ? 0 : 1;
						DBMindNow db = new DBMindNow(activity);
						db.open();
						ClsItemAvgPtsCnt last8weeks = db.getAllItem(activity.vCategories[point -1], 55, true);
						if(last8weeks.size() > 0) {
							long lastWeek = System.currentTimeMillis() - (6 * 24 * 60 * 60 * 1000);
							ClsItemAvgPtsCnt list = db.getAllItem(activity.vCategories[point -1], lastWeek, 7, true);
							String[] lastWeekCnt = new String[last8weeks.size()];
							int i = 8;
							// Walks back week by week, at most 8 times, while a week has entries.
							// For every item in last8weeks it appends that week's 1-based rank, or
							// "x" when absent, separated by "|".
							while(list.size() > 0 && --i >= 0) {
								for(int j=0; j < last8weeks.size(); j++) {
									String itemName = last8weeks.items.get(j);
									int itemIndex = list.items.indexOf(itemName);
									lastWeekCnt[j] = (lastWeekCnt[j] == null) ? ( (itemIndex >= 0) ? ""+(itemIndex+1) : "x") 
										: lastWeekCnt[j]+"|"+( (itemIndex >= 0) ? ""+(itemIndex+1) : "x" );
								}
								lastWeek = lastWeek -  7 * 24 * 60 * 60 * 1000;
								list = db.getAllItem(activity.vCategories[point -1], lastWeek, 7, true);
							}
							// The tip lists at most the first 10 items, with their rank histories
							// beside them.
							String res1 = last8weeks.items.get(0);
							String res2 = lastWeekCnt[0];
							for(int j=1; j< Math.min(10, last8weeks.size()); j++) {
								res1 = res1 + "\n" + last8weeks.items.get(j);
								res2 = res2 + "\n" + lastWeekCnt[j];
							}
							int flag2 = point;
							if(flag == 1) flag2--;
							// i drops by one per non-empty week, so a tip is shown only after at
							// least 5 weeks in a row had entries.
							if(i < 4) activity.showTip(v.getWidth() / 2, ((activity.vCategories.length - flag2) 
								* height), flag, res1, null, res2);
						}
						db.close();
					}
					result = true;
				}else{
					result = false;
				}
			break;
			case MotionEvent.ACTION_MOVE:
				result = true;
			break;
			}
			return result;
		}
	}
	private class ViewDaysTouched implements OnTouchListener {
		private final ActMain activity = ActMain.this;
		float oldX, oldY;
		long lastDown = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				oldX = event.getX(); oldY = event.getY();	
				lastDown = System.currentTimeMillis();
				result = true;	
			break;
			case MotionEvent.ACTION_UP:
				// A horizontal move of more than a third of the width pages the range via
				// setFirstLastDay.
				if(Math.abs(event.getX() - oldX) > v.getWidth() /3) {
					activity.setFirstLastDay(event.getX() - oldX);
					activity.refreshView();
					result = true;
				}else{
					long day = ((ViewDays) activity.vBase).getDate(event.getX(), event.getY());
					if(day > 0) {
						// Taps in the upper half get flag 1 for the tip gravity.
						int flag = (event.getY() < v.getHeight() / 2) ? 1 : 0;
						activity.showTip(event.getX(), event.getY(), flag, day);	
						result = true;
					}else{
						result = true;
						long oneDay = ((ViewDays) activity.vBase).getDate(event.getX());
						// A near-still tap (under 4 px each way) on a day either opens that day in
						// ActBlessings when showing single days, or zooms in one range step: from
						// weeks to that day, or from months or years to the 7 days centred on it.
						if(oneDay > 0 && Math.abs(oldX - event.getX()) < 4 && Math.abs(oldY - event.getY()) < 4) {
							if(activity.daysRangeIndex == 0) { // single day
								Intent intent = new Intent(activity, ActBlessings.class);
								intent.putExtra("Set date", oneDay);
								activity.startActivity(intent);
							}else{
								switch(activity.daysRangeIndex) {
								case 1:
									activity.daysFirstDay = Lib.dateAt(oneDay, 0);
									activity.daysLastDay = Lib.dateAt(oneDay, -1);
								break;
								case 2: case 3:
									activity.daysFirstDay = Lib.dateAt(oneDay - 3 * 24 * 60 * 60 * 1000, 0);
									activity.daysLastDay = Lib.dateAt(oneDay + 3 * 24 * 60 * 60 * 1000, -1);
								break;
								}
								if(activity.daysRangeIndex > 0) activity.daysRangeIndex--;
								activity.refreshView();
							}
						}else{
							result = false;
						}
					}
				}
			break;
			case MotionEvent.ACTION_MOVE:
				result = true;
			break;
			}
			return result;
		}
	}

	private class ViewCategoriesTouched implements OnTouchListener {
		private final ActMain activity = ActMain.this;
		float oldX, oldY;
		long lastDown = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				oldX = event.getX(); oldY = event.getY();	
				lastDown = System.currentTimeMillis();
				result = true;	
			break;
			case MotionEvent.ACTION_UP:
				String itemName = ((ViewCategories) activity.vBase).getMessage(event.getX(), event.getY());
				if(itemName.length() > 0) {
					// Holding longer than 800 ms opens entries for the category plus item name; a
					// shorter tap shows the item in a tip.
					if(lastDown > 0 && System.currentTimeMillis() - lastDown > 800) {
						itemName = activity.vCategories[activity.vCategoryIndex]+"\n"+itemName;
						Intent intent = new Intent(activity, ActFindEntry.class);
						intent.putExtra("Set category", itemName);
						activity.startActivity(intent);
						lastDown = 0;
					}else{
						int flag = (event.getY() < v.getHeight() / 2) ? 1 : 0;
						activity.showTip(event.getX(), event.getY(), flag, itemName);
					}
				}else{
					// A tap on empty space resets the start day so the refresh below replays the
					// animation.
					categoryAnimationStartDay = 0;
				}
				activity.refreshView();
				result = true;
			break;
			case MotionEvent.ACTION_MOVE:
				result = true;
			break;
			}
			return result;
		}
	}
	private int getStatusBarHeight() { 
      int result = 0;
      // Looks up the platform's status bar height; 0 when that resource is missing.
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
          result = getResources().getDimensionPixelSize(resourceId);
      } 
      return result;
	} 

	public boolean isFullScreen() {
		return ((this).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
			== WindowManager.LayoutParams.FLAG_FULLSCREEN;
	} 
	
	/** additional class
	 *  animation if ViewCategories is running
	 */
	Handler categoryAnimationHandler = new Handler(); 
	/**
	 * Zero means the animation has not started; each run of CategoryAnimation reads and sets it.
	 */
	long categoryAnimationStartDay = 0;
	private Runnable categoryAnimationRunCode = new CategoryAnimation();
	
	class CategoryAnimation implements Runnable {
		private final ActMain activity = ActMain.this;
		int countDays = 10;
	
		@Override
		public void run() {
		if(activity.vBase instanceof ViewCategories) {
			long today = System.currentTimeMillis();
			if(activity.categoryAnimationStartDay == 0) {
				// Starts at the first stored date, but no earlier than 100 days ago, with a 10-day
				// window.
				activity.categoryAnimationStartDay = Math.max(new DBMindNow(activity).getFirstDate(), (today - 100L * 86400 * 1000));
				countDays = 10;
			}
			// Each frame widens the window by a day and reposts after 50 ms until it reaches
			// today. From 100 days back that is 90 frames, about 4.5 s; the last frame shows all
			// items of the category.
			if(activity.categoryAnimationStartDay + countDays * 86400000L < today) {
				ClsItemAvgPtsCnt itemList = new DBMindNow(activity).getAllItem(activity.vCategories[activity.vCategoryIndex], activity.categoryAnimationStartDay, countDays);
				((ViewCategories) activity.vBase).setValue(itemList, activity.vAutoDilts[activity.vCategoryIndex]);
				countDays++;
				activity.categoryAnimationHandler.postDelayed(activity.categoryAnimationRunCode, 50);
			}else{
				ClsItemAvgPtsCnt itemList = new DBMindNow(activity).getAllItem(activity.vCategories[activity.vCategoryIndex]);
				((ViewCategories) activity.vBase).setValue(itemList, activity.vAutoDilts[activity.vCategoryIndex]);
			}
		}
	}
	}
	/**
	 * new tip fading in showing its content
	 */
	void showTip(float x, float y, int flag, long date) {
		DBMindNow db = new DBMindNow(ActMain.this);
		// Loads the text stored for that date and shows it centred.
		String showArry = db.getText(date, true);
		showTip(x, y, flag, null, showArry, null);
	}
	
	void showTip(float x, float y, int flag, String showArry) {
		showTip(x, y, flag, null, showArry, null);
	}
	
	void showTip(float x, float y, int flag, String textLeft, String textCenter, String textRight) {
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.lay_tipcontent, null);
		// The tip's y is offset by the placeholder's top and, unless fullscreen, the status bar
		// height, giving screen coordinates.
		float yAxle = (isFullScreen()) ? 0 : (float)getStatusBarHeight();
		if(textRight != null) ((TextView) contentView.findViewById(R.id.tipcontent_right)).setText(textRight);
		if(textLeft != null) ((TextView) contentView.findViewById(R.id.tipcontent_left)).setText(textLeft);
		if(textCenter != null) ((TextView) contentView.findViewById(R.id.tipcontent_center)).setText(textCenter);
		LinearLayout lay = (LinearLayout) ActMain.this.findViewById(R.id.main_placeholder);
		int col = Color.parseColor(getString(R.color.evalight)); 
		new ActEasyDialog(ActMain.this)
			.setLayout(contentView)
			.setBackgroundColor(col)
			.setLocation(new int[]{ (int) x, (int) (y + lay.getTop() + yAxle) })
			.setGravity(flag)
			.setAnimationTranslationShow(0, 1000, new float[]{ -600, 100, -50, 50, 0 })
			.setAnimationAlphaShow(1000, 0.3f, 1.0f)	
			.setAnimationTranslationDismiss(0, 500, new float[]{ -50, 800 })
			.setAnimationAlphaDismiss(500, 1.0f, 0.0f)
			.setTouchOutsideDismiss(true)
			.setMatchParent(false)
			.setMarginLeftAndRight(24, 24)
			.setOutsideColor(Color.argb(0, 0, 0, 0))
			.show();	
	}
	/**
	 * receive updates from IntentService/BroadcastReceiver
	 */
	private ReceiveUpdates receiveUpdates = new ReceiveUpdates();
	public class ReceiveUpdates extends BroadcastReceiver {
		private final ActMain activity = ActMain.this;
		
		@Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra(GET_MESSAGE);
			// A command number absent or not matching DATA_CHANGED or TIMER_CHANGED throws.
			if(COMMAND.equals(msg)) {
				int cmd = intent.getIntExtra(GET_NUMBER, -1);
				switch(cmd) {
				case DATA_CHANGED:
					if(activity.vBase == null) {
						// With no view yet, DATA_CHANGED builds the first one; it also closes a
						// showing ActHello.
						activity.startAFreshView(0);
					}else{
						activity.refreshView();
					}
					if(ActHello.getInstance() != null) ActHello.getInstance().finish();
				break;
				case TIMER_CHANGED:
					activity.refreshView();
				break;
				default:
					throw new RuntimeException("undefined command: "+cmd);
				}
			}else if(msg != null && msg.length() != 0) {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				activity.refreshView();	
			}
		}
    }		
}
