/*
 * Shows a list of service products fetched for the user's id and the device location, and lets
 * each one be deleted or edited, loading further pages as the list is scrolled. When the activity
 * resumes with an empty adapter, it requests a location; the callback stores the coordinates,
 * resets the page to 1 and sends a nearby-services request. Responses arrive as ServerResult
 * events on EventBus while the activity is resumed, and onEvent replaces or appends list items.
 * Deletion goes through a confirm dialog whose listener reads the shared currentService field.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.PersonalServiceAdapter;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.DeleteProductByIdRequest;
import com.ralberen.tiexincha.request.LocalServiceRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class PersonalServiceManagerActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private PersonalServiceAdapter adapter;
	private RefreshLayout refreshLayout;
	private List<ServiceProduct> services = new ArrayList<>();
	/**
	 * Next page to request. locate sets it to 1, and onEvent increments it only after a response
	 * reports more pages, so loadNextPage repeats the same page until then.
	 */
	private int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_service_manager);
		initToolbar();
		setTitleRes(R.string.services_manager);
		setBackVisible(true);

		ListView listView = (ListView) findViewById(R.id.services_list);
		adapter = new PersonalServiceAdapter(this);
		adapter.showManagePanel();
		adapter.setActionListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		//刷新
		refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setOnLoadListener(loadListener);
	}

	private double longitude;
	private double latitude;
	private Dialog dialog;
	/**
	 * onClick sets this before the dialog or editor opens. The confirm listener and the delete
	 * response both read it, so another click before the delete result arrives changes which item
	 * is removed from the adapter.
	 */
	ServiceProduct currentService;

	private AppUtils.OnConfirmListener confirmListener = new AppUtils.OnConfirmListener() {
		@Override
		public void onConfirm(int index) {
			AppUtils.dismissDialog(dialog);
			deleteProduct(currentService);
		}
	};

	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Pull-to-refresh only hides the indicator and does not reload anything.
			refreshLayout.setRefreshing(false);
		}
	};

	RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			loadNextPage();
		}
	};

	private void requestNearbyServices(double longitude, double latitude, int page) {
		LocalServiceRequest r = new LocalServiceRequest(AppUtils.getUserId(this), longitude, latitude, page);
		ApiClient.getInstance(this).send(r);
	}

	private void deleteProduct(ServiceProduct product) {
		DeleteProductByIdRequest request = new DeleteProductByIdRequest(product);
		ApiClient.getInstance(this).send(request);
	}

	private void locate() {
		showProgress(0);
		LocationHelper.requestLocation(this, new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				latitude = bdLocation.getLatitude();
				longitude = bdLocation.getLongitude();
				// Resetting to 1 makes onEvent replace the list instead of appending to it.
				page = 1;
				requestNearbyServices(longitude, latitude, page);
			}
		});
	}

	private void loadNextPage() {
		requestNearbyServices(longitude, latitude, page);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Clearing the adapter here means the onResume that follows sees it empty, locates
			// again and reloads page 1 with the edited data.
			adapter.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_btn:
			// Each button's tag holds its row position as an Integer.
			currentService = adapter.getItem((Integer) v.getTag());
			dialog = AppUtils.showConfirmDialog(this, confirmListener, getResources().getStringArray(R.array.confirm));
			break;
		case R.id.editor_btn:
			currentService = adapter.getItem((Integer) v.getTag());
			Intent intent = new Intent();
			intent.setClass(this, PublishPersonalServiceActivity.class);
			intent.putExtra("service_info", adapter.getItem((Integer)v.getTag()));
			intent.putExtra("is_editor", true);
			startActivityForResult(intent, 0);
			break;
		}
	}

	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult result = (ServerResult) event;
			// A status of 0 means success. Any other status only dismisses the progress indicator.
			if (result.status == 0) {
				if ("getLocalService".equals(result.code)) {
					dismissProgress();
					services = ServiceProduct.listFromDatas(result.data);
					// For example, the page 1 response replaces the items, and if it has more
					// pages, page becomes 2. The next load then appends page 2.
					if (page == 1) {
						adapter.replaceItems(services);
					} else {
						adapter.addItems(services);
					}
					if (PageState.fromJson(result.data).hasMore()) {
						page++;
						refreshLayout.setCanLoadMore(true);
					} else {
						refreshLayout.setCanLoadMore(false);
					}
				} else if ("deleteProduct".equals(result.code)) {
					AppUtils.showToast(this, result.message);
					adapter.remove(currentService);
				}
			} else {
				dismissProgress();
			}
			// These run for every server result, failures included, so neither indicator stays
			// stuck on.
			refreshLayout.setRefreshing(false);
			refreshLayout.setLoading(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Intent intent = new Intent();
		intent.setClass(this, PersonalServiceInfoActivity.class);
		intent.putExtra("service_info", adapter.getItem(i));
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means results that arrive while the
		// activity is paused are not delivered to it.
		EventBus.getDefault().register(this);
		// Locating only on an empty list keeps the loaded pages when the activity is resumed
		// again.
		if (adapter.isEmpty()) {
			locate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
}
