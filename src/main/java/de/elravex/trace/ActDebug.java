/*
 * Shows the trace log from UEHTraceIt in a scrolling text view below a text field, refreshes it
 * every second, and lets the user crash the app on purpose by tapping the log quickly. onCreate
 * builds the layout in code, registers the activity with UEHTraceIt and starts a LogRefresher that
 * reposts itself on a Handler. onDestroy removes that callback to end the loop. The click listener
 * and the refresher both work on the activity's fields through the outer instance.
 */
package de.elravex.trace;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActDebug extends Activity {

	TextView tv = null;
	EditText etInner = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui"); 
		super.onCreate(savedInstanceState);
		UEHTraceIt.register(this);
		LinearLayout llDebug = new LinearLayout(this);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llDebug.setLayoutParams(llParams);
		llDebug.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lwParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout ll1 = new LinearLayout(this);
		ll1.setLayoutParams(lwParams);
		etInner = new EditText(this);
		etInner.setLayoutParams(lwParams);
		ll1.addView(etInner);		
		llDebug.addView(ll1);
		tv = new TextView(this);
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setOnClickListener(new TextViewClicked());
		tv.setLayoutParams(llParams);
		tv.setText(UEHTraceIt.getEternalLog());
		llDebug.addView(tv);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(llDebug, llParams);
		LogRefresher lr = new LogRefresher(new Handler());
		// The first refresh runs one second from now; every later one is scheduled by run itself.
		lr.handler.postDelayed(lr, 1000);
		refresher = lr;
	}

	@Override
	protected void onDestroy() {
		// Without this the handler would keep reposting the refresher after the activity is gone.
		refresher.handler.removeCallbacks(refresher);
		super.onDestroy();
	}
	
	/**
	 * Several fast clicks on the log provoke a RuntimeException with the
	 * reason entered in the text field.
	 */
	private class TextViewClicked implements View.OnClickListener {

		private final ActDebug activity = ActDebug.this; 
		
		@Override
		public void onClick(View v) {
			long now = System.currentTimeMillis();
			// A click within one second of the previous one counts up; a slower click restarts at
			// 0. With text entered, five quick clicks reach count 4 and throw. With the field
			// empty, the third quick click shows the toast and resets count to 0.
			if (now - activity.lastTime < 1000) {
				activity.count++;
			} else {
				activity.count = 0;
			}
			activity.lastTime = now;
			if (activity.count >= 2) {
				if (activity.etInner.getText().length() == 0) {
					Toast.makeText(activity, "Please supply a reason", Toast.LENGTH_LONG).show();
					activity.etInner.requestFocus();
					activity.count = 0;
				}
			}
			if (activity.count >= 4) {
				String reason = activity.etInner.getText().toString();
				if (reason.length() == 0) {
					reason = "Error provoked by user";
				}
				throw new RuntimeException(reason);
			}
		}
		
	}

	/** Refreshes the shown log every second. */
	class LogRefresher implements Runnable {

		private final ActDebug activity = ActDebug.this;
		private final Handler handler;
		private String lastLog = "";
		
		LogRefresher(Handler h) {
			handler = h;
		}
		
		@Override
		public void run() {
			String newLog = UEHTraceIt.getEternalLog();
			// setText is called only when the log text has changed.
			if (!newLog.equals(lastLog)) {
				if (activity.tv != null) {
					activity.tv.setText(newLog);
				}
			}
			lastLog = newLog;
			// Reposting here keeps the one-second loop going until onDestroy removes the callback.
			handler.postDelayed(this, 1000);
		}
		
	}

	/**
	 * Click timing state used by TextViewClicked, kept on the activity.
	 */
	long lastTime = 0;
	long count = 0;
	private LogRefresher refresher;
	
}
