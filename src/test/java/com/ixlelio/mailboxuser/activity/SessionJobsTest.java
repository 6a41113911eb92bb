/*
 * Covers the mail list, the settings actions, the notification entry, the push token and swiping
 * the app away, against the server from AppTestBase. Results are checked on the screens, in
 * preferences and the local database, and through server counts such as sessionCount and token.
 * One test reads MainActivity's private poll handler by reflection to show logout stops polling.
 */
package com.ixlelio.mailboxuser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.bean.CurrentUsageReport;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.uiactivity.HelpActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MainActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MessagesActivity;
import com.ixlelio.mailboxuser.activity.util.ActivityCollector;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;

import java.lang.reflect.Field;
import java.net.URI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J4 mail list, J11 settings (help, usage, logout), J13 notification entry, J14 push token and
 * J15 swiped away, against the server stand-in.
 */
public class SessionJobsTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	private int rows() {
		// The adapter counts one extra view besides the mail rows, so it is subtracted.
		return ((ListView) host.find("pull_refresh_list")).getAdapter().getCount() - 1;
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	@Test
	public void theListIsStoredAndEachTabShowsItsMail() {
		login("alice", "alice123");
		assertEquals(6, rows());
		// All 14 mails for store S2001 are stored locally, while each tab shows only its own rows.
		assertEquals(14, MailBoxService.getInstance(app).selectMailInfo("S2001").size());
		host.tap("sent_btn");
		assertEquals(3, rows());
		host.tap("completed_btn");
		assertEquals(2, rows());
		host.tap("inbox_btn");
		assertEquals(6, rows());
	}

	@Test
	public void helpShowsTheTierAndUsageShowsTheReport() throws Exception {
		login("alice", "alice123").tap("settingBt").tap("help");
		assertEquals(HelpActivity.class, host.top().getClass());
		assertEquals("1.0", text("version_right"));
		ImageView tier = (ImageView) host.find("tier_image");
		// Compares constant states, since two drawables loaded from the same resource are separate
		// objects but share one constant state.
		assertEquals(app.getDrawable(R.drawable.gold).getConstantState(),
				tier.getBackground().getConstantState());
		host.tap("current_usage_part");
		assertEquals("$1.00", text("scan_rate_id"));
		assertEquals("10", text("scan_plan_id"));
		// Fetches the same report the screen shows and parses it with the same parser, so the
		// expected counts come from the server rather than fixed numbers.
		String report = HttpCommunicateClient.getInstance().post("",
				new URI(HttpCummunicateUtil.REPORT_API), app);
		CurrentUsageReport counts = DataParsing.getInstance().parsingReport(report, "").get(0);
		assertEquals(counts.getScanTotalNum(), text("scan_usage_id"));
		assertEquals(counts.getMailTotalNum(), text("pre_usage_id"));
	}

	@Test
	public void logoutEndsTheSessionAndClosesEveryScreen() throws Exception {
		MainActivity main = (MainActivity) login("alice", "alice123").top();
		host.tap("settingBt").tap("logout");
		assertEquals(LoginActivity.class, host.top().getClass());
		assertEquals(1, ActivityCollector.activities.size());
		// Logout overwrites store_id with the word logout instead of removing it.
		assertEquals("logout", app.getSharedPreferences("smart_scan_user", 0)
				.getString("store_id", ""));
		// The server holds no session afterwards.
		assertEquals(0, server.sessionCount());
		// the closed list polls no more
		Field handler = MainActivity.class.getDeclaredField("handler");
		Field poll = MainActivity.class.getDeclaredField("runnable");
		handler.setAccessible(true);
		poll.setAccessible(true);
		assertFalse(((Handler) handler.get(main)).hasCallbacks((Runnable) poll.get(main)));
	}

	@Test
	public void aLogoutTheServerRefusesShowsItsAnswer() throws Exception {
		login("alice", "alice123");
		// the session has ended on the server
		HttpCommunicateClient.getInstance().post(HttpCummunicateUtil.getlogoutRequestBody("M"),
				new URI(HttpCummunicateUtil.LOGIN_OUT_REQUEST_URL), app);
		host.tap("settingBt").tap("logout");
		// The dialog shows the server's refusal text.
		assertEquals("Please log in", text("message"));
		// The same refusal shows when logout is tried again after opening list row 4.
		host.tap("button1").back().item("pull_refresh_list", 4).tap("settingBt").tap("logout");
		assertEquals("Please log in", text("message"));
	}

	@Test
	public void aNotificationOpensLoginWithoutASessionAndTheListWithOne() {
		// With no session, the notification entry sends the user to LoginActivity.
		host.launch(new Intent(app, MessagesActivity.class));
		assertEquals(LoginActivity.class, host.top().getClass());
		login("alice", "alice123");
		// with no tab saved, the list opens on the Inbox
		app.getSharedPreferences("smart_scan_user", 0).edit().remove("current_tab").commit();
		host.launch(new Intent(app, MessagesActivity.class));
		assertEquals(MainActivity.class, host.top().getClass());
		assertEquals(6, rows());
	}

	@Test
	public void thePushTokenIsSentToTheServer() {
		login("alice", "alice123");
		// settle runs the pending main-looper work so the receiver's request reaches the server
		// before the token is read.
		app.sendBroadcast(new Intent("com.ixlelio.mailboxuser.activity.activity.ON_REGISTERED")
				.putExtra(MainActivity.PROPERTY_REG_ID, "token-42"));
		host.settle();
		assertEquals("token-42", server.token("alice"));
	}

	@Test
	public void swipingTheAppAwayLogsOut() {
		login("alice", "alice123");
		assertEquals(1, server.sessionCount());
		// Removing the task ends the server session, taking the count from 1 to 0.
		host.swipeAway();
		assertEquals(0, server.sessionCount());
	}
}
