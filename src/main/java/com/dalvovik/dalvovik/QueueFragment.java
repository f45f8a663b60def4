/*
 * Shows the queued tracks from the track content URI in a RecyclerView and lets the user play or
 * delete them. onCreateView sets up the list and starts the track cursor loader. A delete click
 * stores the row id in track_id, tells the host, then restarts a second loader that runs
 * TrackDeleteAsyncTaskLoader with that id. The host activity must implement
 * OnListFragmentInteractionListener; the reference is held from onAttach to onDetach. The column
 * count passed to newInstance chooses a linear or a grid layout.
 */
package com.dalvovik.dalvovik;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvovik.dalvovik.Adapters.TracksAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.DatabaseUtils.TrackDeleteAsyncTaskLoader;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class QueueFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    //    Track loader
    private static final int TRACK_LOADER = 0;
    private static final int TRACK_DELETE_LOADER = 1;

    private static final String LOG_TAG = QueueFragment.class.getSimpleName();
    /**
     * The public COL_ constants below are positions in this projection and must change with it.
     */
    private static final String[] TRACK_COLUMNS = {
            "Track._id",
            "Track.song_asset_id",
            "Track.song_name",
            "Track.song_url",
            "Track.album_asset_id",
            "Track.album_name",
            "Track.album_thumbnail",
    };

    //    Adapters
    TracksAdapter tracksAdapter;
    //    Indices into TRACK_COLUMNS
    public static final int COL_SONG_ID = 0;
    public static final int COL_SONG_ASSET_ID = 1;
    public static final int COL_SONG_NAME = 2;
    public static final int COL_SONG_URL = 3;
    public static final int COL_ALBUM_ASSET_ID = 4;
    public static final int COL_ALBUM_NAME = 5;
    public static final int COL_ALBUM_THUMBNAIL = 6;
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1, a single-column linear list, when no arguments were set.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private ListView queueList;
    /**
     * Shared between the delete click and onCreateLoader; it must be set before the delete loader
     * is restarted, because the loader reads it when created.
     */
    private long track_id;

    public QueueFragment() {
    }

    /**
     * The column count goes into the fragment's arguments, which the framework restores when it
     * recreates the fragment.
     */
    public static QueueFragment newInstance(int columnCount) {
        QueueFragment fragment = new QueueFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queue_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Example: a count of 0 or 1 gives a linear list, and 3 gives a three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Created with a null cursor; onLoadFinished supplies the data through swapCursor.
            tracksAdapter = new TracksAdapter(getActivity(), null);
            recyclerView.setAdapter(tracksAdapter);
            tracksAdapter.setOnClickListener(new TracksAdapter.OnClickListener() {
                @Override
                public void onItemDeleteClick(View view, int position) {
                    // The adapter's item id at the clicked position is used as the track row id
                    // for the delete.
                    track_id = tracksAdapter.getItemId(position);
                    deleteTrack();
                }

                @Override
                public void onItemClick(String asset_id) {
                    mListener.playSongWhenTrackClickedInQ(asset_id);
                }

            });
            recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                    .size(4).build());

        }
        // Started here rather than in onActivityCreated; on recreation initLoader reconnects to
        // the existing loader and its cursor.
        getLoaderManager().initLoader(TRACK_LOADER, null, this);
        return view;
    }

    @Override
    public void onResume() {
        getActivity().setTitle("Playlist");
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no click is forwarded to an activity the fragment has left.
        mListener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Declared as AsyncTaskLoader so that it can hold both a CursorLoader and a
        // TrackDeleteAsyncTaskLoader.
        AsyncTaskLoader loader;
        switch (id) {
            case TRACK_LOADER: {
                loader = new CursorLoader(getActivity(),
                        DataContract.TrackEntry.CONTENT_URI,
                        TRACK_COLUMNS, // columns to return
                        null, // columns for the "where" clause
                        null, // values for the "where" clause
                        "track_ordering ASC");   // sort order
                break;
            }
            case TRACK_DELETE_LOADER: {
                // Receives the track_id value that was current when the loader was created.
                loader = new TrackDeleteAsyncTaskLoader(getContext(), track_id);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown loader in album fragment");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case TRACK_LOADER: {
                tracksAdapter.swapCursor(data);
                break;
            }
            case TRACK_DELETE_LOADER: {
                // Only redraws the list; the rows themselves come from TRACK_LOADER's cursor.
                tracksAdapter.notifyDataSetChanged();
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown loader in album fragment");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        tracksAdapter.swapCursor(null);
    }

    private void deleteTrack() {
        // The host is told about the delete before the delete loader starts.
        mListener.notifyActivityTrackDeleted(track_id);
        // restartLoader creates a new delete loader with the current track_id each time, and
        // forceLoad makes it load immediately.
        getLoaderManager().restartLoader(TRACK_DELETE_LOADER, null, this).forceLoad();
    }

    public interface OnListFragmentInteractionListener {
        void notifyActivityTrackDeleted(long track_id);

        void playSongWhenTrackClickedInQ(String asset_id);
    }
}
