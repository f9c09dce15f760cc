package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ItemClickListener;
import com.ralberen.tiexincha.activity.adapter.UserListAdapter;
import com.ralberen.tiexincha.event.ResponseEvent;
import com.ralberen.tiexincha.model.ChatUser;
import com.ralberen.tiexincha.request.NearPersonRequest;
import com.ralberen.tiexincha.request.RequestManager;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationUtils;
import com.ralberen.tiexincha.view.LoadMoreRecyclerView;

import java.util.List;

public class ChatNearPersonActivity extends BaseActivity 
	implements ItemClickListener {

	private UserListAdapter adapter;
	private LoadMoreRecyclerView list;
	private int currentPage;
	private com.a.a.a.p nearPersonReq;
	private double latitude;
	private double longitude;
	
	private void loadData(int page) {
		NearPersonRequest param = new NearPersonRequest(longitude, latitude, page);
		nearPersonReq = RequestManager.getInstance(ChatNearPersonActivity.this).add(param);
	}
	
	private void getLocation() {
		LocationUtils.requestLocation(ChatNearPersonActivity.this, new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation cLocation) {
				ChatNearPersonActivity.this.latitude = cLocation.getLatitude();
				ChatNearPersonActivity.this.longitude = cLocation.getLongitude();
				ChatNearPersonActivity.this.currentPage = 1;
				loadData(ChatNearPersonActivity.this.currentPage);
			}
		});
	}
	
	@Override
	public void onItemClick(View view, int position) {
		ChatUser data = adapter.getUser(position);
		if (data != null) {
			// -1: self, 0: not a friend, 1: friend, 2: waiting for approval
			int friend_state = 0;
			if (data.id == AppUtils.getUserId(this)) {
				friend_state = -1;
			} else {
				if("N".equals(data.friendFlag)) {
					friend_state = 0;
				} else if("Y".equals(data.friendFlag) && "W".equals(data.friendStatus)){
					friend_state = 2;
				} else if("Y".equals(data.friendFlag) && "A".equals(data.friendStatus)) {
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
		this.initTitleBar();
		setBackVisible(true);
		setTitleText(R.string.near_person);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.b(LinearLayoutManager.VERTICAL);
        adapter = new UserListAdapter(this, this);
        list = (LoadMoreRecyclerView) findViewById(R.id.list);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
	}
	
	public void onEvent(Object event) {
		if (event instanceof ResponseEvent) {
			ResponseEvent evt = (ResponseEvent)event;
			if("getLocalSalesMan".equals(evt.method)){
				if(evt.code == 0) {
					list.loadMoreComplete();
					JsonUtils.getInt(evt.data, "totalPage");
					currentPage = JsonUtils.getInt(evt.data, "currentPage");
					List<ChatUser> friends = ChatUser.parseList(JsonUtils.getJSONArray(evt.data, "datas"));
					if (currentPage == 1) {
						adapter.setData(friends);
					} else {
						adapter.addData(friends);
					}
					list.setHasMore(false);
				} else {
					AppUtils.showToast(this, evt.message);
				}
			}
		}
	} 
	
	@Override
	public void onPause() {
		super.onPause();
		b.a.a.c_2.a().b(this);
		RequestManager.cancel(nearPersonReq);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		b.a.a.c_2.a().a(this);
		getLocation();
	}
}
