/*
 * Static list maintained by BaseActivity's add and remove calls. finishAll walks a copy so that
 * removals made during the walk cannot disturb the loop.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens now open, in the order they were created.
 */
public class ActivityCollector {

	/**
	 * Holds strong references until each screen's onDestroy removes it, and a screen added twice
	 * needs two removes.
	 */
	public static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every open screen that is not finishing already.
	 */
	public static void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
