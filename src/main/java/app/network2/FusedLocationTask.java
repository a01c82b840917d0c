/*
 * Obtains device locations from the fused location provider and forwards them to a
 * LocationEventListener as LocationEvent objects. run must come first: it creates the client and
 * callback, builds a high-accuracy request, asks for the last known location and then subscribes
 * to periodic updates. The one-shot result and the periodic results both pass through
 * updateLocation, which drops readings too close to the last reported one. Loss of location
 * availability is passed on as onLocationFailed, and stopThread unsubscribes the callback.
 */
package app.network2;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import app.util.AppConfig;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnelix.mobiqos.application.Logger;

public class FusedLocationTask implements Runnable {
    final String tag = FusedLocationTask.class.getSimpleName();
    private static final long INTERVAL_MS = AppConfig.locationIntervalMillis;
    /**
     * INTERVAL_MS / 2 is integer division done before Math.round, so an odd interval rounds down,
     * e.g. 5001 ms gives 2500 ms.
     */
    private static final long FASTEST_INTERVAL_MS = Math.round(INTERVAL_MS / 2);
    private static final float MIN_DISTANCE = AppConfig.locationMinDistance;
    private LocationRequest request;
    private FusedLocationProviderClient client;
    Context context;
    private LocationCallback callback;
    boolean running = true;
    LocationEventListener listener;
    /**
     * The last location actually reported; distances for later readings are measured from it.
     */
    Location lastLocation;

    public FusedLocationTask(Context context) {
        this.context = context;
    }

    private void createRequest() {
        request = new LocationRequest();
        request.setInterval(INTERVAL_MS);
        request.setFastestInterval(FASTEST_INTERVAL_MS);
        // The same MIN_DISTANCE is applied again in updateLocation, so both the request and the
        // task filter small moves.
        request.setSmallestDisplacement(MIN_DISTANCE);

        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void requestLastLocation() {
        try {
            client.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // A successful task with a null result (no cached location) is treated like a
                    // failure: it is only logged and the listener is not told.
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location loc = task.getResult();
                        updateLocation(loc);
                    } else {
                        Log.e(tag, "Failed to get location.");
                    }
                }
            });
        } catch (SecurityException unlikely) {
            Log.e(tag, "Lost location permission." + unlikely);
        }
    }

    // Only reports a location once it has moved at least MIN_DISTANCE from the last one
    private void updateLocation(Location loc) {
        // The first non-null location is always reported because lastLocation starts null; with
        // MIN_DISTANCE 10, a reading 9.5 m away is dropped and lastLocation keeps the older point,
        // so small moves add up until one passes 10 m from it.
        if (loc != null && (lastLocation == null
                || loc.distanceTo(lastLocation) >= MIN_DISTANCE)) {
            lastLocation = loc;
            notifyLocation(lastLocation);
        }
    }

    private void removeUpdates() {
        try {
            // client and callback are only assigned in run; stopThread wraps this call in its own
            // catch for the case where run never ran.
            client.removeLocationUpdates(callback);
        } catch (SecurityException unlikely) {
            Log.e(tag, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    void notifyLocation(Location loc) {
        LocationEvent ev = new LocationEvent(this);
        ev.location = loc;
        if (listener != null) {
            listener.onLocationEvent(ev);
        }
    }

    public void setListener(LocationEventListener listener) {
        this.listener = listener;
    }

    public void requestUpdates() {
        try {
            // Updates are delivered on the looper of the thread calling this method
            // (Looper.myLooper()).
            client.requestLocationUpdates(request, callback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Log.e(tag, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    public void stopThread() {
        Log.e(tag, "stopThread");
        running = false;
        try {
            removeUpdates();
        } catch (Exception ex) {
            Log.e(tag, ex.toString());
        }

    }

    @Override
    public void run() {
        // Once stopThread has run, run does nothing.
        if (!running) return;

        client = LocationServices.getFusedLocationProviderClient(context);
        callback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Only the unavailable case reaches the listener; becoming available again
                // produces no call, and the next result is simply reported.
                if (!locationAvailability.isLocationAvailable()) {
                    Logger.debug(tag,"GPS onLocationAvailability " + locationAvailability.isLocationAvailable());
                    if (listener != null) {
                        listener.onLocationFailed();
                    }
                }

                super.onLocationAvailability(locationAvailability);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the most recent fix of a delivered batch is considered.
                Location loc = locationResult.getLastLocation();
                updateLocation(loc);
            }
        };

        // Order matters: request must exist before requestUpdates, and the last-location query can
        // give a value before the first periodic update.
        createRequest();
        requestLastLocation();
        requestUpdates();
    }
}
