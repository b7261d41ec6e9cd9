// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView 1.3): builds the menu of each row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
