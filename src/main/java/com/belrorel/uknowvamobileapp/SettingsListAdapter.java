/*
 * Supplies settings rows that pair an icon resource with a text label, taking both from parallel
 * arrays indexed by position. getView inflates the row layout only when no recycled view is passed
 * in, and caches the row's two child views in a ViewHolder stored as the view's tag. A recycled
 * view reuses that holder, so no lookups are repeated.
 */
package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 *  @File - SettingsListAdapter.java.
 *  List Adapter class for settings list items.
 */
public class SettingsListAdapter extends ArrayAdapter<String> {
    Context context;
    int layoutResId;
    String labels[] = null;
    /**
     * Must be at least as long as labels, since getView indexes it with every position the adapter
     * reports from the items array.
     */
    Integer[] icons = null;

    public SettingsListAdapter(Context context, int layoutResourceId,
                               String[] items, Integer[] icons) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.labels = items;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // Using the Activity's inflater requires the context passed to the constructor to be
            // an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Passing parent with attachToRoot false applies the row XML's layout params without
            // adding the view to the list.
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.settingsListItemText);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int imgResId = icons[position];
        holder.icon.setImageResource(imgResId);
        holder.label.setText(labels[position]);

        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
