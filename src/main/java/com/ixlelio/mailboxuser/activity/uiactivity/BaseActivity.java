/*
 * Base for screens: registers each one in ActivityCollector after super.onCreate and removes it
 * after super.onDestroy. The list therefore holds those screens that are created and not yet
 * destroyed.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.app.Activity;
import android.os.Bundle;

import com.ixlelio.mailboxuser.activity.util.ActivityCollector;

/**
 * Every screen enters ActivityCollector when created and leaves it when destroyed, so that
 * logout and back-twice can close them all.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
