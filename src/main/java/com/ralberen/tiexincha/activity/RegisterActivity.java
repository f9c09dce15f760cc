/*
 * Runs one form in three modes chosen by intent extras: plain sign-up, password reset (used both
 * to find and to change a password) and third-party sign-up without a password. The user asks for
 * a validation code, then submits the account, the code and, except in third-party mode, a
 * password, and submitForm picks the request for the mode. Replies arrive through the EventBus in
 * onEvent, which chains them: a successful sign-up or reset logs in with the same account and
 * password. A successful login or third-party sign-up saves the user, reports the location and
 * logs in to chat, and only a successful chat login finishes the screen.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.tencent.TIMCallBack;
import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.imsdk.IMManager;
import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetValidateCodeRequest;
import com.ralberen.tiexincha.request.LoginRequest;
import com.ralberen.tiexincha.request.RegistRequest;
import com.ralberen.tiexincha.request.ResetPwdRequest;
import com.ralberen.tiexincha.request.ThirdRegistRequest;
import com.ralberen.tiexincha.request.UpdateUserLocationRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppInitializer;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.ChatSoundManager;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;

import de.greenrobot.event.EventBus;

public class RegisterActivity extends ToolbarActivity implements View.OnClickListener {
    private EditText accountInput;
    /**
     * validateInput copies account, password and validateCode from the inputs, and later steps
     * such as loginAfterRegister reuse them, so they must be set before a reply is handled.
     */
    private String account;
    private EditText codeInput;
    private CountDownButton getCodeButton;
    private boolean isChangePassword;
    private boolean isFindPassword;
    private boolean isFromThird;
    /**
     * Key passed in under "loginKey" for a third-party sign-up; it is sent with the account and
     * code in place of a password.
     */
    private String loginKey;
    /**
     * Handle of the current form or login request. validateCodeRequest tracks the code request
     * separately, so closing the dialog can cancel both.
     */
    private RequestHandle pendingRequest;
    private EditText passwordInput;
    private String password;
    private String validateCode;
    private RequestHandle validateCodeRequest;

    public RegisterActivity() {
        // Overwritten from the intent in onCreate.
        this.isFromThird = false;
    }

    // 登录聊天, as LoginActivity does after a login
    private void loginIm() {
        UserInfo userInfo = UserInfo.getCurrent(this);
        // The numeric userId is turned into a string for the chat login. On failure the saved user
        // is cleared after the toast, undoing the save made in onEvent. On success app services
        // start and the screen closes.
        IMManager.login(userInfo.userId + "", userInfo.userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.d("ddd", "LoginIM error : code " + code + " " + desc);
                AppUtils.showToast(RegisterActivity.this, R.string.login_error);
                UserInfo.clear(RegisterActivity.this);
            }

            @Override
            public void onSuccess() {
                AppInitializer.init(getApplication());
                ChatSoundManager.getInstance().start();
                ImSessionHelper.init();
                finish();
            }
        });
    }

    private void reportLocation() {
        // Skipped when offline. The request takes longitude before latitude.
        if (AppUtils.isNetworkAvailable(this)) {
            LocationHelper.requestLocation(this, new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    // The current user is read inside the callback, after onEvent has saved it.
                    UpdateUserLocationRequest locationRequest = new UpdateUserLocationRequest(UserInfo.getCurrent(RegisterActivity.this).salesManId, lng, lat);
                    ApiClient.getInstance(RegisterActivity.this).send(locationRequest);
                }
            });
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: an account of at
     * least 11 characters, a password of at least 6 unless in third-party mode, and a code of at
     * least 4. Example: a valid account and password with a 3-character code shows the code toast
     * and returns false.
     */
    private boolean validateInput() {
        boolean result = false;
        this.account = this.accountInput.getEditableText().toString();
        if (TextUtils.isEmpty(this.account) || this.account.length() < 11) {
            AppUtils.showToast(this, R.string.toast_accpunt_invalid);
        } else {
            // Third-party sign-ups have no password field
            if (!this.isFromThird) {
                this.password = this.passwordInput.getEditableText().toString();
                if (TextUtils.isEmpty(this.password) || this.password.length() < 6) {
                    AppUtils.showToast(this, R.string.toast_password_invalid);
                    return false;
                }
            }
            this.validateCode = this.codeInput.getEditableText().toString();
            if (TextUtils.isEmpty(this.validateCode) || this.validateCode.length() < 4) {
                AppUtils.showToast(this, R.string.toast_vaildate_code_invalid);
            } else {
                result = true;
            }
        }
        return result;
    }

    private void submitForm() {
        // A third-party sign-up takes precedence over the reset flag, and plain sign-up is the
        // fallback.
        if (this.isFromThird) {
            if (validateInput()) {
                ThirdRegistRequest request = new ThirdRegistRequest(this.loginKey, this.account, this.validateCode);
                showProgress(0);
                this.pendingRequest = ApiClient.getInstance(this).send(request);
            }
        } else if (this.isFindPassword) {
            if (validateInput()) {
                ResetPwdRequest request = new ResetPwdRequest(this.account, this.password, this.validateCode);
                showProgress(0);
                this.pendingRequest = ApiClient.getInstance(this).send(request);
            }
        } else if (validateInput()) {
            this.pendingRequest = ApiClient.getInstance(this).send(new RegistRequest(this.account, this.password, this.validateCode));
        }
    }

    private void requestValidateCode() {
        this.account = this.accountInput.getEditableText().toString();
        if (TextUtils.isEmpty(this.account) || this.account.length() < 11) {
            AppUtils.showToast(this, R.string.toast_accpunt_invalid);
            return;
        }
        // The countdown starts as soon as the account passes the check, before any reply arrives.
        this.getCodeButton.startCountDown();
        GetValidateCodeRequest request = new GetValidateCodeRequest(this.account);
        showProgress(0);
        this.validateCodeRequest = ApiClient.getInstance(this).send(request);
    }

    /**
     * Uses the password stored by validateInput. It is called after a sign-up or reset succeeds,
     * and its reply comes back as "login".
     */
    private void loginAfterRegister() {
        LoginRequest loginRequest = new LoginRequest(this.account, this.password);
        this.pendingRequest = ApiClient.getInstance(this).send(loginRequest);
        MobclickAgent.onProfileSignIn(this.account);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_vaild_code:
                requestValidateCode();
                return;
            case R.id.done:
                submitForm();
                return;
            case R.id.legal_information:
                startActivity(new Intent(this, LegalInformationActivity.class));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // onCreate folds isChangePassword into isFindPassword, so later code checks only
        // isFindPassword and isFromThird.
        this.isFindPassword = getIntent().getBooleanExtra("is_find_password", false);
        this.isChangePassword = getIntent().getBooleanExtra("is_change_password", false);
        this.accountInput = (EditText) findViewById(R.id.account);
        this.codeInput = (EditText) findViewById(R.id.v_code);
        this.passwordInput = (EditText) findViewById(R.id.password);
        this.isFromThird = getIntent().getBooleanExtra("is_from_third", false);
        // Hiding the password field matches validateInput, which skips the password check in this
        // mode.
        if (this.isFromThird) {
            this.passwordInput.setVisibility(View.GONE);
            this.loginKey = getIntent().getStringExtra("loginKey");
        }
        findViewById(R.id.done).setOnClickListener(this);
        this.getCodeButton = (CountDownButton) findViewById(R.id.btn_get_vaild_code);
        this.getCodeButton.setOnClickListener(this);
        initToolbar();
        setBackVisible(true);
        if (this.isFindPassword) {
            setTitleRes(R.string.find_password);
            ((TextView) findViewById(R.id.pwd_text)).setText(R.string.new_password);
            ((TextView) findViewById(R.id.password)).setHint(R.string.hint_input_new_password);
        } else if (this.isChangePassword) {
            // Changing the password goes through the same reset flow as finding it
            this.isFindPassword = true;
            setTitleRes(R.string.change_password);
            ((TextView) findViewById(R.id.pwd_text)).setText(R.string.new_password);
            ((TextView) findViewById(R.id.password)).setHint(R.string.hint_input_new_password);
        } else {
            setTitleRes(R.string.register_title);
            findViewById(R.id.legal_information_tip_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.legal_information).setOnClickListener(this);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing the progress dialog cancels whichever requests are still pending.
        ApiClient.cancelHandle(this.pendingRequest);
        ApiClient.cancelHandle(this.validateCodeRequest);
    }

    public void onEvent(Object obj) {
        if (obj instanceof ServerResult) {
            ServerResult result = (ServerResult) obj;
            // Replies are routed by code first, then by status.
            String code = result.code;
            if ("regist".equals(code)) {
                if (result.status == 0) {
                    loginAfterRegister();
                } else {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);
                }
            } else if ("resetPwd".equals(code)) {
                if (result.status == 0) {
                    // The server's message is shown even on success, before logging in with the
                    // new password.
                    AppUtils.showToast(this, result.message);
                    loginAfterRegister();
                } else {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);
                }
            } else if ("getValidateCode".equals(code)) {
                dismissProgress();
                if (result.status == 0) {
                    // The code returned in the reply is filled into the input, so the user need
                    // not type it.
                    this.codeInput.setText(JsonUtils.getString(result.data, "validateCode"));
                    AppUtils.showToast(this, R.string.send_vaildate_success);
                    return;
                }
                AppUtils.showToast(this, result.message);
            } else if ("login".equals(code)) {
                dismissProgress();
                // A failed login only hides the progress. The result code tells the caller which
                // flow ran: 2 after a password reset or change, 1 after a sign-up.
                if (result.status == 0) {
                    UserInfo.fromJson(result.data).save(this);
                    reportLocation();
                    Intent data = new Intent();
                    if (this.isFindPassword) {
                        setResult(2, data);
                    } else {
                        setResult(1, data);
                    }
                    loginIm();
                }
            } else if ("thirdRegist".equals(code)) {
                dismissProgress();
                // A failed third-party sign-up also only hides the progress.
                if (result.status == 0) {
                    UserInfo.fromJson(result.data).save(this);
                    reportLocation();
                    loginIm();
                }
            }
        }
    }
}
