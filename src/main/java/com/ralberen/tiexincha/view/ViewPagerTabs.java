/*
 * Shows one tab per ViewPager page in a horizontally scrolling strip. setViewPager rebuilds the
 * tabs from the adapter's page titles, so the pager needs its adapter first, and clicking a tab
 * switches the pager. The page callbacks mark the selected tab and pass scroll progress to the
 * strip. They run when this view is added to the pager as its page-change listener.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralberen.tiexincha.R;

public class ViewPagerTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the strip to the scroll view's width, so the weighted tabs fill
        // it when they fit.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels: at xhdpi, density 2, the padding is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // ColorStateList takes the first matching state set, so the empty set, the dark grey
        // fallback, must come after the selected one.
        ColorStateList textColors = new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
                new int[] {getResources().getColor(R.color.colorPrimary), Color.DKGRAY});
        tabStrip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i ++) {
            // A final copy of the index for the listener, which reads the viewPager field at click
            // time.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextColor(textColors);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewPagerTabs.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip evenly, so three tabs get a third each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the tab of the page already showing, since nothing else selects a tab until the
        // pager reports a page change.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.setScrollPosition(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i ++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // Passes a zero offset, as if scrolling had settled on the selected page.
        tabStrip.setScrollPosition(position, 0f, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
