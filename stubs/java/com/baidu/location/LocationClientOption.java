// Stand-in for Baidu location's request options (ignored: the stand-in client always answers once, with the address).
package com.baidu.location;

public class LocationClientOption {

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setCoorType(String coorType) {
    }
}
