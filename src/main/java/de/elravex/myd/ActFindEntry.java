/*
 * Lets the user pick an item of a category and then one of the dates stored for it, and opens
 * ActBlessings for that date. onStart takes the category and item list from the intent or, failing
 * that, from DBMindNow, and fills the spinner. Selecting an item fills the shared dates field and
 * a list of formatted dates in the same order. A click on that list reads dates by position, so a
 * selection must come before any click.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import de.elravex.trace.Lib;
import de.elravex.trace.UEHTraceIt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//-------------------------------------------------------------------------------------------------
public class ActFindEntry extends Activity {

  private String category;
  private List<String> list = null;
  private List<Long> dates;
  /**
   * Intent extra key. A value with line breaks carries the category on its first line and the
   * items on the following lines.
   */
  public static final String SET_CATEGORY = "Set category";

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ADRTLogCatReader.onContext(this, "com.aide.ui");
    super.onCreate(savedInstanceState);
    UEHTraceIt.register(this);
    // Must come before setContentView, because Android rejects window features requested after the
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.lay_findentry);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onStart() {
    super.onStart();
    Intent iGet = getIntent();
    category = iGet.getStringExtra(SET_CATEGORY);
    if (category.contains("\n")) {
      String[] liArray = category.split("\n");
      category = liArray[0];
      // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
      // reject remove. Example: "Food\nApple\nPear" gives category "Food" and list [Apple, Pear]
      // once the first element is removed below.
      list = new ArrayList<String>(Arrays.asList(liArray));
      list.remove(0);
    }
    else {
      list = new DBMindNow(this).getAllItem(category,"",0).items;
    }
    Spinner spinnerItem = (Spinner) findViewById(R.id.findentry_items);
    AdaptSpecial adapt = new AdaptSpecial(this,list,"");
    spinnerItem.setAdapter(adapt);
    // A Spinner usually reports its first selection after layout, so the date list can fill for
    // the first item without a tap.
    spinnerItem.setOnItemSelectedListener(new SpinnerOnItemSelected());
  }

  //-----------------------------------------------------------------------------------------------
  //private
  //===============================================================================================
  private class SpinnerOnItemSelected implements AdapterView.OnItemSelectedListener {

    private final ActFindEntry activity = ActFindEntry.this;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      DBMindNow mindNow = new DBMindNow(activity);
      // Stored on the activity so ListViewItemClicked can map a clicked row back to its raw
      // timestamp.
      activity.dates = mindNow.getAllDates(category,list.get(position));
      List<String> dList = new ArrayList<String>();
      for(Long ld : dates) dList.add(Lib.getWeekdayDateTime(ld));
      ListView dateItems = (ListView)findViewById(R.id.findentry_dates);
      AdaptSpecial adapt = new AdaptSpecial(activity,dList,"");
      dateItems.setAdapter(adapt);
      dateItems.setOnItemClickListener(new ListViewItemClicked());
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
  }

  //-----------------------------------------------------------------------------------------------
  //private
  //===============================================================================================
  private class ListViewItemClicked implements AdapterView.OnItemClickListener {

    private final ActFindEntry activity = ActFindEntry.this;

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
      Intent iPut = new Intent(activity,ActBlessings.class);
      // Valid because dList was built from dates in the same order, so row position and index
      // match.
      iPut.putExtra("Set date", activity.dates.get(position));
      activity.startActivity(iPut);
    }
  }
}
