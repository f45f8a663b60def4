/*
 * Holds one collaborator's artist id and name, parsed from a JSON object or set field by field,
 * plus a local row id.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Collaborator {
    /**
     * Not read from JSON; it stays 0 until set_id is called.
     */
    long _id;
    private String artist_id, name;

    public Collaborator(){}

    /**
     * Sets name first, then artist_id. A missing key throws to the caller.
     */
    public Collaborator(JSONObject objects) throws JSONException {
        setName(objects.getString("name"));
        setArtist_id(objects.getString("artist_id"));
    }

    public String getName() {
        return name;
    }

    public long get_id() {
        return _id;
    }

    public String getArtist_id() {
        return artist_id;
    }

    public void setArtist_id(String artist_id) {
        this.artist_id = artist_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void set_id(long _id) {
        this._id = _id;
    }
}
