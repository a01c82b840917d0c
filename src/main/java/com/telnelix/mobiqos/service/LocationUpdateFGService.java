/*
 * Foreground service that asks the fused location provider for high-accuracy updates and forwards
 * them to local broadcast receivers. onCreate builds the callback and request, fetches the last
 * known fix, posts the foreground notification and then starts updates. Each fix, from either
 * path, goes through handleLocation, which drops fixes closer than MIN_DISTANCE to the last one
 * broadcast. Availability changes go out on the same action under a separate extra as 1 or 0, and
 * onDestroy removes the updates.
 */
package com.telnelix.mobiqos.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.util.AppConfig;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.application.Logger;

/**
 * Foreground service that receives fused location updates. It republishes accepted fixes and
 * availability changes as local broadcasts with the action "com.telnelix.mobiqos.service.broadcast".
 */
public class LocationUpdateFGService extends Service {

    private static final String TAG = LocationUpdateFGService.class.getSimpleName();

    private static final long UPDATE_INTERVAL = AppConfig.locationIntervalMillis;
    /**
     * The division is done in long arithmetic before rounding, so an odd interval is truncated:
     * 10000 ms gives 5000 ms, and 10001 ms also gives 5000 ms.
     */
    private static final long FASTEST_INTERVAL = Math.round(UPDATE_INTERVAL / 2);
    private static final float MIN_DISTANCE = AppConfig.locationMinDistance;

    private final IBinder binder = new LocationBinder();

    private NotificationManager notificationManager;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    /**
     * Last fix actually broadcast, not the last one received; the distance filter measures against
     * it.
     */
    Location lastLocation;

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setSmallestDisplacement(MIN_DISTANCE);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void requestLastLocation() {
        try {
            fusedClient.getLastLocation().addOnCompleteListener(
                    new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete (Task<Location> task){
                            // A successful task may still have a null result, which is only
                            // logged; the regular updates then supply the first fix.
                            if (task.isSuccessful() && task.getResult() != null) {
                                Location location = task.getResult();
                                handleLocation(location);
                            } else {
                                Log.e(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private void handleLocation(Location location)
    {
        if (location != null) {
            // Example with a MIN_DISTANCE of 10 m: a fix 7 m from the last broadcast one is
            // dropped and lastLocation is kept, so a later fix 12 m from it is sent even if it is
            // only 5 m from the dropped one.
            if (lastLocation == null || location.distanceTo(lastLocation) >= MIN_DISTANCE) {
                Intent intent = new Intent("com.telnelix.mobiqos.service.broadcast");
                intent.putExtra("com.telnelix.mobiqos.service.location", location);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                lastLocation = location;
            }
        }
    }

    public void removeLocationUpdates() {
        try
        {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    public void requestLocationUpdates() {
        try
        {
            // Updates are delivered on the looper of the calling thread; onCreate calls this on
            // the main thread.
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
        catch(SecurityException unlikely)
        {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "in onBind()");
        return binder;
    }

    /**
     * Has no members; binding only keeps the service alive while clients are bound.
     */
    public class LocationBinder extends Binder {
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        fusedClient = LocationServices.getFusedLocationProviderClient(this);

        // The callback and the request must both exist before requestLocationUpdates at the end of
        // onCreate, which passes them to the provider.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                Logger.debug(TAG, "GPS onLocationAvailability " + locationAvailability.isLocationAvailable() );
                Intent intent = new Intent("com.telnelix.mobiqos.service.broadcast");
                // The availability flag is sent as an int, 1 for available and 0 otherwise, under
                // its own extra, so receivers can tell it apart from location broadcasts on the
                // same action.
                intent.putExtra("com.telnelix.mobiqos.service.availability", locationAvailability.isLocationAvailable() ? 1 : 0);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                super.onLocationAvailability(locationAvailability);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location in a batched result is used; earlier ones in the same
                // result are skipped.
                Location location = locationResult.getLastLocation();
                handleLocation(location);
            }
        };

        createLocationRequest();

        // The last known fix is requested first so receivers can get a position before the first
        // periodic update.
        requestLastLocation();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "channel_01");
        notification.setContentText("Đang lấy thông tin mạng lưới");
        notification.setSmallIcon(R.mipmap.ic_launcher);
        notification.setContentIntent(pendingIntent);

        // The foreground notification with id 1 is posted before updates start so the service
        // keeps receiving locations while the app is in the background.
        startForeground(1, notification.build());

        requestLocationUpdates();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        removeLocationUpdates();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "in onRebind()");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and registers the updates again.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Last client unbound from service");

        return true; // Ensures onRebind() is called when a client binds again.
    }
}
