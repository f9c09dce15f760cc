/*
 * Lists the shops the current user has favorited, loaded page by page for the device's location,
 * and supports selecting shops and removing them from favorites. Resuming with an empty adapter
 * starts requestLocation, which resets page to 1 and has loadShops send a collect-list request of
 * type "SHOP". onEvent takes the server results, replacing or appending shops and advancing page,
 * and each load-more calls reload with the saved coordinates and page. The cancel button sends
 * selectedShops in one request, and its confirmation removes those shops from the adapter and
 * leaves edit mode. EventBus registration and the pending list request exist only between onResume
 * and onPause.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.greenrobot.event.EventBus;
import com.loopj.android.http.RequestHandle;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.FavoriteShopAdapter;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CancelCollectRequest;
import com.ralberen.tiexincha.request.GetUserCollectListRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺tab
 */
public class FavoritesShopFragment extends Fragment {

    /**
     * Rebuilt in every onCreateView around shops, so a new view begins empty and triggers a reload
     * on resume.
     */
    private FavoriteShopAdapter shopAdapter;
    private boolean editMode;
    private Button cancelButton;
    /**
     * List given to the adapter at view creation; onEvent reassigns this field to each parsed
     * page.
     */
    private List<ShopInfo> shops = new ArrayList<>();
    /**
     * Shops marked in edit mode; the confirmation handler removes whatever this list holds when
     * the result arrives.
     */
    private List<ShopInfo> selectedShops = new ArrayList<>();
    private View emptyView;
    private RefreshLayout refreshLayout;
    /**
     * Position from the last fix, reused for every later page of the same listing.
     */
    private double latitude;
    private double longitude;
    /**
     * Next page to request; for example it is 1 after a fix, becomes 2 when page 1 reports more,
     * and load-more then asks for page 2.
     */
    private int page = 1;
    /**
     * Latest list request, which onPause cancels.
     */
    private RequestHandle request;


    private void loadShops(double longitude, double latitude, int page) {
        UserInfo info = UserInfo.getCurrent(getActivity());
        // "SHOP" is the collectType onEvent checks, so this tab ignores list results of other
        // types.
        GetUserCollectListRequest request = new GetUserCollectListRequest(info.userId, "SHOP", longitude, latitude, page);
        this.request = ApiClient.getInstance(getActivity()).send(request);
    }

    /**
     * 取消收藏
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No selection means only a hint toast and no request.
            if (selectedShops.size() == 0) {
                AppUtils.showToast(getActivity(), R.string.cancel_shop_collect_tip);
                return;
            }

            ((ToolbarActivity) getActivity()).showProgress(0);
            // One request carries all selected shops and the user id; onEvent handles its answer
            // under code "cancelCollect".
            CancelCollectRequest request = CancelCollectRequest.createForShops(selectedShops, AppUtils.getUserId(getActivity()));
            ApiClient.getInstance(getActivity()).send(request);
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (editMode) {
                // In edit mode a tap adds or removes the shop from the selection, relying on
                // ShopInfo equality.
                if (selectedShops.contains(shopAdapter.getItem(i))) {
                    selectedShops.remove(shopAdapter.getItem(i));
                } else {
                    selectedShops.add(shopAdapter.getItem(i));
                }

                // The adapter redraws the marks, and the cancel button is enabled only while
                // something is selected.
                shopAdapter.setSelected(selectedShops);
                if (selectedShops.size() == 0) {
                    cancelButton.setEnabled(false);
                } else {
                    cancelButton.setEnabled(true);
                }
            } else {
                // Outside edit mode the tap opens the shop screen with only its shopId.
                Intent intent = new Intent(getActivity(), ShopActivity.class);
                intent.putExtra("shopId", shopAdapter.getItem(i).shopId);
                startActivity(intent);
            }

        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh sends nothing; it just clears the spinner.
            refreshLayout.setRefreshing(false);
        }
    };

    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // Load-more asks for the page held in page at the saved coordinates.
            reload();
        }
    };

    private void requestLocation() {
        ((ToolbarActivity) getActivity()).showProgress(0);
        LocationHelper.requestLocation(getActivity(), new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                // A new fix resets paging so the page 1 result replaces the list.
                page = 1;
                loadShops(longitude, latitude, page);
            }
        });
    }

    private void reload() {
        loadShops(longitude, latitude, page);
    }

    public void enterEditMode() {
        editMode = true;
        shopAdapter.enterSelectMode();
        // The cancel button appears disabled because the selection is empty until the first tap.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        ((FavoritesActivity) getActivity()).showCompleteLabel();
    }

    public void exitEditMode() {
        editMode = false;
        // The cleared selection reaches the adapter before select mode ends, removing leftover
        // marks.
        selectedShops.clear();
        shopAdapter.setSelected(selectedShops);
        shopAdapter.exitSelectMode();
        cancelButton.setVisibility(View.GONE);
        ((FavoritesActivity) getActivity()).showEditLabel();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites_shop, container, false);
        ListView shopLayout = (ListView) v.findViewById(R.id.shop_list);

        shopAdapter = new FavoriteShopAdapter(getActivity(), shops);
        shopLayout.setAdapter(shopAdapter);
        shopLayout.setOnItemClickListener(itemClickListener);

        cancelButton = (Button) v.findViewById(R.id.cancel_collect);
        cancelButton.setOnClickListener(cancelClickListener);

        emptyView = v.findViewById(R.id.no_collect);

        refreshLayout = (RefreshLayout) v.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadListener(loadListener);

        return v;
    }

    public void onEvent(Object data) {
        if (data instanceof ServerResult) {
            ServerResult result = (ServerResult) data;
            // Status 0 is success; any other status dismisses progress and toasts the server
            // message.
            if (result.status == 0) {
                if ("getUserCollectList".equals(result.code)) {
                    String type = JsonUtils.getString(result.data, "collectType");
                    if ("SHOP".equals(type)) {
                        ((ToolbarActivity) getActivity()).dismissProgress();
                        shops = ShopInfo.parseListFromPage(result.data);
                        if (shops != null) {
                            // page still equals the requested page here: page 1 replaces the
                            // items, later pages append, and a null parse leaves the list as it
                            // was.
                            if (page != 1) {
                                shopAdapter.addItems(shops);
                            } else {
                                shopAdapter.replaceItems(shops);
                            }
                        }

                        PageState ps = PageState.fromPageJson(result.data);
                        // More pages advance page and keep load-more on; otherwise load-more is
                        // switched off.
                        if (ps.hasMore()) {
                            page++;
                            refreshLayout.setCanLoadMore(true);
                        } else {
                            refreshLayout.setCanLoadMore(false);
                        }
                    }
                } else if ("cancelCollect".equals(result.code)) {
                    ((ToolbarActivity) getActivity()).dismissProgress();
                    // Each shop still selected is removed from the adapter before exitEditMode
                    // empties the selection.
                    for (ShopInfo shopInfo : selectedShops) {
                        shopAdapter.remove(shopInfo);
                    }
                    exitEditMode();
                }

                // After every successful result the empty view is visible only when no shops
                // remain.
                if (shopAdapter.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                ((ToolbarActivity) getActivity()).dismissProgress();
                AppUtils.showToast(getActivity(), result.message);
            }

            // Both indicators reset for every ServerResult, whatever its outcome.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
        }
    }

    @Override
    public void onPause() {
        // Results stop reaching this fragment once unregistered; the stored list request is also
        // cancelled.
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(request);
        super.onPause();
        MobclickAgent.onPageEnd("FavoritesShopFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        MobclickAgent.onPageStart("FavoritesShopFragment");

        // Only an empty adapter triggers a new fix and a first-page load.
        if (shopAdapter.isEmpty()) {
            requestLocation();
        }
    }
}
