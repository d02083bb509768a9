/*
 * Adapts a list of IconText items to rows inflated from the given layout. That layout must contain
 * an ImageView and a TextView found through Rchooser by the names "ivIcon" and "tvName".
 */
package com.belnevo.toucher.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.toucher.Rchooser;

import java.util.ArrayList;

/**
 * One row per IconText: its icon (none when null) and its title.
 */
public class IconTextListAdapter extends ArrayAdapter<IconText> {
    /**
     * Stored so getView can inflate the same layout the adapter was created with.
     */
    private int layout;

    public IconTextListAdapter(Context context, int layout, ArrayList<IconText> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is and only gets its icon and title reset, so both must
        // be set for every position.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        IconText item = getItem(position);
        ((ImageView) view.findViewById(Rchooser.getIdR("ivIcon"))).setImageDrawable(item.icon);
        ((TextView) view.findViewById(Rchooser.getIdR("tvName"))).setText(item.title);
        return view;
    }
}
