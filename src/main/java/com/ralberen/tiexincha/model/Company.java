/*
 * Maps a contact or company record between server JSON, public fields and an Android Parcel.
 * fromJson and listFromJson build objects from responses. toJson builds the update body, turning
 * the state of each image into delete and add id lists. updateImages brings personImgs in line
 * with the paths a user picked, so it should run before toJson, and createRequest wraps the object
 * in an UpdateConPersonRequest. The Parcel writer and reader must keep the same field order.
 */
package com.ralberen.tiexincha.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.UpdateConPersonRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Company extends BaseModel implements Parcelable {
    public int userId;
    public String personId;
    public int type;
    public String companyName;
    public String duty;
    public String experience;
    public String aim;
    public String address;
    public String phoneNO;
    public String areaId;
    public String content;
    public String weixin;
    public String qq;
    /**
     * Neither parcelled nor read from JSON, so every object, including one restored from a Parcel,
     * starts with true.
     */
    public boolean enabled = true;
    public List<ProductImage> personImgs;
    public String userImgPath;
    public String userName;
    public int distance;


    public Company() {
    }

    /**
     * Unlike the no-argument constructor, this one starts with an empty image list rather than
     * null.
     */
    public Company(int userId) {
        this.userId = userId;
        personImgs = new ArrayList<ProductImage>();
    }


    /**
     * The server key "business_type" fills type. areaId and content are not read here, and
     * userImgPath, distance and userName are read but never sent back by toJson.
     */
    public static Company fromJson(JSONObject company) {
        Company c = new Company();
        c.userId = JsonUtils.getInt(company, "userId");
        c.companyName = JsonUtils.getString(company, "companyName");
        c.weixin = JsonUtils.getString(company, "weixin");
        c.qq = JsonUtils.getString(company, "qq");
        c.duty = JsonUtils.getString(company, "duty");
        c.phoneNO = JsonUtils.getString(company, "phoneNO");
        c.address = JsonUtils.getString(company, "address");
        c.aim = JsonUtils.getString(company, "aim");
        c.experience = JsonUtils.getString(company, "experience");
        c.personId = JsonUtils.getString(company, "personId");
        c.type = JsonUtils.getInt(company, "business_type");
        c.personImgs = ProductImage.listFromJson(JsonUtils.getJSONArray(company, "conPersonImgs"));
        c.userImgPath = JsonUtils.getString(company, "userImgPath");
        c.distance = JsonUtils.getInt(company, "distance");
        c.userName = JsonUtils.getString(company, "userName");
        return c;
    }

    /**
     * Returns null, not an empty list, when the array is null or has no entries. An entry that
     * getJSONObject rejects is skipped, so the result can be shorter than the array.
     */
    public static List<Company> listFromJson(JSONArray array) {
        List<Company> companyList = null;
        if (array != null && array.length() > 0) {
            companyList = new ArrayList<Company>();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject j = array.getJSONObject(i);
                    Company c = Company.fromJson(j);
                    companyList.add(c);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return companyList;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("companyName", companyName);
        json.put("duty", duty);
        json.put("address", address);
        json.put("aim", aim);
        json.put("phoneNO", phoneNO);
        json.put("areaId", areaId);
        json.put("content", content);
        json.put("weixin", weixin);
        json.put("qq", qq);
        json.put("experience", experience);
        json.put("userId", userId);
        json.put("personId", personId);
        json.put("business_type", type);
        // The two id lists are sent only when at least one image exists; with no images both keys
        // are left out.
        if (personImgs != null && personImgs.size() > 0) {
            List<String> delList = new ArrayList<String>();
            List<String> addList = new ArrayList<String>();
            for (ProductImage img : personImgs) {
                // Any image that has a preImageId contributes it to delImgList, whether or not it
                // also has new data.
                if(!TextUtils.isEmpty(img.preImageId)){
                    delList.add(img.preImageId);
                }
                // Only images that have both an imageId and a localPath are added. For example, an
                // image with preImageId "7", imageId "9" and a localPath gives delImgList ["7"]
                // and addImgList ["9"].
                if(!TextUtils.isEmpty(img.imageId) && !TextUtils.isEmpty(img.localPath)){
                    addList.add(img.imageId);
                }
            }
            json.put("delImgList", new JSONArray(delList));
            json.put("addImgList", new JSONArray(addList));
        }
        return json;
    }

    // Keeps images that match the selected paths in order, drops unmatched local
    // images, marks unmatched uploaded images as deleted and appends the new paths.
    public void updateImages(List<String> selectImagesPath){
        List<ProductImage> needDeleteImages=new ArrayList<ProductImage>();
        // Index into selectImagesPath that advances only when the current image matches the path
        // at that index. After the first mismatch, every later image is compared with that same
        // path.
        int position = 0;
        if(personImgs==null){
            personImgs=new ArrayList<ProductImage>();
        }
        for (ProductImage img:personImgs) {
            if(position<selectImagesPath.size()){
                String path=selectImagesPath.get(position);
                // Worked case: images A(fullPath "a") and B(fullPath "b") with selected paths
                // ["a", "c"]. A matches and position becomes 1, B fails against "c", and "c" is
                // then appended as a new image.
                if(path.equals(img.fullPath)){
                    position++;
                    continue;
                }else if(path.equals(img.localPath)){
                    position++;
                    continue;
                }
            }
            // Unmatched images that have a local path are dropped outright. Unmatched images that
            // have an imageId but no preImageId stay in the list and are passed to
            // updateLocalPath("del"). Images that already have a preImageId are left alone.
            if(!TextUtils.isEmpty(img.localPath)){
                needDeleteImages.add(img);
            }else if(!TextUtils.isEmpty(img.imageId) && TextUtils.isEmpty(img.preImageId)){
                img.updateLocalPath("del");
            }
        }
        // Removal waits until the loop has finished, because removing during the for-each loop
        // would throw ConcurrentModificationException.
        personImgs.removeAll(needDeleteImages);

        // Every selected path from the first unmatched position onward becomes a new image that
        // holds only its localPath.
        for (int i = position; i < selectImagesPath.size(); i++) {
            String path=selectImagesPath.get(i);
            ProductImage img=new ProductImage();
            img.localPath=path;
            personImgs.add(img);
        }
    }

    @Override
    public List<ProductImage> getImages() {
        if(personImgs==null){
            personImgs=new ArrayList<ProductImage>();
        }
        return personImgs;
    }

    @Override
    public BaseRequest createRequest() {
        return new UpdateConPersonRequest(this);
    }

    public boolean hasImages() {
        return personImgs!=null && personImgs.size()>0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.personId);
        dest.writeInt(this.type);
        dest.writeString(this.companyName);
        dest.writeString(this.duty);
        dest.writeString(this.experience);
        dest.writeString(this.aim);
        dest.writeString(this.address);
        dest.writeString(this.phoneNO);
        dest.writeString(this.areaId);
        dest.writeString(this.content);
        dest.writeString(this.weixin);
        dest.writeString(this.qq);
        dest.writeTypedList(this.personImgs);
        dest.writeString(this.userImgPath);
        dest.writeString(this.userName);
        dest.writeInt(this.distance);
    }

    protected Company(Parcel in) {
        this.userId = in.readInt();
        this.personId = in.readString();
        this.type = in.readInt();
        this.companyName = in.readString();
        this.duty = in.readString();
        this.experience = in.readString();
        this.aim = in.readString();
        this.address = in.readString();
        this.phoneNO = in.readString();
        this.areaId = in.readString();
        this.content = in.readString();
        this.weixin = in.readString();
        this.qq = in.readString();
        // Reads the list written by writeTypedList; a null list written there comes back as null.
        this.personImgs = in.createTypedArrayList(ProductImage.CREATOR);
        this.userImgPath = in.readString();
        this.userName = in.readString();
        this.distance = in.readInt();
    }

    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel source) {
            return new Company(source);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
