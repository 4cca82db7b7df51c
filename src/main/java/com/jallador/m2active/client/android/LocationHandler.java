/*
 * Handles any message, whatever its content, by subscribing the shared AndroidLocationProvider to
 * GPS updates every five seconds with no distance threshold. It then seeds the provider at once
 * with the last known fix.
 */
package com.jallador.m2active.client.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.jallador.m2active.client.android.hal.AndroidLocationProvider;

public class LocationHandler extends Handler {

    @Override
    public void handleMessage(Message message) {

        LocationManager locationManager = (LocationManager) M2ActiveClient.activeClient.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 0, AndroidLocationProvider.getInstance());

        // Prefers the GPS fix and falls back to the network fix; both may be null.
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (null == lastLocation) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // A null location is passed on as is.
        AndroidLocationProvider.getInstance().onLocationChanged(lastLocation);
    }

}
