package com.ixlelio.mailboxuser.activity;

import android.content.Intent;

import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.DataBaseOpenHelper;
import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.util.ActivityCollector;

import java.lang.reflect.Field;

import mailboxserver.MailboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh server stand-in (from its seed) and a fresh app: the singletons that
 * outlive a Robolectric test (the HTTP client's cookies, the database helper bound to the last
 * test's context, the open screens) are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected MailboxServer server;
	protected Host host = new Host();

	@Before
	public void startServer() throws Exception {
		HttpCommunicateClient.instance = null;
		Field helper = DataBaseOpenHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		ActivityCollector.activities.clear();
		server = MailboxServer.start(Integer.getInteger("server.port"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Host openLogin() {
		return host.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	/** Logs in through the login screen, as a user does. */
	protected Host login(String name, String password) {
		openLogin().type("user_name", name).type("password", password);
		return host.tap("loginBt");
	}
}
