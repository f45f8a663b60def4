/*
 * Serves the catalogue database through the ContentResolver API, turning each content URI into a
 * table, a joined view or a keyed row. A static UriMatcher maps URI shapes to integer codes;
 * buildSelection turns a code into a SelectionBuilder holding the table name and any key taken
 * from the URI, and query, update and delete add the caller's selection to it before running it.
 * bulkInsert and insert pick a table from the code directly and accept only collection URIs. After
 * each successful write the provider calls notifyChange on the given URI, which reaches cursors
 * that query registered on that URI.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider for the authority com.dalvovik.dalvovik.provider. It maps URIs to
 * tables or joins, and notifies observers of the given URI after writes.
 */
public class DataProvider extends ContentProvider {

    /**
     * Created in onCreate and shared by all operations; the database itself is opened on the first
     * getReadableDatabase or getWritableDatabase call, not when the helper is built.
     */
    private DataDbHelper dbHelper;

    private static final String LOG_TAG = DataProvider.class.getSimpleName();

    /**
     * Built once when the class loads, so every provider instance matches against the same URI
     * patterns.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Match codes are grouped by hundreds per entity: the x00 code is the collection, x01 a single
     * row by key, and higher codes join or nested-list URIs, e.g. ALBUM 200, ALBUM_ID 201,
     * ALBUM_ID_SONGS 202.
     */
    static final int ALBUMLIST = 100;
    static final int ALBUMLIST_ID = 101;
    static final int ALBUMLIST_ID_ALBUMS = 102;
    static final int ALBUMLIST_JOIN_ALBUM = 103;

    static final int ALBUM = 200;
    static final int ALBUM_ID = 201;
    static final int ALBUM_ID_SONGS = 202;
    static final int ALBUM_JOIN_SONG = 203;
    static final int ALBUM_ID_COLLABORATORS = 204;
    static final int ALBUM_JOIN_COLLABORATOR = 205;

    static final int SONG = 300;
    static final int SONG_ID = 301;

    static final int COLLABORATOR = 400;
    static final int COLLABORATOR_ID = 401;

    static final int TRACK = 500;

    static final int APP_ADD = 600;
    static final int APP_ADD_ID = 601;

    static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = DataContract.CONTENT_AUTHORITY;

        // In these patterns # matches one all-digit segment and * any single segment, so
        // PATH_ALBUMLIST followed by /7 gives ALBUMLIST_ID, followed by /7/albums gives
        // ALBUMLIST_ID_ALBUMS, and followed by /abc matches nothing.
        matcher.addURI(authority, DataContract.PATH_ALBUMLIST_JOIN_ALBUM, ALBUMLIST_JOIN_ALBUM);
        matcher.addURI(authority, DataContract.PATH_ALBUMLIST, ALBUMLIST);
        matcher.addURI(authority, DataContract.PATH_ALBUMLIST + "/#", ALBUMLIST_ID);
        matcher.addURI(authority, DataContract.PATH_ALBUMLIST + "/#/albums", ALBUMLIST_ID_ALBUMS);

        matcher.addURI(authority, DataContract.PATH_ALBUM_JOIN_SONG, ALBUM_JOIN_SONG);
        matcher.addURI(authority, DataContract.PATH_ALBUM, ALBUM);
        // Album, song and collaborator keys are compared against the CHAR(8) asset_id or artist_id
        // columns, so their item patterns use * rather than #.
        matcher.addURI(authority, DataContract.PATH_ALBUM + "/*", ALBUM_ID);
        matcher.addURI(authority, DataContract.PATH_ALBUM + "/*/songs", ALBUM_ID_SONGS);
        matcher.addURI(authority, DataContract.PATH_ALBUM + "/*/collaborators", ALBUM_ID_COLLABORATORS);

        matcher.addURI(authority, DataContract.PATH_SONG, SONG);
        matcher.addURI(authority, DataContract.PATH_SONG + "/*", SONG_ID);

        matcher.addURI(authority, DataContract.PATH_ALBUM_JOIN_COLLABORATOR, ALBUM_JOIN_COLLABORATOR);
        matcher.addURI(authority, DataContract.PATH_COLLABORATOR, COLLABORATOR);
        matcher.addURI(authority, DataContract.PATH_COLLABORATOR + "/*", COLLABORATOR_ID);

        matcher.addURI(authority, DataContract.PATH_TRACK, TRACK);

        matcher.addURI(authority, DataContract.PATH_APP_ADD, APP_ADD);

        return (matcher);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DataDbHelper(getContext());
        return (false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Opens the database through DataDbHelper, creating or upgrading it on first use.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // An unmatched URI throws UnsupportedOperationException from buildSelection before any SQL
        // runs.
        SelectionBuilder builder = buildSelection(uri);
        // The caller's selection is added to the builder after any clause buildSelection set from
        // the URI.
        Cursor responseCursor = builder
                .where(selection, selectionArgs)
                .query(db, projection, sortOrder);

        // Register so that cursor is notified when content changes at given uri.
        responseCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return (responseCursor);
    }

    /**
     * Creates selection used to query db.
     */
    private SelectionBuilder buildSelection(Uri uri) {
        // Each case names a table or a joined view from DataContract.Tables and, for URIs with a
        // key segment, adds a where clause comparing the key column to that segment as a bound
        // argument. Nested URIs filter on the join table's own column, e.g. ALBUM_ID_SONGS filters
        // AlbumJoinSong.album_id rather than Album.asset_id.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ALBUMLIST: {
                return builder.table(DataContract.AlbumListEntry.TABLE_NAME);
            }
            case ALBUMLIST_ID: {
                final String albumlist_id = DataContract.AlbumListEntry.getAlbumListId(uri);
                return builder.table(DataContract.AlbumListEntry.TABLE_NAME)
                        .where("AlbumList.pk=?", albumlist_id);
            }
            case ALBUMLIST_ID_ALBUMS: {
                final String albumlist_id = DataContract.AlbumListEntry.getAlbumListId(uri);
                return builder.table(DataContract.Tables.ALBUMLIST_JOIN_ALBUM_TOGETHER)
                        .where("AlbumListJoinAlbum.albumlist_id=?", albumlist_id);
            }
            // Without a key, the join URIs return the whole joined view.
            case ALBUMLIST_JOIN_ALBUM: {
                return builder.table(DataContract.Tables.ALBUMLIST_JOIN_ALBUM_TOGETHER);
            }
            case ALBUM: {
                return builder.table(DataContract.AlbumEntry.TABLE_NAME);
            }
            case ALBUM_ID: {
                final String album_id = DataContract.AlbumEntry.getAlbumId(uri);
                return builder.table(DataContract.AlbumEntry.TABLE_NAME)
                        .where("Album.asset_id=?", album_id);
            }
            case ALBUM_ID_SONGS: {
                final String album_id = DataContract.AlbumEntry.getAlbumId(uri);
                return builder.table(DataContract.Tables.ALBUM_JOIN_SONG_TOGETHER)
                        .where("AlbumJoinSong.album_id=?", album_id);
            }
            case ALBUM_JOIN_SONG: {
                return builder.table(DataContract.Tables.ALBUM_JOIN_SONG_TOGETHER);
            }
            case ALBUM_ID_COLLABORATORS: {
                final String album_id = DataContract.AlbumEntry.getAlbumId(uri);
                // The collaborator join view is named ALBUM_ID_COLLABORATORS in
                // DataContract.Tables and serves both this case and ALBUM_JOIN_COLLABORATOR.
                return builder.table(DataContract.Tables.ALBUM_ID_COLLABORATORS)
                        .where("AlbumJoinCollaborator.album_id=?", album_id);
            }
            case ALBUM_JOIN_COLLABORATOR: {
                return builder.table(DataContract.Tables.ALBUM_ID_COLLABORATORS);
            }
            case SONG: {
                return builder.table(DataContract.SongEntry.TABLE_NAME);
            }
            case SONG_ID: {
                final String song_id = DataContract.SongEntry.getSongId(uri);
                return builder.table(DataContract.SongEntry.TABLE_NAME)
                        .where("Song.asset_id=?", song_id);
            }
            case COLLABORATOR: {
                return builder.table(DataContract.CollaboratorEntry.TABLE_NAME);
            }
            case COLLABORATOR_ID: {
                final String collaborator_id = DataContract.CollaboratorEntry.getCollaboratorId(uri);
                return builder.table(DataContract.CollaboratorEntry.TABLE_NAME)
                        .where("Collaborator.artist_id=?", collaborator_id);
            }
            // Track and AppAdd have only collection URIs here, so filtering them is left to the
            // caller's selection, as GetTrackTaskLoader does with Track.song_asset_id.
            case TRACK: {
                return builder.table(DataContract.TrackEntry.TABLE_NAME);
            }
            case APP_ADD: {
                return builder.table(DataContract.AppAddEntry.TABLE_NAME);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Single-row URIs return an item type and the list URIs handled here a directory type;
        // nested URIs report the type of the rows they list, so ALBUMLIST_ID_ALBUMS and
        // ALBUMLIST_JOIN_ALBUM both report albums.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ALBUMLIST_ID: {
                return DataContract.AlbumListEntry.CONTENT_ITEM_TYPE;
            }
            case ALBUMLIST: {
                return DataContract.AlbumListEntry.CONTENT_TYPE;
            }
            case ALBUMLIST_ID_ALBUMS: {
                return DataContract.AlbumEntry.CONTENT_TYPE;
            }
            case ALBUM: {
                return DataContract.AlbumEntry.CONTENT_TYPE;
            }
            case ALBUM_ID: {
                return DataContract.AlbumEntry.CONTENT_ITEM_TYPE;
            }
            case ALBUM_ID_COLLABORATORS: {
                return DataContract.CollaboratorEntry.CONTENT_TYPE;
            }
            case ALBUM_ID_SONGS: {
                return DataContract.SongEntry.CONTENT_TYPE;
            }
            case ALBUMLIST_JOIN_ALBUM: {
                return DataContract.AlbumEntry.CONTENT_TYPE;
            }
            case SONG: {
                return DataContract.SongEntry.CONTENT_TYPE;
            }
            case SONG_ID: {
                return DataContract.SongEntry.CONTENT_ITEM_TYPE;
            }
            case COLLABORATOR: {
                return DataContract.CollaboratorEntry.CONTENT_TYPE;
            }
            case COLLABORATOR_ID: {
                return DataContract.CollaboratorEntry.CONTENT_ITEM_TYPE;
            }
            case TRACK: {
                return DataContract.TrackEntry.CONTENT_TYPE;
            }
            case APP_ADD: {
                return DataContract.AppAddEntry.CONTENT_TYPE;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The URI chooses the table; only collection codes are accepted, so an item URI such as
        // one for a single album throws before the transaction starts.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        String tableName;
        switch (match) {
            case ALBUMLIST: {
                tableName = DataContract.AlbumListEntry.TABLE_NAME;
                break;
            }
            case ALBUM: {
                tableName = DataContract.AlbumEntry.TABLE_NAME;
                break;
            }
            case ALBUM_JOIN_SONG: {
                tableName = DataContract.AlbumJoinSongEntry.TABLE_NAME;
                break;
            }
            case COLLABORATOR: {
                tableName = DataContract.CollaboratorEntry.TABLE_NAME;
                break;
            }
            case SONG: {
                tableName = DataContract.SongEntry.TABLE_NAME;
                break;
            }
            case ALBUM_JOIN_COLLABORATOR: {
                tableName = DataContract.AlbumJoinCollaboratorEntry.TABLE_NAME;
                break;
            }
            case ALBUMLIST_JOIN_ALBUM: {
                tableName = DataContract.AlbumListJoinAlbumEntry.TABLE_NAME;
                break;
            }
            case TRACK: {
                tableName = DataContract.TrackEntry.TABLE_NAME;
                break;
            }
            case APP_ADD: {
                tableName = DataContract.AppAddEntry.TABLE_NAME;
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // All rows go in inside one transaction, so they commit together and observers get one
        // change for the batch. SQLiteDatabase.insert reports a failed row by returning -1 rather
        // than throwing, so such a row is passed over without rolling back the others.
        db.beginTransaction();
        int numInserted = 0;
        try {
            for(ContentValues v : values) {
                db.insert(tableName, null, v);
            }
            db.setTransactionSuccessful();
            // The count is taken from values.length rather than from insert's return values; an
            // empty array commits an empty transaction, returns 0 and still notifies.
            numInserted = values.length;
        } finally {
            db.endTransaction();
        }
        // Observers are told once the rows are committed; a rollback's exception skips this.
        getContext().getContentResolver().notifyChange(uri, null);
        return (numInserted);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike bulkInsert, each case uses insertOrThrow, so a failing row raises SQLException
        // and leaves before notifyChange runs and before a URI is built.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri returnUri;

        final int match = sUriMatcher.match(uri);
        // Each case inserts into the table for its code, notifies the given URI, then builds the
        // returned URI from a key read back out of values: asset_id for ALBUM and SONG, artist_id
        // for COLLABORATOR, pk for ALBUMLIST, song_asset_id for TRACK and _id for APP_ADD.
        switch (match) {
            case ALBUM_JOIN_COLLABORATOR: {

                db.insertOrThrow(DataContract.AlbumJoinCollaboratorEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.AlbumJoinCollaboratorEntry.buildAlbumJoinCollaboratorUri(values.getAsString("asset_id"));
                break;
            }
            case ALBUM_JOIN_SONG: {

                db.insertOrThrow(DataContract.AlbumJoinSongEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.AlbumJoinSongEntry.buildAlbumJoinSongUri(values.getAsString("asset_id"));
                break;
            }
            case ALBUM: {

                db.insertOrThrow(DataContract.AlbumEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.AlbumEntry.buildAlbumUri(values.getAsString("asset_id"));
                break;
            }
            case SONG: {

                db.insertOrThrow(DataContract.SongEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.SongEntry.buildSongUri(values.getAsString("asset_id"));
                break;
            }
            case COLLABORATOR: {

                db.insertOrThrow(DataContract.CollaboratorEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.CollaboratorEntry.buildCollaboratorUri(values.getAsString("artist_id"));
                break;
            }
            case ALBUMLIST_JOIN_ALBUM: {

                db.insertOrThrow(DataContract.AlbumListJoinAlbumEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.AlbumListJoinAlbumEntry.buildAlbumListJoinAlbumUri(values.getAsLong("pk"));
                break;
            }
            case ALBUMLIST: {

                db.insertOrThrow(DataContract.AlbumListEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.AlbumListEntry.buildAlbumListUri(values.getAsLong("pk"));
                break;
            }
            case TRACK: {

                db.insertOrThrow(DataContract.TrackEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.TrackEntry.buildTrackUri(values.getAsString("song_asset_id"));
                break;
            }
            case APP_ADD: {

                db.insertOrThrow(DataContract.AppAddEntry.TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = DataContract.AppAddEntry.buildAppAddUri(values.getAsLong("_id"));
                break;
            }
            // Item and nested URIs have no insert case and throw here.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return (returnUri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // buildSelection runs first, so an unknown URI throws before any delete; for item URIs it
        // also supplies the key clause, which restricts a delete on a single album's URI to rows
        // with that asset_id.
        final SelectionBuilder builder = buildSelection(uri);

        int retVal;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            // The three join URIs delete from the join table itself, not from the joined tables
            // that query reads.
            case ALBUMLIST_JOIN_ALBUM: {
                retVal = builder.table(DataContract.AlbumListJoinAlbumEntry.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            case ALBUM_JOIN_SONG: {
                retVal = builder.table(DataContract.AlbumJoinSongEntry.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            case ALBUM_JOIN_COLLABORATOR: {
                retVal = builder.table(DataContract.AlbumJoinCollaboratorEntry.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            default: {
                // Other codes delete from whatever table buildSelection chose, with the URI's key
                // clause and the caller's selection both applied.
                retVal = builder
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
        }
        // Observers are notified even when no row matched and retVal is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return (retVal);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Any URI buildSelection accepts can be updated, with the same key clause as query; e.g.
        // an update on a single song's URI changes only rows whose Song.asset_id equals that
        // segment and that also pass the caller's selection.
        final SelectionBuilder builder = buildSelection(uri);

        int retVal = builder
                .where(selection, selectionArgs)
                .update(db, values);

        getContext().getContentResolver().notifyChange(uri, null);
        return (retVal);
    }
}
