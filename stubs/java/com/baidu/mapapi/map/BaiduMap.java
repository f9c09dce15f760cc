// Stand-in for Baidu's BaiduMap: records the status, markers and my-location dot it is asked to show.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final List<MarkerOptions> overlays = new ArrayList<MarkerOptions>();
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus mapStatus;
    private OnMapStatusChangeListener mapStatusChangeListener;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;

    BaiduMap() {
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public void clear() {
        overlays.clear();
    }

    public void addOverlay(MarkerOptions options) {
        overlays.add(options);
    }

    public List<MarkerOptions> getOverlays() {
        return overlays;
    }

    /**
     * Applies the status at once and fires start, change and finish synchronously within this
     * call; the real map reports them as its view moves.
     */
    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChangeStart(mapStatus);
            mapStatusChangeListener.onMapStatusChange(mapStatus);
            mapStatusChangeListener.onMapStatusChangeFinish(mapStatus);
        }
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    /** The my-location dot shown, or null when the layer is off or has no data. */
    public MyLocationData getMyLocationData() {
        return myLocationEnabled ? myLocationData : null;
    }
}
