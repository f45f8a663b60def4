/*
 * Feeds a vertical list where each row shows one AlbumList: its name, a "show more" label and a
 * horizontal TwoWayView of its albums filled by a PictureAlbumsAdapter. getView recycles rows
 * through the ViewHolder kept in each view's tag, and on every bind it rewires the row's inner
 * adapter and click handlers. Clicks reach MainActivity to open either one album or the whole
 * list. findAlbumList maps a list pk to its index in the list given to the constructor.
 */
package com.dalvovik.dalvovik.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvovik.dalvovik.DatabaseUtils.AlbumList;
import com.dalvovik.dalvovik.MainActivity;
import com.dalvovik.dalvovik.R;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

public class AlbumListsAdapter extends ArrayAdapter<AlbumList>{
    private Context mContext;
    private final String TAG = AlbumListsAdapter.class.getSimpleName();
    private ArrayList<AlbumList> albumLists = new ArrayList<AlbumList>();

    public AlbumListsAdapter(Context context, ArrayList<AlbumList> albumLists) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default item views.
        super(context, 0, albumLists);
        mContext = context;
        this.albumLists = albumLists;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final AlbumList albumList = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_albumlist,
                    parent, false);
            viewHolder.albumListName = (TextView) convertView.findViewById(R.id.name_albumlist);
            viewHolder.listView = (TwoWayView) convertView.findViewById(R.id.two_way_view_list);
            viewHolder.showMore = (TextView) convertView.findViewById(R.id.show_more);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object
        viewHolder.albumListName.setText(albumList.getName());
        viewHolder.listView.setItemMargin(10);
        // A new inner adapter and new listeners are set on every bind, so a recycled row never
        // keeps the previous row's albums or clicks. The listeners capture this row's albumList
        // and albumsAdapter.
        final PictureAlbumsAdapter albumsAdapter = new PictureAlbumsAdapter(getContext(),albumList.getAlbums());
        viewHolder.listView.setAdapter(albumsAdapter);
        viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Here position is the tapped album's index inside the horizontal list, not the
                // outer row position. Clicks do nothing unless the context is a MainActivity.
                if (mContext instanceof MainActivity) {
                    ((MainActivity)mContext).open_album_fragment(albumsAdapter.getItem(position).getAsset_id(), true);
                }
            }
        });
        viewHolder.albumListName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof MainActivity) {
                    ((MainActivity)mContext).open_albumlist_fragment(albumList.getPk(),albumList.getName());
                }
            }
        });
        viewHolder.showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof MainActivity) {
                    ((MainActivity)mContext).open_albumlist_fragment(albumList.getPk(),albumList.getName());
                }
            }
        });
        return convertView;
    }

    /**
     * A linear scan that returns the index of the first list whose pk matches, or -1 when none
     * does, including on an empty list.
     */
    public int findAlbumList(long pk) {
        for (int i = 0; i < albumLists.size(); i++) {
            if (albumLists.get(i).getPk() == pk) {
                return i;
            }
        }
        return -1;
    }

    public static class ViewHolder {
        TextView albumListName;
        TextView showMore;
        TwoWayView listView;
    }
}
