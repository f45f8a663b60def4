/*
 * Shows a list of album lists under a header pager of app ads, and fills both from two cursor
 * loaders. onCreateView builds the views and adapters. onActivityCreated then starts both loaders,
 * so the progress bar and adapters already exist when the loader callbacks run. When the
 * album-list loader finishes, its joined rows are folded into AlbumList objects grouped by pk;
 * when the ad loader finishes, one pager page is inflated per row. Between onResume and onPause, a
 * Handler-posted runnable advances the pager every 5000 ms; onPause also cancels pending Volley
 * requests under two tags. The host activity must implement OnAddClickedListener, which receives
 * an ad's promotion type and id when its image is clicked.
 */
package com.dalvovik.dalvovik;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.dalvovik.dalvovik.Adapters.AlbumListsAdapter;
import com.dalvovik.dalvovik.Adapters.AppAddPagerAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.Album;
import com.dalvovik.dalvovik.DatabaseUtils.AlbumList;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.FetchServerData.FetchAlbumLists;
import com.dalvovik.dalvovik.FetchServerData.FetchAppAds;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.Utilities.ResizableNetworkImageView;
import com.dalvovik.dalvovik.Utilities.ResizableViewPager;

import java.util.ArrayList;

public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

//    Class to control the fragment's logic

    private static final int ALBUMLIST_LOADER = 0;
    /**
     * Projection for the AlbumList/Album join; names are table-qualified because both tables have
     * _id and name columns.
     */
    private static final String[] TOGETHER_COLUMNS = {
            "AlbumList._id",
            "AlbumList.name",
            "AlbumList.pk",
            "Album._id",
            "Album.asset_id",
            "Album.name",
            "Album.thumbnail",
    };
    // These indices are tied to TOGETHER_COLUMNS.  If TOGETHER_COLUMNS changes, these
    // must change.
    private static final int COL_TOG_ALBUMLIST_ID = 0;
    private static final int COL_TOG_ALBUMLIST_NAME = 1;
    private static final int COL_TOG_ALBUMLIST_PK = 2;
    private static final int COL_TOG_ALBUM_ID = 3;
    private static final int COL_TOG_ALBUM_ASSET_ID = 4;
    private static final int COL_TOG_ALBUM_NAME = 5;
    private static final int COL_TOG_ALBUM_THUMBNAIL = 6;
    private final String LOG_TAG = MainFragment.class.getSimpleName();
    /**
     * Taken once when the fragment is constructed and used to load each ad page's image from its
     * URL.
     */
    private final ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader();
    /**
     * Set in onAttach; the ad click listener checks it for null before calling it.
     */
    OnAddClickedListener mCallback;
    private AlbumListsAdapter albumListsAdapter;
    private ListView listView;
    /**
     * Read by the runnable on every tick, so setting it false ends the self-rescheduling chain at
     * the next run even if a post is still queued.
     */
    private boolean isRunnableRunning = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; the
     * runnable's pager updates run there.
     */
    private Handler handler = new Handler();

    private ResizableViewPager mViewPager;
    private AppAddPagerAdapter mPageAdapter;
    private LayoutInflater inflater;
    private ProgressBar progressBar;

    /**
     * Indices into APP_ADS_COLUMNS, declared out of order: 0 _id, 1 name, 2 img, 3 ordering, 4
     * promotion type, 5 promotion id.
     */
    private static final int APP_ADD_LOADER = 1;
    private static final int COL_APP_ADD_NAME = 1;
    private static final int COL_APP_ADD_IMG = 2;
    private static final int COL_APP_ADD_PROMOTION_TYPE = 4;
    private static final int COL_APP_ADD_PROMOTION_ID = 5;
    private static final int COL_APP_ADD_ID = 0;
    private static final int COL_APP_ADD_ORDERING = 3;
    private static final String[] APP_ADS_COLUMNS = {
            "AppAdd._id",
            "AppAdd.app_add_name",
            "AppAdd.app_add_img",
            "AppAdd.app_add_ordering",
            "AppAdd.app_add_promotion_type",
            "AppAdd.app_add_promotio_id",
    };
    /**
     * Static, so one list is shared by every instance and outlives fragment recreation;
     * onCreateLoader clears it and onLoadFinished rebuilds it.
     */
    private static ArrayList<AlbumList> albumListArray = new ArrayList<>();
    /**
     * Holds the runnable made by the most recent createNewRunnable call, and stopRunnable removes
     * only that one.
     */
    private Runnable runnable;

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept because the ad pages are inflated later, in onLoadFinished.
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Starts empty; onLoadFinished fills it from albumListArray.
        albumListsAdapter = new AlbumListsAdapter(getActivity(), new ArrayList<AlbumList>());
        listView = (ListView) rootView.findViewById(R.id.list_of_albumlist);

//        Progress bar start
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Stays visible until the ad loader delivers a non-null cursor.
        progressBar.setVisibility(View.VISIBLE);

//        Popar main header fragments
        View headerView = inflater.inflate(R.layout.fragment_main_header, null);

//        Create the view pager, page adapter
        mViewPager = (ResizableViewPager) headerView.findViewById(R.id.app_add_page);
        mPageAdapter = new AppAddPagerAdapter();

//        Add listview header ad AppAdd pager adapter
        listView.addHeaderView(headerView);
        listView.setAdapter(albumListsAdapter);
        mViewPager.setAdapter(mPageAdapter);
//        Create a runnable to auto change page of view pager
        createNewRunnable();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mainfragment, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with these ids, for example after a configuration
        // change, instead of querying again.
        getLoaderManager().initLoader(ALBUMLIST_LOADER, null, this);
        getLoaderManager().initLoader(APP_ADD_LOADER, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().setTitle("Wave Music");
        // Resumes auto-paging; startRunnable does nothing if the flag is already set.
        startRunnable();
    }


    @Override
    public void onPause() {
        super.onPause();
        stopRunnable();
        // Cancels queued Volley requests whose tag equals these two constants, so their responses
        // do not arrive while the fragment is paused.
        VolleySingleton.getInstance().cancelPendingRequests(FetchAlbumLists.TAG);
        VolleySingleton.getInstance().cancelPendingRequests(FetchAppAds.LOG_TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnAddClickedListener so we can send events to the host
            mCallback = (OnAddClickedListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
//        For loading album's list
        CursorLoader loader;
        // Shown whenever either loader is created; only the ad loader's finish hides it again.
        progressBar.setVisibility(View.VISIBLE);
        switch (id) {
            case ALBUMLIST_LOADER: {
                // Both the adapter and the shared static array are emptied before the query runs.
                albumListsAdapter.clear();
                albumListArray.clear();
                // Rows are sorted by list ordering and then by album ordering, both descending, so
                // each list receives its albums in that order.
                loader = new CursorLoader(getContext(),
                        DataContract.AlbumListJoinAlbumEntry.CONTENT_URI,
                        TOGETHER_COLUMNS, // projection
                        null, // selection
                        null, // selection args
                        "AlbumList.ordering DESC, Album.ordering DESC"); // sort order
                break;
            }
            case APP_ADD_LOADER: {
                loader = new CursorLoader(getContext(),
                        DataContract.AppAddEntry.CONTENT_URI,
                        APP_ADS_COLUMNS, // projection
                        null, // selection
                        null, // selection args
                        "AppAdd.app_add_ordering DESC"); // sort order
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown loader in main fragment");
        }
        return loader;
    }

    /**
     * Linear search by pk that returns the index or -1, so each rebuild costs rows times lists.
     * Example: with pks [7, 3], pk 3 gives 1 and pk 9 gives -1.
     */
    private static int findIfAlbumListInsideArray(long pk) {
//        Checks if an album list already exists in the list

        for (int i = 0; i < albumListArray.size(); i++) {
            if (albumListArray.get(i).getPk() == pk) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ALBUMLIST_LOADER: {
                AlbumList albumList;
                long albumList_Id;
                String albumListName;
                int albumListPk;
                int indexFound;
                // A null or empty cursor skips the rebuild, and the current contents of
                // albumListArray replace the adapter's as they stand.
                albumListsAdapter.clear();
                // moveToFirst returns false for an empty cursor, which skips the rebuild.
                if (data != null && data.moveToFirst()) {
                    albumListArray.clear();
                    do {
//                        Find if the album list already exists in the album list array
                        albumListPk = data.getInt(COL_TOG_ALBUMLIST_PK);
                        // Example: rows (pk 7, A), (pk 7, B), (pk 3, C) yield two lists, pk 7
                        // holding A and B and pk 3 holding C, in the order they were first seen.
                        indexFound = findIfAlbumListInsideArray(albumListPk);

                        if (indexFound == -1) {
//                            Album list not in array, create new one
                            albumListName = data.getString(COL_TOG_ALBUMLIST_NAME);
                            albumList_Id = data.getLong(COL_TOG_ALBUMLIST_ID);
                            albumList = new AlbumList();
                            albumList.set_id(albumList_Id);
                            albumList.setName(albumListName);
                            albumList.setPk(albumListPk);
                        } else {
//                            Album list already in array, get the corresponding album list
                            albumList = albumListArray.get(indexFound);
                        }
//                        Adding the new album to the album list
                        Album tempAlbum = new Album();
                        tempAlbum.setName(data.getString(COL_TOG_ALBUM_NAME));
                        tempAlbum.setAssetId(data.getString(COL_TOG_ALBUM_ASSET_ID));
                        tempAlbum.setThumbnail(data.getString(COL_TOG_ALBUM_THUMBNAIL));
                        tempAlbum.set_id(data.getLong(COL_TOG_ALBUM_ID));

                        albumList.addAlbum(tempAlbum);

                        // A new list is appended only after its first album is added, so every
                        // list in the array holds at least one album.
                        if (indexFound == -1) {
                            albumListArray.add(albumList);
                        }

                    } while (data.moveToNext());
                }
                albumListsAdapter.addAll(albumListArray);
                albumListsAdapter.notifyDataSetChanged();
                break;
            }
            case APP_ADD_LOADER: {
                // A null cursor leaves the existing pages and the progress bar unchanged.
                if (data != null) {
                    // Existing pages are removed first so that a reload does not duplicate them.
                    mPageAdapter.clearViews(mViewPager);
                    if (data.moveToFirst()) {
                        do {

//                            Create a new page view/
                            final FrameLayout appAddPageViews = (FrameLayout) this.inflater.inflate(R.layout.fragment_app_add_page, null);

                            final ResizableNetworkImageView appAddImage = (ResizableNetworkImageView) appAddPageViews.findViewById(R.id.app_add_page_image);
                            appAddImage.setImageUrl(data.getString(COL_APP_ADD_IMG), imageLoader);
                            // Copied into final locals so each page's click listener keeps its own
                            // row's values after the cursor moves on.
                            final String promotion_type = data.getString(COL_APP_ADD_PROMOTION_TYPE);
                            final String promotion_id = data.getString(COL_APP_ADD_PROMOTION_ID);
                            appAddImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mCallback != null) {
                                        mCallback.onAppAddClicked(promotion_type, promotion_id);
                                    }
                                }
                            });
                            // Each page triggers its own notifyDataSetChanged through addView.
                            addView(appAddPageViews);
                        } while (data.moveToNext());
                    }
                    progressBar.setVisibility(View.GONE);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown loader in main fragment");
        }
    }

    /**
     * Nothing to release: the album adapter holds built objects and the ad pages hold copied
     * strings, not the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public interface OnAddClickedListener {
        void onAppAddClicked(String promotion_type, String promotion_id);
    }

    private void setRunnableState(boolean state) {
        isRunnableRunning = state;
    }

    /**
     * The runnable reschedules itself every 5000 ms while the flag is true. With no pages the
     * count is 0, so the else branch asks for page 1, which ViewPager ignores when its adapter is
     * empty.
     */
    private void createNewRunnable() {
        runnable = new Runnable() {
            public void run() {
                if (isRunnableRunning) {
                    if (mViewPager != null) {
                        int count = mViewPager.getCurrentItem();
                        // After the last page it wraps to page 0, otherwise it advances one with
                        // animation; with 3 pages the sequence is 0, 1, 2, 0.
                        if (count == mPageAdapter.getCount() - 1) {
                            mViewPager.setCurrentItem(0, true);
                        } else {
                            mViewPager.setCurrentItem(count + 1, true);
                        }
                    }
                    handler.postDelayed(this, 5000);
                }
            }
        };
    }

    /**
     * The flag guard stops a second call from posting a second, parallel chain of runnables.
     */
    private void startRunnable() {
        if (!isRunnableRunning) {
            setRunnableState(true);
            if (runnable == null) {
                createNewRunnable();
            }
            // The first page change comes 5000 ms after resuming, not immediately.
            handler.postDelayed(runnable, 5000);
        }
    }

    /**
     * Clears the flag and removes the queued post; the flag alone would still let one pending run
     * fire before the chain ends.
     */
    private void stopRunnable() {
        setRunnableState(false);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Each page is added through the pager adapter, and the pager is notified so that it shows the
     * new page count.
     */
    public void addView(View newPage) {
        mPageAdapter.addView(newPage);
        mPageAdapter.notifyDataSetChanged();
    }

    /**
     * The removed page's index is compared with the new count. Example: if removing from 3 pages
     * returns 2 and the count is now 2, the pager shows page 1.
     */
    public void removeView(View defunctPage) {
        int pageIndex = mPageAdapter.removeView(mViewPager, defunctPage);
        // Removed page was the last one, step back to the new last page
        if (pageIndex == mPageAdapter.getCount()) {
            pageIndex--;
        }
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Returns the view of the page currently shown.
     */
    public View getCurrentPage() {
        return mPageAdapter.getView(mViewPager.getCurrentItem());
    }

    /**
     * Switches to the given page with a smooth scroll
     *
     * @param pageToShow the page view to show
     */
    public void setCurrentPage(View pageToShow) {
        // The adapter's position for the given view selects the page.
        mViewPager.setCurrentItem(mPageAdapter.getItemPosition(pageToShow), true);
    }
}
