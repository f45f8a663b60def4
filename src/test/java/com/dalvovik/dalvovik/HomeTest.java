/*
 * Robolectric checks of the home screen. They cover the album-list rows with their horizontal
 * album strips and the taps that open an album or a whole list, and a second MainActivity on top
 * not taking over the first's navigation. They also cover the promotion pager that advances every
 * five seconds and wraps, a fresh promotions answer replacing the stored ones, and a malformed
 * entry that raises a toast naming the bad key while rows stored before it stay.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalvovik.dalvovik.Adapters.AppAddPagerAdapter;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.FetchServerData.FetchAppAds;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeTest extends PhoneTest {

    private View album(TwoWayView strip, int position) {
        // Also waits for the album's picture, so later checks run on a fully bound row.
        View album = strip.getChildAt(position);
        waitForPicture(album, R.id.list_item_album_with_picture_albumImage);
        return album;
    }

    private static AppAddPagerAdapter pages(MainActivity activity) {
        // Returns null while the pager has no adapter, which the wait after back allows for.
        return (AppAddPagerAdapter) ((ViewPager) activity.findViewById(R.id.app_add_page)).getAdapter();
    }

    private int storedPromotions(MainActivity activity) {
        // Counts every stored promotion row; try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(DataContract.AppAddEntry.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Rows joined across lists are grouped by the list's pk: Moons stands in both lists. */
    @Test
    public void homeShowsEachListWithItsAlbumsAndOpensThem() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        ListView lists = homeLists(activity);

        View first = lists.getChildAt(1);
        View second = lists.getChildAt(2);
        assertEquals("New", text(first, R.id.name_albumlist));
        assertEquals("Calm", text(second, R.id.name_albumlist));
        assertEquals("show more", text(second, R.id.show_more));
        TwoWayView strip = first.findViewById(R.id.two_way_view_list);
        // The New strip holds two albums: Moons at item 0 and Harbour at item 1. Moons also leads
        // the Calm strip.
        assertEquals(2, strip.getChildCount());
        assertEquals("Moons", text(album(strip, 0), R.id.list_item_album_with_picture_albumName));
        assertEquals("Harbour", text(album(strip, 1), R.id.list_item_album_with_picture_albumName));
        TwoWayView secondStrip = second.findViewById(R.id.two_way_view_list);
        assertEquals("Moons", text(album(secondStrip, 0), R.id.list_item_album_with_picture_albumName));
        assertEquals("Rooms", text(album(secondStrip, 1), R.id.list_item_album_with_picture_albumName));

        // Harbour opens as AL1. After back, the home list is waited for again before the stored
        // second row's show more is tapped.
        strip.performItemClick(strip.getChildAt(1), 1, 0);
        assertEquals("AL1", ((AlbumFragment) shown(activity)).getArguments().getString("asset_id"));
        activity.onBackPressed();
        homeLists(activity);
        second.findViewById(R.id.show_more).performClick();
        assertTrue(shown(activity) instanceof AlbumListFragment);
        assertEquals("Calm", activity.getTitle().toString());
        activity.onBackPressed();
        // Tapping a list's name, like show more, opens the list screen titled with that list's
        // name.
        lists.getChildAt(1).findViewById(R.id.name_albumlist).performClick();
        assertTrue(shown(activity) instanceof AlbumListFragment);
        assertEquals("New", activity.getTitle().toString());
    }

    @Test
    public void aSecondHomeScreenLeavesTheFirstOpeningListsInItsOwnActivity() throws Exception {
        serve(CATALOGUE);
        MainActivity first = start();
        ListView lists = homeLists(first);
        // A second MainActivity over the first, as the notification's tap starts one.
        homeLists(start());

        // The tap happens in the first activity's row and must open the list there, not in the
        // newer activity.
        lists.getChildAt(1).findViewById(R.id.show_more).performClick();
        assertTrue(shown(first) instanceof AlbumListFragment);
    }

    @Test
    public void promotionsAdvanceEveryFiveSecondsWrapAndOpenTheirTarget() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.app_add_page);
        waitUntil(() -> pages(activity).getCount() == 3);
        waitForPicture(pages(activity).getView(0), R.id.app_add_page_image);
        View page = pages(activity).getView(0).findViewById(R.id.app_add_page_image);

        // After step s of five seconds the page is (current + s) % 3. Starting from 0, the pages
        // run 1, 2, 0, 1, so the last two steps prove the wrap.
        int current = pager.getCurrentItem();
        for (int step = 1; step <= 4; step++) {
            idle(Duration.ofSeconds(5));
            assertEquals((current + step) % 3, pager.getCurrentItem());
        }

        // page is page 0's image, which targets album AL3. Page 1 targets list pk 9, which arrives
        // as param1.
        page.performClick();
        assertEquals("AL3", ((AlbumFragment) shown(activity)).getArguments().getString("asset_id"));
        activity.onBackPressed();
        // The adapter may be null until the pager's three pages are back after returning.
        waitUntil(() -> pages(activity) != null && pages(activity).getCount() == 3);
        pages(activity).getView(1).findViewById(R.id.app_add_page_image).performClick();
        AlbumListFragment list = (AlbumListFragment) shown(activity);
        assertEquals(9, list.getArguments().getInt("param1"));
    }

    @Test
    public void aFreshPromotionsAnswerReplacesTheOldOnes() throws Exception {
        serve(CATALOGUE);
        MainActivity activity = start();
        waitUntil(() -> pages(activity).getCount() == 3);

        // The regex cuts everything from "app_ads" to the end and puts a single LI promotion in
        // its place, closing the catalogue object. The new fetch must leave one page and one
        // stored row, not four.
        serve(CATALOGUE.replaceAll("(?s)\"app_ads\".*", "\"app_ads\": [{\"name\": \"d\", \"promotion_type\": \"LI\", \"promotion_id\": \"7\", \"ordering\": 1}]}"));
        new FetchAppAds(activity).execute();
        waitUntil(() -> pages(activity).getCount() == 1);
        assertEquals(1, storedPromotions(activity));
    }

    @Test
    public void aMalformedEntryShowsTheToastAndKeepsTheRowsStoredBeforeIt() throws Exception {
        // Dropping Calm's ordering key makes that list malformed, and the toast names the key. The
        // home list ends with two children: child 0 and New, which was stored before Calm.
        serve(CATALOGUE.replace("\"name\": \"Calm\", \"ordering\": 1,", "\"name\": \"Calm\","));
        MainActivity activity = start();
        ListView lists = activity.findViewById(R.id.list_of_albumlist);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && pages(activity).getCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ordering"));
        // Idles 200 ms so any late row would appear before the count is taken.
        idle(Duration.ofMillis(200));
        assertEquals(2, lists.getChildCount());
        assertEquals("New", text(lists.getChildAt(1), R.id.name_albumlist));

        // Drops promotion_type from promotion c. The fetch must toast that key name while the
        // three stored promotions and pages remain.
        serve(CATALOGUE.replace("\"name\": \"c\", \"promotion_type\": \"AL\",", "\"name\": \"c\","));
        new FetchAppAds(activity).execute();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("promotion_type"));
        assertEquals(3, storedPromotions(activity));
        assertEquals(3, pages(activity).getCount());
    }
}
