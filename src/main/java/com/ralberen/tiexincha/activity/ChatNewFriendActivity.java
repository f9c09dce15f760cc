/*
 * Lists pending requests to join the user's contacts and lets the user accept one. On resume it
 * registers for EventBus events, shows a progress indicator and sends a MyUserChatRequest. The
 * "getMyUserChat" reply is parsed into waiting users that replace the adapter contents. Accepting
 * through the adapter's listener sends an AgreeUserChatRequest, and a successful "agreeUserChat"
 * reply shows a toast and closes the screen.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.NewFriendAdapter;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.AgreeUserChatRequest;
import com.ralberen.tiexincha.request.MyUserChatRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ChatNewFriendActivity extends ToolbarActivity 
		implements NewFriendAdapter.AgreeListener {

	private ListView listView;
    private NewFriendAdapter adapter;

    @Override
    public void onAgree(int friendUserId) {
        // The indicator is hidden in onEvent when the reply arrives.
        showProgress(0);
        AgreeUserChatRequest req = new AgreeUserChatRequest(AppUtils.getUserId(this), friendUserId);
        ApiClient.getInstance(this).send(req);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_new_friend);
		initToolbar();
		setBackVisible(true);
		setTitleRes(R.string.new_friend);
        listView = (ListView) findViewById(R.id.contact_list);
        adapter = new NewFriendAdapter(this);
        listView.setAdapter(adapter);
        // The adapter calls back onAgree with the id of the user whose request is accepted.
        adapter.setListener(this);
	}

	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult evt = (ServerResult)event;
			// Dismissed before the code is checked, so any server result hides the indicator shown
			// by onResume or onAgree.
			dismissProgress();
			if ("getMyUserChat".equals(evt.code)) {
				if (evt.status == 0) {
					List<UserInfo> list = MyUserChatRequest.parseWaitingUsers(evt.data);
					// A null parse result leaves the current rows unchanged.
					if(list != null) {
						adapter.replaceItems(list);
					}
				} else {
					AppUtils.showToast(this, evt.message);
				}
			} else if("agreeUserChat".equals(evt.code)) {
				if (evt.status == 0) {
					AppUtils.showToast(this, R.string.agree_success);
					finish();
				} else {
					AppUtils.showToast(this, evt.message);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		// Pairs with the register in onResume; events are not delivered while the screen is
		// paused.
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered before the request is sent, so the reply can reach onEvent.
		EventBus.getDefault().register(this);
		//获取申请添加通讯录好友的列表
        showProgress(0);
        MyUserChatRequest req = new MyUserChatRequest(AppUtils.getUserId(this));
        ApiClient.getInstance(this).send(req);
	}
}
