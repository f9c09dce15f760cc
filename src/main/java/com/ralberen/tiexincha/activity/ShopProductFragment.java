/*
 * Lists one shop's products page by page, sorted near the device's position. On resume it
 * registers for EventBus. If nothing has been requested since the view was made, it asks
 * LocationHelper for a fix, and the coordinates go into the request for page 1; scrolling to the
 * end asks for the next page. Answers arrive as ServerResult events coded getProductList and are
 * handled only while the fragment is resumed. Page 1 replaces the adapter's list, later pages are
 * appended, and the list is told whether more pages remain. setShopId must be called before the
 * first load, since shopId goes into every request.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ItemClickListener;
import com.ralberen.tiexincha.activity.adapter.ProductListAdapter;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.ProductListRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.LoadMoreRecyclerView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺的商品tab
 */
public class ShopProductFragment extends Fragment implements ItemClickListener, LoadMoreRecyclerView.OnLoadMoreListener {

    private String shopId;
    private ProductListAdapter adapter;
    private LoadMoreRecyclerView listView;
    /**
     * 0 means no page has been requested for this view. Otherwise it is the page last asked for,
     * which onEvent uses to choose between replacing and appending.
     */
    private int page = 0;
    private double longitude, latitude;

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    /**
     * page is set before sending, so the answer is read against the page it was asked for.
     */
    private void loadProducts(int pageNo) {
        page = pageNo;
        ProductListRequest request = ProductListRequest.createShopProductListAt(
                AppUtils.getUserId(getActivity()), shopId, pageNo, longitude, latitude);
        ApiClient.getInstance(getActivity()).send(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_product, container, false);
        listView = (LoadMoreRecyclerView) view.findViewById(R.id.product_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        adapter = new ProductListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        listView.setLoadMoreListener(this);
        // A fresh view starts over, so the next onResume fetches the location and page 1 again.
        page = 0;
        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        Product product = adapter.getProduct(position);
        Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
        intent.putExtra("productId", product.productId);
        intent.putExtra("distance", product.distance);
        startActivity(intent);
    }

    @Override
    public void onLoadMore() {
        loadProducts(page + 1);
    }

    /**
     * Every event on the bus comes here while resumed; only getProductList results are used.
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if ("getProductList".equals(result.code)) {
                if (result.status == 0) {
                    List<Product> products = Product.listFromJson(JsonUtils.getJSONArray(result.data, "datas"));
                    // A missing list counts as empty, so the load still completes.
                    if (products == null) {
                        products = new ArrayList<Product>();
                    }
                    if (page == 1) {
                        adapter.setProducts(products);
                    } else {
                        adapter.addProducts(products);
                    }
                    // More remains while page < totalPage: page 2 of 3 gives true, page 3 of 3
                    // gives false.
                    listView.onLoadComplete(page < JsonUtils.getInt(result.data, "totalPage"));
                } else {
                    // the page that failed is asked for again by the next load-more
                    page--;
                    listView.setLoadingMore(false);
                    AppUtils.showToast(getActivity(), result.message);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Coordinates are read once per view; later pages reuse the stored longitude and latitude.
        if (page == 0) {
            LocationHelper.requestLocation(getActivity(), new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    loadProducts(1);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
