/*
 * Immutable row data for one child: its id, title and cover image URL.
 */
package com.pelvivia.xy.main.util.expandablechecklist;

/**
 * 可勾选列表的子项：一本课本或一课。
 */
public class BookChild {
    private int id;
    private String title;
    private String coverUrl;

    public BookChild(int id, String title, String coverUrl) {
        this.id = id;
        this.title = title;
        this.coverUrl = coverUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
