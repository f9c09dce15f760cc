/*
 * Shows another user's income summary, with name, VIP badge and avatar taken from intent extras.
 * On every resume it registers for EventBus and requests MyIncomeRequest for that user. The
 * "myIncome" reply fills the income total and the shop counts. The message button opens a
 * one-to-one chat, or the login screen when nobody is logged in. The call button dials the phone
 * extra, and the contact section is hidden when there is none. Dismissing the progress dialog
 * cancels the pending request.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.MyIncomeRequest;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.result.ServerResult;

import org.json.JSONObject;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import de.greenrobot.event.EventBus;

public class OtherIncomeActivity extends ToolbarActivity implements View.OnClickListener
{
    private TextView nameView;
    private TextView myIncomeView;
    private TextView shopCostView;
    private TextView shopNumView;
    private ImageView avatarView;

    private String agentId;
    private String phone;
    private String salesManId;
    private int userId;

    /**
     * The handle of the latest income request, kept so onDismiss can cancel it.
     */
    private RequestHandle request;

    /**
     * Shows progress and sends the request; the reply is handled in onEvent under "myIncome".
     */
    private void loadIncome()
    {
        showProgress(0);
        MyIncomeRequest request = new MyIncomeRequest(salesManId, userId, agentId);
        this.request = ApiClient.getInstance(this).send(request);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.send_sms:
                // Without a login, this opens LoginActivity for a result with request code 0.
                // Otherwise it starts a C2C chat whose peer id is userId as text.
                if (!AppUtils.isLoggedIn(this))
                {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                }
                else
                {
                    ChatActivity.start(this, userId + "",
                            TIMConversationType.C2C);
                }
                break;
            case R.id.call:
                if (!TextUtils.isEmpty(phone))
                {
                    AppUtils.callPhone(this, phone);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_income);

        Intent intent = getIntent();
        salesManId = intent.getStringExtra("salesManId");
        // userId is -1 when the extra is missing.
        userId = intent.getIntExtra("userId", -1);
        agentId = intent.getStringExtra("agentId");
        phone = intent.getStringExtra("phoneNO");
        String userName = intent.getStringExtra("userName");
        boolean isVip = intent.getBooleanExtra("isVip", false);
        String imgUrl = intent.getStringExtra("avatarImage");

        nameView = (TextView) findViewById(R.id.user_name);
        nameView.setText(userName);
        if (isVip)
        {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
        }

        initToolbar();
        setTitleRes(R.string.money_other);
        setBackVisible(true);

        avatarView = (ImageView) findViewById(R.id.user_avatar);
        if (!TextUtils.isEmpty(imgUrl))
        {
            ImageLoader.getInstance().displayImage(imgUrl, avatarView);
        }

        myIncomeView = (TextView) findViewById(R.id.my_income);
        shopCostView = (TextView) findViewById(R.id.shop_pushed_cost);
        shopNumView = (TextView) findViewById(R.id.shop_pushed_num);

        // With no phone number, the whole contact section, both buttons included, is hidden.
        if (TextUtils.isEmpty(phone))
        {
            findViewById(R.id.shop_contact_layout).setVisibility(View.GONE);
        }
        Button messageButton = (Button) findViewById(R.id.send_sms);
        messageButton.setOnClickListener(this);
        Button callButton = (Button) findViewById(R.id.call);
        callButton.setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        ApiClient.cancelHandle(request);
    }

    public void onEvent(Object event)
    {
        if (event instanceof ServerResult)
        {
            ServerResult result = (ServerResult) event;
            String code = result.code;

            if ("myIncome".equals(code))
            {
                // Progress is dismissed for any status, but the views change only on status 0.
                dismissProgress();
                if (result.status == 0)
                {
                    JSONObject data = result.data;

                    int shopNum = JsonUtils.getInt(data, "sellerCount");
                    int payShopNum = JsonUtils.getInt(data, "sellerPayCount");
                    // allIncome is read as a double and truncated toward zero before formatting;
                    // for example, 12.9 becomes 12.
                    int myIncome = (int)JsonUtils.getDouble(data, "allIncome");

                    // The view with id shop_pushed_cost gets the count of paying sellers, and
                    // shop_pushed_num gets the total seller count.
                    shopCostView.setText(String.valueOf(payShopNum));
                    shopNumView.setText(String.valueOf(shopNum));
                    myIncomeView.setText(AppUtils.formatMoney(myIncome));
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
        // Reloads on every resume, after registering, so that the reply event can be received.
        loadIncome();
    }
}
