/*
 * Gets one Baidu location with bd09ll coordinates and address details. requestLocation configures
 * and starts a client whose own listener stops it before passing the result on. The client is
 * returned, so the caller can stop it before a fix arrives.
 */
package com.ralberen.tiexincha.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

    // one fix: the client stops after the first location and hands it to the listener
    public static LocationClient requestLocation(Context context, final BDLocationListener listener) {
        // The application context keeps the client, which lives until the fix arrives, from
        // holding on to the calling screen.
        final LocationClient client = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.stop();
                listener.onReceiveLocation(location);
            }
        });
        client.start();
        return client;
    }
}
