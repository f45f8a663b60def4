/*
 * Holds one playable song together with its album's id, name and thumbnail, mirroring a row of the
 * Track table; GetTrackTaskLoader builds it from a cursor through the seven-argument constructor.
 * Each field has a plain getter and setter.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

public class Track {

    /**
     * Not read from the cursor by GetTrackTaskLoader and set by neither constructor, so it stays 0
     * until setTrack_id is called.
     */
    private long track_id;
    private String song_asset_id;
    private String song_name;
    private String song_url;
    private String album_asset_id;
    private String album_name;
    private String album_thumbnail;
    /**
     * Holds the table's track_ordering value.
     */
    private int ordering;

    public Track(

            String song_asset_id,
            String song_name,
            String song_url,
            String album_asset_id,
            String album_name,
            String album_thumbnail,
            int ordering

    ) {

        this.song_asset_id = song_asset_id;
        this.song_name = song_name;
        this.song_url = song_url;
        this.album_asset_id = album_asset_id;
        this.album_name = album_name;
        this.album_thumbnail = album_thumbnail;
        this.ordering = ordering;

    }

    /**
     * Leaves every string null and ordering and track_id at 0, for filling through the setters.
     */
    public Track() {

    }

    public String getSong_asset_id() {
        return (song_asset_id);
    }

    public void setSong_asset_id(String song_asset_id) {
        this.song_asset_id = song_asset_id;
    }

    public String getSong_name() {
        return (song_name);
    }

    public void setSong_name(String song_name) {
        this.song_name = song_name;
    }

    public String getSong_url() {
        return (song_url);
    }

    public void setSong_url(String song_url) {
        this.song_url = song_url;
    }

    public String getAlbum_asset_id() {
        return (album_asset_id);
    }

    public void setAlbum_asset_id(String album_asset_id) {
        this.album_asset_id = album_asset_id;
    }

    public String getAlbum_name() {
        return (album_name);
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getAlbum_thumbnail() {
        return (album_thumbnail);
    }

    public void setAlbum_thumbnail(String album_thumbnail) {
        this.album_thumbnail = album_thumbnail;
    }

    public int getOrdering() {
        return (ordering);
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public long getTrack_id() {
        return (track_id);
    }

    public void setTrack_id(long track_id) {
        this.track_id = track_id;
    }

}
