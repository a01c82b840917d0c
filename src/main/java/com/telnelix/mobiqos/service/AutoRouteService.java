/*
 * Runs as a foreground service that, on its first start command, launches three background tasks
 * (fused location, network speed and cell signal) and merges their callbacks into one shared
 * CellServeInfo record. Each listener overwrites only its own group of fields plus DateTime, so
 * the record holds the latest value from each source and DateTime marks whichever source reported
 * last. The started flag makes later start commands do nothing beyond returning START_STICKY, and
 * onDestroy stops each task that was created.
 */
package com.telnelix.mobiqos.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.network2.CellEvent;
import app.network2.CellSignalTask;
import app.network2.FusedLocationTask;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.NetworkTask;
import app.network2.ResultListener;
import app.util.AppConfig;
import app.util.UserSessionManager;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import java.util.Date;

public class AutoRouteService extends Service {
    private static final String TAG = AutoRouteService.class.getSimpleName();

    /**
     * Guards onStartCommand so the notification and the three tasks are set up once per service
     * instance; a fresh instance after a restart begins with it false again.
     */
    boolean started = false;
    /**
     * Shared record written by all three listeners; it is created in onStartCommand before any
     * task is started, so no callback sees it null.
     */
    CellServeInfo serveinfo;
    FusedLocationTask locationProvider;
    NetworkTask speedMonitor;
    CellSignalTask signalMonitor;

    UserSessionManager session;
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Each task is stopped in its own try block with any exception ignored, so a failure while
        // stopping one does not keep the other two running.
        try {
            if (null != locationProvider) {
                locationProvider.stopThread();
                locationProvider = null;
            }
        } catch (Exception e) {

        }

        try {
            if (null != speedMonitor) {
                speedMonitor.stopThread();
                speedMonitor = null;
            }
        } catch (Exception e) {

        }

        try {
            if (null != signalMonitor) {
                signalMonitor.stopThread();
                signalMonitor = null;
            }
        } catch (Exception e) {

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Log.d(TAG, "Service started");
        if (!started) {
            serveinfo = new CellServeInfo();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8.0 (API 26); on older versions the
            // channel id given to the builder is ignored. The id channel_03 here and foreground id
            // 3 below are distinct from channel_01 and id 1 used by LocationUpdateFGService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel("channel_03", name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "channel_03");
            notification.setContentText("Đang chạy đo kiểm tự động");
            notification.setSmallIcon(R.mipmap.ic_launcher);
            notification.setContentIntent(pendingIntent);

            // Promoting to foreground before the tasks start keeps the long-running measurement
            // alive while the app is in the background; the notification id must be non-zero.
            startForeground(3, notification.build());

            if (null == locationProvider) {
                locationProvider = new FusedLocationTask(this.getApplication());
                locationProvider.setListener(new LocationEventListener() {
                                     @Override
                                     public void onLocationFailed() {
                                         // On failure the position and accuracy are set to zero
                                         // instead of being left at the previous fix, so a stale
                                         // location is not reported with a fresh DateTime.
                                         serveinfo.DateTime = new Date();
                                         serveinfo.Longitude = 0;
                                         serveinfo.Latitude = 0;
                                         serveinfo.Accuracy = 0;
                                     }

                                     @Override
                                     public void onLocationEvent(LocationEvent locationEvent) {
                                         if (locationEvent != null && locationEvent.location != null) {
                                             serveinfo.DateTime = new Date();
                                             serveinfo.Longitude = locationEvent.location.getLongitude();
                                             serveinfo.Latitude = locationEvent.location.getLatitude();
                                             serveinfo.Accuracy = locationEvent.location.getAccuracy();
                                         } else {
                                             serveinfo.DateTime = new Date();
                                             serveinfo.Longitude = 0;
                                             serveinfo.Latitude = 0;
                                             serveinfo.Accuracy = 0;
                                         }
                                     }
                                 }
                );
                locationProvider.run();
            }

            if (null == speedMonitor) {
                speedMonitor = new NetworkTask(this.getApplication());
                speedMonitor.setListener(new NetworkEventListener() {

                    @Override
                    public void onNetworkEvent(NetworkEvent speedEvent) {
                        if (speedEvent != null) {
                            // Transport type is always recorded, but speed values are kept only
                            // for mobile transport; on any other transport Download and Upload are
                            // zeroed so non-mobile throughput is not attributed to the cell.
                            serveinfo.TransportType = speedEvent.transportType;

                            if (serveinfo.TransportType.equals(AppConfig.NetworkType.mobile)) {
                                serveinfo.DateTime = new Date();
                                serveinfo.Download = speedEvent.download;
                                serveinfo.Upload = speedEvent.upload;
                            } else {
                                serveinfo.DateTime = new Date();
                                serveinfo.Download = 0;
                                serveinfo.Upload = 0;
                            }
                        }
                    }

                });
                speedMonitor.run();
            }

            if (signalMonitor == null) {
                session = new UserSessionManager(this.getApplication());
                signalMonitor = new CellSignalTask(this.getApplication());
                // The signal task receives the stored user id and token before it is started; the
                // session object is created only in this block.
                signalMonitor.setUserId(session.getUserId());
                signalMonitor.setUserToken(session.getUserToken());
                signalMonitor.setListener(new ResultListener() {
                    @Override
                    public void onResult(CellEvent signal) {
                        if (signal != null) {
                            serveinfo.DateTime = new Date();
                            serveinfo.Level = signal.level;
                            serveinfo.Quality = signal.quality;
                            serveinfo.Operator = signal.operator;
                            serveinfo.NetWorkType = signal.netType;
                            serveinfo.CellType = signal.cellType;
                            serveinfo.CellId = signal.cellId;
                            serveinfo.Lac = signal.lac;
                            serveinfo.CI = signal.ci;
                            serveinfo.LteCqi = signal.lteCqi;
                            serveinfo.LtePci = signal.ltePci;
                            serveinfo.LteSnr = signal.lteSnr;
                            serveinfo.Arfcn = signal.arfcn;
                            serveinfo.Psc = signal.psc;
                            serveinfo.Bsic = signal.bsic;
                            serveinfo.NodeId = signal.nodeId;
                            serveinfo.Ta = signal.ta;

                            // Cell and site keys come from cellData only when the event reports a
                            // cell; otherwise they are cleared so keys from a previously served
                            // cell do not stay attached to the new readings.
                            if (signal.hasCell()) {
                                serveinfo.CellKey = signal.cellData.CellKey;
                                serveinfo.SiteKey = signal.cellData.SiteKey;
                            } else {
                                serveinfo.CellKey = "";
                                serveinfo.SiteKey = "";
                            }
                        }
                    }
                });
                signalMonitor.run();
            }
            started = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with started false and sets everything up again.
        return Service.START_STICKY;
    }
}
