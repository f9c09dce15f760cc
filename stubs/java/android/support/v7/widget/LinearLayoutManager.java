// Stand-in for the Android support library's LinearLayoutManager (not in support-v4 r7); only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /** Last item whose leading edge is before the end of the visible area, or -1. */
    public int findLastVisibleItemPosition() {
        int last = -1;
        RecyclerView rv = recyclerView;
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            boolean visible = rv.isVertical()
                    ? child.getTop() < rv.getScrollY() + rv.getHeight() - rv.getPaddingBottom()
                    : child.getLeft() < rv.getScrollX() + rv.getWidth() - rv.getPaddingRight();
            if (visible) {
                last = i;
            }
        }
        return last;
    }
}
