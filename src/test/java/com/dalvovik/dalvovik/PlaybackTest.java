/*
 * Drives playback end to end with PhoneTest's helpers. Most tests call play, which serves the
 * catalogue, opens album AL1 and taps songs, each of which queues the song and plays it. The test
 * then acts through the sliding panel's buttons, the service's notification, audio focus, track
 * deletion or unbinding, and waits until the static media player and the panel agree. The panel
 * helpers read the activity field, so they can only run after play or start has set it. The
 * service field belongs to PhoneTest and turns null once idle sees the service stopped.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dalvovik.dalvovik.Services.MusicService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

public class PlaybackTest extends PhoneTest {

    /**
     * This field is separate from PhoneTest's private activity. The panel helpers need it, and
     * every test sets it through play or start.
     */
    private MainActivity activity;

    /** Opens album AL1 and taps its songs at these positions (1 is the first song), in order. */
    private void play(int... positions) throws Exception {
        serve(CATALOGUE);
        activity = start();
        // albumSongs waits for four children, the header plus three songs, so child 1 is S1 "Low
        // Tide", 2 is S2 "Lantern" and 3 is S3 "Salt".
        ListView songs = albumSongs(activity);
        for (int position : positions) {
            songs.performItemClick(songs.getChildAt(position), position, 0);
            String name = text(songs.getChildAt(position), android.R.id.text1);
            // Each tap must have settled before the next one: the player runs and the panel shows
            // the tapped row's name. Only then does the next position get clicked.
            waitUntil(() -> player() != null && player().isPlaying() && name.equals(panelText(R.id.fragment_song_name_below)));
        }
    }

    /**
     * The player's data source is matched against a URL built from the song id, so "S3" must be
     * playing .../songs/S3.mp3. PhoneTest gives every source a 60 000 ms length.
     */
    private static boolean playing(String song) {
        return player() != null && player().isPlaying() && shadowOf(player()).getDataSource()
                .equals(DataSource.toDataSource("http://www.songs-portal.example/media/songs/" + song + ".mp3"));
    }

    private View panel() {
        return activity.findViewById(R.id.sliding_panel_bottom);
    }

    private String panelText(int id) {
        return text(panel(), id);
    }

    private PanelState panelState() {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    /**
     * This returns the resource id the button's current drawable was built from, so icons compare
     * directly with R.drawable ids.
     */
    private int icon(int button) {
        return shadowOf(((ImageButton) panel().findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * After the click, a 20 ms idle lets the posted work and any service start reach the service
     * before the caller asserts.
     */
    private void press(int button) {
        panel().findViewById(button).performClick();
        idle(Duration.ofMillis(20));
    }

    @Test
    public void tappingASongQueuesItPlaysItAndShowsItInTheNotificationAndPanel() throws Exception {
        // One tap on S1 queues it at ordering 1 ("S1:1"), starts playback and puts the service in
        // the foreground.
        play(1);

        assertEquals(List.of("S1:1"), queue());
        assertTrue(playing("S1"));
        waitUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The big remote view is inflated into real views so its texts, image and buttons can be
        // checked.
        View big = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Low Tide", text(big, R.id.notification_song_name));
        assertEquals("Harbour", text(big, R.id.notification_album_name));
        assertNotNull(((ImageView) big.findViewById(R.id.notification_image)).getDrawable());
        assertNotNull(big.findViewById(R.id.notification_play_button));

        // The header's background becomes a BitmapDrawable only after the album picture has
        // loaded, so this waits for the picture as well as the expanded panel.
        waitUntil(() -> panelState() == PanelState.EXPANDED
                && panel().findViewById(R.id.fragment_album_header).getBackground() instanceof BitmapDrawable);
        assertEquals("Low Tide", panelText(R.id.fragment_song_name_below));
        assertEquals("Harbour", panelText(R.id.fragment_album_name));
        assertNotNull(((ImageView) panel().findViewById(R.id.fragment_album_thumbnail)).getDrawable());
    }

    @Test
    public void playerControlsDriveTheService() throws Exception {
        // The queue is S1 then S2, with S2 "Lantern" playing and the icon showing pause.
        play(1, 2);
        assertEquals(R.drawable.ic_pause, icon(R.id.play_button));

        press(R.id.play_button);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow, icon(R.id.play_button));
        press(R.id.play_button);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause, icon(R.id.play_button));

        // Forward from S2, the last queued track, wraps to S1 "Low Tide". Rewind then goes back to
        // Lantern.
        press(R.id.forward_button);
        waitUntil(() -> player().isPlaying() && "Low Tide".equals(panelText(R.id.fragment_song_name_below)));
        press(R.id.rewind_button);
        waitUntil(() -> player().isPlaying() && "Lantern".equals(panelText(R.id.fragment_song_name_below)));

        // Two presses cycle the loop icon through ic_repeat_one and back to ic_repeat.
        press(R.id.loop_button);
        waitUntil(() -> icon(R.id.loop_button) == R.drawable.ic_repeat_one);
        press(R.id.loop_button);
        waitUntil(() -> icon(R.id.loop_button) == R.drawable.ic_repeat);

        idle(Duration.ofSeconds(3));
        SeekBar seekBar = panel().findViewById(R.id.seekbar);
        // The seek bar counts seconds: a max of 60 000 / 1000 = 60, and 3 after a 3 s idle.
        assertEquals(SONG_MS / 1000, seekBar.getMax());
        assertEquals(3, seekBar.getProgress());
        service.get().onBufferingUpdate(player(), 50);
        idle(Duration.ofMillis(20));
        // A buffering update of 50% over 60 seconds gives a secondary progress of 30.
        assertEquals(30, seekBar.getSecondaryProgress());
        seekBar.setProgress(40);
        // Calling the listener's stop-tracking callback acts like a finger release at 40, which
        // seeks the player to at least 40 000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(Duration.ofMillis(20));
        assertTrue(player().getCurrentPosition() >= 40_000);

        // From 40 s, 25 more seconds passes the 60 s end of S2, and playback moves on to S1 at the
        // front of the queue.
        idle(Duration.ofSeconds(25));
        waitUntil(() -> playing("S1"));

        press(R.id.stop_button);
        waitUntil(() -> panelState() == PanelState.HIDDEN);
        // The stop press stopped the service, so idle destroyed it and cleared the field. The
        // service's static player is released to null.
        assertNull(service);
        assertNull(player());
    }

    @Test
    public void notificationButtonsAndAudioFocusReachTheService() throws Exception {
        play(1, 2);
        waitUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        // The buttons are clicked on an inflated copy of the notification's big view; their clicks
        // must still reach the service.
        View big = shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(RuntimeEnvironment.getApplication(), null);

        big.findViewById(R.id.notification_forward_button).performClick();
        waitUntil(() -> playing("S1"));
        big.findViewById(R.id.notification_play_button).performClick();
        waitUntil(() -> !player().isPlaying());
        big.findViewById(R.id.notification_play_button).performClick();
        waitUntil(() -> player().isPlaying());

        // The listener comes from the last focus request the service made, so calling it directly
        // acts like the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = ((ShadowAudioManager) shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(AudioManager.class))).getLastAudioFocusRequest().listener;
        // Ducking keeps the player running at MusicService.DUCK_VOLUME, a transient loss pauses
        // it, and a regained focus resumes it at full volume 1f.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player().isPlaying());
        assertEquals(MusicService.DUCK_VOLUME, shadowOf(player()).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);

        big.findViewById(R.id.notification_stop_button).performClick();
        waitUntil(() -> service == null);
        assertNull(player());
    }

    /**
     * Press, then wait until the named song is playing.
     */
    private void pressAndWait(int button, String song) {
        press(button);
        waitUntil(() -> playing(song));
    }

    @Test
    public void nextAndPreviousWrapAroundAndLoopReplaysTheTrack() throws Exception {
        // S3 is playing. Forward wraps to S1, rewind from S1 wraps back to S3, and then rewind and
        // forward step between S2 and S3.
        play(1, 2, 3);
        pressAndWait(R.id.forward_button, "S1");
        pressAndWait(R.id.rewind_button, "S3");
        pressAndWait(R.id.rewind_button, "S2");
        pressAndWait(R.id.forward_button, "S3");

        // A single loop press makes forward, rewind and the track's natural 60 s end all stay on
        // S3.
        press(R.id.loop_button);
        pressAndWait(R.id.forward_button, "S3");
        pressAndWait(R.id.rewind_button, "S3");
        idle(Duration.ofSeconds(SONG_MS / 1000));
        waitUntil(() -> playing("S3"));
    }

    @Test
    public void previousRestartsTheTrackAfterSevenSeconds() throws Exception {
        play(1, 2);
        // Eight seconds in, rewind restarts S2 near 0 ms instead of stepping back. Six seconds in,
        // it steps back to S1. The two idles fall either side of the seven-second mark in the
        // test's name.
        idle(Duration.ofSeconds(8));
        press(R.id.rewind_button);
        waitUntil(() -> playing("S2") && player().getCurrentPosition() < 1000);
        idle(Duration.ofSeconds(6));
        pressAndWait(R.id.rewind_button, "S1");
    }

    @Test
    public void deletingThePlayingTrackOrAMediaErrorStopsPlayback() throws Exception {
        play(1, 2);
        // Deleting S1, which is queued but not playing, leaves S2 playing. Deleting S2, the
        // playing track, releases the player.
        activity.notifyActivityTrackDeleted(trackId("S1"));
        idle(Duration.ofMillis(20));
        assertTrue(playing("S2"));
        activity.notifyActivityTrackDeleted(trackId("S2"));
        waitUntil(() -> player() == null);

        press(R.id.play_button);
        waitUntil(() -> playing("S2"));
        // A media error shows the toast, drops the player at once, and no player comes back a
        // second later.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Media player error! Resetting.", ShadowToast.getTextOfLatestToast());
        assertNull(player());
        idle(Duration.ofSeconds(1));
        assertNull(player());
    }

    @Test
    public void aClientUnbindingStopsPlaybackAndPlayStartsItAgain() throws Exception {
        play(1);
        // A bind immediately followed by an unbind makes the service pause, which the play icon
        // shows. Pressing play resumes S1.
        service.bind().unbind();
        waitUntil(() -> icon(R.id.play_button) == R.drawable.ic_play_arrow);
        pressAndWait(R.id.play_button, "S1");
    }

    @Test
    public void aTrackSavedByAnEarlierRunShowsInTheCollapsedPanel() throws Exception {
        serve(CATALOGUE);
        activity = start();
        // With nothing queued yet, the panel stays hidden.
        waitUntil(() -> panelState() == PanelState.HIDDEN);

        play(2);
        // The service is destroyed and cleared by hand so the next start builds a fresh
        // MusicService. The second activity then restores Lantern from the queue and shows it
        // collapsed.
        service.destroy();
        service = null;
        activity = start();
        waitUntil(() -> panelState() == PanelState.COLLAPSED);
        assertEquals("Lantern", panelText(R.id.fragment_song_name_above));
        assertEquals("Harbour", panelText(R.id.fragment_album_name));
    }
}
