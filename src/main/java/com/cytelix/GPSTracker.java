/*
 * Keeps one process-wide listener that registers with the GPS and network providers and holds the
 * newest fix, which getLatitude and getLongitude read. getInstance builds the tracker on its first
 * call and calls start() again on every call until registration succeeds, because a
 * SecurityException leaves started false. start() first takes each provider's last known fix,
 * keeping the newer by time, then asks for updates on the main looper. onLocationChanged then
 * replaces the fix on that looper while readers may run on other threads, so the field is
 * volatile.
 */
package com.cytelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One shared tracker for the app: follows the device's location through the LocationManager and
 * answers the latest fix.
 */
public class GPSTracker implements LocationListener {

    // updates no more often than once a minute, or every 10 metres
    private static final long MIN_TIME_MS = 1000 * 60;
    private static final float MIN_DISTANCE_M = 10;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * Set once by getInstance under the class lock and kept for the life of the process.
     */
    private static GPSTracker instance;

    private final LocationManager locationManager;
    /**
     * Read and written only inside getInstance, which holds the class lock, since start() is
     * called from nowhere else.
     */
    private boolean started;
    private volatile Location location;

    private GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GPSTracker getInstance(Context context) {
        if (instance == null) {
            // The application context is used, so the tracker holds no reference to the activity
            // that first asked for it.
            instance = new GPSTracker(context.getApplicationContext());
        }
        if (!instance.started) {
            instance.start();
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    private void start() {
        try {
            for (String provider : PROVIDERS) {
                // Providers the device lacks are skipped, because requestLocationUpdates rejects
                // an unknown provider.
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the newer of the last known fixes: a GPS fix timed 1000 followed by a
                // network fix timed 5000 leaves the network fix.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // Callbacks are delivered on the main looper, so start() works from a thread that
                // has no looper of its own.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
            // Skipped when any provider throws SecurityException, so the next getInstance calls
            // start() again.
            started = true;
        } catch (SecurityException e) {
            // The location permission is not granted yet: the next getInstance tries again.
        }
    }

    public double getLatitude() {
        // Reads the volatile field once so the null check and the read use the same fix; before
        // any fix it answers 0.
        Location current = location;
        return current == null ? 0 : current.getLatitude();
    }

    public double getLongitude() {
        // Same single read as getLatitude, and 0 before any fix.
        Location current = location;
        return current == null ? 0 : current.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    // Abstract before API 30, so devices down to minSdk need them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
