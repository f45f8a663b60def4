/*
 * Tests album search from SearchableActivity through to MainActivity. search builds a
 * SearchableActivity from an ACTION_SEARCH intent carrying the query, idles briefly, and returns
 * the result ListView, the first child of the content frame. The test waits for the home lists
 * before searching and checks the matches, their pictures, and which album the next MainActivity
 * opens.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SearchTest extends PhoneTest {

    private ListView search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchableActivity results = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        idle(Duration.ofMillis(20));
        return (ListView) ((ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void searchListsTheMatchingAlbumsAndOpensOneInMainActivity() throws Exception {
        serve(CATALOGUE);
        // The home screen is left to finish loading, until its three list rows show, before any
        // search runs.
        homeLists(start());

        // "OO" matches Moons and Rooms but not Harbour, so case is ignored. The results come in
        // the order Moons, Rooms.
        ListView results = search("OO");
        assertEquals(2, results.getChildCount());
        View rooms = results.getChildAt(1);
        assertEquals("Moons", text(results.getChildAt(0), R.id.list_item_album_with_picture_albumName));
        assertEquals("Rooms", text(rooms, R.id.list_item_album_with_picture_albumName));
        waitForPicture(rooms, R.id.list_item_album_with_picture_albumImage);

        results.performItemClick(rooms, 1, 0);
        // The click only records a started activity intent. The test builds that activity itself
        // to see what it opens.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity album = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("AL3", ((AlbumFragment) shown(album)).getArguments().getString("asset_id"));
        // The album opens as the only fragment, with nothing on the back stack.
        assertEquals(0, album.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, album.getSupportFragmentManager().getFragments().size());

        assertEquals(0, search("zz").getChildCount());
    }
}
