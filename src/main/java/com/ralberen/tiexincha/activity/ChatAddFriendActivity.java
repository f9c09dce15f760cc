/*
 * Searches for a user by a typed number and opens that user's profile with a relation code. An
 * 11-character entry is sent as the request's first search field and a 5-character entry as the
 * second; any other length is rejected. The request has no callback: its answer arrives through
 * EventBus in onEvent, which is registered only between onResume and onPause. A successful result
 * is parsed into foundUser before openFoundUserInfo reads it; a failed one shows the server
 * message in a dialog.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.FindOthersUserChatRequest;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

public class ChatAddFriendActivity extends ToolbarActivity implements View.OnClickListener {

    private EditText searchInput;
    private UserInfo foundUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.add_new_friend);

        searchInput = (EditText) findViewById(R.id.search_number);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action and the search button both go through searchUser.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchUser();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        searchUser();
    }

    private void showErrorDialog(String message) {
        // The dialog cannot be cancelled and its cancel button is hidden, so only the exit button
        // closes it.
        final Dialog errorDialog = new Dialog(this, R.style.cancel_edit_dialog);
        errorDialog.setContentView(R.layout.cancel_edit_dialog_layout);
        errorDialog.setCancelable(false);
        TextView text = (TextView) errorDialog.findViewById(R.id.text);
        text.setText(message);
        errorDialog.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
        errorDialog.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show();

    }

    private void searchUser() {
        String account = searchInput.getText().toString();
        // For example, "12345" is sent as ("", "12345") and an 11-character number as (number,
        // ""); a 7-character entry only shows a toast.
        if (TextUtils.isEmpty(account) || (account.length() != 11 && account.length() != 5)) {
            AppUtils.showToast(this, R.string.input_number_not_enough);
        } else {
            showProgress(0);
            FindOthersUserChatRequest request = new FindOthersUserChatRequest(
                    AppUtils.getUserId(this),
                    account.length() == 11 ? account : "",
                    account.length() == 5 ? account : "");
            ApiClient.getInstance(this).send(request);
        }
    }

    private void openFoundUserInfo() {
        // The relation stays -1 when the found user is the current user or no flag pair matches.
        // Otherwise "N" gives 0, "Y" with status "W" gives 2, and "Y" with status "A" gives 1.
        int relation = -1;
        if (foundUser.userId != AppUtils.getUserId(this)) {
            if ("N".equals(foundUser.isMyUserChat)) {
                relation = 0;
            } else if ("Y".equals(foundUser.isMyUserChat) && "W".equals(foundUser.status)) {
                relation = 2;
            } else if ("Y".equals(foundUser.isMyUserChat) && "A".equals(foundUser.status)) {
                relation = 1;
            }
        }
        ChatUserInfoActivity.start(this, foundUser, relation);
    }

    public void onEvent(Object o) {
        // Every ServerResult hides the progress indicator, even one with another code; only
        // "findOthersUserChat" results are acted on.
        if (o instanceof ServerResult) {
            ServerResult result = (ServerResult) o;
            dismissProgress();
            if ("findOthersUserChat".equals(result.code)) {
                if (result.status == 0) {
                    foundUser = FindOthersUserChatRequest.parseUser(result.data);
                    openFoundUserInfo();
                } else {
                    showErrorDialog(result.message);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // After this the activity gets no events, so a result posted while it is paused is not
        // delivered to it.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
