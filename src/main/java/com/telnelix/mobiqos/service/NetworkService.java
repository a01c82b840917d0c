/*
 * Bound service that starts a NetworkTask in onCreate and relays each of its events to one
 * NetworkCallback set by a client through NetworkBinder.getService(). Clients can pull the task's
 * latest reading with reportSpeed and stop the task early with stopMonitor; onDestroy stops it as
 * well.
 */
package com.telnelix.mobiqos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.NetworkTask;

import c.g.a.callbacks.NetworkCallback;

public class NetworkService extends Service {

    final String TAG = NetworkService.class.getSimpleName();
    private IBinder mBinder = new NetworkBinder();
    NetworkTask speedMonitor;
    NetworkCallback listener;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();

        if (null == speedMonitor) {
            speedMonitor = new NetworkTask(this.getApplication());
            speedMonitor.setListener(new NetworkEventListener() {

                @Override
                public void onNetworkEvent(NetworkEvent networkEvent) {
                    // Events that arrive while no listener is set are not queued; reportSpeed can
                    // replay the latest one afterwards.
                    if (listener != null) {
                        listener.onNetworkChanged(networkEvent);
                    }
                }
            });
            speedMonitor.run();
        }
    }

    /**
     * Pushes the latest reading on demand, so a newly set listener need not wait for the next
     * event. Does nothing if no listener is set, no reading exists yet or the monitor is stopped.
     */
    public void reportSpeed() {
        NetworkEvent info = speedMonitor != null ? speedMonitor.getInfo() : null;
        if (listener != null && info != null) {
            listener.onNetworkChanged(info);
        }
    }

    public void setListener(NetworkCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        stopMonitor();
        super.onDestroy();
    }

    /**
     * Nulling the field makes repeat calls, including the one from onDestroy, do nothing and
     * leaves reportSpeed silent; the task is not restarted for this instance because onCreate is
     * the only place it is built.
     */
    public void stopMonitor() {
        Log.e(TAG, "stopThread");
        try {
            if (null != speedMonitor) {
                speedMonitor.stopThread();
                speedMonitor = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Lets same-process clients reach the instance to set the listener and call reportSpeed or
     * stopMonitor.
     */
    public class NetworkBinder extends Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }
}
