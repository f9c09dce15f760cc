/*
 * Holds four app settings (a server selection, a customer address, a user name and a password) in
 * one shared object. They are loaded from the private "setting" SharedPreferences the first time
 * the object is requested. The setters change only the in-memory copy; nothing is stored until
 * save() writes all four values back together.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

    private Context context;
    /**
     * The single shared object; getInstance creates it lazily, and all callers then share its
     * fields.
     */
    private static AppSettings instance;

    /**
     * Stays -1 until a value has been saved under "serverSelect".
     */
    private int serverSelect;
    private String custAddress;
    public String userName;
    public String password;

    public void setServerSelect(int serverSelect){
        this.serverSelect = serverSelect;
    }

    public void setCustAddress(String custAddress){
        this.custAddress = custAddress;
    }

    public int getServerSelect(){
        return serverSelect;
    }

    public void setUserName(String userName){
        this.userName=userName;
    }

    public String getCustAddress(){
        return custAddress;
    }

    public void setPassword(String password){
        this.password=password;
    }

    public String getUserName(){
        return userName;
    }

    public String getPassword(){
        return password;
    }

    /**
     * Reads each stored value once. A missing key falls back to -1 for serverSelect and to an
     * empty string for the three text fields.
     */
    private AppSettings(Context context) {
        this.context = context;
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        this.serverSelect = sharedPreferences.getInt("serverSelect", -1);
        this.custAddress = sharedPreferences.getString("mCustAddress", "");
        this.userName= sharedPreferences.getString("userName", "");
        this.password= sharedPreferences.getString("password", "");
    }

    /**
     * Checks for null outside the lock so later calls skip locking, and again inside it so that
     * two racing threads build only one object. Only the Context from the first call is kept;
     * later arguments are ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Writes all four fields, including unchanged ones. apply() queues the write and returns at
     * once, without reporting whether it succeeded.
     */
    public void save() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("serverSelect", serverSelect);
        editor.putString("mCustAddress", custAddress);
        editor.putString("userName", userName);
        editor.putString("password", password);
        editor.apply();
    }
}
