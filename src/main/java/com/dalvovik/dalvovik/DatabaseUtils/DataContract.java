/*
 * Defines the contract between the app's content provider and its callers: the authority, content
 * URIs, MIME types, table and column names, and helpers that build and parse URIs for each table.
 * Each Entry class pairs a table with its URI. The join entries describe link tables between
 * albums and songs, albums and collaborators, and album lists and albums. The Tables interface
 * combines these names into SQL FROM clauses with left outer joins, so the join clauses reuse the
 * same table and column names.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class DataContract {

    // The "Content Authority" is a name for the entire content provider.
    public static final String CONTENT_AUTHORITY = "com.dalvovik.dalvovik.provider";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths (appended to base content URI for possible URI's)
    public static final String PATH_ALBUM_JOIN_COLLABORATOR = "album/join/collaborator/";
    /**
     * The join paths contain slashes and end in one. They are added with appendEncodedPath so the
     * slashes stay segment separators; appendPath would encode them as %2F inside a single
     * segment.
     */
    public static final String PATH_ALBUM_JOIN_SONG = "album/join/song/";
    public static final String PATH_COLLABORATOR = "collaborator";
    public static final String PATH_SONG = "song";
    public static final String PATH_ALBUM = "album";
    public static final String PATH_ALBUMLIST = "albumlist";
    public static final String PATH_ALBUMLIST_JOIN_ALBUM = "albumlist/join/album/";
    public static final String PATH_APP_ADD = "app_add";
    public static final String PATH_TRACK = "track";

    /* Inner class that defines the table contents of the album table */
    public static final class AlbumEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALBUM).build();

        /**
         * For albums this gives
         * "vnd.android.cursor.dir/com.dalvovik.dalvovik.provider/album". The item type
         * differs only in its "vnd.android.cursor.item" prefix.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ALBUM;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ALBUM;

        public static final String TABLE_NAME = "Album";

        public static final String COLUMN_ASSET_ID = "asset_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_THUMBNAIL = "thumbnail";
        public static final String COLUMN_VIEWS = "views";
        public static final String COLUMN_ORDERING = "ordering";

        public static Uri buildAlbumUri(String asset_id) {
            return CONTENT_URI.buildUpon().appendPath(asset_id).build();
        }

        /**
         * Returns path segment 1. For .../album/abc the segments are [album, abc], giving "abc";
         * for the songs and collaborators URIs built on buildAlbumUri it still gives the album id.
         * A URI with a single segment, such as CONTENT_URI itself, makes get(1) throw
         * IndexOutOfBoundsException.
         */
        public static String getAlbumId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class SongEntry implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SONG).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SONG;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SONG;

        public static final String TABLE_NAME = "Song";

        public static final String COLUMN_ASSET_ID = "asset_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_URL = "url";

        /**
         * Same rule as getAlbumId: segment 1 of .../song/<asset_id>.
         */
        public static String getSongId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildSongUri(String asset_id) {
            return CONTENT_URI.buildUpon().appendPath(asset_id).build();
        }

    }

    public static final class AlbumJoinSongEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_ALBUM_JOIN_SONG).build();

        /**
         * A link table whose album_id and song_id hold asset ids, matched against Album.asset_id
         * and Song.asset_id in the Tables joins.
         */
        public static final String TABLE_NAME = "AlbumJoinSong";

        public static final String COLUMN_ALBUM_ASSET_ID = "album_id";
        public static final String COLUMN_SONG_ASSET_ID = "song_id";

        /**
         * Builds .../album/<asset_id>/songs on top of the album URI, so getAlbumId still reads the
         * album id at segment 1. The result is not under this class's CONTENT_URI.
         */
        public static Uri buildAlbumJoinSongUri(String asset_id) {
            return AlbumEntry.buildAlbumUri(asset_id).buildUpon().appendPath("songs").build();
        }
    }

    public static final class CollaboratorEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COLLABORATOR).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_COLLABORATOR;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_COLLABORATOR;

        public static final String TABLE_NAME = "Collaborator";

        public static final String COLUMN_ARTIST_ID = "artist_id";
        public static final String COLUMN_NAME = "name";

        /**
         * artist_id becomes segment 1, which getCollaboratorId reads back.
         */
        public static Uri buildCollaboratorUri(String artist_id) {
            return CONTENT_URI.buildUpon().appendPath(artist_id).build();
        }

        public static String getCollaboratorId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static final class AlbumJoinCollaboratorEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_ALBUM_JOIN_COLLABORATOR).build();

        public static final String TABLE_NAME = "AlbumJoinCollaborator";

        /**
         * collaborator_id is matched against Collaborator.artist_id, not against an _id, in
         * ALBUM_ID_COLLABORATORS.
         */
        public static final String COLUMN_ALBUM_ASSET_ID = "album_id";
        public static final String COLUMN_COLLABORATOR_ASSET_ID = "collaborator_id";

        /**
         * Gives .../album/<asset_id>/collaborators.
         */
        public static Uri buildAlbumJoinCollaboratorUri(String asset_id) {
            return AlbumEntry.buildAlbumUri(asset_id).buildUpon().appendPath("collaborators").build();
        }
    }

    public static final class AlbumListEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALBUMLIST).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ALBUMLIST;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ALBUMLIST;

        public static final String TABLE_NAME = "AlbumList";

        public static final String COLUMN_PK = "pk";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ORDERING = "ordering";

        // For instance, content://com.dalvovik.dalvovik.provider/albumlist/[2]
        public static Uri buildAlbumListUri(long pk) {
            // ContentUris.withAppendedId appends the number as a path segment; unlike the asset-id
            // builders, it takes a long.
            return ContentUris.withAppendedId(CONTENT_URI, pk);
        }

        /**
         * Returns the pk as text, e.g. "2" from .../albumlist/2, so callers that need a long must
         * parse it.
         */
        public static String getAlbumListId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class AlbumListJoinAlbumEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_ALBUMLIST_JOIN_ALBUM).build();

        public static final String TABLE_NAME = "AlbumListJoinAlbum";

        /**
         * albumlist_id holds AlbumList.pk and album_id holds Album.asset_id, as the ALBUMLIST
         * joins show.
         */
        public static final String COLUMN_ALBUMLIST_PK = "albumlist_id";
        public static final String COLUMN_ALBUM_ASSET_ID = "album_id";

        // For instance, content://com.dalvovik.dalvovik.provider/albumlist/[2]/albums
        public static Uri buildAlbumListJoinAlbumUri(long pk) {
            return AlbumListEntry.buildAlbumListUri(pk).buildUpon().appendPath("albums").build();
        }

    }

    public static final class AppAddEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_APP_ADD).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_APP_ADD;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_APP_ADD;

        public static final String TABLE_NAME = "AppAdd";

        public static final String COLUMN_NAME = "app_add_name";
        public static final String COLUMN_IMG = "app_add_img";
        public static final String COLUMN_ORDERING = "app_add_ordering";
        public static final String COLUMN_PROMOTION_ID = "app_add_promotio_id";
        public static final String COLUMN_PROMOTION_TYPE = "app_add_promotion_type";

        // For instance, content://com.dalvovik.dalvovik.provider/app_add/[2]
        public static Uri buildAppAddUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Returns segment 1 of .../app_add/<id> as a string.
         */
        public static String getAppAddId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static final class TrackEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TRACK).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TRACK;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TRACK;

        public static final String TABLE_NAME = "Track";

        /**
         * With _id first, these six columns line up with TracksAdapter's column indices 1 to 6 in
         * the same order, so a projection listing them this way matches that adapter.
         * track_ordering falls outside those indices.
         */
        public static final String COLUMN_SONG_ASSET_ID = "song_asset_id";
        public static final String COLUMN_SONG_NAME = "song_name";
        public static final String COLUMN_SONG_URL = "song_url";
        public static final String COLUMN_ALBUM_ASSET_ID = "album_asset_id";
        public static final String COLUMN_ALBUM_NAME = "album_name";
        public static final String COLUMN_ALBUM_THUMBNAIL = "album_thumbnail";
        public static final String COLUMN_TRACK_ORDERING = "track_ordering";

        // For instance, content://com.dalvovik.dalvovik.provider/track/[asset_id]
        public static Uri buildTrackUri(String asset_id) {
            return CONTENT_URI.buildUpon().appendPath(asset_id).build();
        }
    }

    /**
     * Package-private, so only code in DatabaseUtils can use these FROM clauses; interface fields
     * are implicitly public static final constants.
     */
    interface Tables {
        /**
         * Expands to "Song LEFT OUTER JOIN AlbumJoinSong ON Song.asset_id = AlbumJoinSong.song_id
         * left outer join Album on Album.asset_id = AlbumJoinSong.album_id". Every song is kept,
         * and a song with no link row gets null album columns. Song and Album both have asset_id
         * and name, so a projection over this join must qualify them as Song.name or Album.name,
         * or SQLite reports an ambiguous column.
         */
        String ALBUM_JOIN_SONG_TOGETHER =
                SongEntry.TABLE_NAME + " LEFT OUTER JOIN "
                        + AlbumJoinSongEntry.TABLE_NAME + " ON " + SongEntry.TABLE_NAME
                        + "." + SongEntry.COLUMN_ASSET_ID + " = " + AlbumJoinSongEntry.TABLE_NAME
                        + "." + AlbumJoinSongEntry.COLUMN_SONG_ASSET_ID + " left outer join "+ AlbumEntry.TABLE_NAME
                        + " on "+ AlbumEntry.TABLE_NAME + "." + AlbumEntry.COLUMN_ASSET_ID
                        + " = "+ AlbumJoinSongEntry.TABLE_NAME
                        + "." + AlbumJoinSongEntry.COLUMN_ALBUM_ASSET_ID;
        /**
         * Keeps every collaborator, joined to its link rows, and a collaborator linked to two
         * albums yields two rows. Filtering on AlbumJoinCollaborator.album_id narrows the result
         * to one album; unlinked collaborators then drop out because their album_id is null.
         */
        String ALBUM_ID_COLLABORATORS =
                CollaboratorEntry.TABLE_NAME + " LEFT OUTER JOIN "
                        + AlbumJoinCollaboratorEntry.TABLE_NAME + " ON " + CollaboratorEntry.TABLE_NAME
                        + "." + CollaboratorEntry.COLUMN_ARTIST_ID + " = " + AlbumJoinCollaboratorEntry.TABLE_NAME
                        + "." + AlbumJoinCollaboratorEntry.COLUMN_COLLABORATOR_ASSET_ID;
        /**
         * The same shape for songs, without the Album table; select on AlbumJoinSong.album_id to
         * get one album's songs.
         */
        String ALBUM_ID_SONGS =
                SongEntry.TABLE_NAME + " LEFT OUTER JOIN "
                        + AlbumJoinSongEntry.TABLE_NAME + " ON " + SongEntry.TABLE_NAME
                        + "." + SongEntry.COLUMN_ASSET_ID + " = " + AlbumJoinSongEntry.TABLE_NAME
                        + "." + AlbumJoinSongEntry.COLUMN_SONG_ASSET_ID;
        /**
         * Joins albums to their album-list links; a selection on AlbumListJoinAlbum.albumlist_id,
         * e.g. = 2, yields the albums of list 2.
         */
        String ALBUMLIST_ID_ALBUMS =
                AlbumEntry.TABLE_NAME + " LEFT OUTER JOIN "
                        + AlbumListJoinAlbumEntry.TABLE_NAME + " ON " + AlbumEntry.TABLE_NAME
                        + "." + AlbumEntry.COLUMN_ASSET_ID + " = " + AlbumListJoinAlbumEntry.TABLE_NAME
                        + "." + AlbumListJoinAlbumEntry.COLUMN_ALBUM_ASSET_ID;
        /**
         * Adds AlbumList on pk = albumlist_id, so each row carries an album and the list it
         * belongs to, and an album in two lists appears twice. Album and AlbumList both have name
         * and ordering columns, so a projection must qualify those by table.
         */
        String ALBUMLIST_JOIN_ALBUM_TOGETHER =
                AlbumEntry.TABLE_NAME + " LEFT OUTER JOIN "
                        + AlbumListJoinAlbumEntry.TABLE_NAME + " ON " + AlbumEntry.TABLE_NAME
                        + "." + AlbumEntry.COLUMN_ASSET_ID + " = " + AlbumListJoinAlbumEntry.TABLE_NAME
                        + "." + AlbumListJoinAlbumEntry.COLUMN_ALBUM_ASSET_ID + " left outer join "
                        + AlbumListEntry.TABLE_NAME + " on " + AlbumListEntry.TABLE_NAME + "."
                        + AlbumListEntry.COLUMN_PK +" = "+ AlbumListJoinAlbumEntry.TABLE_NAME + "."
                        + AlbumListJoinAlbumEntry.COLUMN_ALBUMLIST_PK;
    }
}
