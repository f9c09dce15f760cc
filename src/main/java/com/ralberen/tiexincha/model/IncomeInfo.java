/*
 * Snapshot of a user's income totals, seller counts, agent, area, auth and VIP flags. fromJson
 * builds it from a server response. As a Parcelable it moves between Android components through
 * writeToParcel and the Parcel constructor. Those two methods must keep the same field order,
 * which differs from declaration order: allIncome, for instance, comes after userAuthenticated.
 */
package com.ralberen.tiexincha.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralberen.tiexincha.util.JsonUtils;

import org.json.JSONObject;

public class IncomeInfo implements Parcelable {
    private int allIncome;
    private int salesManIncome;
    private int agentIncome;
    private int sellerCount;
    private int sellerPayCount;
    private int myBalance;
    private int agentSellerCount;
    private int agentSellerPayCount;
    private int agentStatus;
    private String agentId;
    private String areaName;
    private String areaId;
    public boolean userAuthenticated;
    public boolean isVip;
    private int level;

    /**
     * Used by fromJson; outside code gets instances through fromJson or CREATOR.
     */
    protected IncomeInfo(){}

    /**
     * Reads fields in exactly writeToParcel's order; any mismatch shifts every later value.
     */
    protected IncomeInfo(Parcel in) {
        salesManIncome = in.readInt();
        agentIncome = in.readInt();
        sellerCount = in.readInt();
        sellerPayCount = in.readInt();
        agentSellerCount = in.readInt();
        agentSellerPayCount = in.readInt();
        myBalance = in.readInt();
        agentId = in.readString();
        areaName = in.readString();
        areaId = in.readString();
        agentStatus = in.readInt();
        // Booleans travel as one byte, where any non-zero value means true.
        userAuthenticated = in.readByte() != 0;
        allIncome = in.readInt();
        isVip = in.readByte() != 0;
        level = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<IncomeInfo> CREATOR = new Creator<IncomeInfo>() {
        @Override
        public IncomeInfo createFromParcel(Parcel in) {
            return new IncomeInfo(in);
        }

        @Override
        public IncomeInfo[] newArray(int size) {
            return new IncomeInfo[size];
        }
    };

    public static IncomeInfo fromJson(JSONObject json){
        final IncomeInfo info = new IncomeInfo();
        // Amounts are read as double and truncated toward zero by the cast, so 12.99 becomes 12.
        info.allIncome = (int) JsonUtils.getDouble(json, "allIncome");
        info.salesManIncome = (int) JsonUtils.getDouble(json, "salesManIncome");
        info.agentIncome = (int) JsonUtils.getDouble(json, "agentIncome");
        info.myBalance = (int)JsonUtils.getDouble(json, "myBalance");
        info.sellerCount = JsonUtils.getInt(json, "sellerCount");
        info.sellerPayCount = JsonUtils.getInt(json, "sellerPayCount");
        info.agentSellerCount = JsonUtils.getInt(json, "agentSellerCount");
        info.agentSellerPayCount = JsonUtils.getInt(json, "agentSellerPayCount");
        info.agentId = JsonUtils.getString(json, "agentId");
        info.areaName = JsonUtils.getString(json, "areaName");//服务中心 名称
        info.areaId = JsonUtils.getString(json, "areaId");
        info.agentStatus = JsonUtils.getInt(json, "agentStatus");
        // Derived from the key "userAuthStatus"; any non-zero value counts as authenticated.
        info.userAuthenticated = JsonUtils.getInt(json, "userAuthStatus") != 0;
        info.level = JsonUtils.getInt(json, "level");
        // True when the value reads as a non-zero int or as the string "true", so either encoding
        // works.
        info.isVip = JsonUtils.getInt(json, "isVip") != 0 || "true".equals(JsonUtils.getString(json, "isVip"));

        return info;
    }

    public int getAllIncome() {
        return allIncome;
    }

    public int getSalesManIncome() {
        return salesManIncome;
    }

    public int getAgentIncome() {
        return agentIncome;
    }

    public int getSellerCount() {
        return sellerCount;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getSellerPayCount() {
        return sellerPayCount;
    }

    public int getMyBalance() {
        return myBalance;
    }

    public String getAgentId() {
        return agentId;
    }

    public int getAgentSellerCount() {
        return agentSellerCount;
    }

    public int getAgentSellerPayCount() {
        return agentSellerPayCount;
    }

    public String getAreaId() {
        return areaId;
    }

    public int getAgentStatus() {
        return agentStatus;
    }

    public int getLevel() {
        return level;
    }

    public String getAreaName() {
        return areaName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(salesManIncome);
        dest.writeInt(agentIncome);
        dest.writeInt(sellerCount);
        dest.writeInt(sellerPayCount);
        dest.writeInt(agentSellerCount);
        dest.writeInt(agentSellerPayCount);
        dest.writeInt(myBalance);
        dest.writeString(agentId);
        dest.writeString(areaName);
        dest.writeString(areaId);
        dest.writeInt(agentStatus);
        dest.writeByte((byte) (userAuthenticated ? 1 : 0));
        dest.writeInt(allIncome);
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeInt(level);
    }
}
