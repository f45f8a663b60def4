/*
 * Downloads one album's JSON by asset id and stores it through the content provider as an album
 * row, its collaborators, its songs, and the album-to-collaborator and album-to-song join rows.
 * execute builds a GET request. The success listener parses the response and does the inserts in
 * that order, notifying each URI right after writing to it. The error listener and any
 * JSONException both end in showErrorToast. The lists are instance fields filled inside the
 * listener, so all of this work happens after execute has returned.
 */
package com.dalvovik.dalvovik.FetchServerData;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalvovik.dalvovik.AlbumFragment;
import com.dalvovik.dalvovik.DatabaseUtils.Collaborator;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.DatabaseUtils.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAlbumData{

    public static final String LOG_TAG = FetchAlbumData.class.getSimpleName();

    private ContentValues albumValues;
    /**
     * Row accumulators for the bulk inserts. Each collaborator adds one entry to artists and one
     * to albumJoinArtistList, and each song adds one to songs and one to albumJoinSongList, so
     * each pair of lists grows in step.
     */
    private List<ContentValues> artists;
    private List<ContentValues> songs;
    private List<ContentValues> albumJoinSongList;
    private List<ContentValues> albumJoinArtistList;

    private Context mContext = null;
    private AlbumFragment albumFragment;

    private String URL;

    public FetchAlbumData(Context context, String asset_id, AlbumFragment albumFragment){
        albumValues = new ContentValues();
        artists = new ArrayList<>();
        songs = new ArrayList<>();
        albumJoinSongList = new ArrayList<>();
        albumJoinArtistList = new ArrayList<>();

        mContext = context;
        // The asset id is concatenated into the path as is, so it must already be safe to place in
        // a URL.
        URL = "http://www.songs-portal.example/api/massets/" + asset_id + "/?format=json";

        this.albumFragment = albumFragment;
    }

    public void execute(){
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                URL,
                null,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            albumValues.put("asset_id", response.getString("asset_id"));
                            albumValues.put("name", response.getString("name"));
                            // The returned thumbnail value is appended to the site root, so a path
                            // such as /media/x.jpg is stored as an absolute address.
                            albumValues.put("thumbnail", "http://www.songs-portal.example" + response.getString("thumbnail"));
                            albumValues.put("views", response.getInt("views"));
                            // The album row is inserted first and its URI is notified at once. If
                            // a later field is missing, the JSONException stops the remaining
                            // steps, but this row stays.
                            mContext.getContentResolver().insert(DataContract.AlbumEntry.CONTENT_URI, albumValues);
                            mContext.getContentResolver().notifyChange(DataContract.AlbumEntry.CONTENT_URI,null);

                            JSONArray tempCollaborators = response.getJSONArray("collaborators");
                            Collaborator tempCollaborator;
                            JSONObject tempJSONObject;
                            int i;
                            for (i=0;i<tempCollaborators.length();i++) {
                                tempJSONObject = tempCollaborators.getJSONObject(i);
                                // Each array element wraps the artist under a nested collaborator
                                // key, and Collaborator is built from that inner object. Its
                                // artist id feeds both the artist row and the join row keyed by
                                // the album's asset id.
                                tempCollaborator = new Collaborator(tempJSONObject.getJSONObject("collaborator"));
                                ContentValues tempArtist = new ContentValues();
                                tempArtist.put("artist_id", tempCollaborator.getArtist_id());
                                tempArtist.put("name", tempCollaborator.getName());
                                artists.add(tempArtist);
                                ContentValues tempValues = new ContentValues();
                                tempValues.put("album_id", response.getString("asset_id"));
                                tempValues.put("collaborator_id", tempCollaborator.getArtist_id());
                                albumJoinArtistList.add(tempValues);
                            }

                            // Artists are inserted before the join rows that reference them, and
                            // each bulk insert is followed by notifyChange on the same URI. With
                            // zero collaborators, both inserts receive empty arrays.
                            mContext.getContentResolver().bulkInsert(
                                    DataContract.CollaboratorEntry.CONTENT_URI,
                                    artists.toArray(new ContentValues[artists.size()])
                            );
                            mContext.getContentResolver().notifyChange(DataContract.CollaboratorEntry.CONTENT_URI,null);
                            mContext.getContentResolver().bulkInsert(
                                    DataContract.AlbumJoinCollaboratorEntry.CONTENT_URI,
                                    albumJoinArtistList.toArray(new ContentValues[albumJoinArtistList.size()])
                            );
                            mContext.getContentResolver().notifyChange(DataContract.AlbumJoinCollaboratorEntry.CONTENT_URI,null);

                            JSONArray tempSongs = response.getJSONArray("assets");
                            Song tempSong;
                            for (i=0;i<tempSongs.length();i++) {
                                // Each element of assets is one song. Its url is prefixed with the
                                // site root, the same way the thumbnail is.
                                tempSong = new Song(tempSongs.getJSONObject(i));
                                ContentValues tempContentValuesSong = new ContentValues();
                                tempContentValuesSong.put("asset_id", tempSong.getAsset_id());
                                tempContentValuesSong.put("name", tempSong.getName());
                                tempContentValuesSong.put("url", "http://www.songs-portal.example" + tempSong.getUrl());
                                songs.add(tempContentValuesSong);
                                ContentValues tempValues = new ContentValues();
                                tempValues.put("album_id", response.getString("asset_id"));
                                tempValues.put("song_id", tempSong.getAsset_id());
                                albumJoinSongList.add(tempValues);
                            }

                            mContext.getContentResolver().bulkInsert(
                                    DataContract.SongEntry.CONTENT_URI,
                                    songs.toArray(new ContentValues [songs.size()])
                            );
                            mContext.getContentResolver().notifyChange(DataContract.SongEntry.CONTENT_URI,null);
                            mContext.getContentResolver().bulkInsert(
                                    DataContract.AlbumJoinSongEntry.CONTENT_URI,
                                    albumJoinSongList.toArray(new ContentValues [albumJoinSongList.size()])
                            );
                            mContext.getContentResolver().notifyChange(DataContract.AlbumJoinSongEntry.CONTENT_URI,null);
                            
                        } catch (JSONException exc) {
                            // A malformed field aborts every later step, and rows already inserted
                            // are kept. For example, if assets is missing, the album and its
                            // collaborators remain stored with no songs.
                            showErrorToast(exc.toString());
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorToast(error.toString());
                    }
                }
        );

        // Hands the request to the shared Volley queue under LOG_TAG, so parsing and inserts
        // happen later in the listeners.
        VolleySingleton.getInstance().addToRequestQ(request,LOG_TAG);
    }

    /**
     * Shows the same short retry message for both network and parse errors; the passed text is not
     * displayed.
     */
    private void showErrorToast(String exc){
        Toast.makeText(mContext, "Please try again later!",Toast.LENGTH_SHORT).show();
    }
}
