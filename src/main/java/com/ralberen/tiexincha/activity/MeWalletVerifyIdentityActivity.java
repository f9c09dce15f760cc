/*
 * Final step of the withdrawal chain. It asks the server for a validation code for the phone
 * stored in WithdrawalState.instance, then submits the whole instance with the entered code. Both
 * replies come back as ServerResult events, told apart by code, and status 0 counts as success. On
 * a successful withdrawal the cached income request is deleted, the shared state is cleared and
 * the success screen opens. onCreate already reads the instance, so the earlier screens must have
 * filled it.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.WithdrawalState;
import com.ralberen.tiexincha.request.AliWithdrawCashRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetAliWithdrawCashValidateCodeRequest;
import com.ralberen.tiexincha.request.MyIncomeRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

public class MeWalletVerifyIdentityActivity extends ToolbarActivity {
    private EditText validCodeInput;
    private TextView accountText;
    /**
     * Both requests share this handle. Each send replaces it, so onDismiss cancels only the most
     * recent one.
     */
    private RequestHandle request;

    private CountDownButton validCodeButton;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm:
                    submit();
                    break;
                case R.id.btn_get_vaild_code:
                    requestValidCode();
                    break;
            }
        }
    };

    private void requestValidCode() {
        // The countdown starts before the request goes out and is not reset when the reply reports
        // a failure.
        validCodeButton.startCountDown();

        GetAliWithdrawCashValidateCodeRequest validRequest = new GetAliWithdrawCashValidateCodeRequest(WithdrawalState.instance.phoneNO);
        showProgress(0);
        request = ApiClient.getInstance(this).send(validRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_verify_identity);
        initToolbar();
        setTitleRes(R.string.verify_the_identity);
        setBackVisible(true);

        validCodeInput = (EditText) findViewById(R.id.v_code);
        accountText = (TextView) findViewById(R.id.account);
        // The stored phone number is what is shown as the account.
        accountText.setText(WithdrawalState.instance.phoneNO);

        findViewById(R.id.confirm).setOnClickListener(clickListener);

        validCodeButton = (CountDownButton) findViewById(R.id.btn_get_vaild_code);
        validCodeButton.setOnClickListener(clickListener);

        // The subscription lasts from onCreate to onDestroy, so replies are handled even while
        // another screen is on top.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ApiClient.cancelHandle(request);
    }

    public void onEvent(Object event) {
        if (!(event instanceof ServerResult)) {
            return;
        }

        ServerResult serverResult = (ServerResult) event;
        if ("aliWithdrawCash".equals(serverResult.code)) {
            dismissProgress();

            if (serverResult.status == 0) {
                // Drops the RequestCache entry matching a MyIncomeRequest for this userId. The
                // userId is read here, before clearInstance on the next line.
                RequestCache.deleteCache(new MyIncomeRequest(null, WithdrawalState.instance.userId, null));
                WithdrawalState.clearInstance();

                AppUtils.showToast(this, serverResult.message);
                // The success screen is started without finishing this one.
                startActivity(new Intent(this, MeWalletSubmitSuccessActivity.class));
            } else {
                AppUtils.showToast(this, serverResult.message);
            }

        } else if ("getAliWithdrawCashValidateCode".equals(serverResult.code)) {
            dismissProgress();

            if (serverResult.status == 0) {
                // The code returned in the reply is put straight into the input field.
                String validCode = JsonUtils.getString(serverResult.data, "validateCode");
                validCodeInput.setText(validCode);

                AppUtils.showToast(this, R.string.send_vaildate_success);
            } else {
                AppUtils.showToast(this, serverResult.message);
            }
        }
    }

    public void submit() {
        String validCode = validCodeInput.getText().toString();
        if (TextUtils.isEmpty(validCode)) {
            AppUtils.showToast(this, R.string.toast_vaildate_code_invalid);
            return;
        }
        // Stored in the shared instance because AliWithdrawCashRequest is built from the whole
        // instance. That instance carries the amount, account, name and ids set by the earlier
        // screens.
        WithdrawalState.instance.validateCode = validCode;

        AliWithdrawCashRequest withdrawalRequest = new AliWithdrawCashRequest(WithdrawalState.instance);
        showProgress(0);
        request = ApiClient.getInstance(this).send(withdrawalRequest);
    }
}
