/*
 * Shows a user's avatar and name and offers an action chosen by the friend state passed to start.
 * State 1 sends a message and allows deleting the friend, 0 opens the friend-validation screen, 2
 * shows a disabled waiting button, and any other value hides the button. All extras are read once
 * in onCreate. Deleting goes through a confirmation dialog and then a RemoveUserChatRequest, whose
 * "removeUserChat" result comes back through EventBus while the activity is resumed; success
 * closes the screen. A RESULT_OK from the validation screen also closes it.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.RemoveUserChatRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChatUserInfoActivity extends ToolbarActivity 
	implements View.OnClickListener {

	private ImageView userAvator;
	private TextView userNameView;
	private Button sendButton;
	private String avator;
	private String username;
	/**
	 * User id from the "id" extra; -1 when the extra is missing.
	 */
	private int userid;
	/**
	 * Same values as the "type" extra: -1 self, 0 not a friend, 1 friend, 2 waiting; -1 is also
	 * the default when the extra is missing.
	 */
	private int friendstate;

	/**
	 * Packs the user into the extras "id", "name", "avatar" and "type" that onCreate reads back.
	 * "avatar" is left out when the user has none, so onCreate then reads null for it.
	 */
	public static void start(Context activity, UserInfo user, int state) {
        Intent intent = new Intent(activity, ChatUserInfoActivity.class);
        intent.putExtra("id", user.userId);
        intent.putExtra("name", user.userName);
        if(user.avatar != null) {
        	intent.putExtra("avatar", user.avatar.fullPath);
        }
        intent.putExtra("type", state);
        activity.startActivity(intent);
    }
	
	/**
	 * Opens a one-to-one (C2C) conversation keyed by the user id as a string, e.g. id 42 becomes
	 * "42".
	 */
	private void send() {
		ChatActivity.start(this,
                userid + "", TIMConversationType.C2C);
	}
	
	private void add() {
		Intent intent = new Intent(this, ChatAddFriendValidateActivity.class);
		intent.putExtra("id", userid);
		// onActivityResult does not check the request code; any RESULT_OK finishes this screen.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * The request takes a list of ids, here holding only the shown user.
	 */
	private void deleteFriend() {
		int deletePerson = userid;
        int currentPerson = AppUtils.getUserId(this);

        ArrayList<Integer> delIds = new ArrayList<Integer>();
        delIds.add(deletePerson);
        showProgress(0);
        RemoveUserChatRequest req = new RemoveUserChatRequest(currentPerson, delIds);
        ApiClient.getInstance(this).send(req);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the validation screen with RESULT_OK closes this screen too; any other
		// result keeps it open.
		if(resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
	
	private void showDialog() {
		final Dialog dialog = new Dialog(this, R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.cancel_edit_dialog_layout);
        // Not cancelable, so the dialog closes only through its cancel or confirm button.
        dialog.setCancelable(false);
        final String content = getString(R.string.delete_the_friend_tip, username);
        ((TextView)dialog.findViewById(R.id.text)).setText(content);
        dialog.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        // The layout's exit button is relabelled to act as the confirm button.
        Button deleteButton = (Button) dialog.findViewById(R.id.exit);
        deleteButton.setText(R.string.confirm);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, leaving the progress indicator
                // from deleteFriend on screen.
                dialog.dismiss();
                deleteFriend();
            }
        });
        dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Reachable only when friendstate is 1, since onCreate sets the right-text listener only
		// in that case.
		case R.id.right_text:
			showDialog();
			break;
		case R.id.button:
			// States 2 and -1 do nothing here; in those states the button is disabled or hidden.
			if (friendstate == 1) {
				send();
			} else if (friendstate == 0) {
				add();
			}
			break;
		case R.id.info_layout:
			Intent intent = new Intent(this, PersonHomeActivity.class);
			intent.putExtra("userId", userid);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_user_info);
		initToolbar();
		setBackVisible(true);
		setTitleRes(R.string.detail_info);
		// Extras come from start; defaults apply when this activity is launched without them.
		userid = getIntent().getIntExtra("id", -1);
		username = getIntent().getStringExtra("name");
		avator = getIntent().getStringExtra("avatar");
		friendstate = getIntent().getIntExtra("type", -1);
		
		userAvator = (ImageView) findViewById(R.id.user_avatar);
		ImageLoader.getInstance().displayImage(avator, userAvator);
		userNameView = (TextView) findViewById(R.id.user_name);
		userNameView.setText(username);
		sendButton = (Button) findViewById(R.id.button);
		sendButton.setOnClickListener(this);
		findViewById(R.id.info_layout).setOnClickListener(this);
		
		if (friendstate == 1) {
			sendButton.setText(R.string.send_msg);
			setRightText(0, R.string.delete_the_friend);
			setRightClickListener(this);
		} else if (friendstate == 0){
			sendButton.setText(R.string.add_the_friend);
		} else if (friendstate == 2) {
			sendButton.setText(R.string.add_the_friend_waiting);
			sendButton.setEnabled(false);
		} else {
			sendButton.setVisibility(View.GONE);
		}
	}
	
	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult evt = (ServerResult)event;
			dismissProgress();
			if ("removeUserChat".equals(evt.code)) {
				// The server message is shown whether or not the removal succeeded; only status 0
				// closes the screen.
				AppUtils.showToast(this, evt.message);
				if (evt.status == 0) {
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, pairing with the unregister in onPause.
		EventBus.getDefault().register(this);
	}
}
