/*
 * Downloads every album list with its embedded albums and stores the album-list rows, album rows,
 * and the join rows linking them through the content provider. execute queues a UTF-8 JSON array
 * request. The success listener walks the lists, collecting ContentValues for each list and its
 * albums into the three instance lists, and issues the bulk inserts from inside the per-list loop.
 * A JSONException shows its own text in a toast and stops the loop, while a network error shows a
 * fixed retry message.
 */
package com.dalvovik.dalvovik.FetchServerData;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvovik.dalvovik.DatabaseUtils.DataContract;
import com.dalvovik.dalvovik.Utilities.JsonArrayRequestUTF8;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAlbumLists {

    public static final String TAG = "FetchAlbumLists";
    private Context mContext;
    /**
     * These three accumulators are shared by every pass of the response loop. albumListArray gets
     * one entry per list, and albumsArray and albumListJoinAlbumArray each get one entry per
     * album.
     */
    private List<ContentValues> albumListArray = new ArrayList<>();
    private List<ContentValues> albumsArray = new ArrayList<>();
    private List<ContentValues> albumListJoinAlbumArray = new ArrayList<>();

    public FetchAlbumLists(Context context){
        mContext = context;
    }

    public void execute(){
        String url = "http://www.songs-portal.example/api/album_list/?format=json";

        JsonArrayRequestUTF8 request = new JsonArrayRequestUTF8(
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject tempAlbumList = response.getJSONObject(i);
                                ContentValues tempValues = new ContentValues();
                                tempValues.put("name", tempAlbumList.getString("name"));
                                // pk identifies the list and is reused below as albumlist_id in
                                // every join row, which ties each album to its list.
                                tempValues.put("pk", tempAlbumList.getInt("pk"));
                                tempValues.put("ordering", tempAlbumList.getInt("ordering"));
                                albumListArray.add(tempValues);

                                JSONArray tempAlbums = tempAlbumList.getJSONArray("albums");
                                for (int j = 0; j < tempAlbums.length(); j += 1) {
                                    ContentValues albumValues = new ContentValues();
                                    ContentValues albumListJoinAlbumValues = new ContentValues();
                                    JSONObject tempAlbum = tempAlbums.getJSONObject(j);
                                    // Album rows carry their ordering within the list and a
                                    // thumbnail prefixed with the site root. The asset id is what
                                    // links the album row to its join row.
                                    albumValues.put("asset_id", tempAlbum.getString("asset_id"));
                                    albumValues.put("name", tempAlbum.getString("name"));
                                    albumValues.put("ordering", tempAlbum.getInt("ordering"));
                                    albumValues.put("thumbnail", "http://www.songs-portal.example" + tempAlbum.getString("thumbnail"));
                                    albumListJoinAlbumValues.put("albumlist_id", tempAlbumList.getInt("pk"));
                                    albumListJoinAlbumValues.put("album_id", tempAlbum.getString("asset_id"));
                                    albumsArray.add(albumValues);
                                    albumListJoinAlbumArray.add(albumListJoinAlbumValues);
                                }

                                // The bulk inserts run inside the loop, after the current list's
                                // albums have been collected. Unlike FetchAppAds, no notifyChange
                                // follows them.
                                mContext.getContentResolver().bulkInsert(
                                        DataContract.AlbumListEntry.CONTENT_URI,
                                        albumListArray.toArray(new ContentValues[albumListArray.size()])
                                );
                                mContext.getContentResolver().bulkInsert(
                                        DataContract.AlbumEntry.CONTENT_URI,
                                        albumsArray.toArray(new ContentValues[albumsArray.size()])
                                );
                                mContext.getContentResolver().bulkInsert(
                                        DataContract.AlbumListJoinAlbumEntry.CONTENT_URI,
                                        albumListJoinAlbumArray.toArray(new ContentValues[albumListJoinAlbumArray.size()])
                                );

                            } catch (JSONException exc){
                                Toast.makeText(mContext,exc.toString(),Toast.LENGTH_SHORT).show();
                                // The first malformed list ends the loop, so lists before it stay
                                // stored and later ones are never read. For example, a bad third
                                // list leaves the first two inserted.
                                break;
                            }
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

        // Queues the request under TAG; the listeners run once the response or an error arrives.
        VolleySingleton.getInstance().addToRequestQ(request,TAG);
    }
}
