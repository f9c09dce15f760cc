/*
 * Hosts the main screen: a FragmentTabHost with four tabs (products, social circle, contacts, me).
 * Each tab change drives updateTabVisibility, which reconfigures the shared toolbar's search
 * field, search-type selector, title, contact sub-tabs and right button. The contacts tab has two
 * sub-tabs; the chosen one is kept in selectedTab and forwarded to ContactFragment, which gets its
 * pages from getTabFragments. onCreate starts a location report when logged in and sends a version
 * check, whose reply onEvent handles once and may use to offer an APK download through the system
 * DownloadManager. A back press must be repeated within two seconds to reach the default handling.
 */
package com.ralberen.tiexincha.activity;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CheckApkPackageRequest;
import com.ralberen.tiexincha.request.UpdateUserLocationRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *<p> 主界面
 */
public class MainActivity extends ToolbarActivity implements View.OnClickListener,
                                                             TabHost.OnTabChangeListener,
                                                             ContactFragment.TabProvider {


	/**
	 * Version data of an available APK, read from the checkApkPackage reply.
	 */
	private class ApkInfo {
		public String versionName;
		public int versionCode;
		public String path;

		public ApkInfo(JSONObject jsonApk) {
			this.versionCode = JsonUtils.getInt(jsonApk, "versionCode");
			this.versionName = JsonUtils.getString(jsonApk, "versionName");
			this.path = JsonUtils.getString(jsonApk, "path");
		}
	}


	private PopupWindow  typePopup;// 类型选择的弹窗
	/**
	 * 0 means products and 1 means shops; it is set from the type popup and passed to search and
	 * to ProductFragment.
	 */
	private int          selectedType    = 0;// 当前选中的类型
	FragmentTabHost tabHost;// 选项窗
	private View tabLayout;  // tab layout
	private TextView titleText;// 头部标题
	private TextView rightText;// 右边区域
	private View searchText;// 查询区域
	private TextView mainSearchType;// 查询类型
	private LayoutInflater inflater;// 填充器
	private TextView  messageTab;// 消息
	private TextView  contactsTab;// 联系人
	/**
	 * Contacts sub-tab index, 0 for messages and 1 for contacts, kept so it can be applied again
	 * when the contacts tab is shown.
	 */
	private int       selectedTab = 0;// 被选中的tab
	public List<TabInfo> tabs = new ArrayList<TabInfo>();

	/**
	 * tab 数据模型
	 */
	public class TabInfo {
		public String   tag;// 标记值
		public int      titleRes;// 标题
		public int      iconRes;// 图标
		public Class   fragmentClass;

		public TabInfo(String tag, int titleRes, int iconRes, Class fragmentClass) {
			this.tag = tag;
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.fragmentClass = fragmentClass;
		}
	}

	/**
	 * 创建tab view
	 * @param tabInfo tab info
	 * @return tab view
	 */
	private View createTabView(TabInfo tabInfo) {
		View view = inflater.inflate(R.layout.tab_item_layout,null);
		ImageView img = (ImageView) view.findViewById(R.id.tab_img);
		img.setImageResource(tabInfo.iconRes);
		TextView text = (TextView) view.findViewById(R.id.tab_text);
		text.setText(tabInfo.titleRes);
		return view;
	}

	/**
	 * 检测到新版本
	 * @param apkInfo apk
	 */
	private void onEventReceived(final ApkInfo apkInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog message embeds the new version name through the msg_new_version format
		// string.
		String title = getString(R.string.msg_new_version, apkInfo.versionName);
		builder.setTitle(R.string.new_version);
		builder.setMessage(title);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(apkInfo.path);
				// The download is queued only after the user confirms; cancel does nothing
				// further.
				DownloadManager.Request request = new DownloadManager.Request(uri);

				// Filter types
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

				// Show in the statusbar
				String title = getString(R.string.app_name) + apkInfo.versionName + ".apk";
				// The same string is the notification title and the file name in the public
				// Downloads directory; version 1.2.0 gives the app name followed by 1.2.0.apk.
				request.setTitle(title);
				request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, title);

				// Set MIME type
				request.setMimeType("application/vnd.android.package-archive");

				// Notify user when download is completed
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

				dm.enqueue(request);
			}
		});

		builder.show();
	}

	/**
	 * 选择
	 * @param tabIndex tab index
	 */
	private void selectTab(int tabIndex) {
		// Only indexes 0 and 1 change which label is highlighted, but any index is still forwarded
		// and stored.
		if (tabIndex == 0) {
			messageTab.setSelected(true);
			contactsTab.setSelected(false);
		} else if (tabIndex == 1) {
			messageTab.setSelected(false);
			contactsTab.setSelected(true);
		}

		ContactFragment mf = (ContactFragment)getSupportFragmentManager()
				.findFragmentByTag("tag_contact");
		// The contact fragment may not exist yet if its tab was never shown; in that case
		// updateTabVisibility applies selectedTab later.
		if (mf != null) {
			mf.switchTab(tabIndex);
		}

		selectedTab = tabIndex;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 opens UserInfoEditorRegistActivity, which is itself started for a result,
		// so another code 1 from it opens the editor again; code 2 opens RegisterGuardActivity
		// without waiting for a result.
		if (resultCode == 1){
			Intent intent = new Intent(this,UserInfoEditorRegistActivity.class);
			startActivityForResult(intent,0);
		}else if (resultCode == 2) {
			Intent intent = new Intent(this,RegisterGuardActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The right button acts only on the contacts tab: logged-in users go to adding a
			// friend, others to the login screen.
			case R.id.right_text:
				// 只有在消息页面点右边进入加好友页面
				if ("tag_contact".equals(tabHost.getCurrentTabTag())) {
					if (AppUtils.isLoggedIn(MainActivity.this)) {
						Intent addIntent = new Intent(MainActivity.this, ChatAddFriendActivity.class);
						startActivity(addIntent);
					} else {
						Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
						startActivity(loginIntent);
					}
				}
				break;
			// A product search receives the current product/shop type, the social circle tab opens
			// its own search, and other tabs ignore the tap.
			case R.id.search_text:
				// 商品请求查询
				if ("tag_product".equals(tabHost.getCurrentTabTag())) {
					Intent searchIntent = new Intent(this, SearchAllActivity.class);
					searchIntent.putExtra("searchType", selectedType);
					startActivity(searchIntent);
				} else if("tag_person".equals(tabHost.getCurrentTabTag())){
					Intent searchIntent = new Intent(this, ServiceSearchActivity.class);
					startActivity(searchIntent);
				}
				break;
			case R.id.type_goods:
				// Picking a type updates the label, closes the popup and, if the product fragment
				// exists, switches its list to the same type.
				selectedType = 0;
				mainSearchType.setText(R.string.product);
				typePopup.dismiss();
				ProductFragment f = (ProductFragment)getSupportFragmentManager()
						.findFragmentByTag("tag_product");
				if (f != null) {
					f.setListType(selectedType);
				}
				break;
			case R.id.type_shop:
				selectedType = 1;
				mainSearchType.setText(R.string.shop);
				typePopup.dismiss();
				ProductFragment fS = (ProductFragment)getSupportFragmentManager()
						.findFragmentByTag("tag_product");
				if (fS != null) {
					fS.setListType(selectedType);
				}
				break;
			case R.id.main_search_type:
				//类型选择PopupWindow弹窗
				int offX = -(int)getResources().getDimension(R.dimen.activity_horizontal_margin);
				// The popup is shifted left by the horizontal activity margin relative to the
				// label.
				typePopup.showAsDropDown(v, offX, 0);
				break;
			case R.id.tab_left:
				selectTab(0);
				break;
			case R.id.tab_right:
				selectTab(1);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		inflater = LayoutInflater.from(this);//填充器
		//工具栏布局
		initToolbar();

		searchText = findViewById(R.id.search_text);//搜索输入框
		searchText.setVisibility(View.VISIBLE);
		searchText.setOnClickListener(this);

		//搜索类型
		mainSearchType  = (TextView) findViewById(R.id.main_search_type);
		mainSearchType.setVisibility(View.VISIBLE);
		mainSearchType.setText(R.string.product);//默认显示的是产品
		mainSearchType.setOnClickListener(this);

		//搜索类型弹窗：产品/企业店铺
		View popupView = getLayoutInflater().inflate(R.layout.search_type_select_item, null);
		popupView.findViewById(R.id.type_goods).setOnClickListener(this);
		popupView.findViewById(R.id.type_shop).setOnClickListener(this);
		// A focusable popup; the empty background drawable, together with setOutsideTouchable,
		// lets taps outside dismiss it.
		typePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		typePopup.setTouchable(true);
		typePopup.setOutsideTouchable(true);
		typePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));

		//扫描图标
		findViewById(R.id.scan).setOnClickListener(this);

		resetToolbarStyle();

		tabLayout = findViewById(R.id.tab_layout);
		messageTab = (TextView) tabLayout.findViewById(R.id.tab_left);
		messageTab.setText(R.string.message);
		messageTab.setOnClickListener(this);
		contactsTab = (TextView) tabLayout.findViewById(R.id.tab_right);
		contactsTab.setText(R.string.contacts);
		contactsTab.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.toolbar_title);
		rightText = (TextView) findViewById(R.id.right_text);

		tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		//商品首页
		TabInfo productInfo = new TabInfo("tag_product", R.string.tab_home, R.drawable.tab_products_bg, ProductFragment.class);
		tabs.add(productInfo);
		//社会圈
		TabInfo personInfo = new TabInfo("tag_person", R.string.tab_social_circle, R.drawable.tab_social_ircle_bg, SocialCircleFragment.class);
		tabs.add(personInfo);
		//联系人(即时通讯)
		TabInfo contactTab = new TabInfo("tag_contact", R.string.tab_contact, R.drawable.tab_talk_bg, ContactFragment.class);
		tabs.add(contactTab);
		//我的信息
		TabInfo meTab = new TabInfo("tag_me", R.string.tab_me, R.drawable.tab_me_bg, MeFragment.class);
		tabs.add(meTab);

		// Each tab's tag later selects its toolbar layout in updateTabVisibility and is used to
		// find fragments by tag.
		for(TabInfo info: tabs) {
			TabHost.TabSpec tab = tabHost.newTabSpec(info.tag);
			tab.setIndicator(createTabView(info));
			tabHost.addTab(tab, info.fragmentClass, null);
		}
		tabHost.setOnTabChangedListener(this);
		// updateTabVisibility is also called directly, so the toolbar matches the product tab from
		// the start.
		tabHost.setCurrentTabByTag("tag_product");
		updateTabVisibility("tag_product");

		// 开始收集地理位置，仅在已登录时执行
		startLocationUpdate();

		// 检查新版本，结果在 onEvent 中处理
		EventBus.getDefault().register(this);
		// The bus is registered before the request is sent, so the checkApkPackage reply has a
		// receiver.
		try {
			UserInfo user = UserInfo.getCurrent(this);
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// The installed versionCode is sent with the user's phone, or with an empty string
			// when there is no current user.
			ApiClient.getInstance(this).send(new CheckApkPackageRequest(versionCode, user == null ? "" : user.phone));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEvent(Object obj) {
		if (obj instanceof ServerResult) {
			ServerResult r = (ServerResult) obj;
			// Only the version-check reply is handled, and status 0 offers the update; the bus is
			// unregistered after the first reply whatever its status, so later events are not
			// received.
			if ("checkApkPackage".equals(r.code)) {
				if (r.status == 0) {
					ApkInfo apkInfo = new ApkInfo(r.data);
					onEventReceived(apkInfo);
				}
				EventBus.getDefault().unregister(this);
			}
		}
	}

	private long    lastBackPressTime = 0L;// 上次点击后退的时间值

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		long ct = SystemClock.elapsedRealtime();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press more than 2000 ms after the previous one is consumed with a hint, and
			// one within that window reaches the default handling. For example, presses at 10000
			// ms and 11500 ms differ by 1500, so the second passes through.
			if (ct - lastBackPressTime > 2 * 1000) {
				lastBackPressTime = ct;
				AppUtils.showToast(this, R.string.press_back_again);
				ret = true;
			}
		}
		// Every key other than back, and a quick second back press, go to the superclass.
		if (!ret) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	/**
	 * 更新title标题等
	 * @param tag The tag of the tab fragment
	 */
	private void updateTabVisibility(String tag) {
		// Each branch sets the visibility of the search field, type selector, title, contact
		// sub-tabs and right button for one tab tag.
		if ("tag_product".equals(tag)) {
			// 首页
			resetToolbarStyle();// reset tab activity's style
			searchText.setVisibility(View.VISIBLE);
			mainSearchType.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
			rightText.setVisibility(View.GONE);
			// The product tab sets the toolbar alpha to 0 after resetToolbarStyle.
			setToolbarAlpha(0.0F);
		} else if ("tag_money".equals(tag)) {
			// 互利页
			resetToolbarStyle();
			searchText.setVisibility(View.GONE);
			titleText.setText(R.string.tab_mutually_beneficial_title);
			titleText.setVisibility(View.VISIBLE);
			tabLayout.setVisibility(View.GONE);
			rightText.setVisibility(View.GONE);
		} else if ("tag_person".equals(tag)) {
			// 人脉页

			resetToolbarStyle();
			searchText.setVisibility(View.VISIBLE);
			// The social circle tab shows the search field without the product/shop selector; its
			// search opens ServiceSearchActivity with no type.
			mainSearchType.setVisibility(View.GONE);
			titleText.setText(R.string.tab_social_circle);
			titleText.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
			rightText.setVisibility(View.GONE);
		} else if ("tag_me".equals(tag)) {
			// 我的页
			setPrimaryToolbarStyle();
			searchText.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			// The me tab uses the logged-in user's name as the title, or the tab label when no one
			// is logged in.
			if (AppUtils.isLoggedIn(this)) {
				UserInfo userInfo = UserInfo.getCurrent(this);
				titleText.setText(userInfo.userName);
			} else {
				titleText.setText(R.string.tab_me);
			}
			tabLayout.setVisibility(View.GONE);
			rightText.setVisibility(View.GONE);

		} else if ("tag_contact".equals(tag)) {
			// 联系人页
			resetToolbarStyle();
			searchText.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			tabLayout.setVisibility(View.VISIBLE);
			// Applies the stored sub-tab again, so the highlighted label and ContactFragment agree
			// after switching back.
			selectTab(selectedTab);

			// Only the contacts tab installs the right-side icon and routes its clicks to the
			// right_text case of onClick.
			setRightText(R.drawable.shizhijia, 0);
			setRightClickListener(this);
		}
	}

	private void startLocationUpdate() {
		// Sends one update for each location the listener receives, passing longitude before
		// latitude.
		if (AppUtils.isLoggedIn(this)) {

			LocationHelper.requestLocation(this, new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation bdLocation) {
					double latitude = bdLocation.getLatitude();
					double longitude = bdLocation.getLongitude();
					UserInfo userInfo = UserInfo.getCurrent(MainActivity.this);
					UpdateUserLocationRequest request = new UpdateUserLocationRequest(userInfo.salesManId, longitude, latitude);
					ApiClient.getInstance(MainActivity.this).send(request);
				}
			});
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// 切换选项
		updateTabVisibility(tabId);

	}

	@Override
	public List<ContactFragment.TabItem> getTabFragments() {
		// Two pages for ContactFragment: index 0 is the conversation list and index 1 the contact
		// list, matching the indexes selectTab forwards.
		List<ContactFragment.TabItem> list = new ArrayList<ContactFragment.TabItem>(2);
		list.add(new ContactFragment.TabItem("message", ConversationListFragment.class,null));
		list.add(new ContactFragment.TabItem("message", ContactListFragment.class, null));
		return list;
	}

}
