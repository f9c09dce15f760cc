/*
 * Lays out the paths of a list as rows of a fixed number of cells, each image with a delete
 * marker, followed by an add cell and blank cells that fill out the last row. init keeps a
 * reference to the caller's list, so deletions and selector results change that same list, and
 * refreshViews rebuilds every row after each change. The add cell opens MultiImageSelectorActivity
 * from the given activity or fragment, and the host has to pass results back through
 * onActivityResult. init must run before anything else, since rebuilding reads columns and the
 * list.
 */
package com.ralberen.tiexincha.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class ImageGridLayout extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageLoader imageLoader;
    private Activity activity;
    private Fragment fragment;
    private int columns;
    private ArrayList<String> selectedPaths;
    /**
     * Default limit, replaced by the value given to init.
     */
    private int maxCount = 15;
    private boolean showMainImage;

    public ImageGridLayout(Context context) {
        this(context, null);
    }

    public ImageGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Cells to add after count images: none when the limit is reached, otherwise the rest of the
     * current row, or a whole new row when count fills its rows exactly. With 4 columns, 5 images
     * give 3 (the add cell plus 2 blanks), 8 give 4, and 0 give 4.
     */
    private int getAppendCount(int count) {
        if (count == maxCount) {
            return 0;
        } else {
            return count % columns == 0 ? columns : columns - count % columns;
        }
    }

    private void refreshViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        int size = selectedPaths.size();
        int appendCount = getAppendCount(size);

        // Every row is rebuilt from scratch on each call, so the position tags always match the
        // list.
        removeAllViews();
        LinearLayout layout = null;
        for (int i = 0; i < size + appendCount; i ++) {
            // A new row starts every columns cells; i = 0 always starts one, so layout is set
            // before the first addView.
            if (i % columns == 0) {
                layout = new LinearLayout(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(lp);
                addView(layout);
            }

            View view = inflater.inflate(R.layout.add_picture_indica_layout, layout, false);
            layout.addView(view);

            if (i < size) {
                ImageView imageView = (SquareImageView) view.findViewById(R.id.image);
                imageView.setVisibility(VISIBLE);
                imageView.setOnClickListener(this);
                // The tag holds the list position that a delete click reads back.
                imageView.setTag(i);

                String path = selectedPaths.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (path.startsWith("http")) {
                        imageLoader.displayImage(path, imageView);
                    } else {
                        imageLoader.displayImage(AppUtils.toImageUri(path), imageView);
                    }
                }

                View deleteIndicator = view.findViewById(R.id.delete);
                deleteIndicator.setVisibility(VISIBLE);
                deleteIndicator.setOnClickListener(this);
                deleteIndicator.setTag(i);

                // The main-image marker appears on the first cell only if enableMainImage was
                // called before this rebuild.
                if (showMainImage && i == 0) {
                    view.findViewById(R.id.main_image).setVisibility(VISIBLE);
                }
            } else {
                // Only the first cell after the images is the add indicator; later padding cells
                // show an empty image view with no click handler.
                if (i == size) {
                    View indicator = view.findViewById(R.id.indicator);
                    indicator.setVisibility(VISIBLE);
                    indicator.setOnClickListener(this);
                } else {
                    view.findViewById(R.id.image).setVisibility(VISIBLE);
                }
            }
        }
    }

    private void removeImage(int position) {
        selectedPaths.remove(position);
        refreshViews();
    }

    private void openImageSelector() {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);

        // These extras are read by the selector; the current list goes in as the default so
        // already chosen images start out selected, up to maxCount.
        intent.putExtra("show_camera", true);
        intent.putExtra("select_count_mode", 1);
        intent.putExtra("max_select_count", maxCount);
        intent.putStringArrayListExtra("default_list", selectedPaths);

        // The activity is used when both are set; with neither set, nothing is launched.
        if (activity != null) {
            activity.startActivityForResult(intent, 0x20);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, 0x20);
        }
    }

    public void enableMainImage() {
        showMainImage = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0x20) {
                // A result for request 0x20 replaces the whole list in place.
                ArrayList<String> resultList = data.getStringArrayListExtra("select_result");
                selectedPaths.clear();
                selectedPaths.addAll(resultList);
                refreshViews();
            } else {
                // Any other code is read as a list position offset by 0x21, so code 0x23 replaces
                // the image at position 2 with the first returned path; positions past the end are
                // ignored.
                int index = requestCode - 0x20 - 1;
                if (index < selectedPaths.size()) {
                    ArrayList<String> resultList = data.getStringArrayListExtra("select_result");
                    String result = resultList.get(0);
                    selectedPaths.remove(index);
                    selectedPaths.add(index, result);
                    refreshViews();
                }
            }
        }
    }

    public void init (Activity activity, Fragment fragment, int columns, int maxCount, ArrayList<String> selectedPaths) {
        this.activity = activity;
        this.fragment = fragment;
        this.columns = columns;
        this.selectedPaths = selectedPaths;
        this.maxCount = maxCount;

        refreshViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Tapping an image itself does nothing.
        if (id == R.id.image) {

        } else if (id == R.id.indicator) {
            openImageSelector();
        } else if (id == R.id.delete) {
            // Reads the position stored in refreshViews.
            int position = (Integer) v.getTag();
            removeImage(position);
        }
    }
}
