/*
 * Holds one album row: its asset id, name, thumbnail, view count and database row id, each filled
 * through a setter.
 */
package com.dalvovik.dalvovik.DatabaseUtils;

public class Album {
    /**
     * _id has package access and no getter.
     */
    long _id;
    private String asset_id, name, thumbnail;
    private int views;

    public String getAsset_id() {
        return asset_id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setAssetId(String asset_id) {
        this.asset_id = asset_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void set_id(long _id) {
        this._id = _id;
    }
}
