package com.ralberen.tiexincha.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.request.PublicProductRequest;
import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.UpdateProductRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models a product listing. It is parsed from server JSON as a single object, a top-level "datas"
 * array or a paged "page"."datas" array. It is written to one of two request bodies: toJson for
 * publishing and toEditJson for editing. createRequest picks the publish or update request from
 * isUpdate, which setUpdate changes. The Parcel writer and reader must keep the same field order.
 */
public class Product extends BaseModel implements Parcelable {
    public String productId;
    public String shopId;
    public String productTypeName;
    public String remark;
    public String unit;
    public String productName;
    public Double salePrice;
    public String mainImgPath;
    public String mainImgId;
    public boolean isCollect;
    public List<ProductImage> productImgs;
    public double latitude;
    public int distance;
    public int userId;
    public double longitude;
    /**
     * NaN means no discount, because hasDiscount tests greater than zero and NaN compares false.
     * fromJson overwrites this with whatever getDouble returns.
     */
    public Double discountPrice = Double.NaN;
    public int productTypeId;
    public int productCount;
    public boolean isHot;
    public boolean isNew;
    public boolean isSellerAuth;
    public List<CustomTag> tagServices;

    // 0 when the seller has an available SERVICE_PACK fee, otherwise 1
    private int servicePackState;
    /**
     * Decides which request createRequest builds. It is not parcelled, so a restored Product
     * always has false.
     */
    public boolean isUpdate=false;

    public Product() {
    }


    /**
     * Returns null for null input. latitude, longitude, isHot, isNew and productTypeId are not
     * read and keep their defaults.
     */
    public static Product fromJson(JSONObject data) {
        Product p = null;
        if (data != null) {
            p = new Product();
            p.productName = JsonUtils.getString(data, "productName");
            p.shopId = JsonUtils.getString(data, "shopId");
            p.productId = JsonUtils.getString(data, "productId");
            p.unit = JsonUtils.getString(data, "unit");
            p.salePrice = JsonUtils.getDouble(data, "saleprice");
            p.discountPrice = JsonUtils.getDouble(data, "discountPrice");
            p.remark = JsonUtils.getString(data, "remark");
            p.userId = JsonUtils.getInt(data, "userId");
            p.mainImgPath = JsonUtils.getString(data, "mainImgPath");
            // When "mainImgPath" is empty, the value under "fullPath" is used instead.
            if (TextUtils.isEmpty(p.mainImgPath)) {
                p.mainImgPath = JsonUtils.getString(data, "fullPath");
            }
            p.mainImgId = JsonUtils.getString(data,
                    "mainImgId");
            p.productTypeName = JsonUtils.getString(data, "productTypeName");
            p.distance = JsonUtils.getInt(data, "distance");
            p.productImgs = ProductImage
                    .listFromJson(JsonUtils.getJSONArray(
                            data, "productImgs"));
            p.productCount = JsonUtils.getInt(data, "productCount");
            p.isCollect=(JsonUtils.getInt(data, "isCollect")!=0);

            JSONObject jsonObject = JsonUtils.getJSONObject(data, "seller");
            // A nested "seller" object, when present, supplies isSellerAuth; otherwise the
            // top-level key is used.
            if (jsonObject != null) {
                p.isSellerAuth = JsonUtils.getInt(jsonObject, "isSellerAuth")!=0;
            } else {
                p.isSellerAuth = JsonUtils.getInt(data, "isSellerAuth")!=0;
            }

            // Starts at 1 and drops to 0 if any fee entry is "SERVICE_PACK" with a non-zero
            // isAvaliable. For example, the entries [{SERVICE_PACK, 0}, {SERVICE_PACK, 1}] give 0.
            // An entry that throws is skipped.
            p.servicePackState = 1;
            JSONArray jsonArray = JsonUtils.getJSONArray(data, "sellerFees");
            if (jsonArray != null && jsonArray.length() > 0) {
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject j = jsonArray.getJSONObject(i);
                        String feesCode = JsonUtils.getString(j, "feesCode");
                        boolean is = JsonUtils.getInt(j, "isAvaliable")!=0;
                        if ("SERVICE_PACK".equals(feesCode) && is) {
                            p.servicePackState = 0;
                        }
                    } catch (Exception je) {
                        je.printStackTrace();
                    }
                }
            }
            p.tagServices = CustomTag.parseCustomTagList(JsonUtils.getJSONArray(data, "tagServices"));

        }
        return p;
    }

    /**
     * Returns null for a null or empty array. Entries that getJSONObject rejects are skipped, so
     * the list can be shorter than the array.
     */
    public static List<Product> listFromJson(JSONArray array) {
        List<Product> plist = null;
        if (array != null && array.length() > 0) {
            plist = new ArrayList<Product>();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject j = array.getJSONObject(i);
                    Product p = Product.fromJson(j);
                    plist.add(p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return plist;
    }

    public static List<Product> parseDatas(JSONObject json) {
        JSONArray array = JsonUtils.getJSONArray(json, "datas");
        return listFromJson(array);
    }

    public static List<Product> parsePageDatas(JSONObject json) {
        // Reads the array under "page", then "datas".
        JSONArray array = JsonUtils.getJSONArray(JsonUtils.getJSONObject(json, "page"), "datas");
        return listFromJson(array);
    }

    public String formatPrice(Context context) {
        // Appends the rmb_unit string resource after AppUtils formats salePrice.
        return AppUtils.formatPrice(salePrice) + context.getString(R.string.rmb_unit);
    }


    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("shopId", shopId);
        json.put("productName", productName);
        json.put("productTypeId", productTypeId);
        json.put("saleprice", salePrice);
        json.put("unit", unit);
        json.put("remark", remark);

        if (productImgs != null && productImgs.size() > 0) {
            // The size minus one is only an initial capacity; the list still grows if no image is
            // typed "mainimage".
            List<String> imgIds = new ArrayList<String>(productImgs.size()-1);
            for (ProductImage img : productImgs) {
                // Images typed "mainimage" set mainImgId, and if there are several, the last one
                // wins because put overwrites. All other images go into imageIds. For example,
                // main id 5 with others 6 and 7 gives mainImgId 5 and imageIds [6, 7].
                if ("mainimage".equals(img.type)) {
                    json.put("mainImgId", img.imageId);
                } else {
                    imgIds.add(img.imageId);
                }
            }
            json.put("imageIds", new JSONArray(imgIds));
        }
        return json;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    @Override
    public List<ProductImage> getImages() {
        return productImgs;
    }

    @Override
    public BaseRequest createRequest() {
        if(isUpdate){
            return new UpdateProductRequest(this);
        }
        return new PublicProductRequest(this);
    }

    /**
     * Unlike toJson, this sends productId and leaves out userId and productTypeId. Non-main images
     * are split into delImgList (every preImageId) and addImgList (imageIds that also have a
     * localPath), the same rule Company.toJson applies.
     */
    public JSONObject toEditJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", productId);
        json.put("shopId", shopId);
        json.put("productName", productName);
        json.put("saleprice", salePrice);
        json.put("unit", unit);
        json.put("remark", remark);

        if (productImgs != null && productImgs.size() > 0) {
            List<String> delList = new ArrayList<String>();
            List<String> addList = new ArrayList<String>();
            for (ProductImage img : productImgs) {
                if ("mainimage".equals(img.type)) {
                    json.put("mainImgId", img.imageId);
                } else {
                    if(!TextUtils.isEmpty(img.preImageId)){
                        delList.add(img.preImageId);
                    }
                    if(!TextUtils.isEmpty(img.imageId) && !TextUtils.isEmpty(img.localPath)){
                        addList.add(img.imageId);
                    }
                }
            }
            json.put("delImgList", new JSONArray(delList));
            json.put("addImgList", new JSONArray(addList));
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDiscountPriceText() {
        return AppUtils.formatPrice(discountPrice);
    }

    public int getServicePackState() {
        return servicePackState;
    }

    public boolean hasDiscount() {
        return discountPrice > 0;
    }

    @Override
    public String toString() {
        // Shows the publish JSON, or falls back to Object.toString when building that JSON throws.
        String json = null;
        try {
            JSONObject object = toJson();
            json = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return super.toString();
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.shopId);
        dest.writeString(this.productId);
        dest.writeString(this.productName);
        dest.writeString(this.productTypeName);
        dest.writeString(this.unit);
        // writeDouble unboxes the Double fields here and for discountPrice below.
        dest.writeDouble(this.salePrice);
        dest.writeString(this.remark);
        dest.writeTypedList(this.productImgs);
        dest.writeString(this.mainImgPath);
        dest.writeString(this.mainImgId);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.distance);
        // Booleans are stored as single bytes, 1 or 0, and the reader turns any non-zero byte back
        // into true.
        dest.writeByte(isCollect ? (byte) 1 : (byte) 0);
        dest.writeByte(isHot ? (byte) 1 : (byte) 0);
        dest.writeByte(isNew ? (byte) 1 : (byte) 0);
        dest.writeByte(isSellerAuth ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.discountPrice);
        dest.writeTypedList(this.tagServices);
        dest.writeInt(this.productCount);
        dest.writeInt(this.productTypeId);
        dest.writeInt(this.servicePackState);
    }

    /**
     * Must read fields in the same order writeToParcel writes them. Any change to one side has to
     * be mirrored on the other.
     */
    protected Product(Parcel in) {
        this.userId = in.readInt();
        this.shopId = in.readString();
        this.productId = in.readString();
        this.productName = in.readString();
        this.productTypeName = in.readString();
        this.unit = in.readString();
        this.salePrice = in.readDouble();
        this.remark = in.readString();
        this.productImgs = in.createTypedArrayList(ProductImage.CREATOR);
        this.mainImgPath = in.readString();
        this.mainImgId = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.distance = in.readInt();
        this.isCollect = in.readByte() != 0;
        this.isHot = in.readByte() != 0;
        this.isNew = in.readByte() != 0;
        this.isSellerAuth = in.readByte() != 0;
        this.discountPrice = in.readDouble();
        this.tagServices = in.createTypedArrayList(CustomTag.CREATOR);
        this.productCount = in.readInt();
        this.productTypeId = in.readInt();
        this.servicePackState = in.readInt();
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
