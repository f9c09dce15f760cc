/*
 * A horizontal tab container that paints a colored underline under the selected tab and slides it
 * toward the next tab while a pager scrolls. setScrollPosition stores the left tab index and the
 * scrolled fraction, then invalidates. onDraw reads that state and blends the underline's left and
 * right edges between the current child and its neighbour.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralberen.tiexincha.R;

public class SlidingTabStrip extends LinearLayout {

    private int underlineHeight;

    private int currentPosition;
    private float positionOffset;

    private final Paint paint;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        // Underline thickness in pixels, painted along the bottom edge of the strip.
        underlineHeight = res.getDimensionPixelSize(R.dimen.tab_selected_underline_height);

        int mSelectedIndicatorColor = res.getColor(R.color.colorPrimary);

        paint = new Paint();
        paint.setColor(mSelectedIndicatorColor);

        // LinearLayout skips onDraw by default, and without this call the underline would never be
        // painted.
        setWillNotDraw(false);
    }

    private boolean isRtl() {
        // Always false, so the neighbour is always the next index to the right.
        return false;
    }

    /**
     * position is the tab at the left of the scroll and positionOffset the fraction from 0 to 1
     * moved toward the next tab.
     */
    void setScrollPosition(int position, float positionOffset, int positionOffsetPixels) {
        this.currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getChildCount() > 0) {
            // currentPosition must be below getChildCount() for a child to be found here.
            View currentTitle = getChildAt(this.currentPosition);
            int selectedLeft = currentTitle.getLeft();
            int selectedRight = currentTitle.getRight();
            boolean rtl = isRtl();
            boolean hasNextTab = rtl ? this.currentPosition > 0 :
                    this.currentPosition < getChildCount() - 1;
            if (positionOffset > 0f && hasNextTab) {
                View nextTitle = getChildAt(this.currentPosition + (rtl ? -1 : 1));
                int nextLeft = nextTitle.getLeft();
                int nextRight = nextTitle.getRight();
                // Linear blend: with offset 0.25, current left 0 and next left 200, the left edge
                // is 0.25*200 + 0.75*0 = 50.
                selectedLeft = (int) (positionOffset * nextLeft + (1.0f - positionOffset) * selectedLeft);
                selectedRight = (int) (positionOffset * nextRight + (1.0f - positionOffset) * selectedRight);
            }
            int height = getHeight();
            canvas.drawRect(selectedLeft, height - underlineHeight, selectedRight, height, paint);
        }
    }

}
