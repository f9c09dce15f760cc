/*
 * Shows the current user's favorited products in a grid, fetched page by page for the device's
 * location, and lets the user select entries and remove them from favorites. When the fragment
 * resumes with an empty adapter, requestLocation resets page to 1 and loadProducts sends a
 * collect-list request. Its answer arrives in onEvent, which replaces or appends items and
 * advances page, and each load-more gesture calls reload with the stored coordinates and page. In
 * edit mode, taps toggle entries in selectedProducts, the cancel button sends them in one request,
 * and the matching result removes them from the adapter and leaves edit mode. The EventBus
 * registration and the pending list request live only between onResume and onPause.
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
import android.widget.GridView;

import de.greenrobot.event.EventBus;
import com.loopj.android.http.RequestHandle;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.FavoriteProductAdapter;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.Product;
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
 * 商品tab
 */
public class FavoritesProductFragment extends Fragment {

    /**
     * Activity hosting this fragment, captured in onCreateView and used to show and dismiss
     * progress around list loads.
     */
    private ToolbarActivity host;
    private FavoriteProductAdapter productAdapter;
    private boolean editMode;
    private Button cancelButton;
    /**
     * Products ticked in edit mode; when the server confirms the cancel, onEvent removes whatever
     * this list holds at that moment, then clears it.
     */
    private List<Product> selectedProducts = new ArrayList<>();
    private View emptyView;
    private RefreshLayout refreshLayout;
    /**
     * Coordinates from the last location fix, reused by reload so later pages are requested for
     * the same position as page 1.
     */
    private double latitude;
    private double longitude;
    /**
     * Number of the next page to request: reset to 1 on each location fix and incremented in
     * onEvent only when the server reports more pages. For example, after page 1 arrives with more
     * pages it becomes 2, and the next load-more fetches page 2.
     */
    private int page = 1;
    /**
     * Handle of the latest list request, kept so onPause can cancel it; cancel-favorite requests
     * are not stored here.
     */
    private RequestHandle request;

    private void loadProducts(double longitude, double latitude, int page) {
        UserInfo info = UserInfo.getCurrent(getActivity());
        // onEvent compares the result's collectType with "PRODUCT", so list results of other types
        // are skipped by this fragment.
        GetUserCollectListRequest request = new GetUserCollectListRequest(info.userId, "PRODUCT", longitude, latitude, page);
        this.request = ApiClient.getInstance(getActivity()).send(request);
    }

    /**
     * 取消收藏
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty selection only shows a hint toast and sends nothing.
            if (selectedProducts.size() == 0) {
                AppUtils.showToast(getActivity(), R.string.cancel_product_collect_tip);
                return;
            }

            ((ToolbarActivity) getActivity()).showProgress(0);
            // Progress is shown first; the request carries every selected product plus the user
            // id, and its result is handled in onEvent under the "cancelCollect" code.
            CancelCollectRequest request = CancelCollectRequest.createForProducts(selectedProducts, AppUtils.getUserId(getActivity()));
            ApiClient.getInstance(getActivity()).send(request);
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // In edit mode a tap toggles the product in the selection instead of opening it;
            // contains and remove rely on Product equality.
            if (editMode) {
                Product product = productAdapter.getItem(i);
                if (selectedProducts.contains(product)) {
                    selectedProducts.remove(product);
                } else {
                    selectedProducts.add(product);
                }

                // The adapter gets the updated selection, and the cancel button is enabled only
                // while at least one product is selected.
                productAdapter.setSelected(selectedProducts);
                if (selectedProducts.size() == 0) {
                    cancelButton.setEnabled(false);
                } else {
                    cancelButton.setEnabled(true);
                }
            } else {
                // Outside edit mode, the tap opens the product's detail screen with its id and
                // distance as extras.
                Product product = productAdapter.getItem(i);
                Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
                intent.putExtra("productId", product.productId);
                intent.putExtra("distance", product.distance);
                startActivity(intent);
            }
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh starts no request here; it only clears the refreshing indicator.
            refreshLayout.setRefreshing(false);
        }
    };

    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // Load-more fetches the page number currently held in page, using the last known
            // coordinates.
            reload();
        }
    };

    private void requestLocation() {
        // Progress stays up until onEvent dismisses it for a matching list result or for an error
        // status.
        host.showProgress(0);
        LocationHelper.requestLocation(getActivity(), new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                // A new fix restarts paging, so the result for page 1 replaces the adapter
                // contents rather than appending.
                page = 1;
                loadProducts(longitude, latitude, page);
            }
        });
    }

    private void reload() {
        loadProducts(longitude, latitude, page);
    }

    public void enterEditMode() {
        // The selection starts empty, so the cancel button is shown but disabled until a tap
        // selects something; the host cast requires FavoritesActivity.
        editMode = true;
        productAdapter.enterSelectMode();
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        ((FavoritesActivity) getActivity()).showCompleteLabel();
    }

    public void exitEditMode() {
        editMode = false;
        // Clearing the selection and passing the empty list to the adapter drops any marks before
        // select mode ends.
        selectedProducts.clear();
        productAdapter.setSelected(selectedProducts);
        productAdapter.exitSelectMode();
        cancelButton.setVisibility(View.GONE);
        ((FavoritesActivity) getActivity()).showEditLabel();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites_product, container, false);
        GridView productLayout = (GridView) v.findViewById(R.id.product_list);

        // The adapter outlives view recreation, so items loaded earlier reappear and onResume
        // skips reloading while it is not empty.
        if (productAdapter == null) {
            productAdapter = new FavoriteProductAdapter(getActivity());
        }
        productLayout.setAdapter(productAdapter);
        productLayout.setOnItemClickListener(itemClickListener);


        cancelButton = (Button) v.findViewById(R.id.cancel_collect);
        cancelButton.setOnClickListener(cancelClickListener);

        emptyView = v.findViewById(R.id.no_collect);

        // onCreateView runs before onResume, so host is set by the time requestLocation calls
        // showProgress.
        host = (ToolbarActivity) getActivity();


        refreshLayout = (RefreshLayout) v.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadListener(loadListener);

        return v;
    }

    public void onEvent(Object data) {
        if (data instanceof ServerResult) {
            ServerResult result = (ServerResult) data;
            // Status 0 counts as success; any other status dismisses progress and toasts the
            // server message.
            if (result.status == 0) {
                if ("getUserCollectList".equals(result.code)) {
                    String type = JsonUtils.getString(result.data, "collectType");
                    if ("PRODUCT".equals(type)) {
                        host.dismissProgress();
                        List<Product> products = Product.parsePageDatas(result.data);
                        if (products != null) {
                            // page still holds the number that was requested, because it is only
                            // incremented after this check: page 1 replaces the items, later pages
                            // are appended, and a null parse leaves the adapter unchanged.
                            if (page == 1) {
                                productAdapter.replaceItems(products);
                            } else {
                                productAdapter.addItems(products);
                            }
                        }

                        PageState ps = PageState.fromPageJson(result.data);
                        // With more pages, page moves to the next number and load-more stays
                        // enabled; otherwise load-more is turned off and page keeps its value.
                        if (ps.hasMore()) {
                            page++;
                            refreshLayout.setCanLoadMore(true);
                        } else {
                            refreshLayout.setCanLoadMore(false);
                        }
                    }
                } else if ("cancelCollect".equals(result.code)) {
                    ((ToolbarActivity) getActivity()).dismissProgress();
                    for (Product product : selectedProducts) {
                        productAdapter.remove(product);
                    }
                    exitEditMode();
                }

                // The empty view follows the adapter count after every successful result,
                // including ones neither branch above acted on.
                if (productAdapter.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                host.dismissProgress();
                AppUtils.showToast(getActivity(), result.message);
            }

            // Both indicators are reset for every ServerResult, whatever its code or status.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
        }
    }

    @Override
    public void onPause() {
        // Unregistering stops results from reaching this fragment while paused; only the latest
        // list request is cancelled.
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(request);
        super.onPause();
        MobclickAgent.onPageEnd("FavoritesProductFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        MobclickAgent.onPageStart("FavoritesProductFragment");

        // Only an empty adapter triggers a location fix and reload, so returning to a filled grid
        // keeps its items and paging state.
        if (productAdapter.isEmpty()) {
            requestLocation();
        }
    }
}
