/*
 * Refreshes one album list, identified by its server pk, together with the albums it contains.
 * execute requests that list's JSON. The success listener inserts the album-list row, then the
 * album rows, then the join rows pairing pk with each album's asset id. Finally it tells the
 * AlbumListFragment that refreshing is done. Parse and network failures show a toast instead.
 */
package com.dalvovik.dalvovik.FetchServerData;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvovik.dalvovik.AlbumListFragment;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.Utilities.JsonUTF8Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSingleAlbumListData {

    public static String TAG = FetchSingleAlbumListData.class.getSimpleName();
    private Context mContext;
    /**
     * Rows collected while parsing, one album row and one join row per element of the albums
     * array.
     */
    private ArrayList<ContentValues> albums = new ArrayList<>();
    private ArrayList<ContentValues> albumListJoinAlbumArray = new ArrayList<>();
    /**
     * Server key of the list, used in the request URL, in the album-list row and in every join
     * row.
     */
    private int pk;
    private AlbumListFragment albumListFragment;

    public FetchSingleAlbumListData(Context context, int pk, AlbumListFragment albumListFragment){
        this.pk = pk;
        mContext = context;
        this.albumListFragment = albumListFragment;
    }
    public void execute(){
        String url = "http://www.songs-portal.example/api/album_list/"+ Integer.toString(pk)+"/?format=json";

        JsonUTF8Request request = new JsonUTF8Request(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        try{
                            ContentValues tempAlbumList = new ContentValues();
                            // pk comes from the constructor rather than from the response, so the
                            // stored row matches the requested list. No ordering column is written
                            // here, unlike in FetchAlbumLists.
                            tempAlbumList.put("pk",pk);
                            tempAlbumList.put("name",response.getString("name"));
                            mContext.getContentResolver().insert(DataContract.AlbumListEntry.CONTENT_URI,tempAlbumList);

                            JSONArray albums_array = response.getJSONArray("albums");
                            for(int i=0; i<albums_array.length(); i++){
                                JSONObject temp_album_object = albums_array.getJSONObject(i);
                                ContentValues temp_album = new ContentValues();
                                temp_album.put("name",temp_album_object.getString("name"));
                                temp_album.put("asset_id",temp_album_object.getString("asset_id"));
                                temp_album.put("thumbnail", "http://www.songs-portal.example" + temp_album_object.getString("thumbnail"));
                                albums.add(temp_album);
                                ContentValues temp_albumList_join_album = new ContentValues();
                                temp_albumList_join_album.put("albumlist_id",pk);
                                temp_albumList_join_album.put("album_id",temp_album_object.getString("asset_id"));
                                albumListJoinAlbumArray.add(temp_albumList_join_album);
                            }

                            // Albums are inserted before the join rows that reference them by
                            // asset id. An empty albums array results in two empty bulk inserts.
                            mContext.getContentResolver().bulkInsert(
                                    DataContract.AlbumEntry.CONTENT_URI,
                                    albums.toArray(new ContentValues[albums.size()])
                            );
                            mContext.getContentResolver().bulkInsert(
                                    DataContract.AlbumListJoinAlbumEntry.CONTENT_URI,
                                    albumListJoinAlbumArray.toArray(new ContentValues[albumListJoinAlbumArray.size()])
                            );

                            // Only the success path calls refreshingDone; the JSONException and
                            // network-error branches show a toast without calling the fragment.
                            albumListFragment.refreshingDone();

                        } catch (JSONException exc) {
                            Toast.makeText(mContext,"Failed to load Albums", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext,"Please try again later!",Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Queues the request under TAG; execute returns before the response is handled.
        VolleySingleton.getInstance().addToRequestQ(request,TAG);
    }
}
