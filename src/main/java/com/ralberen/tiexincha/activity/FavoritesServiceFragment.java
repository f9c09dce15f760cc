/*
 * Lists the current user's favorited services page by page for the device's location, with an edit
 * mode for selecting entries and removing them from favorites. On resume with an empty adapter,
 * requestLocation obtains a fix, resets page to 1 and loadServices sends a collect-list request of
 * type "SERVICE". onEvent receives the server results, filling or extending the adapter and
 * advancing page, while load-more calls reload with the stored position and page. Selected
 * services are sent in one cancel request, and the "cancelCollect" result removes them from the
 * adapter and leaves edit mode. EventBus delivery and the pending list request are bound to the
 * onResume and onPause pair.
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
import com.ralberen.tiexincha.activity.adapter.PersonalServiceAdapter;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.ServiceProduct;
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
 * 服务tab
 */
public class FavoritesServiceFragment extends Fragment {

    /**
     * Created anew in each onCreateView, so a recreated view starts empty and onResume loads
     * again.
     */
    private PersonalServiceAdapter serviceAdapter;
    private boolean editMode;
    private Button cancelButton;
    /**
     * List handed to the adapter when the view is created; onEvent later reassigns this field to
     * each parsed page.
     */
    private List<ServiceProduct> services = new ArrayList<>();
    /**
     * Services ticked in edit mode; the cancel request sends them and its confirmation removes the
     * same entries from the adapter.
     */
    private List<ServiceProduct> selectedServices = new ArrayList<>();
    private RefreshLayout refreshLayout;
    private View emptyView;
    /**
     * Last location fix, reused by reload so every page of one listing is requested for the same
     * position.
     */
    private double longitude;
    private double latitude;
    /**
     * Next page to request: 1 after each fix, raised by one in onEvent only when the server
     * reports more, so after page 1 with more pages the next load-more asks for page 2.
     */
    private int page = 1;
    /**
     * Latest list request, cancelled in onPause.
     */
    private RequestHandle request;

    private void loadServices(double longitude, double latitude, int page) {
        // The user id comes from AppUtils.getUserId, and "SERVICE" is the collectType that onEvent
        // matches before using a list result.
        GetUserCollectListRequest request = new GetUserCollectListRequest(AppUtils.getUserId(getActivity()), "SERVICE", longitude, latitude, page);
        this.request = ApiClient.getInstance(getActivity()).send(request);
    }

    /**
     * 取消收藏
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With nothing selected only a hint toast appears and no request is sent.
            if (selectedServices.size() == 0) {
                AppUtils.showToast(getActivity(), R.string.cancel_shop_collect_tip);
                return;
            }

            ((ToolbarActivity) getActivity()).showProgress(0);
            // All selected services go in one request; the answer comes back to onEvent with code
            // "cancelCollect".
            CancelCollectRequest request = CancelCollectRequest.createForServices(selectedServices, AppUtils.getUserId(getActivity()));
            ApiClient.getInstance(getActivity()).send(request);
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (editMode) {
                // In edit mode a tap toggles the tapped service in the selection; contains and
                // remove depend on ServiceProduct equality.
                if (selectedServices.contains(serviceAdapter.getItem(position))) {
                    selectedServices.remove(serviceAdapter.getItem(position));
                } else {
                    selectedServices.add(serviceAdapter.getItem(position));
                }

                // After each toggle the adapter redraws marks, and the cancel button is enabled
                // only for a non-empty selection.
                serviceAdapter.setSelected(selectedServices);
                if (selectedServices.size() == 0) {
                    cancelButton.setEnabled(false);
                } else {
                    cancelButton.setEnabled(true);
                }
            } else {
                // Outside edit mode the whole ServiceProduct is passed as an extra, which requires
                // it to be Serializable or Parcelable.
                Intent intent = new Intent();
                intent.setClass(getActivity(), PersonalServiceInfoActivity.class);
                intent.putExtra("service_info", serviceAdapter.getItem(position));
                startActivity(intent);
            }

        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh only hides the spinner; it sends no request.
            refreshLayout.setRefreshing(false);
        }
    };

    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // Load-more requests the page number held in page with the stored coordinates.
            reload();
        }
    };

    private void requestLocation() {
        ((ToolbarActivity)getActivity()).showProgress(0);
        LocationHelper.requestLocation(getActivity(), new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Each fix resets paging so the page 1 result replaces the list instead of
                // appending to it.
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                page = 1;
                loadServices(longitude, latitude, page);
            }
        });
    }

    private void reload() {
        loadServices(longitude, latitude, page);
    }

    public void enterEditMode() {
        // The selection starts empty, so the cancel button is visible but disabled until something
        // is tapped.
        editMode = true;
        serviceAdapter.enterSelectMode();
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        ((FavoritesActivity) getActivity()).showCompleteLabel();
    }

    public void exitEditMode() {
        editMode = false;
        // The empty selection is passed to the adapter before select mode ends so no marks remain.
        selectedServices.clear();
        serviceAdapter.setSelected(selectedServices);
        serviceAdapter.exitSelectMode();
        cancelButton.setVisibility(View.GONE);
        ((FavoritesActivity) getActivity()).showEditLabel();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites_service, container, false);
        ListView serviceLayout = (ListView) v.findViewById(R.id.service_list);

        serviceAdapter = new PersonalServiceAdapter(getActivity(), services);
        serviceLayout.setAdapter(serviceAdapter);
        serviceLayout.setOnItemClickListener(itemClickListener);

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
            // A status of 0 is success; other statuses dismiss progress and show the server's
            // message.
            if (result.status == 0) {
                if ("getUserCollectList".equals(result.code)) {
                    String type = JsonUtils.getString(result.data, "collectType");
                    if ("SERVICE".equals(type)) {
                        ((ToolbarActivity)getActivity()).dismissProgress();
                        services = ServiceProduct.listFromPage(result.data);
                        if (services != null) {
                            // page is still the number just requested at this point: page 1
                            // replaces the adapter items, higher pages are appended, and a null
                            // parse changes nothing.
                            if (page != 1) {
                                serviceAdapter.addItems(services);
                            } else  {
                                serviceAdapter.replaceItems(services);
                            }
                        }

                        PageState ps = PageState.fromPageJson(result.data);
                        // More pages move page on and keep load-more enabled; the last page
                        // disables load-more.
                        if (ps.hasMore()) {
                            page ++;
                            refreshLayout.setCanLoadMore(true);
                        } else {
                            refreshLayout.setCanLoadMore(false);
                        }
                    }
                } else if ("cancelCollect".equals(result.code)) {
                    ((ToolbarActivity)getActivity()).dismissProgress();
                    // Every service still selected is removed from the adapter, then exitEditMode
                    // clears the selection.
                    for (ServiceProduct serviceProduct : selectedServices) {
                        serviceAdapter.remove(serviceProduct);
                    }
                    exitEditMode();
                }

                // After any successful result the empty view is shown exactly when the adapter has
                // no items.
                if (serviceAdapter.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                ((ToolbarActivity)getActivity()).dismissProgress();
                AppUtils.showToast(getActivity(), result.message);
            }

            // Refresh and load indicators are cleared for every ServerResult, success or failure.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);

        }
    }

    @Override
    public void onPause() {
        // After unregistering, results no longer reach this fragment; the stored list request is
        // cancelled too.
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(request);
        super.onPause();
        MobclickAgent.onPageEnd("FavoritesServiceFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        MobclickAgent.onPageStart("FavoritesServiceFragment");
        // A fix and reload happen only when the adapter is empty, which is always the case after
        // the view was recreated.
        if (serviceAdapter.isEmpty()) {
            requestLocation();
        }
    }
}
