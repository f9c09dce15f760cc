// Stand-in for Baidu's reverse geocode request (the stand-in geocoder knows no streets, so the spot is not kept).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    public ReverseGeoCodeOption location(LatLng location) {
        return this;
    }
}
