/*
 * Checks MainActivity's first screen under Robolectric: after the main looper drains, the title is
 * "Wave Music", the album-list view exists and holds the app_add_page view, and the toolbar menu
 * has the search and queue items.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreenWithTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup alone can leave posted work queued on the main looper, so it is drained before any
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Wave Music", activity.getTitle().toString());
        ListView lists = activity.findViewById(R.id.list_of_albumlist);
        assertNotNull(lists);
        // The view is looked up inside the list, not the activity, so it must be one of the list's
        // own rows or descendants.
        assertNotNull(lists.findViewById(R.id.app_add_page));
        // The menu is read from the appcompat toolbar that fills the action bar slot.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.search));
        assertNotNull(menu.findItem(R.id.queue_music));
    }
}
