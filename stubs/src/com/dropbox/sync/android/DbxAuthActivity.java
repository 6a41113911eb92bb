package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the cloud storage SDK's sign-in screen, written for this project: it marks the
 * account linked and returns RESULT_OK at once, showing nothing.
 */
public class DbxAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DbxAccountManager.prefs(this).edit().putBoolean("linked", true).commit();
		setResult(RESULT_OK);
		finish();
	}
}
