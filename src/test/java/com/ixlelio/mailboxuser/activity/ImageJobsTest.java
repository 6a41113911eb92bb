/*
 * Tests the mail detail images, the image viewer, saving and expiry against the MailboxServer that
 * AppTestBase starts, by driving the app through Host as a user would. Most tests log in, open the
 * Inbox row that has an envelope and three pages, and check the bitmaps by their 400-pixel width;
 * actions are read back from the Sent tab. Some tests use reflection, SharedPreferences or
 * MediaStore to set up or check state that no screen shows.
 */
package com.ixlelio.mailboxuser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.uiactivity.AddressActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MailDetailActivity;
import com.ixlelio.mailboxuser.activity.uiactivity.MainActivity;
import com.ixlelio.mailboxuser.activity.util.AsyncImageLoader;
import com.ixlelio.mailboxuser.activity.util.ImageUtil;
import com.ixlelio.mailboxuser.activity.util.MD5;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J7 mail detail, J9 image viewer, J10 saving by email and to the camera roll, J16 expiry, against
 * the server stand-in, whose images are 400 pixels wide (the placeholder is not).
 */
public class ImageJobsTest extends AppTestBase {

	/**
	 * A day in milliseconds; the expected dates are counted in days from now.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens the Inbox's Scan mail 5005: an envelope and three pages. */
	private Host openScanMail() {
		// item taps by adapter position, and firstRow treats position 1 as the first row, so 4 is
		// the fourth row.
		return login("alice", "alice123").item("pull_refresh_list", 4);
	}

	private static int width(View image) {
		// The width of an ImageView's bitmap; a drawable that is not a BitmapDrawable throws
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	private boolean shown(String id) {
		// isShown is false when the view or any ancestor is not visible; find throws when the id
		// is absent.
		return host.find(id).isShown();
	}

	private static long time(String shown) throws Exception {
		// Parses the date the app displays, in the default time zone, to epoch milliseconds for
		// comparison with System.currentTimeMillis().
		return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(shown).getTime();
	}

	/** Taps Done, which the app sends on a plain thread, and waits for the list to come back. */
	private void done(View doneBt) {
		doneBt.performClick();
		// Each settle lasts at least 300 ms, so 60 rounds give the send's thread at least 18 s to
		// finish and return to MainActivity; the loop body is empty because the condition does all
		// the work.
		for (int i = 0; i < 60 && host.settle().top().getClass() != MainActivity.class; i++) {
		}
		assertEquals(MainActivity.class, host.top().getClass());
	}

	/** The first row of the list in front, as the app holds it. */
	private MailInfo firstRow() {
		return (MailInfo) ((ListView) host.find("pull_refresh_list")).getItemAtPosition(1);
	}

	@Test
	public void theDetailShowsTheEnvelopePagesRequestTimeAndEnabledServices() throws Exception {
		// an emptied memory cache takes images again
		NetImageLoader.getInstance().clearCache();
		// Layout lets the grid create its three cells before their images are read.
		openScanMail().layout();
		host.settle();
		assertEquals(400, width(host.find("m_onePhoto_img")));
		GridView grid = (GridView) host.find("mail_gridview");
		assertEquals(3, grid.getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(400, width(grid.getChildAt(i).findViewById(R.id.image)));
		}
		String requested = ((TextView) host.find("m_start_time")).getText().toString();
		// A minute of difference is allowed, covering the time the test took to get here.
		assertEquals(System.currentTimeMillis() - 9 * DAY, time(requested), 60000);
		// the store offers scan, shred and forward, not deposit; a scanned mail offers Rescan
		assertTrue(shown("reScan_part") && shown("shred_part") && shown("send_part"));
		assertFalse(shown("scan_part") || shown("deposit_part"));
	}

	@Test
	public void aServiceThatIsNotYStaysHidden() {
		login("alice", "alice123");
		// Written after login and before the detail opens and reads these flags; the assertions
		// expect only an exact "Y" to show a service, so "y", "" and "N" hide theirs.
		app.getSharedPreferences("smart_scan_user", 0).edit().putString("scanConfig", "y")
				.putString("shredConfig", "").putString("forwardCofig", "N")
				.putString("deppositCofig", "Y").commit();
		host.item("pull_refresh_list", 1);
		assertFalse(shown("scan_Layout_id") || shown("shred_layout_id") || shown("forward_layout_id"));
		assertTrue(shown("deposit_layout_id"));
	}

	@Test
	public void doneSendsThePickedActionAndTheSentTabShowsIt() {
		// Picks Hold in the detail; done sends it and returns to the list.
		openScanMail().tap("m_hold_img");
		done(host.find("doneBt"));
		host.tap("sent_btn");
		assertEquals("Hold", firstRow().getActionName());
	}

	@Test
	public void aMailWithoutPagesCanBeSaved() {
		login("alice", "alice123");
		MailInfo mail = firstRow();
		mail.setPictureId("PICTURE0000000011" + "0");
		// The detail is launched directly with this changed mail rather than through the list.
		host.launch(new Intent(app, MailDetailActivity.class).putExtra("mailInfo", mail));
		host.tap("settingBt");
		assertTrue(host.find("save").isClickable());
	}

	@Test
	public void forwardSendsTheAddressChosenInTheAddressBook() throws Exception {
		openScanMail().tap("m_send_way_img");
		// Choosing forward opens the address book.
		assertEquals(AddressActivity.class, host.top().getClass());
		host.item("address_list", 1);
		done(host.find("doneBt"));
		host.tap("sent_btn");
		assertEquals("Forward", firstRow().getActionName());
		// The server's last row is read by reflection to check the address it received with the
		// forward.
		Field rows = server.getClass().getDeclaredField("rows");
		rows.setAccessible(true);
		List<?> all = (List<?>) rows.get(server);
		Object sent = all.get(all.size() - 1);
		Field address = sent.getClass().getDeclaredField("address");
		address.setAccessible(true);
		assertTrue(((String) address.get(sent)).contains("12 Harbor Road Suite 4 Springfield"));
	}

	@Test
	public void theViewerPagesZoomsAndSendsARescan() throws Exception {
		openScanMail();
		// with the images gone from disk and memory, the viewer asks the server for its pages
		dropImages();
		// The detail had already shown its images before they were dropped, so only the viewer's
		// own requests can bring them back; tapping grid position 1 is expected to open the pager
		// at item 2.
		host.item("mail_gridview", 1);
		ViewPager pager = (ViewPager) host.find("view_pager");
		assertEquals(2, pager.getCurrentItem());
		// pages 1 to 3 are made: the current one and its neighbours
		for (int i = 0; i < 3; i++) {
			assertEquals(400, width(pager.getChildAt(i).findViewById(R.id.image_view)));
		}
		// Dragging 250 pixels to the left from x 300 turns forward by one page.
		host.drag("view_pager", 300, 300, -250, 0);
		assertEquals(3, pager.getCurrentItem());
		ImageView page = (ImageView) pager.findViewWithTag("PICTURE00000000052");
		float fitted = scale(page);
		long t = SystemClock.uptimeMillis();
		// Two down-up pairs at the same point, 100 ms apart, make a double tap, which doubles the
		// fitted scale.
		for (int tap = 0; tap < 2; tap++, t += 100) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertEquals(2 * fitted, scale(page), 0.01f);
		View shown = page;
		// Climbs from the image to the pager's child that holds the whole page with its buttons.
		while (shown.getParent() != pager) {
			shown = (View) shown.getParent();
		}
		shown.findViewById(R.id.m_reScan_img).performClick();
		// Picking Rescan brings up the page's Done button.
		assertTrue(shown.findViewById(R.id.doneBt).isShown());
		done(shown.findViewById(R.id.doneBt));
		host.tap("sent_btn");
		assertEquals("Rescan", firstRow().getActionName());
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Index 0 is Matrix.MSCALE_X.
		return values[0];
	}

	@Test
	public void emailSendsTheCachedFilesOfEnvelopeAndPages() {
		openScanMail().tap("settingBt");
		assertTrue(host.find("save").isClickable());
		host.tap("save").tap("email");
		// The app starts a chooser, which has no component, so Host records it in external instead
		// of starting it.
		Intent chooser = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The envelope and three pages; each stream's path is decoded to check that it holds a
		// real 400-pixel image.
		assertEquals(4, streams.size());
		for (Uri stream : streams) {
			assertEquals(400, BitmapFactory.decodeFile(stream.getPath()).getWidth());
		}
	}

	@Test
	public void aDownloadCutShortIsNotKeptAsTheImage() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/server/keystore.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes any free port; the URL below reads it back with getLocalPort.
		try (ServerSocket cutShort = ssl.getServerSocketFactory().createServerSocket(0)) {
			new Thread(() -> {
				// Closing the socket when this block ends cuts the body off after the bytes
				// written.
				try (Socket client = cutShort.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads the request's header lines up to the blank line that ends them, then
					// answers.
					while (!request.readLine().isEmpty()) {
					}
					// a chunk of 5000 bytes that ends after 5
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1388\r\n12345".getBytes());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			String url = "https://localhost:" + cutShort.getLocalPort() + "/cut.jpg";
			// The folder is created first, so getImageURI has somewhere it could write.
			ImageUtil.getSdcardDir().mkdirs();
			// No URI comes back, and no partial file is left under the MD5 name of the URL.
			assertNull(AsyncImageLoader.getImageURI(url, ImageUtil.getSdcardDir()));
			assertFalse(new File(ImageUtil.getSdcardDir(), MD5.getMD5(url) + ".jpg").exists());
		}
	}

	@Test
	public void saveStaysGreyedWhileAPageIsMissing() {
		openScanMail();
		// Removes one page's cached file after the detail has loaded.
		new File(MailBoxUserUtil.ROOT_FOLDER, "PICTURE00000000052.jpg").delete();
		host.tap("settingBt");
		TextView save = (TextView) host.find("save");
		assertFalse(save.isClickable());
		// Besides not responding, the option is drawn in the app's gray.
		assertEquals(app.getColor(R.color.gray), save.getCurrentTextColor());
	}

	@Test
	public void theCameraRollGetsTheViewersPageAndAConfirmation() throws Exception {
		// Opens the envelope in the viewer, then saves to the camera roll from the viewer's
		// settings.
		openScanMail().tap("m_onePhoto_img").tap("settingBt").tap("save").tap("camera_roll");
		assertTrue(shown("ok_id"));
		Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor rows = app.getContentResolver().query(media, new String[] { "_id" }, null, null, null);
		// Exactly one image in MediaStore: the saved page.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		Uri stored = ContentUris.withAppendedId(media, rows.getLong(0));
		// Read back through the content resolver, the stored image is the full 400-pixel one.
		Bitmap image = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stored));
		assertEquals(400, image.getWidth());
	}

	@Test
	public void oldMailLeavesTheListAndTheDiskAndMailNearItsEndShowsWhen() throws Exception {
		// A cached envelope file for mail that the list should no longer show, created before
		// login so that its removal at login can be seen.
		File old = new File(MailBoxUserUtil.ROOT_FOLDER, "ENVELOPE0000000041.jpg");
		old.getParentFile().mkdirs();
		old.createNewFile();
		login("alice", "alice123");
		// Login removed the file.
		assertFalse(old.exists());
		ListView list = (ListView) host.find("pull_refresh_list");
		for (int i = 1; i < list.getCount(); i++) {
			assertFalse("ENVELOPE0000000041".equals(((MailInfo) list.getItemAtPosition(i)).getEnvelopeId()));
		}
		// mail 5003 is 55 days old
		View row = list.getAdapter().getView(6, null, list);
		// getView with no recycled view builds the row fresh, so its texts can be read even when
		// the row is not on screen.
		assertEquals("Expire: ", ((TextView) row.findViewById(R.id.expried_text)).getText().toString());
		String date = ((TextView) row.findViewById(R.id.expried_date)).getText().toString();
		// 55 days old with 5 days left: the row is expected to expire 60 days after the mail
		// arrived.
		assertEquals(System.currentTimeMillis() + 5 * DAY, time(date), 60000);
	}
}
