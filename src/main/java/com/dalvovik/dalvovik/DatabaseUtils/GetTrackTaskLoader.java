/*
 * Loads, off the main thread, the Track for the song whose asset id is saved in the default
 * SharedPreferences under MusicService.TRACK_SONG_ASSET_ID_FROM_INTENT. loadInBackground reads
 * that id, queries the provider's Track collection URI filtered on Track.song_asset_id, and builds
 * a Track from the first row; it yields null when no id is saved, the query returns no cursor, or
 * no row matches.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

import com.dalvovik.dalvovik.Services.MusicService;

public class GetTrackTaskLoader extends AsyncTaskLoader<Track> {

    private static final String LOG_TAG = GetTrackTaskLoader.class.getSimpleName();

    private Context mContext;
    private Track track;

    /**
     * The projection order must match the COL_ indices below, since columns are read by position.
     */
    private static final String[] TRACK_COLUMNS = {
            "Track.song_asset_id",
            "Track.song_name",
            "Track.song_url",
            "Track.album_asset_id",
            "Track.album_name",
            "Track.album_thumbnail",
            "Track.track_ordering",
    };

    private static final int COL_TRACK_SONG_ASSET_ID = 0;
    private static final int COL_TRACK_SONG_NAME = 1;
    private static final int COL_TRACK_SONG_URL = 2;
    private static final int COL_TRACK_ALBUM_ASSET_ID = 3;
    private static final int COL_TRACK_ALBUM_NAME = 4;
    private static final int COL_TRACK_ALBUM_THUMBNAIL = 5;
    private static final int COL_TRACK_ORDERING = 6;

    public GetTrackTaskLoader(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Track loadInBackground() {
        // Reset on each load so that a run which finds nothing returns null rather than the
        // previous result.
        track = null;
        String track_song_asset_id = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                MusicService.TRACK_SONG_ASSET_ID_FROM_INTENT,
                null
        );
        if(track_song_asset_id != null) {
            Cursor cursor = mContext.getContentResolver().query(
                    DataContract.TrackEntry.CONTENT_URI,
                    TRACK_COLUMNS,
                    "Track.song_asset_id=?",
                    new String[] {
                            track_song_asset_id
                    },
                    null
            );
            if(cursor != null) {
                // song_asset_id is unique in Track, so at most one row matches and moveToFirst
                // takes it; track_ordering is read as a long and narrowed to int for the Track
                // field.
                if(cursor.moveToFirst()) {
                    track = new Track(
                            cursor.getString(COL_TRACK_SONG_ASSET_ID),
                            cursor.getString(COL_TRACK_SONG_NAME),
                            cursor.getString(COL_TRACK_SONG_URL),
                            cursor.getString(COL_TRACK_ALBUM_ASSET_ID),
                            cursor.getString(COL_TRACK_ALBUM_NAME),
                            cursor.getString(COL_TRACK_ALBUM_THUMBNAIL),
                            (int) cursor.getLong(COL_TRACK_ORDERING)
                    );
                }
                cursor.close();
            }
        }
        return (track);
    }

    @Override
    public void deliverResult(Track data) {
        super.deliverResult(data);
    }

}
