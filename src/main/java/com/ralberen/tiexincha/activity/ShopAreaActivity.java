/*
 * Shows a map with a marker at the shop's coordinates, taken from intent extras that default to 0,
 * together with the user's own position from a single location request. onCreate starts locating,
 * then places the marker and centres the map. The map view is driven through resume, pause and
 * destroy in step with the activity.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.LocationHelper;

/**
 *商铺地理位置显示
 */
public class ShopAreaActivity extends ToolbarActivity {

    private MapView mapView;
    private BaiduMap baiduMap;
    private LocationClient locationClient;
    private double locX;
    private double locY;
    private String address;

    private float zoomLevel() {

        // The condition compares two constants and is false, so this always returns 17.
        if (17 < 12) {
            return 12;
        } else {
            return 17;
        }

    }

    /**
     * 添加商店所在位置的标记
     */
    private void addShopMarker() {
        // 添加商店的位置
        LatLng point = new LatLng(locY, locX);
        // 构造商店标记图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_shop);
        // 构造MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions()
                .position(point)
                .icon(bitmap);
        // The marker point and the centre point use the same order: locY is latitude and locX is
        // longitude.
        baiduMap.addOverlay(option);
        // 更新地图中心点的坐标
        LatLng latLng = new LatLng(locY, locX);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(latLng)
                .zoom(zoomLevel())
                .build());
        // Moves the camera to the shop, so the view opens on the marker rather than on the user's
        // position.
        baiduMap.setMapStatus(update);
    }

    /**
     * 开始定位
     */
    private void startLocating() {
        // 显示进度对话框
        showProgress(0);
        // 开启定位服务
        locationClient = LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // 处理位置更新后的变化
                Double latitude = bdLocation.getLatitude();
                Double longitude = bdLocation.getLongitude();

                MyLocationData.Builder builder = new MyLocationData.Builder();
                builder.latitude(latitude).longitude(longitude);
                // Feeds the location layer turned on in onCreate. Without that flag the user's
                // position would not be drawn.
                baiduMap.setMyLocationData(builder.build());

                // 关闭进度对话框
                dismissProgress();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_area);

        // 获取商家位置信息
        locX = getIntent().getDoubleExtra("loc_x", 0);
        // A missing extra gives 0, which puts the marker at coordinates 0, 0.
        locY = getIntent().getDoubleExtra("loc_y", 0);
        address = getIntent().getStringExtra("address");

        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.shop_area);

        TextView addressView = (TextView) findViewById(R.id.shop_address);
        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
        } else {
            addressView.setVisibility(View.GONE);
        }

        // 设置mapView
        mapView = (MapView) findViewById(R.id.map_view);
        baiduMap = mapView.getMap();
        // Must be enabled before startLocating, whose callback supplies the location data this
        // layer shows.
        baiduMap.setMyLocationEnabled(true);

        // 开始LBS定位
        startLocating();
        // 添加商店的位置标记
        addShopMarker();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view has to follow the activity's lifecycle calls to pause and resume its
        // rendering.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 停止定位，关闭定位图层，释放地图
        locationClient.stop();
        // The location updates are stopped first, then the layer is turned off, then the map is
        // released, all before super.onDestroy.
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        super.onDestroy();
    }
}
