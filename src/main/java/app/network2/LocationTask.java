/*
 * Tracks location through the platform LocationManager, using one LocationUpdateListener instance
 * per provider, with both sharing the gpsFixed flag of the task. run registers both providers,
 * reports the better of their last known fixes once, and signals failure when neither provider was
 * enabled at startup. Later, enabling GPS reports its cached fix and disabling it restores network
 * updates. Every report passes through notifyLocation, which discards fixes with a zero
 * coordinate, and stopThread unregisters both listeners.
 */
package app.network2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.AppConfig;
import app.util.LocationUtil;

/**
 * Listens to the GPS and network providers with two separate listeners. After the first GPS fix,
 * network updates stop until GPS is disabled. listener must be set before run, because
 * notifyLocation does not check it for null.
 */
public class LocationTask implements Runnable {
    Context context;
    boolean running = true;
    /**
     * Both are fetched from LOCATION_SERVICE in run; keeping two fields lets each provider's
     * registration be removed separately.
     */
    LocationManager gpsManager, networkManager;
    LocationUpdateListener gpsListener, networkListener;
    LocationEventListener listener;
    boolean gpsEnabled = false, networkEnabled = false;
    /**
     * Read and written by both listener instances through the enclosing task: set on each
     * GPS-provider update and cleared when GPS is disabled.
     */
    boolean gpsFixed = false;

    public LocationTask(Context context) {
        this.context = context;
    }

    /**
     * A non-static inner class, so its callbacks reach gpsFixed, both managers and notifyLocation;
     * one class serves both providers and tells them apart by location.getProvider().
     */
    public class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            // A GPS fix takes precedence: network updates are dropped from then on
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                notifyLocation(location);
                gpsFixed = true;
                try {
                    // Runs on every GPS update, not only the first; a failed removal is ignored.
                    networkManager.removeUpdates(networkListener);
                } catch (Exception ex) {

                }

            } else if (!gpsFixed)
                notifyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                // Returns silently only when neither fine nor coarse permission is granted; coarse
                // alone is enough to continue.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Re-enabling GPS reports its cached fix at once instead of waiting for the next
                // update; gpsFixed stays false until a real GPS update arrives.
                Location loc = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null)
                    notifyLocation(loc);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                // Clearing gpsFixed lets network-provider locations be reported again; their
                // updates, removed at the first GPS fix, are requested anew.
                gpsFixed = false;
                try {
                    networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, AppConfig.locationIntervalMillis, AppConfig.locationMinDistance, networkListener);
                } catch (Exception ex) {

                }
                // Disabling GPS is reported as a failure even if network updates keep arriving.
                listener.onLocationFailed();
            }
        }
    }

    void notifyLocation(Location loc) {
        if (loc == null) return;

        // A fix with latitude or longitude exactly 0 is dropped, e.g. (0.0, 31.2) is never
        // reported.
        if (loc.getLatitude() == 0 || loc.getLongitude() == 0) {
            return;
        }
        LocationEvent ev = new LocationEvent(this);
        ev.location = loc;
        listener.onLocationEvent(ev);
    }

    public void setListener(LocationEventListener locationEventListener) {
        this.listener = locationEventListener;
    }

    public void stopThread() {
        Log.e("LocationTask", "stopThread");
        running = false;
        try {
            // Each removal has its own try so a failure on the GPS side still lets the network
            // listener be removed; nulling the managers lets a later run register again.
            gpsManager.removeUpdates(gpsListener);
            gpsManager = null;
        } catch (Exception ex) {

        }

        try {
            networkManager.removeUpdates(networkListener);
            networkManager = null;
        } catch (Exception ex) {

        }
    }

    @Override
    public void run() {
        if (!running) return;

        // Prevents a second registration when run is called again without stopThread in between.
        if (gpsManager != null && networkManager != null) return;
        Location location, networkLocation;
        gpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        networkManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        location = null;
        networkLocation = null;

        gpsListener = new LocationUpdateListener();
        networkListener = new LocationUpdateListener();

        try {
            gpsEnabled = gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // GPS updates need fine or coarse permission; the network registration below has no
            // such check, so a SecurityException there lands in its catch.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.locationIntervalMillis, AppConfig.locationMinDistance, gpsListener);
                location = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            Log.d("locManagerGPS", ex.toString());
        }

        try {
            networkEnabled = networkManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, AppConfig.locationIntervalMillis, AppConfig.locationMinDistance, networkListener);

            networkLocation = networkManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // Picks the first fix: with both present LocationUtil.getBetterLocation chooses, with
            // only one that one is used, and with neither nothing is reported.
            if (location != null && networkLocation != null) {
                location = LocationUtil.getBetterLocation(location, networkLocation);
                // The chosen fix is labeled with the network provider even when it came from GPS.
                location.setProvider(LocationManager.NETWORK_PROVIDER);
                notifyLocation(location);
            } else if (networkLocation == null && location != null) {
                location.setProvider(LocationManager.NETWORK_PROVIDER);
                notifyLocation(location);
            }
            else if (networkLocation != null) {
                notifyLocation(networkLocation);
            }
        } catch (Exception ex) {

        }

        // Both flags reflect provider state read once at startup; an exception before a flag is
        // read leaves it false, which also counts as failure here.
        if (!networkEnabled && !gpsEnabled) {
            listener.onLocationFailed();
        }

    }
}
