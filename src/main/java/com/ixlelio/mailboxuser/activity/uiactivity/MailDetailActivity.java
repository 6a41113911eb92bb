/*
 * Shows one mail item, either its envelope image alone or the envelope with a grid of scanned
 * pages, lets the user pick one handling action and sends that action to the server when Done is
 * tapped. onCreate reads the mail from the intent and the settings from the "smart_scan_user"
 * preferences. instantiate then chooses the layout part and wires its action buttons to onClick,
 * which records current_Action and highlights the choice. Done starts actionRunnable on a worker
 * thread; it posts the action, stores the returned record through MailBoxService and reports to
 * handlerMg on the UI thread. A settings popup offers help, logout through LoginOutTask, and
 * saving the images by email, Dropbox or the gallery once they exist locally.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.adapter.ScanPhotoesItemAdapter;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.GeneralResult;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.bean.MailboxResult;
import com.ixlelio.mailboxuser.activity.bean.ScanPhotoesItem;
import com.ixlelio.mailboxuser.activity.bean.ServiceConfig;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.util.ActivityCollector;
import com.ixlelio.mailboxuser.activity.util.AsyncImageLoader;
import com.ixlelio.mailboxuser.activity.util.DbManager;
import com.ixlelio.mailboxuser.activity.util.DialogBuilderUtil;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;
import com.ixlelio.mailboxuser.activity.util.ImageUtil;
import com.ixlelio.mailboxuser.activity.util.IntentHelperUtil;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader;
import com.ixlelio.mailboxuser.activity.util.ProgressDialogUtil;
import com.ixlelio.mailboxuser.activity.view.ZoomImageView;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;
import com.dropbox.sync.android.DbxAccountManager;

import java.io.File;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance handles every click through onClick: the action buttons, the top bar buttons and
 * the settings popup entries. It also handles grid taps through onItemClick.
 */
public class MailDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Holds the action buttons of whichever layout part was set up, so clearAllWaysStyle can reset
	 * each of them. The order differs between the two parts, and clearAllWaysStyle treats every
	 * entry the same way.
	 */
	private List<ImageView> waysImageViewList  = new ArrayList<ImageView>();
	private List<String> photoesList;
	private ScanPhotoesItemAdapter scanPhotoesItemAdapter;
	/**
	 * Built in onCreate from the picture paths, one item per path with a 1-based index string; for
	 * example, three paths give the indices "1", "2" and "3".
	 */
	private List<ScanPhotoesItem> scanPhotoesItemsList = new ArrayList<ScanPhotoesItem>();
	private Button backBt;
	private TextView doneBt;
	private ImageView settingBt;
	private TextView startTime;
	private ImageView scanImg;
	private ImageView rescanImg;
	private ImageView depositeImg;
	private ImageView sendImg;
	private ImageView shredImg;
	private ImageView holdImg;
	private ImageView trashImg;
	private ImageView notMeImg;
	private GridView gridView;
	private TextView address_text;
	private MailInfo mailInfo;
	/**
	 * The action name that actionRunnable sends. onClick sets it to Scan, Rescan, NotMe, Deposit,
	 * Forward, Shred, Hold or Trash; it is null until the first tap.
	 */
	private String current_Action;
	/**
	 * Read from preferences. The value "sent_tab" hides the guide and keeps the Done button hidden
	 * even after a selection.
	 */
	private String current_Tab;
	String mStoreId;
	String mUserId;
	private MailboxUserApplication mailboxUserApplication;
	private MailBoxService mailBoxService;
	private View settingPopupView;
	private PopupWindow settingPopupWindow;
	private TextView help_tvw;
	private TextView logout_tvw;
	private TextView save_tvw;
	private View save_lineView;
	private LinearLayout onePhotoPart;
	private LinearLayout manyPhotoesPart;
	private LinearLayout manyWayGuidPart;
	
	private WebImageView logo;
	private AlertDialog myDialog =null;
	private int window_height;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private WebImageView  onePhotoImg;
	private WebImageView onePhoto;
	
	private DbxAccountManager mDbxAcctMgr;
	private TextView email;
	private TextView dropbox;
	private TextView camera_roll;
	private Button cancelBt;
	private View savePhotoPopupView;
	private PopupWindow savePhotoPopupWindow;
	private DbManager dbManager;
	private PopupWindow confirmCameraRollPopupWindow;
	
	/**
	 * Built from the four preference flags; a service is offered only when its flag is exactly
	 * "Y".
	 */
	private ServiceConfig serviceConfig;
	private String scanConfig;
	private String shredConfig;
	private String forwardCofig;
	private String deppositCofig;
	
	public static final int CHECK_SAVE_STATUS = 701;
	public static final int CHECK_SAVE_ENVELOPE_STATUS = 801;
	private LinearLayout scanLinearLayout;
	private LinearLayout scan_part_layout;
	private LinearLayout shredLinearLayout;
	private LinearLayout shred_part_layout;
	private LinearLayout forwardLinearLayout;
	private LinearLayout forward_part_layout;
	private LinearLayout depositLinearLayout;
	private LinearLayout deposit_part_layout;
	private LinearLayout reScan_part_layout;
	/**
	 * instantiateSetting sets this and mEnvelopeFlag to "success" or "fail", depending on whether
	 * the matching image files exist locally.
	 */
	String mPictureFlag;
	String mEnvelopeFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_detail);
		
		mailboxUserApplication = (MailboxUserApplication)getApplication();
		mailBoxService = MailBoxService.getInstance(this);
		// findViews must run before getSharedPreferencesData, because that method loads the logo
		// into a view findViews looks up. Both must run before instantiate, which reads
		// serviceConfig and current_Tab.
		findViews();
		getSharedPreferencesData();
		
		
		// The mail arrives as a serializable extra. A missing extra leaves photoesList null, so no
		// grid items are built.
		mailInfo = (MailInfo)getIntent().getSerializableExtra("mailInfo");
		
		if(mailInfo != null){
			photoesList = mailInfo.getPicturePathList();
		}
		else{
			photoesList = null;
		}
		
		if(photoesList!= null){
			for(int index = 0; index < photoesList.size(); index++){
				ScanPhotoesItem scanPhotoesItem = new ScanPhotoesItem();
				scanPhotoesItem.setImagePath(photoesList.get(index));
				scanPhotoesItem.setImageIndex(String.valueOf(index+1));
				scanPhotoesItemsList.add(scanPhotoesItem);
			}
		}
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		window_height = metrics.heightPixels;
		
		instantiate();
	}
	
	private void findViews(){
		backBt = (Button)findViewById(R.id.backBt);
		doneBt = (TextView)findViewById(R.id.doneBt);
		settingBt = (ImageView)findViewById(R.id.settingBt);
		onePhotoPart = (LinearLayout)findViewById(R.id.one_photo_part);
		manyPhotoesPart = (LinearLayout)findViewById(R.id.many_photoes_part);
		manyWayGuidPart = (LinearLayout)findViewById(R.id.m_way_guid);
		logo = (WebImageView)findViewById(R.id.logo);
		
		// The back button is made visible here. All three top bar controls route their clicks to
		// onClick.
		backBt.setVisibility(View.VISIBLE);
		
		backBt.setOnClickListener(this);
		doneBt.setOnClickListener(this);
		settingBt.setOnClickListener(this);
	}
	
	private void getSharedPreferencesData(){
		// Every value defaults to the empty string when its key is missing. An unset flag
		// therefore never equals "Y", and an unset tab never equals "sent_tab".
		mStoreId = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("store_id","");
		mUserId = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("user_id","");
		current_Tab = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("current_tab","");
		scanConfig = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("scanConfig","");
		shredConfig = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("shredConfig","");
		forwardCofig = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("forwardCofig","");
		deppositCofig = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("deppositCofig","");
		
		serviceConfig = new ServiceConfig();
		serviceConfig.setScanConfig(scanConfig);
		serviceConfig.setDeppositCofig(deppositCofig);
		serviceConfig.setForwardCofig(forwardCofig);
		serviceConfig.setShredConfig(shredConfig);
		
		String  logoURL = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("logo_url","");
		// The bundled logo drawable is passed as the default image for setImageWithURL.
		Drawable defaultDrawable = getResources().getDrawable(R.drawable.logo1);
		logo.setImageWithURL(this, logoURL, defaultDrawable);
	}
	
	private void instantiate(){
		// Service visibility is applied first so that isShowTheType, called later from either
		// part, can override the scan part's visibility.
		serviceCofigCheck();
		
		// A null action name selects the single-envelope layout, which offers NotMe. Scan or
		// Rescan shows the page grid with the guide, and any other action shows the grid without
		// it.
		if(mailInfo.getActionName() == null){
			instantiateOnePhotoPart();
		}
		else if(mailInfo.getActionName().equals("Rescan")||mailInfo.getActionName().equals("Scan")){
			instantiateManyPhotoesParts();	
			manyWayGuidPart.setVisibility(View.VISIBLE);
		}
		else{
			instantiateManyPhotoesParts();	
			manyWayGuidPart.setVisibility(View.GONE);
		}
		
		// Mail on the sent tab never shows the guide, whatever its action.
		if("sent_tab".equals(current_Tab)){
			manyWayGuidPart.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each service has two layouts that are toggled together, one in each part of the screen. The
	 * flag must be exactly "Y", so "y" or an empty value hides the service.
	 */
	private void serviceCofigCheck(){
		
		scanLinearLayout = (LinearLayout)findViewById(R.id.scan_Layout_id);
		scan_part_layout = (LinearLayout)findViewById(R.id.scan_part);
		if(serviceConfig != null && "Y".equals(serviceConfig.getScanConfig())){
			scanLinearLayout.setVisibility(View.VISIBLE);
			scan_part_layout.setVisibility(View.VISIBLE);
		}else{
			scanLinearLayout.setVisibility(View.GONE);
			scan_part_layout.setVisibility(View.GONE);
		}
		
		shredLinearLayout = (LinearLayout)findViewById(R.id.shred_layout_id);
		shred_part_layout = (LinearLayout)findViewById(R.id.shred_part);
		if(serviceConfig != null && "Y".equals(serviceConfig.getShredConfig())){
			shredLinearLayout.setVisibility(View.VISIBLE);
			shred_part_layout.setVisibility(View.VISIBLE);
		}else{
			shredLinearLayout.setVisibility(View.GONE);
			shred_part_layout.setVisibility(View.GONE);
		}
		
		forwardLinearLayout = (LinearLayout)findViewById(R.id.forward_layout_id);
		forward_part_layout = (LinearLayout)findViewById(R.id.send_part);
		if(serviceConfig != null && "Y".equals(serviceConfig.getForwardCofig())){
			forwardLinearLayout.setVisibility(View.VISIBLE);
			forward_part_layout.setVisibility(View.VISIBLE);
		}else{
			forwardLinearLayout.setVisibility(View.GONE);
			forward_part_layout.setVisibility(View.GONE);
		}
		
		depositLinearLayout = (LinearLayout)findViewById(R.id.deposit_layout_id);
		deposit_part_layout = (LinearLayout)findViewById(R.id.deposit_part);
		if(serviceConfig != null && "Y".equals(serviceConfig.getDeppositCofig())){
			depositLinearLayout.setVisibility(View.VISIBLE);
			deposit_part_layout.setVisibility(View.VISIBLE);
		}else{
			depositLinearLayout.setVisibility(View.GONE);
			deposit_part_layout.setVisibility(View.GONE);
		}
	}
	
	private void instantiateManyPhotoesParts(){
		manyPhotoesPart.setVisibility(View.VISIBLE);
		onePhotoPart.setVisibility(View.GONE);
		
		// The same pattern both parses the stored request time and formats the shifted result, in
		// the default time zone.
		SimpleDateFormat date = new SimpleDateFormat("MM-dd-yyyy"+" "+"HH:mm:ss");
		long mistiming = MailBoxUserUtil.mMistiming;
		TimeZone timeZone = TimeZone.getDefault();
		// getRawOffset excludes any daylight saving shift.
		long localTimeZone = timeZone.getRawOffset();
		startTime = (TextView)findViewById(R.id.m_start_time);
		try {
			// The displayed time is the parsed time plus the raw local offset minus
			// MailBoxUserUtil.mMistiming. For example, a parsed 10:00:00 with an offset of
			// 3,600,000 ms and an mMistiming of 0 shows as 11:00:00. An unparseable time is only
			// logged and leaves the text as it was.
			long milltime = date.parse(mailInfo.getRequestTime()).getTime();
			Date serverTime = new Date(milltime+(localTimeZone-mistiming));
			startTime.setText(date.format(serverTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		onePhoto = (WebImageView)findViewById(R.id.m_onePhoto_img);
		String imageName = mailInfo.getEnvelopeId();
		NetImageLoader loader = NetImageLoader.getInstance();
		// If loadImage returns a bitmap, it is shown at once. Otherwise the empty_photo
		// placeholder is shown, and the callback swaps in the envelope when it receives a non-null
		// bitmap.
		Bitmap bitmapName = loader.loadImage(this.getApplicationContext(), mailInfo, imageName, mailInfo.getUserId(),"envelope", new NetImageLoader.NetImageCallBack(){
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				if (bitmap != null) 
				{
					onePhoto.setImageBitmap(bitmap);
				}
			}
		});
		
		if (bitmapName != null)
		{
			onePhoto.setImageBitmap(bitmapName);
		} 
		else
		{
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.empty_photo);
			onePhoto.setImageBitmap(bitmap);
		}
		// Tapping the envelope opens the image viewer at index 0; onItemClick keeps that index for
		// the envelope by passing position+1 for pages.
		onePhoto.setOnClickListener(onePhotoClickListener);
		
		address_text = (TextView)findViewById(R.id.m_address_text);
		
		scanImg = (ImageView)findViewById(R.id.m_scan_img);
		rescanImg = (ImageView)findViewById(R.id.m_reScan_img);
		depositeImg = (ImageView)findViewById(R.id.m_deposit_img);
		sendImg = (ImageView)findViewById(R.id.m_send_way_img);
		shredImg = (ImageView)findViewById(R.id.m_shred_img);
		holdImg = (ImageView)findViewById(R.id.m_hold_img);
		trashImg = (ImageView)findViewById(R.id.m_trash_img);
		gridView = (GridView)findViewById(R.id.mail_gridview);
		// With scanning enabled, the scan choice is replaced by rescan for mail whose action is
		// already Scan or Rescan.
		if(serviceConfig != null && "Y".equals(serviceConfig.getScanConfig())){
			isShowTheType(mailInfo.getActionName());
		}
		List<String>  idList = new ArrayList<String>();
		// Page ids are the first 17 characters of the picture id followed by a zero-based index.
		// The page count is the single character at index 17, so it ranges from 0 to 9; a count
		// character of 3 gives the prefix plus 0, 1 and 2.
		if(mailInfo.getPictureId() != null){
			for(int index=0;index<Integer.parseInt(mailInfo.getPictureId().substring(17, 18));index++){
				idList.add(mailInfo.getPictureId().substring(0, 17)+index);
			}	
		}
		// The adapter receives the page ids and the grid itself. Taps on grid items go to
		// onItemClick.
		scanPhotoesItemAdapter = new ScanPhotoesItemAdapter(this, R.layout.scanphotoes_item, idList, gridView,mailInfo.getUserId(),mailInfo);
		gridView.setAdapter(scanPhotoesItemAdapter);
		gridView.setOnItemClickListener(this);
		
		scanImg.setOnClickListener(this);
		rescanImg.setOnClickListener(this);
		depositeImg.setOnClickListener(this);
		sendImg.setOnClickListener(this);
		shredImg.setOnClickListener(this);
		holdImg.setOnClickListener(this);
		trashImg.setOnClickListener(this);
		
		waysImageViewList.add(scanImg);
		waysImageViewList.add(rescanImg);
		waysImageViewList.add(depositeImg);
		waysImageViewList.add(sendImg);
		waysImageViewList.add(shredImg);
		waysImageViewList.add(holdImg);
		waysImageViewList.add(trashImg);
	}
	
	
	/**
	 * A null action shows scan and hides rescan, and Scan or Rescan does the reverse. Any other
	 * action leaves both parts as they were.
	 */
	private void isShowTheType(String actionType){
		
		LinearLayout rescan_part = (LinearLayout)findViewById(R.id.reScan_part);
		LinearLayout scan_part = (LinearLayout)findViewById(R.id.scan_part);	
		if (actionType != null) {
			if(actionType.equals("Scan") || actionType.equals("Rescan")){
				rescan_part.setVisibility(View.VISIBLE);
				scan_part.setVisibility(View.GONE);
		     }
		}
		else{
			rescan_part.setVisibility(View.GONE);
			scan_part.setVisibility(View.VISIBLE);
		}
	}
	
	private void instantiateOnePhotoPart(){
		onePhotoPart.setVisibility(View.VISIBLE);
		manyPhotoesPart.setVisibility(View.GONE);
		// Uses the same immediate-or-callback image load as the page layout, but into a zoomable
		// view, and attaches no tap handler.
		final String imageName = mailInfo.getEnvelopeId();
		final ZoomImageView zoomImageView = (ZoomImageView)findViewById(R.id.onePhoto_img);
		NetImageLoader loader = NetImageLoader.getInstance();
		Bitmap bitmapName = loader.loadImage(this.getApplicationContext(), mailInfo, imageName, mailInfo.getUserId(),"envelope", new NetImageLoader.NetImageCallBack(){
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				if (bitmap != null) 
				{
					zoomImageView.setImageBitmap(bitmap);
				}
			}
		});
		
		if (bitmapName != null)
		{
			zoomImageView.setImageBitmap(bitmapName);
		} 
		else
		{
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.empty_photo);
			zoomImageView.setImageBitmap(bitmap);
		}
		
		
		address_text = (TextView)findViewById(R.id.address_text);
		
		// These ids differ from the m_ ids of the page layout, so onClick has a case for each. The
		// fields end up pointing at the views of whichever part was set up.
		scanImg = (ImageView)findViewById(R.id.scan_img);
		notMeImg = (ImageView)findViewById(R.id.not_me_img);
		depositeImg = (ImageView)findViewById(R.id.deposit_img);
		sendImg = (ImageView)findViewById(R.id.send_way_img);
		shredImg = (ImageView)findViewById(R.id.shred_img);
		holdImg = (ImageView)findViewById(R.id.hold_img);
		trashImg = (ImageView)findViewById(R.id.trash_img);
		
		scanImg.setOnClickListener(this);
		shredImg.setOnClickListener(this);
		sendImg.setOnClickListener(this);
		depositeImg.setOnClickListener(this);
		notMeImg.setOnClickListener(this);
		holdImg.setOnClickListener(this);
		trashImg.setOnClickListener(this);
		
		// This part is used only when the action name is null, so isShowTheType here always shows
		// scan and hides rescan.
		if(serviceConfig != null && "Y".equals(serviceConfig.getScanConfig())){
			isShowTheType(mailInfo.getActionName());
		}
		
		waysImageViewList.add(scanImg);
		waysImageViewList.add(shredImg);
		waysImageViewList.add(sendImg);
		waysImageViewList.add(depositeImg);
		waysImageViewList.add(notMeImg);
		waysImageViewList.add(holdImg);
		waysImageViewList.add(trashImg);
		
	}

	@Override
	public void onClick(View v) {
		
		// The keyboard is hidden on every click, before the switch runs.
		MailBoxUserUtil.disappearKeyBoard(v);
		
		switch(v.getId()){
			case R.id.backBt:
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;
			case R.id.doneBt:
				actionDoneHandle();
				break;
				
			// Both layouts map to the same action names and the same fields; radioCheckedStyle
			// then toggles the selection.
			case R.id.scan_img:
				current_Action = "Scan";
				radioCheckedStyle(scanImg);
				break;
				
			case R.id.not_me_img:
				current_Action = "NotMe";
				radioCheckedStyle(notMeImg);
				break;
				
			case R.id.deposit_img:
				current_Action = "Deposit";
				radioCheckedStyle(depositeImg);
				break;
				
			case R.id.send_way_img:
				current_Action = "Forward";
				radioCheckedStyle(sendImg);
				break;
				
			case R.id.shred_img:
				current_Action = "Shred";
				radioCheckedStyle(shredImg);
				break;
				
			case R.id.hold_img:
				current_Action = "Hold";
				radioCheckedStyle(holdImg);
				Log.d("ActionLog", "R.id.hold_img");
				break;
			
			case R.id.trash_img:
				current_Action = "Trash";
				radioCheckedStyle(trashImg);
				Log.d("ActionLog", "R.id.trash");
				break;
				
			case R.id.m_scan_img:
				current_Action = "Scan";
				radioCheckedStyle(scanImg);
				break;
				
			case R.id.m_reScan_img:
				current_Action = "Rescan";
				radioCheckedStyle(rescanImg);
				break;
				
			case R.id.m_deposit_img:
				current_Action = "Deposit";
				radioCheckedStyle(depositeImg);
				break;
				
			case R.id.m_send_way_img:
				current_Action = "Forward";
				radioCheckedStyle(sendImg);
				break;
				
			case R.id.m_shred_img:
				current_Action = "Shred";
				radioCheckedStyle(shredImg);
				break;
				
			case R.id.m_hold_img:
				current_Action = "Hold";
				radioCheckedStyle(holdImg);
				Log.d("ActionLog", "R.id.m_hold_img");
				break;
			
			case R.id.m_trash_img:
				current_Action = "Trash";
				radioCheckedStyle(trashImg);
				Log.d("ActionLog", "R.id.m_trash_img");
				break;
				
			case R.id.settingBt:
				openSettingWindow(v);
				break;
				
			// Each popup entry dismisses settingPopupWindow first. Save reaches this case only
			// when instantiateSetting wired it, which happens once the needed image files exist.
			case R.id.save:
				settingPopupWindow.dismiss();
				openSavePhotoWindow(v);
				break;
				
			case R.id.help:
				settingPopupWindow.dismiss();
				startActivity(IntentHelperUtil.getInstance().getIntent(MailDetailActivity.this, HelpActivity.class));
				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
				break;
				
			// Logout needs a network. LoginOutTask then posts 401 or 402 to handlerMg, or shows
			// the server's message.
			case R.id.logout:
				if(mailboxUserApplication.hasAvaliableNetWork()){
					ProgressDialogUtil.showProgressDialog(MailDetailActivity.this, R.string.wait);
					new LoginOutTask().execute();
				}else{
					ProgressDialogUtil.showWarningMessageDialog(MailDetailActivity.this, R.string.offline);
				}
				break;
				
		}	
	}
	
	private void actionDoneHandle(){
		// Without a network nothing is sent and a warning is shown. With one, the progress dialog
		// stays up until handlerMg receives 301 or 302.
		if(mailboxUserApplication.hasAvaliableNetWork()){
			ProgressDialogUtil.showProgressDialog(MailDetailActivity.this, R.string.wait);
			new Thread(actionRunnable).start();
			
		}else{
			ProgressDialogUtil.showWarningMessageDialog(MailDetailActivity.this, R.string.offline);
		}
	}
	
	/**
	 * This runs on a worker thread started by actionDoneHandle. It reports back through handlerMg:
	 * 301 on a parsed result and 302 on a null result or an exception.
	 */
	Runnable actionRunnable = new Runnable(){
		@Override
		public void run(){
			// The request carries the mail id, the selected action and the current address line
			// text, which this worker thread reads from the view.
			String request = HttpCummunicateUtil.getDoneActionRequestBody(mailInfo.getId(),current_Action,address_text.getText().toString());
			String response;
			MailboxResult result = null;
			try {
				response = HttpCommunicateClient.getInstance().post(request, new URI(HttpCummunicateUtil.DONE_ACTION_QUEST_URL), getApplicationContext());
				result = DataParsing.getInstance().parsingMailBoxData(response);
				if(result != null){
					List<MailInfo> mailInfoList = new ArrayList<MailInfo>();
					// This local MailInfo shadows the field, so the original mail is reached
					// through MailDetailActivity.this. The stored copy takes the server's action
					// id and request time, the selected action, and the original envelope id and
					// create time, and is marked unread.
					MailInfo mailInfo = new MailInfo();
					mailInfo.setUserId(mUserId);
					mailInfo.setActionName(current_Action);
					mailInfo.setRequestTime(result.getRequestTime());
					mailInfo.setId(result.getActionId());
					mailInfo.setIsRead("N");
					mailInfo.setEnvelopeId(MailDetailActivity.this.mailInfo.getEnvelopeId());
					mailInfo.setCreateTime(MailDetailActivity.this.mailInfo.getCreateTime());
					mailInfoList.add(mailInfo);
					// The record is written before 301 is posted, so it is in the local table
					// before the activity finishes.
					mailBoxService.instertOrUpdatePMailInfoTB(mailInfoList, mUserId);
					handlerMg.obtainMessage(301).sendToTarget();
				}
				else{
					handlerMg.obtainMessage(302).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handlerMg.obtainMessage(302).sendToTarget();
			}
		}
		
	};
	
	/**
	 * Created as a field, this handler binds to the thread constructing the activity, the main
	 * thread, so every branch runs on the UI thread. The progress dialog is dismissed first for
	 * each message.
	 */
	private Handler handlerMg = new Handler(){
		@Override
		public void handleMessage(Message msg){
			ProgressDialogUtil.dismissProgressDialog();
			switch(msg.what){
				case 301:
					
					
					finish();
					overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
					
					break;
				case 302:
					Toast.makeText(MailDetailActivity.this, "Send fail ", Toast.LENGTH_LONG).show();
					
					break;
				case 401:
					// The store id is overwritten with "logout" before the login screen opens and
					// every activity in ActivityCollector is finished.
					getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).edit().putString("store_id", "logout").commit();
					startActivity(IntentHelperUtil.getInstance().getIntent(MailDetailActivity.this, LoginActivity.class));
					overridePendingTransition(R.anim.in_from_top,R.anim.out_to_bottom);
					ActivityCollector.finishAll();
					break;
				case 402:
					ProgressDialogUtil.dismissProgressDialog();
					DialogBuilderUtil.showWarningMessageDialog(MailDetailActivity.this, R.string.offline);
					break;
			}
		}
	};
	
	/**
	 * Each tap toggles the selection. Tapping the selected way deselects it, hides Done and clears
	 * all highlights, but current_Action keeps the last value set in onClick. Selecting a
	 * different way deselects the previous one.
	 */
	public void radioCheckedStyle(ImageView view){
		if(view.isSelected()){
			// Deselecting Forward clears and hides the address line.
			if(view.equals(sendImg)){
				address_text.setText("");
				address_text.setVisibility(View.GONE);
			}
			
			doneBt.setVisibility(View.GONE);
			view.setSelected(false);
			clearAllWaysStyle();
		}
		else{
			
			// current_Tab is never null here because it defaults to the empty string. On the sent
			// tab, Done stays hidden even after a selection.
			if(current_Tab.equals("sent_tab")){
				doneBt.setVisibility(View.GONE);
			}else{
				doneBt.setVisibility(View.VISIBLE);
			}
			
			if(view.equals(sendImg)){
				String address = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("user_address","");
				address_text.setText("Address : "+address);
				address_text.setVisibility(View.VISIBLE);
				// Selecting Forward opens AddressActivity. When this screen resumes, onResume
				// refreshes the address text from preferences.
				startActivity(new Intent(this, AddressActivity.class));
			}
			else{
				address_text.setText("");
				address_text.setVisibility(View.GONE);
			}
			view.setSelected(true);
			// oneWayClick clears every way first, so the previous choice loses both its selection
			// and its red background.
			oneWayClick(view);
			
		}
	}
	
	
	/**
	 * Marks one button as the only selected way: every button is reset to the white circle, then
	 * this one gets the red circle.
	 */
	public void oneWayClick(ImageView view){
		clearAllWaysStyle();
		view.setSelected(true);
		view.setBackgroundResource(R.drawable.circle_red);
	}
	
	private void clearAllWaysStyle(){
		for(ImageView view:waysImageViewList){
			view.setSelected(false);
			view.setBackgroundResource(R.drawable.circle_white);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs after onCreate and on each return, for example from AddressActivity, so the text
		// follows the stored address. It updates the text even while the line is hidden.
		String address = getSharedPreferences("smart_scan_user",Context.MODE_PRIVATE).getString("user_address","");
		address_text.setText("Address : "+address);
	}

	private View.OnClickListener onePhotoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				Intent intent = new Intent(MailDetailActivity.this, ImageDetailsActivity.class);
				intent.putExtra("extra_image_id", 0);
				intent.putExtra("mailInfo", mailInfo);
				
				startActivity(intent);
		}
	};
	
	private void openSavePhotoWindow(View view){
		savePhotoPopupView = getLayoutInflater().inflate(R.layout.save_photo_popup, null);
		if(savePhotoPopupWindow == null){
			savePhotoPopupWindow = new PopupWindow(savePhotoPopupView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		}
		savePhotoPopupWindow.setFocusable(true);
		// Setting a background drawable together with outside touchable lets a tap outside the
		// content dismiss the full-screen popup.
		savePhotoPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new  ColorDrawable(0xb0000000);  
		savePhotoPopupWindow.setBackgroundDrawable(dw);  
		savePhotoPopupWindow.showAtLocation(view,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		instantiateSavePhotoView();
	}
	
	private void instantiateSavePhotoView(){
		email = (TextView)savePhotoPopupView.findViewById(R.id.email);
		dropbox = (TextView)savePhotoPopupView.findViewById(R.id.dropbox);
		camera_roll = (TextView)savePhotoPopupView.findViewById(R.id.camera_roll);
		cancelBt = (Button)savePhotoPopupView.findViewById(R.id.cancle);
		
		email.setOnClickListener(savePhotoPopupOnClickListener);
		dropbox.setOnClickListener(savePhotoPopupOnClickListener);
		camera_roll.setOnClickListener(savePhotoPopupOnClickListener);
		cancelBt.setOnClickListener(savePhotoPopupOnClickListener);
	}
	
	private View.OnClickListener savePhotoPopupOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Every option works on the same list: the first envelope path followed by all page
			// paths. The envelope path list must therefore hold at least one entry.
			List<String> list = new ArrayList<String>();
			list.add(mailInfo.getEnvelopPathList().get(0));
			list.addAll(mailInfo.getPicturePathList());
			switch(v.getId()){
				case R.id.email:
					savePhotoPopupWindow.dismiss();
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for(String name:list){
						// Each path becomes a file URI under the SD card directory through
						// AsyncImageLoader.getImageURI. All of them go as attachments in one
						// ACTION_SEND_MULTIPLE chooser.
						Uri uri =  Uri.parse("file:///"+AsyncImageLoader.getImageURI(name, ImageUtil.getSdcardDir()));  
						uris.add(uri);
					}
					
			        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);  
					intent.setType("application/image");
					 intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "mailbox.app@example.com" });
					 intent.putExtra(Intent.EXTRA_SUBJECT, " ");
					 intent.putExtra(Intent.EXTRA_TEXT, " ");
					 intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 
				     startActivity(Intent.createChooser(intent, "Send mail..."));
				     
				     
					break;
					
				case R.id.dropbox:
					savePhotoPopupWindow.dismiss();
					// dbManager and its account manager are set here, before linkToDropbox and
					// SynPhotos use them.
					dbManager = DbManager.getInstance(MailDetailActivity.this, getApplicationContext());
					mDbxAcctMgr = dbManager.getmDbxAcctMgr();
					linkToDropbox();
					break;
					
				case R.id.camera_roll:
					savePhotoPopupWindow.dismiss();
					saveToGallery(list);
					break;
					
				case R.id.cancle:
					savePhotoPopupWindow.dismiss();
					break;
			}
			
		}
	};
	
	public void linkToDropbox(){
		 // Without a linked account, the link flow starts with request code 0 and the upload waits
		 // for onActivityResult. With a linked account, the upload starts at once.
		 if (!mDbxAcctMgr.hasLinkedAccount()) {
	            mDbxAcctMgr.startLink(MailDetailActivity.this, 0);
	        }else{
	        	List<String> list = new ArrayList<String>();
	        	list.add(mailInfo.getEnvelopPathList().get(0));
	        	list.addAll(mailInfo.getPicturePathList());
	        	new SynPhotos(list).execute();
	        }
	}
	
	public void saveToGallery(List<String> list){
		new SaveGallery(list).execute();
	}
	
	
	/**
	 * The upload starts for request code 0 once the link succeeded.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 0 is the Dropbox link request started in linkToDropbox()
        if (requestCode == 0 && resultCode == RESULT_OK) {
        	List<String> list = new ArrayList<String>();
        	list.add(mailInfo.getEnvelopPathList().get(0));
        	list.addAll(mailInfo.getPicturePathList());
        	new SynPhotos(list).execute();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	class SaveGallery extends AsyncTask<Void, Void, Void>{
		private List<String> webImageUrlList;
		// false once an image could not be stored
		private boolean saved = true;
		public SaveGallery(List<String> webImageUrlList){
			this.webImageUrlList = webImageUrlList;
		}
		@Override
		protected Void  doInBackground(Void... params) {
			// Each image is loaded from the local image directory and inserted into the gallery.
			// insertImage returns null on failure, which clears saved for good, while the
			// remaining images are still tried.
			for(String url:webImageUrlList){
				Bitmap bitmap = asyncImageLoader.loadImageFromUrl(url, ImageUtil.getSdcardDir());
				saved &= MediaStore.Images.Media.insertImage(MailDetailActivity.this.getContentResolver(), bitmap, "", "") != null;
				// The bitmap is recycled right after insertion, once insertImage has used it.
				if (bitmap != null && !bitmap.isRecycled()){  
					bitmap.recycle();  
	             } 
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void resultList) {
			super.onPostExecute(resultList);
			// onPostExecute runs on the UI thread, so the toast or the confirmation popup can be
			// shown here.
			if(!saved){
				Toast.makeText(getApplicationContext(), "Save fail !", Toast.LENGTH_LONG).show();
			}else{
				cameraRollConfirmPopup();
			}
			// A media scan broadcast for the whole external storage directory is sent whether or
			// not the save succeeded.
			getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		}
	}
	
	class SynPhotos extends AsyncTask<Void, Void, String[]>{
		private List<String> webImageUrlList;
		public SynPhotos(List<String> webImageUrlList){
			this.webImageUrlList = webImageUrlList;
		}
		@Override
		protected String[] doInBackground(Void... params) {
			// Only the path mapping runs in the background; the upload itself happens in
			// onPostExecute.
			String[] photoUrls = new String[webImageUrlList.size()];
			for(int index=0; index<webImageUrlList.size(); index++){
				photoUrls[index]=(AsyncImageLoader.getImageURI(webImageUrlList.get(index), ImageUtil.getSdcardDir()));
			}
			
			return photoUrls;
		}
		
		@Override
		protected void onPostExecute(String[] urls) {
			super.onPostExecute(urls);
			String message = "";
			if(mailboxUserApplication.hasAvaliableNetWork()){
				// syncFiles runs here on the UI thread, and its boolean picks the toast text.
				// Without a network, no upload is tried.
				if(dbManager.syncFiles(urls)){
					message = "save successfully !";
				}else{
					message = "Save fail !";
				}
			}else{
				message = "The network is bad !";
			}
			
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			
		}
	}
	
	/**
	 * Builds the same attachment list and share chooser as the save popup's email option, but in a
	 * background task. It dismisses the progress dialog before opening the chooser.
	 */
	class EmailPhotos extends AsyncTask<Void, Void, List<Uri>>{
		private List<String> webImageUrlList;
		public EmailPhotos(List<String> webImageUrlList){
			this.webImageUrlList = webImageUrlList;
		}
		@Override
		protected List<Uri>  doInBackground(Void... params) {
			List<Uri> uriList = new ArrayList<Uri>();
			for(String url:webImageUrlList){
				uriList.add(Uri.parse("file:///"+AsyncImageLoader.getImageURI(url, ImageUtil.getSdcardDir())));
			}
			return uriList;
		}
		
		@Override
		protected void onPostExecute(List<Uri> resultList) {
			super.onPostExecute(resultList);
			ProgressDialogUtil.dismissProgressDialog();
			Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
			it.setType("application/image");
			 it.putExtra(Intent.EXTRA_EMAIL, new String[] { "mailbox.app@example.com" });
			 it.putExtra(Intent.EXTRA_SUBJECT, " ");
			 it.putExtra(Intent.EXTRA_TEXT, " ");
			 // The cast holds because doInBackground always returns an ArrayList.
			 it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) resultList); 
		     startActivity(Intent.createChooser(it, "Send mail..."));
		}
	}
	
	private void cameraRollConfirmPopup(){
		// Shown centred after a gallery save in which every image was stored; its OK text
		// dismisses it.
		View view = getLayoutInflater().inflate(R.layout.save_camera_roll_dialog, null);
		if(confirmCameraRollPopupWindow == null){
			confirmCameraRollPopupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		}
		confirmCameraRollPopupWindow.setFocusable(true);
		confirmCameraRollPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new  ColorDrawable(0xb0000000);  
		confirmCameraRollPopupWindow.setBackgroundDrawable(dw);  
		confirmCameraRollPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		
		TextView ok_TextView = (TextView) view.findViewById(R.id.ok_id);
		
		ok_TextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmCameraRollPopupWindow.dismiss();
			}
		});
	}
	
	
	
	//show the settingPop window .
	private void openSettingWindow(View view){
			
		// Unlike the save popups, a new PopupWindow is built on each open, sized from dimension
		// resources.
		settingPopupView = getLayoutInflater().inflate(R.layout.setting_popup, null);
			
		settingPopupWindow = new PopupWindow(settingPopupView,
				(int)getResources().getDimension(R.dimen.setting_popup_width),
				(int)getResources().getDimension(R.dimen.setting_popup_height2));
			
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.setOutsideTouchable(true);
		// An empty BitmapDrawable background lets outside taps dismiss the popup.
		settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		settingPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// Anchored at the bottom-left, 10 px from the left edge and the anchor's height plus 30 px
		// above the bottom.
		settingPopupWindow.showAtLocation(view,Gravity.BOTTOM|Gravity.LEFT, 10, view.getHeight()+30);
			
		instantiateSetting();
	}
		
	private void instantiateSetting(){
			
		save_tvw=(TextView)settingPopupView.findViewById(R.id.save);
		save_lineView = settingPopupView.findViewById(R.id.save_line);
		help_tvw=(TextView)settingPopupView.findViewById(R.id.help);
		logout_tvw=(TextView)settingPopupView.findViewById(R.id.logout);
			
		// Save is always visible but gets a click listener only when the needed files exist;
		// otherwise it stays grey and unclickable.
		save_tvw.setVisibility(View.VISIBLE);
		save_lineView.setVisibility(View.VISIBLE);
		help_tvw.setOnClickListener(this);
		logout_tvw.setOnClickListener(this);
		
		//对比文件，查看哪些文件已经下载下来
		File fileEnvelope = new File(MailBoxUserUtil.ROOT_FOLDER+mailInfo.getEnvelopeId()+".jpg");
		// The envelope counts as downloaded when its id plus ".jpg" exists in
		// MailBoxUserUtil.ROOT_FOLDER.
		if(fileEnvelope.exists()){
			mEnvelopeFlag = "success";
		}
		else{
			mEnvelopeFlag = "fail";
		}
		//对比文件，查看哪些文件已经下载下来
		if(mailInfo.getPictureId() != null){
			// This uses the same id scheme as the grid: prefix plus a zero-based index, and the
			// count comes from the character at index 17. mPictureFlag becomes "fail" at the first
			// missing file and stops there. It is "success" only if every page file exists, as it
			// is when the count is 0.
			mPictureFlag = "success";
			for(int index=0;index<Integer.parseInt(mailInfo.getPictureId().substring(17, 18));index++){
				
				File file = new File(MailBoxUserUtil.ROOT_FOLDER+mailInfo.getPictureId().substring(0, 17)+index+".jpg");
				if(!file.exists()){
					mPictureFlag = "fail";
					break;
				}
				else{
					mPictureFlag = "success";
				}
			}	
		}
		
		Log.e("SaveLog","fff--- "+mPictureFlag+"  "+mEnvelopeFlag+"  "+mailInfo.getPictureId());
		
		// With a picture id, both flags must be "success". Without one, only the envelope file is
		// checked.
		if(mailInfo.getPictureId() != null){
			if(!mPictureFlag.equals("success") || !mEnvelopeFlag.equals("success")){
				save_tvw.setClickable(false);
				save_tvw.setTextColor(getResources().getColor(R.color.gray));
			}
			else{
				save_tvw.setClickable(true);
				save_tvw.setOnClickListener(this);
				save_tvw.setTextColor(getResources().getColor(R.color.white));
			}
		}
		else{
			if(!mEnvelopeFlag.equals("success")){
				save_tvw.setClickable(false);
				save_tvw.setTextColor(getResources().getColor(R.color.gray));
			}
			else{
				save_tvw.setClickable(true);
				save_tvw.setOnClickListener(this);
				save_tvw.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}
	
	class LoginOutTask extends AsyncTask<Void, Void, GeneralResult>{
		@Override
		protected GeneralResult doInBackground(Void... params) {
			String response;
			GeneralResult result = null;
			try {
				// Any exception in the post or the parse leaves result null, which onPostExecute
				// turns into message 402.
				response = HttpCommunicateClient.getInstance().post(HttpCummunicateUtil.getlogoutRequestBody("M"),new URI(HttpCummunicateUtil.LOGIN_OUT_REQUEST_URL), getApplicationContext());
				result = DataParsing.getInstance().parsingXMLData(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(GeneralResult result) {
			super.onPostExecute(result);
			
			// Local image files are deleted only on a "success" status. A null result posts 402.
			// Any other status shows the server's message.
			if(result != null){
				if("success".equals(result.getStatus())){
					ImageUtil.deleteFile();
					handlerMg.obtainMessage(401).sendToTarget();
				}else{
					ProgressDialogUtil.dismissProgressDialog();
					DialogBuilderUtil.showWarningMessageDialog(MailDetailActivity.this, result.getMessage());
				}
			}
			else{
				handlerMg.obtainMessage(402).sendToTarget();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MailDetailActivity.this, ImageDetailsActivity.class);
				// Pages start at index 1 because onePhotoClickListener uses index 0 for the
				// envelope.
				intent.putExtra("extra_image_id", position+1);
				intent.putExtra("mailInfo", mailInfo);
				startActivity(intent);
	}
}
