/*
 * Logs a user in by account and password, then into the instant-messaging service, and returns
 * RESULT_OK to its caller on success. login validates the input and sends a LoginRequest, and the
 * reply reaches onEvent as a ServerResult. A successful reply saves the user and the credentials,
 * reports the location once and calls loginIm, which finishes the activity. A trigger on the logo
 * opens a dialog that stores which server to use.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.tencent.TIMCallBack;
import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.imsdk.IMManager;
import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.ralberen.tiexincha.model.AppSettings;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.LoginRequest;
import com.ralberen.tiexincha.request.UpdateUserLocationRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppInitializer;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.ChatSoundManager;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.MorseImageView;
import com.ralberen.tiexincha.wxapi.WXApiManager;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 *<p> 登录界面
 */
public class LoginActivity extends ToolbarActivity implements View.OnClickListener{

	private EditText accountInput;//账号

	private EditText passwordInput;//密码

	/**
	 * Set by validateInput from the text fields at submit time, and reused in onEvent to store the
	 * credentials that were actually sent.
	 */
	private String account;//账号

	private String password;//密码

	private RequestHandle loginRequest;//登录

	private AppSettings userPrefs;//用户信息

	/**
	 * 打开注册
	 * @param findPass 找回密码
	 */
	private void openRegister(int findPass) {
		// The register and find-password buttons both open RegisterActivity; only the
		// find-password id adds the is_find_password flag, and the result comes back to
		// onActivityResult.
		Intent i = new Intent(this, RegisterActivity.class);
		if (findPass==R.id.find_password)
			i.putExtra("is_find_password", true);
		startActivityForResult(i, 0);
	}

	/**
	 * 获取用户存储的账号信息
	 */
	private void fillSavedAccount() {
		// Both fields are prefilled only when a user name was saved, which onEvent does after a
		// successful login.
		if (!TextUtils.isEmpty(userPrefs.getUserName())) {
			accountInput.setText(userPrefs.getUserName());
			passwordInput.setText(userPrefs.getPassword());
		}
	}

	/**
	 * 开始上报位置
	 */
	private void startLocationUpdate() {
		if (AppUtils.isLoggedIn(this)) {
			// Runs only when logged in; each location received is sent for the current user's
			// salesManId, with longitude passed before latitude.
			LocationHelper.requestLocation(this, new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation bdLocation) {
					double latitude = bdLocation.getLatitude();
					double longitude = bdLocation.getLongitude();
					UserInfo userInfo = UserInfo.getCurrent(LoginActivity.this);
					UpdateUserLocationRequest request = new UpdateUserLocationRequest(userInfo.salesManId, longitude, latitude);
					ApiClient.getInstance(LoginActivity.this).send(request);
				}
			});
		}
	}

	/**
	 * 验证输入的登录信息
	 * @return true 登录信息有效
	 */
	private boolean validateInput() {
		account = accountInput.getEditableText().toString();
		// An account shorter than 11 characters is rejected, so a 10-character entry shows the
		// invalid-account toast; in that case the password field is not read at all.
		if (TextUtils.isEmpty(account) || account.length() < 11) {
			AppUtils.showToast(this, R.string.toast_accpunt_invalid);
			return false;
		}

		password = passwordInput.getEditableText().toString();
		if (TextUtils.isEmpty(password) || password.length() < 6) {
			AppUtils.showToast(this, R.string.toast_password_invalid);
			return false;
		}

		return true;
	}

	/**
	 * 登录
	 */
	private void login() {
		if (validateInput()) {
			LoginRequest loginRequest = new LoginRequest(account, password);
			// Progress is shown before sending, and onEvent dismisses it when any ServerResult
			// arrives.
			showProgress(0);
			this.loginRequest = ApiClient.getInstance(this).send(loginRequest);
			// The analytics sign-in is recorded when the request is sent, before the server has
			// accepted the credentials.
			MobclickAgent.onProfileSignIn(account);
		}
	}


	/**
	 * 选择服务器
	 */
	private class ServerChoiceListener implements DialogInterface.OnClickListener{

		private int selectedIndex;

		public ServerChoiceListener() {
			selectedIndex = userPrefs.getServerSelect();
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedIndex = which;
		}
	}

	/**
	 * 读取自定义服务器地址
	 * @return 服务器地址，没有时为null
	 */
	private String readCustomServerAddress() {
		File file = new File(AppUtils.getServerConfigDir());
		File[] contents = file.listFiles();
		if (contents == null) {
			return null;
		}
		String fileName;
		for (File f : contents) {
			if (f.isFile()) {
				fileName = f.getName();
				int dot = fileName.lastIndexOf(".");
				fileName = fileName.replace("-", ":").substring(0, dot < 0 ? fileName.length() : dot);
				return fileName;
			}
		}

		return null;

	}

	/**
	 * 选择服务器弹窗
	 */
	private void showServerSelector() {
		String serverSelect[] = new String[]{"正式服务器","测试服务器","自定义服务器"};

		final ServerChoiceListener choiceListener = new ServerChoiceListener();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int choice = userPrefs.getServerSelect();
		builder.setTitle("更换服务器");
		builder.setSingleChoiceItems(serverSelect,choice,choiceListener);
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int choice = choiceListener.getSelectedIndex();
				// Index 2 is the custom entry; it is kept only when a non-empty address could be
				// read from the config directory, otherwise the selection falls back to index 0.
				if (choice == 2) {
					String name = readCustomServerAddress();
					if (!TextUtils.isEmpty(name)) {
						userPrefs.setServerSelect(choice);
						userPrefs.setCustAddress(name);
					}else {
						userPrefs.setServerSelect(0);
					}
				}else {

					userPrefs.setServerSelect(choice);
				}

				// Settings are saved only when OK is pressed; closing the dialog any other way
				// leaves the stored choice unchanged.
				userPrefs.save();
			}
		});
		builder.show();
	}

	private void loginIm() {
		final UserInfo userInfo = UserInfo.getCurrent(this);
		IMManager.login(userInfo.userId + "", userInfo.userSig, new TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				Log.d("ddd", "LoginIM error : code "+code+" "+desc);

				AppUtils.showToast(LoginActivity.this, R.string.login_error);

				// On IM failure the user data just saved in onEvent is cleared again, and the
				// activity stays open for another attempt.
				UserInfo.clear(LoginActivity.this);
			}

			@Override
			public void onSuccess() {
				AppInitializer.init(getApplication());
				ChatSoundManager.getInstance().start();
				ImSessionHelper.init();

				//设置结果并返回
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from RegisterActivity is passed on to this activity's caller with an empty
		// Intent; code 2 closes this screen without setting a result.
		if (resultCode == 1) {
			setResult(1, new Intent());
			finish();
		} else if (resultCode == 2) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_to_register:
			case R.id.find_password:
				openRegister(v.getId());
				break;
			case R.id.done:
				login();
				break;
			case R.id.login_wx:
				WXApiManager.getInstance(this).sendAuthRequest();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initToolbar();
		setBackVisible(true);
		setTitleRes(R.string.login);

		accountInput = (EditText) findViewById(R.id.account);
		passwordInput = (EditText) findViewById(R.id.password);

		findViewById(R.id.go_to_register).setOnClickListener(this);
		findViewById(R.id.find_password).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		MorseImageView icon = (MorseImageView) findViewById(R.id.logo_icon);
		icon.setOnMorseTrigger(new MorseImageView.OnMorseTriggerListener() {
			@Override
			public void onTrigger() {
				showServerSelector();
			}
		});
		findViewById(R.id.login_wx).setOnClickListener(this);

		userPrefs = AppSettings.getInstance(this);
		fillSavedAccount();

	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		ApiClient.cancelHandle(loginRequest);
	}

	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult result = (ServerResult) event;
			dismissProgress();
			// Only replies with code login are handled; status 0 is success, and any other status
			// shows the server's message.
			if ("login".equals(result.code)) {
				if (result.status == 0) {
					// The user is saved first because loginIm reads it right away through
					// UserInfo.getCurrent, and the location callback reads it later.
					UserInfo.fromJson(result.data).save(this);
					userPrefs.setUserName(account);
					userPrefs.setPassword(password);
					userPrefs.save();

					// 开始收集地理位置
					startLocationUpdate();

					// 然后登录TXIM
					loginIm();
				} else {
					AppUtils.showToast(this, result.message);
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
		// Registering here and unregistering in onPause means ServerResult events only reach
		// onEvent while the activity is in the foreground.
		EventBus.getDefault().register(this);
	}
}
