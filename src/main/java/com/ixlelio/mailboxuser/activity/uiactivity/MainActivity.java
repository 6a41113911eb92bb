/*
 * Runs the main mailbox screen, which lists mail under three tabs (inbox, sent and archive) from a
 * local store and keeps that store in step with the server. Network work runs in AsyncTasks that
 * write results into MailBoxService and then post codes to the handler, and the handler's
 * getDataFromDB rebuilds the three cached lists and rebinds the adapter. A poll posted 5 s after
 * onCreate starts a background thread that asks the server whether mail changed; if so it starts a
 * "from_fresh" MailInfoTask, and it re-arms itself until the activity is destroyed. Swipe actions
 * archive or delete a mail, and the settings popup opens help or logs out. State is shared through
 * the "smart_scan_user" preferences (store_id, user_id, current_tab, logo_url, configs, address)
 * and through current_Tab, which picks the list the adapter shows.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.adapter.MailListItemAdapter;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.GeneralResult;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.bean.MailInfoAccount;
import com.ixlelio.mailboxuser.activity.bean.ServiceConfig;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.PullToRefreshSwipeMenuListView;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.SwipeMenu;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.SwipeMenuCreator;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.SwipeMenuItem;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.util.ActivityCollector;
import com.ixlelio.mailboxuser.activity.util.DialogBuilderUtil;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;
import com.ixlelio.mailboxuser.activity.util.ImageUtil;
import com.ixlelio.mailboxuser.activity.util.IntentHelperUtil;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.ProgressDialogUtil;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshSwipeMenuListView.IXListViewListener {

	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Extra key under which GCMReceiver reads the registration id from the ON_REGISTERED
	 * broadcast.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String TAG = "MailBoxUser GCM ";

	private String regId = null;
	/**
	 * The three lists are refilled only by getDataFromDB; tab switches and item clicks read these
	 * cached copies rather than querying the store again.
	 */
	private List<MailInfo> inboxMailInfoList;
	private List<MailInfo> sentMailInfoList;
	private List<MailInfo> completedMailInfoList;
	private PullToRefreshSwipeMenuListView mPullRefreshListView;
	private MailListItemAdapter mailListItemAdapter;
	private IntentFilter mOnRegisteredFilter;
	private GCMReceiver mGCMReceiver;
	private ImageView settingBt;
	private Button inbox_btn;
	private Button sent_btn;
	private Button completed_btn;
	private MailBoxService mailBoxService;
	private View settingPopupView;
	private PopupWindow settingPopupWindow;
	private TextView help_tvw;
	private TextView logout_tvw;
	/**
	 * Holds "inbox_tab", "sent_tab" or "archive_tab". It decides which cached list the adapter
	 * binds and is saved under the "current_tab" preference.
	 */
	private String current_Tab;
	String mStoreId;
	String mUserId;
	/**
	 * Index form of the tab (0 inbox, 1 sent, 2 archive). It starts from the saved preference and
	 * is then set by the tab buttons.
	 */
	private int currentTab;
	private WebImageView logo;
	private int mRightViewWidth;
	String mLogoUrl;
	ServiceConfig mServiceConfig;
	/**
	 * Scroll tracking for onScroll: the index of the first visible row, its last on-screen y, and
	 * the direction last reported.
	 */
	private int mListViewFirstItem = 0;
	private int mScreenY = 0;
	private boolean mIsScrollToUp = false;
	SwipeMenuCreator creator;
	private MailboxUserApplication mailboxUserApplication;
	// 消息处理
	private Handler handler = new Handler() {

		// Runs on the thread that created the handler, which is the activity's main thread. Codes:
		// 1001 ends a server fetch, 1002 a fetch failure, 401 and 402 logout success and failure,
		// and 601 ends a poll refresh.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent after any initial load, pull refresh, archive or delete. It closes the progress
			// dialog, rebuilds the lists from the store and stops the pull-to-refresh indicator.
			case 1001:// from data source
				ProgressDialogUtil.dismissProgressDialog();
				getDataFromDB();
				mPullRefreshListView.stopRefresh();
				break;
			case 1002:
				Toast.makeText(MainActivity.this,
						R.string.getMailInfoList_fail, Toast.LENGTH_LONG);
				break;
			case 401:
				// success
				SharedPreferences.Editor meditor = getSharedPreferences(
						"smart_scan_user", MODE_PRIVATE).edit();
				// The stored store id is overwritten with the literal "logout" before the screen
				// leaves for the login screen.
				meditor.putString("store_id", "logout");
				meditor.commit();
				ProgressDialogUtil.dismissProgressDialog();
				startActivity(IntentHelperUtil.getInstance().getIntent(
						MainActivity.this, LoginActivity.class));
				overridePendingTransition(R.anim.in_from_top,R.anim.out_to_bottom);
				// Finishes every activity tracked by ActivityCollector, so Back cannot return to
				// the logged-out screens.
				ActivityCollector.finishAll();

				break;
			case 402:
				// fail
				ProgressDialogUtil.dismissProgressDialog();
				DialogBuilderUtil.showWarningMessageDialog(MainActivity.this,
						R.string.offline);
				break;
			// Poll refresh path: it only reloads from the store, because the poll shows no
			// progress dialog and no pull indicator.
			case 601:
				getDataFromDB();
				break;
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here. Preferences must be read before getListData uses currentTab.
		// findViews must run before setTabSelection touches the buttons. The receiver must exist
		// before onResume registers it. mailboxUserApplication must be set before any network
		// check.
		setContentView(R.layout.main);
		
		mailboxUserApplication=(MailboxUserApplication) getApplication();
		takePhotoPermission();
		getSharedPreferencesData();
		findViews();
		setActionBarMiddleImage();
		setGcmReceiver();
		initListview();
		getListData();
		// The first server poll fires 5 s after creation; refreshRunnable re-arms it and onDestroy
		// removes it.
		handler.postDelayed(runnable, 5000);
	}

	private void takePhotoPermission() {
		// Asks for storage read and write at runtime. The outcome only produces a toast, and the
		// screen continues either way.
		XXPermissions.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
				.request(new OnPermission() {

					@Override
					public void hasPermission(List<String> granted, boolean isAll) {
						if (!isAll) {
							Toast.makeText(MainActivity.this, "Some permissions are not granted normally. Please grant permissions manually", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void noPermission(List<String> denied, boolean quick) {
						// When quick is true the denial is treated as permanent, as the message
						// says, and the app's permission settings screen is opened.
						if (quick) {
							Toast.makeText(MainActivity.this, "Some permissions were not granted properly and were permanently denied. Please grant permission manually", Toast.LENGTH_SHORT).show();
							XXPermissions.gotoPermissionSettings(MainActivity.this);
						} else {
							Toast.makeText(MainActivity.this, "Failed to get permission", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private void getSharedPreferencesData() {
		// Missing values default to "". current_Tab may therefore be empty on a first run until
		// setTabSelection in getListData replaces it with a real key.
		mStoreId = getSharedPreferences("smart_scan_user", MODE_PRIVATE)
				.getString("store_id", "");
		mUserId = getSharedPreferences("smart_scan_user", MODE_PRIVATE)
				.getString("user_id", "");
		current_Tab = getSharedPreferences("smart_scan_user", MODE_PRIVATE)
				.getString("current_tab", "");
		currentTab = MailBoxUserUtil.getCurrentTab(current_Tab);
	}

	private void findViews() {
		mPullRefreshListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.pull_refresh_list);
		logo = (WebImageView) findViewById(R.id.logo);
		settingBt = (ImageView) findViewById(R.id.settingBt);
		inbox_btn = (Button) findViewById(R.id.inbox_btn);
		sent_btn = (Button) findViewById(R.id.sent_btn);
		completed_btn = (Button) findViewById(R.id.completed_btn);
		settingBt.setOnClickListener(this);
		inbox_btn.setOnClickListener(this);
		sent_btn.setOnClickListener(this);
		completed_btn.setOnClickListener(this);
		// Pull-to-refresh is on and load-more is off, which matches the empty onLoadMore.
		mPullRefreshListView.setPullRefreshEnable(true);
		mPullRefreshListView.setPullLoadEnable(false);
	}

	private void setActionBarMiddleImage() {
		mLogoUrl = getSharedPreferences("smart_scan_user", MODE_PRIVATE)
				.getString("logo_url", "");
		Drawable placeholderDrawable = getResources().getDrawable(
				R.drawable.logo1);
		// logo1 is passed as the placeholder for the image loaded from the stored URL.
		logo.setImageWithURL(this, mLogoUrl, placeholderDrawable);
	}

	private void setGcmReceiver() {
		mGCMReceiver = new GCMReceiver();
		mOnRegisteredFilter = new IntentFilter();
		// Only broadcasts with this action reach GCMReceiver. The filter is registered in onResume
		// and unregistered in onPause.
		mOnRegisteredFilter
				.addAction("com.ixlelio.mailboxuser.activity.activity.ON_REGISTERED");
		if (mailboxUserApplication.isUnSupportPrompt() && !checkPlayServices()) {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initListview() {
		// step 1. create a MenuCreator
		creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem archiveItem = new SwipeMenuItem(
						getApplicationContext());
				archiveItem.setBackground(new ColorDrawable(Color.rgb(0x00, 0xFF,
						0x00)));
				archiveItem.setWidth(MailBoxUserUtil.dip2px(
						getApplicationContext(), 90));
				archiveItem.setTitle("Archive");
				archiveItem.setTitleSize(18);
				archiveItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(archiveItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00,
						0x00)));
				deleteItem.setWidth(MailBoxUserUtil.dip2px(
						getApplicationContext(), 90));
				deleteItem.setTitle("Delete");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);

				SwipeMenuItem cancelItem = new SwipeMenuItem(
						getApplicationContext());
				cancelItem.setBackground(new ColorDrawable(Color.rgb(201, 201,
						206)));
				cancelItem.setWidth(MailBoxUserUtil.dip2px(
						getApplicationContext(), 90));
				cancelItem.setTitle("Cancel");
				cancelItem.setTitleSize(18);
				cancelItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(cancelItem);

			}
		};

		mPullRefreshListView
				.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {

						// index is the button's position in the order the creator added it: 0
						// Archive, 1 Delete, 2 Cancel.
						switch (index) {
						// archive
						case 0:
							MailInfo mailInfo2 = mailListItemAdapter
									.getItem(position);
							String actionName2 = mailInfo2.getActionName();
							// A mail with no action recorded cannot be archived.
							if (actionName2 == null) {
								ProgressDialogUtil.showWarningMessageDialog(
										MainActivity.this,
										R.string.notArchiving);
								return;
							}

							// Archiving is allowed only for Forward, Deposit, Shred, Hold and
							// Trash. ArchiveTask receives the mail's id, not its envelope id.
							if ("Forward".equals(actionName2)
									|| "Deposit".equals(actionName2)
									|| "Shred".equals(actionName2)
									|| "Hold".equals(actionName2)
									|| "Trash".equals(actionName2)) {
								if (mailboxUserApplication
										.hasAvaliableNetWork()) {
									ProgressDialogUtil.showProgressDialog(
											MainActivity.this, R.string.wait);
									new ArchiveTask().execute(mailInfo2
											.getId());
								} else {
									ProgressDialogUtil
											.showWarningMessageDialog(
													MainActivity.this,
													R.string.offline);
								}
							} else {
								ProgressDialogUtil.showWarningMessageDialog(
										MainActivity.this,
										R.string.notArchiving);
							}
							break;
						// delete
						case 1:
							MailInfo mailInfo = mailListItemAdapter
									.getItem(position);
							String actionName = mailInfo.getActionName();
							if (actionName == null) {
								ProgressDialogUtil.showWarningMessageDialog(
										MainActivity.this,
										R.string.notDelete);
								return;
							}

							// Delete accepts the same actions as archive except Trash. A Trash
							// mail gets the notDelete warning.
							if ("Forward".equals(actionName)
									|| "Deposit".equals(actionName)
									|| "Shred".equals(actionName)
									|| "Hold".equals(actionName)) {
								if (mailboxUserApplication
										.hasAvaliableNetWork()) {
									ProgressDialogUtil.showProgressDialog(
											MainActivity.this, R.string.wait);
									// The local row is removed by envelope id before the server
									// request is sent. The Deletedtask reload then reflects the
									// removal whether or not the request succeeds.
									mailBoxService.deletedMailInfo(mailInfo
											.getEnvelopeId());
									new Deletedtask()
											.execute(mailInfo.getEnvelopeId());
								} else {
									ProgressDialogUtil
											.showWarningMessageDialog(
													MainActivity.this,
													R.string.offline);
								}
							} else {
								ProgressDialogUtil.showWarningMessageDialog(
										MainActivity.this,
										R.string.notDelete);
							}
							break;
						case 2:// cancel
							// Cancel only notifies the adapter, and no data changes.
							mailListItemAdapter.notifyDataSetChanged();
							break;
						}
					}

				});

		// set creator
		mPullRefreshListView.setMenuCreator(creator);
		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Direction is found from the first visible child. If the first visible index
				// changes, a larger index means scrolling up. If the index is the same, the row's
				// y on screen is compared.
				if (mPullRefreshListView.getChildCount() > 0) {
					View firstVisibleItemView = mPullRefreshListView
							.getChildAt(0);
					if (firstVisibleItemView != null) {
						int location[] = new int[2];
						firstVisibleItemView.getLocationOnScreen(location);
						boolean newDirection = false;
						if (firstVisibleItem != mListViewFirstItem) {
							// Example: the first visible row goes from 3 to 5, so newDirection is
							// true, and mScreenY is reset to the new row's y so later same-row
							// comparisons start fresh.
							newDirection = firstVisibleItem > mListViewFirstItem ? true
									: false;
							mListViewFirstItem = firstVisibleItem;
							mScreenY = location[1];
						} else {
							// Example: the same row moves from y 200 to y 150. 200 > 150 gives
							// true, meaning content moved up.
							newDirection = mScreenY > location[1] ? true
									: false;
							mScreenY = location[1];
						}
						// The callback fires only when the direction flips, not on every scroll
						// event.
						if (mIsScrollToUp != newDirection) {
							mIsScrollToUp = newDirection;
							onScrollDirectionChanged(mIsScrollToUp);
						}
					}
				}
			}
		});

		mPullRefreshListView.setOnItemClickListener(this);
		mPullRefreshListView.setXListViewListener(this);
	}

	private void onScrollDirectionChanged(boolean isScrollToUp) {
		// Any change of scroll direction, either way, ends a pull refresh in progress.
		mPullRefreshListView.stopRefresh();

	}

	private void getListData() {
		// The store must be assigned here, before any getDataFromDB call, including the one in
		// onResume that runs after onCreate.
		mailBoxService = MailBoxService.getInstance(this);
		// Applies the saved tab. This also sets current_Tab to a valid key and persists it, which
		// getDataFromDB relies on.
		setTabSelection(currentTab);
		// Online: the server list is fetched and the 1001 message reloads from the store
		// afterwards. Offline: the last stored data is shown right away.
		if (mailboxUserApplication.hasAvaliableNetWork()) {

			ProgressDialogUtil.showProgressDialog(this, R.string.wait);
			new MailInfoTask("from_normal").execute();

		} else {
			getDataFromDB();
		}

	}

	// get mail info from db
	private void getDataFromDB() {
		// Each query is scoped by both the store id and the user id read from preferences.
		inboxMailInfoList = mailBoxService.selectInBoxMails(mStoreId, mUserId);
		// Only the inbox and sent lists are passed to deleteImageFileInSdcard, each with its own
		// tag. The archive list is not.
		MailBoxUserUtil.deleteImageFileInSdcard(inboxMailInfoList,"inbox");


		sentMailInfoList = mailBoxService.selectSentMails(mStoreId, mUserId);
		MailBoxUserUtil.deleteImageFileInSdcard(sentMailInfoList,"sent");


		completedMailInfoList = mailBoxService.selectArchiveMails(mStoreId,
				mUserId);
		// The adapter is created on the first call and reused afterwards. current_Tab must hold
		// one of the three keys here, or the adapter stays null on the first call.
		if (mailListItemAdapter == null) {
			if (current_Tab.equals("inbox_tab")) {
				mailListItemAdapter = new MailListItemAdapter(
						getApplicationContext(), inboxMailInfoList,mPullRefreshListView);
			} else if (current_Tab.equals("sent_tab")) {
				mailListItemAdapter = new MailListItemAdapter(
						getApplicationContext(), sentMailInfoList,mPullRefreshListView);
			} else if (current_Tab.equals("archive_tab")) {
				mailListItemAdapter = new MailListItemAdapter(
						getApplicationContext(), completedMailInfoList,mPullRefreshListView);
			}
		} else {
			if (current_Tab.equals("inbox_tab")) {
				mailListItemAdapter.setMailInfoList(inboxMailInfoList);
			} else if (current_Tab.equals("sent_tab")) {
				mailListItemAdapter.setMailInfoList(sentMailInfoList);
			} else if (current_Tab.equals("archive_tab")) {
				mailListItemAdapter.setMailInfoList(completedMailInfoList);
			}
		}
		mailListItemAdapter.setCurrentTab(current_Tab);
		mailListItemAdapter.notifyDataSetChanged();
		// The adapter is re-set on every reload, even when it is the same instance.
		mPullRefreshListView.setAdapter(mailListItemAdapter);
	}

	@Override
	public void onRefresh() {
		// A pull gesture starts a normal fetch without a progress dialog; its 1001 message stops
		// the indicator.
		new MailInfoTask("from_normal").execute();
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onPause() {

		super.onPause();
		// Balances the registration in onResume, so the receiver is active only while the screen
		// is in the foreground.
		unregisterReceiver(mGCMReceiver);
	}

	private void sendIdToServer(String regId) {
		new SendRegistrationIdTask(regId).execute();
	}

	private class GCMReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The received id is forwarded as is, including when the extra is absent and this is
			// null.
			String regId = intent.getStringExtra(PROPERTY_REG_ID);
			sendIdToServer(regId);
		}
	}

	private final class SendRegistrationIdTask extends
			AsyncTask<String, Void, HttpResponse> {
		private String mRegId;

		public SendRegistrationIdTask(String mRegId) {
			this.mRegId = mRegId;
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			// Posts the token body to SAVE_TOKEN. The response is ignored and failures are only
			// printed, so the task always returns null.
			String str = HttpCummunicateUtil.getTokenBody(mRegId);
			try {

				HttpCommunicateClient.getInstance().post(str,
						new URI(HttpCummunicateUtil.SAVE_TOKEN),
						getApplicationContext());

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
	}

	private void refreshMailList(List<MailInfo> list) {
		// Called from onPostExecute on the main thread. It saves the new list in the application,
		// upserts each mail for the current user, and then lets 1001 close the dialog and reload
		// the UI.
		mailboxUserApplication.setMailInfoList(list);
		for (MailInfo mailInfo : list) {
			mailBoxService.instertPMailInfo(mailInfo, mUserId);

		}
		Message msg = handler.obtainMessage(1001);// obtain message
		handler.sendMessage(msg);// let the message be handled by the Handler
	}

	@Override
	protected void onDestroy() {
		// ends the poll started in onCreate
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * instantiate settings
	 * 
	 */
	private void instantiateSetting() {
		// Looks up the help and logout views in the view that openSettingWindow has just inflated,
		// so it must run after that inflate. Both route to onClick.
		help_tvw = (TextView) settingPopupView.findViewById(R.id.help);
		logout_tvw = (TextView) settingPopupView.findViewById(R.id.logout);
		help_tvw.setOnClickListener(this);
		logout_tvw.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard for every click before dispatching on the view id.
		MailBoxUserUtil.disappearKeyBoard(v);
		switch (v.getId()) {
		case R.id.settingBt:
			openSettingWindow(v);
			break;
		case R.id.inbox_btn:
			// A tab switch restyles the buttons and rebinds the adapter from the cached lists,
			// without a database or network call.
			currentTab = 0;
			setTabSelection(currentTab);
			resetMailListData(currentTab);
			break;
		case R.id.sent_btn:
			currentTab = 1;
			setTabSelection(currentTab);
			resetMailListData(currentTab);
			break;
		case R.id.completed_btn:
			currentTab = 2;
			setTabSelection(currentTab);
			resetMailListData(currentTab);
			break;
		// logout
		case R.id.logout:
			// Logout needs the network; the outcome arrives through LoginOutTask as message 401 or
			// 402, or as a server message dialog.
			if (mailboxUserApplication.hasAvaliableNetWork()) {
				ProgressDialogUtil.showProgressDialog(MainActivity.this,
						R.string.wait);
				new LoginOutTask().execute();
			} else {
				ProgressDialogUtil.showWarningMessageDialog(MainActivity.this,
						R.string.offline);
			}
			break;
		// help
		case R.id.help:
			// The popup is dismissed before the help screen opens, so it is not left showing when
			// the user returns.
			settingPopupWindow.dismiss();
			startActivity(IntentHelperUtil.getInstance().getIntent(this,
					HelpActivity.class));
			overridePendingTransition(R.anim.in_from_bottom,R.anim.out_to_top);
			break;
		default:
			break;
		}
	}

	private void resetMailListData(Integer pCurrentTab) {
		// Switches the adapter to the cached list for index 0, 1 or 2 and keeps current_Tab in
		// step with it. Only the tab buttons call it, always with one of those three values.
		List<MailInfo> resetMailList = null;
		switch (pCurrentTab) {
		case 0:
			resetMailList = inboxMailInfoList;
			current_Tab = "inbox_tab";
			break;
		case 1:
			resetMailList = sentMailInfoList;
			current_Tab = "sent_tab";
			break;
		case 2:
			resetMailList = completedMailInfoList;
			current_Tab = "archive_tab";
			break;

		}
		mailListItemAdapter.setMailInfoList(resetMailList);
		mailListItemAdapter.setCurrentTab(current_Tab);
		mailListItemAdapter.notifyDataSetChanged();
	}

	/**
	 * 0 is inbox, 1 is sent, and any other index is archive. The choice is kept in current_Tab and
	 * saved with commit so it is on disk before returning.
	 */
	private void setTabSelection(int index) {
		// Every button is first reset to its unselected red style, so only the chosen tab ends up
		// white and selected.
		clearSelection();
		switch (index) {
		case 0:
			current_Tab = "inbox_tab";
			inbox_btn.setTextColor(getResources().getColor(R.color.white));
			inbox_btn.setBackgroundResource(R.drawable.inbox_button_selected);
			getSharedPreferences("smart_scan_user", MODE_PRIVATE).edit()
					.putString("current_tab", "inbox_tab").commit();
			break;
		case 1:
			current_Tab = "sent_tab";
			sent_btn.setTextColor(getResources().getColor(R.color.white));
			sent_btn.setBackgroundResource(R.drawable.sent_button_selected);
			mPullRefreshListView.setMenuCreator(creator);
			getSharedPreferences("smart_scan_user", MODE_PRIVATE).edit()
					.putString("current_tab", "sent_tab").commit();
			break;
		default:
			current_Tab = "archive_tab";
			completed_btn.setTextColor(getResources().getColor(R.color.white));
			completed_btn
					.setBackgroundResource(R.drawable.completed_button_selected);
			getSharedPreferences("smart_scan_user", MODE_PRIVATE).edit()
					.putString("current_tab", "archive_tab").commit();
			break;

		}

	}

	private void clearSelection() {

		inbox_btn.setTextColor(getResources().getColor(R.color.red));
		inbox_btn.setBackgroundResource(R.drawable.inbox_button_unselected);
		sent_btn.setTextColor(getResources().getColor(R.color.red));
		sent_btn.setBackgroundResource(R.drawable.sent_button_unselected);
		completed_btn.setTextColor(getResources().getColor(R.color.red));
		completed_btn
				.setBackgroundResource(R.drawable.completed_button_unselected);

	}

	private void openSettingWindow(View view) {

		// A fresh popup view is inflated on each open, while the PopupWindow itself is built only
		// on the first call, at the size given by the dimens.
		settingPopupView = getLayoutInflater().inflate(R.layout.setting_popup,
				null);
		if (settingPopupWindow == null) {
			settingPopupWindow = new PopupWindow(settingPopupView,
					(int) getResources().getDimension(
							R.dimen.setting_popup_width),
					(int) getResources().getDimension(
							R.dimen.setting_popup_height));
		}
		// Focusable, outside-touchable and a non-null background together let a tap outside or
		// Back dismiss the popup.
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.setOutsideTouchable(true);
		settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		settingPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// Anchored bottom-left, 10 px from the left edge and the anchor's height plus 30 px up
		// from the bottom.
		settingPopupWindow.showAtLocation(view, Gravity.BOTTOM
				| Gravity.LEFT, 10, view.getHeight() + 30);
		instantiateSetting();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the application-wide mSwipeMainTag flag each time this screen becomes visible.
		MailboxUserApplication.mSwipeMainTag=true;
		// Reloads from the store so changes made on other screens, such as the detail screen, show
		// on return.
		getDataFromDB();
		registerReceiver(mGCMReceiver, mOnRegisteredFilter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int postion,
			long id) {
		MailInfo mailInfo = null;
		// Shifts the clicked position down by one before indexing the current tab's list, so
		// position 1 maps to element 0.
		postion = postion - 1;
		// get detail info
		if (current_Tab.equals("inbox_tab")) {
			mailInfo = inboxMailInfoList.get(postion);
		} else if (current_Tab.equals("sent_tab")) {
			mailInfo = sentMailInfoList.get(postion);
		} else if (current_Tab.equals("archive_tab")) {
			mailInfo = completedMailInfoList.get(postion);
		}
		SharedPreferences.Editor meditor = getSharedPreferences(
				"smart_scan_user", MODE_PRIVATE).edit();
		// Saves the tab so this screen reopens on the same tab.
		meditor.putString("current_tab", current_Tab);
		meditor.commit();

		Intent intent = new Intent();
		intent.setClass(this, MailDetailActivity.class);
		Bundle bundle = new Bundle();
		// The chosen mail goes to MailDetailActivity as a Serializable under the "mailInfo" key.
		bundle.putSerializable("mailInfo", mailInfo);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

	}
    private long lastClickBackTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs two presses within 2 s. Example: lastClickBackTime is 0 and the first press
		// is at t=10000, so 10000 > 2000; a toast shows and 10000 is recorded. A second press at
		// 11500 gives 1500, which is not > 2000, so the login screen opens and all activities
		// finish. Other keys and repeated Back events are reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		 if(System.currentTimeMillis() - lastClickBackTime > 2000){
				Toast.makeText(this, R.string.press_again_logout,Toast.LENGTH_SHORT).show();
				lastClickBackTime=System.currentTimeMillis();
				return true;
			}
		 	startActivity(IntentHelperUtil.getInstance().getIntent(this,LoginActivity.class));
			overridePendingTransition(R.anim.in_from_top,R.anim.out_to_bottom);
			ActivityCollector.finishAll();
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public int getmRightViewWidth() {
		return mRightViewWidth;
	}

	public void setmRightViewWidth(int mRightViewWidth) {
		this.mRightViewWidth = mRightViewWidth;
	}

	private boolean checkPlayServices() {
		return true;
	}

	Runnable runnable = new Runnable() {
		// Runs on the main thread via the handler, so it only starts a new thread that does the
		// network poll off the main thread.
		@Override
		public void run() {
			try {
				// start
				new Thread(refreshRunnable).start();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("timer---exception...");
			}
		}
	};

	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Asks CHECK_REFRESH whether mail changed for this user. Only a parsed flag of
				// exactly "Y" starts a fetch, and a null result or any other flag skips it.
				String body = HttpCummunicateUtil.getCheckRefreshActionRequestBody(mUserId);
				String responseBody = HttpCommunicateClient.getInstance().post(
						body, new URI(HttpCummunicateUtil.CHECK_REFRESH),
						getApplicationContext());
				GeneralResult generalResult = DataParsing.getInstance()
						.parsingXMLData(responseBody);
				if (generalResult != null
						&& "Y".equals(generalResult.getCheckNewBoxFlag())) {
					// The "from_fresh" tag makes onPostExecute upsert the whole list and send 601
					// instead of 1001.
					new MailInfoTask("from_fresh").execute();
				} else {
					System.out.println("timer---do not refresh ...");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Re-arms the poll after the try/catch, so a failed request or parse still schedules
			// the next check in 5 s, while the screen lives.
			if (!isDestroyed()) {
				handler.postDelayed(runnable, 5 * 1000);
			}
		}
	};

	class MailInfoTask extends AsyncTask<Void, Void, List<MailInfo>> {

		/**
		 * "from_normal" is used for the initial load and pull refresh; "from_fresh" is used for
		 * the poll. The tag chooses how results are stored and which handler code follows.
		 */
		private String mTag;

		public MailInfoTask(String tag) {
			mTag = tag;
		}

		@Override
		protected List<MailInfo> doInBackground(Void... arg0) {
			List<MailInfo> mailInfoList=null;
			try {
				// The service config is fetched first. Its four values are saved to preferences
				// under scanConfig, shredConfig, forwardCofig and deppositCofig. Any exception
				// here also skips the mailbox request, and the task returns null.
				String serviceCofigResponse = HttpCommunicateClient.getInstance()
						.post(null, new URI(HttpCummunicateUtil.SERVICECOFIG_REQUEST_URL),
							getApplicationContext());
				mServiceConfig = DataParsing.getInstance().parsingServiceCofig(
						serviceCofigResponse);
				SharedPreferences.Editor meditor = getSharedPreferences("smart_scan_user",MODE_PRIVATE).edit();
				meditor.putString("scanConfig", mServiceConfig.getScanConfig());
				meditor.commit();
				SharedPreferences.Editor meditor2 = getSharedPreferences("smart_scan_user",MODE_PRIVATE).edit();
				meditor2.putString("shredConfig", mServiceConfig.getShredConfig());
				meditor2.commit();
				SharedPreferences.Editor meditor3 = getSharedPreferences("smart_scan_user",MODE_PRIVATE).edit();
				meditor3.putString("forwardCofig", mServiceConfig.getForwardCofig());
				meditor3.commit();
				SharedPreferences.Editor meditor4 = getSharedPreferences("smart_scan_user",MODE_PRIVATE).edit();
				meditor4.putString("deppositCofig", mServiceConfig.getDeppositCofig());
				meditor4.commit();
				String responseBody = HttpCommunicateClient.getInstance()
						.post(null, new URI(HttpCummunicateUtil.MailBoxList_QUEST_URL),
							getApplicationContext());
				// The mailbox list is parsed for the current user id. When an account is parsed,
				// its user address is saved to the store and its formatted address under
				// "user_address".
				MailInfoAccount mailInfoAccount = DataParsing.getInstance()
						.parsingMailBoxList(responseBody, mUserId);
				if(mailInfoAccount!=null){
					mailInfoList = mailInfoAccount.getMailInfoList();
					mailBoxService.insterPUserAccount(mailInfoAccount.getUserAddress());
					SharedPreferences.Editor addressEditor = getSharedPreferences("smart_scan_user",
							MODE_PRIVATE).edit();
					addressEditor.putString("user_address", MailBoxUserUtil.getAddress(
							mailInfoAccount.getUserAddress()));
					addressEditor.commit();
				}
				if(mailInfoList!=null){
					mailboxUserApplication.setMailInfoList(mailInfoList);				
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
			// null means the request or parse failed, or no account was parsed. onPostExecute
			// treats both alike.
			return mailInfoList;
		}

		@Override
		protected void onPostExecute(List<MailInfo> result) {
			super.onPostExecute(result);
			// With no list, 1001 still closes the dialog and shows what the store already holds.
			if (result == null) {
				Message msg = handler.obtainMessage(1001);// obtain message
				handler.sendMessage(msg);// let the message be handled by the
				// Handler
			} else {
				if (mTag.equals("from_normal")) {
					for (MailInfo mailInfo : result) {
						// A normal fetch inserts mails one by one, while a poll fetch hands the
						// whole list to instertOrUpdatePMailInfoTB.
						mailBoxService.instertPMailInfo(mailInfo, mUserId);

					}
					Message msg = handler.obtainMessage(1001);// obtain message
					handler.sendMessage(msg);// let the message be handled by
					// the Handler
				} else if (mTag.equals("from_fresh")) {

					mailBoxService.instertOrUpdatePMailInfoTB(result, mUserId);
					handler.sendEmptyMessage(601);

				}

			}

		}

	}

	class LoginOutTask extends AsyncTask<Void, Void, GeneralResult> {

		@Override
		protected GeneralResult doInBackground(Void... arg0) {
			// Builds the logout body with "M". Any request or parse exception leaves the result
			// null, which onPostExecute maps to message 402.
			String str = HttpCummunicateUtil.getlogoutRequestBody("M");
			String responseBody = null;
			GeneralResult generalResult = null;
			try {
				responseBody = HttpCommunicateClient.getInstance().post(str,
						new URI(HttpCummunicateUtil.LOGIN_OUT_REQUEST_URL),
						getApplicationContext());
				generalResult = DataParsing.getInstance().parsingXMLData(
						responseBody);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return generalResult;
		}

		@Override
		protected void onPostExecute(GeneralResult result) {
			super.onPostExecute(result);
			// Only status "success" deletes the stored images and logs out. Any other status shows
			// the server's message. A null result, meaning the request or parse failed, shows the
			// offline warning.
			if (result != null) {
				String status = result.getStatus();
				if ("success".equals(status)) {
					ImageUtil.deleteFile();
					Message msg = handler.obtainMessage(401);// obtain message
					handler.sendMessage(msg);// let the message be handled by
												// the Handler
				} else {
					ProgressDialogUtil.dismissProgressDialog();
					DialogBuilderUtil.showWarningMessageDialog(MainActivity.this,
							result.getMessage());
				}
			} else {
				Message msg = handler.obtainMessage(402);// obtain message
				handler.sendMessage(msg);// let the message be handled by the
											// Handler
			}

		}

	}

	class ArchiveTask extends AsyncTask<String, Void, List<MailInfo>> {

		@Override
		protected List<MailInfo> doInBackground(String... params) {
			// The archive action posts getReadActionRequestBody with the mail id to
			// READ_REQUEST_URL. That response is ignored, and success depends only on the mailbox
			// list fetched afterwards.
			String str = HttpCummunicateUtil.getReadActionRequestBody(params[0]);
			String responseBody = null;
			List<MailInfo> mailList = null;
			MailInfoAccount mailInfoAccount=null;
			try {
				responseBody = HttpCommunicateClient.getInstance().post(
						str, new URI(HttpCummunicateUtil.READ_REQUEST_URL),
						getApplicationContext());
				String responseBody2 = HttpCommunicateClient.getInstance()
						.post(null, new URI(HttpCummunicateUtil.MailBoxList_QUEST_URL),
								getApplicationContext());
				// The refetched list is parsed with mStoreId as its id argument.
				mailInfoAccount = DataParsing.getInstance()
						.parsingMailBoxList(responseBody2, mStoreId);
				if (mailInfoAccount != null) {
					mailList = mailInfoAccount.getMailInfoList();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return mailList;
		}

		@Override
		protected void onPostExecute(List<MailInfo> result) {
			super.onPostExecute(result);
			// A new list goes through refreshMailList, which stores it and reloads the UI. With no
			// list, the dialog is closed and a retry toast shows, and the store is left unchanged.
			if (result != null) {
				refreshMailList(result);
			} else {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(MainActivity.this, "Archive fail,Please try again",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class Deletedtask extends AsyncTask<String, Void, List<MailInfo>> {

		@Override
		protected List<MailInfo> doInBackground(String... params) {
			// Posts the delete body with the envelope id to DELETED_MAIL_URL and ignores the
			// response, then refetches the mailbox list the same way ArchiveTask does.
			String str = HttpCummunicateUtil.getDeletedRequestBody(params[0]);
			List<MailInfo> mailList = null;
			MailInfoAccount mailInfoAccount=null;
			try {
				HttpCommunicateClient.getInstance().post(str,
						new URI(HttpCummunicateUtil.DELETED_MAIL_URL),
						getApplicationContext());
				String responseBody2 = HttpCommunicateClient.getInstance()
						.post(null, new URI(HttpCummunicateUtil.MailBoxList_QUEST_URL),
								getApplicationContext());
				mailInfoAccount = DataParsing.getInstance()
						.parsingMailBoxList(responseBody2, mStoreId);
				if (mailInfoAccount != null) {
					mailList = mailInfoAccount.getMailInfoList();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return mailList;
		}

		@Override
		protected void onPostExecute(List<MailInfo> result) {
			super.onPostExecute(result);
			if (result != null) {
				refreshMailList(result);
			} else {
				// no list from the server: close the dialog and reload from db
				handler.obtainMessage(1001).sendToTarget();
			}

		}

	}

}
