/*
 * Lets the owner edit up to nine profile images and choose which one is the main image, then
 * upload the result. imagePaths and mainIndex hold the state, and refreshImages maps them onto
 * child views of a GridLayout that getItemHolder creates lazily and reuses. Every image and delete
 * view gets an id made of a base plus its slot index, so onClick recovers the slot from the id.
 * Picking more images goes through AppUtils.selectImages and comes back in onActivityResult. The
 * complete button calls submitImages, and onEventReceived closes the screen when the upload
 * reports status 0.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserImagesEntity;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class PersonImageEditActivity extends ToolbarActivity implements View.OnClickListener {
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private GridLayout imageGrid;
    private List<String> imagePaths;
    private int itemSize;
    private int mainIndex = 0;
    private PrepareRequestTask uploadRequest;
    private UserImagesEntity imageListInfo;

    /**
     * Returns the holder for a slot, inflating a square item of itemSize and inserting it at that
     * index if the grid has no child there yet. Callers walk indices upward from 0, so a missing
     * child is always the one right after the existing children.
     */
    private ItemHolder getItemHolder(int index) {
        ItemHolder holder;
        View itemView = imageGrid.getChildAt(index);
        if (null == itemView) {
            itemView = inflater.inflate(R.layout.person_base_image_item, imageGrid, false);
            ViewGroup.LayoutParams mLP = itemView.getLayoutParams();
            mLP.width = itemSize;
            mLP.height = itemSize;
            holder = new ItemHolder(itemView, index);
            itemView.setTag(holder);
            imageGrid.addView(itemView, index, mLP);
        } else {
            holder = (ItemHolder) itemView.getTag();
        }
        return holder;
    }

    /**
     * Only moves the visible main label between two slots; it does not reorder imagePaths or
     * reload any image.
     */
    private void setMainImage(int index) {
        if (mainIndex != index) {
            getItemHolder(mainIndex).mainLabel.setVisibility(View.GONE);
            getItemHolder(index).mainLabel.setVisibility(View.VISIBLE);
            mainIndex = index;
        }
    }

    private void refreshImages() {
        int index = 0;
        for (String imagePath : imagePaths) {
            // A slot is marked main by its position, so mainIndex has to be kept in step with
            // imagePaths whenever the list changes.
            boolean isMain = index == mainIndex;
            ItemHolder holder = getItemHolder(index++);
            holder.itemView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.mainLabel.setVisibility(isMain ? View.VISIBLE : View.GONE);
            // Paths starting with http are loaded as they are; any other path goes through
            // AppUtils.toImageUri first.
            if (imagePath.startsWith("http")) {
                imageLoader.displayImage(imagePath, holder.imageView);
            } else {
                imageLoader.displayImage(AppUtils.toImageUri(imagePath), holder.imageView);
            }
        }
        // With fewer than nine images the next slot becomes the upload placeholder, with no delete
        // button and no main label. Its image id is still the base plus its index, which equals
        // imagePaths.size(), so onClick treats a tap on it as a request to pick more.
        if (index < 9) {
            ItemHolder holder = getItemHolder(index);
            holder.itemView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(R.drawable.pic_upload);
            holder.deleteButton.setVisibility(View.GONE);
            holder.mainLabel.setVisibility(View.GONE);
            index++;
        }
        // Slots left over from a longer earlier list are hidden, not removed, so they can be
        // reused. E.g. 3 paths with 6 children: slots 0 to 2 show images, slot 3 is the
        // placeholder, and slots 4 and 5 are hidden.
        int count = imageGrid.getChildCount();
        if (count > index) {
            while (index < count) {
                imageGrid.getChildAt(index++).setVisibility(View.GONE);
            }
        }
    }

    private void submitImages() {
        showProgress(0);
        // The entity receives the current paths and main index just before upload, and the
        // returned task is kept so onDismiss can cancel it.
        imageListInfo.updateImages(imagePaths, mainIndex);
        uploadRequest = ApiClient.getInstance(this).uploadAndSendWithCallback(imageListInfo, eventListener);

    }

    @Override
    protected void onEventReceived(ServerResult result) {
        super.onEventReceived(result);
        if ("updateConPersonBaseImagesInfo".equals(result.code)) {
            dismissProgress();
            // The server message is shown either way, but the screen closes only on status 0, so
            // the user can try again otherwise.
            AppUtils.showToast(this, result.message);
            if (result.status == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 16 && resultCode == RESULT_OK) {
            // The main image is tracked by its path across the new selection; e.g. main b at index
            // 1 and a new list [a, c, b] gives index 2. If b is gone, indexOf returns -1 and max
            // turns it into 0. The size guard covers an empty list, where index 0 would be out of
            // range.
            String mainPath = mainIndex < imagePaths.size() ? imagePaths.get(mainIndex) : null;
            imagePaths = data.getStringArrayListExtra("select_result");
            mainIndex = Math.max(0, imagePaths.indexOf(mainPath));
            refreshImages();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.right_text) {
            submitImages();
        } else if (id >= 0x2400) {
            id -= 0x2400;
            imagePaths.remove(id);
            // Deleting before the main image shifts it down one; e.g. paths [a, b, c] with main 2,
            // deleting 0 leaves main 1, still pointing at c. Deleting the main image itself resets
            // it to 0, and deleting after it changes nothing.
            if (id < mainIndex) {
                mainIndex--;
            } else if (id == mainIndex) {
                mainIndex = 0;
            }
            refreshImages();
        } else if (id >= 0x2300) {
            id -= 0x2300;
            // An index at or past the list size can only be the upload placeholder, so the picker
            // opens with request code 16, a limit of nine and the current paths; any other index
            // only changes the main image.
            if (id >= imagePaths.size()) {
                AppUtils.selectImages(this, 16, 9, (ArrayList<String>) imagePaths);
            } else {
                setMainImage(id);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_image_edit);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.person_image_title);
        setRightText(0, R.string.complete);
        setRightClickListener(this);

        Intent mIntent = getIntent();
        List<ProductImage> imageList = mIntent.getParcelableArrayListExtra("user_image");
        // Defaults to 0 and counts positions in the incoming list.
        mainIndex = mIntent.getIntExtra("main_image", 0);
        if (imageList != null && imageList.size() > 0) {
            imagePaths = ProductImage.extractFullPaths(imageList);
        } else {
            imagePaths = new ArrayList<>();
        }
        UserInfo session = UserInfo.getCurrent(this);
        // The entity starts from the original ProductImage list, which may be null, and gets the
        // edited paths later in submitImages.
        imageListInfo = new UserImagesEntity(session.userId, imageList);
        imageGrid = (GridLayout) findViewById(R.id.image_grid);
        inflater = LayoutInflater.from(this);
        imageLoader = ImageLoader.getInstance();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Three equal columns fill the screen width minus two gaps of 1.5 dp, rounded. E.g. width
        // 1080 px at density 3: padding = (int)(4.5 + 0.5) = 5, and itemSize = (1080 - 10) / 3 =
        // 356.
        int padding = (int) (1.5 * dm.density + 0.5);
        itemSize = (dm.widthPixels - padding * 2) / 3;
        initEventListener();
        // refreshImages runs first so that the slots setMainImage touches already exist.
        refreshImages();
        setMainImage(mainIndex);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (uploadRequest != null) {
            uploadRequest.cancelTaskAndRequest();
        }
    }

    class ItemHolder {
        View itemView;
        SquareImageView imageView;
        ImageView deleteButton;
        TextView mainLabel;

        ItemHolder(View view, int index) {
            if (view != null) {
                itemView = view;
                imageView = (SquareImageView) view.findViewById(R.id.image);
                // The image id is the base 0x2300 plus the slot index and the delete id is 0x2400
                // plus the index. A slot keeps the index it was created with, which stays equal to
                // its position because slots are only ever appended.
                imageView.setId(0x2300 + index);
                imageView.setOnClickListener(PersonImageEditActivity.this);
                deleteButton = (ImageView) view.findViewById(R.id.delete);
                deleteButton.setOnClickListener(PersonImageEditActivity.this);
                deleteButton.setId(0x2400 + index);
                mainLabel = (TextView) view.findViewById(R.id.main_image);
            }
        }
    }
}
