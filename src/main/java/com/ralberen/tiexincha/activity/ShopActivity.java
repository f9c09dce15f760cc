/*
 * Shows one shop's page: a header with logo, name, distance, address and phone, a rotating strip
 * of the shop's checked service tags, and a two-page pager for products and shop info. Each time
 * the screen resumes it registers for events, gets a location fix, and sends a detail request with
 * the fix and the current user id. The result comes back through onEvent, which replaces shopInfo
 * and rebinds the views. The intent's isEditor flag picks between an editor panel and the visitor
 * contact bar. The visitor bar offers call, chat and a collect button that flips its state at once
 * and flips back if the server refuses the change.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.model.CustomTag;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CancelCollectRequest;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.request.UserCollectRequest;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.TagAutoSwitcher;
import com.ralberen.tiexincha.view.ViewPagerTabs;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends ToolbarActivity {

    /**
     * Holds only the tags whose checked flag is set. It is declared as an ArrayList, which the
     * tag-switcher click handler relies on when it casts the list for the intent extra.
     */
    private List<CustomTag> tagList = new ArrayList<CustomTag>();

    /**
     * 商店ID
     */
    private String shopId;
    private ViewPager pager;
    private ViewPagerTabs tabs;
    private ShopProductFragment productFragment;
    private ShopInfoFragment infoFragment;
    private TagAutoSwitcher tagSwitcher;

    private String[] tabTitles;
    private View contactLayout;
    private View editorPanel;
    private Button collectButton;

    /**
     * Fixed for the screen's life by the intent; false when the extra is absent.
     */
    private boolean isEditor;

    /**
     * 获取商店的请求handle
     */
    private RequestHandle requestHandle;

    /**
     * Starts as an empty object from onCreate, so click handlers that run before any detail
     * arrives read default fields rather than a null reference.
     */
    private ShopInfo shopInfo;

    /**
     * Filled from the latest location fix and sent with the detail request; the shop distance
     * shown comes back from the server, not from these fields.
     */
    private double longitude;
    private double latitude;

    private ImageView headBackground;
    private ImageView shopHead;
    private TextView shopName;
    private TextView shopNumber;
    private TextView shopDistance;
    private TextView shopAddress;
    /**
     * Only called after a parsed detail result, so shopInfo here is the server copy. The logo load
     * also triggers imageLoadListener, which paints the blurred header.
     */
    private void bindShopInfo() {

        String shopHeadUrl = shopInfo.logoImgPath;
        if (shopHeadUrl != null && !TextUtils.isEmpty(shopHeadUrl)) {
            shopHead.setDrawingCacheEnabled(true);
            ImageLoader.getInstance().displayImage(shopHeadUrl, shopHead, imageLoadListener);
        }
        shopName.setText(shopInfo.shopName);
        // -1 or less means the distance is unknown, and the label shows the unknown string instead
        // of a formatted distance.
        if (shopInfo.distance > -1) {
            shopDistance.setText(getString(R.string.pre_distance) + AppUtils.formatDistance(this, shopInfo.distance));
        } else {
            shopDistance.setText(getString(R.string.pre_distance) + getString(R.string.unKnow));
        }

        shopAddress.setText(getString(R.string.pre_address) + shopInfo.address);
        shopNumber.setText(getString(R.string.pre_phone) + shopInfo.phoneNo);

        // The list is rebuilt only when the server sends tags. If none are checked, the no-tag
        // view and the switcher keep their previous visibility.
        if (shopInfo.tagServices != null && shopInfo.tagServices.size() > 0) {
            tagList.clear();
            for (CustomTag tag : shopInfo.tagServices) {
                if (tag.checked) {
                    tagList.add(tag);
                }
            }
            if (tagList.size() != 0) {
                findViewById(R.id.shop_no_tag).setVisibility(View.GONE);
                tagSwitcher.setVisibility(View.VISIBLE);
                tagSwitcher.setTagList(tagList);
            }
        }

        // The info page gets the same object, so both views show one copy of the shop data.
        infoFragment.setShopInfo(shopInfo);
    }

    SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // Blurs the loaded logo with radius 10 for the header background. The logo view
                // itself keeps the sharp image set by the loader.
                Bitmap bitmap = AppUtils.blur(loadedImage, 10);
                headBackground.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * 列表数据加载次数
     */
    private int loadCount = 0;

    /**
     * A nesting counter, so overlapping loads show a single progress dialog. Example: begin,
     * begin, end, end moves the count 0→1 (shown), 1→2, 2→1, 1→0 (dismissed). Each beginLoading
     * must be matched by exactly one endLoading.
     */
    private void beginLoading() {
        if (loadCount++ == 0) {
            showProgress(0);
        }
    }

    /**
     * Uses a post-decrement, so the dialog is dismissed only on the call that takes the count from
     * 1 to 0.
     */
    private void endLoading() {
        if (loadCount-- == 1) {
            dismissProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        shopId = getIntent().getStringExtra("shopId");
        // Decides the page mode below. In editor mode collectButton is never assigned and stays
        // null.
        isEditor = getIntent().getBooleanExtra("isEditor", false);

        contactLayout = findViewById(R.id.shop_contact_layout);
        editorPanel = findViewById(R.id.editor_panel);

        initToolbar();
        setBackVisible(true);

        // The right toolbar action opens the share dialog; shareListener builds its content from
        // whatever shopInfo holds at tap time.
        setRightText(R.drawable.share_icon_gray, 0);
        setRightClickListener(shareListener);

        // 设定页面模式
        resetToolbarStyle();
        // Editor mode hides the contact bar and wires only the edit button. Visitor mode wires
        // call, chat and collect, so those ids never reach actionListener in editor mode.
        if (isEditor) {
            setTitleRes(R.string.business_info);
            contactLayout.setVisibility(View.GONE);
            editorPanel.setVisibility(View.VISIBLE);

            findViewById(R.id.btn_shop_info_editor).setOnClickListener(actionListener);
        } else {
            setTitleRes(R.string.shop_homepage);
            contactLayout.setVisibility(View.VISIBLE);
            editorPanel.setVisibility(View.GONE);

            findViewById(R.id.send_sms).setOnClickListener(actionListener);
            findViewById(R.id.call).setOnClickListener(actionListener);

            collectButton = (Button) findViewById(R.id.collect);
            collectButton.setOnClickListener(actionListener);
            collectButton.setVisibility(View.VISIBLE);
        }
        headBackground = (ImageView) findViewById(R.id.head_background);
        shopHead = (ImageView) findViewById(R.id.shop_head);
        shopName = (TextView) findViewById(R.id.shop_name);
        shopNumber = (TextView) findViewById(R.id.shop_number);

        shopAddress = (TextView) findViewById(R.id.shop_address);
        shopAddress.setOnClickListener(actionListener);

        shopDistance = (TextView) findViewById(R.id.shop_distance);
        findViewById(R.id.call_btn).setOnClickListener(actionListener);
        tagSwitcher = (TagAutoSwitcher) findViewById(R.id.tag_switcher);
        tagSwitcher.setOnClickListener(actionListener);

        // 初始化商品和商店信息页
        // a recreated activity gets back the pages the pager had added, under the pager's own tags
        FragmentManager fm = getSupportFragmentManager();
        // The pager adapter only calls getItem for pages it has not yet added. Without picking up
        // the restored instances, infoFragment would point at a fragment that is never shown, and
        // setShopInfo would update nothing visible.
        productFragment = (ShopProductFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        if (productFragment == null) {
            productFragment = new ShopProductFragment();
        }
        infoFragment = (ShopInfoFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        if (infoFragment == null) {
            infoFragment = new ShopInfoFragment();
        }
        // Only the product page needs the id up front; the info page is filled later by
        // bindShopInfo.
        productFragment.setShopId(shopId);

        // 初始化标签内容
        tabTitles = new String[2];
        tabTitles[0] = getResources().getString(R.string.product);
        tabTitles[1] = getResources().getString(R.string.shop);

        // 初始化顶部标签
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ShopPagerAdapter(getSupportFragmentManager()));

        tabs = (ViewPagerTabs) findViewById(R.id.pager_tabs);
        tabs.setViewPager(pager);
        // The tabs act as the pager's page-change listener, so the tab indicator follows swipes.
        pager.setOnPageChangeListener(tabs);

        shopInfo = new ShopInfo();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels the detail request held in requestHandle when a dialog this activity listens to
        // is dismissed, so a backed-out load does not bind later.
        ApiClient.cancelHandle(requestHandle);
    }

    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.call:
                case R.id.call_btn:
                    // 联系电话
                    String phone = shopInfo.phoneNo;
                    if (!TextUtils.isEmpty(phone)) {
                        AppUtils.callPhone(ShopActivity.this, phone);
                    } else {
                        AppUtils.showToast(ShopActivity.this, R.string.the_shop_is_no_phone_number);
                    }
                    break;
                case R.id.send_sms:

                    // A guest is sent to login with request code 0. Otherwise a one-to-one chat
                    // opens with the shop owner's user id turned into a string.
                    if (!AppUtils.isLoggedIn(ShopActivity.this)) {
                        Intent intent = new Intent(ShopActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        ChatActivity.start(ShopActivity.this, shopInfo.userId + "", TIMConversationType.C2C);
                    }
                    break;
                case R.id.collect:
                    // 收藏
                    // 1. 检查状态，未收藏则收藏，已收藏则取消收藏
                    // 2. 执行任务
                    // 3. 变更按钮状态


                    if (!AppUtils.isLoggedIn(ShopActivity.this)) {
                        AppUtils.showToast(ShopActivity.this, R.string.hint_login_first);
                    } else {
                        // The toggle is optimistic: the flag and button change before the server
                        // replies. onEvent flips the flag back when the reply has a non-zero
                        // status.
                        if (shopInfo.isCollect) {
                            List<ShopInfo> list = new ArrayList<ShopInfo>();
                            list.add(shopInfo);

                            CancelCollectRequest request = CancelCollectRequest.createForShops(list, AppUtils.getUserId(ShopActivity.this));
                            ApiClient.getInstance(ShopActivity.this).send(request);
                            // The cancel request takes a list, here holding the single current
                            // shop.
                            shopInfo.isCollect = false;
                            updateCollectButton();
                        } else {
                            UserCollectRequest request = new UserCollectRequest(shopInfo.shopId, null, AppUtils.getUserId(ShopActivity.this));
                            ApiClient.getInstance(ShopActivity.this).send(request);
                            shopInfo.isCollect = true;
                            updateCollectButton();
                        }
                    }
                    break;
                case R.id.tag_switcher:
                    Intent tagIntent = new Intent(ShopActivity.this, ShopInfoActivity.class);
                    tagIntent.putExtra("shop_logo", shopInfo.logoImgPath);
                    tagIntent.putExtra("shop_name", shopInfo.shopName);
                    // The cast holds because tagList is created as an ArrayList; the next screen
                    // gets only the checked tags.
                    tagIntent.putParcelableArrayListExtra("shop_tag_list", (ArrayList<? extends Parcelable>) tagList);
                    startActivity(tagIntent);
                    break;

                case R.id.btn_shop_info_editor://商家编辑界面
                    Intent startIntent = new Intent(ShopActivity.this, ShopInfoEditorActivity.class);
                    startActivity(startIntent);
                    break;

                case R.id.shop_address:
                    Intent shopAddressIntent = new Intent(ShopActivity.this, ShopAreaActivity.class);
                    // locX and locY go to the map screen as separate doubles; it builds its point
                    // with locY as latitude and locX as longitude.
                    shopAddressIntent.putExtra("loc_x", shopInfo.locX);
                    shopAddressIntent.putExtra("loc_y", shopInfo.locY);
                    shopAddressIntent.putExtra("address", shopInfo.address);
                    shopAddressIntent.putExtra("distance", shopInfo.distance);

                    startActivity(shopAddressIntent);

                    break;
            }
        }
    };

    /**
     * Null checks are needed because collectButton is only assigned in visitor mode. The selected
     * state and text both follow shopInfo.isCollect.
     */
    private void updateCollectButton() {
        if (shopInfo.isCollect) {
            if (collectButton != null) {
                collectButton.setSelected(true);
                collectButton.setText(R.string.has_collect);
            }
        } else {
            if (collectButton != null) {
                collectButton.setSelected(false);
                collectButton.setText(R.string.favorites);
            }
        }
    }

    /*
     * 事件回调
     */
    public void onEvent(Object event) {
        // Status 0 means success. Results are told apart by their code string, and any other event
        // type is ignored.
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if (result.status == 0) {
                if ("getShopDetail".equals(result.code)) {
                    endLoading();
                    // A null parse keeps the previous shopInfo and views, but the load is still
                    // counted as finished above.
                    ShopInfo parsed = ShopInfo.parseShop(result.data);
                    if (parsed != null) {
                        shopInfo = parsed;
                        bindShopInfo();
                        updateCollectButton();
                    }
                } else if ("userCollect".equals(result.code)) {
                    AppUtils.showToast(this, result.message);
                    // The cached detail for this shop is dropped so the next resume fetches a
                    // fresh collect state instead of the stale cached one.
                    RequestCache.deleteCacheByKey(GetShopDetailRequest.cacheKeyFor(shopInfo.shopId));
                } else if ("cancelCollect".equals(result.code)) {
                    AppUtils.showToast(this, R.string.cancel_collect);
                    RequestCache.deleteCacheByKey(GetShopDetailRequest.cacheKeyFor(shopInfo.shopId));
                }
            } else {
                // only the detail request counts as a load; a refused collect puts the button back
                if ("getShopDetail".equals(result.code)) {
                    endLoading();
                } else if ("userCollect".equals(result.code) || "cancelCollect".equals(result.code)) {
                    // Flipping back works because the click already flipped the flag once.
                    // Example: true→false on tap, then a refused cancel sets it back to true.
                    shopInfo.isCollect = !shopInfo.isCollect;
                    updateCollectButton();
                }
                AppUtils.showToast(this, result.message);
            }
        }
    }

    /*
     * Life Cycle
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume. Results that arrive while paused are not delivered
        // here, so their loads are never ended.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Runs on every resume, so the header reloads each time the screen comes back, not just on
        // first open.
        beginLoading();
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                longitude = bdLocation.getLongitude(); // 经度
                latitude = bdLocation.getLatitude(); // 纬度

                UserInfo userInfo = UserInfo.getCurrent(ShopActivity.this);

                int userId;
                if (userInfo == null) {
                    // A guest user has no current UserInfo, so the request carries user id 0.
                    userId = 0;
                } else {
                    userId = userInfo.userId;
                }
                GetShopDetailRequest request = new GetShopDetailRequest(
                        userId,
                        shopId,
                        longitude,
                        latitude);
                // Only the latest handle is kept; onDismiss cancels that one.
                requestHandle = ApiClient.getInstance(ShopActivity.this).send(request);
            }
        });
    }

    /*
     * 分享按钮点击事件处理
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareDialogFragment dialog = new ShareDialogFragment();
            String url = "http://www.shopapp.example/mall/h5/webService/shopDetail/" +
                    shopInfo.shopId;
            String imgUrl;
            // An empty or null logo path falls back to a fixed default share image.
            if (TextUtils.isEmpty(shopInfo.logoImgPath)) {
                imgUrl = "http://www.shopapp.example/static/resources/images/share_default_icon.png";
            } else {
                imgUrl = shopInfo.logoImgPath;
            }
            // The shop's name becomes the share title and its remark the summary.
            dialog.setShareContent(shopInfo.shopName, shopInfo.remark, url, imgUrl);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            dialog.show(ft, "share");

        }
    };

    /**
     * Adapter for pager
     */
    private class ShopPagerAdapter extends FragmentPagerAdapter {

        public ShopPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two tab titles and the two fragment fields.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = productFragment;
                    break;
                case 1:
                    fragment = infoFragment;
                    break;
                default:
                    // Unreachable while getCount returns 2; any other position is treated as a
                    // programming error.
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return fragment;
        }
    }
}
