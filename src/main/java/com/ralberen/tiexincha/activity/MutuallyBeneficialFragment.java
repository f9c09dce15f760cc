/*
 * Shows the logged-in user's name, avatar, total income and balance, plus a paged list of nearby
 * users fetched for the device's location. Requests go out through ApiClient and their replies
 * come back as ServerResult events on the default EventBus, to which the fragment is registered
 * only between onResume and onPause. Every resume calls refreshUserInfo, which loads income, then
 * locates the device and loads page 1; scrolling to the end loads the following page. One progress
 * dialog is shared by all pending work through a counter, and dismissing it cancels both stored
 * request handles.
 */
package com.ralberen.tiexincha.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ItemClickListener;
import com.ralberen.tiexincha.activity.adapter.UserListAdapter;
import com.ralberen.tiexincha.model.IncomeInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.LocalSalesManRequest;
import com.ralberen.tiexincha.request.MyIncomeRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.LoadMoreRecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MutuallyBeneficialFragment extends Fragment
        implements DialogInterface.OnDismissListener, ItemClickListener, LoadMoreRecyclerView.OnLoadMoreListener {
    ///////////////////////////////////////////////////////////////////////////
    // fields

    private TextView nameView;
    private ImageView avatarView;
    private TextView incomeView;
    private TextView balanceView;
    private UserListAdapter adapter;
    private LoadMoreRecyclerView recyclerView;
    /**
     * Handle of the pending income request; set to null when its reply arrives so the loading
     * count is lowered only once for it.
     */
    private RequestHandle userIncomeRequest;
    private RequestHandle localSalesManRequest;
    /**
     * Number of operations waiting on the progress dialog; the dialog exists from the first
     * increment until the count drops back from 1.
     */
    private int loadingCount = 0;
    private ProgressDialog progressDialog;
    /**
     * Last income data received, handed to the wallet and income screens; null until a myIncome
     * reply arrives.
     */
    private IncomeInfo incomeInfo;
    /**
     * Coordinates of the last location fix, reused by onLoadMore for later pages.
     */
    private double longitude;
    private double latitude;
    /**
     * Last page number reported by the server; 0 until the first list reply, so an early
     * onLoadMore asks for page 1.
     */
    private int page;

    ///////////////////////////////////////////////////////////////////////////
    // private methods

    private void requestLocationAndLoad(final int pageNo) {
        // The count is raised before asking for a location and lowered by the getLocalSalesMan
        // reply, not by the location callback, so the dialog covers both the lookup and the
        // request.
        showLoading();
        LocationHelper.requestLocation(getActivity(), new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                loadSalesMen(pageNo);
            }
        });
    }
    private void loadUserIncome(UserInfo userInfo) { // 加载用户收益数据
        MyIncomeRequest request = new MyIncomeRequest(userInfo.salesManId, userInfo.userId, userInfo.agentId);
        userIncomeRequest = ApiClient.getInstance(getActivity()).send(request);
        // The count is raised only when a handle came back, matching the non-null check before
        // hideLoading in onEvent.
        if (userIncomeRequest != null) {
            showLoading();
        }
    }

    private void showIncome(IncomeInfo data) {
        incomeInfo = data;
        // A null result leaves the views untouched; the VIP badge is only ever added here, never
        // removed.
        if (data != null) {
            incomeView.setText(AppUtils.formatMoney(data.getAllIncome()));
            balanceView.setText(AppUtils.formatMoney(data.getMyBalance()));
            if (data.isVip)
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
        }
    }

    private void refreshUserInfo() {
        if (AppUtils.isLoggedIn(getActivity())) { // 如果已经登陆
            UserInfo userInfo = UserInfo.getCurrent(getActivity());
            nameView.setText(userInfo.userName);
            // Falls back to the default avatar when there is no avatar object or its path is
            // empty.
            if (userInfo.avatar != null && !TextUtils.isEmpty(userInfo.avatar.fullPath)) {
                ImageLoader.getInstance().displayImage(userInfo.avatar.fullPath, avatarView);
            } else {
                avatarView.setImageResource(R.drawable.me_icon);
            }
            if (userInfo.isVip) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.personal_auth, 0);
            }
            // For example, on resume the income request takes the count from 0 to 1 and shows the
            // dialog, and the location request takes it to 2; the myIncome reply lowers it to 1
            // and the getLocalSalesMan reply dismisses the dialog and leaves 0.
            loadUserIncome(userInfo);
            requestLocationAndLoad(1);
        } else {
            // When logged out nothing is requested, so income and the list keep what they showed
            // before.
            avatarView.setImageResource(R.drawable.me_icon_no_login);
        }
    }

    private void loadSalesMen(int pageNo) {
        // Callers raise the loading count themselves; this only sends the request and keeps its
        // handle for cancelling.
        LocalSalesManRequest request = new LocalSalesManRequest(longitude, latitude, pageNo);
        localSalesManRequest = ApiClient.getInstance(getActivity()).send(request);
    }

    private void saveIncomeInfo(IncomeInfo incomeInfo) {
        // Copies agent id, level and VIP flag into the stored user and writes it back only when at
        // least one differs; for example, a changed level alone triggers one save.
        // TextUtils.equals treats two null agent ids as equal.
        boolean isChanged = false;
        UserInfo userInfo = UserInfo.getCurrent(getActivity());
        if (!TextUtils.equals(userInfo.agentId, incomeInfo.getAgentId())) {
            userInfo.agentId = incomeInfo.getAgentId();
            isChanged = true;
        }
        if (userInfo.level != incomeInfo.getLevel()) {
            userInfo.level = incomeInfo.getLevel();
            isChanged = true;
        }
        if (userInfo.isVip != incomeInfo.isVip) {
            isChanged = true;
            userInfo.isVip = incomeInfo.isVip;
        }

        if (isChanged)
            userInfo.save(getActivity());
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////Loading
    private void showLoading() {
        // Only the first pending operation creates the dialog; later ones just add to the count.
        if (loadingCount == 0) {
            progressDialog = AppUtils.showProgressDialog(getActivity());
            progressDialog.setOnDismissListener(this);
        }
        loadingCount++;
    }

    private void hideLoading() {
        // Calls at zero are ignored so the count never goes negative; the last finishing operation
        // dismisses the dialog, which fires onDismiss.
        if (loadingCount > 0) {
            if (loadingCount == 1)
                AppUtils.dismissDialog(progressDialog);
            loadingCount--;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////ItemClickListener

    @Override
    public void onItemClick(View view, int position) {
        // Opens the selected user's income screen with their details as extras; the avatar path is
        // added only when the user has one.
        UserInfo user = adapter.getUser(position);
        if (user != null) {
            Intent intent = new Intent(getActivity(), OtherIncomeActivity.class);
            intent.putExtra("userName", user.userName);
            intent.putExtra("isVip", user.isVip);
            intent.putExtra("salesManId", user.salesManId);
            intent.putExtra("userId", user.userId);
            intent.putExtra("agentId", user.agentId);
            intent.putExtra("phoneNO", user.phone);
            if (user.hasAvatar())
                intent.putExtra("avatarImage", user.avatar.fullPath);
            startActivity(intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////LoadMoreRecyclerView.OnLoadMoreListener

    @Override
    public void onLoadMore() {
        // Reuses the stored coordinates rather than locating the device again.
        showLoading();
        loadSalesMen(page + 1);
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mutually_beneficial, container, false);
        view.findViewById(R.id.promotional_person_hiring).setOnClickListener(clickListener);
        view.findViewById(R.id.user_info_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_goto_income).setOnClickListener(clickListener);
        view.findViewById(R.id.me_wallet).setOnClickListener(clickListener);
        // Reset on each new view so paging restarts from the first page.
        page = 0;
        nameView = (TextView) view.findViewById(R.id.user_name);
        avatarView = (ImageView) view.findViewById(R.id.user_avatar);
        incomeView = (TextView) view.findViewById(R.id.my_income);
        balanceView = (TextView) view.findViewById(R.id.my_balance);
        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.list_promotion);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new UserListAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(this);
        return view;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////DialogInterface.OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs whenever the shared dialog closes, including after the last pending reply, and
        // passes both stored handles to cancelHandle.
        ApiClient.cancelHandle(userIncomeRequest);
        ApiClient.cancelHandle(localSalesManRequest);
    }

    /**
     * With an Object parameter this receives every event posted to the default bus while
     * registered, so it filters for ServerResult and dispatches on its code.
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) event;
            if ("myIncome".equals(serverResult.code)) {
                if (userIncomeRequest != null) {
                    hideLoading();
                    userIncomeRequest = null;
                }
                IncomeInfo incomeInfo = IncomeInfo.fromJson(serverResult.data);
                saveIncomeInfo(incomeInfo);
                showIncome(incomeInfo);
            } else if ("getLocalSalesMan".equals(serverResult.code)) {
                // The count is lowered for every list reply whatever its status; only status 0
                // updates the list.
                hideLoading();
                if (serverResult.status == 0) {
                    int totalPage = JsonUtils.getInt(serverResult.data, "totalPage");
                    // The page field follows the server's currentPage, so onLoadMore asks for the
                    // page after it.
                    page = JsonUtils.getInt(serverResult.data, "currentPage");
                    List<UserInfo> users = UserInfo.parseList(JsonUtils.getJSONArray(serverResult.data, "datas"));
                    // Page 1 replaces the rows and later pages append. onLoadComplete gets page <
                    // totalPage: true for page 2 of 3, false for page 3 of 3.
                    if (page == 1) {
                        adapter.setUsers(users);
                    } else {
                        adapter.addUsers(users);
                    }
                    recyclerView.onLoadComplete(page < totalPage);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause stops replies from reaching a paused fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before refreshUserInfo sends requests, so their replies can be received.
        EventBus.getDefault().register(this);
        refreshUserInfo();
    }
    ///////////////////////////////////////////////////////////////////////////
    // click listener

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            // The hiring screen opens without a login check. The wallet and income screens need a
            // login and receive incomeInfo, which may still be null; otherwise LoginActivity opens
            // for a result with request code 0.
            switch (v.getId()) {
                case R.id.promotional_person_hiring: // 促销员招募
                    intent = new Intent(getActivity(), PromotionalPersonHiringActivity.class);
                    startActivity(intent);
                    break;
                case R.id.me_wallet: // 我的钱包
                    if (AppUtils.isLoggedIn(getActivity())) {
                        intent = new Intent(getActivity(), MeWalletActivity.class);
                        intent.putExtra("income_info", incomeInfo);
                        startActivity(intent);
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.btn_goto_income: // 我的收益
                case R.id.user_info_layout:
                    if (AppUtils.isLoggedIn(getActivity())) {
                        intent = new Intent(getActivity(), MutuallyBeneficialIncomeActivity.class);
                        intent.putExtra("income_info", incomeInfo);
                        startActivity(intent);
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(intent, 0);
                    }
                    break;
            }
        }
    };
}
