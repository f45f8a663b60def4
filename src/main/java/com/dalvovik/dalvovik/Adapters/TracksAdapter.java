/*
 * Shows a queue of tracks from a Cursor in a RecyclerView, one row per cursor row with the song
 * name, album name and album thumbnail. Rows read columns by fixed index, so the cursor's
 * projection order is part of this class's contract. Clicks go to an optional OnClickListener set
 * by the caller. A row tap reports the song's asset id read from the cursor, and the clear button
 * reports the row's adapter position for deletion.
 */
package com.dalvovik.dalvovik.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.R;

public class TracksAdapter extends CursorRecyclerViewAdapter<TracksAdapter.ViewHolder>{
    private final static String LOG_TAG = TracksAdapter.class.getSimpleName();
    private final ImageLoader imageLoader;
    /**
     * Null until setOnClickListener is called; both click handlers ignore taps until then.
     */
    OnClickListener mClickListener;
    /**
     * Indices into the cursor's columns. The query feeding this adapter must project its columns
     * in exactly this order, e.g. index 2 must be the song name and index 6 the album thumbnail
     * URL.
     */
    private static final int COL_SONG_ID = 0;
    private static final int COL_SONG_ASSET_ID = 1;
    private static final int COL_SONG_NAME = 2;
    private static final int COL_SONG_URL = 3;
    private static final int COL_ALBUM_ASSET_ID = 4;
    private static final int COL_ALBUM_NAME = 5;
    private static final int COL_ALBUM_THUMBNAIL = 6;

    /**
     * Non-static so its click handlers can reach the adapter's mClickListener and getCursor().
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView songName,albumName;
        public ImageButton clearButton;
        public NetworkImageView thumbnail;

        public ViewHolder(View view) {
            super(view);
            songName = (TextView) view.findViewById(R.id.track_song_name);
            albumName = (TextView) view.findViewById(R.id.track_album_name);
            clearButton  = (ImageButton) view.findViewById(R.id.track_clear_btn);
            thumbnail  = (NetworkImageView) view.findViewById(R.id.track_thumbnail);

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) mClickListener.onItemDeleteClick(v, getAdapterPosition());
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        final Cursor cursor = getCursor();
                        if (cursor != null) {
                            // The cursor is moved to the clicked row's current adapter position
                            // before reading, so the asset id comes from the row that was tapped,
                            // not from wherever the cursor last stood after binding.
                            cursor.moveToPosition(getAdapterPosition());
                            mClickListener.onItemClick(cursor.getString(COL_SONG_ASSET_ID));
                        }
                    }
                }
            });
        }
    }

    public TracksAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    public interface OnClickListener {
        void onItemClick(String asset_id);
        void onItemDeleteClick(View v, int position);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        viewHolder.songName.setText(cursor.getString(COL_SONG_NAME));
        viewHolder.albumName.setText(cursor.getString(COL_ALBUM_NAME));
        viewHolder.thumbnail.setImageUrl(cursor.getString(COL_ALBUM_THUMBNAIL),imageLoader);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_track_for_queue, parent, false);
        return new ViewHolder(v);
    }

}
