// Stand-in for play-services-location's FusedLocationProviderClient (fused location needs Google Play
// services, a host program): works over Android's LocationManager. High accuracy requests use the GPS
// and network providers, other priorities the network provider. Fixes come to the LocationCallback
// on the given Looper, no closer together than the fastest interval; availability is reported once at
// start and whenever it changes as providers are enabled or disabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the GPS and network providers; the result is null if there is none. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : providers(LocationRequest.PRIORITY_HIGH_ACCURACY)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /** A later request with the same callback replaces the earlier one. A null looper is the caller's. */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't request location updates on a thread without a Looper");
            }
        }
        removeLocationUpdates(callback);
        Registration registration = new Registration(request, callback, looper);
        registration.start();
        registrations.put(callback, registration);
        // The task returned here has always already succeeded. The Play services task completes
        // later and can fail, for example when Google Play services is unavailable.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration = registrations.remove(callback);
        if (registration != null) {
            registration.stop();
        }
        return Tasks.forResult(null);
    }

    private List<String> providers(int priority) {
        List<String> wanted = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        wanted.add(LocationManager.NETWORK_PROVIDER);
        wanted.retainAll(locationManager.getAllProviders());
        return wanted;
    }

    private final class Registration implements LocationListener {
        private final LocationRequest request;
        private final LocationCallback callback;
        private final Handler handler;
        private final List<String> providers;
        private Boolean available;
        private long lastDelivery = -1;

        Registration(LocationRequest request, LocationCallback callback, Looper looper) {
            this.request = request;
            this.callback = callback;
            this.handler = new Handler(looper);
            this.providers = providers(request.priority);
        }

        void start() {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, this, handler.getLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportAvailability();
                }
            });
        }

        void stop() {
            locationManager.removeUpdates(this);
            handler.removeCallbacksAndMessages(null);
        }

        private void reportAvailability() {
            boolean now = false;
            for (String provider : providers) {
                now |= locationManager.isProviderEnabled(provider);
            }
            if (available == null || available != now) {
                available = now;
                callback.onLocationAvailability(new LocationAvailability(now));
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (lastDelivery >= 0 && now - lastDelivery < request.fastestInterval) {
                return;
            }
            lastDelivery = now;
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onProviderEnabled(String provider) {
            reportAvailability();
        }

        @Override
        public void onProviderDisabled(String provider) {
            reportAvailability();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
