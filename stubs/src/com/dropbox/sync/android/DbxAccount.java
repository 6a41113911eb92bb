package com.dropbox.sync.android;

import android.content.Context;

/**
 * Stand-in for the cloud storage SDK's linked account, written for this project.
 */
public class DbxAccount {

	final Context context;

	DbxAccount(Context context) {
		this.context = context;
	}
}
