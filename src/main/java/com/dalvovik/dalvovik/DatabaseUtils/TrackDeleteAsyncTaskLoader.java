package com.dalvovik.dalvovik.DatabaseUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Removes one track from the Track table and shifts every later track down by one, so
 * track_ordering keeps no gap.
 */
public class TrackDeleteAsyncTaskLoader extends AsyncTaskLoader{

    private Context context;
    private long track_id;
    private static final String[] TRACK_COLUMNS = {
            "Track.song_asset_id",
            "Track.song_name",
            "Track.song_url",
            "Track.album_asset_id",
            "Track.album_name",
            "Track.album_thumbnail",
            "Track.track_ordering",
    };

    // These indices are tied to TRACK_COLUMNS.
    private static final int COL_TRACK_SONG_ASSET_ID = 0;
    private static final int COL_TRACK_SONG_NAME = 1;
    private static final int COL_TRACK_SONG_URL = 2;
    private static final int COL_TRACK_ALBUM_ASSET_ID = 3;
    private static final int COL_TRACK_ALBUM_NAME = 4;
    private static final int COL_TRACK_ALBUM_THUMBNAIL = 5;
    private static final int COL_TRACK_ORDERING = 6;

    private long track_ordering;

    public TrackDeleteAsyncTaskLoader(Context context, long track_id){
        super(context);
        this.context = context;
        this.track_id = track_id;
    }

    /**
     * Subclasses must implement this to take care of loading their data,
     * as per {@link #startLoading()}.  This is not called by clients directly,
     * but as a result of a call to {@link #startLoading()}.
     */
    @Override
    public Object loadInBackground() {
        // Rows with a higher ordering are copied here before Step 3 deletes them, then written
        // back shifted down by one.
        ArrayList<ContentValues> newValuesList = new ArrayList<>();

        // Step 1 : Get track ordering
        Cursor track_cur = getContext().getContentResolver().query(DataContract.TrackEntry.CONTENT_URI, TRACK_COLUMNS, "Track._id=?", new String[]{Long.toString(track_id)}, null);
        if(track_cur != null){
            if(track_cur.moveToFirst()){
                track_ordering = track_cur.getLong(COL_TRACK_ORDERING);
                track_cur.close();

                // Step 2: Get all those tracks in database whose track ordering value are more than current track's ordering value
                track_cur = getContext().getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,TRACK_COLUMNS,"Track.track_ordering>?",new String[]{Long.toString(track_ordering)},null);
                if (track_cur != null) {
                    try{
                        while(track_cur.moveToNext()){
                            ContentValues values = new ContentValues();
                            values.put("song_asset_id",track_cur.getString(COL_TRACK_SONG_ASSET_ID));
                            values.put("song_name",track_cur.getString(COL_TRACK_SONG_NAME));
                            values.put("song_url",track_cur.getString(COL_TRACK_SONG_URL));
                            values.put("album_asset_id",track_cur.getString(COL_TRACK_ALBUM_ASSET_ID));
                            values.put("album_name",track_cur.getString(COL_TRACK_ALBUM_NAME));
                            values.put("album_thumbnail",track_cur.getString(COL_TRACK_ALBUM_THUMBNAIL));
                            // Example: orderings 1 to 5, removing the track at 3. Rows 4 and 5 are
                            // kept as 3 and 4, so the table ends as 1 to 4. If the removed track
                            // is last, nothing is carried over.
                            values.put("track_ordering",track_cur.getLong(COL_TRACK_ORDERING)-1);
                            newValuesList.add(values);
                        }
                    } finally {
                        track_cur.close();
                    }
                }

                // Step 3: Delete all the tracks with track_ordering >= current_track_ordering
                getContext().getContentResolver().delete(DataContract.TrackEntry.CONTENT_URI,"Track.track_ordering>=?",new String[]{Long.toString(track_ordering)});

                // Step 4 : Add those new tracks
                getContext().getContentResolver().bulkInsert(DataContract.TrackEntry.CONTENT_URI, newValuesList.toArray(new ContentValues[newValuesList.size()]));
            } else {
                track_cur.close();
            }
        }

        // The work is the database change, so no result is delivered.
        return null;
    }
}
