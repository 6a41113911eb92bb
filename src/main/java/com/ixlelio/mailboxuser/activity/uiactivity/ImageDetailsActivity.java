/*
 * Shows one mail's scanned envelope and pictures in a pager and lets the user act on the visible
 * image. onCreate reads the MailInfo and start index from the Intent and builds an adapter whose
 * list is the first envelope path followed by every picture path; onPageSelected keeps
 * currentPosition in step with the visible page. From a page the user can open a settings popup
 * whose save entry offers email, Dropbox or gallery export of the current image, or tap done,
 * which posts the chosen action on a worker thread and reports back through handlerMg. The
 * "smart_scan_user" preferences carry the store id, user id, logo url and tab state used here.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.GeneralResult;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.bean.MailInfoAccount;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.util.AsyncImageLoader;
import com.ixlelio.mailboxuser.activity.util.DbManager;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;
import com.ixlelio.mailboxuser.activity.util.ImageUtil;
import com.ixlelio.mailboxuser.activity.util.IntentHelperUtil;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader.NetImageCallBack;
import com.ixlelio.mailboxuser.activity.util.ProgressDialogUtil;
import com.ixlelio.mailboxuser.activity.view.ViewPagerFixed;
import com.ixlelio.mailboxuser.activity.view.ZoomImageView;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;
import com.dropbox.sync.android.DbxAccountManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the pager's page-change listener and as the click listener for the settings popup
 * entries; onClick dispatches on the clicked view's id.
 */
public class ImageDetailsActivity extends BaseActivity implements OnPageChangeListener,
		OnClickListener
{
	private ViewPagerFixed viewPager;
	private MailInfo mailInfo;
	private ImageViewPagerAdapter imagePagerAdapter;
	/**
	 * Index into imagePagerAdapter.photoesList of the visible page; the settings and save popups
	 * read it to pick which image to act on.
	 */
	private int currentPosition = 0;
	private TextView save_tvw, help_tvw, logout_tvw;
	private View save_lineView;
	private View settingPopupView;
	private PopupWindow settingPopupWindow;

	/*** Save photo to email / dropbox / camera roll ***/
	private View savePhotoPopupView;
	private PopupWindow savePhotoPopupWindow;
	private PopupWindow confirmCameraRollPopupWindow;
	private TextView email, dropbox, camera_roll;
	private Button cancelBt;
	/**
	 * Path of the image picked in the save popup, kept so the Dropbox sync can still find it after
	 * the link flow returns through onActivityResult.
	 */
	private String currentImageUrl;
	private MailboxUserApplication mailboxUserApplication;
	/**
	 * Set only when the Dropbox entry is tapped, just before linkToDropbox reads it.
	 */
	private DbxAccountManager mDbxAcctMgr;
	/**
	 * Assigned in the Dropbox branch of the save popup; SynPhotos.onPostExecute relies on it
	 * having been set there first.
	 */
	private DbManager dbManager;

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/*** MailInfo Module ***/
	private MailBoxService mailBoxService;
	/**
	 * Store id and user id from the preferences, loaded in onCreate; each is an empty string when
	 * the key is absent.
	 */
	String mStoreId;
	String mUserId;
	/**
	 * Action name sent with the done request; the rescan image sets it to "Rescan", and until then
	 * it stays null.
	 */
	private String current_Action;
	/** Handler for the result of the done action (301 success, 302 failure) */
	private Handler handlerMg = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The progress dialog shown by actionDoneHandle is dismissed for every message,
			// including codes the switch ignores.
			ProgressDialogUtil.dismissProgressDialog();
			switch (msg.what)
			{
				case 301:
					// commit() writes synchronously, so the flag is stored before MainActivity is
					// started.
					getSharedPreferences("smart_scan_user", Context.MODE_PRIVATE)
							.edit()
							.putString("go_to_main_activity",
									"from_image_detail_activity").commit();
					startActivity(IntentHelperUtil.getInstance().getIntent(
							ImageDetailsActivity.this, MainActivity.class));
					break;
				case 302:
					Toast.makeText(ImageDetailsActivity.this, "Send fail ", Toast.LENGTH_LONG)
							.show();
					break;

				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_details);
		mailBoxService = MailBoxService.getInstance(this);

		// A missing extra gives 0, the first page, which is the envelope.
		int position = getIntent().getIntExtra("extra_image_id", 0);
		mailInfo = (MailInfo) getIntent().getSerializableExtra("mailInfo");
		mailboxUserApplication = (MailboxUserApplication) getApplication();

		viewPager = (ViewPagerFixed) findViewById(R.id.view_pager);
		// A null mailInfo gives an adapter with no pages.
		imagePagerAdapter = new ImageViewPagerAdapter(this, R.layout.image_view_detail, mailInfo);
		viewPager.setAdapter(imagePagerAdapter);
		currentPosition = position;
		// currentPosition is set by hand because setCurrentItem here runs before the listener is
		// attached, so onPageSelected would not report this first position.
		viewPager.setCurrentItem(position);
		viewPager.setOnPageChangeListener(this);
		viewPager.setEnabled(false);

		getSharedPreferencesData();
	}

	/**
	 * Read store id and user id from the shared preferences.
	 */
	private void getSharedPreferencesData()
	{
		// Reading both ids here means the done request thread later uses fixed values rather than
		// re-reading preferences.
		SharedPreferences sp = getSharedPreferences("smart_scan_user",
				Context.MODE_PRIVATE);
		mStoreId = sp.getString("store_id", "");
		mUserId = sp.getString("user_id", "");
	}

	/**
	 * This class use for view pager
	 */
	private class ImageViewPagerAdapter extends PagerAdapter
	{
		/**
		 * Builds one page per image path, each with its own back, done, settings and rescan
		 * controls wired to the activity.
		 */
		private Context context;
		private int resource;
		private List<String> photoesList;
		private MailInfo mailInfo;

		public ImageViewPagerAdapter(Context context, int resource, MailInfo mailInfo)
		{
			this.context = context;
			this.resource = resource;
			this.mailInfo = mailInfo;
			if (mailInfo != null)
			{
				List<String> listPhotoes = new ArrayList<String>();
				// Only the first envelope path joins the list, so getEnvelopPathList must hold at
				// least one entry. Example: envelope e1 and pictures p1, p2 give [e1, p1, p2] and
				// three pages.
				listPhotoes.add(mailInfo.getEnvelopPathList().get(0));
				listPhotoes.addAll(mailInfo.getPicturePathList());
				this.photoesList = listPhotoes;
			}
			else
			{
				this.photoesList = null;
			}
		}

		@Override
		public int getCount()
		{
			// With a null list the pager reports zero pages, so instantiateItem is never asked for
			// one.
			return photoesList != null ? photoesList.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent; the view is attached to the pager below once it is fully
			// set up.
			View itemView = inflater.inflate(resource, null);

			// show logo
			WebImageView logoImage = (WebImageView) itemView.findViewById(R.id.logo);
			// Shown while the logo from the stored url is fetched.
			Drawable loadingImg = context.getResources().getDrawable(R.drawable.logo1);
			String logoUrl = getSharedPreferences("smart_scan_user",
					Context.MODE_PRIVATE).getString("logo_url", "");

			logoImage.setImageWithURL(context, logoUrl, loadingImg);

			Button backBt = (Button) itemView.findViewById(R.id.backBt);
			backBt.setVisibility(View.VISIBLE);
			backBt.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ImageDetailsActivity.this.finish();
				}
			});

			// show full image

			ZoomImageView imageView = (ZoomImageView) itemView.findViewById(R.id.image_view);

			// The name runs from after the last "/" up to the last "." (excluded). For
			// example, "a/b/scan1.jpg" gives "scan1". The path must contain a "/" and a later
			// ".", or substring throws.
			String pictureName = photoesList.get(position).substring(
					photoesList.get(position).lastIndexOf("/") + 1,
					photoesList.get(position).lastIndexOf("."));

			// The tag lets the loader's callback find this view again later; if the page was
			// destroyed by then, findViewWithTag returns null and the bitmap is dropped.
			imageView.setTag(pictureName);
			// The type depends on the list size, not the position: an envelope-only list gives
			// "envelope", while any list with pictures labels every page "picture", the envelope
			// page included. Example: size 3 gives "picture" for position 0.
			String pictureType = null;
			if (photoesList.size() == 1)
			{
				pictureType = "envelope";
			}
			else if (photoesList.size() > 1)
			{
				pictureType = "picture";
			}

			// use NetImageLoader to show upload photos
			Bitmap bitmap = NetImageLoader.getInstance().loadImage(getApplicationContext(),
					mailInfo, pictureName, mailInfo.getUserId(), pictureType,
					new NetImageCallBack()
					{
						@Override
						public void onImageLoader(Bitmap bitmap, String tag)
						{
							ZoomImageView tagImageView = (ZoomImageView) viewPager
									.findViewWithTag(tag);
							if (bitmap != null && tagImageView != null)
							{
								tagImageView.setImageBitmap(bitmap);
							}
						}
					});

			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
			else
			{
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.empty_photo));
			}

			// Button for done action.
			final TextView doneBt = (TextView) itemView.findViewById(R.id.doneBt);
			doneBt.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					actionDoneHandle();
				}
			});

			// setting button
			ImageView settingBt = (ImageView) itemView.findViewById(R.id.settingBt);
			settingBt.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openSettingWindow(v);
				}
			});

			// ReScan part
			LinearLayout reScanLayout = (LinearLayout) itemView.findViewById(R.id.reScan_part);
			// The rescan part shows only when the current tab is "inbox_tab" and the mail's action
			// is "Rescan" or "Scan"; both matching branches have the same effect.
			String currentTab = getSharedPreferences("smart_scan_user",
					Context.MODE_PRIVATE).getString("current_tab", "");
			if ("Rescan".equals(mailInfo.getActionName())
					&& currentTab != null
					&& currentTab.equals("inbox_tab"))
			{
				reScanLayout.setVisibility(View.VISIBLE);
			}
			else if ("Scan".equals(mailInfo.getActionName())
					&& currentTab != null
					&& currentTab.equals("inbox_tab"))
			{
				reScanLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				reScanLayout.setVisibility(View.GONE);
			}

			final ImageView rescanImg = (ImageView) itemView.findViewById(R.id.m_reScan_img);

			rescanImg.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Set on every tap, including a tap that deselects the image, so once tapped
					// the done request carries "Rescan".
					current_Action = "Rescan";
					// Selecting the rescan image reveals the done button; deselecting hides it
					// again.
					radioCheckedStyle(rescanImg, doneBt);
				}
			});

			// The returned object is the page view itself, which is why isViewFromObject compares
			// by identity.
			viewGroup.addView(itemView);
			return itemView;
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes the same view instantiateItem added, so pages outside the pager's kept range
			// are freed.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

	}

	/**
	 * Show popup window for setting.
	 * 
	 * @param view
	 */
	private void openSettingWindow(View view)
	{
		// A new popup and view are built on each call, so its controls are wired afresh by
		// instantiateSetting.
		settingPopupView = getLayoutInflater().inflate(R.layout.setting_popup, null);
		settingPopupWindow = new PopupWindow(settingPopupView,
				(int) getResources().getDimension(R.dimen.setting_popup_width),
				(int) getResources().getDimension(R.dimen.setting_popup_height2));
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches to dismiss it.
		settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		settingPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		settingPopupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 10,
				view.getHeight() + 30);

		// Must run after settingPopupView is inflated above, since it looks up its children.
		instantiateSetting();
	}

	/**
	 * Instantiate component in setting popup.
	 */
	private void instantiateSetting()
	{
		save_tvw = (TextView) settingPopupView.findViewById(R.id.save);
		save_lineView = settingPopupView.findViewById(R.id.save_line);
		help_tvw = (TextView) settingPopupView.findViewById(R.id.help);
		logout_tvw = (TextView) settingPopupView.findViewById(R.id.logout);
		// Save Function
		save_tvw.setVisibility(View.VISIBLE);
		// The save entry is enabled only when the image already exists under ROOT_FOLDER. The file
		// name keeps its extension: "a/b/scan1.jpg" checks ROOT_FOLDER + "scan1.jpg".
		String imageUrl = imagePagerAdapter.photoesList.get(currentPosition);
		String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());
		File file = new File(MailBoxUserUtil.ROOT_FOLDER + fileName);
		if (file.exists())
		{
			save_tvw.setClickable(true);
			save_tvw.setOnClickListener(this);
			save_tvw.setTextColor(getResources().getColor(R.color.white));
		}
		else
		{
			// The popup view is freshly inflated, so no listener was set on it; disabling it only
			// needs the click state and grey text.
			save_tvw.setClickable(false);
			save_tvw.setTextColor(getResources().getColor(R.color.gray));
		}

		save_lineView.setVisibility(View.VISIBLE);
		help_tvw.setOnClickListener(this);
		logout_tvw.setOnClickListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		// Keeps currentPosition current so the settings and save popups act on the visible image.
		currentPosition = position;
	}

	@Override
	public void onClick(View view)
	{
		// The keyboard is hidden for every click that reaches this handler, whatever its id.
		MailBoxUserUtil.disappearKeyBoard(view);
		switch (view.getId())
		{
			// setting activity
			case R.id.help:
				settingPopupWindow.dismiss();
				startActivity(IntentHelperUtil.getInstance().getIntent(ImageDetailsActivity.this,
						HelpActivity.class));

				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
				break;
			case R.id.logout:
				startActivity(IntentHelperUtil.getInstance().getIntent(ImageDetailsActivity.this,
						LoginActivity.class));
				overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
				break;
			// Only reachable when instantiateSetting found the image cached and attached this
			// listener.
			case R.id.save:
				settingPopupWindow.dismiss();
				openSavePhotoWindow(view);
				break;
			default:
				break;
		}

	}

	/**
	 * Toggle the selected style of the given image and show or hide the
	 * action view accordingly.
	 * 
	 * @param currentImg
	 * @param actionTv
	 */
	public void radioCheckedStyle(ImageView currentImg, TextView actionTv)
	{
		// The view's selected state is the toggle's only memory: selected shows the action view
		// and a red circle, unselected hides it and shows a white circle.
		if (currentImg.isSelected())
		{
			actionTv.setVisibility(View.GONE);
			currentImg.setSelected(false);
			currentImg.setBackgroundColor(getResources().getColor(R.color.white));
			currentImg.setBackgroundResource(R.drawable.circle_white);
		}
		else
		{
			actionTv.setVisibility(View.VISIBLE);
			currentImg.setSelected(true);
			currentImg.setBackgroundColor(getResources().getColor(R.color.red));
			currentImg.setBackgroundResource(R.drawable.circle_red);
		}
	}

	/**
	 * Open pop up window for save photo.
	 * 
	 * @param view
	 */
	private void openSavePhotoWindow(View view)
	{
		savePhotoPopupView = getLayoutInflater().inflate(R.layout.save_photo_popup, null);
		// The window is built once and reused on later calls.
		if (savePhotoPopupWindow == null)
		{
			savePhotoPopupWindow = new PopupWindow(savePhotoPopupView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, true);
		}
		savePhotoPopupWindow.setFocusable(true);
		savePhotoPopupWindow.setOutsideTouchable(true);
		ColorDrawable cd = new ColorDrawable(0xb0000000);
		savePhotoPopupWindow.setBackgroundDrawable(cd);
		// Shown at the bottom of the anchor's window, then its entries are wired by
		// instantiateSavePhotoView.
		savePhotoPopupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		instantiateSavePhotoView();
	}

	/**
	 * Instantiate component in save photo popup window.
	 */
	private void instantiateSavePhotoView()
	{
		email = (TextView) savePhotoPopupView.findViewById(R.id.email);
		dropbox = (TextView) savePhotoPopupView.findViewById(R.id.dropbox);
		camera_roll = (TextView) savePhotoPopupView.findViewById(R.id.camera_roll);
		cancelBt = (Button) savePhotoPopupView.findViewById(R.id.cancle);

		email.setOnClickListener(savePhotoPopupOnClickListener);
		dropbox.setOnClickListener(savePhotoPopupOnClickListener);
		camera_roll.setOnClickListener(savePhotoPopupOnClickListener);
		cancelBt.setOnClickListener(savePhotoPopupOnClickListener);
	}

	/**
	 * Save photo to email / dropbox / camera roll's on click listener.
	 */
	private OnClickListener savePhotoPopupOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The path is read at click time, so it always matches the page visible when the entry
			// is tapped.
			String imageUrl = imagePagerAdapter.photoesList.get(currentPosition);
			currentImageUrl = imageUrl;
			switch (v.getId())
			{
				case R.id.email:
					savePhotoPopupWindow.dismiss();
					List<Uri> uriList = new ArrayList<Uri>();
					String imageUri = AsyncImageLoader.getImageURI(imageUrl,
							ImageUtil.getSdcardDir());
					uriList.add(Uri.parse("file:///" + imageUri));
					// ACTION_SEND_MULTIPLE with an EXTRA_STREAM list is used even for a single
					// image, and the chooser lets the user pick the mail app.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("application/image");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "support@mailbox-app.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
					emailIntent
							.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,
									(ArrayList<? extends Parcelable>) uriList);
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					break;
				case R.id.dropbox:
					savePhotoPopupWindow.dismiss();
					// Both fields must be set before linkToDropbox, which reads mDbxAcctMgr, and
					// SynPhotos, which uses dbManager.
					dbManager = DbManager.getInstance(ImageDetailsActivity.this,
							getApplicationContext());
					mDbxAcctMgr = dbManager.getmDbxAcctMgr();
					linkToDropbox();
					break;
				case R.id.camera_roll:
					savePhotoPopupWindow.dismiss();
					saveToGallery(imageUrl);
					break;
				case R.id.cancle:
					savePhotoPopupWindow.dismiss();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the value passed to startLink in linkToDropbox. When the link flow
		// returns linked, the image saved in currentImageUrl is queued for syncing.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			List<String> webImageUrlList = new ArrayList<String>();
			webImageUrlList.add(currentImageUrl);
			new SynPhotos(webImageUrlList).execute();
		}
		else
		{
			// Any other request, or a link flow that was cancelled, goes to the base class without
			// syncing.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Save a picture to camera roll.
	 * 
	 * @param imageUrl
	 */
	public void saveToGallery(String imageUrl)
	{
		// Loading and storing the bitmap happen on a background thread, and the result is reported
		// on the main thread.
		new SaveGallery(imageUrl).execute();
	}

	/**
	 * Save photo to gallery pop up window.
	 */
	private void cameraRollConfirmPopup()
	{
		View dialogView = getLayoutInflater().inflate(R.layout.save_camera_roll_dialog, null);
		// The window is built once and reused on later saves.
		if (confirmCameraRollPopupWindow == null)
		{
			confirmCameraRollPopupWindow = new PopupWindow(dialogView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, true);
		}
		confirmCameraRollPopupWindow.setFocusable(true);
		confirmCameraRollPopupWindow.setOutsideTouchable(true);
		ColorDrawable cd = new ColorDrawable(0xb0000000);
		confirmCameraRollPopupWindow.setBackgroundDrawable(cd);
		confirmCameraRollPopupWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
		TextView okBt = (TextView) dialogView.findViewById(R.id.ok_id);
		okBt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				confirmCameraRollPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Downloads the image off the main thread, inserts it into the MediaStore, and reports the
	 * outcome on the main thread.
	 */
	class SaveGallery extends AsyncTask<Void, Void, Void>
	{
		private String imageUrl;
		// the stored image's URI, null when nothing was stored
		private String savedImage;

		public SaveGallery(String imageUrl)
		{
			this.imageUrl = imageUrl;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Bitmap bitmap = asyncImageLoader.loadImageFromUrl(imageUrl, ImageUtil.getSdcardDir());
			// insertImage returns the new entry's URI string, or null when the insert fails;
			// onPostExecute branches on that.
			savedImage = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
			// The bitmap is recycled once stored, since nothing else holds it after this task.
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (savedImage == null)
			{
				Toast.makeText(getApplicationContext(), "Save fail !", Toast.LENGTH_LONG).show();
			}
			else
			{
				cameraRollConfirmPopup();
			}
			// Sent after either outcome, asking the media scanner to scan the external storage
			// root.
			getApplicationContext().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * Link to dropbox if needed, otherwise send the photo to dropbox.
	 */
	public void linkToDropbox()
	{
		// The request code 0 passed to startLink is the code onActivityResult checks for.
		if (!mDbxAcctMgr.hasLinkedAccount())
		{
			int REQUEST_LINK_TO_DBX = 0;
			mDbxAcctMgr.startLink(this, REQUEST_LINK_TO_DBX);
		}
		else
		{
			// An already linked account syncs at once, the same way onActivityResult does after a
			// fresh link.
			List<String> webImageUrlList = new ArrayList<String>();
			webImageUrlList.add(currentImageUrl);
			new SynPhotos(webImageUrlList).execute();
		}
	}

	/**
	 * This class use to synchronous the local photo to dropbox.
	 * 
	 */
	class SynPhotos extends AsyncTask<Void, Void, String[]>
	{
		private List<String> webImageUrlList;

		public SynPhotos(List<String> webImageUrlList)
		{
			this.webImageUrlList = webImageUrlList;
		}

		@Override
		protected String[] doInBackground(Void... params)
		{
			// One local path per url, in the same order as the input list.
			String[] filePaths = new String[webImageUrlList.size()];
			for (int i = 0; i < webImageUrlList.size(); i++)
			{
				filePaths[i] = AsyncImageLoader.getImageURI(webImageUrlList.get(i),
						ImageUtil.getSdcardDir());
			}
			return filePaths;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			super.onPostExecute(result);

			boolean isSucceed;
			String message;
			// Runs on the main thread after the paths are resolved; the network check happens
			// before syncFiles, and no sync is tried when offline.
			if (mailboxUserApplication.hasAvaliableNetWork())
			{
				isSucceed = dbManager.syncFiles(result);
				if (isSucceed)
				{
					message = "save successfully !";
				}
				else
				{
					message = "Save fail!";
				}
			}
			else
			{
				message = "The network is bad !";
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * When click done action button.
	 */
	private void actionDoneHandle()
	{
		// Offline, only a warning is shown and no request is sent.
		if (mailboxUserApplication.hasAvaliableNetWork())
		{
			ProgressDialogUtil.showProgressDialog(this, R.string.wait);
			// Each tap starts a new thread, and the progress dialog stays until handlerMg receives
			// a result.
			new Thread(actionRunnable).start();
		}
		else
		{
			ProgressDialogUtil.showWarningMessageDialog(this, R.string.offline);
		}
	}

	/**
	 * Send Done Action.
	 */
	Runnable actionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			String mailInfoId = mailInfo.getId();
			// current_Action is passed as is, null when rescan was never tapped.
			String requestContent = HttpCummunicateUtil.getDoneActionRequestBody(mailInfoId,
					current_Action, null);

			GeneralResult generalResult = null;
			try
			{
				// done
				String doneResultBack = HttpCommunicateClient.getInstance().post(
						requestContent, new URI(HttpCummunicateUtil.DONE_ACTION_QUEST_URL),
						getApplicationContext());
				// generalResult comes from the done reply alone, so a failure in the later mail
				// list refresh does not change the outcome reported below.
				generalResult = DataParsing.getInstance().parsingXMLData(doneResultBack);
				// then retrieve mail data from server.
				String mailListXMLData = HttpCommunicateClient.getInstance().post(
						null, new URI(HttpCummunicateUtil.MailBoxList_QUEST_URL),
						getApplicationContext());
				// The refreshed list is parsed for the stored store id and written into the local
				// database with the stored user id.
				MailInfoAccount mailAccount = DataParsing.getInstance().parsingMailBoxList(
						mailListXMLData, mStoreId);
				List<MailInfo> list = null;
				if (mailAccount != null)
				{
					list = mailAccount.getMailInfoList();
					SharedPreferences sp = getSharedPreferences("smart_scan_user",
							Context.MODE_PRIVATE);
					sp.edit()
							.putString("user_address",
									MailBoxUserUtil.getAddress(mailAccount.getUserAddress()))
							.commit();
				}
				for (MailInfo mail : list)
				{
					mailBoxService.instertPMailInfo(mail, mUserId);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Outcomes: no parsed result or status "failure" gives 302; any other status with a
			// request time gives 301; otherwise no message is sent and the progress dialog stays
			// shown.
			if (generalResult != null)
			{
				if ("failure".equals(generalResult.getStatus()))
				{
					handlerMg.obtainMessage(302).sendToTarget();
				}
				else if (generalResult.getRequestTime() != null)
				{
					handlerMg.obtainMessage(301).sendToTarget();
				}
			}
			else
			{
				handlerMg.obtainMessage(302).sendToTarget();
			}
		}

	};

}
