/*
 * Checks the storage permission flow, saving to Dropbox, and MyWorker under androidx.work.
 * host.external records intents aimed outside the app, such as the permission request and the
 * settings screen. The Dropbox tests count the files written under the app's files directory. The
 * worker test polls WorkManager until the work finishes.
 */
package com.ixlelio.mailboxuser.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixlelio.mailboxuser.activity.uiactivity.MyWorker;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J18 storage permission, J10 Dropbox save, J17 MyWorker: through the stand-ins that replace
 * the libraries, and androidx.work itself.
 */
public class StandInsTest extends AppTestBase {

	/**
	 * Application context used for the package manager, files directory, connectivity and
	 * WorkManager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Answers the permission request the list screen made at its start. */
	private void answerPermissions(boolean askAgain) {
		// Takes the one permission request the list screen made, so later checks see an empty
		// external list.
		Intent request = host.external.remove(0);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		String[] both = { WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE };
		for (String permission : both) {
			// The rationale flag sets how a denial is read: true gives a plain failure toast,
			// false a permanent denial that opens the settings.
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
					askAgain);
		}
		// A result of -1 for both names means both permissions were denied.
		shadowOf(host.top()).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", both)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { -1, -1 }));
		// Runs the main-looper work the result posted.
		host.settle();
	}

	@Test
	public void grantedStoragePermissionAsksNothing() {
		// Granting both permissions before login means no request is sent and no toast shows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE,
				READ_EXTERNAL_STORAGE);
		login("alice", "alice123");
		assertTrue(host.external.isEmpty());
		assertEquals(null, host.newToast());
	}

	@Test
	public void deniedStoragePermissionSaysSo() {
		login("alice", "alice123");
		answerPermissions(true);
		assertEquals("Failed to get permission", host.newToast());
		assertTrue(host.external.isEmpty());
	}

	@Test
	public void permanentlyDeniedStoragePermissionOpensTheSettings() {
		login("alice", "alice123");
		answerPermissions(false);
		assertTrue(host.newToast().contains("permanently denied"));
		Intent settings = host.external.get(0);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent points at this app's package URI.
		assertEquals("package:com.ixlelio.mailboxuser.activity", settings.getDataString());
	}

	private File[] saveToDropbox() {
		host.tap("settingBt").tap("save").tap("dropbox");
		// listFiles returns null when the folder does not exist, which is counted as zero files.
		File[] saved = new File(app.getFilesDir(), "dropbox").listFiles();
		return saved == null ? new File[0] : saved;
	}

	@Test
	public void dropboxSavesTheDetailsImagesAndTheViewersPage() {
		login("alice", "alice123").item("pull_refresh_list", 4);
		// Saving from the detail of list row 4 writes 4 files.
		assertEquals(4, saveToDropbox().length);
		assertEquals("save successfully !", host.newToast());
		// Tapping the photo opens the viewer, and saving from there also succeeds.
		host.tap("m_onePhoto_img");
		saveToDropbox();
		assertEquals("save successfully !", host.newToast());
	}

	@Test
	public void dropboxSaveOfflineSaysTheNetworkIsBad() {
		login("alice", "alice123").item("pull_refresh_list", 4);
		// With no active network, nothing is written and the network toast shows.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(0, saveToDropbox().length);
		assertEquals("The network is bad !", host.newToast());
	}

	@Test
	public void myWorkerRunsUnderWorkManagerAndSucceeds() throws Exception {
		WorkManager workManager = WorkManager.getInstance(app);
		OneTimeWorkRequest request = OneTimeWorkRequest.from(MyWorker.class);
		workManager.enqueue(request);
		WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
		// Polls at most 200 times, 50 ms apart (about 10 s), idling the main looper each time
		// because WorkManager posts work there.
		for (int i = 0; i < 200 && !info.getState().isFinished(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			info = workManager.getWorkInfoById(request.getId()).get();
		}
		assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
	}
}
