/*
 * Base class for the app tests. Before each test it clears the app's static state that Robolectric
 * keeps across tests and starts a MailboxServer on the port given by the server.port system
 * property; after each test it stops that server. openLogin and login drive the real login screen
 * through the shared Host.
 */
package com.ixlelio.mailboxuser.activity;

import android.content.Intent;

import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.DataBaseOpenHelper;
import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.util.ActivityCollector;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader;
import com.ixlelio.mailboxuser.activity.util.ProgressDialogUtil;

import java.io.File;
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
 * test's context, the open screens and progress dialog, the image loader's memory cache) are
 * dropped, and so are the images on disk. MailBoxUserUtil.ROOT_FOLDER stays in the first test's storage folder, whose
 * parent is made again should it have gone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected MailboxServer server;
	/**
	 * A fresh Host for each test, since JUnit creates a new instance of the test class for every
	 * test.
	 */
	protected Host host = new Host();

	@Before
	public void startServer() throws Exception {
		HttpCommunicateClient.instance = null;
		// The singletons' fields are private, so they are reached by reflection and set to null.
		Field helper = DataBaseOpenHelper.class.getDeclaredField("sInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		Field progress = ProgressDialogUtil.class.getDeclaredField("progressDialog");
		progress.setAccessible(true);
		progress.set(null, null);
		ActivityCollector.activities.clear();
		dropImages();
		server = MailboxServer.start(Integer.getInteger("server.port"));
	}

	/** Drops the images the app holds in memory and on disk. */
	protected static void dropImages() throws Exception {
		Field loader = NetImageLoader.class.getDeclaredField("mInstance");
		loader.setAccessible(true);
		loader.set(null, null);
		File images = new File(MailBoxUserUtil.ROOT_FOLDER);
		MailBoxUserUtil.deleteFile(images);
		images.getParentFile().mkdirs();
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
		// Typing does not settle; tap performs the click on loginBt and then settles, so the
		// caller gets the screen that follows the login.
		openLogin().type("user_name", name).type("password", password);
		return host.tap("loginBt");
	}
}
