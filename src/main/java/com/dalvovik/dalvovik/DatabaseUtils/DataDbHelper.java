/*
 * Creates the SQLite schema for the app's music catalogue on first open and rebuilds it whenever
 * the stored version differs. onCreate runs nine CREATE TABLE statements: Album, Song and
 * Collaborator keyed by an eight-character asset or artist id, AlbumList keyed by an integer pk,
 * three join tables pairing those keys, a flat Track table that copies song and album fields into
 * one row, and AppAdd. onUpgrade drops all nine tables and calls onCreate, so every upgrade
 * discards the stored rows.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens or creates dalvovik.db and defines its nine tables. Join tables link rows by the
 * natural keys (asset_id, artist_id, pk) rather than by _id.
 */
public class DataDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
     * recreates all tables; lowering it reaches the default onDowngrade, which throws because this
     * class does not override it.
     */
    private static final int DATABASE_VERSION = 27;

    public static final String DATABASE_NAME = "dalvovik.db";

    /**
     * Foreign-key clauses appended after a join column's type, each naming the natural key of the
     * referenced table, e.g. album_id CHAR(8) NOT NULL REFERENCES Album(asset_id).
     */
    private interface References {
        String ALBUMLIST_ID = "REFERENCES AlbumList(pk)";
        String ALBUM_ID = "REFERENCES Album(asset_id)";
        String SONG_ID = "REFERENCES Song(asset_id)";
        String COLLABORATOR_ID = "REFERENCES Collaborator(artist_id)";
    }

    public DataDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table-level UNIQUE repeats the column's UNIQUE on asset_id and attaches ON CONFLICT
        // IGNORE to it; every later table except AppAdd likewise ends with a UNIQUE ... ON
        // CONFLICT IGNORE on its key or, for join tables, on its column pair.
        final String SQL_CREATE_ALBUM_TABLE = "CREATE TABLE Album (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "asset_id CHAR(8) NOT NULL UNIQUE, " +
                "name VARCHAR(100) NOT NULL, " +
                "thumbnail TEXT NOT NULL, " +
                "views INTEGER, " +
                "ordering INTEGER DEFAULT 0, " +
                "UNIQUE (asset_id) " + "ON CONFLICT IGNORE" +
                ");";

        final String SQL_CREATE_SONG_TABLE = "CREATE TABLE Song (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "asset_id CHAR(8) NOT NULL UNIQUE, " +
                "name VARCHAR(100) NOT NULL, " +
                "url TEXT NOT NULL, " +
                "UNIQUE (asset_id) " + "ON CONFLICT IGNORE" +
                ");";

        // One row per album-song pair; both columns hold asset_id strings, not Album._id or
        // Song._id.
        final String SQL_CREATE_ALBUM_JOIN_SONG_TABLE = "CREATE TABLE AlbumJoinSong" +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "album_id CHAR(8) NOT NULL " + References.ALBUM_ID + ", " +
                "song_id CHAR(8) NOT NULL " + References.SONG_ID + ", " +
                "UNIQUE (album_id, song_id) " + "ON CONFLICT IGNORE" +
                ")";

        final String SQL_CREATE_COLLABORATOR_TABLE = "CREATE TABLE Collaborator (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "artist_id CHAR(8) NOT NULL UNIQUE, " +
                "name VARCHAR(100) NOT NULL, " +
                "UNIQUE (artist_id) " + "ON CONFLICT IGNORE" +
                ");";

        final String SQL_CREATE_ALBUM_JOIN_COLLABORATOR_TABLE = "CREATE TABLE AlbumJoinCollaborator" +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "album_id CHAR(8) NOT NULL " + References.ALBUM_ID + ", " +
                "collaborator_id CHAR(8) NOT NULL " + References.COLLABORATOR_ID + ", " +
                "UNIQUE (album_id, collaborator_id) " + "ON CONFLICT IGNORE" +
                ")";

        final String SQL_CREATE_ALBUMLIST_TABLE = "CREATE TABLE AlbumList (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pk INTEGER NOT NULL UNIQUE, " +
                "name VARCHAR(100) NOT NULL, " +
                "ordering INTEGER DEFAULT 0, " +
                "UNIQUE (pk) " + "ON CONFLICT IGNORE" +
                ");";

        // albumlist_id is INTEGER to match AlbumList.pk, unlike the CHAR(8) key columns of the
        // other join tables.
        final String SQL_CREATE_ALBUMLIST_JOIN_ALBUM_TABLE = "CREATE TABLE AlbumListJoinAlbum" +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "albumlist_id INTEGER NOT NULL " + References.ALBUMLIST_ID + ", " +
                "album_id CHAR(8) NOT NULL " + References.ALBUM_ID + ", " +
                "UNIQUE (albumlist_id,album_id) " + "ON CONFLICT IGNORE" +
                ")";

        // Track keeps its song and album data in its own columns instead of referencing Song and
        // Album, so reading a track needs no join; song_asset_id is unique, so each song appears
        // in at most one row.
        final String SQL_CREATE_TRACK_TABLE = "CREATE TABLE Track (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "song_asset_id CHAR(8) NOT NULL UNIQUE, " +
                "song_name VARCHAR(100) NOT NULL, " +
                "song_url TEXT NOT NULL, " +
                "album_asset_id CHAR(8) NOT NULL, " +
                "album_name VARCHAR(100) NOT NULL, " +
                "album_thumbnail TEXT NOT NULL, " +
                "track_ordering INTEGER DEFAULT 0, " +
                "UNIQUE (song_asset_id) " + "ON CONFLICT IGNORE" +
                ");";

        // AppAdd has no natural key; its only uniqueness rule is UNIQUE(_id) with ON CONFLICT
        // REPLACE.
        final String SQL_CREATE_APP_ADD_TABLE = "CREATE TABLE AppAdd (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "app_add_name VARCHAR(100) NOT NULL, " +
                "app_add_img TEXT NOT NULL, " +
                "app_add_promotion_type CHAR(2) NOT NULL, " +
                "app_add_promotio_id VARCHAR(50) NOT NULL, " +
                "app_add_ordering INTEGER DEFAULT 0, " +
                "UNIQUE(_id) " + "ON CONFLICT REPLACE" +
                ");";

        db.execSQL(SQL_CREATE_ALBUM_TABLE);
        db.execSQL(SQL_CREATE_SONG_TABLE);
        db.execSQL(SQL_CREATE_ALBUM_JOIN_SONG_TABLE);
        db.execSQL(SQL_CREATE_COLLABORATOR_TABLE);
        db.execSQL(SQL_CREATE_ALBUM_JOIN_COLLABORATOR_TABLE);
        db.execSQL(SQL_CREATE_ALBUMLIST_TABLE);
        db.execSQL(SQL_CREATE_ALBUMLIST_JOIN_ALBUM_TABLE);
        db.execSQL(SQL_CREATE_TRACK_TABLE);
        db.execSQL(SQL_CREATE_APP_ADD_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table created in onCreate must also be dropped here, or onCreate's plain CREATE
        // TABLE for it would fail on the table that still exists.
        db.execSQL("DROP TABLE IF EXISTS Album");
        db.execSQL("DROP TABLE IF EXISTS Song");
        db.execSQL("DROP TABLE IF EXISTS AlbumJoinSong");
        db.execSQL("DROP TABLE IF EXISTS Collaborator");
        db.execSQL("DROP TABLE IF EXISTS AlbumJoinCollaborator");
        db.execSQL("DROP TABLE IF EXISTS AlbumList");
        db.execSQL("DROP TABLE IF EXISTS AlbumListJoinAlbum");
        db.execSQL("DROP TABLE IF EXISTS Track");
        db.execSQL("DROP TABLE IF EXISTS AppAdd");
        onCreate(db);
    }

}
