/*
 * Registration step that collects an avatar, a name and a sex, then uploads them. The avatar comes
 * from AppUtils.selectImage with request code 10 and is stored as a local path on the current
 * UserInfo. Done checks that an avatar and a name are present, shows progress and calls
 * uploadAndSend. The reply arrives through EventBus in onEvent: an "updateUserInfo" success saves
 * the returned image path, sets result 2 and finishes, and any failure dismisses progress and
 * shows the server message.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.AppUtils.OnConfirmListener;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.CircleImageView;

import java.util.ArrayList;

public class UserInfoEditorRegistActivity extends ToolbarActivity implements View.OnClickListener {

	private TextView sexText;
	private EditText nameEdit;
	
	private PrepareRequestTask requestCancelable;
	/**
	 * The stored current user, edited in place and saved only after a successful upload.
	 */
	private UserInfo userInfo;
	private Dialog sexDialog;
	private ImageView headIcon;

	/**
	 * The index is read against R.array.sex_select, the same array showSexDialog passes to
	 * showConfirmDialog, so it lines up with the labels that were shown.
	 */
	private OnConfirmListener sexListener = new OnConfirmListener() {
		@Override
		public void onConfirm(int index) {
			AppUtils.dismissDialog(sexDialog);
			String[] array = getResources().getStringArray(R.array.sex_select);
			userInfo.sex = array[index];
			sexText.setText(userInfo.sex);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_editor_regist);
		initToolbar();
		setTitleRes(R.string.fill_information);
		headIcon = (CircleImageView) findViewById(R.id.head_icon);
		headIcon.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.name);
		sexText = (TextView) findViewById(R.id.sex);
		findViewById(R.id.sex_layout).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		userInfo = UserInfo.getCurrent(this);
	}

	private void showSexDialog() {
		sexDialog = AppUtils.showConfirmDialog(this, sexListener,
				getResources().getStringArray(R.array.sex_select));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// result of the head icon image picker
		case 10:
			if (data != null) {
				// Only null data is checked; the first entry of "select_result" becomes the
				// avatar's local path.
				ArrayList<String> result = data.getStringArrayListExtra("select_result");
				String imgPath = result.get(0);
				if (userInfo.avatar == null) {
					userInfo.avatar = new ProductImage();
				}
				userInfo.avatar.localPath = imgPath;
				ImageLoader.getInstance().displayImage(
						AppUtils.toImageUri(imgPath), headIcon);
			}
			break;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_icon:
			AppUtils.selectImage(this, 10);
			break;
		case R.id.sex_layout:
			showSexDialog();
			break;
		
		case R.id.done:
			// Either a newly picked local file or an existing server path passes the avatar check.
			if (userInfo.avatar == null || (TextUtils.isEmpty(userInfo.avatar.localPath)
					&& TextUtils.isEmpty(userInfo.avatar.fullPath))) {
				AppUtils.showToast(this, R.string.head_icon_tip);
				break;
			}
			String nameStr = nameEdit.getText().toString();
			// isEmpty tests only for null or zero length, so a name made of spaces is accepted.
			if (TextUtils.isEmpty(nameStr)) {
				AppUtils.showToast(this, R.string.name_tip);
				break;
			}
			userInfo.userName = nameStr;
			showProgress(0);
			// Kept so onDismiss can cancel the upload when the progress dialog closes.
			requestCancelable = ApiClient.getInstance(this).uploadAndSend(userInfo);
			break;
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
		EventBus.getDefault().register(this);
	}

	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult result = (ServerResult) event;
			// A success with another code is ignored, while a failure with any code ends the
			// progress and shows the message.
			if (result.status == 0) {
				if (TextUtils.equals("updateUserInfo",
						result.code)) {
					// dismissProgress also fires onDismiss, which calls cancelTaskAndRequest on
					// this finished request.
					dismissProgress();
					AppUtils.showToast(this, result.message);
					String path = JsonUtils.getString(result.data, "imageFullPath");
					userInfo.setHeadIcon(path);
					userInfo.save(this);
					// Result code 2 tells the starting activity that the profile was saved.
					setResult(2);
					finish();
				}
			} else {
				dismissProgress();
				AppUtils.showToast(this, result.message);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (requestCancelable != null) {
			requestCancelable.cancelTaskAndRequest();
		}
	}

	@Override
	public void onBackPressed() {
		// do nothing
	}
}
