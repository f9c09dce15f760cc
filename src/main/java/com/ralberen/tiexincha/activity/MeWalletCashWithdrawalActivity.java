/*
 * Checks a withdrawal amount typed by the user against the balance from the IncomeInfo in the
 * launching Intent, then starts the shared WithdrawalState.instance and opens the payout-account
 * screen. The amount becomes an integer count of hundredths before the check, so getMyBalance is
 * compared in that unit too. MeWalletCashWithdrawalMethodInfoEditorActivity and
 * MeWalletVerifyIdentityActivity read and extend the instance built here, so this screen has to
 * come first in that chain.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.IncomeInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.model.WithdrawalState;

public class MeWalletCashWithdrawalActivity extends ToolbarActivity {

    private EditText amountInput;
    /**
     * Read once in onCreate from the "income_info" extra and dereferenced there at once, so the
     * caller must supply it.
     */
    private IncomeInfo incomeInfo;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.apply_withdrawal:
                    String amount = amountInput.getText().toString();
                    if (TextUtils.isEmpty(amount)) {
                        AppUtils.showToast(MeWalletCashWithdrawalActivity.this, R.string.apply_withdrawal_tip);
                        return;
                    }

                    // Text that is not a number, such as "1.2.3", gets the same tip as empty
                    // input.
                    Double withdrawalAmount;
                    try {
                        withdrawalAmount = Double.parseDouble(amount);
                    } catch (NumberFormatException e) {
                        AppUtils.showToast(MeWalletCashWithdrawalActivity.this, R.string.apply_withdrawal_tip);
                        return;
                    }
                    // Rounds to hundredths: "12.5" gives 1250, and "3.456" gives 345.6, which
                    // rounds to 346. An amount equal to the balance passes, since only a larger
                    // one is refused.
                    int withdrawalAmountInteger = (int) Math.round(withdrawalAmount * 100);
                    if (withdrawalAmountInteger > incomeInfo.getMyBalance()) {
                        AppUtils.showToast(MeWalletCashWithdrawalActivity.this, R.string.change_balance_not_enough_tip);
                        return;
                    }

                    // 提交给服务器的数据
                    WithdrawalState.clearInstance();
                    UserInfo user = UserInfo.getCurrent(MeWalletCashWithdrawalActivity.this);
                    // A fresh instance replaces any earlier unfinished one. It carries the integer
                    // amount plus the current user's ids and phone, which the verify screen shows
                    // and uses for its code request.
                    WithdrawalState.instance = new WithdrawalState();
                    WithdrawalState.instance.amount = withdrawalAmountInteger;
                    WithdrawalState.instance.userId = user.userId;
                    WithdrawalState.instance.phoneNO = user.phone;
                    WithdrawalState.instance.salesManId = user.salesManId;

                    Intent intent = new Intent(MeWalletCashWithdrawalActivity.this,
                            MeWalletCashWithdrawalMethodInfoEditorActivity.class);
                    // This screen is not finished, so back returns to it.
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_cash_withdrawal);
        initToolbar();
        setTitleRes(R.string.cash_withdrawal);
        setBackVisible(true);

        incomeInfo = getIntent().getParcelableExtra("income_info");

        findViewById(R.id.apply_withdrawal).setOnClickListener(clickListener);
        TextView changeBalance = (TextView) findViewById(R.id.change_balance);
        changeBalance.setText(AppUtils.formatMoney(incomeInfo.getMyBalance()) + getString(R.string.rmb_unit));

        amountInput = (EditText) findViewById(R.id.withdrawal_amount);
    }
}
