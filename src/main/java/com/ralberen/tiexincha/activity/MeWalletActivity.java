/*
 * Shows the wallet balance and leads to withdrawal and its details. Income data comes from the
 * income_info extra or, when that is absent, from a MyIncomeRequest whose reply arrives in
 * onEvent. refreshBalance either displays the balance or starts that request, and onResume
 * registers for events before calling it.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.IncomeInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.MyIncomeRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.Currency;
import java.util.Locale;

/**
 *<p> 钱包界面
 *<p> 余额显示
 */
public class MeWalletActivity extends ToolbarActivity {

	private TextView balanceText;//余额
	private IncomeInfo incomeInfo;//收益
	private RequestHandle incomeRequest;//获取收益

	/**
	 * 获取收益信息
	 * @param userInfo 用户信息
	 */
	private void requestIncome(UserInfo userInfo) {
		showProgress(0);
		MyIncomeRequest r = new MyIncomeRequest(userInfo.salesManId, userInfo.userId, userInfo.agentId);
		incomeRequest = ApiClient.getInstance(MeWalletActivity.this).send(r);
	}

	/**
	 * 刷新余额
	 */
	private void refreshBalance() {
		if (incomeInfo != null) {
			// The symbol for China is cut to its last character when it is longer than one, so a
			// symbol of CN¥ becomes ¥; it is then put in front of the formatted balance.
			Currency currency = Currency.getInstance(Locale.CHINA);
			String symbol = currency.getSymbol();
			String currencySymbol;
			if (symbol.length() > 1) {
				currencySymbol = "" + symbol.charAt(symbol.length() - 1);
			} else {
				currencySymbol = symbol;
			}
			balanceText.setText(currencySymbol + AppUtils.formatMoney(incomeInfo.getMyBalance()));
		} else {
			// 刷新钱包
			UserInfo userInfo = UserInfo.getCurrent(MeWalletActivity.this);
			// With no income data yet, this sends a request, and onEvent calls refreshBalance
			// again when the reply arrives.
			requestIncome(userInfo);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.right_text:// 提现详情
					Intent intent = new Intent(MeWalletActivity.this, MeWalletDetailsActivity.class);
					startActivity(intent);
					break;
				case R.id.cash_withdrawal:// 提现
					// Without income data the tap only requests it; the user must tap again after
					// the data has arrived to reach withdrawal.
					if (incomeInfo == null) {// 收益还没取到
						refreshBalance();
						break;
					}
					Intent intent2 = new Intent(MeWalletActivity.this, MeWalletCashWithdrawalActivity.class);
					intent2.putExtra("income_info",incomeInfo);
					startActivity(intent2);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_wallet);
		initToolbar();
		setPrimaryToolbarStyle();
		setTitleRes(R.string.wallet);
		setBackVisible(true);
		setRightText(0, R.string.withdrawal_details);
		setRightClickListener(clickListener);
		// May be null when the caller passes no income data; onResume then requests it.
		incomeInfo = getIntent().getParcelableExtra("income_info");
		//余额
		balanceText = (TextView) findViewById(R.id.total_change);
		//提现
		findViewById(R.id.cash_withdrawal).setOnClickListener(clickListener);
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		ApiClient.cancelHandle(incomeRequest);
	}

	public void onEvent(Object event) {
		if (event instanceof ServerResult) {
			ServerResult r = (ServerResult) event;
			// The progress shown by requestIncome is hidden only when the myIncome reply arrives;
			// other results are ignored.
			if ("myIncome".equals(r.code)) {
				dismissProgress();
				incomeInfo = IncomeInfo.fromJson(r.data);
				refreshBalance();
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
		// Registering before refreshBalance lets the reply to any request it sends reach onEvent;
		// onPause unregisters again.
		EventBus.getDefault().register(this);
		refreshBalance();
	}
}
