// Stand-in for Baidu location's request options (kept; the stand-in client always answers once, with the address).
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    boolean isNeedAddress;
    String coorType;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
