package com.madx.updatechecker.lib;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the app-store update check, written for this project: it never finds a newer
 * version, so start() shows nothing.
 */
public class UpdateRunnable {

	public UpdateRunnable(Activity activity, Handler handler) {
	}

	public void start() {
	}
}
