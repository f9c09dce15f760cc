/*
 * One product or auth image. It is either known to the server (imageId, fullPath) or picked
 * locally (localPath). Three parsers read different key spellings: fromJson uses "FULLPATH",
 * "IMAGEID" and "imageTittle", while listFromJsonWithTitle and AuthImageParser.parseImages use
 * camelCase keys. updateLocalPath marks a server image as replaced, leaving its old id in
 * preImageId. As a Parcelable it travels between components, and writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.ralberen.tiexincha.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralberen.tiexincha.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductImage implements Parcelable {
    public String imageId;// 图片id
    public String fullPath;// 图片路径
    public String localPath;
    public String imageTitle;
    public String requestKey;
    /**
     * Id of the server image this one replaces; AuthImageParser.toJson adds it to the delete list.
     */
    public String preImageId;
    public int authStatus;
    public String type;// "mainimage" / "main_image" marks the main image
    public String extra;// upload parameter

    public ProductImage() { }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected ProductImage(Parcel in) {
        requestKey = in.readString();
        imageId = in.readString();
        fullPath = in.readString();
        localPath = in.readString();
        imageTitle = in.readString();
        authStatus = in.readInt();
        preImageId = in.readString();
        type = in.readString();
        extra = in.readString();
    }

    public static final Creator<ProductImage> CREATOR = new Creator<ProductImage>() {
        @Override
        public ProductImage createFromParcel(Parcel in) {
            return new ProductImage(in);
        }

        @Override
        public ProductImage[] newArray(int size) {
            return new ProductImage[size];
        }
    };

    /**
     * Moves imageId into preImageId and clears imageId and requestKey. For example, id "42"
     * becomes preImageId "42" with imageId "". The value "del" does everything except overwrite
     * localPath. A null argument throws NullPointerException at equals.
     */
    public void updateLocalPath(final String localPath) {
        preImageId = this.imageId;
        imageId = "";
        requestKey = "";
        if (!localPath.equals("del"))
            this.localPath = localPath;
    }

    public ProductImage(final String localPath) {
        this.localPath = localPath;
    }

    /**
     * A null input gives null instead of an empty image.
     */
    public static ProductImage fromJson(JSONObject json) {
        final ProductImage value;
        if (json != null) {
            value = new ProductImage();
            value.fullPath = JsonUtils.getString(json, "FULLPATH");
            value.imageId = JsonUtils.getString(json, "IMAGEID");
            value.imageTitle = JsonUtils.getString(json, "imageTittle");
            value.authStatus = JsonUtils.getInt(json, "authStatus");
        } else
            value = null;
        return value;
    }

    /**
     * Returns null for a null or empty list. Otherwise it keeps input order, including null paths.
     */
    public static List<String> extractFullPaths(final List<ProductImage> list) {
        List<String> paths = null;
        if (list != null && list.size() > 0) {
            final int size = list.size();
            paths = new ArrayList<>(size);
            for (ProductImage i : list) {
                paths.add(i.fullPath);
            }
        }
        return paths;
    }

    /**
     * Null or empty input gives null. Elements that are not objects are logged and skipped.
     */
    public static List<ProductImage> listFromJson(JSONArray json) {
        List<ProductImage> value = null;
        if (json != null && json.length() > 0) {
            final int len = json.length();
            value = new ArrayList<>(len);
            for (int i = 0; i < len; ++i) {
                try {
                    value.add(fromJson(json.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Reads camelCase keys, unlike fromJson. A JSONException from any of the four lookups skips
     * the whole element.
     */
    public static List<ProductImage> listFromJsonWithTitle(JSONArray json) {
        List<ProductImage> value = null;
        if (json != null && json.length() > 0) {
            final int len = json.length();
            value = new ArrayList<>(len);
            for (int i = 0; i < len; ++i) {
                try {
                    final ProductImage image = new ProductImage();
                    image.fullPath = JsonUtils.getString(json.getJSONObject(i), "fullPath");
                    image.imageId = JsonUtils.getString(json.getJSONObject(i), "imageId");
                    image.imageTitle = JsonUtils.getString(json.getJSONObject(i), "imageTitle");
                    image.authStatus = JsonUtils.getInt(json.getJSONObject(i), "authStatus");
                    value.add(image);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Labels fullPath as httpPath and leaves out authStatus, type and extra.
     */
    @Override
    public String toString() {
        return "[ "
                + "requestKey:" + requestKey
                + ", imageId:" + imageId
                + ", httpPath:" + fullPath
                + ", localPath:" + localPath
                + ", preImageId:" + preImageId
                + ", imageTittle:" + imageTitle + " ]";
    }

    /**
     * Field order here defines the parcel layout read by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestKey);
        dest.writeString(imageId);
        dest.writeString(fullPath);
        dest.writeString(localPath);
        dest.writeString(imageTitle);
        dest.writeInt(authStatus);
        dest.writeString(preImageId);
        dest.writeString(type);
        dest.writeString(extra);
    }
}
