/*
 * Lets a shop owner buy or renew a service package of 1, 3, 6 or 12 months. On every resume it
 * registers for EventBus and requests the shop detail. The "getShopDetail" reply fills shop, and
 * updateView then shows the name, logo and package end date and selects the 1-month plan. The pay
 * button opens a confirmation dialog, and confirming sends OpenFeeServiceRequest; a successful
 * "openFeeService" reply passes its data to WXApiManager.sendPayRequest. A successful
 * "checkTransactionStatus" reply clears the cached shop detail, stores the new end time and
 * refreshes the view.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.OpenFeeServiceRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.wxapi.WXApiManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import de.greenrobot.event.EventBus;

/**
 * 开通商家会员
 */
public class OpenServiceActivity extends ToolbarActivity implements View.OnClickListener
{
    /**
     * selectedMonths and selectedPrice are always set together by selectPlan, and they are what
     * the dialog and the order use.
     */
    private int selectedMonths;
    private int selectedPrice;
    /**
     * Derived in updateView from whether the shop has a package end time. It chooses between the
     * renewal label and the apply-now label on the pay button.
     */
    private boolean hasActivePackage;
    private UserInfo account;
    private ShopInfo shop;

    private View radio12;
    private View radio6;
    private View radio3;
    private View radio1;

    private Button payButton;

    private ImageView iconView;
    private TextView nameView;
    private TextView dueDateView;

    /**
     * The server gives endDateStamp in seconds; it is multiplied by 1000 to get the milliseconds
     * that Date expects. For example, 86400 becomes 86400000. shop must already be loaded.
     */
    private void setDueDate(JSONObject data)
    {
        long endDateStamp = JsonUtils.getLong(data, "endDateStamp");
        shop.servicePackEndTime = endDateStamp * 1000;
        Log.d("ddd", "updateServiceDueDate:" + shop.servicePackEndTime);
    }

    /**
     * Clears all four options and then marks the chosen one. The plans are 12 months for 400, 6
     * for 200, 3 for 110 and 1 for 40, and the price is passed as the argument of the button
     * label. An unknown id leaves nothing selected and keeps the previous months and price.
     */
    private void selectPlan(int id)
    {
        radio12.setSelected(false);
        radio6.setSelected(false);
        radio3.setSelected(false);
        radio1.setSelected(false);

        switch (id)
        {
            case R.id.radio_12:
            {
                radio12.setSelected(true);
                selectedMonths = 12;
                // The label depends on hasActivePackage, so updateView sets that flag before
                // calling selectPlan.
                int textId = hasActivePackage ? R.string.pkg_renewals : R.string.apply_immediately;
                payButton.setText(getString(textId, 400));
                selectedPrice = 400;
            }
            break;
            case R.id.radio_6:
            {
                radio6.setSelected(true);
                selectedMonths = 6;
                int textId = hasActivePackage ? R.string.pkg_renewals : R.string.apply_immediately;
                payButton.setText(getString(textId, 200));
                selectedPrice = 200;
            }
            break;
            case R.id.radio_3:
            {
                radio3.setSelected(true);
                selectedMonths = 3;
                int textId = hasActivePackage ? R.string.pkg_renewals : R.string.apply_immediately;
                payButton.setText(getString(textId, 110));
                selectedPrice = 110;
            }
            break;
            case R.id.radio_1:
            {
                radio1.setSelected(true);
                selectedMonths = 1;
                int textId = hasActivePackage ? R.string.pkg_renewals : R.string.apply_immediately;
                payButton.setText(getString(textId, 40));
                selectedPrice = 40;
            }
            break;
        }
    }

    /**
     * The reply arrives in onEvent under the code "getShopDetail".
     */
    private void fetchShopInfo()
    {
        Log.d("ddd", "getShopInfo");
        GetShopDetailRequest request = new GetShopDetailRequest(account.userId, account.shopId, 0.0, 0.0);
        ApiClient.getInstance(this).send(request);
    }

    private void updateView()
    {
        nameView.setText(shop.shopName);
        if (!TextUtils.isEmpty(shop.logoImgPath))
        {
            ImageLoader.getInstance().displayImage(shop.logoImgPath, iconView);
        }

        Log.d("ddd", "updateView pkgDueDate:" + shop.servicePackEndTime);
        // An end time of 0 means no package. Otherwise the date is formatted as yyyy-MM-dd after
        // the due-date label, and the flag switches the pay button to renewal wording.
        if (shop.servicePackEndTime != 0)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date = sdf.format(new Date(shop.servicePackEndTime));
            dueDateView.setText(getString(R.string.business_vip_due_date) + date);
            hasActivePackage = true;
        }
        else
        {
            dueDateView.setText(R.string.no_open_pkg);
            hasActivePackage = false;
        }
        // Every refresh, including the one after a successful payment, resets the choice to the
        // 1-month plan.
        selectPlan(R.id.radio_1);

        WebView webView = (WebView) findViewById(R.id.shop_vip_detail);
        // The package description is a local HTML page bundled in the app's assets.
        webView.loadUrl("file:///android_asset/zengzhitaocan.html");
    }

    /**
     * Reads the current account again instead of using the field. The amount is the price times
     * 100; for example, 110 is sent as 11000.
     */
    private void submitOrder()
    {
        UserInfo account = UserInfo.getCurrent(this);
        String shopId = account.shopId;
        String shopOwner = account.sellerId;
        int userId = account.userId;
        int amount = selectedPrice * 100;

        OpenFeeServiceRequest request = new OpenFeeServiceRequest(
                shopId, shopOwner, userId, selectedMonths, amount, 1);
        ApiClient.getInstance(this).send(request);
    }

    private void confirmPayment()
    {
        showConfirmDialog();
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only its two buttons close
     * it. Confirm dismisses it first and then sends the order.
     */
    private void showConfirmDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.confirm_pay_dialog_layout);
        dialog.setCancelable(false);
        TextView text1View = (TextView) dialog.findViewById(R.id.text1);
        // Both texts are format strings filled with the selected months and price.
        text1View.setText(getString(R.string.select_pkg_tip, selectedMonths));
        TextView text2View = (TextView) dialog.findViewById(R.id.text2);
        text2View.setText(getString(R.string.wx_immediately_pay_tip, selectedPrice));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                dialog.dismiss();
                submitOrder();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.radio_12:
            case R.id.radio_6:
            case R.id.radio_3:
            case R.id.radio_1:
            {
                selectPlan(v.getId());
            }
            break;
            case R.id.do_pay:
            {
                confirmPayment();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_service);

        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.business_vip);
        setPrimaryToolbarStyle();

        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        dueDateView = (TextView) findViewById(R.id.due_date);

        radio12 = findViewById(R.id.radio_12);
        radio12.setOnClickListener(this);
        radio6 = findViewById(R.id.radio_6);
        radio6.setOnClickListener(this);
        radio3 = findViewById(R.id.radio_3);
        radio3.setOnClickListener(this);
        radio1 = findViewById(R.id.radio_1);
        radio1.setOnClickListener(this);

        payButton = (Button) findViewById(R.id.do_pay);
        payButton.setOnClickListener(this);

        account = UserInfo.getCurrent(this);
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Dispatches on result.code. Only the three codes handled below change anything, and each acts
     * on success only when status is 0.
     */
    public void onEvent(Object event)
    {
        if (event instanceof ServerResult)
        {
            ServerResult result = (ServerResult) event;
            String code = result.code;
            if ("openFeeService".equals(code))
            {
                if (result.status == 0)
                {
                    WXApiManager manager = WXApiManager.getInstance(this);
                    manager.sendPayRequest(result.data);
                }
                else
                {
                    AppUtils.showToast(this, result.message);
                }
            }
            else if ("checkTransactionStatus".equals(code))
            {
                // The server message is shown for both success and failure.
                AppUtils.showToast(this, result.message);
                if (result.status == 0)
                {
                    Log.d("ddd", "open service success");
                    // Removes this shop's cached detail, because its package end time has just
                    // changed.
                    String shopCacheKey = GetShopDetailRequest.cacheKeyFor(
                            UserInfo.getCurrent(this).shopId);
                    RequestCache.deleteCacheByKey(shopCacheKey);
                    // Writes the new end time into the already loaded shop, then redraws, which
                    // also switches the button to renewal wording.
                    setDueDate(result.data);
                    updateView();
                }
            }
            else if ("getShopDetail".equals(code))
            {
                if (result.status == 0)
                {
                    Log.d("ddd", "getShopInfo success");
                    shop = ShopInfo.parseShop(result.data);
                    updateView();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        EventBus.getDefault().register(this);

        // Fetching on every resume means that returning to this screen, for example after payment,
        // reloads the shop detail.
        fetchShopInfo();
    }
}
