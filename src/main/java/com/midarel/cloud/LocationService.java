/*
 * Keeps the latest GPS fix. start seeds it with the last known location and subscribes for
 * updates, onLocationChanged replaces it, and stop unsubscribes but keeps the last value.
 */
package com.midarel.cloud;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

class LocationService implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    public LocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    /**
     * This is null if there was no last known fix at start and no update has arrived since.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
