/*
 * Drives automatic logging end to end through the real activity and services under Robolectric.
 * Each test logs in with AppDriver and opens the dialog from the options menu. It then plays the
 * host: it creates the service the app started and feeds it a cell, GPS fixes and a network.
 * Results are read back from the test server's JSON data, the app database, the CSV files, toasts,
 * shown dialogs and the StatusBar shadow. Time moves only when later idles the main looper, and
 * Waits.until polls for work finished elsewhere. The service controller kept in a field is
 * destroyed after each test unless the test destroyed it and nulled the field.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.g.a.callbacks.LocationCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.TestAppMobiQoS;
import com.telnelix.mobiqos.service.AutoLogService;
import com.telnelix.mobiqos.service.AutoRouteService;
import com.telnelix.mobiqos.service.GPSService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Automatic logging, from MainActivity's options menu item "Đo tự động". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoLogTest.StatusBar.class)
public class AutoLogTest {
    /** The status bar as the user watches it: every text posted to the notifications, in order. */
    @Implements(NotificationManager.class)
    public static class StatusBar extends ShadowNotificationManager {
        /**
         * The list is synchronized because it is read by the test thread while notifications may
         * be posted from other threads. The test that counts texts clears it first.
         */
        static final List<String> texts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // The text is recorded before the base shadow stores the notification. The list
            // therefore keeps every post in order, while the manager keeps only the latest per tag
            // and id.
            texts.add(text(notification));
            super.notify(tag, id, notification);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    /**
     * The field is held so that stopServices can destroy a running service. Tests that destroy the
     * service themselves set it to null so it is not destroyed twice.
     */
    private ServiceController<? extends android.app.Service> service;
    /**
     * This is the latitude of the last fix sent. move raises it before each fix, so after any move
     * it matches the latest location, and assertions compare server and CSV latitudes with it.
     */
    private double north = 21.0285;

    @After
    public void stopServices() {
        if (service != null) {
            service.destroy();
        }
    }

    static String text(Notification notification) {
        // This reads the content text the notification builder puts in extras. A notification
        // without one throws here.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void later(long millis) {
        // idleFor advances the paused main looper's clock and runs every task due by then, so
        // delayed posts fire without real waiting. It does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether an alert with the message was shown. */
    private static boolean alerted(String message) {
        // Every dialog shown since the last ShadowDialog.reset is listed, so an alert that has
        // since been dismissed still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null", so a dialog without a message is
            // skipped rather than throwing.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Logs in as kythuat with location permitted and on (or off). */
    private void login(boolean locationOn) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // Both location providers follow locationOn, so passing false leaves no provider enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        screen = AppDriver.loginToMain("kythuat", "kythuat1");
        main = screen.get();
    }

    /** Logs in and taps the auto-log menu item. */
    private MenuItem tapAutoLog(boolean locationOn) {
        login(locationOn);
        // Item 0 is the first options item. Its title is checked so that a reordered menu fails
        // here instead of tapping something else.
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(0);
        assertEquals("Đo tự động", item.getTitle().toString());
        // This calls the handler directly, as a tap would. later(100) then runs what the handler
        // posted to the main looper.
        main.onOptionsItemSelected(item);
        later(100);
        return item;
    }

    /** The open auto-log dialog once both server lists have loaded. */
    private static AlertDialog autoLogDialog() {
        // The latest dialog should be the one the menu item opened. The title assertion fails fast
        // if another dialog came last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Đo kiểm tự động", shadowOf(dialog).getTitle().toString());
        View bar = dialog.findViewById(R.id.autoLogDialog_ProgressBar);
        // Loading is finished once the progress bar is GONE. The method polls because idling the
        // looper alone may not finish it.
        Waits.until("the server lists", () -> bar.getVisibility() == View.GONE);
        return dialog;
    }

    private static void choose(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
    }

    /** Taps "Thực hiện" and plays the host: creates and starts the service the app started, and returns its intent. */
    private Intent startAutoLog(AlertDialog dialog) {
        // The real button is clicked, so any click listener that replaced the dialog's default one
        // is the one that runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(100);
        // hostStartedService asserts the app asked to start the service, then creates and starts
        // it with that intent. The dialog's choices arrive as that intent's extras.
        service = AppDriver.hostStartedService(AutoLogService.class);
        return service.getIntent();
    }

    /** Starts auto-logging with the given ping and speed choices (first servers, smallest files, one round). */
    private Intent startAutoLog(boolean ping, boolean speed, boolean route) {
        AlertDialog dialog = autoLogDialog();
        ((CheckBox) dialog.findViewById(R.id.autoLogDialog_chkDoPing)).setChecked(ping);
        ((CheckBox) dialog.findViewById(R.id.autoLogDialog_chkDoSpeed)).setChecked(speed);
        ((CheckBox) dialog.findViewById(R.id.autoLogDialog_chkLogRoute)).setChecked(route);
        // Position 0 of each file list gives the 512000-byte transfers checked in the snapshot
        // test.
        choose(dialog, R.id.autoLogDialog_spinnerSpeedFileDown, 0);
        choose(dialog, R.id.autoLogDialog_spinnerSpeedFileUp, 0);
        return startAutoLog(dialog);
    }

    /** The phone camps on an LTE cell of Viettel, gets a GPS fix and comes online on the mobile network. */
    private void feedDevice() {
        // This also grants location and phone permissions and enables both location providers.
        AppDriver.onViettelLte();
        // eNB 291 and sector 69 give cell id 291*256+69 = 74565 at RSRP -85. The logs show this
        // cell as CellId "291-69" with Level -85.
        AppDriver.serve(AppDriver.lte(291, 69, -85));
        // This sends the first GPS fix and advances the looper 11 s.
        move(1);
        // No link is given, so the callbacks get availability and cellular capabilities but no
        // addresses.
        AppDriver.connect(NetworkCapabilities.TRANSPORT_CELLULAR, null);
        later(100);
    }

    /** The phone moves north in steps of about 11 m, one GPS fix every 11 s. */
    private void move(int fixes) {
        for (int i = 0; i < fixes; i++) {
            // 0.0001 degrees of latitude is about 11 m. The field is updated before the fix is
            // sent, so it names the latest fix.
            AppDriver.locate(north += 0.0001, 105.8542);
            // Each fix is followed by 11 s of looper time, so six moves span 66 s.
            later(11000);
        }
    }

    /** The user's latest log on the server. */
    private static JsonObject lastLog() {
        JsonArray logs = TestAppMobiQoS.server.data.getAsJsonArray("Logs");
        // The last element of the server's Logs array is taken as the newest. With an empty array,
        // get(-1) throws.
        return logs.get(logs.size() - 1).getAsJsonObject();
    }

    @Test
    public void dialogNeedsLocationLoadsBothListsAndStartsTheService() {
        // With both providers off, the menu item shows the GPS alert instead of the dialog.
        tapAutoLog(false);
        assertTrue(alerted("Vui lòng bật GPS trước khi thực hiện."));

        // Only GPS is switched on, and that is enough for the dialog to open on the second tap.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(0);
        main.onOptionsItemSelected(item);
        later(100);
        AlertDialog dialog = autoLogDialog();
        Spinner pings = dialog.findViewById(R.id.autoLogDialog_spinnerServerPing);
        Spinner speeds = dialog.findViewById(R.id.autoLogDialog_spinnerSpeedServer);
        // The counts are the test server's three ping servers and two speed servers.
        assertEquals(3, pings.getCount());
        assertEquals(2, speeds.getCount());
        ((CheckBox) dialog.findViewById(R.id.autoLogDialog_chkLogRoute)).setChecked(true);
        // Checking the route box posts a toast, and the looper is idled so the toast appears
        // before it is read.
        later(100);
        assertEquals("Đo trên quãng đường di chuyển của bạn", ShadowToast.getTextOfLatestToast());
        choose(dialog, R.id.autoLogDialog_spinnerServerPing, 1);
        choose(dialog, R.id.autoLogDialog_spinnerPingNumSend, 2);
        choose(dialog, R.id.autoLogDialog_spinnerPingNumPackage, 1);
        choose(dialog, R.id.autoLogDialog_spinnerSpeedServer, 1);
        choose(dialog, R.id.autoLogDialog_spinnerSpeedFileDown, 0);
        choose(dialog, R.id.autoLogDialog_spinnerSpeedFileUp, 3);
        choose(dialog, R.id.autoLogDialog_spinnerSpeedNumSend, 1);
        Intent start = startAutoLog(dialog);

        assertEquals("Đang chạy đo kiểm tự động.", ShadowToast.getTextOfLatestToast());
        assertTrue(start.getBooleanExtra("isLogRoute", false));
        // The values are joined with spaces so one failing assertion shows every differing extra
        // at once.
        assertEquals("127.0.0.2 Đà Nẵng - Loopback 3 10", start.getStringExtra("pingServerIP") + " " + start.getStringExtra("pingServerName")
                + " " + start.getIntExtra("pingNumTest", 0) + " " + start.getIntExtra("pingNumPackage", 0));
        assertEquals("Hồ Chí Minh - Speed 500K.test 5M.test 2", start.getStringExtra("speedServer") + " " + start.getStringExtra("speedFileDown")
                + " " + start.getStringExtra("speedFileUp") + " " + start.getIntExtra("speedNumTest", 0));
        assertTrue(start.getStringExtra("speedUploadUrl").endsWith("/speedtest/hcm/upload"));
        // This is the notification the service passed to startForeground. Its text names route
        // mode because isLogRoute was set.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Đang chạy đo kiểm tự động: quãng đường di chuyển.", text(shown));
        assertEquals("channel_02", shown.getChannelId());
        // The same MenuItem now carries the stop title while the service runs.
        assertEquals("Dừng đo tự động", item.getTitle().toString());

        // The screen closes while the service runs on: a message from the service no longer reaches it.
        screen.pause().stop().destroy();
        // The reset means only dialogs shown after the activity is destroyed are checked below.
        ShadowDialog.reset();
        // A message is sent by hand on the service's broadcast action, as if the service had
        // reported.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("service.AutoLogService.broadcast").putExtra("service.AutoLogService.message", "Đã lưu"));
        later(100);
        // Any dialog shown now must be built on some context other than the destroyed activity.
        for (Dialog shownLater : ShadowDialog.getShownDialogs()) {
            assertNotSame(main, ((ContextWrapper) shownLater.getContext()).getBaseContext());
        }
    }

    @Test
    public void missingServerListsAreNoticedAndNothingStarts() {
        for (String list : Arrays.asList("PingServers", "SpeedServers")) {
            for (JsonElement server : TestAppMobiQoS.server.data.getAsJsonArray(list)) {
                // Every server is marked Valid false before login, so neither list gives a usable
                // server to the dialog.
                server.getAsJsonObject().addProperty("Valid", false);
            }
        }
        tapAutoLog(true);
        AlertDialog dialog = autoLogDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(100);
        assertTrue(alerted("Chưa có dữ liệu máy chủ ping"));
        ((CheckBox) dialog.findViewById(R.id.autoLogDialog_chkDoPing)).setChecked(false);
        // Ping is checked by default, so the ping list is validated first. Unchecking ping moves
        // the check to the speed list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(100);
        assertTrue(alerted("Chưa có dữ liệu máy chủ speedtest"));
        // After each failed check the dialog stays open, and no service start has been requested.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceLogsSnapshotsPingsThenDownloadsAndUploads() {
        tapAutoLog(true);
        startAutoLog(true, true, false);
        // The list is cleared here so only texts posted after the device is fed are counted: three
        // test phases, then the location status.
        StatusBar.texts.clear();
        feedDevice();
        // The method polls because pings and transfers do not finish by idling the looper. Four
        // texts mean the upload phase has ended.
        Waits.until("the tests to end", () -> StatusBar.texts.size() == 4);
        assertEquals(Arrays.asList("Đang chạy đo kiểm ping", "Đang chạy đo tốc độ download", "Đang chạy đo tốc độ upload",
                "Đang chạy đo kiểm tự động: vị trí hiện tại."), StatusBar.texts);
        List<String> transfers = new ArrayList<>();
        for (JsonElement transfer : TestAppMobiQoS.server.data.getAsJsonArray("SpeedTransfers")) {
            transfers.add(transfer.getAsJsonObject().get("Kind").getAsString() + " " + transfer.getAsJsonObject().get("Bytes").getAsLong());
        }
        // File position 0 makes each transfer 512000 bytes. The server records a ZIP transfer
        // between the download and the upload.
        assertEquals(Arrays.asList("DOWNLOAD 512000", "ZIP 512000", "UPLOAD 512000"), transfers);

        // More fixes add points after the tests. The log is read only after destroy, so stopping
        // the service is what posts it.
        move(4);
        service.destroy();
        service = null;
        JsonObject log = lastLog();
        // north is the last fix, so the log's latitude is that of the latest point. Level -85 is
        // the served cell's RSRP.
        assertEquals("kythuat AUTO_LOG -85 " + north, log.get("UserName").getAsString() + " " + log.get("Type").getAsString() + " "
                + log.get("Level").getAsInt() + " " + log.get("Latitude").getAsDouble());
        List<String> points = new ArrayList<>();
        for (JsonElement element : log.getAsJsonArray("ListLogDetails")) {
            JsonObject point = element.getAsJsonObject();
            points.add(point.get("LogType").getAsString() + " " + point.get("LogName").getAsString() + " " + point.get("Level").getAsInt()
                    + " " + point.get("CellId").getAsString() + " " + point.get("PingNumReceived").getAsInt());
        }
        // points.toString() is the failure message, so a miss lists every point. The PING point
        // received 5 replies, while the SIGNAL point has an empty LogName and 0 received.
        assertTrue(points.toString(), points.contains("PING PING_1 -85 291-69 5"));
        assertTrue(points.toString(), points.contains("SIGNAL  -85 291-69 0"));
        assertEquals("Đã gửi dữ liệu về máy chủ thành công", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenuSavesTheRouteAndPostsIt() throws Exception {
        // Local saving is switched on before login so the CSV checked below gets written.
        AppMobiQoS.getInstance().getPrefs().putBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", true);
        MenuItem item = tapAutoLog(true);
        startAutoLog(false, false, true);
        feedDevice();
        // One fix from feedDevice plus six here makes 7 fixes, matching the 7 log details. The CSV
        // has 8 lines, one more than that.
        move(6);
        stopFromMenu(item);

        JsonObject log = lastLog();
        String name = log.get("FileName").getAsString();
        assertTrue(name, name.matches("AUTO_ROUTE_\\d{8}_\\d{6}\\.csv"));
        assertEquals(7, log.getAsJsonArray("ListLogDetails").size());
        // AUTO_ROUTE_ is 11 characters, so substring(11, 17) takes the first six of the eight
        // digits, which name the CSV's folder under LogFiles.
        List<String> csv = Files.readAllLines(new File(app.getExternalFilesDir(null), "LogFiles/" + name.substring(11, 17) + "/" + name).toPath());
        assertEquals(8, csv.size());
        // The last CSV line holds the served cell and the latest fix's latitude.
        assertTrue(csv.get(7), csv.get(7).contains(",291-69,") && csv.get(7).contains("," + north + ","));
        assertEquals("Đã gửi dữ liệu về máy chủ thành công", ShadowToast.getTextOfLatestToast());
        // Notification id 2 is gone once the service has stopped.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
        assertEquals("Đo tự động", item.getTitle().toString());
    }

    @Test
    public void stopWithFiveEntriesOrFewerSavesNothing() {
        // The log count is taken before login, so any log posted during the test shows as a
        // difference.
        int before = TestAppMobiQoS.server.data.getAsJsonArray("Logs").size();
        MenuItem item = tapAutoLog(true);
        startAutoLog(false, false, true);
        feedDevice();
        // One fix from feedDevice plus four here makes 5, within the limit in the method's name.
        // The test above reaches 7.
        move(4);
        stopFromMenu(item);
        assertEquals("Chưa đủ dữ liệu đo kiểm để lưu.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, TestAppMobiQoS.server.data.getAsJsonArray("Logs").size());
    }

    @Test
    public void stopDuringTheUploadsSendsNoMore() throws Exception {
        // The speed server takes its time over the first upload.
        AtomicInteger uploads = new AtomicInteger();
        // The latch is released only after the service is destroyed, so the first upload is held
        // open until the stop has happened.
        CountDownLatch stopped = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below for the upload URL.
        HttpServer speed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        speed.createContext("/", exchange -> {
            // The body is read in full before the response, so the client finishes sending its
            // upload.
            StubServer.readAll(exchange.getRequestBody());
            // Only the first request waits. Any later upload is answered at once and counted.
            if (uploads.incrementAndGet() == 1) {
                try {
                    // The 20-second bound stops the handler thread from waiting forever if
                    // countDown is never reached.
                    stopped.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        speed.start();
        // Only the first speed server points here, and starting with position 0 selects it.
        TestAppMobiQoS.server.data.getAsJsonArray("SpeedServers").get(0).getAsJsonObject()
                .addProperty("UploadUrl", "http://127.0.0.1:" + speed.getAddress().getPort() + "/upload");
        tapAutoLog(true);
        // Test-count position 1 gives two speed tests, so a second upload would follow the first
        // if nothing stopped it.
        choose(autoLogDialog(), R.id.autoLogDialog_spinnerSpeedNumSend, 1);
        startAutoLog(true, true, false);
        feedDevice();
        Waits.until("the first of two uploads", () -> uploads.get() == 1);

        service.destroy();
        service = null;
        stopped.countDown();
        // The method polls until the cached zip of the upload file is gone, then reads the count.
        Waits.until("the upload task to end", () -> !new File(app.getCacheDir(), "500K.test.zip").exists());
        speed.stop(0);
        // Still one, so no upload was sent after the service was destroyed.
        assertEquals(1, uploads.get());
    }

    @Test
    public void unreachableServerQueuesTheLog() {
        MenuItem item = tapAutoLog(true);
        startAutoLog(false, false, false);
        feedDevice();
        move(6);
        // The test server is stopped before the stop from the menu, so posting fails and the app
        // reports it will resend.
        TestAppMobiQoS.server.stop();
        stopFromMenu(item);
        assertEquals("Có lỗi khi gửi dữ liệu về máy chủ, chương trình sẽ tự động gửi lại sau.", ShadowToast.getTextOfLatestToast());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mobiqos.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT TYPE, USER_NAME FROM LOG_FILES", null)) {
            // The last row returned is taken as the queued log.
            assertTrue(row.moveToLast());
            assertEquals("AUTO_LOG kythuat", row.getString(0) + " " + row.getString(1));
        }
    }

    /**
     * The host reports the service as running in the foreground; "Dừng đo tự động" asks, "Có" stops it and the host
     * destroys it.
     */
    private void stopFromMenu(MenuItem item) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AutoLogService.class);
        running.foreground = true;
        // The service is listed as running in the foreground so the menu can show the stop title.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // The menu is rebuilt so its title is worked out again from the running services.
        main.invalidateOptionsMenu();
        later(100);
        assertEquals("Dừng đo tự động", shadowOf(main).getOptionsMenu().findItem(0).getTitle().toString());
        main.onOptionsItemSelected(item);
        later(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bạn có muốn dừng đo kiểm tự động không?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(100);
        // Confirming only asks the system to stop the service. The test then empties the running
        // list and destroys the service itself.
        assertEquals(AutoLogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        service.destroy();
        service = null;
        later(100);
    }

    @Test
    public void routeServiceAndGpsServiceRunTheirTasks() {
        login(true);
        ShadowLog.clear();
        // The count is taken after login, so the service's own registration shows as exactly one
        // more callback.
        int callbacks = shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
        service = Robolectric.buildService(AutoRouteService.class).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Đang chạy đo kiểm tự động", text(shown));
        // Id 3 keeps this notification apart from the auto-log service's id 2.
        assertEquals(3, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(callbacks + 1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());

        IBinder[] bound = new IBinder[1];
        // loginToMain already handed Robolectric a binder for GPSService, and this binding
        // receives it once the looper idles.
        app.bindService(new Intent(app, GPSService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, android.content.Context.BIND_AUTO_CREATE);
        later(100);
        assertTrue(bound[0] instanceof GPSService.LocalBinder);
        List<Location> fixes = new ArrayList<>();
        ((GPSService.LocalBinder) bound[0]).getService().setListener(new LocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                fixes.add(location);
            }

            @Override
            public void onLocationUnavailable() {
            }
        });
        move(1);
        boolean fix = false;
        for (ShadowLog.LogItem entry : ShadowLog.getLogsForTag("GPSService")) {
            // Only the first seven characters of the latitude are compared, so the check does not
            // depend on how many digits the log prints.
            fix |= entry.msg.contains("gps") && entry.msg.contains(String.valueOf(north).substring(0, 7));
        }
        assertTrue(fix);
        // The 1e-9 tolerance allows for floating-point error in the listener's copy of the
        // latitude.
        assertEquals("the bound client gets the fix", north, fixes.get(fixes.size() - 1).getLatitude(), 1e-9);
        // With GPS turned off, the network provider's fixes are reported again.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        later(100);
        Location fromNetwork = new Location(LocationManager.NETWORK_PROVIDER);
        fromNetwork.setLatitude(21.0502);
        fromNetwork.setLongitude(105.8542);
        fromNetwork.setTime(System.currentTimeMillis());
        // With GPS off, this network fix must appear in the service's log.
        shadowOf(locations).simulateLocation(fromNetwork);
        later(100);
        boolean networkFix = false;
        for (ShadowLog.LogItem entry : ShadowLog.getLogsForTag("GPSService")) {
            networkFix |= entry.msg.contains("network") && entry.msg.contains("21.0502");
        }
        assertTrue(networkFix);

        service.destroy();
        service = null;
        // Destroying the service removes its network callback, bringing the count back to the
        // starting value.
        assertEquals(callbacks, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }
}
