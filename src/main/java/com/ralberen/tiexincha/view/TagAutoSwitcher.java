/*
 * Lays out custom tags three to a row, each row a child of this ViewAnimator, and flips to the
 * next row every three seconds through a Runnable that reposts itself. setTagList rebuilds every
 * row and cancels any pending flip first. It schedules flipping only when there is more than one
 * row.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.CustomTag;

import java.util.List;

/** Shows the tags a few to a row and flips through the rows every few seconds. */
public class TagAutoSwitcher extends ViewAnimator implements Runnable {
    private static final int TAGS_PER_ROW = 3;
    private static final long SWITCH_INTERVAL = 3000;

    public TagAutoSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagList(List<CustomTag> tags) {
        // Without this, a second call would leave the old schedule posted beside the new one, and
        // rows would flip twice as often.
        removeCallbacks(this);
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout row = null;
        for (int i = 0; i < tags.size(); i ++) {
            // A new row starts at every third tag, so 7 tags give rows of 3, 3 and 1.
            if (i % TAGS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                addView(row);
            }
            View item = inflater.inflate(R.layout.custom_tag_item, row, false);
            ((TextView) item.findViewById(R.id.tag_remark)).setText(tags.get(i).userRemark);
            ImageLoader.getInstance().displayImage(tags.get(i).tagIconPath, (ImageView) item.findViewById(R.id.tag_image));
            // Width 0 with weight 1 splits a row evenly; a last row with one tag gives that item
            // the full width.
            row.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (getChildCount() > 1) {
            postDelayed(this, SWITCH_INTERVAL);
        }
    }

    @Override
    public void run() {
        // showNext wraps from the last row back to the first, and the repost keeps the cycle
        // going.
        showNext();
        postDelayed(this, SWITCH_INTERVAL);
    }
}
