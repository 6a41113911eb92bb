package com.dropbox.sync.android;

/**
 * Stand-in for the cloud storage SDK's checked error, written for this project.
 */
public class DbxException extends Exception {

	public DbxException(String message) {
		super(message);
	}
}
