/*
 * Models a user-defined tag with icon path, remarks, creator and a selected flag, parsed from
 * server JSON and carried in Parcels. parseCustomTags takes the "customTag" array from a response
 * object and hands it to parseCustomTagList, which calls parseCustomTag for each element.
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

public class CustomTag implements Parcelable {
    public String id;
    //图标
    public String tagIconPath;
    //标签备注
    public String userRemark;
    public String remark;
    //创建者Id
    public String creator;
    //是否被选中
    public boolean checked;

    public CustomTag() {
    }

    /**
     * Returns null when given null, so callers of this single-item parser must null-check the
     * result.
     */
    public static CustomTag parseCustomTag(JSONObject jobj) {
        CustomTag customTag = null;
        if (jobj != null) {
            customTag = new CustomTag();
            customTag.id = JsonUtils.getString(jobj, "id");
            customTag.tagIconPath = JsonUtils.getString(jobj, "tagIconPath");
            customTag.userRemark = JsonUtils.getString(jobj, "userRemark");
            customTag.remark = JsonUtils.getString(jobj, "remark");
            customTag.creator = JsonUtils.getString(jobj, "creator");
            // checked is true only when "isCheck" is the string "1"; values such as "0", an empty
            // string or a missing key all give false.
            customTag.checked = "1".equals(JsonUtils.getString(jobj, "isCheck"));
        }
        return customTag;
    }

    /**
     * Returns null, not an empty list, for a null or empty array, so callers must handle null.
     * Elements that are not JSON objects are logged and skipped.
     */
    public static List<CustomTag> parseCustomTagList(JSONArray jCustomTags) {
        List<CustomTag> customTags = null;
        if (jCustomTags != null && jCustomTags.length() > 0) {
            int len = jCustomTags.length();
            customTags = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                try {
                    customTags.add(parseCustomTag(jCustomTags.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return customTags;
    }


    public static List<CustomTag> parseCustomTags(JSONObject jobj) {
        JSONArray jCustomTags = JsonUtils.getJSONArray(jobj, "customTag");
        return parseCustomTagList(jCustomTags);
    }

    /**
     * Reads in writeToParcel's order: five strings, then one byte for checked, where any non-zero
     * byte means true.
     */
    protected CustomTag(Parcel in) {
        id = in.readString();
        tagIconPath = in.readString();
        userRemark = in.readString();
        remark = in.readString();
        creator = in.readString();
        checked = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // For example, id "7" with userRemark "Friend" prints [7/Friend].
        return "[" + id + "/" + userRemark + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(tagIconPath);
        dest.writeString(userRemark);
        dest.writeString(remark);
        dest.writeString(creator);
        // The flag travels as byte 1 or 0 to match the readByte in the Parcel constructor.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public static final Creator<CustomTag> CREATOR = new Creator<CustomTag>() {
        @Override
        public CustomTag createFromParcel(Parcel in) {
            return new CustomTag(in);
        }

        @Override
        public CustomTag[] newArray(int size) {
            return new CustomTag[size];
        }
    };

}
