/*
 * A home screen with a header and a list below it: the header holds an auto-turning image banner,
 * a paged grid of category cells and four quick-entry views, and the list shows either products or
 * shops depending on searchType. Requests go out through ApiClient, and replies come back through
 * EventBus to onEvent, which uses the result code to fill the banner URLs, the categories or the
 * current list page. A list load first asks for a location, then requests a page near those
 * coordinates. Products and shops each keep their own page counter and hasMore flag, so switching
 * with setListType keeps both positions. Several loads share one counted progress dialog, and
 * dismissing it cancels any pending list requests.
 */
package com.ralberen.tiexincha.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.loopj.android.http.RequestHandle;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import de.greenrobot.event.EventBus;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ProductAdapter;
import com.ralberen.tiexincha.activity.adapter.ShopListAdapter;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetBannerRequest;
import com.ralberen.tiexincha.request.GetProductTypeListRequest;
import com.ralberen.tiexincha.request.GetShopListRequest;
import com.ralberen.tiexincha.request.ProductListRequest;
import com.ralberen.tiexincha.model.BannerImageHolder;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ProductType;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ProductFragment extends Fragment
        implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    /**
     * Set by the location callback in locateAndLoad and sent with every list page request; both
     * stay 0.0 until the first fix arrives.
     */
    public double latitude;
    public double longitude;

    /**
     * Created only when null in onCreateView, so the adapters and their rows outlive a recreated
     * view.
     */
    private ProductAdapter productAdapter;
    private ShopListAdapter shopAdapter;
    private ListView listView;
    private View headerView;
    private ConvenientBanner topBanner;
    private ConvenientBanner categoryBanner;
    private ApiClient requestHelper;
    /**
     * The product list's flag from the last getProductList reply; setListType and onResume copy it
     * back into refreshLayout when products become the active list.
     */
    private boolean hasMore;
    // the shop list keeps its own page and its own hasMore
    private boolean shopHasMore;
    /**
     * Kept so onDismiss can cancel list requests still in flight.
     */
    private RequestHandle productRequest;
    private RequestHandle shopRequest;

    private RefreshLayout refreshLayout;
    /**
     * The same list instance is handed to topBanner.setPages, so onEvent refills it in place;
     * while it is empty, loadBanners will send a request.
     */
    private List<String> bannerUrls = new ArrayList<>();
    /**
     * Also the live list behind categoryBanner; showCategories clears and rebuilds it.
     */
    private List<View> categoryPages = new ArrayList<>();
    /**
     * The next product page to request: it is reset to 1 when a location arrives and goes up by
     * one after each reply that reports more.
     */
    private int page = 1;
    private int shopPage = 1;
    private List<ProductType> categories = new ArrayList<>();
    /**
     * 0 selects the product list and any other value the shop list; the value is also passed on to
     * SearchActivity.
     */
    private int searchType = 0;
    private ProgressDialog progressDialog;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (topBanner != null) {
                // fade the toolbar in as the banner scrolls out beneath it
                float top = headerView.getTop();
                // Needs a host activity that is a ToolbarActivity.
                ToolbarActivity activity = (ToolbarActivity) getActivity();
                float bannerHeight = topBanner.getMeasuredHeight() - activity.getToolbar().getMeasuredHeight();
                // Example: banner 400 px and toolbar 100 px give bannerHeight 300; a header top of
                // -150 gives alpha 0.5, and -300 or further gives 1.
                float alpha = -top > bannerHeight ? 1 : -top / bannerHeight;
                activity.setToolbarAlpha(alpha);
            }
        }
    };

    /**
     * The tag is the ProductType set in showCategories, and it goes to SearchActivity along with
     * the current list type.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent in = new Intent(getActivity(), SearchActivity.class);
            in.putExtra("shopType", (ProductType) v.getTag());
            in.putExtra("searchType", searchType);
            startActivity(in);
        }
    };
    private View quickEntry1;
    private View quickEntry2;
    private View quickEntry3;
    private View quickEntry4;
    /**
     * The number of loads that share the one progress dialog; onDismiss sets it back to zero.
     */
    private int loadingCount = 0;
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull-to-refresh fetches a fresh location, which then resets the active list to
            // page 1.
            locateAndLoad();
        }
    };

    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // A load-more reuses the last coordinates and the current counter, which already
            // points at the next page.
            loadPage();
        }
    };

    /**
     * Sends a request only while no URLs are held, so once the banner is filled, resuming does not
     * fetch it again.
     */
    private void loadBanners() {
        if (bannerUrls.size() == 0) {
            GetBannerRequest request = new GetBannerRequest();
            requestHelper.send(request);
        }
    }

    /**
     * Rebuilds the category pages from categories. Example: 14 categories give emptyCount 2 and 16
     * cells; cells 0–11 fill page one as three rows, and cells 12–15 form one row on page two,
     * with 14 and 15 as invisible placeholders.
     */
    private void showCategories() {
        categoryPages.clear();
        LinearLayout row = null;
        LinearLayout page = null;
        int count = categories.size();

        // pad the last row up to four cells
        int emptyCount = (count % 4 == 0) ? 0 : 4 - count % 4;

        // each banner page holds three rows of four categories
        for (int i = 0; i < count + emptyCount; i++) {
            // A new page begins every 12 cells, and the first one is made at i = 0, before any row
            // needs it.
            if (i % 12 == 0) {
                page = new LinearLayout(getActivity());
                page.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                page.setOrientation(LinearLayout.VERTICAL);
                categoryPages.add(page);
            }
            // A new row begins every 4 cells and is added to the current page.
            if (i % 4 == 0) {
                row = new LinearLayout(getActivity());
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                page.addView(row);
            }
            // row is passed so the layout params apply, but the view is not attached until
            // row.addView below.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.product_category_item, row, false);
            if (i < count) {
                ImageView iconView = (ImageView) view.findViewById(R.id.icon);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                ImageLoader.getInstance().displayImage(categories.get(i).iconPath, iconView);
                titleView.setText(categories.get(i).pdTypeName);
                view.setTag(categories.get(i));
                view.setOnClickListener(categoryClickListener);
                view.setBackgroundResource(R.drawable.list_view_selector);
                // Categories with these type ids also become the targets of the four fixed
                // quick-entry views in the header.
                if (categories.get(i).pdTypeId == 101) {
                    quickEntry1.setTag(categories.get(i));
                    quickEntry1.setOnClickListener(categoryClickListener);
                } else if (categories.get(i).pdTypeId == 102) {
                    quickEntry2.setTag(categories.get(i));
                    quickEntry2.setOnClickListener(categoryClickListener);
                } else if (categories.get(i).pdTypeId == 110) {
                    quickEntry3.setTag(categories.get(i));
                    quickEntry3.setOnClickListener(categoryClickListener);
                } else if (categories.get(i).pdTypeId == 107) {
                    quickEntry4.setTag(categories.get(i));
                    quickEntry4.setOnClickListener(categoryClickListener);
                }
            } else {
                // Placeholders stay invisible rather than gone, so they still take up space and
                // the last row keeps the same cell widths.
                view.setVisibility(View.INVISIBLE);
            }
            row.addView(view);
        }


        // categoryPages was changed in place, so the banner has to be told to redraw its pages.
        categoryBanner.notifyDataSetChanged();
    }

    private void loadCategories(int parentTypeId) {
        GetProductTypeListRequest request = new GetProductTypeListRequest(parentTypeId);
        requestHelper.send(request);
    }


    /**
     * Shows the progress dialog before asking for a location; hideLoading runs only when a list
     * reply arrives.
     */
    private void locateAndLoad() {
        showLoading();
        LocationHelper.requestLocation(getActivity(), new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                // Only the active list goes back to page 1; the other keeps its position.
                if (searchType == 0) {
                    page = 1;
                } else {
                    shopPage = 1;
                }
                loadPage();
            }
        });
    }

    /**
     * Requests the active list's current page and keeps the handle so it can be cancelled.
     */
    private void loadPage() {
        if (searchType == 0) {
            ProductListRequest request = new ProductListRequest(page, longitude, latitude);
            productRequest = requestHelper.send(request);
        } else {
            GetShopListRequest request = new GetShopListRequest(shopPage, longitude, latitude);
            shopRequest = requestHelper.send(request);
        }
    }

    /**
     * The first caller opens the dialog and later callers only raise the count. Example: two
     * overlapping loads give 2; the first reply drops it to 1 and the dialog stays, and the second
     * reply dismisses it.
     */
    private void showLoading() {
        if (loadingCount == 0) {
            progressDialog = AppUtils.showProgressDialog(getActivity());
            progressDialog.setOnDismissListener(this);
        }
        loadingCount++;
    }

    /**
     * Does nothing at zero, so replies that arrive after onDismiss has reset the count cannot push
     * it below zero.
     */
    private void hideLoading() {
        if (loadingCount > 0) {
            if (loadingCount == 1) {
                AppUtils.dismissDialog(progressDialog);
            }
            loadingCount--;
        }

    }

    /**
     * Switches the adapter, restores that list's load-more flag, and loads only when that list is
     * still empty.
     */
    public void setListType(int type) {
        searchType = type;
        refreshLayout.setCanLoadMore(searchType == 0 ? hasMore : shopHasMore);
        if (searchType == 0) {
            listView.setAdapter(productAdapter);
            if (productAdapter.isEmpty()) {
                locateAndLoad();
            }
        } else {
            listView.setAdapter(shopAdapter);
            if (shopAdapter.isEmpty()) {
                locateAndLoad();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.products_fragment_layout, container, false);

        listView = (ListView) view.findViewById(R.id.product_list);

        headerView = inflater.inflate(R.layout.product_header_layout, listView, false);
        // Passing false marks the header as not selectable, so taps on it do not reach
        // onItemClick.
        listView.addHeaderView(headerView, null, false);
        // Only created when null, so both lists keep their rows when the view is rebuilt.
        if (productAdapter == null) {
            productAdapter = new ProductAdapter(getActivity());
        }
        if (shopAdapter == null) {
            shopAdapter = new ShopListAdapter(getActivity());
        }

        TextView emptyView = (TextView) view.findViewById(R.id.empty_list_view);

        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        topBanner = (ConvenientBanner) headerView.findViewById(R.id.banner);
        topBanner.setCanLoop(true);
        // Turns the banner every 3000 ms.
        topBanner.startTurning(3000L);
        topBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
        topBanner.setPageIndicator(new int[]{R.drawable.dot_pressed, R.drawable.dot_normal});

        // The banner reads bannerUrls directly, and onEvent fills it in place.
        topBanner.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerImageHolder();
            }
        }, bannerUrls);

        categoryBanner = (ConvenientBanner) headerView.findViewById(R.id.convenientBanner);
        categoryBanner.setCanLoop(false);
        categoryBanner.setScrollDuration(600);
        categoryBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        categoryBanner.setPageIndicator(new int[]{R.drawable.dot_gray, R.drawable.dot_normal});
        // Starts the new banner with no pages; onResume then rebuilds them through showCategories
        // or after the category reply.
        categoryPages.clear();
        categoryBanner.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerHolder();
            }
        }, categoryPages);

        // keep pull-to-refresh from stealing horizontal swipes of the category pages
        categoryBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once a horizontal drag passes 6 px, refresh stays off until the pager comes to
                // rest.
                if (positionOffsetPixels > 6) {
                    refreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    refreshLayout.setEnabled(true);
                }
            }
        });

        quickEntry1 = headerView.findViewById(R.id.c1);
        quickEntry2 = headerView.findViewById(R.id.c2);
        quickEntry3 = headerView.findViewById(R.id.c3);
        quickEntry4 = headerView.findViewById(R.id.c4);

        requestHelper = ApiClient.getInstance(getActivity());
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadListener(loadListener);

        // Shows whichever list was active before the view was rebuilt.
        if (searchType == 0) {
            listView.setAdapter(productAdapter);
        } else {
            listView.setAdapter(shopAdapter);
        }
        return view;
    }

    /**
     * Called whenever the progress dialog closes, both from hideLoading and from any other close;
     * cancels both list requests and resets the count, so the next showLoading opens a new dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        ApiClient.cancelHandle(productRequest);
        ApiClient.cancelHandle(shopRequest);
        loadingCount = 0;
    }

    /**
     * Treats every posted event as a ServerResult and chooses the branch by its code; status 0
     * means success.
     */
    public void onEvent(Object e) {
        ServerResult result = ((ServerResult) e);
        if (result.status == 0) {

            if ("getBanner".equals(result.code)) {

                // Refilled in place because topBanner holds this list instance.
                List<String> urls = GetBannerRequest.parseBannerImages(result.data);
                bannerUrls.clear();
                bannerUrls.addAll(urls);
                topBanner.notifyDataSetChanged();

            } else if ("getPdOrServTypeList".equals(result.code)) {

                // The list is replaced, and showCategories rebuilds the pages and the quick
                // entries from it.
                categories = ProductType.parseProductTypes(result.data);
                showCategories();

            } else if ("getProductList".equals(result.code)) {

                List<Product> products = Product.parseDatas(result.data);
                // A null parse clears the list; page 1 replaces the rows, and any later page is
                // appended to them.
                if (products != null) {
                    if (page == 1) {
                        productAdapter.setProducts(products);
                    } else {
                        productAdapter.appendProducts(products);
                    }
                } else {
                    productAdapter.clearProducts();
                }
                // Example: page 1 comes back with more, so page becomes 2 and the next load-more
                // asks for page 2; without more, load-more is switched off.
                if (PageState.fromJson(result.data).hasMore()) {
                    page += 1;
                    refreshLayout.setCanLoadMore(true);
                    hasMore = true;
                } else {
                    refreshLayout.setCanLoadMore(false);
                    hasMore = false;
                }

                // Both indicators stop, and one loading count is released for this reply.
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoading(false);
                hideLoading();
            } else if ("getShopList".equals(result.code)) {

                // Shops are read from the "datas" array inside the reply data.
                List<ShopInfo> shops = ShopInfo.parseList(JsonUtils.getJSONArray(result.data, "datas"));
                if (shops != null) {
                    if (shopPage == 1) {
                        shopAdapter.setShops(shops);
                    } else {
                        shopAdapter.addShops(shops);
                    }
                } else {
                    shopAdapter.clear();
                    shopAdapter.notifyDataSetChanged();
                }
                if (PageState.fromJson(result.data).hasMore()) {
                    shopPage += 1;
                    refreshLayout.setCanLoadMore(true);
                    shopHasMore = true;
                } else {
                    refreshLayout.setCanLoadMore(false);
                    shopHasMore = false;
                }
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoading(false);
                hideLoading();

            }
        } else {
            // Any failure other than checkApkPackage stops the indicators, releases one loading
            // count and shows the server message; checkApkPackage failures are ignored here.
            if (!"checkApkPackage".equals(result.code)) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoading(false);
                hideLoading();
                AppUtils.showToast(getActivity(), result.message);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because a header exists, parent.getAdapter() is the ListView's header wrapper, whose
        // getItem applies the header offset to position.
        if (searchType == 0) {
            Product product = (Product) parent.getAdapter().getItem(position);
            Intent in = new Intent(getActivity(), ProductInfoActivity.class);
            in.putExtra("productId", product.productId);
            in.putExtra("distance", product.distance);
            startActivity(in);
        } else {
            ShopInfo shop = (ShopInfo) parent.getAdapter().getItem(position);
            Intent in = new Intent(getActivity(), ShopActivity.class);
            in.putExtra("shopId", shop.shopId);
            startActivity(in);
        }
    }

    /**
     * Unregistering here means replies posted while paused are not delivered to this fragment, so
     * the indicators are stopped directly.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ProductFragment");
        EventBus.getDefault().unregister(this);
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    /**
     * Registers before any request is sent, so that their replies can reach onEvent.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        MobclickAgent.onPageStart("ProductFragment");
        loadBanners();
        // Requests the categories once; after that it only rebuilds the pages for the current
        // header view.
        if (categories.size() == 0) {
            loadCategories(0);
        } else {
            showCategories();
        }
        refreshLayout.setCanLoadMore(searchType == 0 ? hasMore : shopHasMore);
        if (searchType == 0) {
            if (productAdapter.isEmpty()) {
                locateAndLoad();
            }
        } else {
            if (shopAdapter.isEmpty()) {
                locateAndLoad();
            }
        }
    }

    /**
     * Wraps each prebuilt category page in a vertical container that the category banner shows.
     */
    private class BannerHolder implements Holder<View> {

        private LinearLayout banner;

        @Override
        public View createView(Context context) {
            banner = new LinearLayout(context);
            banner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            banner.setOrientation(LinearLayout.VERTICAL);
            return banner;
        }

        @Override
        public void UpdateUI(Context context, int position, View data) {

            // a page view may still be attached to a previous holder
            ViewParent vp = data.getParent();
            // A view can have only one parent, so the page is taken out of its old container
            // before being added here.
            if (vp != null) {
                ViewGroup vg = (ViewGroup) vp;
                vg.removeAllViews();
            }
            banner.addView(data);
        }
    }
}
