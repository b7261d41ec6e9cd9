/*
 * Plain record of one download's id, name, url and path, set through setters. toContentValues
 * copies the four values under the KEY_ constants.
 */
package com.pelvivia.xy.main.download;

import android.content.ContentValues;

/**
 * Record of one download; its id is the key DownloadManager matches entries on.
 */
public class TaskInfo {

    /**
     * Column names used by toContentValues, one per field.
     */
    public final static String KEY_ID = "id";
    public final static String KEY_NAME = "name";
    public final static String KEY_URL = "url";
    public final static String KEY_PATH = "path";

    private int id;
    private String name;
    private String url;
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Builds a new ContentValues object on each call, and a null name, url or path is stored as a
     * null value under its key.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_NAME, name);
        values.put(KEY_URL, url);
        values.put(KEY_PATH, path);
        return values;
    }
}
