/*
 * Shows the signed-in user's VIP status and lets them buy or renew it for 1, 6 or 12 months.
 * Tapping a plan sets selectedMonths and selectedPrice and relabels the apply button. Applying
 * asks for confirmation, then submitOrder sends an OpenFeeServiceBySalesManRequest. Replies arrive
 * through EventBus in onEvent, which is registered in onCreate and unregistered in onDestroy. A
 * successful order hands its data to WXApiManager to start payment, and a successful
 * checkTransactionStatus saves the new end date to the session and redraws the status.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.OpenFeeServiceBySalesManRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.wxapi.WXApiManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PersonVipActivity extends ToolbarActivity implements View.OnClickListener {
    private ImageView avatarView;
    private TextView nameView;
    private TextView vipDateView;
    private TextView monthlyFeeView;
    private TextView sixMonthsFeeView;
    private TextView oneYearFeeView;
    private Button applyButton;
    private UserInfo session;
    /**
     * 0 means no plan is selected, and confirmApply refuses to go on in that state.
     */
    private int selectedMonths = 0;
    private int selectedPrice = 0;
    /**
     * Set by refreshVipInfo and read by onClick to choose between the renewal label and the
     * first-purchase label.
     */
    private boolean isVip;
    private com.loopj.android.http.RequestHandle requestHandle;

    private void saveEndDate(JSONObject data) {
        // The server value is multiplied by 1000 because vipEndTime is later passed to new Date,
        // which takes milliseconds; e.g. 1700 becomes 1700000.
        long endDateStamp = JsonUtils.getLong(data, "endDateStamp") * 1000L;
        session.vipEndTime = endDateStamp;
        session.isVip = true;
        // Only the session's own flag is set here; the activity's isVip is recomputed from
        // vipEndTime by refreshVipInfo.
        session.save(this);
    }

    private void refreshVipInfo() {
        if (AppUtils.isLoggedIn(this)) {
            nameView.setText(session.userName);
            if (session.avatar != null && !TextUtils.isEmpty(session.avatar.fullPath)) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(session.avatar.fullPath, avatarView);
            }
            // An end time of 0 is read as no VIP at all; any other value is shown as a yyyy-MM-dd
            // date after the date label.
            if (session.vipEndTime == 0) {
                vipDateView.setText(R.string.no_person_vip);
                isVip = false;
            } else {
                String dateText = new SimpleDateFormat("yyyy-MM-dd").format(new Date(session.vipEndTime));
                vipDateView.setText(getString(R.string.person_vip_date) + dateText);
                isVip = true;
            }
            // Simulates a tap on the monthly plan so a plan is always preselected and the button
            // label matches the isVip just computed. This also resets any earlier choice each time
            // the status is refreshed.
            onClick(findViewById(R.id.person_vip_monthly_fee));
        }
        // The plan description page loads even when the user is not logged in.
        WebView descView = (WebView) findViewById(R.id.person_vip_detail);
        descView.loadUrl(getString(R.string.person_vip_detail));
    }

    private void clearFeeSelection() {
        monthlyFeeView.setSelected(false);
        sixMonthsFeeView.setSelected(false);
        oneYearFeeView.setSelected(false);
    }

    /**
     * 提交VIP申请订单
     */
    private void submitOrder() {
        // Reads the session again rather than using the field, to supply the salesman and user
        // ids.
        UserInfo session = UserInfo.getCurrent(this);
        // The price is sent as selectedPrice times 100, e.g. 60 becomes 6000.
        OpenFeeServiceBySalesManRequest entity = new OpenFeeServiceBySalesManRequest(session.salesManId, session.userId,
                selectedMonths, selectedPrice * 100, 1);
        showProgress(0);
        // The handle is kept so that dismissing the progress dialog cancels the request in
        // onDismiss.
        requestHandle = ApiClient.getInstance(this).send(entity);
    }

    /**
     * 确认开通或续费
     */
    private void confirmApply() {
        if (selectedMonths == 0) {
            AppUtils.showToast(this, R.string.toast_select_months);
        } else {
            showConfirmDialog();
        }

    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this, R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.confirm_pay_dialog_layout);
        // Not cancelable, so it closes only through its cancel or confirm button.
        dialog.setCancelable(false);
        TextView title = (TextView) dialog.findViewById(R.id.text1);
        // The title is formatted with the month count and the body with the price.
        title.setText(getString(R.string.select_person_vip_tip, selectedMonths));
        TextView content = (TextView) dialog.findViewById(R.id.text2);
        content.setText(getString(R.string.wx_immediately_pay_tip, selectedPrice));

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitOrder();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_vip_monthly_fee:
                // Each plan first clears all three selections so exactly one stays highlighted;
                // the pairs are 1 month for 12, 6 for 60 and 12 for 100.
                clearFeeSelection();
                monthlyFeeView.setSelected(true);
                selectedMonths = 1;
                selectedPrice = 12;
                // The label string takes the price as its argument, and isVip picks the renewal
                // text over the apply text.
                applyButton.setText(getString(isVip ?
                        R.string.person_vip_renewals : R.string.apply_person_vip, selectedPrice));
                break;
            case R.id.person_vip_six_months_fee:
                clearFeeSelection();
                sixMonthsFeeView.setSelected(true);
                selectedMonths = 6;
                selectedPrice = 60;
                applyButton.setText(getString(isVip ?
                        R.string.person_vip_renewals : R.string.apply_person_vip, selectedPrice));
                break;
            case R.id.person_vip_one_year_fee:
                clearFeeSelection();
                oneYearFeeView.setSelected(true);
                selectedMonths = 12;
                selectedPrice = 100;
                applyButton.setText(getString(isVip ?
                        R.string.person_vip_renewals : R.string.apply_person_vip, selectedPrice));
                break;
            case R.id.apply_person_vip:
                confirmApply();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_vip);
        initToolbar();
        setPrimaryToolbarStyle();
        setTitleRes(R.string.person_vip);
        setBackVisible(true);
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nameView = (TextView) findViewById(R.id.user_name);
        vipDateView = (TextView) findViewById(R.id.vip_date);
        monthlyFeeView = (TextView) findViewById(R.id.person_vip_monthly_fee);
        monthlyFeeView.setOnClickListener(this);
        sixMonthsFeeView = (TextView) findViewById(R.id.person_vip_six_months_fee);
        sixMonthsFeeView.setOnClickListener(this);
        oneYearFeeView = (TextView) findViewById(R.id.person_vip_one_year_fee);
        oneYearFeeView.setOnClickListener(this);
        applyButton = (Button) findViewById(R.id.apply_person_vip);
        applyButton.setOnClickListener(this);
        session = UserInfo.getCurrent(this);
        refreshVipInfo();
        // Results reach onEvent only after this point and until onDestroy unregisters, so replies
        // that arrive while the screen is in the background are still handled.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancels the order request if its progress dialog is dismissed.
        ApiClient.cancelHandle(requestHandle);
    }

    /**
     * Receives every event posted on the default bus and acts only on ServerResult objects
     * carrying one of the two codes below.
     */
    public void onEvent(Object entity) {
        if (entity instanceof ServerResult) {
            ServerResult result = (ServerResult) entity;
            if ("openFeeServiceBySalesMan".equals(result.code)) {
                dismissProgress();
                // Status 0 means the order was accepted, and result.data is passed on as it is to
                // start payment; any other status only shows the server message.
                if (result.status == 0) {
                    WXApiManager m = WXApiManager.getInstance(this);
                    m.sendPayRequest(result.data);
                } else {
                    AppUtils.showToast(this, result.message);
                }
            } else if ("checkTransactionStatus".equals(result.code)) {
                // The message is shown for any status; the end date is saved and the screen
                // redrawn only on status 0, which also reselects the monthly plan.
                AppUtils.showToast(this, result.message);
                if (result.status == 0) {
                    saveEndDate(result.data);
                    refreshVipInfo();
                }
            }
        }
    }
}
