/*
 * Holds the process-wide application object and starts background work. onCreate publishes the
 * instance through getInstance, then rebinds WorkManager when one already exists in the process,
 * then schedules MyWorker every 15 minutes under the unique name "MyWorker".
 * getWorkManagerConfiguration supplies default settings both for the on-demand WorkManager start
 * and for the rebound instance. The handler and mail list are only stored here, and the network
 * check delegates to MailBoxUserUtil.
 */
package com.ixlelio.mailboxuser.activity.application;

import android.app.Application;
import android.os.Handler;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.uiactivity.MyWorker;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's Application: a static handle on itself, the network check, and the handler and mail
 * list that the screens hand on to each other. It also schedules MyWorker, and gives WorkManager its
 * configuration when it first starts (on demand, as no startup provider is declared).
 */
public class MailboxUserApplication extends Application implements Configuration.Provider {

	/**
	 * Set in onCreate and null until the Application has been created, so getInstance must not be
	 * relied on before then.
	 */
	private static MailboxUserApplication instance;
	/**
	 * Set to true by the screens that hold a swipe-menu list while they are in front.
	 */
	public static boolean mSwipeMainTag = false;
	private Handler mHandler;
	private List<MailInfo> mailInfoList;

	public static MailboxUserApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// WorkManager keeps one instance per process, bound to the first Application; a later one
		// (Robolectric makes one per test) gets its own instead.
		if (WorkManagerImpl.getInstance() != null) {
			Configuration configuration = getWorkManagerConfiguration();
			// The new impl uses this Application and a task executor built from the same
			// configuration. setDelegate makes WorkManager.getInstance return it for the enqueue
			// below.
			WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
					new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
		}
		// KEEP: scheduled once, later starts leave the existing job alone.
		WorkManager.getInstance(this).enqueueUniquePeriodicWork("MyWorker", ExistingPeriodicWorkPolicy.KEEP,
				new PeriodicWorkRequest.Builder(MyWorker.class, 15, TimeUnit.MINUTES).build());
	}

	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	public boolean hasAvaliableNetWork() {
		// Passes this Application as the context, so the check works without any screen being
		// open.
		return MailBoxUserUtil.hasAvaliableNetWork(this);
	}

	/**
	 * Whether a missing push service should be reported.
	 */
	public boolean isUnSupportPrompt() {
		// Always true.
		return true;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setMailInfoList(List<MailInfo> mailInfoList) {
		this.mailInfoList = mailInfoList;
	}
}
