// Stand-in for the Android support library's LinearLayoutManager (not in support-v4 r7); only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    /** The app only lays out vertically, as the RecyclerView stand-in does. */
    public void setOrientation(int orientation) {
    }

    /** Last item whose leading edge is before the end of the visible area, or -1. */
    public int findLastVisibleItemPosition() {
        int last = -1;
        RecyclerView rv = recyclerView;
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child.getTop() < rv.getScrollY() + rv.getHeight() - rv.getPaddingBottom()) {
                last = i;
            }
        }
        return last;
    }
}
