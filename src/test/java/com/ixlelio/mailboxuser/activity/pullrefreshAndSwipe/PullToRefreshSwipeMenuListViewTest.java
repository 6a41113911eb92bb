/*
 * Tests PullToRefreshSwipeMenuListView alone on a plain Activity: three rows a, b and c under the
 * header, each with a two-item menu of 60 px per item. Listeners write into fields that the tests
 * read after the host's swipes, taps and drags. The tests cover one open menu at a time, the
 * positions reported for menu and item clicks, and the pull distance needed for a refresh.
 */
package com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.ixlelio.mailboxuser.activity.Host;
import com.ixlelio.mailboxuser.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list's own rules, on a plain screen: rows a, b, c; each with the menu One, Two (60 px each). */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshSwipeMenuListViewTest {

	/**
	 * The host launches and drives the screen without AppTestBase or a server.
	 */
	private final Host host = new Host();
	private PullToRefreshSwipeMenuListView list;
	/** The last menu click (position, index) and item click (position); the refreshes. */
	private final int[] menuClick = { -1, -1 };
	private int itemClick = -1, refreshes;

	@Before
	public void showList() {
		Activity activity = host.launch(new Intent(RuntimeEnvironment.getApplication(), Activity.class)).top();
		list = new PullToRefreshSwipeMenuListView(activity);
		// Given this id so the host can find the list by name.
		list.setId(R.id.pull_refresh_list);
		list.setMenuCreator(menu -> {
			for (String title : new String[] { "One", "Two" }) {
				SwipeMenuItem item = new SwipeMenuItem(activity);
				item.setTitle(title);
				item.setWidth(60);
				menu.addMenuItem(item);
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		list.setOnMenuItemClickListener((position, menu, index) -> {
			menuClick[0] = position;
			menuClick[1] = index;
		});
		list.setOnItemClickListener((parent, view, position, id) -> itemClick = position);
		list.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
			}
		});
		activity.setContentView(list);
	}

	@Test
	public void aSwipeOpensOneRowWhoseMenuReportsItsPositionAndIndex() {
		host.swipeRow("pull_refresh_list", 2);
		// Child 0 is the header, so child 2 is row b; it scrolls open by both items, 2 × 60 = 120
		// px.
		assertEquals(120, list.getChildAt(2).getScrollX());
		host.swipeRow("pull_refresh_list", 3);
		// Opening row 3 closes row 2, so only one menu is open at a time.
		assertEquals(0, list.getChildAt(2).getScrollX());
		host.tapText("pull_refresh_list", "Two");
		// Menu clicks on child 3 report position 2, counted from the first row without the header,
		// and index 1 for Two; the tap also closes the menu.
		assertArrayEquals(new int[] { 2, 1 }, menuClick);
		assertEquals(0, list.getChildAt(3).getScrollX());
		float y = list.getChildAt(1).getTop() + 5;
		// A drag with no movement over child 1, row a, is a tap; the one-second wait lets the
		// click be delivered.
		host.drag("pull_refresh_list", 20, y, 0, 0).waitFor(1);
		// Item clicks report 1, the ListView position that counts the header, unlike menu clicks.
		assertEquals(1, itemClick);
	}

	@Test
	public void aPullPastTheHeadersHeightRefreshesAndAShorterOneDoesNot() {
		// A 50 px pull falls short of the header's 60 px, so there is no refresh and the header
		// collapses to 0.
		host.drag("pull_refresh_list", 100, 5, 0, 50);
		assertEquals(0, refreshes);
		host.layout();
		assertEquals(0, list.getChildAt(0).getHeight());
		// A 100 px pull passes 60 px, which refreshes once and keeps the header at its full 60 px.
		host.drag("pull_refresh_list", 100, 5, 0, 100);
		assertEquals(1, refreshes);
		host.layout();
		assertEquals(60, list.getChildAt(0).getHeight());
	}
}
