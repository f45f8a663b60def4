/*
 * Replaces the locally stored app ads with the server's current list. The success listener first
 * converts every array element into ContentValues. Only if all of them parse does it delete the
 * whole ad table, bulk insert the new rows, and notify observers of the ad URI. Any parse error
 * shows a toast and returns before the delete, leaving the old ads in place.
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

public class FetchAppAds {

    public static final String LOG_TAG = FetchAppAds.class.getSimpleName();
    private static final String URL = "http://www.songs-portal.example/api/app_ads/?format=json";
    private List<ContentValues> appAdsList;
    private Context mContext = null;

    public FetchAppAds(Context context){
        appAdsList = new ArrayList<>();
        mContext = context;
    }

    public void execute(){
        JsonArrayRequestUTF8 request = new JsonArrayRequestUTF8(
                URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject tempAppAd = response.getJSONObject(i);
                                ContentValues tempAppAddValues = new ContentValues();
                                // Column names use the app_add prefix, including
                                // app_add_promotio_id, and must match the provider's ad table. The
                                // img value is prefixed with the site root.
                                tempAppAddValues.put("app_add_name", tempAppAd.getString("name"));
                                tempAppAddValues.put("app_add_img", "http://www.songs-portal.example" + tempAppAd.getString("img"));
                                tempAppAddValues.put("app_add_promotion_type", tempAppAd.getString("promotion_type"));
                                tempAppAddValues.put("app_add_promotio_id", tempAppAd.getString("promotion_id"));
                                tempAppAddValues.put("app_add_ordering", tempAppAd.getLong("ordering"));
                                appAdsList.add(tempAppAddValues);
                            } catch (JSONException exc) {
                                Toast.makeText(mContext, exc.toString(), Toast.LENGTH_SHORT).show();
                                // Returning here, rather than skipping the bad element, leaves the
                                // table untouched. For example, if the second of three ads lacks
                                // ordering, nothing is deleted or inserted.
                                return;
                            }
                        }

                        // A null selection removes every ad row, so only the fetched set remains
                        // after the bulk insert. An empty response array clears the table.
                        mContext.getContentResolver().delete(DataContract.AppAddEntry.CONTENT_URI,null,null);
                        mContext.getContentResolver().bulkInsert(
                            DataContract.AppAddEntry.CONTENT_URI,
                            appAdsList.toArray(new ContentValues[appAdsList.size()])
                        );
                        mContext.getContentResolver().notifyChange(DataContract.AppAddEntry.CONTENT_URI, null);
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext,"Please try again later!",Toast.LENGTH_SHORT).show();
                    }
                }
        );

        VolleySingleton.getInstance().addToRequestQ(request,LOG_TAG);
    }
}
