/*
 * Fills the horizontal album strip inside each album-list row: each item shows an Album's
 * thumbnail, loaded over the network, and its name. The image loader is fetched once per adapter
 * from the Volley singleton and reused for every row. Row views are recycled through a ViewHolder
 * stored in the view's tag.
 */
package com.dalvovik.dalvovik.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvovik.dalvovik.DatabaseUtils.Album;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.R;

import java.util.ArrayList;

public class PictureAlbumsAdapter extends ArrayAdapter<Album>{
    private final ImageLoader imageLoader;

    public PictureAlbumsAdapter(Context context, ArrayList<Album> albums) {
        super(context, 0, albums);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Album album = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_album_with_picture,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.list_item_album_with_picture_albumImage);
            viewHolder.albumName = (TextView) convertView.findViewById(R.id.list_item_album_with_picture_albumName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object
        viewHolder.thumbnail.setImageUrl(album.getThumbnail(),imageLoader);
        viewHolder.albumName.setText(album.getName());
        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView thumbnail;
        TextView albumName;
    }
}
