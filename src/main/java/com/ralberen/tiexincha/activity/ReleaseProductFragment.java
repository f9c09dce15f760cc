/*
 * A form for entering or editing a product's name, price, unit, description and pictures. fillForm
 * loads an existing product into the fields, marks it as an update, puts its main image first and
 * copies the image paths into picPaths, the list handed to the image grid. saveForm checks the
 * fields in order and stops at the first failure with a toast, writing each value that passes into
 * the product. It then matches productImgs against the picked paths in order, and both methods
 * need onViewCreated to have bound the views first.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.view.ImageGridLayout;

import java.util.ArrayList;
import java.util.List;

public class ReleaseProductFragment extends Fragment {


    private EditText priceInput, nameInput, remarkInput, unitInput;
    private ImageGridLayout picGrid;

    /**
     * The list handed to picGrid in both init calls; saveForm reads it as the picked order, and
     * its first entry becomes the main image.
     */
    private ArrayList<String> picPaths = new ArrayList<>(10);


    /**
     * Changes the product it is given: it sets the update flag and inserts a main-image entry at
     * index 0 of productImgs.
     */
    public void fillForm(Product product) {
        nameInput.setText(product.productName);
        priceInput.setText(product.salePrice + "");
        unitInput.setText(product.unit);
        remarkInput.setText(product.remark);

        product.setUpdate(true);

        if (!TextUtils.isEmpty(product.mainImgPath)) {
            if (product.productImgs == null) {
                product.productImgs = new ArrayList<>();
            }
            ProductImage mainImage = new ProductImage();
            mainImage.type = "mainimage";
            mainImage.fullPath = product.mainImgPath;
            mainImage.imageId = product.mainImgId;
            // Inserted at index 0 so that its path comes first in picPaths, where saveForm's
            // main-image rule looks for it.
            product.productImgs.add(0, mainImage);
        }

        if (product.productImgs != null && product.productImgs.size() > 0) {
            for (ProductImage productImage : product.productImgs) {
                // Images without a full path are left out of picPaths.
                if (!TextUtils.isEmpty(productImage.fullPath)) {
                    picPaths.add(productImage.fullPath);
                }
            }
        }
        picGrid.init(null, this, 5, 10, picPaths);
    }

    /**
     * Returns false at the first failed check after showing a toast; values checked before that
     * point may already have been written into the product.
     */
    public boolean saveForm(Product product) {
        boolean success = false;
        String nameContent = nameInput.getEditableText().toString();
        if (TextUtils.isEmpty(nameContent)) {
            AppUtils.showToast(getActivity(), R.string.hint_no_product_name);
            return success;
        } else {
            product.productName = nameContent;
        }

        String remarkContent = remarkInput.getEditableText().toString();
        if (TextUtils.isEmpty(remarkContent)) {
            AppUtils.showToast(getActivity(), R.string.hint_no_product_remark);
            return success;
        }
        // Example: a 14-character description is rejected, and one of 15 characters passes.
        if (remarkContent.length() < 15) {
            AppUtils.showToast(getActivity(), R.string.hint_no_product_remark_more);
            return success;
        } else {
            product.remark = remarkContent;
        }

        // Fewer than three picked paths are rejected.
        if (picPaths.size() < 3) {
            AppUtils.showToast(getActivity(), R.string.hint_add_at_least_two_pictures);
            return success;
        }
        String priceContent = priceInput.getEditableText().toString();
        if (TextUtils.isEmpty(priceContent)) {
            AppUtils.showToast(getActivity(), R.string.hint_no_product_price);
            return success;
        } else if (!AppUtils.isValidPrice(priceContent)) {
            AppUtils.showToast(getActivity(), R.string.hint_price_illegal);
            return success;
        } else {
            // Parsed only after isValidPrice has accepted the text.
            product.salePrice = Double.valueOf(priceContent);
        }


        String unitContent = unitInput.getEditableText().toString();
        if (TextUtils.isEmpty(unitContent)) {
            AppUtils.showToast(getActivity(), R.string.hint_no_price_unit);
            return success;
        } else {
            product.unit = unitContent;
        }

        // images matching the picked paths in order are kept; the rest are dropped or marked for deletion
        List<ProductImage> needRemoveImages = new ArrayList<>();
        if (product.productImgs == null) {
            product.productImgs = new ArrayList<>();
        }
        // i is the index of the next picked path expected. An image whose full or local path
        // equals it is kept and i moves on; any other image is removed when the product is not an
        // update. When it is an update, a local-only image is removed, a server image with an
        // imageId and no preImageId is kept and marked "del", and any other image stays as it is.
        int i = 0;
        for (ProductImage img : product.productImgs) {
            if (i < picPaths.size()) {
                String path = picPaths.get(i);
                if (path.equals(img.fullPath) || path.equals(img.localPath)) {
                    i++;
                    continue;
                }
            }
            if (product.isUpdate) {
                if (!TextUtils.isEmpty(img.localPath)) {
                    needRemoveImages.add(img);
                } else {
                    if (!TextUtils.isEmpty(img.imageId) && TextUtils.isEmpty(img.preImageId)) {
                        img.updateLocalPath("del");
                    }
                }
            } else {
                needRemoveImages.add(img);
            }
        }

        // Removed after the loop, since removing inside a for-each over the same list would throw
        // ConcurrentModificationException.
        product.productImgs.removeAll(needRemoveImages);


        // Paths left unmatched become new images with only a local path. Example: images [A, B, C]
        // and paths [A, C, D] keep A and C, handle B as above, and add D.
        while (i < picPaths.size()) {
            String path = picPaths.get(i);
            ProductImage image = new ProductImage();
            image.localPath = path;
            product.productImgs.add(image);
            i++;
        }

        // The first image without a preImageId whose path equals the first picked path becomes the
        // main image; the check for three paths above ensures there is a first path.
        for (ProductImage img : product.productImgs) {
            if (TextUtils.isEmpty(img.preImageId)) {
                if (picPaths.get(0).equals(img.fullPath)) {
                    img.type = "mainimage";
                    break;
                } else if (picPaths.get(0).equals(img.localPath)) {
                    img.type = "mainimage";
                    break;
                }
            }
        }

        success = true;

        return success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 32 is passed on to the picture grid.
        if (requestCode == 32) {
            picGrid.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_release_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = (EditText) view.findViewById(R.id.product_name_input);
        priceInput = (EditText) view.findViewById(R.id.product_price_input);
        remarkInput = (EditText) view.findViewById(R.id.product_introduce);
        unitInput = (EditText) view.findViewById(R.id.unit);
        picGrid = (ImageGridLayout) view.findViewById(R.id.service_pics_list);
        // Starts the grid with picPaths as it is then, and enables choosing a main image.
        picGrid.init(null, this, 5, 10, picPaths);
        picGrid.enableMainImage();

    }


}
