/*
 * Shows a message dialog configured entirely by intent extras and returns the user's choice
 * through setResult. Headline, prefix and postfix texts are hidden when missing or empty, and an
 * input field can be hidden or prefilled with text before and after. Up to three buttons carry
 * result codes taken from their extras. OK with non-empty input also returns the text under
 * GET_RESULT. From the first onResume, a Timer task checks the time since the last pause and
 * finishes the activity once it has stayed hidden for two minutes.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import de.elravex.trace.UEHTraceIt;

import java.util.Timer;
import java.util.TimerTask;

//-------------------------------------------------------------------------------------------------
public class ActMessage extends Activity implements Constants {

  /**
   * Result extra key for the entered text. It is set only when OK is pressed with non-empty input
   * and the input is shown.
   */
  public static final String GET_RESULT = "ResultString";
  /**
   * The three button extras are int values used both as string resource ids for the labels and as
   * the result codes returned, so the caller gets back the id it passed.
   */
  public static final String SET_BUTTON0 = "Set button 0";
  public static final String SET_BUTTON1 = "Set button 1";
  public static final String SET_BUTTON2 = "Set button 2";
  /**
   * Boolean extra defaulting to true, in which case the cancel text is shown.
   */
  public static final String SET_CANCEL = "Set cancel button";
  public static final String SET_HEADLINE = "Set Headline";
  /**
   * When true, the input is hidden and OK returns its code without data.
   */
  public static final String SET_MSGONLY = "MessageOnly";
  public static final String SET_PREFIX = "MessagePrefix";
  public static final String SET_POSTFIX = "MessagePostfix";
  public static final String SET_TXTAFTER = "MessageExit";
  public static final String SET_TXTBEFORE = "MessageEntry";

  private boolean msgOnly = false;
  public static ActMessage actMessage;
  /**
   * 0 while visible, set in onResume. Otherwise it holds the time of the last pause, which
   * Watch4PauseTask compares against.
   */
  private long lastActive = 0;
  /**
   * Created once and cancelled in onDestroy.
   */
  private Timer watch4Pause = null;
  private int idButton0;
  private int idOkay;
  private int idCancel;

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ADRTLogCatReader.onContext(this, "com.aide.ui");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    actMessage = this;
    setContentView(R.layout.lay_message);
    setTexViewOrGone(R.id.message_message,getIntent().getStringExtra(SET_HEADLINE));
    setTexViewOrGone(R.id.message_prefix,getIntent().getStringExtra(SET_PREFIX));
    setTexViewOrGone(R.id.message_postfix,getIntent().getStringExtra(SET_POSTFIX));
    msgOnly = getIntent().getBooleanExtra(SET_MSGONLY,false);
    EditText inputMsg = (EditText) findViewById(R.id.message_input);
    // Simulates a touch on the input field shortly after start
    new Handler().postDelayed(new TouchInputRunnable(), 200);
    if(msgOnly) inputMsg.setVisibility(View.GONE);
    else { // Sets the text placed before the input
      String msgInput = getIntent().getStringExtra(SET_TXTBEFORE);
      if(msgInput != null && msgInput.length() > 0) {
        inputMsg.setText(msgInput);
        inputMsg.setSelection(msgInput.length());
        inputMsg.requestFocus();
      }
      // Appends the text placed after the input
      String txtAfter = getIntent().getStringExtra(SET_TXTAFTER);
      if(txtAfter != null && txtAfter.length() > 0) {
        // Joined with one space, so TXTBEFORE "Hi" and TXTAFTER "there" give "Hi there". With no
        // TXTBEFORE the field becomes " there".
        inputMsg.setText(inputMsg.getText()+" "+txtAfter);
      }
    }
    TextView okay = (TextView) findViewById(R.id.message_ok);
    idOkay = getIntent().getIntExtra(SET_BUTTON2,0);
    okay.setOnClickListener(new TextViewClicked());
    // setText with an int looks up a string resource, so the extra must be a valid resource id.
    if(idOkay != 0) okay.setText(idOkay);
    else idOkay = RESULT_OK;
    TextView cancel = (TextView) findViewById(R.id.message_cancel);
    idCancel = getIntent().getIntExtra(SET_BUTTON1,0);
    if(getIntent().getBooleanExtra(SET_CANCEL,true)) {
      cancel.setOnClickListener(new TextViewClicked());
      if(idCancel != 0) cancel.setText(idCancel);
      else idCancel = RESULT_CANCELED;
    }
    else cancel.setVisibility(View.GONE);
    TextView button0 = (TextView) findViewById(R.id.message_button0);
    idButton0 = getIntent().getIntExtra(SET_BUTTON0,0);
    // This button has no default code, so it is shown only when the caller supplies one.
    if(idButton0 == 0) button0.setVisibility(View.GONE);
    else {
      button0.setText(idButton0);
      button0.setOnClickListener(new TextViewClicked());
    }
    // Overwritten with 0 by onResume, which follows onCreate.
    lastActive = System.currentTimeMillis();
  }

  //-----------------------------------------------------------------------------------------------
  public static ActMessage getInstance() { return actMessage; }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onResume() {
    // One 200 ms task watches the pauses from the first resume until onDestroy. A visible screen
    // is never aborted.
    lastActive = 0;
    if(watch4Pause == null) {
      watch4Pause = new Timer();
      watch4Pause.scheduleAtFixedRate(new Watch4PauseTask(),200,200);
    }
    super.onResume();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onPause() {
    // Starts the two-minute countdown checked by Watch4PauseTask.
    lastActive = System.currentTimeMillis();
    super.onPause();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onDestroy() {
    if(watch4Pause != null) {
      watch4Pause.cancel();
      watch4Pause = null;
    }
    super.onDestroy();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void onBackPressed() {
    // Back always returns RESULT_CANCELED, even when the caller set a custom cancel code.
    setResult(RESULT_CANCELED);
    finish();
  }

  //-----------------------------------------------------------------------------------------------
  private void setTexViewOrGone(int id,String msg) {
    // Null or empty text hides the view instead of leaving an empty line.
    if(msg != null && msg.length() > 0) ((TextView)findViewById(id)).setText(msg);
    else
      ((TextView)findViewById(id)).setVisibility(View.GONE);
  }

  //-----------------------------------------------------------------------------------------------
  // private
  //===============================================================================================
  class TouchInputRunnable implements Runnable {

    private final ActMessage activity = ActMessage.this;

    @Override
    public void run() {
      EditText msgInput = (EditText) findViewById(R.id.message_input);
      // A down followed by an up at (0,0) with no meta state forms a tap on the field's corner.
      msgInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,0,0,0));
      msgInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,0,0,0));
      String msgEntry = activity.getIntent().getStringExtra(SET_TXTBEFORE);
      if(msgEntry != null && msgEntry.length() > 0) {
        // Runs 200 ms after onCreate. A non-empty SET_TXTBEFORE is set again unless the field
        // still starts with it, so SET_TXTAFTER text appended in onCreate stays.
        if(!msgInput.getText().toString().startsWith(msgEntry)) msgInput.setText(msgEntry);
        // Puts the cursor right after the entry text. For "Hi there" with entry "Hi", the cursor
        // lands at index 2.
        msgInput.setSelection(msgEntry.length());
        msgInput.requestFocus();
      }
    }
  }

  //-----------------------------------------------------------------------------------------------
  // private
  //===============================================================================================
  private class TextViewClicked implements View.OnClickListener {

    private final ActMessage activity = ActMessage.this;

    @Override
    public void onClick(View v) {
      // One listener class serves all three texts, and the view id chooses the result.
      switch(v.getId()) {
        case R.id.message_button0:
          activity.setResult(activity.idButton0);
          activity.finish();
          break;
        case R.id.message_cancel:
          activity.setResult(activity.idCancel, null);
          activity.finish();
          break;
        case R.id.message_ok:
          if(activity.msgOnly) activity.setResult(activity.idOkay,null);
          else {
            EditText msgInput = (EditText) findViewById(R.id.message_input);
            String msgString = msgInput.getText().toString();
            // Empty input on OK is reported with the cancel code and no data.
            if(msgString == null || msgString.length() == 0) activity.setResult(activity.idCancel,null);
            else {
              Intent dataResult = new Intent();
              dataResult.putExtra(GET_RESULT,msgString);
              activity.setResult(activity.idOkay, dataResult);
            }
          }
          activity.finish();
          break;
      }
    }
  }

  //-----------------------------------------------------------------------------------------------
  private class Watch4PauseTask extends TimerTask {

    private final ActMessage activity = ActMessage.this;

    @Override
    public void run() {
      long now = System.currentTimeMillis();
      // 2 * 60 * 1000 = 120000 ms, counted from the last pause. This runs on the Timer thread and
      // calls finish() from there.
      if(activity.lastActive > 0 && activity.lastActive + 2 * 60 * 1000 < now) {
        // Example: a pause at 1,000,000 ms triggers this on the first tick after 1,120,000 ms, up
        // to 200 ms later.
        UEHTraceIt.add2EternalLog("Aborted after 2 Minutes of inInvisibilty");
        activity.finish();
      }
    }
  }
}
