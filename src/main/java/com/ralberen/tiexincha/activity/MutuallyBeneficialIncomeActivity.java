/*
 * Shows the current user's income summary from an IncomeInfo passed in the "income_info" extra,
 * plus a paged list of promoted shops fetched from the server. updateView fills the header and
 * then calls loadShops, which requests page currentPage + 1. Replies come back as ServerResult
 * events with code "businessFeeSeller". onEvent stores the server's currentPage, fills or extends
 * the adapter and tells the list whether more pages remain. The EventBus subscription lasts only
 * from onResume to onPause. Shop taps open ShopActivity, and the wallet and agency panels forward
 * the same IncomeInfo.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ItemClickListener;
import com.ralberen.tiexincha.activity.adapter.RecommendShopAdapter;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.IncomeInfo;
import com.ralberen.tiexincha.model.ShopSummary;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.BusinessFeeSellerRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.LoadMoreRecyclerView;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MutuallyBeneficialIncomeActivity extends ToolbarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ItemClickListener, LoadMoreRecyclerView.OnLoadMoreListener {

    private TextView nameView;
    private ImageView avatarView;
    private TextView incomeView;
    private TextView shopCostView;
    private TextView shopNumView;
    private TextView balanceView;
    private TextView agencyIncomeView;
    private LoadMoreRecyclerView recommendList;
    private RecommendShopAdapter adapter;
    private UserInfo userInfo;
    private RequestHandle request;
    /**
     * The last page number the server reported, 0 before any reply; loadShops asks for the page
     * after it.
     */
    private int currentPage;
    /**
     * May be null when the extra is absent. updateView and the agency panel check for that, while
     * the wallet click passes it on as it is.
     */
    private IncomeInfo incomeInfo;

    /**
     * The share content is built on each tap from userInfo's salesManId and userId, then shown as
     * a dialog fragment tagged "share".
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ShareDialogFragment fragment = new ShareDialogFragment();
            fragment.setShareContent("我又赚到了一桶金", "做实地圈推广兼职，我又赚到了一桶金，你也赶紧来吧！",
                    "http://www.partner-app.example/partner-app/h5/webService/income/"
                            + userInfo.salesManId + "&&" + userInfo.userId,
                    "http://www.partner-app.example/sdq/resources//images/my_income_share_icon.png");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment.show(ft, "share");
        }
    };

    private void updateView() {
        // The pattern is "0.00" followed by the change_units text, so formatting 0 yields a zero
        // with two decimals and that unit. This placeholder is set before the login check, so
        // logged-out users see it too.
        DecimalFormat df = new DecimalFormat("0.00" + getString(R.string.change_units));
        String zero = df.format(0);
        balanceView.setText(getString(R.string.my_balance, zero));

        // For a logged-out user the screen stops here, and no shop request is sent.
        if (!AppUtils.isLoggedIn(this)) {
            return;
        }

        nameView.setText(userInfo.userName);
        // The avatar is loaded only when a non-empty path exists; otherwise the layout's image
        // stays.
        if (userInfo.avatar != null && !TextUtils.isEmpty(userInfo.avatar.fullPath)) {
            ImageLoader.getInstance().displayImage(userInfo.avatar.fullPath, avatarView);
        }

        // Without incomeInfo the counters keep their layout text and the balance keeps the zero
        // placeholder.
        if (incomeInfo != null) {
            shopCostView.setText(String.valueOf(incomeInfo.getSellerPayCount()));
            shopNumView.setText(String.valueOf(incomeInfo.getSellerCount()));
            incomeView.setText(AppUtils.formatMoney(incomeInfo.getAllIncome()));
            balanceView.setText(getString(R.string.my_balance, AppUtils.formatMoney(incomeInfo.getMyBalance())));
            agencyIncomeView.setText(getString(R.string.agency_income) + "  "
                    + AppUtils.formatMoney(incomeInfo.getAgentIncome()) + getString(R.string.rmb_unit));

            // The badge is only ever added here, never removed.
            if (incomeInfo.userAuthenticated) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
            }
        }

        // Shops load for any logged-in user, even when incomeInfo is null.
        loadShops();
    }

    private void loadShops() {
        showProgress(0);
        BusinessFeeSellerRequest queryRequest = new BusinessFeeSellerRequest(
                userInfo.salesManId, currentPage + 1);
        request = ApiClient.getInstance(this).send(queryRequest);
    }

    /**
     * This is the callback from RecommendShopAdapter; shops without a shopId are ignored.
     */
    @Override
    public void onItemClick(View v, int position) {
        ShopSummary shop = adapter.getShop(position);
        if (!TextUtils.isEmpty(shop.shopId)) {
            Intent intent = new Intent(this, ShopActivity.class);
            intent.putExtra("shopId", shop.shopId);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore() {
        // Load-more reuses loadShops, so the page comes from the currentPage stored by the last
        // reply.
        loadShops();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.me_wallet:
                intent = new Intent(MutuallyBeneficialIncomeActivity.this, MeWalletActivity.class);
                intent.putExtra("income_info", incomeInfo);
                startActivity(intent);
                break;

            case R.id.agency_income_panel:
                if (incomeInfo == null) { // the income had not come in when this screen opened
                    break;
                }
                intent = new Intent(this, MutuallyBeneficialMyAgentIncomeActivity.class);
                intent.putExtra("income_info", incomeInfo);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutually_beneficial_income);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.money_mine);
        setRightText(R.drawable.share_icon_gray, 0);
        setRightClickListener(shareClickListener);

        incomeInfo = getIntent().getParcelableExtra("income_info");

        nameView = (TextView) findViewById(R.id.user_name);
        avatarView = (ImageView) findViewById(R.id.user_avatar);

        balanceView = (TextView) findViewById(R.id.my_balance);
        agencyIncomeView = (TextView) findViewById(R.id.agency_income);

        findViewById(R.id.me_wallet).setOnClickListener(this);

        userInfo = UserInfo.getCurrent(this);
        // Only agents get the panel made visible and given this click listener, so the
        // agency_income_panel case in onClick runs only for them.
        if (userInfo.isAgent()) {
            View agencyIncomePanel = findViewById(R.id.agency_income_panel);
            agencyIncomePanel.setVisibility(View.VISIBLE);
            agencyIncomePanel.setOnClickListener(this);
        }

        incomeView = (TextView) findViewById(R.id.my_income);
        shopCostView = (TextView) findViewById(R.id.shop_pushed_cost);
        shopNumView = (TextView) findViewById(R.id.shop_pushed_num);

        recommendList = (LoadMoreRecyclerView) findViewById(R.id.list_recommend_shop);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recommendList.setLayoutManager(manager);
        // The adapter gets this activity as its ItemClickListener, and the list gets it as its
        // load-more listener.
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new RecommendShopAdapter(this, this);
        recommendList.setAdapter(adapter);
        recommendList.setLoadMoreListener(this);

        // Starting at 0 makes the first request ask for page 1.
        currentPage = 0;

        // Runs last because it needs every view looked up above and userInfo set.
        updateView();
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
        if ("businessFeeSeller".equals(serverResult.code)) {
            dismissProgress();
            // On a non-zero status the progress closes but the list is left as it was.
            if (serverResult.status != 0) {
                return;
            }

            JSONArray rows = JsonUtils.getJSONArray(serverResult.data, "datas");
            int totalPage = JsonUtils.getInt(serverResult.data, "totalPage");
            // currentPage is overwritten before the rows null check, so even a reply without rows
            // changes the next page to request.
            currentPage = JsonUtils.getInt(serverResult.data, "currentPage");
            if (rows == null) {
                return;
            }

            int length = rows.length();
            List<ShopSummary> shopSummaries = new ArrayList<ShopSummary>(length);
            // A row that fails to parse is skipped. For example, 10 rows with one bad row give 9
            // shops.
            for (int i = 0; i < length; i++) {
                try {
                    shopSummaries.add(new ShopSummary(rows.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The server's currentPage decides the mode: 1 (or less) replaces the list, and 2 or
            // more appends.
            if (currentPage <= 1) {
                adapter.setShops(shopSummaries);
            } else {
                adapter.appendShops(shopSummaries);
            }
            // Tells the list whether to keep offering load-more. For example, page 2 of 3 gives
            // true, and page 3 of 3 gives false.
            recommendList.onLoadComplete(currentPage < totalPage);

            // The placeholder appears only for an empty first page. length counts raw rows, so a
            // first page whose rows all fail to parse does not show it.
            if (currentPage <= 1 && length == 0) {
                findViewById(R.id.no_promoting_business).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This is the AdapterView variant; unlike the RecyclerView callback it also guards against
        // a null shop.
        ShopSummary shop = adapter.getShop(position);
        if (shop == null || TextUtils.isEmpty(shop.shopId)) {
            return;
        }
        Intent intent = new Intent(this, ShopActivity.class);
        intent.putExtra("shopId", shop.shopId);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The unregister here is paired with the register in onResume; between onPause and
        // onResume, replies are not handled by this screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
