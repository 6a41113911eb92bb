package com.dropbox.sync.android;

import java.io.File;

/**
 * Stand-in for the cloud storage SDK's file system, written for this project: the account's
 * files live in the app's own storage, under getFilesDir()/dropbox.
 */
public class DbxFileSystem {

	private final File root;

	private DbxFileSystem(File root) {
		this.root = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException {
		if (account == null) {
			throw new DbxException("No linked account");
		}
		return new DbxFileSystem(new File(account.context.getFilesDir(), "dropbox"));
	}

	/**
	 * A new file at path, written by DbxFile.writeFromExistingFile.
	 */
	public DbxFile create(DbxPath path) throws DbxException {
		// There is no check for an existing file here, unlike the SDK's create, which throws then.
		File file = new File(root, path.toString());
		file.getParentFile().mkdirs();
		return new DbxFile(file);
	}
}
