/*
 * Runs a foreground Android service that builds a measurement log from live location, network
 * throughput and cell signal readings, then uploads it when the service is destroyed.
 * onStartCommand reads the test settings from the start intent once, posts the foreground
 * notification and starts three monitoring tasks. Their listeners all write into one shared
 * CellServeInfo snapshot and call addLogEntry, which appends a clone to logList. The first mobile
 * network event starts a test chain: ping, then download, then upload, each started from the
 * previous test's completion callback. onDestroy stops every task, wraps logList in a LogFileInfo,
 * optionally writes it as CSV, and posts it as JSON to the server.
 */
package com.telnelix.mobiqos.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.device.names.DeviceNames;
import app.model.ApiResponse;
import app.network2.CellEvent;
import app.network2.CellSignalTask;
import app.network2.DownloadListener;
import app.network2.DownloadTask;
import app.network2.FusedLocationTask;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.NetworkTask;
import app.network2.NetworkTestTask;
import app.network2.PingEvent;
import app.network2.PingEventListener;
import app.network2.PingTask;
import app.network2.ResultListener;
import app.util.AppConfig;
import app.util.CellDataDao;
import app.util.DoubleUtils;
import app.util.FileUtil;
import app.util.RestClient;
import app.util.StringUtils;
import app.util.UserSessionManager;

import com.google.gson.Gson;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.CellServeInfo;
import com.telnelix.mobiqos.data.model.LogFileInfo;

import java.util.ArrayList;
import java.util.Date;

public class AutoLogService extends Service {

    private static final String TAG = AutoLogService.class.getSimpleName();

    /**
     * Guards the setup in onStartCommand so a repeated or redelivered start command does not
     * recreate the tasks or reset logList; nothing shown ever sets it back to false.
     */
    boolean started = false;
    /**
     * Holds clones of currentInfo appended by addLogEntry; created in onStartCommand, and
     * onDestroy saves it only when it has more than five entries.
     */
    ArrayList<CellServeInfo> logList;

    FusedLocationTask locationProvider;
    NetworkTask networkMonitor;
    CellSignalTask cellInfoManager;
    UserSessionManager session;
    /**
     * Working snapshot shared by every listener; each listener overwrites only its own fields, so
     * a logged entry combines the latest location, throughput, cell and ping values known at that
     * moment.
     */
    CellServeInfo currentInfo;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Mode text picked at start (point or route); the upload callback restores it once the last
     * upload run finishes.
     */
    String notificationText = "";

    /**
     * Route mode changes two things: cell events update the snapshot without logging, leaving
     * location events as the main source of entries, and onDestroy saves the file as AUTO_ROUTE
     * without copying single-point location and cell fields into the header.
     */
    boolean isLogRoute = false;

    String userName = "";
    String userToken = "";
    String manufacturer = "";
    String phoneModel = "";
    String androidVersion = "";

    /**
     * Stays true while running; onDestroy clears it so late test callbacks neither start further
     * tests nor change the notification.
     */
    boolean canLog = true;
    /**
     * Set between a speed test's start and finish callbacks; while set and the matching throughput
     * is positive, listeners tag entries with speedServer and a DOWNLOAD_n or UPLOAD_n name.
     */
    boolean downloadActive = false;
    boolean uploadActive = false;

    boolean doPingTest;
    String pingServerIP;
    String pingServerName;
    int pingNumTest;
    int pingNumPackage;
    /**
     * Counts ping events received; when it reaches pingNumTest the download test starts. With
     * pingNumTest 3, the third event brings it to 3 and the chain moves on.
     */
    int pingIndex;
    PingTask pingTest;

    boolean doSpeedTest;
    String speedServer;
    String speedDownloadUrl;
    String speedUploadUrl;
    String speedFileDown;
    String speedFileUp;
    int speedNumTest;
    /**
     * These count finished runs; log names use index + 1, so entries during the first download run
     * are named DOWNLOAD_1.
     */
    int downloadIndex;
    int uploadIndex;
    DownloadTask speedDownloadTest;
    NetworkTestTask speedUploadTest;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start and stop the service.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");

        // Device name lookup runs asynchronously; until the callback fires, manufacturer,
        // phoneModel and androidVersion stay empty, and onDestroy is the only place that reads
        // them.
        DeviceNames.warmUp(getApplicationContext());
        DeviceNames.newResolver(getApplicationContext()).resolve(new DeviceNames.LookupCallback() {
            @Override
            public void onResult(DeviceNames.DeviceInfo deviceInfo, Exception e) {

                manufacturer = deviceInfo.manufacturer;
                // Falls back to the platform manufacturer string when the lookup gives none, then
                // capitalizes whichever value was chosen.
                if (manufacturer == null || manufacturer.equals(""))
                    manufacturer = android.os.Build.MANUFACTURER;
                manufacturer = StringUtils.capitalize(manufacturer);

                phoneModel = deviceInfo.marketName;
                androidVersion = android.os.Build.VERSION.RELEASE;
            }
        });
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // Each task is stopped in its own try block, so an exception while stopping one task does
        // not leave the others running.
        try {
            if (locationProvider != null) {
                locationProvider.stopThread();
                locationProvider = null;
            }
        } catch (Exception ex) {
        }

        try {
            if (networkMonitor != null) {
                networkMonitor.stopThread();
                networkMonitor = null;
            }
        } catch (Exception ex) {
        }

        try {
            if (cellInfoManager != null) {
                cellInfoManager.stopThread();
                cellInfoManager = null;
            }
        } catch (Exception ex) {
        }

        try {
            if (pingTest != null) {
                pingTest.stopThread();
                pingTest = null;
            }
        } catch (Exception ex) {
        }

        try {
            if (speedDownloadTest != null) {
                speedDownloadTest.stopThread();
                speedDownloadTest = null;
            }
        } catch (Exception ex) {
        }

        try {
            if (speedUploadTest != null) {
                speedUploadTest.stop();
                speedUploadTest = null;
            }
        } catch (Exception ex) {
        }

        try {
            Toast toast;
            // Five or fewer entries are not saved and only a message is shown; for example, 5
            // entries produce no file, while 6 go through the save path.
            if (logList.size() <= 5) {
                canLog = false;
                toast = Toast.makeText(getApplicationContext(), "Chưa đủ dữ liệu đo kiểm để lưu.", Toast.LENGTH_LONG);
            } else {
                // The stored preference, false by default, decides whether a CSV copy is written
                // on the device before posting.
                boolean saveLocal = AppMobiQoS.getInstance().getPrefs().getBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", Boolean.FALSE);

                com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
                gsonBuilder.setPrettyPrinting();
                // This format applies to Date fields, such as each entry's DateTime, in the posted
                // JSON body.
                gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm:ss");
                Gson gson = gsonBuilder.create();

                LogFileInfo itemInfo = new LogFileInfo();
                itemInfo.UserName = userName;

                if (isLogRoute) {
                    itemInfo.Type = "AUTO_ROUTE";
                } else {
                    itemInfo.Type = "AUTO_LOG";
                }
                // Name pattern is Type, an underscore, the current yyyyMMdd_HHmmss timestamp, then
                // .csv.
                String fileName = itemInfo.Type + "_" + StringUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".csv";
                itemInfo.FileName = fileName;
                itemInfo.Manufacturer = manufacturer;
                itemInfo.PhoneModel = phoneModel;
                itemInfo.AndroidVersion = androidVersion;
                itemInfo.ListLogDetails = logList;

                // Only point mode copies the last snapshot's location, cell and signal fields into
                // the header; in route mode they keep LogFileInfo's defaults, because the position
                // changes along the route.
                if (itemInfo.Type.equals("AUTO_LOG")) {
                    itemInfo.Longitude = currentInfo.Longitude;
                    itemInfo.Latitude = currentInfo.Latitude;
                    itemInfo.Accuracy = currentInfo.Accuracy;

                    itemInfo.CellId = currentInfo.CellId;
                    itemInfo.CellKey = currentInfo.CellKey;
                    itemInfo.CellType = currentInfo.CellType;
                    itemInfo.SiteKey = currentInfo.SiteKey;

                    itemInfo.Level = currentInfo.Level;
                    itemInfo.Quality = currentInfo.Quality;
                }

                // Files are grouped in one LogFiles subfolder per month (yyyyMM); FullPath is set
                // even when local saving is off, so the posted record always names a path.
                String path = "LogFiles/" + StringUtils.formatDate(new Date(), "yyyyMM");
                String dirPath = FileUtil.getOrCreateSubDir(getApplication(), path);
                String filePath = dirPath + "/" + fileName;
                itemInfo.FullPath = filePath;
                //check local saved
                boolean writeFile = true;
                // writeFile stays true when local saving is off, so the "local write failed"
                // branch below is reached only when a write was attempted and returned false.
                if (saveLocal)
                    writeFile = FileUtil.writeFile(filePath, itemInfo.ToCSV());

                // Must run before canLog is cleared, because updateNotification does nothing once
                // canLog is false.
                updateNotification("Đang lưu dữ liệu về máy chủ...");

                // Cleared before the blocking post so test callbacks arriving meanwhile cannot
                // start new tests or replace the saving notification.
                canLog = false;

                RestClient restClient = new RestClient();
                // A code of 0 counts as success. The checks run in order: server accepted,
                // then local write failed, then the entry was queued through
                // CellDataDao.insertLogFile for a later resend, otherwise a plain send error.
                ApiResponse result = restClient.postForResult("/api/log-file/add", userToken, gson.toJson(itemInfo));
                if (result != null && result.code == 0) {
                    toast = Toast.makeText(getApplicationContext(), "Đã gửi dữ liệu về máy chủ thành công", Toast.LENGTH_LONG);
                } else if (!writeFile)
                    toast = Toast.makeText(getApplicationContext(), "Có lỗi khi lưu file log trên điện thoại, vui lòng kiểm tra lại dung lượng trống và quyền truy cập của ứng dụng.", Toast.LENGTH_LONG);
                else if (CellDataDao.insertLogFile(getApplication(), itemInfo))
                    toast = Toast.makeText(getApplicationContext(), "Có lỗi khi gửi dữ liệu về máy chủ, chương trình sẽ tự động gửi lại sau.", Toast.LENGTH_LONG);
                else
                    toast = Toast.makeText(getApplicationContext(), "Có lỗi khi gửi dữ liệu về máy chủ.", Toast.LENGTH_LONG);
            }

            // One toast is shown for whichever branch ran; id 2 is the foreground notification
            // posted by startForeground and updated by updateNotification.
            toast.show();
            notificationManager.cancel(2);
            super.onDestroy();
        } catch (Exception e) {
            // Any exception in the save path is only logged; canLog is still cleared so late
            // callbacks stay inert.
            try {
                canLog = false;
                Log.e(TAG, e.toString());
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");

        // All setup runs only on the first start command; later commands skip straight to the
        // return.
        if (!started) {
            logList = new ArrayList<CellServeInfo>();
            currentInfo = new CellServeInfo();

            //input from UI
            userName = intent.getStringExtra("userName");
            userToken = intent.getStringExtra("userToken");
            isLogRoute = intent.getBooleanExtra("isLogRoute", false);

            // Missing extras give null strings and zero counts; with pingNumTest 0, the first ping
            // event already makes pingIndex 1, which is at least 0, so the chain moves to the
            // download test.
            doPingTest = intent.getBooleanExtra("doPingTest", false);
            pingServerIP = intent.getStringExtra("pingServerIP");
            pingServerName = intent.getStringExtra("pingServerName");
            pingNumPackage = intent.getIntExtra("pingNumPackage", 0);
            pingNumTest = intent.getIntExtra("pingNumTest", 0);

            doSpeedTest = intent.getBooleanExtra("doSpeedTest", false);
            speedServer = intent.getStringExtra("speedServer");
            speedDownloadUrl = intent.getStringExtra("speedDownloadUrl");
            speedUploadUrl = intent.getStringExtra("speedUploadUrl");
            speedFileDown = intent.getStringExtra("speedFileDown");
            speedFileUp = intent.getStringExtra("speedFileUp");
            speedNumTest = intent.getIntExtra("speedNumTest", 0);

            intent.getLongExtra("speedFileSizeDown", 0);
            intent.getLongExtra("speedFileSizeUp", 0);

            pingIndex = 0;
            downloadIndex = 0;
            uploadIndex = 0;

            // The channel id is used only here, while notification id 2 ties together
            // startForeground, updateNotification and the cancel in onDestroy.
            String channelId = "channel_02";
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Since android Oreo notification channel is needed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence channelName = getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(channel);
            }
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity; SINGLE_TOP reuses it when it is already
            // on top instead of stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notificationText = "Đang chạy đo kiểm tự động: vị trí hiện tại.";
            if (isLogRoute)
                notificationText = "Đang chạy đo kiểm tự động: quãng đường di chuyển.";

            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentText(notificationText)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent);
            Notification notification = notificationBuilder.build();

            startForeground(2, notification);

            // Location listener: a failure or an empty event zeroes the coordinates, which makes
            // addLogEntry skip entries until a new fix arrives; a valid fix logs an entry in both
            // modes.
            if (locationProvider == null) {
                locationProvider = new FusedLocationTask(getApplication());
                locationProvider.setListener(new LocationEventListener() {
                    @Override
                    public void onLocationFailed() {
                        currentInfo.Longitude = 0;
                        currentInfo.Latitude = 0;
                        currentInfo.Accuracy = 0;
                    }

                    @Override
                    public void onLocationEvent(LocationEvent event) {
                        if (event != null && event.location != null) {
                            // Coordinates are rounded to 7 decimal places and accuracy to 1 before
                            // storing.
                            currentInfo.Longitude = DoubleUtils.roundDouble(event.location.getLongitude(), 7);
                            currentInfo.Latitude = DoubleUtils.roundDouble(event.location.getLatitude(), 7);
                            currentInfo.Accuracy = DoubleUtils.roundDouble(event.location.getAccuracy(), 1);

                            currentInfo.IpAddress = "";
                            currentInfo.LogName = "";
                            String logType = AppConfig.TestType.signal;
                            // Download takes precedence over upload when both are active;
                            // otherwise the entry is a plain signal entry with empty IpAddress and
                            // LogName.
                            if(downloadActive && currentInfo.Download > 0) {
                                currentInfo.IpAddress = speedServer;
                                currentInfo.LogName = "DOWNLOAD_" + (downloadIndex + 1);
                                logType = AppConfig.TestType.download;
                            } else if (uploadActive && currentInfo.Upload > 0) {
                                currentInfo.IpAddress = speedServer;
                                currentInfo.LogName = "UPLOAD_" + (uploadIndex + 1);
                                logType = AppConfig.TestType.upload;
                            }

                            addLogEntry(logType);
                        } else {
                            currentInfo.Longitude = 0;
                            currentInfo.Latitude = 0;
                            currentInfo.Accuracy = 0;
                        }
                    }
                });
                locationProvider.run();
            }

            // Network listener: only mobile transport copies throughput; any other transport
            // zeroes it, so speed-test tags cannot be applied off mobile data.
            if (networkMonitor == null) {
                networkMonitor = new NetworkTask(getApplication());
                networkMonitor.setListener(new NetworkEventListener() {
                    @Override
                    public void onNetworkEvent(NetworkEvent event) {
                        if (event != null) {
                            currentInfo.TransportType = event.transportType;

                            if (currentInfo.TransportType.equals(AppConfig.NetworkType.mobile)) {
                                currentInfo.Download = event.download;
                                currentInfo.Upload = event.upload;

                                currentInfo.IpAddress = "";
                                currentInfo.LogName = "";
                                String logType = "";
                                // This listener logs only while a speed test is active with
                                // positive throughput; other network events update the snapshot
                                // without adding an entry.
                                if(downloadActive && currentInfo.Download > 0) {
                                    currentInfo.IpAddress = speedServer;
                                    currentInfo.LogName = "DOWNLOAD_" + (downloadIndex + 1);
                                    logType = AppConfig.TestType.download;
                                    addLogEntry(logType);
                                } else if (uploadActive && currentInfo.Upload > 0) {
                                    currentInfo.IpAddress = speedServer;
                                    currentInfo.LogName = "UPLOAD_" + (uploadIndex + 1);
                                    logType = AppConfig.TestType.upload;
                                    addLogEntry(logType);
                                }

                                // Mobile events keep starting the chain until a ping task exists;
                                // without ping, startDownloadTest is called on each mobile event
                                // but returns early once its task exists.
                                if (pingTest == null) {
                                    if (doPingTest)
                                        startPingTest();
                                    else if (doSpeedTest)
                                        startDownloadTest();
                                }
                            } else {
                                currentInfo.Download = 0;
                                currentInfo.Upload = 0;
                            }
                        }
                    }
                });
                networkMonitor.run();
            }

            if(cellInfoManager == null) {
                // The cell task receives the stored session's user id and token.
                session = new UserSessionManager(getApplication());
                cellInfoManager = new CellSignalTask(getApplication());
                cellInfoManager.setUserId(session.getUserId());
                cellInfoManager.setUserToken(session.getUserToken());
                cellInfoManager.setListener(new ResultListener() {
                    @Override
                    public void onResult(CellEvent event) {
                        if(event != null) {
                            // Readings identical in these six fields are dropped with no entry; a
                            // change in any other field alone, such as Lac or Ta, is dropped as
                            // well.
                            if(currentInfo.CellId.equals(event.cellId)
                                    && currentInfo.Quality.equals(event.quality)
                                    && currentInfo.NodeId.equals(event.nodeId)
                                    && currentInfo.Level.equals(event.level)
                                    && currentInfo.LteSnr.equals(event.lteSnr)
                                    && currentInfo.NetWorkType.equals(event.netType))
                                return;

                            currentInfo.Level = event.level;
                            currentInfo.Quality = event.quality;
                            currentInfo.Operator = event.operator;
                            currentInfo.NetWorkType = event.netType;
                            currentInfo.CellType = event.cellType;
                            currentInfo.CellId = event.cellId;
                            currentInfo.Lac = event.lac;
                            currentInfo.CI = event.ci;
                            currentInfo.LteCqi = event.lteCqi;
                            currentInfo.LtePci = event.ltePci;
                            currentInfo.LteSnr = event.lteSnr;
                            currentInfo.Arfcn = event.arfcn;
                            currentInfo.Psc = event.psc;
                            currentInfo.Bsic = event.bsic;
                            currentInfo.NodeId = event.nodeId;
                            currentInfo.Ta = event.ta;

                            currentInfo.IpAddress = "";
                            currentInfo.LogName = "";

                            // Keys come from the matched cell data when there is one; otherwise
                            // they are cleared so a previous cell's keys are not carried onto the
                            // new cell.
                            if(event.hasCell()) {
                                currentInfo.CellKey = event.cellData.CellKey;
                                currentInfo.SiteKey = event.cellData.SiteKey;
                            } else {
                                currentInfo.CellKey = "";
                                currentInfo.SiteKey = "";
                            }

                            // In point mode every changed cell reading is logged, tagged like the
                            // other listeners; in route mode the snapshot is only updated.
                            if (!isLogRoute) {
                                String logType = AppConfig.TestType.signal;
                                if(downloadActive && currentInfo.Download > 0) {
                                    currentInfo.IpAddress = speedServer;
                                    currentInfo.LogName = "DOWNLOAD_" + (downloadIndex + 1);
                                    logType = AppConfig.TestType.download;
                                } else if (uploadActive && currentInfo.Upload > 0) {
                                    currentInfo.IpAddress = speedServer;
                                    currentInfo.LogName = "UPLOAD_" + (uploadIndex + 1);
                                    logType = AppConfig.TestType.upload;
                                }
                                addLogEntry(logType);
                            }
                        }
                    }
                });
                cellInfoManager.run();
            }

            started = true;
        }

        // The settings come only with the start intent, so a restart after the process is killed
        // gets that intent again rather than a null one.
        return Service.START_REDELIVER_INTENT;
    }

    void addLogEntry(String logType) {
        try {
            // Skips entries until a cell reading exists (Level set) and a fix exists (neither
            // coordinate zero); a coordinate of exactly 0 is treated as no fix.
            if(currentInfo.Level == null)
                return;
            if(currentInfo.Longitude == 0 || currentInfo.Latitude == 0)
                return;

            currentInfo.DateTime = new Date();
            // Cloning keeps later snapshot changes out of stored entries; an empty logType leaves
            // LogType as it was cloned.
            CellServeInfo logInfo = (CellServeInfo) currentInfo.clone();
            if(!logType.equals(""))
                logInfo.LogType = logType;

            Log.e("CellServeInfo", logInfo.toString());

            logList.add(logInfo);
        } catch (Exception ex) {
            Log.e(TAG + " ", ex.toString());
        }
    }

    /**
     * Three guards: logging still active, speed tests requested, and no download task yet, so
     * repeated calls start at most one download task.
     */
    void startDownloadTest() {
        if(!canLog) return;
        if(!doSpeedTest)
            return;
        if(speedDownloadTest != null)
            return;

        // The download address is speedDownloadUrl with speedFileDown appended, and the task runs
        // speedNumTest times.
        speedDownloadTest = new DownloadTask(getApplication(), speedServer, speedDownloadUrl + speedFileDown, speedNumTest);
        speedDownloadTest.setListener(new DownloadListener() {

            @Override
            public void onDownloadStarted() {
                downloadActive = true;
            }

            @Override
            public void onDownloadFinished() {
                downloadActive = false;
                downloadIndex++;
                if (downloadIndex >= speedNumTest)
                    startUploadTest();
            }
        });
        updateNotification("Đang chạy đo tốc độ download");
        speedDownloadTest.run();
    }

    /**
     * Guarded like startDownloadTest, so at most one ping task is created while logging is active.
     */
    void startPingTest() {
        if(!canLog) return;
        if(pingTest != null)
            return;
        if(!doPingTest)
            return;

        pingTest = new PingTask(getApplication(), pingServerName, pingServerIP, pingNumPackage, pingNumTest);
        pingTest.setListener(new PingEventListener() {

            @Override
            public void onPingEvent(PingEvent event) {
                // Ping results are logged only when the last known transport is mobile, then
                // zeroed so later signal or location entries do not repeat them; pingIndex
                // advances in either case.
                if(currentInfo.TransportType.equals(AppConfig.NetworkType.mobile)) {
                    currentInfo.PingAvg = event.pingLog.PingAvg;
                    currentInfo.PingMin = event.pingLog.PingMin;
                    currentInfo.PingMax = event.pingLog.PingMax;
                    currentInfo.PingLoss = event.pingLog.PingLoss;
                    currentInfo.PingNumReceived = event.pingLog.PingNumReceived;
                    currentInfo.PingNumSent = event.pingLog.PingNumSent;

                    currentInfo.IpAddress = pingServerIP;
                    currentInfo.LogName = "PING_" + (pingIndex + 1);

                    String logType = AppConfig.TestType.ping;
                    addLogEntry(logType);

                    currentInfo.PingAvg = 0;
                    currentInfo.PingMin = 0;
                    currentInfo.PingMax = 0;
                    currentInfo.PingLoss = 0;
                    currentInfo.PingNumReceived = 0;
                    currentInfo.PingNumSent = 0;
                }

                pingIndex++;
                if(pingIndex >= pingNumTest)
                    if(doSpeedTest)
                        startDownloadTest();
            }
        });
        updateNotification("Đang chạy đo kiểm ping");
        pingTest.run();
    }

    void startUploadTest() {
        if(!canLog) return;
        if(!doSpeedTest)
            return;
        if(speedUploadTest != null)
            return;

        // The upload task receives both base URLs plus the upload file name and the same run count
        // as the download test.
        speedUploadTest = new NetworkTestTask(getApplication(), speedServer, speedDownloadUrl, speedUploadUrl, speedFileUp, speedNumTest);
        speedUploadTest.setListener(new DownloadListener() {

            @Override
            public void onDownloadStarted() {
                uploadActive = true;
            }

            @Override
            public void onDownloadFinished() {
                // After the last upload run the notification returns to the mode text; nothing
                // further in the chain starts.
                uploadActive = false;
                uploadIndex++;
                if(uploadIndex >= speedNumTest)
                    updateNotification(notificationText);
            }
        });
        updateNotification("Đang chạy đo tốc độ upload");
        speedUploadTest.run();
    }

    void updateNotification(String text) {
        // Does nothing after onDestroy clears canLog; otherwise it relies on notificationBuilder
        // and notificationManager set in onStartCommand and reposts under the foreground id 2.
        if(!canLog) return;

        notificationBuilder.setContentText(text);

        notificationManager.notify(2, notificationBuilder.build());
    }

}
