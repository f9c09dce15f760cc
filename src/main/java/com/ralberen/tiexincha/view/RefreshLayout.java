/*
 * Adds paging to SwipeRefreshLayout around its first child, an AbsListView. Each scroll change of
 * the list schedules one check for the next main-loop turn. When the last item is visible, the
 * check marks the layout loading, shows a footer and calls the load listener. No further load is
 * asked for until the owner calls setLoading(false), and setCanLoadMore switches paging on or off.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralberen.tiexincha.R;

/** A SwipeRefreshLayout around a ListView/GridView that also asks for the next page when the last item shows. */
public class RefreshLayout extends SwipeRefreshLayout implements View.OnScrollChangeListener, Runnable {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnRefreshListener refreshListener;
    private OnLoadListener loadListener;
    /**
     * False until the owner enables it, so a new layout never asks for a page by itself.
     */
    private boolean canLoadMore;
    private boolean loading;
    private AbsListView listView;
    private View footerView;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cast makes an AbsListView child mandatory; any other first child throws
        // ClassCastException here.
        listView = (AbsListView) getChildAt(0);
        // the list reports every scroll and relayout through onScrollChanged, whatever OnScrollListener its owner sets
        listView.setOnScrollChangeListener(this);
        // Inflated against the list for its layout params but left unattached; setLoading adds and
        // removes this same view.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer_layout, listView, false);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /**
     * Only a ListView gets the footer; a GridView just gets the flag.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (listView instanceof ListView) {
            if (loading) {
                ((ListView) listView).addFooterView(footerView, null, false);
            } else {
                ((ListView) listView).removeFooterView(footerView);
            }
        }
    }

    /**
     * Setting refreshing in code does not notify the listener the way a swipe does, so this calls
     * it directly, which is why the listener is also kept in a field.
     */
    public void startRefreshing() {
        setRefreshing(true);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // checked after the list's layout pass, since loading changes the list
        removeCallbacks(this);
        post(this);
    }

    @Override
    public void run() {
        int count = listView.getCount();
        // count > 0 keeps an empty list from loading; with 20 rows, the check passes once the last
        // visible position is 19.
        if (loadListener != null && canLoadMore && !loading && count > 0 && listView.getLastVisiblePosition() == count - 1) {
            // The flag is set before onLoad, so a scroll caused by the footer or by onLoad itself
            // cannot start a second load.
            setLoading(true);
            loadListener.onLoad();
        }
    }
}
