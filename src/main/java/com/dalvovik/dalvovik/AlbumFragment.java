/*
 * Shows one album, picked by its asset id: a list header with the name, the thumbnail over a
 * blurred copy of itself, a view count and collaborator names, and below it the album's songs.
 * Each onStart runs FetchAlbumData with this fragment. Two cursor loaders, started in
 * onActivityCreated and re-run by restartLoaders, read an album–song join and an
 * album–collaborator join, both filtered by the same asset id. A song tap builds a Track from that
 * song and the loaded album and runs an insert loader. When the insert finishes, the track goes to
 * the host activity through OnSongClickedListener.
 */
package com.dalvovik.dalvovik;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalvovik.dalvovik.Adapters.SongsAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.Album;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.DatabaseUtils.Song;
import com.dalvovik.dalvovik.DatabaseUtils.Track;
import com.dalvovik.dalvovik.DatabaseUtils.TrackInsertAsyncTaskLoader;
import com.dalvovik.dalvovik.FetchServerData.FetchAlbumData;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.Utilities.BitmapConverter;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AlbumFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AlbumFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Argument key used by newInstance and read back in onCreate.
     */
    private static final String ARG_ASSET_ID = "asset_id";
    /**
     * Selection argument for both cursor queries and the id handed to FetchAlbumData; it stays
     * null when the fragment has no arguments.
     */
    private String asset_id;
    /**
     * The hosting activity, set in onAttach; it receives the track once the insert loader
     * finishes.
     */
    OnSongClickedListener mCallback;
    /**
     * The activity captured in onCreate; RenderScript, the created TextViews and error toasts use
     * it.
     */
    private Context context;

    private LinearLayout mAlbumData;
    /**
     * Holds the optional "views" label at index 0, followed by one TextView per collaborator.
     */
    private LinearLayout mAlbumDataViews;
    private TextView mAlbumName;
    private ImageView mAlbumThumbnail;
    private SongsAdapter songsAdapter;
    /**
     * Null until the first album cursor with rows arrives, so song taps before then are ignored.
     */
    private Album album;
    private ListView mListView;
    /**
     * The last tapped song as a Track; the insert loader is built from it and onLoadFinished later
     * passes it to the activity.
     */
    private Track track;
    private ProgressBar progressBar;
    private final ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader();

    /**
     * Backing list handed to songsAdapter; onLoadFinished refills it in place and then notifies
     * the adapter.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    public static final String LOG_TAG = AlbumFragment.class.getSimpleName();

    /**
     * Loader ids; each must be distinct within this fragment's LoaderManager, and onCreateLoader
     * and onLoadFinished switch on them.
     */
    private static final int ALBUM_LOADER = 0;
    private static final int TRACK_INSERT_LOADER = 2;
    private static final int ARTIST_LOADER = 1;

    /**
     * Indexes into TOGETHER_COLUMNS by array position, e.g. COL_TOG_SONG_NAME 7 is "Song.name";
     * reordering the array means renumbering these.
     */
    public static final int COL_TOG_ALBUM_ID = 0;
    public static final int COL_TOG_SONG_ID = 5;
    public static final int COL_TOG_ALBUM_ASSET_ID = 1;
    public static final int COL_TOG_SONG_ASSET_ID = 6;
    public static final int COL_TOG_ALBUM_NAME = 2;
    public static final int COL_TOG_SONG_NAME = 7;
    public static final int COL_TOG_ALBUM_THUMBNAIL = 3;
    public static final int COL_TOG_ALBUM_VIEWS = 4;
    public static final int COL_TOG_SONG_URL = 8;
    /**
     * Projection for the album–song join; every row repeats the album columns beside one song's
     * columns.
     */
    private static final String[] TOGETHER_COLUMNS = new String[] {
            "Album._id",
            "Album.asset_id",
            "Album.name",
            "Album.thumbnail",
            "Album.views",
            "Song._id",
            "Song.asset_id",
            "Song.name",
            "Song.url"
    };

    /**
     * Indexes into ARTIST_COLUMNS, e.g. COL_ARTIST_NAME 2 is "Collaborator.name".
     */
    public static final int COL_ARTIST_ID = 0;
    public static final int COL_ARTIST_ASSET_ID = 1;
    public static final int COL_ARTIST_NAME = 2;
    private static final String[] ARTIST_COLUMNS = new String[] {
            "Collaborator._id",
            "Collaborator.artist_id",
            "Collaborator.name"
    };

    /**
     * Header row of the song list; the blurred thumbnail becomes its background.
     */
    View headerView;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AlbumFragment.
     */
    public static AlbumFragment newInstance(String asset_id) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        // The asset id travels in the arguments Bundle, which the framework restores when it
        // recreates the fragment through the empty constructor.
        args.putString(ARG_ASSET_ID, asset_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs a fresh server fetch on every start; onPause cancels pending Volley requests under
        // FetchAlbumData.LOG_TAG.
        new FetchAlbumData(this.context, this.asset_id, this).execute();
    }

    public AlbumFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.asset_id = getArguments().getString(ARG_ASSET_ID);
        }
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_album_listview, container, false);

        // Inflated without a parent and added as a list header, so list positions are one ahead of
        // adapter indexes.
        headerView = inflater.inflate(R.layout.fragment_album_listview_header, null);

        progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
        // Hidden here; onCreateLoader shows it for the album query.
        progressBar.setVisibility(View.GONE);
        mAlbumThumbnail = (ImageView) headerView.findViewById(R.id.fragment_album_thumbnail);

        mListView = (ListView) view.findViewById(R.id.fragment_album_songs);
        mAlbumData = (LinearLayout) headerView.findViewById(R.id.fragment_album_data);
        mAlbumName = (TextView) mAlbumData.findViewById(R.id.fragment_album_name);
        mAlbumDataViews = (LinearLayout) mAlbumData.findViewById(R.id.fragment_album_data_views);

        // Added before setAdapter, which older ListView versions require for header views.
        mListView.addHeaderView(headerView);
        songsAdapter = new SongsAdapter(this.context, songs);
        mListView.setAdapter(songsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view
                if (position > 0) {
                    if (album != null) {
                        // Turns a list position into an adapter index, e.g. position 3 is songs
                        // index 2.
                        Song tempSong = songsAdapter.getItem(position - 1);
                        track = new Track(tempSong.getAsset_id(), tempSong.getName(), tempSong.getUrl(),
                                album.getAsset_id(), album.getName(), album.getThumbnail(), 0);
                        insertTrack();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reconnects to an existing loader, for example after a configuration change,
        // instead of querying again.
        getLoaderManager().initLoader(ALBUM_LOADER, null, this);
        getLoaderManager().initLoader(ARTIST_LOADER, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the interface fails at attach time, with a message naming the
            // activity.
            mCallback = (OnSongClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSongClickedListener");
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle("Album");
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        VolleySingleton.getInstance().cancelPendingRequests(FetchAlbumData.LOG_TAG);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnSongClickedListener {
        void songClicked(Track track);
        void stopMusic();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case ALBUM_LOADER: {
                // Stays visible until an album cursor with at least one row arrives; an empty
                // result leaves it showing.
                progressBar.setVisibility(View.VISIBLE);
                return new CursorLoader(getActivity(), DataContract.AlbumJoinSongEntry.CONTENT_URI,
                        TOGETHER_COLUMNS, "Album.asset_id=?",
                        new String[] {asset_id}, null);
            }
            case ARTIST_LOADER: {
                return new CursorLoader(getActivity(), DataContract.AlbumJoinCollaboratorEntry.CONTENT_URI,
                        ARTIST_COLUMNS, "AlbumJoinCollaborator.album_id=?",
                        new String[] {asset_id}, null);
            }
            case TRACK_INSERT_LOADER: {
                // A new loader is built on each restartLoader, so it carries the track current at
                // that moment.
                return new TrackInsertAsyncTaskLoader(getContext(), track);
            }
            default:
                throw new UnsupportedOperationException("Unknown loader in album fragment");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case ALBUM_LOADER: {
                // moveToFirst both rejects an empty cursor and places the cursor on the first row,
                // which the album fields and the do-while below rely on.
                if (data != null && data.moveToFirst()) {
                    album = new Album();
                    progressBar.setVisibility(View.GONE);

                    // Album fields come from the first row only; later rows repeat the same
                    // values.
                    String album_name = data.getString(COL_TOG_ALBUM_NAME);
                    int album_views = data.getInt(COL_TOG_ALBUM_VIEWS);
                    String album_thumbnail = data.getString(COL_TOG_ALBUM_THUMBNAIL);

                    album.setName(album_name);
                    album.setViews(album_views);
                    album.setThumbnail(album_thumbnail);
                    album.setAssetId(data.getString(COL_TOG_ALBUM_ASSET_ID));

                    // Volley's ImageLoader can call onResponse first with a null bitmap when the
                    // image is not cached and again when it arrives, so the null check skips the
                    // first call.
                    imageLoader.get(album_thumbnail, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            if (imageContainer.getBitmap() != null) {
                                // The blur is set up with a four-byte U8_4 element, so the bitmap
                                // is first converted to ARGB_8888.
                                Bitmap in = BitmapConverter.RGB565toARGB888(imageContainer.getBitmap());
                                // Blur a copy of the thumbnail for the header background
                                final Bitmap outBitmap = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
                                RenderScript rs = RenderScript.create(context);
                                final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                                Allocation tmpIn = Allocation.createFromBitmap(rs, in, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
                                Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
                                theIntrinsic.setInput(tmpIn);
                                // Blur radius in pixels; ScriptIntrinsicBlur accepts values from
                                // above 0 up to 25.
                                theIntrinsic.setRadius(12f);
                                theIntrinsic.forEach(tmpOut);
                                // Copies the blurred pixels from the RenderScript allocation back
                                // into outBitmap before the allocations are destroyed below.
                                tmpOut.copyTo(outBitmap);
                                headerView.setBackground(new BitmapDrawable(outBitmap));
                                mAlbumThumbnail.setImageBitmap(in);
                                rs.destroy();
                                tmpIn.destroy();
                                tmpOut.destroy();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Load failures appear only as a short toast; the header keeps its
                            // previous image.
                            Toast.makeText(context, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    mAlbumName.setText(album_name);
                    // The label stands first in the container the artist branch fills; a reload
                    // replaces it, and the artist branch keeps it.
                    mAlbumDataViews.removeView(mAlbumDataViews.findViewWithTag("views"));
                    // With a count of 0, no label is added, so the container starts with the
                    // artist names.
                    if (album_views!=0) {
                        TextView views = new TextView(context);
                        views.setTextSize(12.0f);
                        views.setTextColor(getResources().getColor(R.color.white));
                        views.setShadowLayer(8.0f, 4.0f, 4.0f, getResources().getColor(R.color.black));
                        views.setText("Views: " + Integer.toString(album_views) + " |");
                        views.setGravity(Gravity.CENTER_HORIZONTAL);
                        views.setSingleLine(true);
                        LinearLayout.LayoutParams viewsLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        viewsLp.setMargins(5, 0, 5, 0);
                        views.setLayoutParams(viewsLp);
                        views.setTag("views");
                        mAlbumDataViews.addView(views, 0);
                    }
                    // Both are emptied before the refill so a reloaded cursor does not append
                    // duplicate songs.
                    songs.clear();
                    songsAdapter.clear();
                    // do-while because moveToFirst above already placed the cursor on the first
                    // row.
                    do {
                        String song_name = data.getString(COL_TOG_SONG_NAME);
                        Long song_id = data.getLong(COL_TOG_SONG_ID);
                        String song_url = data.getString(COL_TOG_SONG_URL);
                        String song_asset_id = data.getString(COL_TOG_SONG_ASSET_ID);
                        Song song = new Song();
                        song.set_id(song_id);
                        song.setAsset_id(song_asset_id);
                        song.setUrl(song_url);
                        song.setName(song_name);
                        songs.add(song);
                    } while (data.moveToNext());
                    songsAdapter.notifyDataSetChanged();

                }
                break;
            }
            case ARTIST_LOADER: {
                if (data != null) {
                    // One LayoutParams object is shared by every artist view made in this pass.
                    LinearLayout.LayoutParams artistLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    artistLp.setMargins(5, 0, 5, 0);
                    if (data.moveToFirst()) {
                        // Old artist views, those after the views label, are removed only when at
                        // least one row came back. An empty result keeps whatever was shown before.
                        int firstArtist = mAlbumDataViews.indexOfChild(mAlbumDataViews.findViewWithTag("views")) + 1;
                        mAlbumDataViews.removeViews(firstArtist, mAlbumDataViews.getChildCount() - firstArtist);
                        do {
                            String artistName = data.getString(COL_ARTIST_NAME);
                            Long artistId = data.getLong(COL_ARTIST_ID);
                            TextView artist = new TextView(context);
                            artist.setTextSize(12.0f);
                            artist.setTextColor(getResources().getColor(R.color.white));
                            artist.setShadowLayer(8.0f, 4.0f, 4.0f, getResources().getColor(R.color.black));
                            artist.setGravity(Gravity.CENTER_HORIZONTAL);
                            artist.setSingleLine(true);
                            artist.setLayoutParams(artistLp);
                            // Separators go on all but the last name, e.g. two artists show as "A
                            // |" and "B".
                            if (!data.isLast()) {
                                artist.setText(artistName + " |");
                            } else {
                                artist.setText(artistName);
                            }
                            artist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            mAlbumDataViews.addView(artist);
                        } while (data.moveToNext());
                    }
                }
                break;
            }
            case TRACK_INSERT_LOADER: {
                // The cursor result is not read; the finished load only signals that the tapped
                // track can go to the activity.
                mCallback.songClicked(this.track);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown loader in album fragment");
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void insertTrack() {
        // restartLoader drops the previous insert loader so each tap inserts its own track, and
        // forceLoad starts the load at once.
        getLoaderManager().restartLoader(TRACK_INSERT_LOADER, null, this).forceLoad();
    }

    /**
     * Re-runs both queries so the header and song list show the current database contents.
     */
    public void restartLoaders () {
        getLoaderManager().restartLoader(ALBUM_LOADER, null, this);
        getLoaderManager().restartLoader(ARTIST_LOADER, null, this);
    }

}
