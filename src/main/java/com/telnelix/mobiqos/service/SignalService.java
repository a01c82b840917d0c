/*
 * Bound service that starts a CellSignalTask with the stored user id and token and hands each cell
 * event to one CellCallback set through SignalBinder.getService(). Until the first delivery
 * succeeds, an event arriving with no listener is retried after three seconds via deliverSignal,
 * so a client that binds shortly after the first event still receives it.
 */
package com.telnelix.mobiqos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.network2.CellEvent;
import app.network2.CellSignalTask;
import app.network2.ResultListener;
import app.util.UserSessionManager;

import c.g.a.callbacks.CellCallback;

import com.telnelix.mobiqos.application.Logger;

public class SignalService extends Service {

    final String TAG = SignalService.class.getSimpleName();
    private IBinder mBinder = new SignalBinder();

    CellSignalTask signalMonitor;

    CellCallback listener;
    UserSessionManager session;
    /**
     * True until the first event reaches a listener; it is only ever set to false, so the delayed
     * retries matter only before that first delivery.
     */
    boolean pendingCallback = true;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();

        if (null == signalMonitor) {
            session = new UserSessionManager(this.getApplication());
            signalMonitor = new CellSignalTask(this.getApplication());
            signalMonitor.setUserId(session.getUserId());
            signalMonitor.setUserToken(session.getUserToken());
            signalMonitor.setListener(new ResultListener() {
                @Override
                public void onResult(CellEvent signal) {
                    if (listener != null) {
                        listener.onCellChanged(signal);
                        pendingCallback = false;
                    }
                    else {
                        // The Handler is tied to the looper of the thread running onResult.
                        // Example: events at 0 s and 1 s with no listener, and a listener set at 2
                        // s; the retry at 3 s delivers the first event, and the one at 4 s finds
                        // nothing pending.
                        final Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (pendingCallback) {
                                deliverSignal(signal);
                            }
                        }, 3000);
                    }
                }
            });
            signalMonitor.run();
        }
    }

    public void setListener(CellCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        stopMonitor();
        super.onDestroy();
    }

    /**
     * Can run more than once; after the first call the field is null and later calls do nothing.
     */
    public void stopMonitor() {
        Log.e(TAG, "stopThread");
        try {
            if (null != signalMonitor) {
                signalMonitor.stopThread();
                signalMonitor = null;
            }
        } catch (Exception e) {

        }

    }

    void deliverSignal(CellEvent signal) {
        try {
            // Checked again here because a direct delivery may have happened during the delay.
            if (!pendingCallback) {
                return;
            }
            if (listener != null) {
                listener.onCellChanged(signal);
                pendingCallback = false;
                Logger.debug(TAG, "tryCallbackWhenReady");
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex.toString());
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    public class SignalBinder extends Binder {
        public SignalService getService() {
            return SignalService.this;
        }
    }
}
