/*
 * Makes an ImageView square by using the width it measured as its height too.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measured 120x80 becomes 120x120; the height spec is ignored after the first pass.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
