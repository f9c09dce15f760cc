/*
 * Holds one region record (id, parent id, name and level), builds it from server JSON, and passes
 * it between Android components as a Parcelable. parseAreaList walks a JSON array and calls
 * parseArea for each element. parseArea fills id, name and level only, so parentAreaId stays null
 * on parsed areas. The Parcel constructor and writeToParcel must handle the four fields in the
 * same order.
 */
package com.ralberen.tiexincha.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.util.JsonUtils;

public class Area extends BaseArea implements Parcelable {
    public String areaId, parentAreaId, areaName;
    public int level;

    public Area() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three strings, then the int
     * level. Changing one side without the other mixes up the values.
     */
    protected Area(Parcel in) {
        areaId = in.readString();
        parentAreaId = in.readString();
        areaName = in.readString();
        level = in.readInt();
    }

    public static Area parseArea(JSONObject jobj) {
        Area area = new Area();
        area.areaId = JsonUtils.getString(jobj, "areaId");
        area.areaName = JsonUtils.getString(jobj, "areaName");
        area.level = JsonUtils.getInt(jobj, "level");
        return area;
    }

    /**
     * Returns an empty list, not null, when the array has no elements. An element that fails
     * getJSONObject is logged and left out, so the result can be shorter than the input.
     */
    public static List<Area> parseAreaList(JSONArray jAreas) {
        List<Area> areas = new ArrayList<>();
        int len = jAreas.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jci = jAreas.getJSONObject(i);
                Area area = parseArea(jci);
                areas.add(area);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return areas;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(areaId);
        dest.writeString(parentAreaId);
        dest.writeString(areaName);
        dest.writeInt(level);
    }

    public static final Creator<Area> CREATOR = new Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel in) {
            return new Area(in);
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };

    @Override
    public String toString() {
        return areaName;
    }

    @Override
    public String getAreaId() {
        return areaId;
    }

    @Override
    public String getLabel() {
        return areaName;
    }

    /**
     * The other area must be the exact same class and have a non-empty areaId equal to this one's.
     * As a result, two distinct areas with null or empty ids are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Area area = (Area) o;
        if (!TextUtils.isEmpty(area.areaId)) {
            return area.areaId.equals(this.areaId);
        } else
            return false;
    }
}
