/*
 * Second step of the withdrawal chain: takes the payout name and account, writes them into the
 * WithdrawalState.instance made by the amount screen, and opens identity verification. It needs
 * that instance to exist, so it must be reached after MeWalletCashWithdrawalActivity.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.WithdrawalState;

public class MeWalletCashWithdrawalMethodInfoEditorActivity extends ToolbarActivity {
    private EditText nameInput;
    private EditText accountInput;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    submit();
                    break;
            }
        }
    };

    /**
     * The name is checked before the account, so with both empty only the name toast shows. Text
     * is not trimmed, so spaces alone pass.
     */
    private void submit() {
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            AppUtils.showToast(this, R.string.toast_no_pay_name);
            return;
        }

        String account = accountInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            AppUtils.showToast(this, R.string.toast_no_pay_account);
            return;
        }

        // 提交给服务器的数据
        WithdrawalState.instance.targetAccount = account;
        WithdrawalState.instance.targetName = name;

        // The fields go into the instance before the next screen starts because
        // MeWalletVerifyIdentityActivity builds its request from the whole instance.
        startActivity(new Intent(this, MeWalletVerifyIdentityActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_cash_withdrawal_method_info_editor);
        initToolbar();
        setTitleRes(R.string.zhifubao);
        setBackVisible(true);

        findViewById(R.id.submit).setOnClickListener(clickListener);

        nameInput = (EditText) findViewById(R.id.name);
        accountInput = (EditText) findViewById(R.id.withdrawal_amount);
    }
}
