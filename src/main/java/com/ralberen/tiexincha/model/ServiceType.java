/*
 * Describes one service category. parentServiceId is stored as a plain string that can name
 * another category. A list is parsed from the "serviceTypes" array of a response, and an entry can
 * be passed between Android components as a Parcel, with the same four string fields in the same
 * order on both sides.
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

public class ServiceType implements Parcelable {
    public String serviceId;
    public String serviceName;
    public String parentServiceId;
    public String iconPath;

    public ServiceType() {
    }

    /**
     * Returns null, not an empty list, when "serviceTypes" is missing or empty. An entry that
     * getJSONObject rejects is skipped, so the list can be shorter than the array.
     */
    public static List<ServiceType> parseList(JSONObject json) {
        JSONArray array = JsonUtils.getJSONArray(json, "serviceTypes");
        List<ServiceType> types = null;
        if (array != null && array.length() > 0) {
            int size = array.length();
            types = new ArrayList<ServiceType>();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject j = array.getJSONObject(i);
                    ServiceType type = new ServiceType();
                    type.serviceId = JsonUtils.getString(j, "serviceId");
                    type.serviceName = JsonUtils.getString(j, "serviceName");
                    type.parentServiceId = JsonUtils.getString(j, "parentServiceId");
                    type.iconPath = JsonUtils.getString(j, "iconPath");
                    types.add(type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return types;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Joins the four fields with slashes inside brackets, for example
        // "[3/Tea/1/icons/tea.png]". A null field prints as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(serviceId);
        builder.append("/");
        builder.append(serviceName);
        builder.append("/");
        builder.append(parentServiceId);
        builder.append("/");
        builder.append(iconPath);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceId);
        dest.writeString(this.serviceName);
        dest.writeString(this.parentServiceId);
        dest.writeString(this.iconPath);
    }

    protected ServiceType(Parcel in) {
        this.serviceId = in.readString();
        this.serviceName = in.readString();
        this.parentServiceId = in.readString();
        this.iconPath = in.readString();
    }

    public static final Parcelable.Creator<ServiceType> CREATOR = new Parcelable.Creator<ServiceType>() {
        @Override
        public ServiceType createFromParcel(Parcel source) {
            return new ServiceType(source);
        }

        @Override
        public ServiceType[] newArray(int size) {
            return new ServiceType[size];
        }
    };
}
