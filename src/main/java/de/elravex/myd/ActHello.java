/*
 * Shows a greeting screen whose okay text replaces this activity with ActMindNow. The instance is
 * kept in a static field so other code can reach it through getInstance.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

//-------------------------------------------------------------------------------------------------
public class ActHello extends Activity {

  /**
   * Set on every onCreate, so it refers to the most recently created instance.
   */
  public static ActHello actHello;

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ADRTLogCatReader.onContext(this, "com.aide.ui");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.lay_hello);
    actHello = this;

    TextView okay = (TextView) findViewById(R.id.hello_okay);
    okay.setOnClickListener(new TextViewClicked());
  }

  //-----------------------------------------------------------------------------------------------
  public static ActHello getInstance() { return actHello; }

  //-----------------------------------------------------------------------------------------------
  // private
  //===============================================================================================
  private class TextViewClicked implements View.OnClickListener {

    private final ActHello activity = ActHello.this;

    @Override
    public void onClick(View v) {
      activity.startActivity(new Intent(activity, ActMindNow.class));
      // Finishing takes this screen off the back stack, so Back in ActMindNow does not return to
      // it.
      activity.finish();
    }
  }
}
