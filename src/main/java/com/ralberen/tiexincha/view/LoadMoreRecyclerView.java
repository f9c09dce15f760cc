package com.ralberen.tiexincha.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ao;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberen.tiexincha.R;

public class LoadMoreRecyclerView extends ao {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private boolean autoLoadMore;
    private OnLoadMoreListener loadMoreListener;
    private LoadMoreAdapter loadMoreAdapter;

    private boolean loadingMore;
    private int lastPosition;

    private View footerView;

    public LoadMoreRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    private int getLastVisiblePosition() {
        return ((LinearLayoutManager) getLayoutManager()).m();
    }

    private void initScrollListener() {
        super.a(new ao.l() {
            @Override
            public void a(ao recyclerView, int newState) {
                super.a(recyclerView, newState);
            }

            @Override
            public void a(ao recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);
                if (loadMoreListener != null) {
                    if (autoLoadMore && !loadingMore && dy >= 0) {
                        int lastP = getLastVisiblePosition();
                        if (lastP + 1 == loadMoreAdapter.a()) {
                            setLoadingMore(true);
                            lastPosition = lastP;
                            loadMoreListener.onLoadMore();
                        }
                    }
                }
            }
        });
    }

    public void onLoadComplete(boolean hasMore) {
        setAutoLoadMoreEnable(hasMore);
        getAdapter().c(lastPosition + 1);
        loadingMore = false;
    }

    public void showFooter() {
        if (footerView != null) {
            footerView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setAdapter(a_2 adapter) {
        if (adapter != null) {
            loadMoreAdapter = new LoadMoreAdapter(adapter);
            adapter.a(new c_2() {
                @Override
                public void a(int positionStart, int itemCount) {
                    loadMoreAdapter.a(positionStart, itemCount);
                }

                @Override
                public void a(int positionStart, int itemCount, Object payload) {
                    loadMoreAdapter.a(positionStart, itemCount, payload);
                }
            });
        }
        super.a(loadMoreAdapter, true);
    }

    public void setAutoLoadMoreEnable(boolean autoLoadMoreEable) {
        this.autoLoadMore = autoLoadMoreEable;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public class LoadMoreAdapter extends a_2<v> {

        public class FooterViewHolder extends v {
            public FooterViewHolder(View view) {
                super(view);
                footerView = view;
            }
        }

        private a_2 delegate;

        public LoadMoreAdapter(a_2 delegate) {
            this.delegate = delegate;
        }

        @Override
        public int a() {
            int itemCount = delegate.a();
            return autoLoadMore ? itemCount + 1 : itemCount;
        }

        @Override
        public int a(int position) {
            return (a() - 1 == position) && autoLoadMore ? 2 : 3;
        }

        @Override
        public v a(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.refresh_footer_layout, parent, false);
                return new FooterViewHolder(view);
            } else {
                return delegate.a(parent, viewType);
            }
        }

        @Override
        public void a(v viewHolder, int position) {
            if (a(position) != 2) {
                delegate.a(viewHolder, position);
            }
        }
    }
}
