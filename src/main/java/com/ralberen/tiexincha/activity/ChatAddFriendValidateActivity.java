/*
 * Sends a friend request with a typed message from the current user to the user id given in the
 * "id" extra, which is -1 when absent. Empty messages are rejected with a toast before any request
 * is sent. The answer arrives through EventBus while the activity is resumed. Every "addUserChat"
 * result shows the server message, and status 0 finishes the screen with RESULT_OK.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.request.AddUserChatRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

public class ChatAddFriendValidateActivity extends ToolbarActivity implements View.OnClickListener {

    private EditText messageInput;
    private int targetUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_add_friend_validate);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.add_friend_validate);

        targetUserId = getIntent().getIntExtra("id", -1);

        messageInput = (EditText) findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        sendValidation();
    }

    private void sendValidation() {
        String message = messageInput.getText().toString();
        if (TextUtils.isEmpty(message)) {
            AppUtils.showToast(this, R.string.add_friend_validate_empty_tip);
        } else {
            showProgress(0);
            // The sender id comes from the stored current user, not from the intent.
            AddUserChatRequest request = new AddUserChatRequest(UserInfo.getCurrent(this).userId, targetUserId, message);
            ApiClient.getInstance(this).send(request);
        }
    }

    public void onEvent(Object o) {
        if (o instanceof ServerResult) {
            ServerResult result = (ServerResult) o;
            // Every ServerResult hides the progress indicator, but only "addUserChat" results are
            // acted on; on a failure status the screen stays open so the user can try again.
            dismissProgress();
            if ("addUserChat".equals(result.code)) {
                AppUtils.showToast(this, result.message);
                if (result.status == 0) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistering on pause means a result posted while the screen is in the background is
        // not delivered here.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
