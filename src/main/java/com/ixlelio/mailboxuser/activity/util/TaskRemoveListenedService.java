/*
 * A service that runs only when started; its onTaskRemoved, called when the app's task is removed,
 * starts LogoutService and then stops this service.
 */
package com.ixlelio.mailboxuser.activity.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the login screen; when the user swipes the app away it starts LogoutService,
 * which sends the logout.
 */
public class TaskRemoveListenedService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can't be bound, only started.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		startService(new Intent(this, LogoutService.class));
		stopSelf();
	}
}
