// Stand-in for Baidu's LocationClient (a device): start() reports once the position set by system properties baidu.location*.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    /**
     * Ignores the context, which the real client needs to reach its positioning service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        String[] latLng = System.getProperty("baidu.location", "22.543099,114.057868").split(",");
        Address address = new Address();
        address.street = System.getProperty("baidu.location.street", "深南大道");
        address.streetNumber = System.getProperty("baidu.location.streetNumber", "1号");
        final BDLocation location = new BDLocation(Double.parseDouble(latLng[0].trim()),
                Double.parseDouble(latLng[1].trim()), address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    /**
     * Only keeps a report that start has queued from being delivered.
     */
    public void stop() {
        started = false;
    }
}
