/*
 * Tests the queue screen and the track table's ordering rules. enqueue and the delete loaders call
 * loadInBackground directly on the test thread, so the table changes at once and queue() in
 * PhoneTest can read back "song:ordering" pairs without running the looper. The screen test queues
 * three songs through the album list. It then opens the queue with a real touch on the toolbar
 * item, plays, collapses and clears rows, and checks that the orderings close up.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalvovik.dalvovik.DatabaseUtils.Track;
import com.dalvovik.dalvovik.DatabaseUtils.TrackDeleteAsyncTaskLoader;
import com.dalvovik.dalvovik.DatabaseUtils.TrackInsertAsyncTaskLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

public class QueueTest extends PhoneTest {

    /**
     * The application context is shared with the loaders and PhoneTest's queries, so they all see
     * the same content provider.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void enqueue(String song) {
        // The insert runs synchronously. A song that is already queued adds no row, as the last
        // test shows.
        new TrackInsertAsyncTaskLoader(context, new Track(song, song, "u", "AL1", "Harbour", "t", 0)).loadInBackground();
    }

    /** A finger's tap on the middle of the view as the screen shows it: a view with no room there gets none. */
    private void tap(MainActivity activity, View view) {
        // The centre comes from the view's window position: a 48×48 view at (300, 20) is hit at
        // (324, 44).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View screen = activity.getWindow().getDecorView();
        // Down and up share one timestamp and point. The decor view routes them as a touch, so a
        // view that is hidden or has no width there gets nothing.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The fixed screen size gives the toolbar room to show the queue item, so the tap can land on
     * it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void queueScreenListsPlaysAndClearsTracks() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        ListView songs = albumSongs(activity);
        for (int position = 1; position <= 3; position++) {
            songs.performItemClick(songs.getChildAt(position), position, 0);
            // The loop counter is copied into an effectively final local so the lambda can read
            // it.
            int queued = position;
            waitUntil(() -> queue().size() == queued && service != null);
        }

        tap(activity, activity.findViewById(R.id.queue_music));
        assertEquals(QueueFragment.class, shown(activity).getClass());
        // The fragment's root view is the RecyclerView itself, one row per queued track.
        RecyclerView list = (RecyclerView) shown(activity).getView();
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals("Playlist", activity.getTitle().toString());
        View second = list.getChildAt(1);
        assertEquals("Lantern", text(second, R.id.track_song_name));
        assertEquals("Harbour", text(second, R.id.track_album_name));
        waitForPicture(second, R.id.track_thumbnail);

        // Tapping the Lantern row plays it and expands the panel. Back then only collapses the
        // panel and keeps the queue screen showing.
        second.performClick();
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        waitUntil(() -> "Lantern".equals(text(panel, R.id.fragment_song_name_below)) && panel.getPanelState() == PanelState.EXPANDED);
        activity.onBackPressed();
        waitUntil(() -> panel.getPanelState() == PanelState.COLLAPSED);
        assertEquals(list, shown(activity).getView());

        // Clearing S1, which is not playing, renumbers the rest from 1 ("S2:1", "S3:2") and
        // playback goes on.
        list.getChildAt(0).findViewById(R.id.track_clear_btn).performClick();
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(List.of("S2:1", "S3:2"), queue());
        assertEquals("Lantern", text(list.getChildAt(0), R.id.track_song_name));
        assertNotNull(player());

        // Lantern is now the first row and is the playing track, so clearing it also releases the
        // player.
        list.getChildAt(0).findViewById(R.id.track_clear_btn).performClick();
        waitUntil(() -> list.getChildCount() == 1 && player() == null);
        assertEquals(List.of("S3:1"), queue());

        activity.onBackPressed();
        assertEquals(AlbumFragment.class, shown(activity).getClass());
    }

    /**
     * Orderings start at 1 and stay gap-free: deleting a middle, first or last track shifts every
     * later ordering down by one, for example S4 going from 4 to 3 and then to 2.
     */
    @Test
    public void deletingATrackClosesTheGapInTheOrdering() {
        for (String song : new String[] {"S1", "S2", "S3", "S4", "S5"}) {
            enqueue(song);
        }
        assertEquals(List.of("S1:1", "S2:2", "S3:3", "S4:4", "S5:5"), queue());
        new TrackDeleteAsyncTaskLoader(context, trackId("S3")).loadInBackground();
        assertEquals(List.of("S1:1", "S2:2", "S4:3", "S5:4"), queue());
        new TrackDeleteAsyncTaskLoader(context, trackId("S1")).loadInBackground();
        assertEquals(List.of("S2:1", "S4:2", "S5:3"), queue());
        new TrackDeleteAsyncTaskLoader(context, trackId("S5")).loadInBackground();
        assertEquals(List.of("S2:1", "S4:2"), queue());
    }

    @Test
    public void aSongAlreadyQueuedIsNotQueuedTwice() {
        // The second S1 insert is ignored, and S2 keeps ordering 2.
        enqueue("S1");
        assertEquals(List.of("S1:1"), queue());
        enqueue("S2");
        enqueue("S1");
        assertEquals(List.of("S1:1", "S2:2"), queue());
    }
}
