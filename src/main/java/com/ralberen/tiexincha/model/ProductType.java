/*
 * Describes a product category (its id, name, parent category id and icon path), parsed from a
 * server response and carried in Parcels. parseProductTypes reads the "productTypes" array and
 * builds each ProductType inline rather than through a separate single-item parser. The Parcel
 * constructor and writeToParcel share the field order int, string, int, string, and must stay in
 * step.
 */
package com.ralberen.tiexincha.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.util.JsonUtils;

public class ProductType implements Parcelable {

    public int pdTypeId;
    // 商品类型名称
    public String pdTypeName;
    // 父类型id
    public int parentPdTypeId;
    // 图标图片路径
    public String iconPath;

    public ProductType() {
    }

    protected ProductType(Parcel in) {
        pdTypeId = in.readInt();
        pdTypeName = in.readString();
        parentPdTypeId = in.readInt();
        iconPath = in.readString();
    }

    /**
     * Always returns a list, which is empty when the array is null or has no elements. An element
     * that is not a JSON object is logged and skipped, so the other types are still returned.
     */
    public static List<ProductType> parseProductTypes(JSONObject jobj){
        JSONArray jProTypes = JsonUtils.getJSONArray(jobj, "productTypes");
        List<ProductType> productTypes = new ArrayList<>();
        if(jProTypes != null && jProTypes.length() > 0){
            int len = jProTypes.length();
            for(int i = 0;i<len;i++){
                try {
                    JSONObject jtype = jProTypes.getJSONObject(i);
                    ProductType productType = new ProductType();
                    productType.pdTypeId = JsonUtils.getInt(jtype, "pdTypeId");
                    productType.pdTypeName = JsonUtils.getString(jtype, "pdTypeName");
                    productType.parentPdTypeId = JsonUtils.getInt(jtype, "parentPdTypeId");
                    productType.iconPath = JsonUtils.getString(jtype, "iconPath");
                    productTypes.add(productType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return productTypes;
    }

    @Override
    public String toString() {
        // For example, id 3, name Tea, parent 1 and a null icon print as [3/Tea/1/null].
        return "[" + pdTypeId + "/" + pdTypeName + "/" + parentPdTypeId + "/" + iconPath + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pdTypeId);
        dest.writeString(pdTypeName);
        dest.writeInt(parentPdTypeId);
        dest.writeString(iconPath);
    }

    public static final Creator<ProductType> CREATOR = new Creator<ProductType>() {
        @Override
        public ProductType createFromParcel(Parcel in) {
            return new ProductType(in);
        }

        @Override
        public ProductType[] newArray(int size) {
            return new ProductType[size];
        }
    };
}
