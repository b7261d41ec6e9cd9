/*
 * Group with an id, a title and an ordered list of children, which the adapters below index by
 * position.
 */
package com.pelvivia.xy.main.util.expandablechecklist;

import java.util.ArrayList;

/**
 * 可勾选列表的分组：一个出版社或一个单元，含若干子项。
 */
public class BookGroup {
    private int id;
    private String title;
    /**
     * Children keep the order in which addChild was called; that order gives the child positions.
     */
    private ArrayList<BookChild> children = new ArrayList<BookChild>();

    public BookGroup(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void addChild(BookChild child) {
        children.add(child);
    }

    public BookChild getChild(int position) {
        // An out-of-range position throws IndexOutOfBoundsException from the ArrayList.
        return children.get(position);
    }

    public int getChildCount() {
        return children.size();
    }
}
