/*
 * Adapts a list of ConfigRecord into list rows. getView reuses the recycled row when the list
 * gives one and otherwise inflates list_item. It then fills the row's icon, title and description
 * from the record at that position.
 */
package com.vallerel.netburneripsetup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one list_item row per ConfigRecord: its icon, title and description, as SetItemType set
 * them.
 */
public class CustomListViewAdapter extends ArrayAdapter<ConfigRecord> {

    public CustomListViewAdapter(Context context, ArrayList<ConfigRecord> items) {
        super(context, R.layout.list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reusing convertView avoids inflating a new row for every row scrolled into view. A
        // reused row is refilled completely below.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }
        ConfigRecord record = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(record.getImageId());
        ((TextView) row.findViewById(R.id.title)).setText(record.getTitle());
        ((TextView) row.findViewById(R.id.desc)).setText(record.getDesc());
        return row;
    }
}
