/*
 * Holds a user's image set, with one image that can be marked "main_image", and turns edits into a
 * server update. updateImages takes the ordered URLs chosen in the UI and reconciles them with the
 * current ProductImage list. It drops local-only images that were removed, marks removed server
 * images, and appends new local paths. toJson then sends the main image id and the delete and add
 * lists, using the same rules as ServiceProduct.toUpdateJson.
 */
package com.ralberen.tiexincha.model;

import android.text.TextUtils;

import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.UpdateConPersonBaseImagesInfoRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserImagesEntity extends BaseModel{
    private int userId;
    private List<ProductImage> images;

    /**
     * A null list is replaced with an empty one, so later loops need no null check on images.
     */
    public UserImagesEntity(int userId, List<ProductImage> images) {
        this.userId = userId;
        if (images != null) {
            this.images = images;
        }else {
            this.images = new ArrayList<>();
        }
    }


    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        if (images != null && images.size() > 0) {
            List<String> delImgIds = new ArrayList<String>();
            List<String> addImgIds = new ArrayList<String>();
            for (ProductImage image : images) {
                // The main image goes out as the top-level "imageId" and is left out of both
                // change lists. If several images carry the type, the last one in the list wins.
                if("main_image".equals(image.type)){
                    jsonObject.put("imageId", image.imageId);
                }else{
                    if(!TextUtils.isEmpty(image.preImageId)){
                        delImgIds.add(image.preImageId);
                    }
                    if(!TextUtils.isEmpty(image.imageId) && !TextUtils.isEmpty(image.localPath)){
                        addImgIds.add(image.imageId);
                    }
                }
            }
            jsonObject.put("delImgList", new JSONArray(delImgIds));
            jsonObject.put("addImgList", new JSONArray(addImgIds));
        }
        return jsonObject;
    }


    /**
     * Walks the current images in order, advancing position only on a match by fullPath or
     * localPath, so a match must keep the same relative order. For example, with images [A,B,C],
     * URLs [A,C,D] and defaultPos 2: A matches and position becomes 1. B does not match and is
     * removed or marked. C matches and position becomes 2. D is then appended as main_image.
     */
    public void updateImages(List<String> indexImages, int defaultPos) {
        List<ProductImage> deletedImages = new ArrayList<>();
        if (images == null) {
            images = new ArrayList<>();
        }
        int position = 0;

        for (ProductImage image : images) {

            if (position < indexImages.size()) {
                String imgUrl = indexImages.get(position);
                if(imgUrl.equals(image.fullPath) || imgUrl.equals(image.localPath)){
                    if (position == defaultPos) {
                        image.type = "main_image";
                    } else {
                        image.type = "";
                    }
                    position++;
                } else {
                    // An unmatched image that was only picked locally is removed from the list. A
                    // server image whose imageId is set and whose preImageId is empty goes through
                    // updateLocalPath("del") instead.
                    if (!TextUtils.isEmpty(image.localPath)) {
                        deletedImages.add(image);
                    }else{
                        if(!TextUtils.isEmpty(image.imageId) && TextUtils.isEmpty(image.preImageId)) {
                            image.updateLocalPath("del");
                        }
                    }
                }
                
            } else {
                if (!TextUtils.isEmpty(image.localPath)) {
                    deletedImages.add(image);
                }else{
                    if(!TextUtils.isEmpty(image.imageId) && TextUtils.isEmpty(image.preImageId)) {
                        image.updateLocalPath("del");
                    }
                }
            }
        }
        // Removal happens after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        images.removeAll(deletedImages);

        // URLs from position onward had no match and become new ProductImages holding only a
        // localPath. They get their main_image type from the same defaultPos check.
        for (int i = position; i < indexImages.size(); i++) {
            String imgUrl = indexImages.get(i);
            
            
            ProductImage img = new ProductImage();
            img.localPath = imgUrl;

            if (i == defaultPos) {
                img.type = "main_image";
            } else {
                img.type = "";
            }

            images.add(img);
        }
    }

    @Override
    public List<ProductImage> getImages(){
        return images;
    }

    @Override
    public BaseRequest createRequest() {
        return new UpdateConPersonBaseImagesInfoRequest(this);
    }
}
