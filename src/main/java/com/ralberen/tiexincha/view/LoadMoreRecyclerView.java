/*
 * Adds an automatic load-more footer to a RecyclerView by wrapping the adapter given to setAdapter
 * in LoadMoreAdapter, which reports one extra item while autoLoadMore is on. A scroll listener
 * calls onLoadMore when that last item comes into view and sets loadingMore so it fires only once,
 * until onLoadComplete clears the flag and uses hasMore to decide whether the footer stays. An
 * observer on the wrapped adapter forwards its change notifications to the wrapper. The layout
 * manager has to be a LinearLayoutManager, because visible positions are read through that cast.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberen.tiexincha.R;

public class LoadMoreRecyclerView extends RecyclerView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private boolean autoLoadMore;
    private OnLoadMoreListener loadMoreListener;
    private LoadMoreAdapter loadMoreAdapter;

    private boolean loadingMore;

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
        return ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
    }

    private void initScrollListener() {
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loadMoreListener != null) {
                    // dy >= 0 lets scrolls downward and layout passes without vertical movement
                    // trigger, but not scrolling up.
                    if (autoLoadMore && !loadingMore && dy >= 0) {
                        int lastP = getLastVisiblePosition();
                        // With 20 items and auto-load on, the count is 21, so a last visible
                        // position of 20 means the footer is on screen.
                        if (lastP + 1 == loadMoreAdapter.getItemCount()) {
                            setLoadingMore(true);
                            loadMoreListener.onLoadMore();
                        }
                    }
                }
            }
        });
    }

    /**
     * With hasMore false, getItemCount stops counting the footer and the full refresh removes it;
     * loadingMore is cleared last so the next scroll can trigger again.
     */
    public void onLoadComplete(boolean hasMore) {
        setAutoLoadMoreEnable(hasMore);
        getAdapter().notifyDataSetChanged();
        loadingMore = false;
    }

    /**
     * footerView is only set once the footer holder has been created, so this does nothing before
     * the footer first appears.
     */
    public void showFooter() {
        if (footerView != null) {
            footerView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter != null) {
            loadMoreAdapter = new LoadMoreAdapter(adapter);
            // Forwarding keeps the wrapper's positions in step, which works because the footer
            // always sits after every wrapped item.
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    loadMoreAdapter.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    loadMoreAdapter.notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    loadMoreAdapter.notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    loadMoreAdapter.notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    loadMoreAdapter.notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    loadMoreAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
                }
            });
        }
        // swapAdapter with true removes and recycles the views of the previous adapter.
        super.swapAdapter(loadMoreAdapter, true);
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

    public class LoadMoreAdapter extends Adapter<ViewHolder> {

        public class FooterViewHolder extends ViewHolder {
            public FooterViewHolder(View view) {
                super(view);
                // Stores the view in the outer field so showFooter can reach it.
                footerView = view;
            }
        }

        private Adapter delegate;

        public LoadMoreAdapter(Adapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public int getItemCount() {
            int itemCount = delegate.getItemCount();
            return autoLoadMore ? itemCount + 1 : itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is type 2 at the last position; every other item reports 3, so the
            // wrapped adapter's own getItemViewType is never consulted and its onCreateViewHolder
            // always receives 3.
            return (getItemCount() - 1 == position) && autoLoadMore ? 2 : 3;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.refresh_footer_layout, parent, false);
                return new FooterViewHolder(view);
            } else {
                return delegate.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The footer binds nothing; other positions pass through unchanged, valid because the
            // footer comes after all wrapped items.
            if (getItemViewType(position) != 2) {
                delegate.onBindViewHolder(viewHolder, position);
            }
        }
    }
}
