/*
 * Shows a list of nearby users fetched from the server for the device's current location. Each
 * resume registers the activity on EventBus and asks LocationHelper for a location. The location
 * callback stores the coordinates, resets the page to 1 and sends a LocalSalesManRequest, keeping
 * its handle so onPause can cancel it. Replies arrive as ServerResult events with code
 * "getLocalSalesMan", and the page number in the reply decides whether the adapter rows are
 * replaced or extended. Tapping a row turns that user's isMyUserChat and status flags into a
 * friend state and opens ChatUserInfoActivity.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ItemClickListener;
import com.ralberen.tiexincha.activity.adapter.UserListAdapter;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.LocalSalesManRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.LoadMoreRecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ChatNearPersonActivity extends ToolbarActivity 
	implements ItemClickListener {

	private UserListAdapter adapter;
	private LoadMoreRecyclerView list;
	/**
	 * Page reported by the last server reply; set to 1 when a new location arrives, so the next
	 * reply replaces the list.
	 */
	private int currentPage;
	/**
	 * Handle of the most recent request, kept only so onPause can cancel it; each loadData call
	 * overwrites it.
	 */
	private RequestHandle nearPersonReq;
	/**
	 * Coordinates from the latest location fix; both stay 0.0 until the first callback runs.
	 */
	private double latitude;
	private double longitude;
	
	/**
	 * Sends one page of the nearby-user query with the stored coordinates and the current user's
	 * id; the constructor takes longitude before latitude. The result is not returned here but
	 * comes back through onEvent.
	 */
	private void loadData(int page) {
		LocalSalesManRequest param = new LocalSalesManRequest(longitude, latitude, page);
		param.userId = AppUtils.getUserId(this);
		nearPersonReq = ApiClient.getInstance(this).send(param);
	}
	
	private void getLocation() {
		LocationHelper.requestLocation(this, new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation cLocation) {
				ChatNearPersonActivity.this.latitude = cLocation.getLatitude();
				ChatNearPersonActivity.this.longitude = cLocation.getLongitude();
				// Every fresh location restarts at page 1, so the reply replaces rather than
				// extends the list.
				ChatNearPersonActivity.this.currentPage = 1;
				loadData(ChatNearPersonActivity.this.currentPage);
			}
		});
	}
	
	@Override
	public void onItemClick(View view, int position) {
		UserInfo data = adapter.getUser(position);
		if (data != null) {
			// -1: self, 0: not a friend, 1: friend, 2: waiting for approval
			int friend_state = 0;
			// The user's own entry is recognised by id before any flags are looked at.
			if (data.userId == AppUtils.getUserId(this)) {
				friend_state = -1;
			} else {
				// Only "N" gives 0, "Y" with "W" gives 2 and "Y" with "A" gives 1; any other
				// combination keeps the initial 0.
				if("N".equals(data.isMyUserChat)) {
					friend_state = 0;
				} else if("Y".equals(data.isMyUserChat) && "W".equals(data.status)){
					friend_state = 2;
				} else if("Y".equals(data.isMyUserChat) && "A".equals(data.status)) {
					friend_state = 1;
				} 
			}
			
			ChatUserInfoActivity.start(this, data, friend_state);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_near_person);
		initToolbar();
		setBackVisible(true);
		setTitleRes(R.string.near_person);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new UserListAdapter(this, this);
        list = (LoadMoreRecyclerView) findViewById(R.id.list);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
	}
	
	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult evt = (ServerResult)event;
			// ServerResult events with any other code are ignored here.
			if("getLocalSalesMan".equals(evt.code)){
				if(evt.status == 0) {
					// The page comes from the reply, not the request: a reply with currentPage 1
					// calls setUsers and drops old rows, while currentPage 2 appends through
					// addUsers.
					currentPage = JsonUtils.getInt(evt.data, "currentPage");
					List<UserInfo> friends = UserInfo.parseList(JsonUtils.getJSONArray(evt.data, "datas"));
					if (currentPage == 1) {
						adapter.setUsers(friends);
					} else {
						adapter.addUsers(friends);
					}
					list.onLoadComplete(false);
				} else {
					AppUtils.showToast(this, evt.message);
				}
			}
		}
	} 
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register in onResume, so no results are delivered while paused, and the
		// pending request is cancelled.
		EventBus.getDefault().unregister(this);
		ApiClient.cancelHandle(nearPersonReq);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		// Each resume asks for a new location, so coming back to this screen reloads from page 1.
		getLocation();
	}
}
