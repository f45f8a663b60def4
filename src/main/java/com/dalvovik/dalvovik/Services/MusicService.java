/*
 * Runs music playback as an Android service that can be both started and bound. Intents reaching
 * onStartCommand, from the app or from notification buttons, go to request handlers that move one
 * shared MediaPlayer through the states Stopped, Preparing, Playing and Paused. The current
 * track's song asset id is kept in default SharedPreferences, and each lookup queries the track
 * content provider again; the same provider's ordering column is used to step between tracks.
 * Position, buffering, loop and play/pause toggle changes go out as broadcasts on one action, with
 * an extra naming the kind of update, and a one-second Handler loop sends the position while
 * playing. Audio focus callbacks adjust the volume or pause, and a foreground notification is
 * posted once its album image has loaded.
 */
package com.dalvovik.dalvovik.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.DatabaseUtils.Track;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.MainActivity;
import com.dalvovik.dalvovik.R;
import com.dalvovik.dalvovik.Utilities.AudioFocusHelper;
import com.dalvovik.dalvovik.Utilities.MusicFocusable;

import java.io.IOException;

public class MusicService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MusicFocusable {

    private static final String LOG_TAG = MusicService.class.getSimpleName();

    private static final String PACKAGE_NAME = "com.dalvovik.dalvovik.MusicService";

    /**
     * Static, so one player is shared by every instance of the service. It is created lazily in
     * createMediaPlayerIfNeeded and set back to null when relaxResources releases it, which is why
     * many methods null-check it.
     */
    private static MediaPlayer mPlayer = null;

    /**
     * These three keys have no package prefix. BUFFER_POSITION and the two position keys carry
     * whole seconds, as computed in onBufferingUpdate and sendCurrentMediaPosition.
     */
    public static final String BUFFER_POSITION = ".BUFFER_POSN";
    public static final String MUSIC_POSITION = ".POSN";
    public static final String MUSIC_MAX_POSITION = ".MAX_POSN";
    /**
     * Also the SharedPreferences key for the play/pause toggle state, and the sub-action value of
     * the toggle broadcast sent by askToUpdateToggleStatus.
     */
    public static final String TOGGLE_STATUS = PACKAGE_NAME + ".TOGGLE_STATUS";

    AudioFocusHelper mAudioFocusHelper = null;
    // Broadcast action and extra key for messages from this service
    public static final String ACTION_FROM_MUSIC_SERVICE = PACKAGE_NAME + ".ACTION_FROM_MUSIC_SERVICE";
    public static final String EXTRA_FROM_MUSIC_SERVICE = PACKAGE_NAME + ".EXTRA_FROM_MUSIC_SERVICE";

    // Plays the track whose song asset id is passed with the intent
    public static final String ACTION_PLAY = PACKAGE_NAME + ".PLAY";
    // To toggle pause and play toggle button
    public static final String ACTION_TOGGLE_PLAYBACK = PACKAGE_NAME + ".TOGGLE_PLAYBACK";
    public static final String ACTION_PAUSE = PACKAGE_NAME + ".PAUSE";
    public static final String ACTION_STOP = PACKAGE_NAME + ".STOP";
    public static final String ACTION_PREPARE = PACKAGE_NAME + ".PREPARE";
    public static final String ACTION_REWIND = PACKAGE_NAME + ".REWIND";
    public static final String ACTION_SKIP = PACKAGE_NAME + ".SKIP";
    public static final String ACTION_NOTIF_PREV = PACKAGE_NAME + ".NOTIF.PREV";
    public static final String ACTION_NOTIF_PLAY = PACKAGE_NAME + ".NOTIF.PLAY";
    public static final String ACTION_NOTIF_NEXT = PACKAGE_NAME + ".NOTIF.NEXT";
    public static final String ACTION_PLAY_FROM_TRACK_ID = PACKAGE_NAME + ".ACTION_PLAY_FROM_TRACK_ID";
    /**
     * Doubles as the SharedPreferences key for the loop flag and as the extra key that carries
     * that flag in the reply broadcast.
     */
    public static final String ACTION_GET_IF_LOOP = PACKAGE_NAME + ".GET_IF_LOOP";
    public static final String ACTION_SET_IF_LOOP = PACKAGE_NAME + ".SET_IF_LOOP";
    public static final String ACTION_SEEKTO = PACKAGE_NAME + ".SEEKTO";
    public static final String ACTION_TRACK_DELETED = PACKAGE_NAME + ".TRACK_DELTED";
    public static final String ACTION_UPDATE_BAR = PACKAGE_NAME + ".UPDATE_BAR";
    public static final String ACTION_UPDATE_BUFFERING = PACKAGE_NAME + ".UPDATE_BUFFERING";
    public static final String ACTION_UPDATE_UI = PACKAGE_NAME + ".UPDATE_UI";
    public static final String EXTRA_DELETED_TRACK = PACKAGE_NAME + ".EXTRA_DELETED_TRACK";
    public static final String EXTRA_TRACK_ID_FROM_INTENT = PACKAGE_NAME + ".EXTRA_TRACK_ID_FROM_INTENT";
    public static final String SEEKBAR_VALUE_FROM_INTENT = PACKAGE_NAME + ".SEEKBAR_VALUE_FROM_INTENT";
    public static final String TRACK_SONG_ASSET_ID_FROM_INTENT = PACKAGE_NAME + ".TRACK_SONG_ASSET_ID_FROM_INTENT";

    /**
     * The column order here must match the COL_ indexes below, because getPlayingTrack reads the
     * cursor by position.
     */
    private static final String[] TRACK_COLUMNS = {
            "Track._id",
            "Track.song_asset_id",
            "Track.song_name",
            "Track.song_url",
            "Track.album_asset_id",
            "Track.album_name",
            "Track.album_thumbnail",
            "Track.track_ordering"};

    /**
     * Positions into TRACK_COLUMNS. Changing either list without the other shifts every value read
     * into Track.
     */
    private static final int COL_TRACK_ID = 0;
    private static final int COL_TRACK_SONG_ASSET_ID = 1;
    private static final int COL_TRACK_SONG_NAME = 2;
    private static final int COL_TRACK_SONG_URL = 3;
    private static final int COL_TRACK_ALBUM_ASSET_ID = 4;
    private static final int COL_TRACK_ALBUM_NAME = 5;
    private static final int COL_TRACK_ALBUM_THUMBNAIL = 6;
    private static final int COL_TRACK_ORDERING = 7;

    // We don't have buffering state here
    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    // Represents reason for pause
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    };

    // Values of the possible focus states
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus and can't duck
        NoFocusCanDuck,   // we don't have focus but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    //소리를 줄일 상수값입니다.
    public final static float DUCK_VOLUME = 0.1f;

    AudioManager mAudioManager;
    NotificationManager mNotificationManager;

    // initialize as stopped
    State mState = State.Stopped;

    PauseReason mPauseReason = PauseReason.UserRequest;

    // we don't own audio focus
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    boolean mIsStreaming = false;

    // Wifi lock that we hold when streaming files from the internet, in order
    // to prevent the device from shutting off the Wifi radio
    WifiManager.WifiLock mWifiLock;

    /**
     * Cached result of the last successful lookup in getPlayingTrack. It is returned again when
     * the stored asset id matches no row.
     */
    private Track playingTrack;
    private String track_song_asset_id;

    // id for our foreground service notification
    final int NOTIFICATION_ID = 1;

    NotificationCompat.Builder mNotificationBuilder = null;

    private final IBinder mBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Creates the Wifi lock and the system managers once per service instance. On API 8 and later,
     * focus is tracked through AudioFocusHelper, which calls back into onGainedAudioFocus and
     * onLostAudioFocus. Older devices are treated as always focused, so configAndStartMediaPlayer
     * never pauses them for focus.
     */
    @Override
    public void onCreate() {
        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // SDK 버전이 8이상에서만 포커스를 재요청할 수 있습
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        } else {
            // no focus feature, so we always "have" audio focus
            mAudioFocus = AudioFocus.Focused;

        }

    }

    /**
     * Each start intent is routed by its action string; an action not listed does nothing beyond
     * returning. ACTION_NOTIF_PLAY only shows a toast here, while the notification's play button
     * is wired to ACTION_TOGGLE_PLAYBACK instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
            processTogglePlaybackRequest();
        } else if (action.equals(ACTION_PLAY)) {
            String song_asset_id = intent.getStringExtra(TRACK_SONG_ASSET_ID_FROM_INTENT);
            processPlayRequest(song_asset_id);
        } else if (action.equals(ACTION_PAUSE)) {
            processPauseRequest();
        } else if (action.equals(ACTION_SKIP)) {
            processSkipRequest();
        } else if (action.equals(ACTION_STOP)) {
            processStopRequest();
        } else if (action.equals(ACTION_REWIND)) {
            processRewindRequest();
        } else if (action.equals(ACTION_NOTIF_PREV)) {
            playPrevSong();
        } else if (action.equals(ACTION_NOTIF_PLAY)) {
            Toast.makeText(this, "Notif play", Toast.LENGTH_SHORT).show();
        } else if (action.equals(ACTION_NOTIF_NEXT)) {
            playNextSong();
        } else if (action.equals(ACTION_GET_IF_LOOP)) {
            processGetIfLoop();
        } else if (action.equals(ACTION_SET_IF_LOOP)) {
            processToggleLoopButton();
        } else if (action.equals(ACTION_SEEKTO)) {
            // The value is passed to MediaPlayer.seekTo, so it is in milliseconds; a missing extra
            // becomes 0, which seeks to the start.
            processSeekTo(intent.getIntExtra(SEEKBAR_VALUE_FROM_INTENT, 0));
        } else if (action.equals(ACTION_TRACK_DELETED)) {
            // A missing extra arrives as -1 and is compared against the playing track's id.
            processTrackDeleted(intent.getLongExtra(EXTRA_DELETED_TRACK, -1));
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }


    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        changeState(ACTION_STOP);
        // changeState(ACTION_STOP) has already released the player, so with mPlayer null this call
        // only repeats stopForeground and the Wifi lock check.
        relaxResources(true);
        giveUpAudioFocus();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The player is released, so playback is stopped with it.
        changeState(ACTION_STOP);
        relaxResources(true);
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * An existing player is reset to the idle state so setDataSource can be called again. A new
     * player gets a partial wake lock so the CPU keeps running with the screen off, and it
     * registers this service for all four callbacks.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
        } else
            mPlayer.reset();
    }

    /**
     * Applies the current focus state to the player. With no focus and no ducking it pauses and
     * leaves mState unchanged; with ducking allowed it plays at DUCK_VOLUME (a tenth of full);
     * with full focus it plays at 1.0. It only calls start when the player is not already playing,
     * and callers must ensure mPlayer is non-null.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // without focus playback must not go on
            if (mPlayer.isPlaying())
                mPlayer.pause();
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
        else
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud

        if (!mPlayer.isPlaying())
            mPlayer.start();
    }

    /**
     * Central state change that keeps side effects in step. Paused and Stopped stop the position
     * loop and write false to the toggle, and Stopped also releases the player. Playing starts the
     * one-second position loop and writes true. Any string other than the three named actions, not
     * only ACTION_STOP, lands in the default stopped branch. Preparing changes only the field, so
     * the toggle keeps its previous value during preparation.
     */
    void changeState(String player_state) {
        switch (player_state) {
            case ACTION_PAUSE:
                mState = State.Paused;
                stopHandler();
                // Keeps the player so playback can resume, but removes the foreground notification
                // and drops the Wifi lock.
                relaxResources(false);
                setPlayPauseToggleStatus(false);
                break;
            case ACTION_PLAY:
                mState = State.Playing;
                setupHandler();
                setPlayPauseToggleStatus(true);
                break;
            case ACTION_PREPARE:
                mState = State.Preparing;
                break;
            default:
                mState = State.Stopped;
                stopHandler();
                relaxResources(true);
                setPlayPauseToggleStatus(false);
                break;
        }
    }


    /**
     * 올바른 상태를 이용해 연주를 재생하거나 멈춘다.
     */
    void processTogglePlaybackRequest() {
        // Preparing counts as neither paused nor stopped, so a toggle during preparation goes to
        // processPauseRequest, which acts only when Playing.
        if (mState == State.Paused || mState == State.Stopped)
            processPlayRequest();
        else
            processPauseRequest();
    }

    /**
     * With no known track, the given id is stored. When a different track is current, the id is
     * replaced and playback stopped, so the overload below starts the new track from scratch. With
     * the same id it goes straight on to resume or start.
     */
    void processPlayRequest(String song_asset_id) {

        Track track = getPlayingTrack();

        if (track == null) {
            setPlayingTrack(song_asset_id);
        } else if (!track.getSong_asset_id().equals(song_asset_id)) {
            setPlayingTrack(song_asset_id);
            // Stopping sets mState to Stopped, which makes the following processPlayRequest call
            // playSong instead of resuming the old paused track.
            changeState(ACTION_STOP);
        }

        processPlayRequest();
    }

    void processPlayRequest() {
        // Focus is requested before either branch so configAndStartMediaPlayer sees the result. If
        // focus stays NoFocusNoDuck, the player is paused again right after it starts.
        tryToGetAudioFocus();

        // Playing and Preparing fall through both branches and are left untouched.
        if (mState == State.Stopped) {
            // 반드시 파일 url 또는 이와 유사한게 설정되어 있어야 한다!
            playSong();

            askToUpdateUI();

        } else if (mState == State.Paused) {
            // 일시정지 상태였어서 재생을 이어나가면 됩니다.
            changeState(ACTION_PLAY);
            setUpAsForeground();
            configAndStartMediaPlayer();
        }
    }


    void processPauseRequest() {

        if (mState == State.Playing) {
            // 현재 재생 중이었으니 일시 정지시키면 됩니다
            changeState(ACTION_PAUSE);
            mPlayer.pause();
            // Repeats the release already done inside changeState. The player object is kept, so
            // processPlayRequest can resume from the same position.
            relaxResources(false); // releaseMediaPlayer 시키지 않고

        }
    }


    void processRewindRequest() {

        // Seeking needs a prepared player, so Stopped and Preparing are ignored.
        if ((mState == State.Playing || mState == State.Paused) && mPlayer != null) {
            mPlayer.seekTo(0);
        }
    }


    void processSkipRequest() {

        // Acts only while playing or paused. It advances the stored id with wrap-around and
        // prepares the new track, and unlike playNextSong it does not consult the loop flag.
        if (mState == State.Playing || mState == State.Paused) {
            tryToGetAudioFocus();
            moveToNextSong();
            playSong();
            askToUpdateUI();
        }
    }

    void processStopRequest() {
        processStopRequest(false);
    }

    /**
     * The stored asset id is cleared first, whatever the state. force lets a caller tear down and
     * stop the service even when it is Stopped or Preparing.
     */
    void processStopRequest(boolean force) {
        setPlayingTrack(null);
        if (mState == State.Playing || mState == State.Paused || force) {
            changeState(ACTION_STOP);

            // 말그대로 모든 자원을 놓도록 합니다
            relaxResources(true);
            giveUpAudioFocus();

            // service도 중지합니다
            stopSelf();

        }
    }

    /**
     * value is in milliseconds, as MediaPlayer.seekTo expects.
     */
    private void processSeekTo(int value) {

        if ((mState == State.Playing || mState == State.Paused) && mPlayer != null) {
            mPlayer.seekTo(value);
        }
    }

    /**
     * Only the playing track matters here; deleting any other track leaves playback alone.
     */
    private void processTrackDeleted(long track_id) {

        Track track = getPlayingTrack();

        if (track != null) {
            if (track.getTrack_id() == track_id) {
                changeState(ACTION_STOP);
                askToUpdateUI();
            }
        }
    }

    /**
     * false is used for pause and before re-preparing, where the player object is kept. true
     * destroys the player and nulls the static field, so createMediaPlayerIfNeeded builds a new
     * one. The notification and Wifi lock are dropped in both cases.
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // service가 foreground object여도 여전히 그곳에 남아있는
        // notification 을 없애야 한다.

        stopForeground(true);


        // 그리고 미디어 플레이어도 놓을수 있다.
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // 더 이상 필요 없는 wifi lock을 놓는다.
        if (mWifiLock != null && mWifiLock.isHeld())
            mWifiLock.release();
    }



    /**
     * Focus is marked lost only when the helper reports that abandoning succeeded. With no helper
     * on old devices, the field stays Focused.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null &&
                mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }


    /**
     * A failed request leaves the previous focus value in place.
     */
    void tryToGetAudioFocus() {

        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null &&
                mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Always starts from a clean stop: changeState(ACTION_STOP) releases the player, so
     * createMediaPlayerIfNeeded creates a new one here. Preparation is asynchronous and playback
     * begins in onPrepared. The Wifi lock is held from here until relaxResources. If no track is
     * found, the player stays idle and mState stays Stopped. An IOException from setDataSource is
     * passed to onError, which tears everything down again.
     */
    void playSong() {


        changeState(ACTION_STOP);
        relaxResources(false);

        try {
            createMediaPlayerIfNeeded();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            Track track = getPlayingTrack();

            if (track != null) {
                mPlayer.setDataSource(track.getSong_url());

                // Preparing is set before prepareAsync. The notification is requested now, but it
                // appears only once the album image has loaded.
                changeState(ACTION_PREPARE);
                setUpAsForeground();

                mPlayer.prepareAsync(); // 비동기식으로 시작한다.
                mWifiLock.acquire();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }


    /**
     * Runs on track completion and from the notification's next button. With the loop flag on, the
     * same stored id is kept, so the finished track plays again from the start; otherwise the id
     * advances with wrap-around. The stop sets mState to Stopped, which makes processPlayRequest
     * call playSong.
     */
    private void playNextSong() {

        changeState(ACTION_STOP);

        Boolean ifLoop = getIfLoop();

        if(ifLoop == false){
            moveToNextSong();
        }

        processPlayRequest();
    }

    /**
     * A previous press within the first 7000 ms of a track steps back one track, wrapping from the
     * first ordering to the last. A later press keeps the same id, so the current track restarts
     * from the beginning. For example, at 3000 ms it moves to the previous track, and at 12000 ms
     * it replays the current one. When nothing is playing or paused it always steps back, and the
     * loop flag suppresses the step in every case.
     */
    private void playPrevSong() {

        if(mState != State.Paused && mState != State.Playing){
            Boolean ifLoop = getIfLoop();
            if(ifLoop == false){
                moveToPrevSong();
            }
        }else{
            if(mPlayer != null){
                long mMediaPosInMillis = mPlayer.getCurrentPosition();
                if(mMediaPosInMillis < 7000){
                    Boolean ifLoop = getIfLoop();
                    if(ifLoop == false){
                        moveToPrevSong();
                    }
                }
            }
        }
        changeState(ACTION_STOP);
        processPlayRequest();
    }

    private void stopHandler() {

        if (sendUpdatesToUI != null) {
            handler.removeCallbacks(sendUpdatesToUI);
        }
    }

    /**
     * Removing the runnable first keeps a single self-reposting chain even when
     * changeState(ACTION_PLAY) runs several times.
     */
    private void setupHandler() {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
    }

    private void sendCurrentMediaPosition() {
        if (mPlayer != null && mState == State.Playing) {

            // Integer division turns milliseconds into whole seconds; for example 125400 ms
            // becomes 125.
            int mediaPosInSes = mPlayer.getCurrentPosition() / 1000;
            int mediaMaxInSes = mPlayer.getDuration() / 1000;

            Intent i = new Intent(ACTION_FROM_MUSIC_SERVICE);
            i.putExtra(EXTRA_FROM_MUSIC_SERVICE, ACTION_UPDATE_BAR);
            i.putExtra(MUSIC_POSITION, mediaPosInSes);
            i.putExtra(MUSIC_MAX_POSITION, mediaMaxInSes);
            sendBroadcast(i);
        }
    }

    /**
     * Collapsed notification content with the image and text only; it sets no click handlers for
     * buttons.
     */
    private RemoteViews getComplexNotificationView(Track mTrack, Bitmap complexBitmap) {

        RemoteViews notificationView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.custom_notification_layout);

        notificationView.setImageViewBitmap(R.id.notification_image, complexBitmap);
        notificationView.setTextViewText(R.id.notification_song_name, mTrack.getSong_name());
        notificationView.setTextViewText(R.id.notification_album_name, mTrack.getAlbum_name());

        return notificationView;
    }

    private RemoteViews getComplexNotificationBigView(Track mTrack, Bitmap complexBitmap) {

        RemoteViews notificationView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.custom_notification_big_layout);

        notificationView.setImageViewBitmap(R.id.notification_image, complexBitmap);
        notificationView.setTextViewText(R.id.notification_song_name, mTrack.getSong_name());
        notificationView.setTextViewText(R.id.notification_album_name, mTrack.getAlbum_name());

        // Every PendingIntent uses request code 0, but they stay distinct because their intents
        // differ in action, which intent matching compares.
        Intent prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction(ACTION_NOTIF_PREV);
        PendingIntent pPrevIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(ACTION_NOTIF_NEXT);
        PendingIntent pNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(ACTION_TOGGLE_PLAYBACK);
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // The rewind and forward buttons map to the previous and next track, not to seeking.
        notificationView.setOnClickPendingIntent(R.id.notification_rewind_button, pPrevIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_forward_button, pNextIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_stop_button, pStopIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_play_button, pPlayIntent);

        return notificationView;
    }

    /**
     * The notification is built only inside the Volley response, so startForeground waits until
     * the album thumbnail arrives. If the image request fails, only a toast is shown and the
     * service is not put in the foreground. With no current track, nothing is requested. Passing 0
     * for both maximum sizes makes Volley decode the image without scaling it down.
     */
    void setUpAsForeground() {

        final Track track = getPlayingTrack();

        if (track != null) {

            ImageRequest notificationImageRequest = new ImageRequest(track.getAlbum_thumbnail(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap bitmap) {

                            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                                    new Intent(getApplicationContext(), MainActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // The builder is kept in the field, but the shown layout comes from
                            // the custom RemoteViews assigned below, which replace the builder's
                            // standard content.
                            mNotificationBuilder =
                                    new NotificationCompat.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_play_arrow)
                                            .setLargeIcon(bitmap)
                                            .setContentTitle(track.getSong_name())
                                            .setContentText(track.getAlbum_name())
                                            .setTicker(track.getSong_name())
                                            .setWhen(System.currentTimeMillis())
                                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                            .setOngoing(true);


                            Notification notification = mNotificationBuilder.build();

                            notification.contentView = getComplexNotificationView(track, bitmap);
                            notification.bigContentView = getComplexNotificationBigView(track, bitmap);

                            // Tapping the notification body opens MainActivity.
                            notification.contentIntent = pi;

                            startForeground(NOTIFICATION_ID, notification);

                        }
                    }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    Toast.makeText(getApplicationContext(), "Notification image load error: "
                            + volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            VolleySingleton.getInstance().addToRequestQ(notificationImageRequest, LOG_TAG);
        }

    }

    // 함수를 호출해 foreground service 의 알림 다시 불러오기
    void updateNotification() {

        setUpAsForeground();
    }

    /**
     * Called when MediaPlayer is ready.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        // 무사히 연주를 재생할 준비가 되었습니다.

        changeState(ACTION_PLAY);

        // configAndStartMediaPlayer runs right after this start, so the volume for the current
        // focus is applied at once, and without focus the player is paused again immediately.
        mPlayer.start();

        updateNotification();

        configAndStartMediaPlayer();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        if (mPlayer != null && mState == State.Playing) {
            Intent i = new Intent(ACTION_FROM_MUSIC_SERVICE);
            i.putExtra(EXTRA_FROM_MUSIC_SERVICE, ACTION_UPDATE_BUFFERING);
            // percent is 0 to 100 of the total, so duration in milliseconds times percent divided
            // by 100000 gives buffered seconds. For example, a 240000 ms track at 50 percent gives
            // 240000*50/100000 = 120.
            i.putExtra(BUFFER_POSITION, (mPlayer.getDuration() * percent) / 100000);

            sendBroadcast(i);
        }
    }

    /**
     * Called when media completes
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Goes through playNextSong, so the loop flag decides between repeating the track and
        // advancing.
        playNextSong();
    }

    /**
     * Called when there's an error playing media.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
                Toast.LENGTH_SHORT).show();

        changeState(ACTION_STOP);

        relaxResources(true);
        giveUpAudioFocus();
        return true; // we handled
    }

    /**
     * Called when audio focus is gained; resumes playback if it was playing.
     */
    @Override
    public void onGainedAudioFocus() {

        // mState stays Playing through a focus-loss pause, so regaining focus resumes playback
        // that focus interrupted, not playback the user paused.
        mAudioFocus = AudioFocus.Focused;

        if (mState == State.Playing)
            configAndStartMediaPlayer(); // restart playback
    }

    /**
     * Called when audio focus is lost; ducks or pauses depending on canDuck.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {

        // Only a player that is actually playing is touched; configAndStartMediaPlayer then lowers
        // the volume or pauses while mState stays Playing.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (mPlayer != null && mPlayer.isPlaying())
            configAndStartMediaPlayer();
    }
    /**
     * commit updates the stored value before returning, so the next getPlayingTrack sees the new
     * id.
     */
    private void setPlayingTrack(String song_asset_id) {

        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(TRACK_SONG_ASSET_ID_FROM_INTENT, song_asset_id);

        editor.commit();
    }

    private Track getPlayingTrack() {

        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(this);

        // A missing stored id is read as "0".
        Cursor cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                TRACK_COLUMNS,
                "Track.song_asset_id=?",
                new String[]{sharedPreferences.getString(TRACK_SONG_ASSET_ID_FROM_INTENT, "0")},
                null);

        if (cursor != null && cursor.moveToFirst()) {

            playingTrack = new Track(
                    cursor.getString(COL_TRACK_SONG_ASSET_ID),
                    cursor.getString(COL_TRACK_SONG_NAME),
                    cursor.getString(COL_TRACK_SONG_URL),
                    cursor.getString(COL_TRACK_ALBUM_ASSET_ID),
                    cursor.getString(COL_TRACK_ALBUM_NAME),
                    cursor.getString(COL_TRACK_ALBUM_THUMBNAIL),
                    (int)cursor.getLong(COL_TRACK_ORDERING));

            playingTrack.setTrack_id(cursor.getLong(COL_TRACK_ID));
        }
        // The field is returned whether or not this lookup found a row. When no row matches, the
        // previous track object comes back, and the result is null only until the first successful
        // match.
        if (cursor != null)
            cursor.close();
        return playingTrack;
    }

    private void setPlayPauseToggleStatus(boolean value) {

        // The value is written and broadcast only when it actually changes, so repeated
        // changeState calls with the same value send no extra toggle broadcasts.
        if (isToggleInPlayState() != value) {

            SharedPreferences sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(TOGGLE_STATUS, value);

            editor.commit();
            askToUpdateToggleStatus();
        }
    }

    private boolean isToggleInPlayState() {
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(this);

        return sharedPreferences.getBoolean(TOGGLE_STATUS, false);
    }

    /**
     * Reads the smallest and largest ordering across all tracks. It then stores the id of the
     * track with ordering plus one, or of the minimum ordering when the current track holds the
     * maximum. With orderings 1 to 5, track 3 moves to 4 and track 5 wraps to 1. If no row has the
     * next ordering value, for example across a gap, the stored id is left unchanged. The current
     * track must be non-null.
     */
    private void moveToNextSong() {

        Track track = getPlayingTrack();

        int max_track_ordering = 0;
        int min_track_ordering = 0;

        Cursor cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                new String[]{
                        "MAX(track_ordering)",
                        "MIN(track_ordering)"},
                null,
                null,
                null);

        if (cursor != null && cursor.moveToFirst()) {

            max_track_ordering = cursor.getInt(0);
            min_track_ordering = cursor.getInt(1);
            cursor.close();
        }

        if (track.getOrdering() == max_track_ordering) {

            cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                    TRACK_COLUMNS,
                    "Track.track_ordering=?",
                    new String[]{Long.toString(min_track_ordering)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {

                setPlayingTrack(cursor.getString(COL_TRACK_SONG_ASSET_ID));
            }
        } else {

            cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                    TRACK_COLUMNS,
                    "Track.track_ordering=?",
                    new String[]{Long.toString(track.getOrdering() + 1)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {

                setPlayingTrack(cursor.getString(COL_TRACK_SONG_ASSET_ID));
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Mirror of moveToNextSong: it uses ordering minus one and wraps from the minimum to the
     * maximum, so with orderings 1 to 5, track 1 goes to 5.
     */
    private void moveToPrevSong() {

        Track track = getPlayingTrack();

        int max_track_ordering = 0;
        int min_track_ordering = 0;

        Cursor cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                new String[]{
                        "MAX(track_ordering)",
                        "MIN(track_ordering)"},
                null,
                null,
                null);

        if (cursor != null && cursor.moveToFirst()) {

            max_track_ordering = cursor.getInt(0);
            min_track_ordering = cursor.getInt(1);
            cursor.close();
        }

        if (track.getOrdering() == min_track_ordering) {

            cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                    TRACK_COLUMNS,
                    "Track.track_ordering=?",
                    new String[]{Long.toString(max_track_ordering)},
                    null);

            if(cursor != null && cursor.moveToFirst()){

                setPlayingTrack(cursor.getString(COL_TRACK_SONG_ASSET_ID));
            }
        }else{

            cursor = getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                    TRACK_COLUMNS,
                    "Track.track_ordering=?",
                    new String[]{Long.toString(track.getOrdering() - 1)},
                    null);

            if(cursor != null && cursor.moveToFirst()){

                setPlayingTrack(cursor.getString(COL_TRACK_SONG_ASSET_ID));
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Replies with the stored loop flag as a broadcast; the flag defaults to false.
     */
    private void processGetIfLoop(){

        Boolean ifLoopOn = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean(ACTION_GET_IF_LOOP, false);

        Intent intent = new Intent(ACTION_FROM_MUSIC_SERVICE);
        intent.putExtra(EXTRA_FROM_MUSIC_SERVICE, ACTION_GET_IF_LOOP);
        intent.putExtra(ACTION_GET_IF_LOOP, ifLoopOn);

        sendBroadcast(intent);
    }

    private Boolean getIfLoop(){

        return PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean(ACTION_GET_IF_LOOP, false);
    }

    /**
     * Flips the stored flag, then broadcasts the new value through processGetIfLoop.
     */
    private void processToggleLoopButton(){

        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(ACTION_GET_IF_LOOP,
                !sharedPreferences.getBoolean(ACTION_GET_IF_LOOP, false));

        editor.commit();

        processGetIfLoop();
    }

    /**
     * Carries only the sub-action, with no track data.
     */
    private void askToUpdateUI(){

        Intent intent = new Intent(ACTION_FROM_MUSIC_SERVICE);
        intent.putExtra(EXTRA_FROM_MUSIC_SERVICE, ACTION_UPDATE_UI);

        sendBroadcast(intent);
    }

    private void askToUpdateToggleStatus() {

        Intent intent = new Intent(ACTION_FROM_MUSIC_SERVICE);
        intent.putExtra(EXTRA_FROM_MUSIC_SERVICE, TOGGLE_STATUS);
        intent.putExtra(TOGGLE_STATUS, isToggleInPlayState());

        sendBroadcast(intent);
    }

    /** Broadcasts the current playback position every second while playing. **/
    private final Handler handler = new Handler();

    /**
     * Runs on the looper of the thread that created the service and reposts itself every 1000 ms
     * until stopHandler removes it. sendCurrentMediaPosition skips the broadcast when not Playing,
     * but the chain keeps running.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            sendCurrentMediaPosition();
            handler.postDelayed(this, 1000); // 1 second
        }
    };

    /**
     * Lets clients bound in the same process get the service object directly and call its methods.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}
