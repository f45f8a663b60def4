package com.dalvovik.dalvovik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.FetchServerData.VolleySingleton;
import com.dalvovik.dalvovik.Services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import songsportal.SongsPortalServer;

/**
 * What the tests share: the server stand-in answering from a catalogue the test writes, and the
 * phone's part. The main looper runs, and the screen draws, until what the test waits for has happened; every song URL
 * plays as a minute of media; each service start goes to one MusicService, and a stop destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    static final String CATALOGUE = """
            {"album_lists": [
              {"pk": 7, "name": "New", "ordering": 2, "albums": ["AL1", "AL2"]},
              {"pk": 9, "name": "Calm", "ordering": 1, "albums": ["AL2", "AL3"]}],
             "albums": [
              {"asset_id": "AL1", "name": "Harbour", "ordering": 1, "views": 5,
               "collaborators": [{"artist_id": "AR1", "name": "A"}, {"artist_id": "AR2", "name": "B"},
                                 {"artist_id": "AR3", "name": "C"}],
               "songs": [{"asset_id": "S1", "name": "Low Tide"}, {"asset_id": "S2", "name": "Lantern"},
                         {"asset_id": "S3", "name": "Salt"}]},
              {"asset_id": "AL2", "name": "Moons", "ordering": 3, "views": 6,
               "collaborators": [{"artist_id": "AR2", "name": "B"}], "songs": [{"asset_id": "S4", "name": "Fold"}]},
              {"asset_id": "AL3", "name": "Rooms", "ordering": 2, "views": 7,
               "collaborators": [], "songs": [{"asset_id": "S5", "name": "Still"}]}],
             "app_ads": [
              {"name": "a", "promotion_type": "AL", "promotion_id": "AL3", "ordering": 3},
              {"name": "b", "promotion_type": "LI", "promotion_id": "9", "ordering": 2},
              {"name": "c", "promotion_type": "AL", "promotion_id": "AL1", "ordering": 1}]}
            """;

    static final int SONG_MS = 60_000;

    private File catalogue;
    private SongsPortalServer server;
    private int startId;
    protected ServiceController<MusicService> service;
    private MainActivity activity;

    /** Writes the catalogue the server answers from, starting the server the first time. */
    protected void serve(String json) throws IOException {
        if (server == null) {
            catalogue = File.createTempFile("catalogue", ".json");
            server = new SongsPortalServer(catalogue);
        }
        Files.writeString(catalogue.toPath(), json);
    }

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
    }

    @After
    public void stop() {
        // What the app has in flight lands now, not on the next test's looper.
        for (int i = 0; i < 10; i++) {
            idle(Duration.ofMillis(50));
        }
        if (service != null) {
            service.destroy();
        }
        // What is still in flight is dropped, so no answer reaches the next test.
        try {
            Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(VolleySingleton.getInstance())).cancelAll(request -> true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (server != null) {
            server.stop();
        }
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** The fragment MainActivity shows once its pending transactions ran. */
    protected Fragment shown(MainActivity activity) {
        idle(Duration.ofMillis(20));
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** MainFragment's list once its two album lists show, below the promotions. */
    protected ListView homeLists(MainActivity activity) {
        ListView lists = activity.findViewById(R.id.list_of_albumlist);
        waitUntil(() -> lists.getChildCount() == 3);
        return lists;
    }

    /** Opens album AL1 and returns its song list once its three songs show, below the header. */
    protected ListView albumSongs(MainActivity activity) {
        activity.open_album_fragment("AL1", true);
        ListView songs = shown(activity).getView().findViewById(R.id.fragment_album_songs);
        waitUntil(() -> songs.getChildCount() == 4);
        return songs;
    }

    /** Waits until the picture at that id in the row has loaded from the server. */
    protected void waitForPicture(View row, int id) {
        waitUntil(() -> ((NetworkImageView) row.findViewById(id)).getDrawable() != null);
    }

    /** The service's media player, null while none is held. */
    protected static MediaPlayer player() {
        try {
            Field player = MusicService.class.getDeclaredField("mPlayer");
            player.setAccessible(true);
            return (MediaPlayer) player.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The queued songs in track_ordering order, each as asset id and ordering: "S1:1". */
    protected static List<String> queue() {
        List<String> queue = new ArrayList<>();
        try (Cursor tracks = RuntimeEnvironment.getApplication().getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                new String[] {"song_asset_id", "track_ordering"}, null, null, "track_ordering")) {
            while (tracks.moveToNext()) {
                queue.add(tracks.getString(0) + ":" + tracks.getInt(1));
            }
        }
        return queue;
    }

    protected static long trackId(String song) {
        try (Cursor track = RuntimeEnvironment.getApplication().getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,
                new String[] {"_id"}, "song_asset_id=?", new String[] {song}, null)) {
            track.moveToFirst();
            return track.getLong(0);
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock, the app's own threads and its service until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        try {
            Thread.sleep(Math.min(time.toMillis(), 20));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (activity != null) {
            // The screen draws a frame, which moves the sliding panel's animation on.
            activity.getWindow().getDecorView().draw(new Canvas());
        }
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = phone.getNextStartedService(); intent != null; intent = phone.getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null && (phone.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
    }
}
