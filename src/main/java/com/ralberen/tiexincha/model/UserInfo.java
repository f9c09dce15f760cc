/*
 * User model built from server JSON, both for the logged-in user and for list items. fromJson maps
 * server keys to fields, and save writes most fields back under the same keys as one JSON string
 * that getCurrent reads with fromJson, so the two must agree on keys and encodings. clear drops
 * the stored user, and toUpdateJson and createRequest feed the profile update request.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.TextUtils;

import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.UpdateUserInfoRequest;
import com.ralberen.tiexincha.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the logged-in user (kept in the "user" preferences as its JSON form) and user list items
public class UserInfo extends BaseModel {
    private static final String PREFS = "user";

    public int userId;
    public String userName;
    public String phone;
    public ProductImage avatar;
    public String sex, qq, weixin;
    public String remark;
    public int distance, cityId, level;
    public String salesManId;
    public String agentId;
    public int agentState;
    public boolean isVip;
    public long vipEndTime;
    public boolean authenticated;
    public String shopId, shopName, sellerId;
    public String userSig;
    // chat relation
    public String status, msg, isOriginator, isMyUserChat;

    public static UserInfo getCurrent(Context context) {
        // Null when no user has been saved or after clear, and also on a parse error;
        // AppUtils.isLoggedIn reads that null as logged out.
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("json", null);
        try {
            return json == null ? null : fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static UserInfo fromJson(JSONObject json) {
        UserInfo user = new UserInfo();
        user.userId = JsonUtils.getInt(json, "userId");
        user.userName = JsonUtils.getString(json, "userName");
        user.phone = JsonUtils.getString(json, "phoneNO");
        user.sex = JsonUtils.getString(json, "sex");
        String imagePath = JsonUtils.getString(json, "imageFullPath");
        String imageId = JsonUtils.getString(json, "imageId");
        // The avatar exists only when the server sent a path or an id; setHeadIcon creates it
        // before imageId is set on it.
        if (imagePath != null || imageId != null) {
            user.setHeadIcon(imagePath);
            user.avatar.imageId = imageId;
        }
        user.userSig = JsonUtils.getString(json, "userSig");
        user.salesManId = JsonUtils.getString(json, "salesManId");
        user.sellerId = JsonUtils.getString(json, "sellerId");
        user.shopId = JsonUtils.getString(json, "shopId");
        user.shopName = JsonUtils.getString(json, "shopName");
        user.agentId = JsonUtils.getString(json, "agentId");
        user.agentState = JsonUtils.getInt(json, "agentStatus");
        // Status 20 means authenticated; save writes it back as 20 or 0.
        user.authenticated = JsonUtils.getInt(json, "userAuthStatus") == 20;
        // Either a nonzero number or the string "true" marks a VIP; save writes 1 or 0.
        user.isVip = JsonUtils.getInt(json, "isVip") != 0 || "true".equals(JsonUtils.getString(json, "isVip"));
        // Seconds in JSON, milliseconds in the field: 86400 becomes 86400000, and save divides by
        // 1000 again.
        user.vipEndTime = JsonUtils.getLong(json, "vipEndDateStamp") * 1000L;
        user.qq = JsonUtils.getString(json, "qq");
        user.weixin = JsonUtils.getString(json, "weixin");
        user.remark = JsonUtils.getString(json, "remark");
        user.level = JsonUtils.getInt(json, "level");
        user.cityId = JsonUtils.getInt(json, "cityId");
        user.distance = JsonUtils.getInt(json, "distance");
        // distance and the two friend fields are read here but not written by save, so they do not
        // survive a save and getCurrent round trip.
        user.isMyUserChat = JsonUtils.getString(json, "friendFlag");
        user.status = JsonUtils.getString(json, "friendStatus");
        return user;
    }

    public static List<UserInfo> parseList(JSONArray array) {
        List<UserInfo> users = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            users.add(fromJson(array.optJSONObject(i)));
        }
        return users;
    }

    public void save(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("userName", userName);
            json.put("phoneNO", phone);
            json.put("sex", sex);
            // Without an avatar neither image key is written, and fromJson then leaves avatar
            // null.
            if (avatar != null) {
                json.put("imageFullPath", avatar.fullPath);
                json.put("imageId", avatar.imageId);
            }
            json.put("userSig", userSig);
            json.put("salesManId", salesManId);
            json.put("sellerId", sellerId);
            json.put("shopId", shopId);
            json.put("shopName", shopName);
            json.put("agentId", agentId);
            json.put("agentStatus", agentState);
            json.put("userAuthStatus", authenticated ? 20 : 0);
            json.put("isVip", isVip ? 1 : 0);
            json.put("vipEndDateStamp", vipEndTime / 1000L);
            json.put("qq", qq);
            json.put("weixin", weixin);
            json.put("remark", remark);
            json.put("level", level);
            json.put("cityId", cityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes to disk in the background; the in-memory preferences already hold the new
        // JSON when this returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("json", json.toString()).apply();
    }

    public boolean hasAvatar() {
        // An avatar with only an imageId and no path counts as none.
        return avatar != null && !TextUtils.isEmpty(avatar.fullPath);
    }

    public boolean hasShop() {
        return !TextUtils.isEmpty(shopId);
    }

    public boolean isAgent() {
        return agentState == 20;
    }

    public void setHeadIcon(String path) {
        if (avatar == null) {
            avatar = new ProductImage();
        }
        avatar.fullPath = path;
    }

    public JSONObject toUpdateJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("userName", userName);
        json.put("sex", sex);
        // org.json's put with a null value removes the key, so a missing avatar or imageId leaves
        // imageId out of the update, as a null userName or sex does for theirs.
        json.put("imageId", avatar == null ? null : avatar.imageId);
        return json;
    }

    @Override
    public List<ProductImage> getImages() {
        List<ProductImage> images = new ArrayList<>(1);
        // The list always holds one entry, null when no avatar was set.
        images.add(avatar);
        return images;
    }

    @Override
    public BaseRequest createRequest() {
        return new UpdateUserInfoRequest(this);
    }
}
