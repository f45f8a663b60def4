/*
 * Robolectric checks of the album-list and album screens reached from the home list. The list
 * screen must show its albums, reload on a pull and open an album. The album screen must show its
 * name, artists and songs, and tell its list when it reloads. An unknown list or album must show a
 * try-again toast while its screen stays open. The text passed to serve is changed before each
 * step that should see new data.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class AlbumScreensTest extends PhoneTest {

    /**
     * The New list's album ids as they appear in the catalogue text; replacing this text changes
     * which albums New holds.
     */
    private static final String LIST_7 = "\"albums\": [\"AL1\", \"AL2\"]";

    private View homeRow(MainActivity activity) {
        // Child 1 of the home list is the first album-list row, New.
        return homeLists(activity).getChildAt(1);
    }

    @Test
    public void albumListScreenShowsTheListsAlbumsRefreshesAndOpensOne() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        View row = homeRow(activity);
        // Served before the click, so the list screen's fetch sees AL3 added to New.
        serve(CATALOGUE.replace(LIST_7, "\"albums\": [\"AL1\", \"AL2\", \"AL3\"]"));
        row.findViewById(R.id.show_more).performClick();

        View screen = shown(activity).getView();
        assertEquals("New", activity.getTitle().toString());
        ListView albums = screen.findViewById(R.id.fragment_album_list_albumsList);
        waitUntil(() -> albums.getChildCount() == 3);
        View first = albums.getChildAt(0);
        assertEquals("Moons", text(first, R.id.list_item_album_with_picture_albumName));
        waitForPicture(first, R.id.list_item_album_with_picture_albumImage);

        // Adds AL4 to New and also puts a new album entry, Dust, at the front of the albums array,
        // so the refresh has a fourth album to store and list.
        serve(CATALOGUE.replace(LIST_7, "\"albums\": [\"AL1\", \"AL2\", \"AL3\", \"AL4\"]").replace("\"albums\": [\n",
                "\"albums\": [\n {\"asset_id\": \"AL4\", \"name\": \"Dust\", \"ordering\": 0, \"views\": 1},\n"));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        // The refresh listener is private, so reflection reads mListener and calls onRefresh as a
        // swipe would. setRefreshing(true) comes first so the wait can see it turned off when
        // loading ends.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> albums.getAdapter().getCount() == 4 && !swipe.isRefreshing());

        // Position 0 holds AL2, the album named Moons.
        albums.performItemClick(first, 0, 0);
        assertEquals("AL2", ((AlbumFragment) shown(activity)).getArguments().getString("asset_id"));
    }

    @Test
    public void albumScreenShowsTheAlbumItsArtistsAndEverySong() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        TwoWayView strip = homeRow(activity).findViewById(R.id.two_way_view_list);
        // Item 1 of the New strip is Harbour, AL1.
        strip.performItemClick(strip.getChildAt(1), 1, 0);

        View screen = shown(activity).getView();
        ListView songs = screen.findViewById(R.id.fragment_album_songs);
        LinearLayout artists = screen.findViewById(R.id.fragment_album_data_views);
        // The header's background becomes a BitmapDrawable once the album picture arrives, so the
        // wait below also covers the picture.
        View header = (View) screen.findViewById(R.id.fragment_album_data).getParent();
        // Four song rows means a header plus three songs, which is why the song checks start at
        // index 1.
        waitUntil(() -> songs.getChildCount() == 4 && artists.getChildCount() >= 3 && header.getBackground() instanceof BitmapDrawable);
        assertEquals("Album", activity.getTitle().toString());
        assertEquals("Harbour", text(screen, R.id.fragment_album_name));
        // Every artist but the last carries a trailing " |" separator.
        assertEquals("A |", ((TextView) artists.getChildAt(0)).getText().toString());
        assertEquals("B |", ((TextView) artists.getChildAt(1)).getText().toString());
        assertEquals("C", ((TextView) artists.getChildAt(2)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.fragment_album_thumbnail)).getDrawable());
        assertEquals("Low Tide", ((TextView) songs.getChildAt(1)).getText().toString());
        assertEquals("Lantern", ((TextView) songs.getChildAt(2)).getText().toString());
        assertEquals("Salt", ((TextView) songs.getChildAt(3)).getText().toString());

        // A reload tells the list of the rows it rebuilt: the header and the three songs.
        int[] told = {0};
        // told is a one-element array so the anonymous observer can write to it.
        songs.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = songs.getAdapter().getCount();
            }
        });
        ((AlbumFragment) shown(activity)).restartLoaders();
        waitUntil(() -> told[0] == 4);
    }

    @Test
    public void anUnknownListOrAlbumShowsTryAgainAndTheScreenStays() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        homeRow(activity);

        // 99 is used as a list pk with no matching list; the try-again toast is expected while the
        // list screen stays shown.
        activity.open_albumlist_fragment(99, "Nothing");
        waitUntil(() -> "Please try again later!".equals(ShadowToast.getTextOfLatestToast()));
        AlbumListFragment list = (AlbumListFragment) shown(activity);
        // Reloading the list's empty rows ends with the spinner hidden.
        list.restartLoaders();
        waitUntil(() -> list.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // Clears the first toast, so the wait below needs a new one from the album screen.
        ShadowToast.reset();
        activity.open_album_fragment("AL99", true);
        waitUntil(() -> "Please try again later!".equals(ShadowToast.getTextOfLatestToast()));
        AlbumFragment album = (AlbumFragment) shown(activity);
        // The album name stays empty, and the song list holds at most its header row.
        assertEquals("", text(album.getView(), R.id.fragment_album_name));
        assertFalse(((ListView) album.getView().findViewById(R.id.fragment_album_songs)).getAdapter().getCount() > 1);
    }
}
