/*
 * ArrayAdapter that shows each string in the platform simple_spinner_item row and hides the row
 * whose text equals the selected item, so the list offers only other values; ActSelectItem passes
 * the caller's current value as that item.
 */
package de.elravex.myd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AdaptSpecial extends ArrayAdapter<String>
    {
    private static final int SELECTION_ITEM=android.R.layout.simple_spinner_item;

    private Context context=null;
    private List<String> list=null;
    private String selected;


    public AdaptSpecial(Context context, List<String> items, String selectedItem)
        {
        super(context, SELECTION_ITEM, items);
        this.context=context;
        this.list=items;
        
        // A null selection becomes the empty string, so getView can call equals without a null
        // check.
        if (selectedItem==null) selected="";
        else selected=selectedItem;
        }


    @Override
    public View getView(int position, View view, ViewGroup parent) 
        {
        // Reuses the recycled row when one is given.
        if (view == null) view=LayoutInflater.from(getContext()).inflate(SELECTION_ITEM, parent, false);
        TextView textview = (TextView) view.findViewById(android.R.id.text1);
        textview.setText(list.get(position));

        // The hidden row keeps its list position; visibility is set both ways because a recycled
        // view may carry the other state.
        if (selected.equals(list.get(position))) textview.setVisibility(View.GONE);
        else textview.setVisibility(View.VISIBLE);
        return view;
        }
    }
