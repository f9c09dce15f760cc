/*
 * Lists the services of one category passed in the "category" intent extra, with a grid of
 * sub-categories and a radio group for sort order as list headers. Requests go through ApiClient,
 * and their replies come back as ServerResult events on EventBus, handled in onEvent by result
 * code. Because of this, replies are only processed between onResume and onPause. Sub-category
 * taps, sort changes and pull-to-refresh all lead to reloadServices, which gets a location fix and
 * then requests page 1. Load-more reuses the stored coordinates and the page counter that onEvent
 * advances while the server reports more pages.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.PersonalServiceAdapter;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.model.ServiceType;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetServiceTypeListRequest;
import com.ralberen.tiexincha.request.LocalServiceRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PersonalServiceCategoryActivity extends ToolbarActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {
    LinearLayout headerLayout, viewTypeLayout;
    private RefreshLayout refreshLayout;

    /**
     * Holds only the page from the latest reply, because onEvent replaces this reference each
     * time; what the list shows is managed through the adapter's replaceItems and addItems.
     */
    private List<ServiceProduct> services = new ArrayList<ServiceProduct>();
    /**
     * Stays empty until the sub-type list arrives; onResume uses that emptiness to choose between
     * fetching the list and just redrawing it.
     */
    public List<ServiceType> categories = new ArrayList<ServiceType>();
    /**
     * Starts as the intent extra, which onEvent renames to the "all" label and puts first in
     * categories. It is then replaced by whichever sub-category cell is tapped, and its serviceId
     * drives every service request.
     */
    private ServiceType currentCategory;
    private RequestHandle typeRequest, serviceRequest;
    private ListView listView;
    private PersonalServiceAdapter adapter;

    /**
     * Next page to request. It is reset to 1 on every reload and raised in onEvent only when
     * PageState reports more pages.
     */
    private int page = 1;
    /**
     * Cached from the last location fix so loadNextPage can fetch further pages without locating
     * again.
     */
    private double longitude, latitude;
    /**
     * 0: 离我最近, 1: 最新发布, 2: 最热门服务
     */
    private int sortType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_service_category);

        // The extra must be present, since its serviceName is read on the next lines and its
        // serviceId later.
        currentCategory = getIntent().getParcelableExtra("category");
        initToolbar();
        setTitleText(currentCategory.serviceName);
        setBackVisible(true);
        resetToolbarStyle();
        setRightText(R.drawable.search_top, 0);
        setRightClickListener(this);

        // Both headers sit above the service rows, which is why onItemClick subtracts the header
        // count before indexing the adapter.
        headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.services_category_sub_layout, null, false);
        viewTypeLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.services_category_view_type_layout, null, false);
        listView = (ListView) findViewById(R.id.services_list);
        listView.addHeaderView(headerLayout);
        listView.addHeaderView(viewTypeLayout);
        ((RadioGroup) viewTypeLayout.findViewById(R.id.view_type))
                .setOnCheckedChangeListener(this);

        adapter = new PersonalServiceAdapter(this, services);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadListener(loadListener);
    }

    /**
     * Hands the previous handle to ApiClient.cancelHandle before sending and keeps only the newest
     * one, which onPause also cancels; the reply arrives in onEvent as getLocalService.
     */
    private void loadServices(double longitude, double latitude, String serviceId, int sortType, int page) {
        LocalServiceRequest request = new LocalServiceRequest(longitude,
                latitude, serviceId, sortType, page);
        ApiClient.cancelHandle(serviceRequest);
        serviceRequest = ApiClient.getInstance(this).send(request);
    }

    /**
     * Recurses into nested groups such as the grid rows and clears the selected state on every
     * leaf, so only the cell tapped afterwards stays highlighted.
     */
    private void deselectAll(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i ++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                deselectAll((ViewGroup) child);
            } else {
                child.setSelected(false);
            }
        }
    }

    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deselectAll(headerLayout);
            v.setSelected(true);
            // renderCategories stores each cell's ServiceType as its tag, so the tapped cell's tag
            // becomes the category used for the reload.
            currentCategory = (ServiceType) v.getTag();
            reloadServices();
        }
    };

    /**
     * Sends the sub-type request for the given type id; the reply comes to onEvent as
     * getPdOrServTypeList, and onPause cancels this handle.
     */
    private void loadCategories(String typeId) {
        GetServiceTypeListRequest request = new GetServiceTypeListRequest(
                typeId);
        typeRequest = ApiClient.getInstance(this).send(request);
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadServices();
        }
    };

    /**
     * Shows progress, then waits for a fix. Only inside the callback are the coordinates stored,
     * page reset to 1 and the first page requested, so a refresh always starts from fresh
     * coordinates.
     */
    private void reloadServices() {
        showProgress(0);
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                page = 1;
                loadServices(longitude, latitude, currentCategory.serviceId,
                        sortType, page);
            }
        });
    }

    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {

        @Override
        public void onLoad() {
            loadNextPage();
        }
    };

    /**
     * Uses the stored coordinates and the current page, which onEvent has already moved past the
     * last page received.
     */
    private void loadNextPage() {
        loadServices(longitude, latitude, currentCategory.serviceId,
                sortType, page);
    }

    /**
     * Clears and rebuilds the whole grid on each call, placing four cells per row.
     */
    private void renderCategories() {
        headerLayout.removeAllViews();
        int count = categories.size();
        // pad the last row with empty cells so every row holds four
        int needAddCount = count % 4 == 0 ? 0 : 4 - count % 4;

        LinearLayout rowLayout = null;
        // With 6 categories, needAddCount is 4 - 6 % 4 = 2, so the loop makes 8 cells in 2 rows,
        // and the last two stay blank and unclickable.
        for (int i = 0; i < count + needAddCount; i++) {
            // A row is created at index 0 and every fourth index after it, so rowLayout is set
            // before the first addView.
            if (i % 4 == 0) {
                rowLayout = new LinearLayout(this);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                rowLayout.setLayoutParams(lp);
                headerLayout.addView(rowLayout);
            }
            TextView tv = (TextView) LayoutInflater.from(this).inflate(
                    R.layout.services_category_sub_item, rowLayout, false);
            if (i < count) {
                tv.setBackgroundResource(R.drawable.btn_common_type_four);
                tv.setClickable(true);
                tv.setOnClickListener(categoryClickListener);
                tv.setText(categories.get(i).serviceName);
                tv.setTag(categories.get(i));
                // Selection is matched by name, not by object. The first "all" cell matches after
                // the type list loads because onEvent gave currentCategory that name.
                if (currentCategory.serviceName.equals(categories.get(i).serviceName)) {
                    tv.setSelected(true);
                }
            }
            rowLayout.addView(tv);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The values follow the sort codes in the field's doc; an unknown id keeps the old
        // sortType but still reloads.
        switch (checkedId) {
            case R.id.nearby:
                sortType = 0;
                break;
            case R.id.latest:
                sortType = 1;
                break;
            case R.id.hot:
                sortType = 2;
                break;
        }
        reloadServices();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ServiceSearchActivity.class);
        // The search screen receives the current category and sort type under these extra keys.
        intent.putExtra("category", currentCategory);
        intent.putExtra("current_view_type", sortType);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // The first resume fetches the sub-categories, and later resumes redraw them from the
        // cached list.
        if (categories.size() == 0) {
            loadCategories(currentCategory.serviceId);
        } else {
            renderCategories();
        }
        // Services reload only while the adapter is empty, so coming back from a detail screen
        // keeps the pages already loaded.
        if (adapter.isEmpty())
            reloadServices();
    }

    /**
     * Receives every EventBus event while registered, acts only on ServerResult and branches on
     * result.code; a non-zero status only dismisses progress.
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if (result.status == 0) {
                if ("getLocalService".equals(result.code)) {
                    dismissProgress();
                    services = ServiceProduct.listFromDatas(result.data);
                    // page still holds the number just requested, so page 1 replaces the list and
                    // any later page is appended.
                    if (page == 1) {
                        adapter.replaceItems(services);
                    } else {
                        adapter.addItems(services);
                    }
                    PageState state = PageState.fromJson(result.data);
                    // Example: page 1 arrives with more available, page becomes 2 and the next
                    // load-more requests page 2; without more, load-more is turned off.
                    if (state.hasMore()) {
                        page++;
                        refreshLayout.setCanLoadMore(true);
                    } else {
                        refreshLayout.setCanLoadMore(false);
                    }
                } else if ("getPdOrServTypeList".equals(result.code)) {
                    dismissProgress();
                    categories = ServiceType.parseList(result.data);
                    // The parent category is relabelled with the "all" string and inserted at
                    // index 0, so the grid's first cell lists the whole category.
                    currentCategory.serviceName = getString(R.string.all);
                    categories.add(0, currentCategory);
                    renderCategories();
                }
            } else {
                dismissProgress();
            }

            // Runs for every ServerResult, whatever its code or status, so both the refresh and
            // load-more spinners stop.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Example: with two headers, position 5 maps to adapter item 3, and taps on positions 0
        // and 1 are ignored.
        int count = listView.getHeaderViewsCount();
        if (position >= count) {
            Intent intent = new Intent();
            intent.setClass(this, PersonalServiceInfoActivity.class);
            intent.putExtra("service_info",
                    adapter.getItem(position - count));
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters and cancels both pending requests, so replies are only handled while the
        // screen is resumed.
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(typeRequest);
        ApiClient.cancelHandle(serviceRequest);
    }
}
