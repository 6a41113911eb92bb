/*
 * Keeps a row's menu items in an ArrayList. getMenuItems returns that list itself, so items added
 * through it also show in the menu.
 */
package com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order the creator added them (that order is the
 * index reported on a click).
 */
public class SwipeMenu {

	/**
	 * The context of the row being built, which the creator can reach through getContext.
	 */
	private Context mContext;
	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
