/*
 * Holds a user's identity-verification data: the real name, credit number, credit image fields and
 * a status code. fromJson fills it from a server reply, and the setters and setCreditImagePath
 * fill it from the form. toJson then builds the body that PersonAuthRequest (from createRequest)
 * sends. getAuthStatusText turns the status code into a string resource id for display.
 */
package com.ralberen.tiexincha.model;

import android.text.TextUtils;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.PersonAuthRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInfo extends BaseModel {
    private String realName;
    private String creditNo;
    private String creditImgPath;
    private String creditImgId;
    private int authStatus;

    private ProductImage creditImage;

    private String salesManId;
    /**
     * Returns an empty AuthInfo rather than null when json is null, so callers can always call its
     * getters. The status is read from the "userAuthStatus" key.
     */
    public static AuthInfo fromJson(JSONObject json) {
        AuthInfo authInfo = new AuthInfo();
        if (json != null) {
            authInfo.realName = JsonUtils.getString(json, "realName");
            authInfo.creditNo = JsonUtils.getString(json, "creditNo");
            authInfo.creditImgPath = JsonUtils.getString(json, "creditImgPath");
            authInfo.creditImgId = JsonUtils.getString(json, "creditImgId");
            authInfo.authStatus = JsonUtils.getInt(json, "userAuthStatus");
        }
        return authInfo;
    }

    public String getRealName() {
        return realName;
    }

    /**
     * Wraps the chosen local path in a new ProductImage, replacing any earlier one. Only this
     * image's imageId can reach toJson.
     */
    public void setCreditImagePath(String path) {
        this.creditImage = new ProductImage(path);
    }

    @Override
    public List<ProductImage> getImages() {
        List<ProductImage> images = new ArrayList<>(1);
        images.add(creditImage);
        return images;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    @Override
    public BaseRequest createRequest() {
        return new PersonAuthRequest(this);
    }

    public void setSalesManId(String salesManId) {
        this.salesManId = salesManId;
    }

    public String getCreditNo() {
        return creditNo;
    }

    public void setCreditNo(String creditNo) {
        this.creditNo = creditNo;
    }

    public String getCreditImgPath() {
        return creditImgPath;
    }

    public String getCreditImgId() {
        return creditImgId;
    }

    /**
     * Returns a resource id, not text: 10 gives status_authing, 20 gives status_authed, 30 gives
     * status_auth_failed, and any other code, including the default 0, gives unKnow.
     */
    public int getAuthStatusText() {
        if(authStatus == 10){
            return R.string.status_authing;
        } else if(authStatus == 20){
            return R.string.status_authed;
        } else if(authStatus == 30){
            return R.string.status_auth_failed;
        } else {
            return R.string.unKnow;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("realName", realName);
        jsonObject.put("creditNo", creditNo);
        jsonObject.put("salesManId", salesManId);
        // creditImgId is sent only when the wrapped image has a non-empty imageId. The creditImgId
        // read by fromJson is never sent back.
        if(creditImage != null && !TextUtils.isEmpty(creditImage.imageId)) {
            jsonObject.put("creditImgId", creditImage.imageId);
        }
        return jsonObject;
    }
}
