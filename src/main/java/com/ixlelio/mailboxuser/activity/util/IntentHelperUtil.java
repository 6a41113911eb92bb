/*
 * Lazily creates one shared helper that builds Intents for starting activities. getIntent hands
 * back the same Intent object on every call and only retargets its class, so extras or flags that
 * earlier callers set on it stay on it. The other two methods build a fresh Intent each time, one
 * of them with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.content.Context;
import android.content.Intent;

public class IntentHelperUtil {
	private Intent intent;
	private static IntentHelperUtil intentHelper;

	private IntentHelperUtil() {
		intent = new Intent();
	}

	public static IntentHelperUtil getInstance() {
		if (intentHelper == null) {
			intentHelper = new IntentHelperUtil();
		}
		return intentHelper;
	}

	public Intent getIntent(Context packageContext, Class<?> cls) {
		intent.setClass(packageContext, cls);
		return intent;
	}

	public Intent getIntentClearPreActivity(Context packageContext,
			Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(packageContext, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public Intent getNewIntent(Context packageContext,
			Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(packageContext, cls);
		return intent;
	}
}
