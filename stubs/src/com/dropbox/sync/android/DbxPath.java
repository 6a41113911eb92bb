package com.dropbox.sync.android;

/**
 * Stand-in for the cloud storage SDK's path, written for this project: a path from the
 * account's root, such as "/photo.jpg".
 */
public class DbxPath {

	private final String path;

	public DbxPath(String path) {
		// Any string is accepted here, while the SDK rejects invalid paths.
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}
