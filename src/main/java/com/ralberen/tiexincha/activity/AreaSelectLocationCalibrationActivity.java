/*
 * Lets the user pick a location by panning a map and returns that point, plus a street address
 * when one is shown, to the calling screen. On start it asks for the device location, centres the
 * map there and shows the street from that location fix. Each time a pan or zoom ends, the map
 * centre becomes the stored point and a reverse geocode is started; its callback replaces the
 * shown address. The location callback and the map listener write the same latitude and longitude
 * fields, so the confirm button returns whichever point was stored last.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;

public class AreaSelectLocationCalibrationActivity extends ToolbarActivity implements View.OnClickListener, OnGetGeoCoderResultListener {

    private MapView mapView;
    private BaiduMap baiduMap;
    private TextView addressText;

    private GeoCoder geoCoder = null;
    /**
     * Latitude and longitude are the point returned by onClick; if confirm is tapped before either
     * callback has run, both are still 0.0 and are returned as such.
     */
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select_location_calibration);
        initToolbar();
        setBackVisible(true);

        addressText = (TextView) findViewById(R.id.address);
        findViewById(R.id.confirm).setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.map_view);
        baiduMap = mapView.getMap();
        baiduMap.setOnMapStatusChangeListener(mapStatusListener);

        // The geocoder must exist before the map listener can fire, because
        // onMapStatusChangeFinish calls it directly; it is released in onDestroy.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        requestLocation();
    }

    private BaiduMap.OnMapStatusChangeListener mapStatusListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // The coordinates are stored before the lookup is sent, so the returned point follows
            // the map centre even if the reverse geocode later fails.
            LatLng location = mapStatus.target;
            latitude = location.latitude;
            longitude = location.longitude;
            // The lookup is asynchronous; its answer arrives in onGetReverseGeoCodeResult on this
            // activity, which only changes the address text.
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(location));
        }
    };

    private void moveMapTo(double latitude, double longitude) {
        LatLng currentLocation = new LatLng(latitude, longitude);
        // The map is centred on the given point at a fixed zoom of 18, replacing whatever zoom the
        // user had.
        MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(currentLocation).zoom(18).build());
        baiduMap.setMapStatus(statusUpdate);
    }

    /**
     * Joins street and street number with no separator and skips null parts, so street "Main Road"
     * with number "12" shows "Main Road12". If both are null the text becomes empty, and onClick
     * then leaves out the "address" extra.
     */
    private void showAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        if (address.street != null) {
            sb.append(address.street);
        }
        if (address.streetNumber != null) {
            sb.append(address.streetNumber);
        }
        addressText.setText(sb.toString());
    }

    /**
     * Same joining rule as showAddress, applied to the reverse geocode result type.
     */
    private void showAddressComponent(ReverseGeoCodeResult.AddressComponent address) {
        StringBuilder sb = new StringBuilder();
        if (address.street != null) {
            sb.append(address.street);
        }
        if (address.streetNumber != null) {
            sb.append(address.streetNumber);
        }
        addressText.setText(sb.toString());
    }

    private void requestLocation() {
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                moveMapTo(latitude, longitude);
                showAddress(bdLocation.getAddress());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
        if (geoCoder != null) geoCoder.destroy();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On success with no address detail, the previous text stays. On failure a toast is shown
        // and the text also stays, so it may describe an earlier point than the stored
        // coordinates.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            ReverseGeoCodeResult.AddressComponent addressDetail = result.getAddressDetail();
            if (addressDetail != null) {
                showAddressComponent(addressDetail);
            }
        } else {
            AppUtils.showToast(this, R.string.shop_get_location_fail);
        }
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        result.putExtra("latitude", latitude);
        result.putExtra("longitude", longitude);
        String address = addressText.getText().toString();
        // The "address" extra is only added when the text is non-empty, so callers must handle its
        // absence; latitude and longitude are always added.
        if (!TextUtils.isEmpty(address)) {
            result.putExtra("address", address);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
