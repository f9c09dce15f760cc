/*
 * Lets the user pick a province, city, district and street in that order, each level through
 * AreaListActivity. The request code equals the level (1 to 4), and the parent id comes from the
 * level above. Picking a different higher level clears every level below it. Unless the "type"
 * extra is true, a street address and map position are also required. The position comes from
 * Baidu locating when no coordinates are passed in, from the intent, or from the calibration
 * screen (code 6). The address text comes from InputActivity (code 5). confirmSelection returns
 * dash-joined ids, space-joined names plus address, and the coordinates.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.model.Area;

/**
 * 选择地理位置
 */
public class AreaSelectActivity extends ToolbarActivity implements View.OnClickListener {
    private TextView provinceView;
    /**
     * The chosen Area for each level stays null until that level is picked, and it is reset to
     * null when a level above changes.
     */
    private Area provinceArea;
    private TextView cityView;
    private Area cityArea;
    private TextView districtView;
    private Area districtArea;
    private TextView streetView;
    private Area streetArea;
    private TextView addressView;
    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * When the address panel is shown, -1 means no position is known yet (the intent default).
     * When it is hidden they stay 0 and are returned as such.
     */
    private double longitude;
    private double latitude;
    private String address;
    /**
     * When true, addressView, mapView and baiduMap are never assigned, so the map and address code
     * paths must not run.
     */
    private boolean hideAddress;

    /**
     * Clearing the map first keeps a single shop marker, which is then centered at zoom 18.
     */
    private void showLocation(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        BitmapDescriptor shopIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_shop);
        MarkerOptions shopMarker = new MarkerOptions().position(latLng).icon(shopIcon);
        baiduMap.clear();
        baiduMap.addOverlay(shopMarker);
        LatLng location = new LatLng(latitude, longitude);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(location).zoom(18).build());
        baiduMap.setMapStatus(mapStatusUpdate);
    }

    /**
     * Street and street number are joined with no separator and null parts are skipped, e.g. "Main
     * Road" and "12" give "Main Road12". The result is kept in address for confirmSelection.
     */
    private void showLocationAddress(Address bdAddress) {
        StringBuilder addressBuilder = new StringBuilder();
        if(bdAddress.street != null){
            addressBuilder.append(bdAddress.street);
        }
        if(bdAddress.streetNumber != null){
            addressBuilder.append(bdAddress.streetNumber);
        }
        address = addressBuilder.toString();
        addressView.setText(address);
    }

    /**
     * Level 1 lists the children of "root". Levels 2 to 4 need every higher level chosen and
     * otherwise return silently. Any other state leaves parentId null, so nothing is launched.
     */
    private void selectArea(int state) {
        String parentId = null;
        if (state == 1) {
            parentId = "root";
        } else if (state == 2) {
            if (provinceArea == null) {
                return;
            }
            parentId = provinceArea.areaId;
        } else if (state == 3) {
            if (provinceArea == null || cityArea == null) {
                return;
            }
            parentId = cityArea.areaId;
        } else if (state == 4) {
            if (provinceArea == null || cityArea == null || districtArea == null) {
                return;
            }
            parentId = districtArea.areaId;
        }
        if (!TextUtils.isEmpty(parentId)) {
            Intent intent = new Intent(this, AreaListActivity.class);
            intent.putExtra("select_state", state);
            intent.putExtra("parentId", parentId);
            // The request code equals the level, which is how onActivityResult knows which slot to
            // fill.
            startActivityForResult(intent, state);
        }
    }

    /**
     * The listener writes the coordinates into the fields, moves the marker and fills the address
     * from the located result.
     */
    private void startLocating() {
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(final BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                showLocation(latitude, longitude);
                showLocationAddress(bdLocation.getAddress());
            }
        });
    }

    /**
     * Checks the levels top-down and toasts the first one missing. Ids are joined with "-" and
     * names with spaces, e.g. ids 11, 1101, 110101 and 110101001 give "11-1101-110101-110101001".
     * In hidden-address mode the result returns at once. Otherwise a known position and a
     * non-empty address are required, and the address is appended after a final space.
     */
    private void confirmSelection() {
        StringBuilder addressBuilder = new StringBuilder();
        StringBuilder idBuilder = new StringBuilder();
        if (provinceArea != null) {
            addressBuilder.append(provinceArea.areaName);
            idBuilder.append(provinceArea.areaId);
            if (cityArea != null) {
                addressBuilder.append(" ").append(cityArea.areaName);
                idBuilder.append("-").append(cityArea.areaId);
                if (districtArea != null) {
                    addressBuilder.append(" ").append(districtArea.areaName);
                    idBuilder.append("-").append(districtArea.areaId);
                    if (streetArea != null) {
                        addressBuilder.append(" ").append(streetArea.areaName);
                        idBuilder.append("-").append(streetArea.areaId);
                        if (!TextUtils.isEmpty(idBuilder)) {
                            if(hideAddress){
                                Intent data = new Intent();
                                data.putExtra("area_id", idBuilder.toString());
                                data.putExtra("address", addressBuilder.toString());
                                data.putExtra("latitude", latitude);
                                data.putExtra("longitude", longitude);
                                setResult(RESULT_OK, data);
                                finish();
                            }else if(latitude != -1 && longitude != -1){
                                if(!TextUtils.isEmpty(address)){
                                    addressBuilder.append(" ").append(address);
                                    // 点击完成时隐藏键盘
                                    if (addressView != null) {
                                        // Hides the keyboard from the address view's window before
                                        // the activity finishes.
                                        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        manager.hideSoftInputFromWindow(addressView.getWindowToken(), 0);
                                    }
                                    Intent data = new Intent();
                                    data.putExtra("area_id", idBuilder.toString());
                                    data.putExtra("address", addressBuilder.toString());
                                    data.putExtra("latitude", latitude);
                                    data.putExtra("longitude", longitude);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }else{
                                    AppUtils.showToast(this, R.string.hint_input_shop_address_tip);
                                }
                            }else{
                                AppUtils.showToast(this, R.string.auto_locate_fail_tip);
                            }
                        }
                    } else {
                        AppUtils.showToast(this, R.string.select_street_tip);
                    }
                } else {
                    AppUtils.showToast(this, R.string.select_area_tip);
                }
            } else {
                AppUtils.showToast(this, R.string.select_city_tip);
            }
        } else {
            AppUtils.showToast(this, R.string.select_province_tip);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Area area = data.getParcelableExtra("area_info");
                // Lower levels are cleared only when the returned area is not equal to the current
                // one; re-picking the same province keeps them.
                if (area != null && !area.equals(provinceArea)) {
                    provinceArea = area;
                    provinceView.setText(provinceArea.areaName);
                    cityArea = null;
                    cityView.setText("");
                    districtArea = null;
                    districtView.setText("");
                    streetArea = null;
                    streetView.setText("");
                }
            } else if (requestCode == 2) {
                Area area = data.getParcelableExtra("area_info");
                if (area != null && !area.equals(cityArea)) {
                    cityArea = area;
                    cityView.setText(cityArea.areaName);
                    districtArea = null;
                    districtView.setText("");
                    streetArea = null;
                    streetView.setText("");
                }
            } else if (requestCode == 3) {
                Area area = data.getParcelableExtra("area_info");
                if (area != null && !area.equals(districtArea)) {
                    districtArea = area;
                    districtView.setText(districtArea.areaName);
                    streetArea = null;
                    streetView.setText("");
                }
            } else if (requestCode == 4) {
                Area area = data.getParcelableExtra("area_info");
                if (area != null && !area.equals(districtArea)) {
                    streetArea = area;
                    streetView.setText(streetArea.areaName);
                }
            } else if (requestCode == 5) {
                // Text from InputActivity is passed through AppUtils.normalizeText before it is
                // shown and stored; empty input keeps the previous address.
                String input = data.getStringExtra("input_string");
                if (!TextUtils.isEmpty(input)) {
                    String decodeInput = AppUtils.normalizeText(input);
                    addressView.setText(decodeInput);
                    address = decodeInput;
                }
            } else if (requestCode == 6 && resultCode == RESULT_OK) {
                longitude = data.getDoubleExtra("longitude", 0);
                latitude = data.getDoubleExtra("latitude", 0);
                address = data.getStringExtra("address");
                address = AppUtils.normalizeText(address);
                addressView.setText(address);
                showLocation(latitude, longitude);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.area_province: {
                selectArea(1);
                break;
            }
            case R.id.area_city: {
                selectArea(2);
                break;
            }
            case R.id.area_area: {
                selectArea(3);
                break;
            }
            case R.id.area_street: {
                selectArea(4);
                break;
            }
            // The map has gestures disabled, so tapping its cover opens the calibration screen
            // instead.
            case R.id.map_view_cover: {
                startActivityForResult(new Intent(this, AreaSelectLocationCalibrationActivity.class), 6);
                break;
            }
            case R.id.address_layout: {
                Intent intent = new Intent(this, InputActivity.class);
                intent.putExtra("title", getString(R.string.select_area));
                // The current address is passed as init_content so the input screen starts with
                // it.
                intent.putExtra("init_content", address);
                startActivityForResult(intent, 5);
                break;
            }
            case R.id.right_text: {
                confirmSelection();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.select_area);
        setRightText(0, R.string.complete);
        setRightClickListener(this);
        provinceView = (TextView) findViewById(R.id.area_province);
        provinceView.setOnClickListener(this);
        cityView = (TextView) findViewById(R.id.area_city);
        cityView.setOnClickListener(this);
        districtView = (TextView) findViewById(R.id.area_area);
        districtView.setOnClickListener(this);
        streetView = (TextView) findViewById(R.id.area_street);
        streetView.setOnClickListener(this);
        hideAddress = getIntent().getBooleanExtra("type", false);
        if(hideAddress){
            findViewById(R.id.address_panel).setVisibility(View.GONE);
        }else {
            addressView = (TextView) findViewById(R.id.address);
            findViewById(R.id.address_layout).setOnClickListener(this);
            findViewById(R.id.map_view_cover).setOnClickListener(this);
            mapView = (MapView) findViewById(R.id.map_view);
            mapView.showZoomControls(false);
            baiduMap = mapView.getMap();
            // The map is display-only; all gestures are off and zoom controls hidden.
            baiduMap.getUiSettings().setAllGesturesEnabled(false);
            longitude = getIntent().getDoubleExtra("longitude", -1);
            latitude = getIntent().getDoubleExtra("latitude", -1);
            address = getIntent().getStringExtra("address");
            // If both are -1, the device is located; otherwise the passed values are shown.
            if(longitude == -1 && latitude == -1){
                startLocating();
            }else {
                // Keeps the text after the last space, which is where confirmSelection appends the
                // street address; e.g. "P C D S Road12" gives "Road12". A string with no space is
                // kept whole, since lastIndexOf returns -1.
                address = address.substring(address.lastIndexOf(" ") + 1, address.length());
                addressView.setText(address);
                showLocation(latitude, longitude);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mapView is null in hidden-address mode, hence the checks in each lifecycle method before
        // forwarding to the map view.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }
}
