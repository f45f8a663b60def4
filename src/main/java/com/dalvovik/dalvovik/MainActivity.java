/*
 * Runs the music player screen: a fragment container for browsing albums, album lists and the play
 * queue, plus a sliding bottom panel holding the player controls. Each control sends a one-shot
 * Intent with an action to MusicService through startService, and the service answers with
 * broadcasts that MusicServiceReceiver routes to the seek bar, loop, play/pause and track-detail
 * updates. The receiver only listens between onResume and onPause. The current track is read in
 * the background through GetTrackTaskLoader; when there is none, the panel is hidden. Default
 * shared preferences hold the stored song asset id and the play/pause status read at startup.
 */
package com.dalvovik.dalvovik;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalvovik.dalvovik.Adapters.TracksAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.GetTrackTaskLoader;
import com.dalvovik.dalvovik.DatabaseUtils.Track;
import com.dalvovik.dalvovik.FetchServerData.FetchAlbumLists;
import com.dalvovik.dalvovik.FetchServerData.FetchAppAds;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.Services.MusicService;
import com.dalvovik.dalvovik.Utilities.BitmapConverter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Hosts the fragments and implements their callback interfaces, so album, list, queue and
 * main-screen events all reach the service through this activity's helper methods.
 */
public class MainActivity extends AppCompatActivity implements
        MainFragment.OnAddClickedListener, AlbumListFragment.OnFragmentInteractionListener,
        AlbumFragment.OnSongClickedListener, QueueFragment.OnListFragmentInteractionListener {

    private ListView playerTracksListView;
    private TracksAdapter tracksAdapter;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private LinearLayout headerView;
    /**
     * Chooses how updateTrackUI shows the panel: true expands it, false collapses it. Next,
     * previous and song clicks set it to true; onCreate and the queue menu item set it to false.
     */
    private boolean showFullPanel;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton mLoopButton;

    private final String LOG_TAG = MainActivity.class.getSimpleName();
    private Intent musicServiceIntent;
    /**
     * Static, so the reference set in onServiceConnected is shared by every instance of this
     * activity.
     */
    private static MusicService musicService;

    private ArrayList<Track> tracks = new ArrayList<>();
    private final ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader();
    /**
     * Set true on connection and false on disconnection or in stopMusicService; onDestroy unbinds
     * only while it is true.
     */
    boolean mBound = false;

    private MusicServiceReceiver receiver = null;
    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered;
     * either call would throw.
     */
    Boolean isReceiverRegistered = false;
    private ImageView mAlbumThumbnail;
    private TextView songNameViewAbove;
    private TextView songNameViewBelow;
    private TextView albumNameView;

    /**
     * Never changes, so each restartLoader call replaces the previous track load instead of
     * running several at once.
     */
    private int trackLoaderId = 0;

    /**
     * Defines callbacks for service binding
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the MusicService instance
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            // Only the local binder is expected here; any other IBinder would make the cast throw
            // ClassCastException.
            musicService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFullPanel = false;
        setContentView(R.layout.activity_main);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        RelativeLayout bottomPanel = (RelativeLayout) slidingUpPanelLayout.findViewById(R.id.sliding_panel_bottom);
        headerView = (LinearLayout) bottomPanel.findViewById(R.id.fragment_album_header);
        seekBar = (SeekBar) headerView.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeking is sent only when the drag ends, so one request goes out per gesture rather
            // than one per progress change.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intent intent = new Intent(MainActivity.this, MusicService.class);
                intent.setAction(MusicService.ACTION_SEEKTO);
                // The progress is multiplied by 1000 before sending, so progress 42 is sent as
                // 42000.
                intent.putExtra(MusicService.SEEKBAR_VALUE_FROM_INTENT,
                        seekBar.getProgress() * 1000);
                startService(intent);
            }
        });
        LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.fragment_album_data);
        mAlbumThumbnail = (ImageView) headerView.findViewById(R.id.fragment_album_thumbnail);
        songNameViewAbove = (TextView) headerView.findViewById(R.id.fragment_song_name_above);
        songNameViewBelow = (TextView) headerView.findViewById(R.id.fragment_song_name_below);
        albumNameView = (TextView) headerView.findViewById(R.id.fragment_album_name);
        RelativeLayout relativeLayout = (RelativeLayout) headerView.findViewById(R.id.player_controls);
        mLoopButton = (ImageButton) relativeLayout.findViewById(R.id.loop_button);
        mLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLoopButtonInService();
            }
        });
        // Setup Forward button
        final ImageButton mNextButton = (ImageButton) relativeLayout.findViewById(R.id.forward_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request so that the UI refresh triggered by the service's later
                // broadcast expands the panel.
                showFullPanel = true;
                nextSongRequest();
            }
        });
        ImageButton mPrevButton = (ImageButton) relativeLayout.findViewById(R.id.rewind_button);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullPanel = true;
                prevSongRequest();
            }
        });
        playButton = (ImageButton) relativeLayout.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startToggleService();
            }
        });
        // Restores the play/pause icon from preferences before any broadcast arrives; the returned
        // value is not used.
        isToggleInPlayState();
        ImageButton stopButton = (ImageButton) relativeLayout.findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusicService();
            }
        });
        // Only the header area starts a panel drag, so touches on the controls below it still
        // reach the buttons.
        slidingUpPanelLayout.setDragView(headerView);
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Slide Panel from bottom to top/top to bottom
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Both song name views show the same text; the upper one is hidden while expanded
                // and shown again on collapse.
                songNameViewAbove.setVisibility(View.INVISIBLE);
                // The loop state is fetched each time the panel expands; the reply comes back as
                // an ACTION_GET_IF_LOOP broadcast and sets the loop icon.
                getLoopButtonFromService();
            }

            @Override
            public void onPanelCollapsed(View panel) {
                songNameViewAbove.setVisibility(View.VISIBLE);
                // Collapse Panel Callback

            }

            @Override
            public void onPanelAnchored(View panel) {
                // Anchored Panel Callback
            }

            @Override
            public void onPanelHidden(View panel) {
                // Slide panel Hidden Callback
            }
        });

        // show MainPanel if track details are available
        askToUpdateTrackUI();
        // create the receiver for MusicService broadcasts
        receiver = new MusicServiceReceiver();
        // Fetch App Ads
        getAppAds();

        // Fetch Album Lists
        getAlbumLists();

        // An album id from a search result opens that album with no back stack entry. Otherwise
        // MainFragment is added only on a fresh start, because on recreation the fragment manager
        // restores the existing fragments.
        Intent intent = getIntent();
        String asset_id = intent.getStringExtra(SearchableActivity.RESULT_ALBUM_ID);
        if (asset_id != null) {
            open_album_fragment(asset_id, false);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainFragment())
                    .commit();
        }

    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause means broadcasts sent while the activity
        // is in the background are not delivered to it.
        if (!isReceiverRegistered) {
            registerReceiver(receiver,
                    new IntentFilter(MusicService.ACTION_FROM_MUSIC_SERVICE));
            isReceiverRegistered = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem menuItem = menu.findItem(R.id.queue_music);
        menuItem.setVisible(true);

        // SearchView is only wired up from Honeycomb on; older versions fall back to
        // onSearchRequested in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.search:
                // This mirrors the check in onCreateOptionsMenu.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    onSearchRequested();
                }
                handled = true;
                break;
            case R.id.queue_music:

                // Show Queue Fragment
                showFullPanel = false;
                open_queue_fragment();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onAppAddClicked(String promotion_type, String promotion_id) {

        // "AL" opens an album by id and "LI" opens an album list whose id must be numeric; a
        // non-numeric id makes parseInt throw NumberFormatException. Any other type does nothing.
        if (promotion_type.equals("AL")) {
            open_album_fragment(promotion_id, true);
        } else if (promotion_type.equals("LI")) {
            open_albumlist_fragment(Integer.parseInt(promotion_id), "List");
        }

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel; only a collapsed or hidden panel
        // lets back pop the fragment stack or leave the activity.
        if (slidingUpPanelLayout != null && (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind from the service
        if (mConnection != null && mBound) {
            unbindService(mConnection);
        }

    }

    /**
     * Replaces whatever fragment is in the container. With addToBackStack false, as for a search
     * result, back leaves the activity instead of returning to the previous fragment.
     */
    public void open_album_fragment(String asset_id, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AlbumFragment albumFragment = AlbumFragment.newInstance(asset_id);

        // Adds the transaction to the back stack first and then enables the Up button;
        // android.R.id.home maps Up to onBackPressed.
        fragmentTransaction.replace(R.id.fragment_container, albumFragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        displayHomeAsUpEnabled();

        // Commit the transaction
        fragmentTransaction.commit();
    }

    public void open_albumlist_fragment(int pk, String albumlist_type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AlbumListFragment albumListFragment = AlbumListFragment.newInstance(pk, albumlist_type);

        fragmentTransaction.replace(R.id.fragment_container, albumListFragment);
        fragmentTransaction.addToBackStack(null);
        displayHomeAsUpEnabled();
        fragmentTransaction.commit();
    }

    public void open_queue_fragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // The queue fragment is always created with the value 1.
        QueueFragment queueFragment = QueueFragment.newInstance(1);
        fragmentTransaction.replace(R.id.fragment_container, queueFragment);
        fragmentTransaction.addToBackStack(null);
        displayHomeAsUpEnabled();
        // Refreshes the panel from the stored track while the queue opens, with showFullPanel
        // already set by the caller.
        askToUpdateTrackUI();
        fragmentTransaction.commit();
    }

    private void displayHomeAsUpEnabled() {
        // The action bar may be absent, depending on the theme, so it is checked before use.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    public void getAlbumLists() {

        new FetchAlbumLists(this).execute();
    }

    private void getAppAds() {
        new FetchAppAds(this).execute();
    }

    /**
     * HIDDEN removes the panel from view entirely; it is used when there is no track or playback
     * stops.
     */
    private void hidePanel() {
        if (slidingUpPanelLayout != null) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    private void showPanel() {
        if (slidingUpPanelLayout != null) {
            // COLLAPSED leaves only the header visible; setEnabled(true) makes sure the panel can
            // be dragged open.
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            slidingUpPanelLayout.setEnabled(true);
        }
    }

    private void expandPanel() {
        if (slidingUpPanelLayout != null) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            slidingUpPanelLayout.setEnabled(true);
        }
    }

    /**
     * Each call builds a fresh Intent; the service receives the asset id of the song to play under
     * TRACK_SONG_ASSET_ID_FROM_INTENT.
     */
    public void startMusicService(String song_asset_id) {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_PLAY);
        musicServiceIntent.putExtra(MusicService.TRACK_SONG_ASSET_ID_FROM_INTENT,
                song_asset_id);
        startService(musicServiceIntent);
    }

    private void startToggleService() {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
        startService(musicServiceIntent);

    }

    /**
     * Forwards the deleted track id to the service as a long extra.
     */
    @Override
    public void notifyActivityTrackDeleted(long track_id) {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_TRACK_DELETED);
        musicServiceIntent.putExtra(MusicService.EXTRA_DELETED_TRACK, track_id);
        startService(musicServiceIntent);
    }

    /**
     * Starts playback, then fills the panel right away from the clicked track instead of waiting
     * for the loader, and expands it.
     */
    private void setupSong(final Track track) {
        startMusicService(track.getSong_asset_id());
        showFullPanel = true;
        updateTrackUI(track);
    }

    /**
     * Unlike setupSong, this path has no Track object, so the panel is filled by reloading the
     * stored track through the loader.
     */
    @Override
    public void playSongWhenTrackClickedInQ(String song_asset_id) {
        startMusicService(song_asset_id);
        showFullPanel = true;
        askToUpdateTrackUI();

    }

    /**
     * Fetches the album art with the Volley ImageLoader, sets a blurred copy as the header
     * background and the sharp copy as the thumbnail.
     */
    private void setupImage(String album_thumbnail) {

        imageLoader.get(album_thumbnail, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean b) {
                if (container.getBitmap() != null) {
                    // Set background and thumbnail image of the player header

                    // Blur the image to be used as background
                    Bitmap image = BitmapConverter.RGB565toARGB888(container.getBitmap());
                    // An empty output bitmap of the same size receives the blurred pixels.
                    Bitmap bmp = Bitmap.createBitmap(image.getWidth(),image.getHeight(),Bitmap.Config.ARGB_8888);

                    RenderScript rs = RenderScript.create(MainActivity.this);
                    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    Allocation tmpIn = Allocation.createFromBitmap(rs, image,Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
                    Allocation tmpOut = Allocation.createFromBitmap(rs, bmp);
                    theIntrinsic.setInput(tmpIn);
                    // RenderScript limits the blur radius to values above 0 and up to 25; 12 falls
                    // in that range.
                    theIntrinsic.setRadius(12f);
                    theIntrinsic.forEach(tmpOut);
                    // The result is copied back into bmp before the background is set; without
                    // this copy bmp would stay empty.
                    tmpOut.copyTo(bmp);

                    headerView.setBackground(new BitmapDrawable(bmp));

                    // set unblurred image to mAlbumThumbnail view
                    mAlbumThumbnail.setImageBitmap(image);

                    // The RenderScript context and allocations are created on each response, so
                    // they are released here once the bitmap has been copied.
                    rs.destroy();
                    tmpIn.destroy();
                    tmpOut.destroy();
                }

            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // A failed image load is only reported as a toast; the header keeps its previous
                // images.
                Toast.makeText(MainActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes the stored song id first, so later loader runs find no track and hide the panel,
     * then stops the service and hides the panel.
     */
    public void stopMusicService() {
        deleteTrackFromPreferences();
        stopService(new Intent(this, MusicService.class));
        hidePanel();
        mBound = false;
    }

    /**
     * Receives the service's ACTION_FROM_MUSIC_SERVICE broadcasts and dispatches on the
     * EXTRA_FROM_MUSIC_SERVICE string; unknown values and a missing value are ignored.
     */
    public class MusicServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {

            Bundle extras = intent.getExtras();

            String work = extras.getString(MusicService.EXTRA_FROM_MUSIC_SERVICE);

            if (work != null) {
                switch (work) {
                    case MusicService.ACTION_UPDATE_UI:
                        askToUpdateTrackUI();
                        break;
                    case MusicService.ACTION_UPDATE_BAR:

                        // Both values go straight to updateSeekBar, which sets the maximum before
                        // the progress.
                        int posn = extras.getInt(MusicService.MUSIC_POSITION);
                        int max_posn = extras.getInt(MusicService.MUSIC_MAX_POSITION);
                        updateSeekBar(posn, max_posn);
                        break;
                    case MusicService.ACTION_UPDATE_BUFFERING:
                        // The buffered amount is applied as the bar's secondary progress without
                        // conversion.
                        int buffer_posn = extras.getInt(MusicService.BUFFER_POSITION);
                        seekBarSecondaryUpdate(buffer_posn);
                        break;
                    case MusicService.ACTION_GET_IF_LOOP:
                        // The boolean stored under the same key as the action name tells whether
                        // single-track repeat is on.
                        updateLoopButton(extras.getBoolean(MusicService.ACTION_GET_IF_LOOP));
                        break;
                    case MusicService.TOGGLE_STATUS:
                        // True means playing, so the button shows the pause icon.
                        updateToggleButton(extras.getBoolean(MusicService.TOGGLE_STATUS));
                }
            }
        }
    }

    // Implemented Interface method songClicked()
    @Override
    public void songClicked(Track track) {
        // Playback start and panel update are handled together in setupSong.
        setupSong(track);
    }

    @Override
    public void stopMusic() {
        stopMusicService();
    }

    // Not used.
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Looks through the running services for one whose class name matches the given class.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the current track in the background with GetTrackTaskLoader and shows it, or hides the
     * panel when the loader returns null.
     */
    private void askToUpdateTrackUI(){
        LoaderManager.LoaderCallbacks<Track> loaderCallbacks = new LoaderManager.LoaderCallbacks<Track>() {
            @Override
            public Loader<Track> onCreateLoader(int id, Bundle args) {
                return new GetTrackTaskLoader(MainActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Track> loader, Track data) {
                if (data != null){
                    updateTrackUI(data);
                } else {
                    hidePanel();
                }
            }

            @Override
            public void onLoaderReset(Loader<Track> loader) {

            }
        };
        LoaderManager manager = getSupportLoaderManager();
        // restartLoader drops any earlier load with the same id, and forceLoad starts the new one
        // immediately rather than waiting for onStartLoading.
        manager.restartLoader(trackLoaderId, null, loaderCallbacks).forceLoad();

    }

    /**
     * Fills both name views, the album name and the images, then expands or collapses the panel
     * according to showFullPanel.
     */
    private void updateTrackUI(Track track) {
        songNameViewAbove.setText(track.getSong_name());
        songNameViewBelow.setText(track.getSong_name());
        albumNameView.setText(track.getAlbum_name());
        setupImage(track.getAlbum_thumbnail());
        if (showFullPanel) {
            expandPanel();
        } else {
            showPanel();
        }

    }

    public void showPlayIcon() {
        playButton.setImageResource(R.drawable.ic_play_arrow);
    }


    public void showPauseIcon() {
        playButton.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Clears both the played and the buffered progress.
     */
    public void resetSeekBar() {
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
        }


    }

    public void seekBarSecondaryUpdate(int percent) {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(percent);
        }
    }

    /**
     * The maximum is set before the progress so the new position is not clamped to the old
     * maximum: with an old max of 100 and new values 150 of 300, setting progress first would
     * leave the bar at 100.
     */
    public void updateSeekBar(int currentPos, int maxPos) {
        if (seekBar != null) {
            seekBar.setMax(maxPos);
            seekBar.setProgress(currentPos);
        }

    }

    /**
     * Only asks; the answer comes back as an ACTION_GET_IF_LOOP broadcast handled by
     * MusicServiceReceiver.
     */
    private void getLoopButtonFromService() {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_GET_IF_LOOP);
        startService(musicServiceIntent);
    }

    /**
     * The Boolean is unboxed here; the receiver passes a primitive from getBoolean, which returns
     * false when the extra is missing.
     */
    private void updateLoopButton(Boolean value) {
        if (value) {
            mLoopButton.setImageResource(R.drawable.ic_repeat_one);
        } else {
            mLoopButton.setImageResource(R.drawable.ic_repeat);
        }
    }

    private void updateToggleButton(boolean value) {
        if (value) {
            showPauseIcon();
        } else {
            showPlayIcon();
        }
    }

    /**
     * Sends no value; the service holds the loop state and changes it on ACTION_SET_IF_LOOP.
     */
    private void toggleLoopButtonInService() {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_SET_IF_LOOP);
        startService(musicServiceIntent);
    }

    /**
     * Uses the same action the service uses for its notification's next button.
     */
    private void nextSongRequest() {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_NOTIF_NEXT);
        startService(musicServiceIntent);

    }

    private void prevSongRequest() {
        musicServiceIntent = new Intent(this, MusicService.class);
        musicServiceIntent.setAction(MusicService.ACTION_NOTIF_PREV);
        startService(musicServiceIntent);
    }

    /**
     * Removes the stored song asset id; apply writes the change asynchronously.
     */
    private void deleteTrackFromPreferences(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(MusicService.TRACK_SONG_ASSET_ID_FROM_INTENT);
        editor.apply();
    }

    /**
     * Reads the last play/pause state the service stored under TOGGLE_STATUS; with no stored value
     * it defaults to false and shows the play icon.
     */
    private boolean isToggleInPlayState() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean response = sharedPreferences.getBoolean(MusicService.TOGGLE_STATUS, false);

        if (response) {
            showPauseIcon();
        } else {
            showPlayIcon();
        }
        return response;
    }
}
