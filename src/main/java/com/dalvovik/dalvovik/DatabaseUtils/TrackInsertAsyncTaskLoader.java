package com.dalvovik.dalvovik.DatabaseUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Appends a track after the highest track_ordering in the Track table.
 */
public class TrackInsertAsyncTaskLoader extends AsyncTaskLoader{

    private Context mContext;
    private Track track;

    public TrackInsertAsyncTaskLoader(Context context, Track mTrack){
        super(context);
        track = mTrack;
        mContext = context;
    }

    /**
     * Subclasses must implement this to take care of loading their data,
     * as per {@link #startLoading()}.  This is not called by clients directly,
     * but as a result of a call to {@link #startLoading()}.
     */
    @Override
    public Object loadInBackground() {
        // Get the last ordering value
        int ordering = 0;
        // ordering stays 0 when no row comes back, so the first track then gets 1.
        Cursor cur = getContext().getContentResolver().query(DataContract.TrackEntry.CONTENT_URI,new String[]{"MAX(track_ordering)"},null,null,null);
        if(cur != null){
            if(cur.moveToFirst()){
                ordering = cur.getInt(0);
                cur.close();
            }
        }

        // Example: highest stored ordering 4, so the new track gets 5. The passed Track is changed
        // too, so the caller sees the assigned ordering.
        track.setOrdering(ordering+1); // Adding the track with ordering value incremented by 1 !!

        ContentValues values = new ContentValues();
        values.put("song_asset_id",track.getSong_asset_id());
        values.put("song_name",track.getSong_name());
        values.put("song_url",track.getSong_url());
        values.put("album_asset_id",track.getAlbum_asset_id());
        values.put("album_name",track.getAlbum_name());
        values.put("album_thumbnail",track.getAlbum_thumbnail());
        values.put("track_ordering",track.getOrdering());
        
        getContext().getContentResolver().insert(DataContract.TrackEntry.CONTENT_URI,values);

        return null;
    }

    @Override
    protected void onStartLoading() {
        // Loads only when a content change is pending. A plain startLoading does nothing, so the
        // caller needs forceLoad for the insert to run.
        if (takeContentChanged()){
            forceLoad();
        }
    }

    /**
     * Subclasses must implement this to take care of stopping their loader,
     * as per {@link #stopLoading()}.  This is not called by clients directly,
     * but as a result of a call to {@link #stopLoading()}.
     * This will always be called from the process's main thread.
     */
    @Override
    protected void onStopLoading() {
        // Stopping cancels any pending load, so an insert that has not started may never run.
        cancelLoad();
    }

}
