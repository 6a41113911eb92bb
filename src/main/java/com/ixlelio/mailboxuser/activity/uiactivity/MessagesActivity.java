/*
 * Routes the user from a notification: an empty or "logout" store_id in "smart_scan_user" (or no
 * application object) opens LoginActivity, otherwise MainActivity, each after writing
 * "from_notification" under its navigation key.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.util.IntentHelperUtil;

public class MessagesActivity extends BaseActivity {

	private MailboxUserApplication mailboxUserApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences shared = this.getSharedPreferences(
				"smart_scan_user", MODE_PRIVATE);
		String storeId = shared.getString("store_id", "");
		mailboxUserApplication = (MailboxUserApplication) getApplication();		
		// An empty store_id means login never stored one; "logout" is treated as signed out.
		if (mailboxUserApplication == null || storeId.equals("") || storeId.equals("logout")) {
			getSharedPreferences("smart_scan_user",
					MODE_PRIVATE).edit()
					.putString("go_to_login_activity", "from_notification")
					.commit();
			startActivity(IntentHelperUtil.getInstance().getIntent(this,
					LoginActivity.class));
		} else {

			getSharedPreferences("smart_scan_user",
					MODE_PRIVATE).edit()
					.putString("go_to_main_activity", "from_notification")
					.commit();
			startActivity(IntentHelperUtil.getInstance().getIntent(this,
					MainActivity.class));
		}
	}
}
