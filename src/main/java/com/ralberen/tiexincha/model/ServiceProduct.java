/*
 * Represents one service listing. fromJson and its list and nested helpers read server replies.
 * toJson builds the publish body and toUpdateJson the edit body. Parcelable lets a listing pass
 * between Android components. isUpdate decides whether createRequest sends the listing as a new
 * publish or as an update. It is carried through the Parcel so an edit keeps that mode on another
 * screen.
 */
package com.ralberen.tiexincha.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.PublishServiceRequest;
import com.ralberen.tiexincha.request.UpdateProductItemRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field names differ from several wire keys, such as "saleprice", "phoneNO", "userImgPath",
 * "serviceCollectCount" and "isCollect". These keys are matched exactly in fromJson and the toJson
 * methods.
 */
public class ServiceProduct extends BaseModel implements Parcelable {
    public String productId;
    public String productName;
    public double salePrice;
    public String unit;
    public String remark;
    public String parentServiceName;
    public String serviceName;
    public String serviceId;
    public String userImagePath;
    public String userName;
    public boolean userAuthenticated;
    public int collectCount;
    public int viewCount;
    public int distance;
    public int userId;
    public boolean isCollected;
    public String phoneNo;
    public String address;
    public double locX;
    public double locY;
    public String areaId;
    public List<ProductImage> images;

    /**
     * False for listings built by fromJson. Something must set it to true before createRequest for
     * an edit to go out as an update.
     */
    public boolean isUpdate = false;

    /**
     * Must read fields in exactly the order writeToParcel writes them. Booleans travel as one
     * byte, where any non-zero byte is true.
     */
    protected ServiceProduct(Parcel in) {
        productName = in.readString();
        userImagePath = in.readString();
        userName = in.readString();
        userAuthenticated = in.readByte() != 0;
        salePrice = in.readDouble();
        unit = in.readString();
        remark = in.readString();
        parentServiceName = in.readString();
        serviceName = in.readString();
        images = in.createTypedArrayList(ProductImage.CREATOR);
        collectCount = in.readInt();
        viewCount = in.readInt();
        distance = in.readInt();
        userId = in.readInt();
        serviceId = in.readString();
        productId = in.readString();
        locX = in.readDouble();
        locY = in.readDouble();
        phoneNo = in.readString();
        address = in.readString();
        areaId = in.readString();
        isCollected = in.readByte() != 0;
        isUpdate = in.readByte() != 0;
    }

    public ServiceProduct() {

    }

    public static final Creator<ServiceProduct> CREATOR = new Creator<ServiceProduct>() {
        @Override
        public ServiceProduct createFromParcel(Parcel in) {
            return new ServiceProduct(in);
        }

        @Override
        public ServiceProduct[] newArray(int size) {
            return new ServiceProduct[size];
        }
    };

    public static ServiceProduct fromJson(JSONObject json) {
        ServiceProduct product = null;
        // A null json gives a null product, not an empty one. listFromJsonArray adds that result
        // to its list as it is.
        if (json != null) {
            product = new ServiceProduct();
            product.productId = JsonUtils.getString(json, "productId");
            product.serviceId = JsonUtils.getString(json, "serviceId");
            product.productName = JsonUtils.getString(json, "productName");
            product.userImagePath = JsonUtils.getString(json, "userImgPath");
            product.userName = JsonUtils.getString(json, "userName");
            product.userId = Integer.valueOf(JsonUtils.getString(json, "userId"));

            // Any non-zero auth status counts as authenticated, so status codes such as 10 or 30
            // also count as true here.
            product.userAuthenticated = JsonUtils.getInt(json, "userAuthStatus") != 0;
            product.salePrice = JsonUtils.getDouble(json, "saleprice");
            product.unit = JsonUtils.getString(json, "unit");
            product.remark = JsonUtils.getString(json, "remark");
            product.parentServiceName = JsonUtils.getString(json, "parentServiceName");
            product.serviceName = JsonUtils.getString(json, "serviceName");

            product.collectCount = JsonUtils.getInt(json, "serviceCollectCount");
            product.viewCount = JsonUtils.getInt(json, "viewCount");

            product.distance = JsonUtils.getInt(json, "distance");
            product.phoneNo = JsonUtils.getString(json, "phoneNO");
            product.address = JsonUtils.getString(json, "address");
            product.areaId = JsonUtils.getString(json, "areaId");

            product.isCollected = JsonUtils.getInt(json, "isCollect") != 0;

            product.images = ProductImage.listFromJson(JsonUtils.getJSONArray(json, "serviceImgs"));
        }
        return product;
    }


    /**
     * Keeps the array order, and an entry whose getJSONObject throws JSONException is logged and
     * skipped, so the list can be shorter than the array. A null or empty array gives an empty
     * list, never null.
     */
    public static List<ServiceProduct> listFromJsonArray(JSONArray jsonArray) {
        List<ServiceProduct> products = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    products.add(fromJson(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return products;
    }

    public static ServiceProduct fromNestedServiceInfo(JSONObject json) {
        return fromJson(JsonUtils.getJSONObject(json, "serviceInfo"));
    }

    public static List<ServiceProduct> listFromDatas(JSONObject json) {
        return listFromJsonArray(JsonUtils.getJSONArray(json, "datas"));
    }

    /**
     * Reads the "datas" array inside the "page" object.
     */
    public static List<ServiceProduct> listFromPage(JSONObject json) {
        return listFromDatas(JsonUtils.getJSONObject(json, "page"));
    }

    /**
     * Publish body: productId, the display-only fields and the counters are not sent. Every
     * image's imageId goes into "imageIds" in list order.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        jsonObject.put("serviceId", serviceId);
        jsonObject.put("productName", productName);
        jsonObject.put("saleprice", salePrice);
        jsonObject.put("unit", unit);
        jsonObject.put("remark", remark);
        jsonObject.put("phoneNO", phoneNo);
        jsonObject.put("address", address);
        jsonObject.put("areaId", areaId);
        jsonObject.put("locX", locX);
        jsonObject.put("locY", locY);

        if (images != null && images.size() > 0) {
            List<String> imageIds = new ArrayList<>(images.size() - 1);
            for (ProductImage image : images) {
                imageIds.add(image.imageId);
            }

            jsonObject.put("imageIds", new JSONArray(imageIds));
        }
        return jsonObject;
    }

    @Override
    public List<ProductImage> getImages() {
        return images;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(userImagePath);
        dest.writeString(userName);
        dest.writeByte((byte) (userAuthenticated ? 1 : 0));
        dest.writeDouble(salePrice);
        dest.writeString(unit);
        dest.writeString(remark);
        dest.writeString(parentServiceName);
        dest.writeString(serviceName);
        dest.writeTypedList(images);
        dest.writeInt(collectCount);
        dest.writeInt(viewCount);
        dest.writeInt(distance);
        dest.writeInt(userId);
        dest.writeString(serviceId);
        dest.writeString(productId);
        dest.writeDouble(locX);
        dest.writeDouble(locY);
        dest.writeString(phoneNo);
        dest.writeString(address);
        dest.writeString(areaId);
        dest.writeByte((byte) (isCollected ? 1 : 0));
        dest.writeByte((byte) (isUpdate ? 1 : 0));
    }

    @Override
    public BaseRequest createRequest() {
        // Picks the endpoint by the isUpdate flag, and each request receives this object.
        if (isUpdate) {
            return new UpdateProductItemRequest(this);
        } else {
            return new PublishServiceRequest(this);
        }

    }

    /**
     * Edit body: it differs from toJson by sending productId and by listing image changes instead
     * of all ids. Each image with a preImageId is marked for deletion. An image counts as added
     * only when it has both an imageId and a localPath. The lists are omitted entirely when there
     * are no images.
     */
    public JSONObject toUpdateJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("productId", productId);
        jsonObject.put("userId", userId);
        jsonObject.put("serviceId", serviceId);
        jsonObject.put("productName", productName);
        jsonObject.put("saleprice", salePrice);
        jsonObject.put("unit", unit);
        jsonObject.put("remark", remark);
        jsonObject.put("phoneNO", phoneNo);
        jsonObject.put("address", address);
        jsonObject.put("areaId", areaId);
        jsonObject.put("locX", locX);
        jsonObject.put("locY", locY);

        if (images != null && images.size() > 0) {
            List<String> delImgIds = new ArrayList<String>();
            List<String> addImgIds = new ArrayList<String>();
            for (ProductImage image : images) {
                if(!TextUtils.isEmpty(image.preImageId)){
                    delImgIds.add(image.preImageId);
                }
                if(!TextUtils.isEmpty(image.imageId) && !TextUtils.isEmpty(image.localPath)){
                    addImgIds.add(image.imageId);
                }
            }
            jsonObject.put("delImgList", new JSONArray(delImgIds));
            jsonObject.put("addImgList", new JSONArray(addImgIds));
        }
        return jsonObject;
    }


}
