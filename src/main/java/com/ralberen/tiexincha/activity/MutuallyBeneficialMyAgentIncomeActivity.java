/*
 * Shows the logged-in agent's income header and a paged list of that agent's shops. The header
 * comes from the current UserInfo and from an IncomeInfo passed in the intent under "income_info".
 * After the header is filled, BusinessFeeSellerRequest is sent for the page after currentPage, and
 * the reply comes back through EventBus as a ServerResult with code "businessFeeSeller". onEvent
 * stores the server's page number and either replaces or appends list rows. The list's load-more
 * callback sends the next request from that stored page. Events reach the activity only between
 * onResume and onPause.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ItemClickListener;
import com.ralberen.tiexincha.activity.adapter.RecommendShopAdapter;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.BusinessFeeSellerRequest;
import com.ralberen.tiexincha.model.IncomeInfo;
import com.ralberen.tiexincha.model.ShopSummary;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.LoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import de.greenrobot.event.EventBus;

public class MutuallyBeneficialMyAgentIncomeActivity extends ToolbarActivity
        implements ItemClickListener, LoadMoreRecyclerView.OnLoadMoreListener
{
    private TextView nameView;
    private TextView incomeView;
    private TextView businessTotalView;
    private TextView paidBusinessesView;
    private TextView regionView;

    private LoadMoreRecyclerView shopList;
    private ImageView avatarView;

    private RequestHandle pendingRequest;

    /**
     * Last page number reported by the server, or 0 before any reply, so that currentPage + 1 is
     * always the page to request next.
     */
    private int currentPage;
    private UserInfo account;
    private IncomeInfo incomeInfo;
    private RecommendShopAdapter adapter;

    /**
     * Does nothing when nobody is logged in, so no shop request is sent in that case. Otherwise it
     * fills every header view from account and incomeInfo, then starts the first shop page load.
     */
    private void updateHeader()
    {
        if (AppUtils.isLoggedIn(this))
        {
            nameView.setText(account.userName);
            // Falls back to the bundled me_icon when the account has no avatar or its path is
            // empty.
            if (account.avatar != null && !TextUtils.isEmpty(account.avatar.fullPath))
            {
                ImageLoader.getInstance().displayImage(account.avatar.fullPath, avatarView);
            }
            else
            {
                avatarView.setImageResource(R.drawable.me_icon);
            }

            // VIP accounts get the personal_auth badge drawn to the right of the name.
            if (incomeInfo.isVip)
            {
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
            }
            // The text is the agency_income label, two spaces, the formatted total income and the
            // currency unit string.
            incomeView.setText(getString(R.string.agency_income) + "  " +
                    AppUtils.formatMoney(incomeInfo.getAllIncome()) + getString(R.string.rmb_unit));
            businessTotalView.setText(getString(R.string.business_total_num, incomeInfo.getAgentSellerCount()));
            paidBusinessesView.setText(getString(R.string.paid_businesses_total_num, incomeInfo.getAgentSellerPayCount()));
            regionView.setText(incomeInfo.getAreaName());

            loadShopList();
        }
    }

    /**
     * Requests the page after the last one received. For example, after a reply with currentPage 2
     * this asks for page 3. The progress indicator shown here is dismissed when the matching reply
     * reaches onEvent.
     */
    private void loadShopList()
    {
        showProgress(0);
        BusinessFeeSellerRequest request = new BusinessFeeSellerRequest(
                account.agentId, incomeInfo.getAreaId(), currentPage + 1);
        pendingRequest = ApiClient.getInstance(this).send(request);
    }

    @Override
    public void onItemClick(View itemView, int position)
    {
        // Rows with no shop, or with an empty shopId, ignore the tap instead of opening
        // ShopActivity.
        ShopSummary shop = adapter.getShop(position);
        if (shop != null && !TextUtils.isEmpty(shop.shopId))
        {
            Intent intent = new Intent(this, ShopActivity.class);
            intent.putExtra("shopId", shop.shopId);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore()
    {
        loadShopList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutually_beneficial_my_agent_income);

        initToolbar();
        setTitleRes(R.string.agency_income);
        setBackVisible(true);

        incomeInfo = getIntent().getParcelableExtra("income_info");
        account = UserInfo.getCurrent(this);

        nameView = (TextView) findViewById(R.id.user_name);
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        incomeView = (TextView) findViewById(R.id.agency_income);
        businessTotalView = (TextView) findViewById(R.id.business_total_num);
        paidBusinessesView = (TextView) findViewById(R.id.paid_businesses_total_num);
        regionView = (TextView) findViewById(R.id.agent_regional);

        shopList = (LoadMoreRecyclerView) findViewById(R.id.shop_promotion_list);
        LinearLayoutManager layoutManager =  new LinearLayoutManager(this);
        shopList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new RecommendShopAdapter(this, this);
        shopList.setAdapter(adapter);
        shopList.setLoadMoreListener(this);

        // Starting at 0 makes the first request ask for page 1.
        currentPage = 0;

        updateHeader();
    }

    /**
     * Handles only the "businessFeeSeller" code. Progress is dismissed whatever the status, but
     * the list changes only when status is 0.
     */
    public void onEvent(Object event)
    {
        if (event instanceof ServerResult)
        {
            ServerResult result = (ServerResult) event;
            String code = result.code;
            if ("businessFeeSeller".equals(code))
            {
                dismissProgress();
                if (result.status == 0)
                {
                    JSONArray jsonArray = JsonUtils.getJSONArray(result.data, "datas");
                    int totalPage = JsonUtils.getInt(result.data, "totalPage");
                    // currentPage is overwritten with the server's value rather than incremented
                    // locally, so the next request follows what the server actually returned.
                    currentPage = JsonUtils.getInt(result.data, "currentPage");

                    if (jsonArray != null)
                    {
                        int size = jsonArray.length();
                        List<ShopSummary> shops = new ArrayList<>(size);
                        for (int i = 0; i < size; ++i)
                        {
                            // A malformed item is logged and skipped; the rest of the page is
                            // still shown.
                            try
                            {
                                JSONObject item = jsonArray.getJSONObject(i);
                                shops.add(new ShopSummary(item));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // A page number of 1 or lower replaces the adapter's rows, and later pages
                        // are appended. This is how a first load starts with a fresh list.
                        if (currentPage <= 1)
                        {
                            adapter.setShops(shops);
                        }
                        else
                        {
                            adapter.appendShops(shops);
                        }

                        // Load-more stays enabled only while pages remain. For example,
                        // currentPage 3 with totalPage 3 passes false and stops further requests.
                        shopList.onLoadComplete(currentPage < totalPage);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering here, paired with registering in onResume, keeps results from being
        // delivered while the activity is in the background.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        EventBus.getDefault().register(this);
    }
}
