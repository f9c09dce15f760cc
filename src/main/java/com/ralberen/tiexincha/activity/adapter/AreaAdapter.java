/*
 * Shows a list of DictItem entries as single text rows, using each item's value as the label.
 * setItems swaps in the whole list and redraws. Until a list is set, the adapter reports zero
 * rows. Each row keeps its TextView in the view tag, so the view is looked up only once per
 * inflated row.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.DictItem;

import java.util.List;

public class AreaAdapter extends BaseAdapter {
    private List<DictItem> items;
    private LayoutInflater inflater;

    public AreaAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null only while no list has been set. With a list, an out-of-range position fails
     * inside the list's own get.
     */
    public DictItem getItemAt(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * The list is stored by reference. A redraw is requested at once so the attached list view
     * rereads the count and rows.
     */
    public void setItems(List<DictItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.area_item, parent, false);
            text = (TextView)convertView.findViewById(R.id.area_text);
            convertView.setTag(text);
        } else {
            text = (TextView) convertView.getTag();
        }

        // getItemAt is null only when no list is set, but getCount is 0 then, so no row is
        // requested in that state.
        text.setText(getItemAt(position).getValue());
        return convertView;
    }
}
