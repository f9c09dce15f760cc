/*
 * Requests the signed-in user's chat contacts through "getMyUserChat" and splits the response into
 * accepted and waiting users. parseAcceptedUsers and parseWaitingUsers both read the "datas"
 * array, parse every element through parseChatUser, and keep only users whose status is "A" or "W"
 * respectively. Parsing has a side effect: each parsed user's name and avatar path is saved to a
 * RequestCache file keyed by the user id. This happens even for users the status filter drops.
 */
package com.ralberen.tiexincha.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.UserInfo;

public class MyUserChatRequest extends BaseRequest {
    private int userId;

    public MyUserChatRequest(int userId) {
        code = "getMyUserChat";
        this.userId = userId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("userId", userId);
        return jobj;
    }

    /**
     * Returns null when "datas" is missing or empty. Otherwise it returns a list, which may still
     * be empty if no element has status "A".
     */
    public static List<UserInfo> parseAcceptedUsers(JSONObject jobj) {
        JSONArray jarr = JsonUtils.getJSONArray(jobj, "datas");
        List<UserInfo> vals = null;
        if (jarr != null && jarr.length() > 0) {
            int len = jarr.length();
            vals = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject jitem = jarr.getJSONObject(i);
                    UserInfo user = parseChatUser(jitem);
                    if ("A".equals(user.status)) {
                        vals.add(user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return vals;
    }

    /**
     * The cache file path comes from the user id as a string; for example, id 42 uses key "42".
     * Each parse overwrites the entry for that user.
     */
    private static void cacheNameAndAvatar(UserInfo user) {
        RequestCache cache = new RequestCache(user.userName, user.avatar.fullPath);
        cache.save(RequestCache.getFilePathByKey(user.userId + ""));
    }

    /**
     * Same walk as parseAcceptedUsers but keeps status "W". Calling both on one response therefore
     * parses, and caches, every user twice.
     */
    public static List<UserInfo> parseWaitingUsers(JSONObject jobj) {
        JSONArray jarr = JsonUtils.getJSONArray(jobj, "datas");
        List<UserInfo> vals = null;
        if (jarr != null && jarr.length() > 0) {
            int len = jarr.length();
            vals = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject jitem = jarr.getJSONObject(i);
                    UserInfo user = parseChatUser(jitem);
                    if ("W".equals(user.status)) {
                        vals.add(user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return vals;
    }


    private static UserInfo parseChatUser(JSONObject jobj) {
        UserInfo user = new UserInfo();
        user.userId = JsonUtils.getInt(jobj, "userId");
        user.userName = JsonUtils.getString(jobj, "userName");
        user.sex = JsonUtils.getString(jobj, "sex");
        user.status = JsonUtils.getString(jobj, "status");
        user.msg = JsonUtils.getString(jobj, "msg");
        user.isOriginator = JsonUtils.getString(jobj, "isOriginator");
        user.setHeadIcon(JsonUtils.getString(jobj, "path"));
        // Caching runs last, after all fields including the head icon are set, because it reads
        // userName and avatar from the finished object.
        cacheNameAndAvatar(user);
        return user;
    }
}
