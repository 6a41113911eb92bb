/*
 * Drives the logged-in app through the host and server from AppTestBase to check pull-to-refresh,
 * periodic polling, the mail rows' swipe menu, the address book and leaving by back. Each test
 * logs in first. The side requests go through the same HttpCommunicateClient session, so they
 * change the server behind the screens, and a later row count shows whether the app fetched that
 * change. List positions used with swipeRow and item count the header at 0, so list row 4 is
 * adapter index 3.
 */
package com.ixlelio.mailboxuser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.uiactivity.AddressActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MailDetailActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MainActivity;
import com.ixlelio.mailboxuser.activity.util.ActivityCollector;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;

import java.net.URI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J5 refresh and poll, J6 the mail rows' swipe menu, J8 the address book and J12 back twice,
 * against the server stand-in. Alice's Inbox rows: 1 and 2 new pieces, 3 Shred, 4 Scan, 5 Hold.
 * The double back is timed by the wall clock, so both presses come at once here.
 */
public class ListsTest extends AppTestBase {

	/**
	 * Application context used for string resources, shared preferences, the local database and
	 * the side requests.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private int rows(String list) {
		// The wrapping adapter counts one extra view besides the mail rows, so an adapter count of
		// 7 on Alice's Inbox gives 6 rows.
		return ((ListView) host.find(list)).getAdapter().getCount() - 1;
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	/** A request of the app's session, made beside the screens (a change, a look at the server). */
	private String post(String url, String body) throws Exception {
		// Returns the response body as text; a malformed url fails in the URI constructor before
		// any request is made.
		return HttpCommunicateClient.getInstance().post(body, new URI(url), app);
	}

	@Test
	public void pullToRefreshReloadsTheList() throws Exception {
		login("alice", "alice123");
		// Marks mail 5005 read on the server only, so the screen keeps showing 6 rows until the
		// list is reloaded.
		post(HttpCummunicateUtil.READ_REQUEST_URL, HttpCummunicateUtil.getReadActionRequestBody("5005"));
		assertEquals(6, rows("pull_refresh_list"));
		// Dragging 300 px down from y 5 pulls the header past its height, which triggers the
		// reload that drops the row.
		host.drag("pull_refresh_list", 100, 5, 0, 300);
		assertEquals(5, rows("pull_refresh_list"));
	}

	@Test
	public void everyFiveSecondsAChangeOnTheServerIsFetched() throws Exception {
		login("alice", "alice123");
		post(HttpCummunicateUtil.READ_REQUEST_URL, HttpCummunicateUtil.getReadActionRequestBody("5005"));
		// Nothing has changed on screen after 4 s, but it has by 5 s, which pins the poll interval
		// between those waits.
		host.waitFor(4);
		assertEquals(6, rows("pull_refresh_list"));
		host.waitFor(1);
		assertEquals(5, rows("pull_refresh_list"));
	}

	@Test
	public void archiveMovesADoneRowAndWarnsOnANewPiece() {
		// Row 3 is the Shred row, a finished piece, so it archives and the Inbox drops from 6 to
		// 5.
		login("alice", "alice123").swipeRow("pull_refresh_list", 3).tapText("pull_refresh_list", "Archive");
		assertEquals(5, rows("pull_refresh_list"));
		// Row 1 holds a new piece, so Archive shows the notArchiving message instead of archiving.
		host.swipeRow("pull_refresh_list", 1).tapText("pull_refresh_list", "Archive");
		assertEquals(app.getString(R.string.notArchiving), text("message"));
		// The Completed tab had 2 rows after login, so 3 means the archived Shred row moved there;
		// text finds the first type view, which shows Shred.
		host.tapText("OK").tap("completed_btn");
		assertEquals(3, rows("pull_refresh_list"));
		assertEquals("Shred", text("type"));
	}

	@Test
	public void aFailedArchiveSaysSoAndClosesItsProgressDialog() {
		login("alice", "alice123");
		// With the server stopped, the archive request fails, and the progress dialog must still
		// be gone once the failure toast shows.
		server.stop();
		host.swipeRow("pull_refresh_list", 3).tapText("pull_refresh_list", "Archive");
		assertEquals("Archive fail,Please try again", host.newToast());
		assertNull(host.dialog());
	}

	@Test
	public void aRowShowsNoTimeLeftFromTheMailItShowedBefore() {
		login("alice", "alice123");
		ListView list = (ListView) host.find("pull_refresh_list");
		// Unwraps the mail adapter so getView can be called directly with a recycled row view.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Index 2 of the wrapped adapter is list row 3, a mail with times, so its end date starts
		// non-empty.
		View row = rows.getView(2, null, list);
		assertFalse(((TextView) row.findViewById(R.id.end_date)).getText().toString().isEmpty());
		// the Scan row, as a mail whose times are missing
		MailInfo scan = (MailInfo) rows.getItem(3);
		scan.setResponseTime(null);
		scan.setRequestTime(null);
		// Rebinds the same row view to the Scan mail; without clearing, the end date from index 2
		// would stay on screen.
		rows.getView(3, row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.end_date)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.start_date)).getText().toString());
	}

	@Test
	public void deleteRemovesTheEnvelopeHereAndOnTheServerAndCancelNothing() throws Exception {
		// Cancel only closes the menu, so all 6 rows remain.
		login("alice", "alice123").swipeRow("pull_refresh_list", 3).tapText("pull_refresh_list", "Cancel");
		assertEquals(6, rows("pull_refresh_list"));
		host.swipeRow("pull_refresh_list", 3).tapText("pull_refresh_list", "Delete");
		assertEquals(5, rows("pull_refresh_list"));
		// 14 mails were stored for store S2001 at login, so 13 shows the deleted envelope also
		// left the local database.
		assertEquals(13, MailBoxService.getInstance(app).selectMailInfo("S2001").size());
		// A fresh list from the server must no longer name the deleted envelope.
		assertFalse(post(HttpCummunicateUtil.MailBoxList_QUEST_URL, null).contains("ENVELOPE0000000061"));
	}

	/** Opens the address book as Forward on the first mail does, with Alice's account address. */
	private void openAddressBook() {
		// The book starts with one entry, the account's own address.
		login("alice", "alice123").item("pull_refresh_list", 1).tap("send_way_img");
		assertEquals(AddressActivity.class, host.top().getClass());
		assertEquals(1, rows("address_list"));
	}

	private void add(String name) {
		// Every field is filled here; the stored address later joins them as street, two spaces,
		// then city, state, zip and country.
		host.tap("item_other").type("nickName_txt", name).type("street1_txt", "1 " + name + " Rd")
				.type("city_txt", "Lakeside").type("state_txt", "MI").type("zipcode_txt", "49116")
				.type("country_txt", "USA").tap("add_bt1");
	}

	@Test
	public void anAddressIsAddedOnlyWithEveryField() {
		openAddressBook();
		// Submitting the empty form shows null_warn and adds nothing.
		host.tap("item_other").tap("add_bt1");
		assertEquals(app.getString(R.string.null_warn), text("message"));
		host.tapText("OK");
		add("Office");
		assertEquals(2, rows("address_list"));
	}

	@Test
	public void anAddressIsDeletedAfterTheConfirmAndOneIsPicked() {
		openAddressBook();
		add("Office");
		add("Cabin");
		// Cancel in the confirm keeps all 3 addresses; only Ok removes one.
		host.swipeRow("address_list", 2).tapText("address_list", "Delete").tapText("Cancel");
		assertEquals(3, rows("address_list"));
		host.swipeRow("address_list", 2).tapText("address_list", "Delete").tapText("Ok");
		assertEquals(2, rows("address_list"));
		// After Office at row 2 is gone, row 2 is Cabin; picking it returns to the detail screen
		// and saves its joined address.
		host.item("address_list", 2);
		assertEquals(MailDetailActivity.class, host.top().getClass());
		assertEquals("1 Cabin Rd  Lakeside MI 49116 USA", app.getSharedPreferences("smart_scan_user", 0)
				.getString("user_address", ""));
	}

	@Test
	public void deletingTheChosenAddressChoosesTheNextOneOrNone() {
		openAddressBook();
		add("Office");
		// the account's address is chosen, then the book opened again
		host.item("address_list", 1).tap("send_way_img").tap("send_way_img");
		// Deleting the chosen address at row 1 moves the choice to the next one, Office.
		host.swipeRow("address_list", 1).tapText("address_list", "Delete").tapText("Ok");
		SharedPreferences user = app.getSharedPreferences("smart_scan_user", 0);
		assertEquals("1 Office Rd  Lakeside MI 49116 USA", user.getString("user_address", ""));
		// Deleting the last address leaves no choice, stored as an empty string.
		host.swipeRow("address_list", 1).tapText("address_list", "Delete").tapText("Ok");
		assertEquals("", user.getString("user_address", ""));
	}

	@Test
	public void backTwiceOnTheListLogsInAgainAndOnLoginLeaves() {
		// The first back only shows the press-again toast and stays on the list, because the
		// second press is what counts.
		login("alice", "alice123").back();
		assertEquals(app.getString(R.string.press_again_logout), host.newToast());
		assertEquals(MainActivity.class, host.top().getClass());
		host.back();
		assertEquals(LoginActivity.class, host.top().getClass());
		// The list was closed, so only the login screen remains in ActivityCollector.
		assertEquals(1, ActivityCollector.activities.size());
		// Two backs on the login screen close it, leaving no top activity.
		host.back().back();
		assertNull(host.top());
	}
}
