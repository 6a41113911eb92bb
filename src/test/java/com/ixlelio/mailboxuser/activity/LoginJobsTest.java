/*
 * Covers logging in and password recovery against the server from AppTestBase. It checks what a
 * successful login stores in the two preference files, the messages that failed logins show, and
 * that a second login's cookie holds only its own session.
 */
package com.ixlelio.mailboxuser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J2 log in and J3 forgot password, against the server stand-in. */
public class LoginJobsTest extends AppTestBase {

	/**
	 * Application context used for preferences, string resources and the connectivity service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private String dialogMessage() {
		return ((TextView) host.find("message")).getText().toString();
	}

	@Test
	public void loginStoresTheSessionAndOpensTheList() {
		// The checkbox is ticked before logging in, and both preference files are read afterwards.
		openLogin().type("user_name", "alice").type("password", "alice123").tap("checkbox");
		host.tap("loginBt");
		assertEquals(MainActivity.class, host.top().getClass());
		SharedPreferences user = app.getSharedPreferences("smart_scan_user", 0);
		assertEquals("S2001", user.getString("store_id", ""));
		assertEquals("U1001", user.getString("user_id", ""));
		// The stored cookie must carry the server's session id for later requests.
		assertTrue(user.getString("cookie", "").contains("SESSIONID="));
		assertTrue(user.getString("logo_url", "").endsWith("/SASsy/files/store/logo/logo.jpg"));
		SharedPreferences login = app.getSharedPreferences("sharedpreferences_login", 0);
		assertEquals("G", login.getString("tier", ""));
		assertEquals("alice", login.getString("login_username", ""));
	}

	@Test
	public void failedLoginsSayWhy() {
		login("alice", "wrong");
		assertEquals(LoginActivity.class, host.top().getClass());
		assertEquals("Invalid user name or password", dialogMessage());
		// button1 is the dialog's positive button; an empty password is refused with a toast.
		host.tap("button1").type("password", "");
		host.tap("loginBt");
		assertEquals("username or password should input !", host.newToast());
		// With no active network, the offline message appears instead of a login request.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		host.type("password", "alice123").tap("loginBt");
		assertEquals(app.getString(R.string.offline), dialogMessage());
	}

	@Test
	public void forgotPasswordAnswersForKnownUnknownAndEmptyNames() {
		openLogin().tap("forgetpassword").tap("send_email");
		// An empty user name is refused with forgot_username.
		assertEquals(app.getString(R.string.forgot_username), dialogMessage());
		host.tap("button1").type("your_username", "nobody").tap("send_email");
		assertEquals("No account was found with that user name", dialogMessage());
		host.tap("button1").type("your_username", "alice").tap("send_email");
		// After a known name, no popup remains and a toast confirms the email.
		assertEquals(null, host.popup());
		assertEquals("An email has been sent to reset your password", host.newToast());
	}

	@Test
	public void aLoginKeepsOnlyItsOwnCookiesWithOrWithoutAVersion() {
		login("alice", "alice123").tap("settingBt").tap("logout");
		// From here the server adds cookie attributes to what it sends back.
		server.cookieAttributes = "; Path=/";
		login("bob", "bob123");
		assertEquals(MainActivity.class, host.top().getClass());
		String cookie = app.getSharedPreferences("smart_scan_user", 0).getString("cookie", "");
		// The second login's cookie starts with its own user and store ids, and indexOf equal to
		// lastIndexOf means SESSIONID appears exactly once, so nothing from the first session was
		// kept.
		assertTrue(cookie.startsWith("userid=U1002;storeid=S2001;SESSIONID="));
		assertEquals(cookie.indexOf("SESSIONID"), cookie.lastIndexOf("SESSIONID"));
	}
}
