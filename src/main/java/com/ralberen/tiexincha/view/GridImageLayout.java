/*
 * Shows a list of image paths or URLs as square cells in a grid, with the cell size derived from
 * the screen width, and reuses child views by position across calls to setImageList. Each child
 * carries an ImageViewHolder in its tag, and the holder gives its image and delete views ids
 * offset by the position, so a single click handler can tell which cell and which part was tapped.
 * In editable mode every image shows a delete button and an upload cell follows the images;
 * setEditable only takes effect at the next setImageList.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.List;

public class GridImageLayout extends GridLayout implements View.OnClickListener {
    private OnImageClickListener listener;
    private boolean editable = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private List<String> imageUrls;
    private int itemSize;
    private LayoutInflater inflater;

    public GridImageLayout(Context context) {
        this(context, null);
    }

    public GridImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(getContext());

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The margin is 1.5dp rounded to pixels; with density 2 and a 1080-pixel-wide screen,
        // margin is 3 and itemSize is (1080 - 6) / 3 = 358.
        int margin = (int) (1.5 * dm.density + 0.5);

        itemSize = (dm.widthPixels - margin * 2) / 3;
    }

    /**
     * A child is created only when none exists at this position, which relies on bindImages asking
     * for positions in order from 0 so new children are always appended at the end.
     */
    private ImageViewHolder obtainItemHolder(int position) {
        ImageViewHolder holder;
        View childView = getChildAt(position);
        if (childView == null) {
            // Inflated without attaching so its layout params exist and can be sized before
            // addView.
            childView = inflater.inflate(R.layout.person_base_image_item, this, false);
            holder = new ImageViewHolder(childView, position);
            childView.setTag(holder);

            ViewGroup.LayoutParams lp = childView.getLayoutParams();
            lp.width = itemSize;
            lp.height = itemSize;

            addView(childView, position);
        } else {
            holder = (ImageViewHolder) childView.getTag();
        }
        return holder;
    }

    private void bindImages() {

        int index = 0;
        for (String url : imageUrls) {
            ImageViewHolder holder = obtainItemHolder(index ++);
            holder.itemView.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);

            // Strings starting with http go to the loader unchanged; anything else is converted by
            // AppUtils.toImageUri first.
            if (url.startsWith("http")) {
                imageLoader.displayImage(url, holder.image);
            } else {
                imageLoader.displayImage(AppUtils.toImageUri(url), holder.image);
            }
        }

        // The upload cell takes the position just after the last image, so tapping it reports
        // onImageClick with the image count.
        if (editable) {
            ImageViewHolder holder = obtainItemHolder(index ++);
            holder.itemView.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageResource(R.drawable.pic_upload);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Cells left over from a longer earlier list are hidden, not removed: going from five
        // images to two without edit mode hides children 2 to 4.
        int childCount = getChildCount();
        if (childCount > index) {
            for (int i = index; i < childCount; i ++) {
                getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    // Item views are told apart by the id offsets assigned in ImageViewHolder
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Delete ids are tested first because they are the higher range; 0x2402 reports a delete
        // at 2 and 0x2301 an image click at 1. The two ranges stay apart only while positions are
        // below 256.
        if (id >= 0x2400) {
            // delete button
            id -= 0x2400;
            if (listener != null) {
                listener.onDeleteClick(id);
            }
        } else if (id >= 0x2300) {
            // image view
            id -= 0x2300;
            if (listener != null) {
                listener.onImageClick(id);
            }
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setImageList(List<String> imageUrls) {
        this.imageUrls = imageUrls;
        bindImages();
    }

    public void setOnGridImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    class ImageViewHolder {
        View itemView;
        SquareImageView image;
        ImageView deleteButton;

        ImageViewHolder(View itemView, int position) {
            super();
            if (itemView != null) {
                this.itemView = itemView;
                image = (SquareImageView) itemView.findViewById(R.id.image);
                // Ids are set once when the holder is created; since a child keeps its position
                // for good, they stay correct on reuse.
                image.setId(0x2300 + position);
                image.setOnClickListener(GridImageLayout.this);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete);
                deleteButton.setOnClickListener(GridImageLayout.this);
                deleteButton.setId(0x2400 + position);
            }
        }
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
        void onDeleteClick(int position);
    }
}
