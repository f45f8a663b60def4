/*
 * Shows each song of a list as a one-line text row holding the song's name.
 */
package com.dalvovik.dalvovik.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvovik.dalvovik.DatabaseUtils.Song;

import java.util.ArrayList;

/**
 * One row per song of an album, showing its name.
 */
public class SongsAdapter extends ArrayAdapter<Song> {

    public SongsAdapter(Context context, ArrayList<Song> songs) {
        super(context, android.R.layout.simple_list_item_1, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform simple_list_item_1 row is a single TextView, so the cast holds. Its text is
        // then replaced with the name instead of the Song's toString().
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
