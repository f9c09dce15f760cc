/*
 * Shows the shop's authentication images as a one-page list and lets the user open an entry to
 * upload images, long-press a deletable entry to delete it, or add another licence. The starting
 * images come from the "authList" intent extra. fillAuthList turns them into officialItems, which
 * the list adapter then displays. An upload screen that returns RESULT_OK sets needsRefresh, and
 * onResume then reloads the list from the server. Server replies arrive in onEvent only while the
 * activity is registered with EventBus, between onResume and onPause, and are routed by
 * result.code.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.AuthItemAdapter;
import com.ralberen.tiexincha.model.AuthImageParser;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.GetShopAuthImagesRequest;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.view.ViewPagerTabs;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家认证页面
 */
public class ShopAuthenticationActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ViewPager authPager;
    private AuthPagerAdapter authPagerAdapter;
    private ViewPagerTabs authPagerTabs;

    /**
     * Rebuilt from scratch by each fillAuthList call; index 0 always holds the shop licence entry
     * created in initDefaultItems.
     */
    private List<AuthImageParser> officialItems;
    private AuthItemAdapter officialAdapter;
    private ListView officialListView;

    /**
     * Created empty by initDefaultItems and only bound to the list built for page 1.
     */
    private List<AuthImageParser> privateItems;
    private AuthItemAdapter privateAdapter;
    private ListView privateListView;

    /**
     * Raw images behind the current list; the delete reply removes an image from it and rebuilds
     * officialItems from what remains.
     */
    private List<ProductImage> authList;

    /**
     * Set by onActivityResult and consumed once in onResume, so a reload happens only after a
     * successful upload screen.
     */
    private boolean needsRefresh;

    private LayoutInflater inflater;

    /**
     * Kept, like deleteRequest, so onDismiss can cancel a request that is still running.
     */
    private RequestHandle loadRequest;
    private PrepareRequestTask deleteRequest;
    /**
     * The entry being deleted; onEvent reads its first image when the saveAuthImg reply arrives.
     */
    private AuthImageParser selectedItem;

    @Override
    public void onClick(View v) {
        // Opens the upload screen with no name or images so a new licence can be added; request
        // code 0 routes its result to onActivityResult.
        Intent intent = new Intent(this,IDInfoUploadActivity.class);
        startActivityForResult(intent, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_authentication);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.business_authentication);
        // Null when the extra is absent; fillAuthList then produces only the default entries.
        authList = getIntent().getParcelableArrayListExtra("authList");
        // Runs before the adapter is attached so officialItems already exists when instantiateItem
        // hands it to the list adapter.
        fillAuthList(authList);
        authPager = (ViewPager) findViewById(R.id.auth_pager);
        authPagerAdapter = new AuthPagerAdapter();
        authPager.setAdapter(authPagerAdapter);
        authPagerTabs = (ViewPagerTabs) findViewById(R.id.lists_pager_header);
        authPagerTabs.setViewPager(authPager);
        // Tabs are hidden because the adapter exposes a single page.
        authPagerTabs.setVisibility(View.GONE);
        authPager.setOnPageChangeListener(authPagerTabs);
        findViewById(R.id.add_other_license).setOnClickListener(this);

        inflater = LayoutInflater.from(this);
    }

    /**
     * Resets both lists, then merges the images: any image titled as the shop licence attaches to
     * entry 0 and copies its authStatus, so with several such images the last status wins; every
     * other image becomes its own appended entry, even when two share a title. Example: images
     * [licence, "X"] give two entries, licence (with one image) and "X".
     */
    private void fillAuthList(List<ProductImage> authList) {
        initDefaultItems();

        if (authList != null) {
            for(ProductImage image : authList) {
                if (getString(R.string.shop_licence).equals(image.imageTitle)) {
                    AuthImageParser item = officialItems.get(0);
                    item.addImage(image);
                    item.setStatus(image.authStatus);
                } else {
                    AuthImageParser other = new AuthImageParser();
                    other.setImageRefName(image.imageTitle);
                    other.addImage(image);
                    other.setStatus(image.authStatus);
                    officialItems.add(other);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the official list offers deletion; returning true consumes the long press so
        // onItemClick does not also fire.
        if (officialListView == parent) {
            AuthImageParser item = (AuthImageParser) officialAdapter.getItem(position);
            if (item.isDeletable()) {
                showDeleteDialog(item);
            }
        }
        return true;
    }

    private void showDeleteDialog(final AuthImageParser item) {
        final Dialog dialog = new Dialog(this,R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.confirm_pay_dialog_layout);
        // Not cancelable, so only the cancel or confirm button closes it.
        dialog.setCancelable(false);
        TextView text1 = (TextView) dialog.findViewById(R.id.text1);
        text1.setText(getString(R.string.delete) + item.getImageRefName());
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteAuthItem(item);
            }
        });
        dialog.show();
    }

    private void deleteAuthItem(AuthImageParser item) {
        // Remembered so that onEvent can find the deleted image once the server answers.
        selectedItem = item;

        UserInfo user = UserInfo.getCurrent(this);
        selectedItem.setShopId(user.shopId);
        // The shop id and the "del" action make the same upload call delete this entry rather than
        // save it; onEvent treats a saveAuthImg reply as its completion.
        item.setAction("del");
        showProgress(0);

        deleteRequest = ApiClient.getInstance(this).uploadAndSend(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (officialListView == parent) {

            Intent intent = new Intent(this, IDInfoUploadActivity.class);
            AuthImageParser item = (AuthImageParser) officialAdapter.getItem(position);
            intent.putExtra("id_name", item.getImageRefName());
            // The cast requires getImages to return an ArrayList at runtime.
            intent.putParcelableArrayListExtra("images", (ArrayList<ProductImage>) item.getImages());
            startActivityForResult(intent, 0);

        } else if(privateListView == parent){
            // Private entries open the identity card screen without waiting for a result, so they
            // never set needsRefresh.
            Intent intent = new Intent(this, PersonalIdentityCardActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 认证图片列表
     */
    private void initDefaultItems() {

        // Status 3 is only the licence entry's starting value; fillAuthList overwrites it with the
        // authStatus of any licence image.
        privateItems = new ArrayList<AuthImageParser>();
        officialItems = new ArrayList<AuthImageParser>();
        AuthImageParser shopItem = new AuthImageParser();
        shopItem.setImageRefName(getString(R.string.shop_licence));
        shopItem.setSummary(getString(R.string.shop_licence_summery));
        shopItem.setStatus(3);
        officialItems.add(shopItem);

        AuthImageParser foodItem = new AuthImageParser();
        foodItem.setImageRefName(getString(R.string.food_shop_licence));
        foodItem.setSummary(getString(R.string.food_shop_licence_summery));

        AuthImageParser idCardItem = new AuthImageParser();
        idCardItem.setImageRefName(getString(R.string.private_id_card));
        idCardItem.setSummary(getString(R.string.private_id_card_summery));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK marks a reload; it runs in onResume, which follows onActivityResult when
        // the activity returns to the front.
        if (resultCode == Activity.RESULT_OK) {
            needsRefresh = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume so server events reach this screen only while
        // it is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (needsRefresh) {
            // Cleared before requesting so later resumes do not reload again.
            needsRefresh = false;
            requestAuthList();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Either request may never have started, so each is cancelled only if present.
        if (loadRequest != null) {
            ApiClient.cancelHandle(loadRequest);
        }
        if (deleteRequest != null) {
            deleteRequest.cancelTaskAndRequest();
        }
    }

    private void requestAuthList(){
        String shopId = UserInfo.getCurrent(this).shopId;
        // Without a shop id nothing is sent and no progress is shown.
        if (shopId != null) {
            showProgress(0);
            GetShopAuthImagesRequest request = new GetShopAuthImagesRequest(shopId);
            loadRequest = ApiClient.getInstance(this).send(request);
        }
    }

    public void onEvent(Object object){
        if (object instanceof ServerResult) {
            ServerResult result = (ServerResult) object;
            if (result.status == 0) {
                if ("getShopAuthImages".equals(result.code)) {
                    dismissProgress();
                    // The parsed list replaces authList; when it is null the entries on screen are
                    // left unchanged.
                    authList = AuthImageParser.parseImages(result.data);
                    if (authList != null) {
                        fillAuthList(authList);
                        officialAdapter.setItems(officialItems);
                    }
                } else if ("saveAuthImg".equals(result.code)) {
                    // Removes the deleted entry's first image from authList by equality, then
                    // rebuilds the entries. Example: [licence, "X"] with "X" deleted leaves only
                    // the licence entry.
                    authList.remove(selectedItem.getImages().get(0));
                    fillAuthList(authList);
                    officialAdapter.setItems(officialItems);
                    dismissProgress();
                    // Drops the cached shop-detail response for this shop so a later
                    // GetShopDetailRequest does not reuse the pre-delete auth images.
                    RequestCache.deleteCacheByKey(GetShopDetailRequest.cacheKeyFor(UserInfo.getCurrent(this).shopId));
                }
            } else {
                // Any nonzero status ends the progress and shows the server's message.
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        }
    }

    /**
     * 认证列表适配器
     */
    public class AuthPagerAdapter extends PagerAdapter {
        // 仅显示官方认证页
        @Override
        public int getCount() {
            // With a count of 1 the pager requests only position 0, the official list.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view also serves as its own key, because instantiateItem returns the view.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pager;
            if (position == 0) {
                // Builds the official list page with a new adapter; the activity handles both
                // click and long-press events.
                pager = inflater.inflate(R.layout.auth_pager_layout, container, false);
                officialListView = (ListView) pager.findViewById(R.id.auth_list);
                officialAdapter = new AuthItemAdapter(ShopAuthenticationActivity.this);
                officialListView.setAdapter(officialAdapter);
                officialListView.setOnItemClickListener(ShopAuthenticationActivity.this);
                officialListView.setOnItemLongClickListener(ShopAuthenticationActivity.this);
                officialAdapter.setItems(officialItems);
            } else {
                pager = inflater.inflate(R.layout.auth_pager_layout, container, false);
                privateListView = (ListView) pager.findViewById(R.id.auth_list);
                privateAdapter = new AuthItemAdapter(ShopAuthenticationActivity.this);
                privateListView.setAdapter(privateAdapter);
                privateListView.setOnItemClickListener(ShopAuthenticationActivity.this);
                privateAdapter.setItems(privateItems);
            }
            // The page is added to authPager and returned as the key that isViewFromObject
            // compares against.
            authPager.addView(pager);
            return pager;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Supplies tab titles by position; positions above 1 fall back to the default title.
            if (position == 0) {
                return getString(R.string.official_auth);
            } else if (position == 1) {
                return getString(R.string.private_auth);
            }
            return super.getPageTitle(position);
        }
    }
}
