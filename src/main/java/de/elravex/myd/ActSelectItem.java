/*
 * Lets the user pick one string for a column and returns it to the caller through the activity
 * result. SET_COLUMNID picks the source: a value above DBMindNow.COLUMNS.length is taken as a
 * string-array resource id and shown as a fixed list, otherwise items come from DBMindNow for that
 * column, filtered by the search box text and the period field. fillList builds the list on start
 * and after every search edit; a click returns the item via finishWith, a long click opens
 * ActMessage to rename matching entries, and an empty result opens ActMessage for a new entry.
 */
package de.elravex.myd;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActSelectItem extends Activity
    {
    /**
     * Intent extra keys: the SET_ keys are read from the starting intent, the GET_ keys are
     * written into the result by finishWith.
     */
    public static final String SET_COLUMNID="Set ColumnID";
    public static final String SET_LOCATIONS="Set locations";
    public static final String SET_CURRENTVALUE="Set CurrentValue";
    public static final String SET_PREFIX="Set Prefix";
    public static final String SET_POSTFIX="Set POSTFIX";
    public static final String GET_RESULT="Get Result";
    public static final String GET_INDEX="Get Index";
    public static final String GET_COLUMNID="Get ColumnID";

    /**
     * Holds the most recently created instance, set in onCreate and returned by getInstance;
     * nothing here clears it on destroy.
     */
    public static ActSelectItem actSelectItem=null;
    /**
     * True while the rename dialog started by a long click is open, so onDestroy can close it.
     */
    private boolean isMessageOpen=false;

    /**
     * Passed to getAllItem; it starts at 7 and becomes 0 after the first search-box edit, which
     * also stops the SET_LOCATIONS list from being used.
     */
    private int period=7;
    private String searchmask="";
    /**
     * Column number from SET_COLUMNID, or a string-array resource id when above
     * DBMindNow.COLUMNS.length; -1 when the extra is missing.
     */
    private int index=-1;
    /**
     * Text of the long-clicked row, kept until the rename result arrives in onActivityResult.
     */
    private String oldEntry=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        actSelectItem=this;
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lay_selectitem);

        String s=getIntent().getStringExtra(SET_PREFIX);
        // The prefix label is hidden when missing or empty; the postfix label is also hidden when
        // it is a single dot.
        if (s==null || s.length()<=0) findViewById(R.id.selectitem_prefix).setVisibility(View.GONE);
        else ((TextView)findViewById(R.id.selectitem_prefix)).setText(s);

        s=getIntent().getStringExtra(SET_POSTFIX);
        if (s==null || s.length()<=0 || s.equals(".")) findViewById(R.id.selectitem_postfix).setVisibility(View.GONE);
        else ((TextView)findViewById(R.id.selectitem_postfix)).setText(s);

        ((TextView)findViewById(R.id.selectitem_cancel)).setOnClickListener(new TextViewClicked());

        index=getIntent().getIntExtra(SET_COLUMNID, -1);
        // Resource-backed lists offer no search, add or rename controls.
        if (index>DBMindNow.COLUMNS.length)
            {
            findViewById(R.id.selectitem_searchbox).setVisibility(View.GONE);
            findViewById(R.id.selectitem_addnew).setVisibility(View.GONE);
            findViewById(R.id.selectitem_chooseaddchange).setVisibility(View.GONE);
            findViewById(R.id.selectitem_chooseaddchangeexplained).setVisibility(View.GONE);
            }
        else
            {
            EditText editText=(EditText)findViewById(R.id.selectitem_searchmask);
            ((TextView)findViewById(R.id.selectitem_addnew)).setOnClickListener(new TextViewClicked());
            editText.requestFocus();
            // From here on every change of the search text refills the list.
            editText.addTextChangedListener(new EditTextWatcher());
            }
            
        fillList();
        // Default result so leaving through cancel or back reports RESULT_CANCELED; finishWith
        // replaces it.
        setResult(RESULT_CANCELED);
        }


    public static ActSelectItem getInstance()
        {
        return(actSelectItem);
        }

        
    private void fillList()
        {
        // A missing SET_COLUMNID leaves index at -1, which ends here with an exception.
        if (index<0) throw new RuntimeException("index == "+index);
            
        ListView listView=(ListView)findViewById(R.id.selectitem_selection);
        
        String defaultString=getIntent().getStringExtra(SET_CURRENTVALUE);
        if (defaultString==null) defaultString="";

        if (index>DBMindNow.COLUMNS.length) // Fill in a static array from the resources
            {
            // In this branch index is used as the resource id of the string array.
            List<String> item_list=Arrays.asList(getResources().getStringArray(index));
            AdaptSpecial adapter=new AdaptSpecial(this, item_list, defaultString);
            listView.setAdapter(adapter);
            
            /*
            Select the current location position
            */
            int position=getIndex(item_list, defaultString);
            // Scrolls to the row equal to the current value, skipped when getIndex returns -1;
            // AdaptSpecial hides that row itself.
            if (position>=0) listView.setSelection(position);
            listView.setOnItemClickListener(new AbsListViewItemClicked());

            /*
            No Scroll-actions for static lists
            */
            findViewById(R.id.selectitem_arrowdown1).setVisibility(View.GONE);
            findViewById(R.id.selectitem_arrowup1).setVisibility(View.GONE);
            }
        else // Fill in the using locations from database
            {
            DBMindNow db=new DBMindNow(this);
            db.open();
            
            DBMindNow.ClsItemAvgPtsCnt result=db.getAllItem(DBMindNow.COLUMNS[index], searchmask, period);
            // No stored items for this column and mask, so the add-new dialog opens instead of a
            // list.
            if (result.size()==0) addNewItem();
            else
                {
                ArrayList<String> itemList=result.items;
                // Only on the first fill, while period is still non-zero, does a caller-supplied
                // SET_LOCATIONS list replace the database items, and only when the database result
                // is non-empty.
                if (period!=0 && getIntent().hasExtra(SET_LOCATIONS)) // Initial call?
                    {
                    itemList=getIntent().getStringArrayListExtra(SET_LOCATIONS);
                    }
                    
                AdaptSpecial adapter=new AdaptSpecial(this, itemList, defaultString);
                listView.setAdapter(adapter);
        
                /*
                Select the current location position
                */
                int position=getIndex(itemList, defaultString);
                if (position>=0) listView.setSelection(position);
                listView.setOnItemClickListener(new AbsListViewItemClicked());
                listView.setOnItemLongClickListener(new AbsListViewItemLongClicked());

                listView.setOnScrollListener(new AbsListViewScrolls());
                }
                
            db.close();
            }
        }


    /**
     * Opens ActMessage with request code 110 to enter a new item; headline, prefix and postfix
     * come from per-column string arrays indexed by index. With an empty search mask the entry and
     * exit texts also come from resources, otherwise the typed mask prefills the entry.
     */
    private void addNewItem()
        {
        Intent intent=new Intent(ActSelectItem.this, ActMessage.class);
        intent.putExtra("Set Headline", getResources().getStringArray(R.array.mindnow_explain)[index]);
        
        if (searchmask.length()==0)
            {
            intent.putExtra("MessageEntry", getResources().getStringArray(R.array.mindnow_entry)[index]);
            intent.putExtra("MessageExit", getResources().getStringArray(R.array.mindnow_exit)[index]);
            }
        else
            {
            intent.putExtra("MessageEntry", searchmask);
            }

        intent.putExtra("MessagePrefix", getResources().getStringArray(R.array.mindnow_prefix)[index]);
        intent.putExtra("MessagePostfix", getResources().getStringArray(R.array.mindnow_postfix)[index]);
        intent.putExtra("MessageOnly", false);
        startActivityForResult(intent, 110); 
        }


    private int getIndex(List<String> list, String match)
        {
        // Linear search returning the first position whose string equals match, or -1; for the
        // list A, B, B and match B it returns 1.
        for (int i=0; i<list.size(); ++i) if (list.get(i).equals(match)) return(i); return(-1);
        }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
        {
        // Any returning dialog counts as closed.
        isMessageOpen=false;
        switch (requestCode)
            {
            case 110: // add a new location
                {
                TextView editText=(TextView)findViewById(R.id.selectitem_searchmask);
                // Clearing a non-empty mask fires afterTextChanged, which resets searchmask, sets
                // period to 0 and refills the list.
                if (editText.getText().length()>0) editText.setText(""); // initiate new FillList() by afterTextChanged-trigger  

                // A new entry is returned at once; on cancel the activity also closes when
                // DBMindNow reports an empty database.
                if (resultCode==RESULT_OK) finishWith(intent.getStringExtra("ResultString"), RESULT_OK);
                else if ((new DBMindNow(this)).isEmpty()) this.finish();
                }
                break;

            case 111: // change all entries of a location
                if (resultCode==RESULT_OK)
                    {
                    String newEntry=intent.getStringExtra("ResultString");
                    
                    DBMindNow db=new DBMindNow(this);
                    // Replaces every oldEntry in this column with the new text before returning
                    // that text.
                    db.changeEntry(DBMindNow.COLUMNS[index], oldEntry, newEntry);
                    finishWith(newEntry, RESULT_OK);
                    }
                break;

            default: 
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }


    /**
     * Always reports RESULT_OK; GET_INDEX carries the resultCode argument, which is the list
     * position for a click (the third row gives 2) and RESULT_OK, that is -1, when a dialog
     * supplied the text. GET_COLUMNID echoes SET_COLUMNID so the caller can tell which column
     * answered.
     */
    private void finishWith(String result, int resultCode)
        {
        Intent back=new Intent();
        back.putExtra(GET_RESULT, result);
        back.putExtra(GET_INDEX, resultCode);
        back.putExtra(GET_COLUMNID, getIntent().getIntExtra(SET_COLUMNID, -1));
        setResult(RESULT_OK, back);
        
        this.finish();
        }


    @Override
    protected void onDestroy()
        {
        // Closes a still-open rename dialog when this activity goes away, reaching it through
        // ActMessage.getInstance().
        if (isMessageOpen) ActMessage.getInstance().finish(); // Close the open subdialog
        super.onDestroy();
        }


    private class TextViewClicked implements View.OnClickListener
        {
        private final ActSelectItem activity=ActSelectItem.this;
            
        public void onClick(View v)
            {
            switch (v.getId())
                {
                case R.id.selectitem_cancel:
                    activity.finish();
                    break;

                case R.id.selectitem_addnew:
                    activity.addNewItem();
                    break;

                default:
                    // Only the cancel and add-new views get this listener, so any other id is
                    // treated as an error.
                    throw new RuntimeException("Undefined case "+v.toString());
                }
            }
        }


    private class EditTextWatcher implements TextWatcher
        {
        private final ActSelectItem activity=ActSelectItem.this;

        public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }


        public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            
        public void afterTextChanged(Editable s)
            {
            // Each edit stores the mask, sets period to 0 so later fills ignore SET_LOCATIONS, and
            // rebuilds the list from the database.
            activity.searchmask=s.toString();
            activity.period=0;
            activity.fillList();
            }
        }

        
    private class AbsListViewItemClicked implements AdapterView.OnItemClickListener
        {
        private final ActSelectItem activity=ActSelectItem.this;

        public void onItemClick(AdapterView<?> arg0, View view, int pos, long row)
            {
            ListView listView=(ListView)activity.findViewById(R.id.selectitem_selection);
            // Returns the row's text, with its position passed on as GET_INDEX.
            activity.finishWith(listView.getItemAtPosition(pos).toString(), pos);
            }
        }
    

    private class AbsListViewItemLongClicked implements AdapterView.OnItemLongClickListener
        {
        private final ActSelectItem activity=ActSelectItem.this;

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
            // The row view is the text view inflated by AdaptSpecial, so its text is the entry to
            // rename.
            activity.oldEntry=((TextView)view).getText().toString();
            // Number of stored rows holding that entry, shown in the dialog headline and postfix.
            int cnt=(new DBMindNow(activity)).getCount(DBMindNow.COLUMNS[activity.index], activity.oldEntry); 

            Intent intent=new Intent(activity, ActMessage.class);
            intent.putExtra("Set Headline", ""+cnt+" "+activity.getString(R.string.selectitem_indb)+" "+activity.oldEntry);
            intent.putExtra("MessagePrefix", activity.getString(R.string.message_changestring));
            intent.putExtra("MessagePostfix", cnt+" "+activity.getString(R.string.selectitem_changeall));
            intent.putExtra("MessageOnly", false);
            intent.putExtra("MessageEntry", activity.oldEntry);
            // Set before starting the dialog so onDestroy knows to close it.
            activity.isMessageOpen=true;
            activity.startActivityForResult(intent, 111);

            // Returning true consumes the long click, so no item click follows.
            return(true);
            }
        }


    private class AbsListViewScrolls implements AbsListView.OnScrollListener
        {
        private final ActSelectItem activity=ActSelectItem.this;

        public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCounter, int totalItemCounter)
            {
            /*
            Downward scrolling
            */
            
            ListView listView=(ListView)activity.findViewById(R.id.selectitem_selection);
            
            ImageView imageView=(ImageView)activity.findViewById(R.id.selectitem_arrowdown1);
            // The down arrow hides once the last item is visible: with 10 items and last visible
            // position 9, 10 equals 1+9.
            if (totalItemCounter==1+listView.getLastVisiblePosition()) imageView.setVisibility(View.GONE);
            else imageView.setVisibility(View.VISIBLE);

            /*
            Upward scrolling
            */
            
            imageView=(ImageView)activity.findViewById(R.id.selectitem_arrowup1);
            // The up arrow hides while the first item is visible.
            if (listView.getFirstVisiblePosition()==0) imageView.setVisibility(View.GONE);
            else imageView.setVisibility(View.VISIBLE);
            } 
        }
    }
