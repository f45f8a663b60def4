package com.dalvovik.dalvovik.DatabaseUtils;

import java.util.ArrayList;

/**
 * An album list with the albums it holds, in the order they were added.
 */
public class AlbumList {
    long _id;
    private int pk;
    private String name;
    private ArrayList<Album> albums = new ArrayList<>();

    public void addAlbum(Album album) {
        albums.add(album);
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public String getName() {
        return name;
    }

    public int getPk() {
        return pk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public void set_id(long _id) {
        this._id = _id;
    }
}
