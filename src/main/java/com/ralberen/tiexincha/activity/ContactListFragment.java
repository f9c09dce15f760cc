/*
 * Shows the current user's contact list and fetches it again each time the fragment resumes.
 * onViewCreated wires the adapter and loads the current user. onResume registers with EventBus and
 * sends a MyUserChatRequest for that user, and the reply reaches onEvent as a ServerResult whose
 * code is "getMyUserChat". Tapping a row opens ChatUserInfoActivity for that UserInfo, and the
 * new_friend view opens ChatNewFriendActivity.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ContactListAdapter;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.MyUserChatRequest;
import com.ralberen.tiexincha.result.ServerResult;

import java.util.List;

public class ContactListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private ListView contactList;
	private ContactListAdapter adapter;

	/**
	 * Set in onViewCreated, which runs before onResume reads its userId.
	 */
	private UserInfo currentUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		contactList = (ListView) view.findViewById(R.id.contact_list);
		adapter = new ContactListAdapter(getActivity());
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(this);
		currentUser = UserInfo.getCurrent(getActivity());
		view.findViewById(R.id.new_friend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.new_friend:
				Intent intent = new Intent(getActivity(), ChatNewFriendActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * EventBus calls this for every posted event while the fragment is registered, so it filters
	 * by type and code. Replies with a non-zero status are ignored and leave the list unchanged.
	 */
	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult result = (ServerResult) event;
			if (TextUtils.equals("getMyUserChat", result.code)) {
				if (result.status == 0) {
					List<UserInfo> list = MyUserChatRequest.parseAcceptedUsers(result.data);
					// A null parse result empties the list rather than keeping earlier contacts.
					if (list != null) {
						adapter.replaceItems(list);
					} else {
						adapter.clear();
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserInfo user = (UserInfo) parent.getAdapter().getItem(position);
		ChatUserInfoActivity.start(getActivity(), user, 1);
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before sending means the reply cannot arrive while the fragment is
		// unsubscribed. onPause unregisters, so a reply that lands while paused is dropped and the
		// next resume asks again.
		EventBus.getDefault().register(this);
		MyUserChatRequest request = new MyUserChatRequest(currentUser.userId);
		ApiClient.getInstance(getActivity()).send(request);
	}

}
