/*
 * Lists the albums of one album list, picked by its pk, and sets the activity title to the list's
 * name. Each onStart and each swipe refresh run FetchSingleAlbumListData with this fragment. A
 * cursor loader, started in onResume and re-run through restartLoaders, reads an album-list–album
 * join filtered by pk and refills the adapter. refreshingDone stops the swipe spinner. Tapping an
 * album asks MainActivity to open that album's fragment.
 */
package com.dalvovik.dalvovik;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalvovik.dalvovik.Adapters.PictureAlbumsAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.Album;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.FetchServerData.FetchSingleAlbumListData;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AlbumListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AlbumListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String ARG_PK = "param1";
    private static final String ARG_NAME = "param2";

    /**
     * List key used in the query selection and passed to the fetch; it keeps the default 0 when
     * there are no arguments.
     */
    private int pk;
    private String name;
    private ListView mAlbumListAlbums;
    private PictureAlbumsAdapter albumsAdapter;
    private ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;


    private static final String TAG_FOR_ALBUM_LOADER_KEY = "TAG_FOR_ALBUM_LOADER_KEY";

    private static final int ALBUMLIST_LOADER = 0;
    /**
     * Projection for the album-list–album join; the COL_TOG_ indexes below are positions in this
     * array, e.g. COL_TOG_ALBUM_THUMBNAIL 6 is "Album.thumbnail".
     */
    private static final String[] TOGETHER_COLUMNS = new String[] {
            "AlbumList._id",
            "AlbumList.name",
            "AlbumList.pk",
            "Album._id",
            "Album.asset_id",
            "Album.name",
            "Album.thumbnail",
    };

    private static final int COL_TOG_ALBUMLIST_ID = 0;
    private static final int COL_TOG_ALBUMLIST_NAME = 1;
    private static final int COL_TOG_ALBUMLIST_PK = 2;
    private static final int COL_TOG_ALBUM_ID = 3;
    private static final int COL_TOG_ALBUM_ASSET_ID = 4;
    private static final int COL_TOG_ALBUM_NAME = 5;
    private static final int COL_TOG_ALBUM_THUMBNAIL = 6;

    /**
     * Set in onAttach and cleared in onDetach, which is why onButtonPressed checks it for null.
     */
    private OnFragmentInteractionListener mListener;

    public static AlbumListFragment newInstance(int pk, String name) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PK, pk);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent.
            pk = getArguments().getInt(ARG_PK);
            name = getArguments().getString(ARG_NAME);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start asks the server again; onPause cancels pending requests under
        // FetchSingleAlbumListData.TAG.
        getAlbums();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);

        mAlbumListAlbums = (ListView) view.findViewById(R.id.fragment_album_list_albumsList);
        // Starts with an empty list; onLoadFinished fills it from the cursor.
        albumsAdapter = new PictureAlbumsAdapter(getActivity(), new ArrayList<Album>());
        mAlbumListAlbums.setAdapter(albumsAdapter);
        mAlbumListAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity())
                        .open_album_fragment(albumsAdapter.getItem(position).getAsset_id(), true);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // A pull repeats the fetch, and the spinner keeps turning until refreshingDone is called.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            getAlbums();
        }
    });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        VolleySingleton.getInstance().cancelPendingRequests(FetchSingleAlbumListData.TAG);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is the name argument, which is null when no arguments were given.
        getActivity().setTitle(name);
        // On later resumes initLoader reuses the existing loader instead of querying again; the
        // bar is hidden after the call here and again in onLoadFinished.
        getLoaderManager().initLoader(ALBUMLIST_LOADER, null, this);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static final String TAG = AlbumListFragment.class.getSimpleName();

    private void getAlbums() {
        new FetchSingleAlbumListData(getActivity(), pk, this).execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case ALBUMLIST_LOADER: {
                progressBar.setVisibility(View.VISIBLE);
                // Rows are sorted by list ordering, then album ordering, both descending; pk goes
                // in as a string selection argument.
                return new CursorLoader(getActivity(), DataContract.AlbumListJoinAlbumEntry.CONTENT_URI,
                        TOGETHER_COLUMNS, "AlbumList.pk=?",
                        new String[] {Integer.toString(pk)},
                        "AlbumList.ordering DESC, Album.ordering DESC");
            }
            default:
                throw new UnsupportedOperationException("Unknown loader in album fragment");
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case ALBUMLIST_LOADER: {
                // Hidden whether or not the cursor has rows.
                progressBar.setVisibility(View.GONE);
                // An empty or null cursor leaves the albums already shown in place.
                if (data != null && data.moveToFirst()) {
                    // The adapter is cleared and then given the complete new list, so a reload
                    // replaces the albums rather than adding to them.
                    albumsAdapter.clear();
                    ArrayList<Album> albums = new ArrayList<>();
                    do {
                        Album tempAlbum = new Album();
                        tempAlbum.set_id(data.getLong(COL_TOG_ALBUM_ID));
                        tempAlbum.setAssetId(data.getString(COL_TOG_ALBUM_ASSET_ID));
                        tempAlbum.setName(data.getString(COL_TOG_ALBUM_NAME));
                        tempAlbum.setThumbnail(data.getString(COL_TOG_ALBUM_THUMBNAIL));
                        albums.add(tempAlbum);
                    } while (data.moveToNext());
                    albumsAdapter.addAll(albums);
                }
            }
            break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void restartLoaders () {
        // Re-runs the query so the list matches the current database contents.
        getLoaderManager().restartLoader(ALBUMLIST_LOADER, null, this);
    }

    public void refreshingDone() {
        // Stops the swipe-refresh indicator started by a pull.
        swipeRefreshLayout.setRefreshing(false);
    }


}
