/*
 * Shows a paged list of wallet records for the current user, requested through ApiClient and
 * delivered back as ServerResult events on the EventBus. loadPage sends the request, and onEvent
 * handles the "myIncomeDetail" reply: it replaces or appends adapter rows according to pageIndex,
 * then advances pageIndex when PageState reports more. Pull-to-refresh resets to page 1. Load-more
 * asks for whatever pageIndex holds, which the previous reply already advanced.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.WalletDetailAdapter;
import com.ralberen.tiexincha.model.WalletRecord;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.MyIncomeDetailRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;

public class MeWalletDetailsActivity extends ToolbarActivity {

    private WalletDetailAdapter detailAdapter;
    private RefreshLayout refreshLayout;
    /**
     * The next page to request, counted from 1. onEvent uses it to choose between replace and
     * append, so when a reply arrives it must still hold the requested page; it only advances
     * after the rows are placed.
     */
    private int pageIndex = 1;
    /**
     * Only the latest request handle is kept; onDismiss cancels it when the progress dialog
     * closes.
     */
    private RequestHandle request;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            loadPage(pageIndex);
        }
    };

    private void loadPage(int page) {
        UserInfo user = UserInfo.getCurrent(this);
        MyIncomeDetailRequest incomeDetailRequest = new MyIncomeDetailRequest(user.userId,
                user.salesManId, user.agentId, page);
        showProgress(0);
        request = ApiClient.getInstance(this).send(incomeDetailRequest);
    }

    private void refresh() {
        pageIndex = 1;
        loadPage(pageIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_details);
        initToolbar();
        setTitleRes(R.string.withdrawal_details);
        setBackVisible(true);

        ListView detailList = (ListView) findViewById(R.id.detail_list);

        detailAdapter = new WalletDetailAdapter(this);
        detailList.setAdapter(detailAdapter);

        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadListener(loadListener);

        // Registration comes before the first refresh so the subscriber is in place for its reply.
        EventBus.getDefault().register(this);

        refresh();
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
        // Every posted object reaches this subscriber, so replies to other requests are ignored
        // here.
        if ("myIncomeDetail".equals(serverResult.code)) {
            dismissProgress();
            JSONArray dataArray = JsonUtils.getJSONArray(serverResult.data, "datas");
            List<WalletRecord> itemList = WalletRecord.parseList(dataArray);
            // Page 1 (first load or pull-to-refresh) replaces the rows; later pages append. For
            // example, after page 1 reports more, pageIndex is 2, so the next load appends page 2
            // and then moves to 3.
            if (pageIndex == 1) {
                detailAdapter.setRecords(itemList);
            } else {
                detailAdapter.addRecords(itemList);
            }

            PageState pageState = PageState.fromJson(serverResult.data);
            if (pageState.hasMore()) {
                pageIndex++;
                refreshLayout.setCanLoadMore(true);
            } else {
                refreshLayout.setCanLoadMore(false);
            }

            // Both indicators are cleared whether the reply came from pull-to-refresh or from
            // load-more.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);

            // An empty or null page hides the list and shows the no_details view.
            if (itemList == null || itemList != null && itemList.size() == 0) {
                refreshLayout.setVisibility(View.GONE);
                findViewById(R.id.no_details).setVisibility(View.VISIBLE);
            }
        }
    }
}
