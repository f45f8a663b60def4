/*
 * Exercises the content provider through the app's ContentResolver. Rows go in with bulkInsert and
 * come back as one column sorted by that column. The tests check that join uris filter by album or
 * by list, that a delete removes one membership and adds one notification, that an unknown path
 * throws, and that inserting the same album asset id again keeps the first row.
 */
package com.dalvovik.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalvovik.dalvovik.DatabaseUtils.DataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * pairs alternates column name and value, and each value is stored as its string form, so the
     * int 1 goes in as "1". An odd count throws ArrayIndexOutOfBoundsException.
     */
    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1].toString());
        }
        resolver.bulkInsert(uri, new ContentValues[] {values});
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Sorts by the requested column itself, which may be table-qualified as in "Song.name".
        // Try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, column)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private void album(String assetId, String name) {
        insert(DataContract.AlbumEntry.CONTENT_URI, "asset_id", assetId, "name", name, "thumbnail", "t", "views", 1);
    }

    @Test
    public void joinUrisFilterByAlbumAndByList() {
        // Round i builds album ALi, linked to song Si, artist ARi and list pk i, so each filtered
        // join below has exactly one match.
        for (int i = 1; i <= 2; i++) {
            album("AL" + i, "Album " + i);
            insert(DataContract.SongEntry.CONTENT_URI, "asset_id", "S" + i, "name", "Song " + i, "url", "u");
            insert(DataContract.AlbumJoinSongEntry.CONTENT_URI, "album_id", "AL" + i, "song_id", "S" + i);
            insert(DataContract.CollaboratorEntry.CONTENT_URI, "artist_id", "AR" + i, "name", "Artist " + i);
            insert(DataContract.AlbumJoinCollaboratorEntry.CONTENT_URI, "album_id", "AL" + i, "collaborator_id", "AR" + i);
            insert(DataContract.AlbumListEntry.CONTENT_URI, "pk", i, "name", "List " + i);
            insert(DataContract.AlbumListJoinAlbumEntry.CONTENT_URI, "albumlist_id", i, "album_id", "AL" + i);
        }

        // Filtered uris return only the given id's own row. The bare join uri returns both songs,
        // in name order.
        assertEquals(List.of("Song 2"), column(DataContract.AlbumJoinSongEntry.buildAlbumJoinSongUri("AL2"), "Song.name"));
        assertEquals(List.of("Artist 1"), column(DataContract.AlbumJoinCollaboratorEntry.buildAlbumJoinCollaboratorUri("AL1"), "Collaborator.name"));
        assertEquals(List.of("Album 2"), column(DataContract.AlbumListJoinAlbumEntry.buildAlbumListJoinAlbumUri(2), "Album.name"));
        assertEquals(List.of("Song 1", "Song 2"), column(DataContract.AlbumJoinSongEntry.CONTENT_URI, "Song.name"));
    }

    @Test
    public void deletingOneMembershipKeepsTheOthersAndTellsObservers() {
        for (int i = 1; i <= 2; i++) {
            album("AL" + i, "Album " + i);
            insert(DataContract.AlbumListJoinAlbumEntry.CONTENT_URI, "albumlist_id", 1, "album_id", "AL" + i);
        }
        // Counts the notifications already made, since the inserts may have notified too; the
        // delete must add exactly one.
        int told = shadowOf(resolver).getNotifiedUris().size();

        // The selection matches AL1's membership alone, so exactly one row is deleted and AL2's
        // stays.
        assertEquals(1, resolver.delete(DataContract.AlbumListJoinAlbumEntry.CONTENT_URI, "album_id=?", new String[] {"AL1"}));
        assertEquals(List.of("Album 2"), column(DataContract.AlbumListJoinAlbumEntry.buildAlbumListJoinAlbumUri(1), "Album.name"));
        assertEquals(told + 1, shadowOf(resolver).getNotifiedUris().size());
    }

    @Test
    public void anUnknownUriThrows() {
        // A path under the base uri that the provider does not match; both query and delete must
        // throw UnsupportedOperationException.
        Uri unknown = DataContract.BASE_CONTENT_URI.buildUpon().appendPath("artist").build();
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void reinsertingAnAlbumKeepsTheStoredRow() {
        album("AL1", "First");
        // The same asset_id is inserted twice. The second insert must not replace the name, so the
        // stored row still reads "First".
        album("AL1", "Second");
        assertEquals(List.of("First"), column(DataContract.AlbumEntry.buildAlbumUri("AL1"), "Album.name"));
    }
}
