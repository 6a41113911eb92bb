package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the cloud storage SDK's account manager, written for this project: linking needs
 * no network (DbxAuthActivity just marks the account linked) and the key and secret are ignored.
 */
public class DbxAccountManager {

	private final Context context;

	private DbxAccountManager(Context context) {
		this.context = context;
	}

	public static DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
		// A new manager on each call here, while the SDK's getInstance returns one shared
		// instance.
		return new DbxAccountManager(appContext.getApplicationContext());
	}

	public boolean hasLinkedAccount() {
		return prefs(context).getBoolean("linked", false);
	}

	/**
	 * Starts the link screen; the caller gets onActivityResult with requestCode when it is done.
	 */
	public void startLink(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
	}

	/**
	 * The linked account, or null when none is.
	 */
	public DbxAccount getLinkedAccount() {
		return hasLinkedAccount() ? new DbxAccount(context) : null;
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("dbx_stand_in", Context.MODE_PRIVATE);
	}
}
