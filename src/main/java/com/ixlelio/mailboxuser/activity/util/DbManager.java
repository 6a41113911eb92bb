/*
 * Wraps the Dropbox Sync account manager. getInstance builds a new DbManager on every call, with
 * the manager created from the application keys. syncFiles writes each local file to the linked
 * account's root under its file name, and stops at the first null path or failing write.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.app.Activity;
import android.content.Context;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.IOException;

/**
 * The Dropbox side of "save photos": the account manager the screens link with, and the upload of
 * local image files to the root of the linked account.
 */
public class DbManager {
	// Placeholders: the stand-in SDK ignores them.
	private static final String APP_KEY = "APP_KEY";
	private static final String APP_SECRET = "APP_SECRET";

	private DbxAccountManager mDbxAcctMgr;

	private DbManager(Context context) {
		mDbxAcctMgr = DbxAccountManager.getInstance(context, APP_KEY, APP_SECRET);
	}

	/**
	 * A new manager on the application context. The activity is not kept: the link flow started
	 * from it comes back through its own onActivityResult.
	 */
	public static DbManager getInstance(Activity activity, Context context) {
		return new DbManager(context);
	}

	public DbxAccountManager getmDbxAcctMgr() {
		return mDbxAcctMgr;
	}

	/**
	 * Uploads each file under its own name; true only when every one was written.
	 */
	public boolean syncFiles(String[] paths) {
		try {
			// The file system is opened once for the whole batch.
			DbxFileSystem fileSystem = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			for (String path : paths) {
				if (path == null) {
					// A null path ends the batch with false, although files written before it stay
					// uploaded.
					return false;
				}
				File file = new File(path);
				// Uses the root path plus the bare file name, so two local paths with the same
				// name target the same remote name.
				DbxFile dbxFile = fileSystem.create(new DbxPath("/" + file.getName()));
				try {
					dbxFile.writeFromExistingFile(file, false);
				} finally {
					// Closed even when the write throws.
					dbxFile.close();
				}
			}
			return true;
		} catch (DbxException e) {
			// Either failure ends the batch with false and leaves earlier uploads in place.
			return false;
		} catch (IOException e) {
			return false;
		}
	}
}
