/*
 * Called once for each new row with that row's empty menu, before the row lays out its buttons.
 */
package com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe;

/**
 * Fills the menu of each new row of a {@link PullToRefreshSwipeMenuListView}.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
