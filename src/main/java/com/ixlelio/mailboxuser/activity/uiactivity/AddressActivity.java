/*
 * Lets the user pick, add and delete saved postal addresses on a two-page pager: page 0 lists
 * addresses from MailBoxService and page 1 is an entry form. The user id read from the
 * "smart_scan_user" preferences in onCreate scopes the address queries and inserts. Picking a row
 * writes its one-line text to the "user_address" preference and closes the screen. Deleting the
 * row that matches that text moves the preference to the first address left. Every reload goes
 * through getAddressList, which drops rows that repeat an earlier row's nickname and address text.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.UserAddress;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.PullToRefreshSwipeMenuListView;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.SwipeMenu;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.SwipeMenuCreator;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.SwipeMenuItem;
import com.ixlelio.mailboxuser.activity.sqlite.MailBoxService;
import com.ixlelio.mailboxuser.activity.util.DialogBuilderUtil;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends BaseActivity{
	private View addressListView;
	private View addressAddView;
	private TextView adrs_cancel;
	private TextView add_backBt;
	private TextView item_other;
	private TextView add_bt1,add_bt2;
	private AddressAdapter addressAdapter;
	private NoScrollViewPager viewPager;	
	private List<View> viewList;//view数组  
	private PullToRefreshSwipeMenuListView addressLV;
	private EditText nickName_txt,street1_txt,street2_txt,city_txt,state_txt,zipcode_txt,country_txt;
	/**
	 * One instance is refilled field by field from the form on each save and then passed to
	 * insterPUserAccount.
	 */
	private UserAddress userAddress = new UserAddress();
	/**
	 * Snapshot of the form text taken by getEditTxtStr; checkNull and saveUserAddress read these
	 * fields, so getEditTxtStr must run before them.
	 */
	private String nickNameStr,street1Str,street2Str,cityStr,stateStr,zipcodeStr,countryStr;
	private MailboxUserApplication mailboxUserApplication;
	private MailBoxService mailBoxService;
	String mStoreId,mUserId;
	SwipeMenuCreator creator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout resizes when the keyboard opens, and the keyboard stays hidden when the
        // screen first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.address_main);
		MailboxUserApplication.mSwipeMainTag = false;
		// A missing key yields "", so mStoreId and mUserId are never null; an empty user id is
		// passed to the queries unchanged.
		mStoreId = getSharedPreferences("smart_scan_user",
				Context.MODE_PRIVATE).getString("store_id", "");
		mUserId = getSharedPreferences("smart_scan_user",
				Context.MODE_PRIVATE).getString("user_id", "");
		mailboxUserApplication = (MailboxUserApplication) this.getApplication();
		mailBoxService = MailBoxService.getInstance(this);
		viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
		LayoutInflater mInflater = getLayoutInflater();
		addressListView = mInflater.inflate(R.layout.address_list, null);
		addressAddView = mInflater.inflate(R.layout.address_add, null);
		//每个页面的view数据
		viewList = new ArrayList<View>();
		// The order of this list sets the page indexes used by every setCurrentItem call: 0 is the
		// list and 1 is the form.
		viewList.add(addressListView);
		viewList.add(addressAddView);
		addressLV = (PullToRefreshSwipeMenuListView) addressListView.findViewById(R.id.address_list);
		// Pull-to-refresh and load-more are off, so the list reloads only in onResume and after a
		// save or a delete.
		addressLV.setPullRefreshEnable(false);
		addressLV.setPullLoadEnable(false);

        // create a MenuCreator
            creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
            	
                // create "delete" item
	        	SwipeMenuItem deleteItem = new SwipeMenuItem(
			                getApplicationContext());
			        // set item background
	            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0,
		                    0)));
	            // 60 dp is converted to pixels for the device's screen density.
	            deleteItem
		                    .setWidth(MailBoxUserUtil.dip2px(getApplicationContext(), 60));
		            deleteItem.setTitle("Delete");
		            deleteItem.setTitleSize(18);
		            deleteItem.setTitleColor(0xFFFFFFFF);
		            // add to menu
		        menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        addressLV.setMenuCreator(creator);
        addressLV.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				// index is the tapped item's place in the swipe menu; the creator adds only
				// Delete, at index 0.
				switch (index) {
					case 0:
						AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
						builder.setMessage("Are you sure to delete the address?");
						builder.setTitle("Message");
						builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row is deleted before getAddressList runs below, so the
								// replacement choice is taken only from the rows that remain.
								mailBoxService.deletePUserAccount(addressAdapter
										.getAddressList().get(position));
								String userAddressStr = getSharedPreferences(
										"smart_scan_user", Context.MODE_PRIVATE)
										.getString("user_address", "");
								// The adapter still holds the list from before the delete, so
								// position still points at the removed row here.
								String deleteAddressStr = getDetailAddress(addressAdapter
										.getAddressList().get(position));
								// The stored choice is matched by its built string, so
								// getDetailAddress must keep producing the same text for the same
								// row. A deleted choice gives way to the first address left, or
								// to none.
								if(userAddressStr.equals(deleteAddressStr)){
									List<UserAddress> leftList = getAddressList();
									getSharedPreferences(
											"smart_scan_user", Context.MODE_PRIVATE)
											.edit().putString("user_address"
											, leftList.isEmpty() ? "" : getDetailAddress(leftList
													.get(0))).apply();
								}
								// A new adapter over a fresh query replaces the old one, whose
								// list still contains the deleted row.
								addressAdapter = new AddressAdapter(getAddressList());
								addressLV.setAdapter(addressAdapter);
								addressAdapter.notifyDataSetChanged();
							}
						});
						builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
						break;
					case 1:
						break;
				}
			}
        });
		instantiateListView();
		instantiateAddView();
		viewPager.setAdapter(new MyPagerAdapter(viewList));
		viewPager.setCurrentItem(0);		
	}

	/**
	 * Builds the one-line text that is shown in each row and stored as "user_address". A street
	 * line is skipped only when it is null, while the other four fields are always appended, and a
	 * null one appears as "null". Example: street1 "1 Main St", street2 "" (an empty form field),
	 * city "Austin", state "TX", zip "78701", country "US" gives "1 Main St  Austin TX 78701 US",
	 * with two spaces because the empty street2 still adds its separator.
	 */
	private String getDetailAddress(UserAddress userAddress2) {
		StringBuffer strBuffer = new StringBuffer();
		if(userAddress2.getStreet1()!=null){
			strBuffer.append(userAddress2.getStreet1());
			strBuffer.append(" ");
		}
		if(userAddress2.getStreet2()!=null){
			strBuffer.append(userAddress2.getStreet2());
			strBuffer.append(" ");
		}
		strBuffer.append(userAddress2.getCity());
		strBuffer.append(" ");
		strBuffer.append(userAddress2.getState());
		strBuffer.append(" ");
		strBuffer.append(userAddress2.getZipCode());
		strBuffer.append(" ");
		strBuffer.append(userAddress2.getCountry());
		return strBuffer.toString();
	}

	private void instantiateListView() {
		adrs_cancel=(TextView) addressListView.findViewById(R.id.adrs_cancel);
		adrs_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing here leaves the "user_address" preference unchanged.
				AddressActivity.this.finish();
			}
		});
		item_other = (TextView) addressListView.findViewById(R.id.item_other);
		item_other.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddressActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
		        		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				// Switches to the form page and puts the cursor in the nickname field.
				AddressActivity.this.viewPager.setCurrentItem(1);
				AddressActivity.this.nickName_txt.requestFocus();
			}
		});
	}

	private void instantiateAddView() {
		add_backBt = (TextView) addressAddView.findViewById(R.id.add_backBt);
		add_backBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddressActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
		        		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				// Returns to the list without saving; typed text stays in the fields, because only
				// saveUserAddress clears them.
				AddressActivity.this.viewPager.setCurrentItem(0);
			}
		});
		nickName_txt = (EditText) addressAddView.findViewById(R.id.nickName_txt);
		street1_txt = (EditText) addressAddView.findViewById(R.id.street1_txt);
		street2_txt = (EditText) addressAddView.findViewById(R.id.street2_txt);
		city_txt = (EditText) addressAddView.findViewById(R.id.city_txt);
		state_txt = (EditText) addressAddView.findViewById(R.id.state_txt);
		zipcode_txt = (EditText) addressAddView.findViewById(R.id.zipcode_txt);
		country_txt = (EditText) addressAddView.findViewById(R.id.country_txt);
		
		add_bt1 = (TextView) addressAddView.findViewById(R.id.add_bt1);
		add_bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MailBoxUserUtil.closeBoard(v);
				getEditTxtStr();
				// If a field is missing, a warning shows and the form stays open with its text
				// kept.
				if(checkNull()){
					DialogBuilderUtil.showWarningMessageDialog(AddressActivity.this, R.string.null_warn);
				}else{
					saveUserAddress();
					AddressActivity.this.viewPager.setCurrentItem(0);
					// The list is reloaded from the database, with repeats removed, so the new row
					// appears.
					addressAdapter.setAddressList(getAddressList());
					addressAdapter.notifyDataSetChanged();
				}
			}
		});
		add_bt2 = (TextView) addressAddView.findViewById(R.id.add_bt2);
		// Runs the same read, check, save and reload steps as add_bt1.
		add_bt2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MailBoxUserUtil.closeBoard(v);
				getEditTxtStr();
				if(checkNull()){
					DialogBuilderUtil.showWarningMessageDialog(AddressActivity.this, R.string.null_warn);
				}else{
					saveUserAddress();
					AddressActivity.this.viewPager.setCurrentItem(0);
					addressAdapter.setAddressList(getAddressList());
					addressAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * getText().toString() gives "" for an empty field, never null, and checkNull compares against
	 * exactly that; text of only spaces counts as filled.
	 */
	private void getEditTxtStr(){
		nickNameStr = nickName_txt.getText().toString();
		street1Str = street1_txt.getText().toString();
		street2Str = street2_txt.getText().toString();
		cityStr = city_txt.getText().toString();
		stateStr = state_txt.getText().toString();
		zipcodeStr = zipcode_txt.getText().toString();
		countryStr = country_txt.getText().toString();
	}
	
	/**
	 * Fills the shared userAddress with the current user's id and the form values, inserts it, and
	 * then empties the form for the next entry.
	 */
	private void saveUserAddress(){
		userAddress.setUserId(mUserId);
		userAddress.setNickName(nickNameStr);
		userAddress.setCity(cityStr);
		userAddress.setCountry(countryStr);
		userAddress.setState(stateStr);
		userAddress.setStreet1(street1Str);
		userAddress.setStreet2(street2Str);
		userAddress.setZipCode(zipcodeStr);
		mailBoxService.insterPUserAccount(userAddress);
		clearEdittext();
	}
	
	private void clearEdittext() {
		nickName_txt.setText("");
		street1_txt.setText("");
		street2_txt.setText("");
		city_txt.setText("");
		state_txt.setText("");
		zipcode_txt.setText("");
		country_txt.setText("");
	}

	// true when a required field is empty; one of the two street lines is enough
	private Boolean checkNull(){
		Boolean nullBoolean = false;
		// && binds tighter than ||, which groups the two street checks together. Example: nickname
		// "Home", street1 "", street2 "Apt 2", with the rest filled, makes the street pair false,
		// so the method returns false and the save goes ahead.
		if("".equals(nickNameStr)|| "".equals(street1Str)
				&& "".equals(street2Str) || "".equals(cityStr)
				|| "".equals(stateStr) || "".equals(zipcodeStr)
				|| "".equals(countryStr))
			nullBoolean = true;
		return nullBoolean;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt from the database each time the screen comes back to the front.
		List<UserAddress> addressList = getAddressList();
		addressAdapter = new AddressAdapter(addressList);
		addressLV.setAdapter(addressAdapter);
		addressLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is reduced by one before it indexes the adapter's list, so list row
				// 0 is reached at click position 1.
				getSharedPreferences("smart_scan_user",
						Context.MODE_PRIVATE).edit().putString("user_address"
						, getDetailAddress(addressAdapter
								.getAddressList().get(position - 1))).apply();
				finish();
			}
		});
	}

	/**
	 * Queries the current user's addresses, then filters out repeated rows before returning them.
	 */
	private List<UserAddress> getAddressList() {
		List<UserAddress> addressList = mailBoxService.selectUserAddress(mUserId);
		addressList = removeRepeatAddress(addressList);
		return addressList;
	}
	
	/**
	 * Builds nickname and one-line address pairs with the same text layout as getDetailAddress,
	 * but keeps repeated rows.
	 */
	private List<AddressFlag> copyAddressList() {
		List<AddressFlag> addressList = new ArrayList<AddressFlag>();
		List<UserAddress> tempUserList = mailBoxService.selectUserAddress(mUserId);
		if(tempUserList!=null){
			for(UserAddress userAddress2:tempUserList){
				AddressFlag addressFlag = new AddressFlag();
				addressFlag.setNickName(userAddress2.getNickName());
				StringBuffer strBuffer = new StringBuffer();
				if(userAddress2.getStreet1()!=null){
					strBuffer.append(userAddress2.getStreet1());
					strBuffer.append(" ");
				}
				if(userAddress2.getStreet2()!=null){
					strBuffer.append(userAddress2.getStreet2());
					strBuffer.append(" ");
				}
				strBuffer.append(userAddress2.getCity());
				strBuffer.append(" ");
				strBuffer.append(userAddress2.getState());
				strBuffer.append(" ");
				strBuffer.append(userAddress2.getZipCode());
				strBuffer.append(" ");
				strBuffer.append(userAddress2.getCountry());
				addressFlag.setAddress(strBuffer.toString());
				addressList.add(addressFlag);
			}
		}
		return addressList;
	}

	/**
	 * Removes each row whose nickname and getDetailAddress text equal those of an earlier row, so
	 * the first copy of a repeat is kept. j walks down from the end, so a removal never shifts
	 * indexes that are still to be checked. Example: [A, B, A2], where A2 matches A, loses index 2
	 * while i is 0, leaving [A, B]. The list passed in is changed in place and returned.
	 */
	private List<UserAddress> removeRepeatAddress(List<UserAddress> copiedList) {
		for(int i= 0; i < copiedList.size(); i++)
			for(int j=copiedList.size() -1; j > i; j--){
				if(copiedList.get(i).getNickName()
						.equals(copiedList.get(j).getNickName())
						&& getDetailAddress(copiedList.get(i))
						.equals(getDetailAddress(copiedList.get(j))))
					copiedList.remove(j);
			}
		return copiedList;
	}

	/**
	 * Pairs a nickname with its one-line address; only copyAddressList fills it.
	 */
	class AddressFlag{
		String nickName;
		String address;
		public String getNickName() {
			return nickName;
		}
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
	}

	/**
	 * Shows one row per address, with the nickname as the title and the getDetailAddress text
	 * below it.
	 */
	class AddressAdapter extends BaseAdapter{
		private List<UserAddress> addressList;
		
		public AddressAdapter(List<UserAddress> addressList){
			this.addressList = addressList;
		}

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserAddress userAddress = addressList.get(position);
			// A new row view is inflated on every call, and convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.address_item, null);
			TextView item_title = (TextView) view.findViewById(R.id.item_title);
			TextView item_content = (TextView) view.findViewById(R.id.item_content);
			item_title.setText(userAddress.getNickName());
			item_content.setText(getDetailAddress(userAddress));
			return view;
		}

		/**
		 * Returns the adapter's own list, which the click and delete handlers use to map a
		 * position to its row.
		 */
		public List<UserAddress> getAddressList() {
			return addressList;
		}

		public void setAddressList(List<UserAddress> addressList) {
			this.addressList = addressList;
		}
		
	}
	
	/**
	 * Serves the two prebuilt page views from viewList.
	 */
	class MyPagerAdapter extends PagerAdapter{
		
	    private List<View> mListViews;
	    
	    public MyPagerAdapter(List<View> mListViews) {  
	        this.mListViews = mListViews;//构造方法，参数是我们的页卡，这样比较方便。  
	    }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) { 
	       container.removeView(mListViews.get(position));  
	       //删除页卡  
	    }  
		

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {  //这个方法用来实例化页卡  
	        container.addView(mListViews.get(position));  
	        // The view itself serves as the page key, which is what the identity check in
	        // isViewFromObject relies on.
	        return mListViews.get(position);
	    }  
		
		@Override
		public int getCount() {
			return mListViews.size();//返回页卡的数量  
		}
		

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
				
	}

}
