package com.ixlelio.mailboxuser.activity.application;

import android.app.Application;
import android.os.Handler;

import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;

import java.util.List;

/**
 * The app's Application: a static handle on itself, the network check, and the handler and mail
 * list that the screens hand on to each other.
 */
public class MailboxUserApplication extends Application {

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
	}

	public boolean hasAvaliableNetWork() {
		return MailBoxUserUtil.hasAvaliableNetWork(this);
	}

	/**
	 * Whether a missing push service should be reported.
	 */
	public boolean isUnSupportPrompt() {
		return true;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setMailInfoList(List<MailInfo> mailInfoList) {
		this.mailInfoList = mailInfoList;
	}
}
