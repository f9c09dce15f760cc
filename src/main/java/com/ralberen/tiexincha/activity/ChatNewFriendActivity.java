package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.NewFriendAdapter;
import com.ralberen.tiexincha.event.ResponseEvent;
import com.ralberen.tiexincha.model.ChatUser;
import com.ralberen.tiexincha.request.AgreeUserChatRequest;
import com.ralberen.tiexincha.request.MyUserChatRequest;
import com.ralberen.tiexincha.request.RequestManager;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.List;

public class ChatNewFriendActivity extends BaseActivity 
		implements NewFriendAdapter.OnAgreeListener {

	private ListView listView;
    private NewFriendAdapter adapter;

    @Override
    public void onAgree(int position) {
        showLoading(0);
        AgreeUserChatRequest req = new AgreeUserChatRequest(AppUtils.getUserId(this), position);
        RequestManager.getInstance(this).add(req);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_new_friend);
		initTitleBar();
		setBackVisible(true);
		setTitleText(R.string.new_friend);
        listView = (ListView) findViewById(R.id.contact_list);
        adapter = new NewFriendAdapter(this);
        listView.setAdapter(adapter);
        adapter.setOnAgreeListener(this);
	}

	public void onEvent(Object event) {
		if (event instanceof ResponseEvent) {
			ResponseEvent evt = (ResponseEvent)event;
			hideLoading();
			if ("getMyUserChat".equals(evt.method)) {
				if (evt.code == 0) {
					List<ChatUser> list = MyUserChatRequest.parseUsers(evt.data);
					if(list != null) {
						adapter.setData(list);
					}
				} else {
					AppUtils.showToast(this, evt.message);
				}
			} else if("agreeUserChat".equals(evt.method)) {
				if (evt.code == 0) {
					AppUtils.showToastById(this, R.string.agree_success);
					finish();
				} else {
					AppUtils.showToast(this, evt.message);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		b.a.a.c_2.a().b(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		b.a.a.c_2.a().a(this);
		//获取申请添加通讯录好友的列表
        showLoading(0);
        MyUserChatRequest req = new MyUserChatRequest(AppUtils.getUserId(this));
        RequestManager.getInstance(this).add(req);
	}
}
