/*
 * Models one authentication image category for a shop, holding its reference name, shop id, status
 * and images, and converts it to and from JSON. parseImages builds the image list from a
 * response's "datas" array. updateFirstImage swaps in a locally picked file and keeps the replaced
 * server id in preImageId. toJson then reports image ids as additions or deletions, depending on
 * action. createRequest passes this object to SaveAuthImgRequest.
 */
package com.ralberen.tiexincha.model;

import android.text.TextUtils;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.SaveAuthImgRequest;
import com.ralberen.tiexincha.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品认证请求，为获取图片实体类
 */
public class AuthImageParser extends BaseModel {
    /**
     * Numeric auth status; getStatusText maps 0 to 3 to strings and anything else to unKnow.
     */
    private int status;
    private String shopId;
    private String imageRefName;//  图片类型
    private String imagePath;//  图片源路径
    /**
     * Null until addImage, setImages or updateFirstImage assigns it; hasImages handles the null
     * case.
     */
    private List<ProductImage> images;//  认证图片集合
    private String summary;
    /**
     * Only the value "del" matters: toJson then lists image ids for deletion instead of addition.
     */
    private String action;


    /**
     * Returns null, not an empty list, when "datas" is missing or empty. An element that
     * getJSONObject rejects is logged and skipped, so the list can be shorter than the array.
     */
    public static List<ProductImage> parseImages(JSONObject json) {
        JSONArray images = JsonUtils.getJSONArray(json, "datas");
        List<ProductImage> list = null;
        if (images != null && images.length() > 0) {
            list = new ArrayList<>(images.length());
            for (int i = 0; i < images.length(); i++) {
                try {
                    final ProductImage image = new ProductImage();
                    final JSONObject itemJson = images.getJSONObject(i);
                    image.imageTitle = JsonUtils.getString(itemJson, "imageTitle");
                    image.fullPath = JsonUtils.getString(itemJson, "fullPath");
                    image.imageId = JsonUtils.getString(itemJson, "imageId");
                    image.authStatus = JsonUtils.getInt(itemJson, "authStatus");
                    list.add(image);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    public String getImagePath() {
        return imagePath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Creates the list lazily, so the first call on a fresh object works without setImages.
     */
    public void addImage(ProductImage image) {
        if (this.images == null)
            this.images = new ArrayList<>();
        images.add(image);
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImages(List<ProductImage> images) {
        this.images = images;
    }

    @Override
    public List<ProductImage> getImages() {
        return images;
    }

    public void setImageRefName(String imageRefName) {
        this.imageRefName = imageRefName;
    }

    @Override
    public BaseRequest createRequest() {
        return new SaveAuthImgRequest(this);
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getImageRefName() {
        return imageRefName;
    }

    /**
     * With no images, starts a new list holding one local-only image. Otherwise it reuses the
     * first image and calls updateLocalPath, which moves its imageId to preImageId so toJson can
     * request deletion of the old server image.
     */
    public void updateFirstImage(String newImagePath) {
        if (images == null || images.isEmpty()) {
            this.images = new ArrayList<>();
            this.images.add(new ProductImage(newImagePath));
        } else {
            final ProductImage prev = images.get(0);
            prev.updateLocalPath(newImagePath);
        }
    }

    /**
     * Returns a string resource id, not text; for example, status 2 gives status_auth_failed, and
     * 4 or -1 gives unKnow.
     */
    public int getStatusText() {
        return status == 0 ?
                R.string.status_authing :
                (status == 1 ? R.string.status_authed :
                        (status == 2 ? R.string.status_auth_failed :
                                (status == 3 ? R.string.status_no_auth : R.string.unKnow)));
    }

    public String getTitle() {
        return imageRefName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isDeletable() {
        return hasImages();
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean hasImages() {
        return images != null && images.size() > 0;
    }

    /**
     * The two id arrays are written only when images exist. For example, ids "a" and "b" with
     * action "del" give delAuthImgIds [a, b] and an empty addAuthImgIds. With any other action
     * they give addAuthImgIds [a, b].
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("imageRefName", imageRefName);
        json.put("shopId", shopId);
        if (hasImages()) {
            final List<String> adds = new ArrayList<>(images.size());
            final List<String> dels = new ArrayList<>();
            for (ProductImage i : images) {
                ("del".equals(action) ? dels : adds).add(i.imageId);
                // Each non-empty preImageId is also queued for deletion, whatever the action.
                if (!TextUtils.isEmpty(i.preImageId))
                    dels.add(i.preImageId);
            }
            json.put("addAuthImgIds", new JSONArray(adds));
            json.put("delAuthImgIds", new JSONArray(dels));
        }
        return json;
    }
}
