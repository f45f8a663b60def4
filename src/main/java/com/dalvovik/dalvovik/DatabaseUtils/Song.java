/*
 * Holds one song's asset id, name and url. It is either built empty and filled by setters, or read
 * from one JSON object.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Song {
    long _id;
    private String asset_id, name, url;

    /**
     * Leaves every string field null and _id zero.
     */
    public Song(){}

    /**
     * Reads an entry of an album's "assets". As in Collaborator, a missing key throws to the
     * caller.
     */
    public Song(JSONObject objects) throws JSONException {
        // Keys are read in this order, so the first missing key among asset_id, name and url is
        // the one that throws, and later setters never run.
        setAsset_id(objects.getString("asset_id"));
        setName(objects.getString("name"));
        setUrl(objects.getString("url"));
    }

    public String getAsset_id() {
        return asset_id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setAsset_id(String asset_id) {
        this.asset_id = asset_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void set_id(long _id) {
        this._id = _id;
    }
}
