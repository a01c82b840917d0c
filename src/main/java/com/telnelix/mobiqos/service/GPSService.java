/*
 * Bound service that wraps a LocationTask started in onCreate and forwards its fixes to one
 * LocationCallback that a client sets after binding through LocalBinder.getService(). Events
 * without a location are dropped, a failure is reported as onLocationUnavailable, and onDestroy
 * stops the task.
 */
package com.telnelix.mobiqos.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.LocationTask;

import c.g.a.callbacks.LocationCallback;

public class GPSService extends Service {

    final String TAG = GPSService.class.getSimpleName();
    private IBinder mBinder = new LocalBinder();
    LocationTask locationProvider;

    /**
     * Single client callback; setting a new one replaces the old, and fixes arriving before any is
     * set are logged but not delivered.
     */
    LocationCallback listener;
    boolean locating;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

        if (null == locationProvider) {
            locationProvider = new LocationTask(this.getApplicationContext());
            locationProvider.setListener(new LocationEventListener() {
                @Override
                public void onLocationFailed() {
                    if (listener != null) {
                        listener.onLocationUnavailable();
                    }
                    locating = false;
                }

                @Override
                public void onLocationEvent(LocationEvent locationEvent) {
                    // Events carrying no location are ignored without notifying the listener,
                    // unlike an explicit failure.
                    Location location = locationEvent.location;
                    if (location == null) {
                        return;
                    }

                    if (listener != null) {
                        listener.onLocationChanged(location);
                    }
                    Log.d(TAG, locationEvent.location.toString());
                }
            });
            locationProvider.run();
        }
    }

    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // The task is created unconditionally in onCreate, so it is present here.
        locationProvider.stopThread();
        locationProvider = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }


    /**
     * Returned from onBind; clients in the same process cast the binder to this type to reach the
     * service instance and call setListener.
     */
    public class LocalBinder extends Binder {
        public GPSService getService() {
            return GPSService.this;
        }
    }
}
