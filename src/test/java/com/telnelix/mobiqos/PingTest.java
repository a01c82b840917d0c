/*
 * Robolectric tests of the ping section. They log in through AppDriver, open the ping drawer item
 * and drive its server picker, rounds and packets picker, run screen and history. The helpers
 * build on each other: startRun calls feedDevice before openPing so cell and location are known
 * when the screen opens, then relies on pickServer, whose picker opens by itself. later advances
 * only the main looper, while runs and uploads proceed on other threads in real time. Results are
 * read from screen texts and from the JSON "Logs" array of TestAppMobiQoS.server, which moreLogs
 * and offline also change directly.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.application.TestAppMobiQoS;

import app.ping.fragment.PingDetailFragment;
import app.ping.fragment.PingRunFragment;
import app.ui.dialog.PickNumberPingDialog;
import app.ui.serverlist.ServerListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The ping section (drawer item "ping") as the ping user kythuat uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PingTest.AreaGeocoder.class)
public class PingTest {
    /**
     * Set by openPing and replaced by restart. Tests pause, stop, destroy or recreate the activity
     * through it.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The device's geocoder: a fix near Hà Nội lies in the area "Hà Nội", one elsewhere (out at sea) in
     * no area. While held, a lookup waits for the network, as a slow one does. A lookup made on the main
     * thread, which freezes the screen, is noted.
     */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        /**
         * A latch with count 0 lets await return at once. A test swaps in a count-1 latch to block
         * lookups until countDown, or for at most 20 s; after the timeout the lookup goes on
         * anyway, because await's false result is ignored.
         */
        static volatile CountDownLatch held = new CountDownLatch(0);
        /**
         * Sticky: once any lookup runs on the main looper's thread it stays true, so a single
         * main-thread lookup fails the later assertFalse checks.
         */
        static volatile boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            held.await(20, TimeUnit.SECONDS);
            Address address = new Address(Locale.getDefault());
            // The test is within 0.5 degrees of latitude 21.03. The fix 21.0285 is 0.0015 away and
            // gets "Hà Nội", while a latitude of 0 gets no area; longitude is ignored.
            address.setAdminArea(Math.abs(latitude - 21.03) < 0.5 ? "Hà Nội" : null);
            // Always exactly one address, so callers never see an empty list.
            return Collections.singletonList(address);
        }
    }

    private MainActivity openPing() {
        // Logs in as the ping user.
        controller = AppDriver.loginToMain("kythuat", "kythuat1");
        AppDriver.openDrawerItem(controller.get(), R.id.nav_signal_ping);
        return controller.get();
    }

    /** Closes the app and starts MainActivity again on the same login, back at the ping item. */
    private MainActivity restart() {
        // Tears the activity down fully, so anything the screen shows afterwards must come from
        // storage rather than from the old activity.
        controller.pause().stop().destroy();
        // Rebuilt with the old intent, so the new activity starts as the first one did.
        controller = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup();
        AppDriver.openDrawerItem(controller.get(), R.id.nav_signal_ping);
        return controller.get();
    }

    private static void later(long millis) {
        // Only the main looper moves; worker threads keep running in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown fragment of the type, searched through the child fragments too. */
    static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        // Depth-first, with a fragment checked before its children. A fragment of the right type
        // that is not added is passed over, but its children are still searched.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
            T child = shown(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The open server picker, once it lists the servers. */
    private static Dialog picker(MainActivity main) {
        // The picker is a dialog fragment, and its dialog holds the server list.
        Dialog dialog = shown(main.getSupportFragmentManager(), ServerListFragment.class).getDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_server);
        Waits.until("the ping servers", () -> list.getAdapter().getItemCount() == 3);
        // The adapter can report three servers before the rows are laid out. 100 ms more lets
        // getChildCount and getChildAt see them.
        later(100);
        return dialog;
    }

    /** With no saved server the picker opens by itself; the server whose name holds the query is picked. */
    private static void pickServer(MainActivity main, String query) {
        // Lets the delayed automatic opening of the picker happen; openPing does not advance the
        // looper that far.
        later(2600);
        Dialog dialog = picker(main);
        ((EditText) dialog.findViewById(R.id.edt_name_server)).setText(query);
        // Gives the filter time to apply the typed text. Exactly one match must remain, so the
        // click picks the intended server.
        later(100);
        RecyclerView list = dialog.findViewById(R.id.rv_server);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        later(100);
    }

    /** The phone on Viettel's LTE with a GPS fix. */
    static void feedDevice() {
        AppDriver.onViettelLte();
        // Latitude 21.0285 falls in the geocoder's Hà Nội area, and the same value is expected in
        // every posted log point.
        AppDriver.locate(21.0285, 105.8542);
    }

    /** The phone camps on cell 291-69 at RSRP -85 and a network of the transport comes up. */
    static void cellAndNetwork(int transport) {
        // RSRP -85 is later expected as the Level of each log point and as the cell level on the
        // options screen.
        AppDriver.serve(AppDriver.lte(291, 69, -85));
        // Null link properties: only the transport matters for these tests.
        AppDriver.connect(transport, null);
    }

    /** Picks the server, taps PING on the network of the transport and waits two of its five rounds; returns the run screen. */
    private View startRun(String server, int transport) {
        feedDevice();
        MainActivity main = openPing();
        pickServer(main, server);
        main.findViewById(R.id.btn_ping).performClick();
        // The run screen opens first; the cell and network are fed only after it.
        later(2800);
        cellAndNetwork(transport);
        View screen = shown(main.getSupportFragmentManager(), PingRunFragment.class).getView();
        // A run of 5 rounds of 5 packets takes about 30 s; each wait allows 20 s.
        Waits.until("two rounds", () -> AppDriver.text(screen, R.id.tv_packets_value).equals("10"));
        return screen;
    }

    @Test
    public void serverDialogListsFiltersAndKeepsThePick() {
        MainActivity main = openPing();
        // PING tapped before any server is picked asks for one and opens no run.
        main.findViewById(R.id.btn_ping).performClick();
        later(2600);
        // No run screen exists, because no server was picked.
        assertNull(shown(main.getSupportFragmentManager(), PingRunFragment.class));
        Dialog dialog = picker(main);
        RecyclerView list = dialog.findViewById(R.id.rv_server);
        assertEquals(3, list.getChildCount());
        assertEquals("Hà Nội - Loopback", AppDriver.text(list.getChildAt(0), R.id.tv_name_server));
        assertEquals("127.0.0.3", AppDriver.text(list.getChildAt(2), R.id.tv_ip_server));
        ((EditText) dialog.findViewById(R.id.edt_name_server)).setText("NẴNG");
        later(100);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        later(100);
        // The picked server's name and IP show on the ping screen itself.
        assertEquals("Đà Nẵng - Loopback", AppDriver.text(main.getWindow().getDecorView(), R.id.tv_name_server));
        assertEquals("127.0.0.2", AppDriver.text(main.getWindow().getDecorView(), R.id.tv_ip_server));

        // After a full restart the pick can only have come from storage.
        main = restart();
        assertEquals("Đà Nẵng - Loopback", AppDriver.text(main.getWindow().getDecorView(), R.id.tv_name_server));
        assertEquals("127.0.0.2", AppDriver.text(main.getWindow().getDecorView(), R.id.tv_ip_server));
    }

    /** The server picker closed as soon as it opens; then the app is recreated (as after a restore) with the counts picker open. */
    @Test
    public void pickerClosedAtOnceAndPickerOpenOnRecreateLeaveAWorkingScreen() {
        MainActivity main = openPing();
        ServerListFragment picker;
        // runOneTask runs queued tasks one at a time. The loop stops the moment the picker is
        // added, so it is closed before any later task runs, such as loading its list.
        while ((picker = shown(main.getSupportFragmentManager(), ServerListFragment.class)) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        picker.getDialog().findViewById(R.id.ico_close).performClick();
        later(600);
        // Reopens the picker by hand. Row 1 in the backend's order is Đà Nẵng.
        main.findViewById(R.id.g_change_server).performClick();
        later(600);
        RecyclerView list = picker(main).findViewById(R.id.rv_server);
        list.getChildAt(1).performClick();
        later(100);
        assertEquals("Đà Nẵng - Loopback", AppDriver.text(main.getWindow().getDecorView(), R.id.tv_name_server));

        main.findViewById(R.id.btn_ping_counts).performClick();
        later(100);
        // recreate rebuilds the activity as after a restore. The counts dialog that was open
        // before must not come back.
        controller.recreate();
        later(100);
        assertEquals(null, shown(controller.get().getSupportFragmentManager(), PickNumberPingDialog.class));
        View screen = controller.get().getWindow().getDecorView();
        // A new dialog, opened on the recreated screen, must still update that screen.
        screen.findViewById(R.id.btn_ping_counts).performClick();
        later(100);
        Dialog dialog = shown(controller.get().getSupportFragmentManager(), PickNumberPingDialog.class).getDialog();
        dialog.findViewById(R.id.tv_number_ping_10).performClick();
        dialog.findViewById(R.id.btnPositive).performClick();
        later(100);
        assertEquals("10", AppDriver.text(screen, R.id.btn_ping_counts));
    }

    @Test
    public void withoutAConnectionThePickerNoticesIt() {
        openPing();
        Application app = RuntimeEnvironment.getApplication();
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both mobile and Wi-Fi are marked not connected.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        // Long enough for the picker to open by itself and try to load its servers without a
        // connection.
        later(2600);
        Waits.until("the notice", () -> ShadowDialog.getLatestDialog() != null
                && "Lỗi kết nối mạng.".equals(AppDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
    }

    @Test
    public void pickedRoundsAndPacketsAreShownAndKept() {
        MainActivity main = openPing();
        View screen = main.getWindow().getDecorView();
        // Defaults: 5 rounds and 5 packets per round.
        assertEquals("5", AppDriver.text(screen, R.id.btn_ping_counts));
        assertEquals("5", AppDriver.text(screen, R.id.btn_ping_package));
        screen.findViewById(R.id.btn_ping_counts).performClick();
        later(100);
        Dialog dialog = shown(main.getSupportFragmentManager(), PickNumberPingDialog.class).getDialog();
        dialog.findViewById(R.id.tv_number_ping_10).performClick();
        // Rounds and packets are chosen in one dialog and applied together by its positive button.
        dialog.findViewById(R.id.tv_number_package_20).performClick();
        dialog.findViewById(R.id.btnPositive).performClick();
        later(100);
        assertEquals("10", AppDriver.text(screen, R.id.btn_ping_counts));
        assertEquals("20", AppDriver.text(screen, R.id.btn_ping_package));

        // Both picks survive a full restart.
        screen = restart().getWindow().getDecorView();
        assertEquals("10", AppDriver.text(screen, R.id.btn_ping_counts));
        assertEquals("20", AppDriver.text(screen, R.id.btn_ping_package));
    }

    @Test
    public void runAgainstLoopbackShowsStatsAndPostsTheLog() {
        // Counted before the run, so the wait below recognises this run's log even though the
        // backend already holds others.
        int before = TestAppMobiQoS.server.data.getAsJsonArray("Logs").size();
        View screen = startRun("Hà Nội", NetworkCapabilities.TRANSPORT_CELLULAR);
        Waits.until("four rounds", () -> AppDriver.text(screen, R.id.tv_packets_value).equals("20"));
        // The log is posted when the run ends, so the counts below are final by then: 5 rounds × 5
        // packets = 25, none lost.
        Waits.until("the log on the server", () -> TestAppMobiQoS.server.data.getAsJsonArray("Logs").size() > before);
        assertEquals("25", AppDriver.text(screen, R.id.tv_packets_value));
        assertEquals("25", AppDriver.text(screen, R.id.tv_received_value));
        assertEquals("0.0", AppDriver.text(screen, R.id.tv_loss_value));
        // Round-trip times vary, so only the min/max order and the one-decimal format of the
        // average are checked.
        assertTrue(Double.parseDouble(AppDriver.text(screen, R.id.tv_min_value)) <= Double.parseDouble(AppDriver.text(screen, R.id.tv_max_value)));
        assertTrue(AppDriver.text(screen, R.id.tv_avg_value).matches("\\d+\\.\\d"));
        // One chart entry per packet, so 25 in all.
        assertEquals(25, ((LineChart) screen.findViewById(R.id.chart)).getData().getEntryCount());
        assertEquals("Viettel", AppDriver.text(screen, R.id.tv_network_mobile));
        assertEquals("4G", AppDriver.text(screen, R.id.tv_type_network));
        assertEquals("Hà Nội", AppDriver.text(screen, R.id.tv_network_address));
        // The area name for the run must have come from a worker thread.
        assertFalse("area looked up on the main thread", AreaGeocoder.onMainThread);

        JsonArray logs = TestAppMobiQoS.server.data.getAsJsonArray("Logs");
        // The newest log is the last element.
        JsonObject log = logs.get(logs.size() - 1).getAsJsonObject();
        assertEquals("kythuat", log.get("UserName").getAsString());
        assertEquals("PING", log.get("Type").getAsString());
        assertEquals(25, log.get("PingNumSent").getAsInt());
        JsonArray points = log.getAsJsonArray("ListLogDetails");
        // One detail point per round, named PING_1 to PING_5. Each carries the cell level from
        // cellAndNetwork and the latitude from feedDevice.
        assertEquals(5, points.size());
        for (int i = 0; i < 5; i++) {
            JsonObject point = points.get(i).getAsJsonObject();
            assertEquals("PING_" + (i + 1), point.get("LogName").getAsString());
            assertEquals("PING", point.get("LogType").getAsString());
            assertEquals(-85, point.get("Level").getAsInt());
            assertEquals(21.0285, point.get("Latitude").getAsDouble(), 1e-6);
        }
        // The toast shown once the upload succeeds.
        Waits.until("the sent notice", () -> "Đã gửi dữ liệu về máy chủ thành công".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The app is closed while the finished run sends its log: the sent notice still shows. */
    @Test
    public void sentNoticeShowsWhenTheAppIsClosedFirst() throws InterruptedException {
        int before = TestAppMobiQoS.server.data.getAsJsonArray("Logs").size();
        startRun("Hà Nội", NetworkCapabilities.TRANSPORT_CELLULAR);
        // The rounds and the upload run on a worker; the main looper stands still until the app is closed.
        long end = System.currentTimeMillis() + 60000;
        while (TestAppMobiQoS.server.data.getAsJsonArray("Logs").size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The main looper has not been advanced, so the notice can only show after the activity is
        // destroyed.
        Thread.sleep(500);
        controller.pause().stop().destroy();
        Waits.until("the sent notice", () -> "Đã gửi dữ liệu về máy chủ thành công".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void historyListsPingLogsPageByPageAndOpensTheDetail() {
        MainActivity main = openPing();
        ((TabLayout) main.findViewById(R.id.ping_tabs)).getTabAt(1).select();
        later(100);
        RecyclerView list = main.findViewById(R.id.rv_logs_ping);
        // A page holds 10 logs.
        Waits.until("the first page", () -> list.getAdapter().getItemCount() == 10);
        later(100);
        View newest = list.getChildAt(0);
        // Newest first.
        assertEquals("12/03", AppDriver.text(newest, R.id.tv_date));
        assertEquals("22.0", AppDriver.text(newest, R.id.tv_min_ping_value));
        assertEquals("24.5", AppDriver.text(newest, R.id.tv_avg_ping_value));
        assertEquals("-92", AppDriver.text(newest, R.id.tv_cell_value));
        // Scrolling to the last row of the first page and waiting 2 s loads the next one. The
        // backend holds 12 ping logs for this user, so the second page adds 2.
        list.smoothScrollToPosition(9);
        later(2000);
        Waits.until("the second page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        later(100);
        // Blocks the detail's area lookup, so the detail shows everything else while its area name
        // is still pending.
        AreaGeocoder.held = new CountDownLatch(1);
        list.findViewHolderForAdapterPosition(11).itemView.performClick();
        later(100);

        View detail = shown(main.getSupportFragmentManager(), PingDetailFragment.class).getView();
        assertEquals("01/03/2026", AppDriver.text(detail, R.id.tv_ping_date));
        assertEquals("10", AppDriver.text(detail, R.id.tv_packets_value));
        assertEquals("10", AppDriver.text(detail, R.id.tv_received_value));
        assertEquals("0.0", AppDriver.text(detail, R.id.tv_loss_value));
        assertEquals("11.0", AppDriver.text(detail, R.id.tv_min_value));
        assertEquals("13.5", AppDriver.text(detail, R.id.tv_avg_value));
        assertEquals("18.0", AppDriver.text(detail, R.id.tv_max_value));
        assertEquals("4G", AppDriver.text(detail, R.id.tv_type_network));
        assertEquals("-81", AppDriver.text(detail, R.id.tv_level_cell));
        // Shown with three decimals here, against four on the options screen.
        assertEquals("21.034,105.852", AppDriver.text(detail, R.id.tv_location_user));
        LineChart chart = detail.findViewById(R.id.chart);
        // Counts entries over all data sets. The second entry of each of the first three sets is
        // checked below.
        Waits.until("the chart points", () -> chart.getData().getEntryCount() == 6);
        assertEquals(12f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);
        assertEquals(14f, chart.getData().getDataSetByIndex(1).getEntryForIndex(1).getY(), 0f);
        assertEquals(18f, chart.getData().getDataSetByIndex(2).getEntryForIndex(1).getY(), 0f);

        // The user goes back before the detail's area name comes; it comes later, with no harm.
        TextView area = detail.findViewById(R.id.tv_network_address);
        // Leaves the detail while its area lookup is still blocked.
        main.onBackPressed();
        later(100);
        assertNull(shown(main.getSupportFragmentManager(), PingDetailFragment.class));
        // Releases the held lookup only after the fragment is gone.
        AreaGeocoder.held.countDown();
        // The text still arrives on the detached view, without an exception.
        Waits.until("the late area name", () -> area.getText().toString().equals("Hà Nội"));
    }

    /** The user's finger drags up the list and is let go without a fling. */
    static void drag(View list) {
        long t = SystemClock.uptimeMillis();
        // bottom/3 is a quarter of the height. With a height of 800 the finger goes down at 600
        // and moves to 200, scrolling the list towards its end.
        int bottom = list.getHeight() * 3 / 4;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, bottom, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, bottom / 3, 0));
        // A second move at the same point 900 ms later brings the release speed to zero, so
        // lifting the finger starts no fling.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, bottom / 3, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, bottom / 3, 0));
    }

    /** Gives kythuat more logs of the type, copies of his first one, so the history has more pages. */
    static void moreLogs(String type, int count) {
        JsonArray logs = TestAppMobiQoS.server.data.getAsJsonArray("Logs");
        JsonObject first = null;
        // The only bound is finding the log. If the user has none of that type, logs.get runs past
        // the end and throws.
        for (int i = 0; first == null; i++) {
            JsonObject log = logs.get(i).getAsJsonObject();
            first = log.get("UserName").getAsString().equals("kythuat") && log.get("Type").getAsString().equals(type) ? log : null;
        }
        for (int i = 0; i < count; i++) {
            // Each copy is deep, so changing it leaves the original alone. Ids count up from 1000,
            // giving each copy its own id.
            JsonObject copy = first.deepCopy();
            copy.addProperty("Id", 1000 + i);
            logs.add(copy);
        }
    }

    /** The phone goes offline (true) or back online (false): the backend is out of reach meanwhile. */
    static void offline(boolean off) throws Exception {
        if (off) {
            // Stopping the server makes every backend request fail.
            TestAppMobiQoS.server.stop();
        } else {
            // Restarts the server and points both properties at its current base URL, so the app's
            // api and service calls reach it again.
            TestAppMobiQoS.server.start(0);
            System.setProperty("mobiqos.api", TestAppMobiQoS.server.baseUrl());
            System.setProperty("mobiqos.service", TestAppMobiQoS.server.baseUrl());
        }
    }

    @Test
    public void historyDraggedAtTheBottomLoadsEachPageOnceAndAgainAfterItFailedOffline() throws Exception {
        // 13 extra ping logs make the second page full, so a page loaded twice would push the
        // count past 20.
        moreLogs("PING", 13);
        MainActivity main = openPing();
        ((TabLayout) main.findViewById(R.id.ping_tabs)).getTabAt(1).select();
        later(100);
        RecyclerView list = main.findViewById(R.id.rv_logs_ping);
        Waits.until("the first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        later(100);

        offline(true);
        drag(list);
        // The progress dialog hides once the failed request has ended, and the list must still
        // hold only the first page.
        Waits.until("the failed request", () -> !main.progressDialog.isShowing());
        assertEquals(10, list.getAdapter().getItemCount());
        offline(false);
        // Dragged and let go at the bottom while the page loads: it is asked for once.
        drag(list);
        Waits.until("the second page", () -> list.getAdapter().getItemCount() >= 20);
        // Sleep and idle give any second request time to finish. A count of exactly 20 means the
        // page was added only once.
        Thread.sleep(500);
        later(100);
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void optionsScreenShowsTheLiveCellAndLocation() {
        // The device is fed before the screen opens, and the cell and network after it.
        feedDevice();
        MainActivity main = openPing();
        cellAndNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        View screen = main.getWindow().getDecorView();
        assertEquals("Viettel", AppDriver.text(screen, R.id.tv_network_mobile));
        assertEquals("4G", AppDriver.text(screen, R.id.tv_type_network));
        assertEquals("291-69", AppDriver.text(screen, R.id.tv_name_cell));
        assertEquals("-85", AppDriver.text(screen, R.id.tv_level_cell));
        // Shown here with the full four decimals of the fix.
        assertEquals("21.0285,105.8542", AppDriver.text(screen, R.id.tv_location_user));
        Waits.until("the area name", () -> AppDriver.text(screen, R.id.tv_network_address).equals("Hà Nội"));
        assertFalse("area looked up on the main thread", AreaGeocoder.onMainThread);
    }

    @Test
    public void runOnWifiShowsResultsButLogsNothing() {
        int before = TestAppMobiQoS.server.data.getAsJsonArray("Logs").size();
        View screen = startRun("Hồ Chí Minh", NetworkCapabilities.TRANSPORT_WIFI);
        // On Wi-Fi the type reads "WF" rather than a cell generation.
        assertEquals("WF", AppDriver.text(screen, R.id.tv_type_network));
        assertEquals("127.0.0.3", AppDriver.text(screen, R.id.tv_ip_server));
        Waits.until("four rounds", () -> AppDriver.text(screen, R.id.tv_packets_value).equals("20"));
        // g_ping_again shows when the run ends, so the log count below is checked after any upload
        // would have been made.
        Waits.until("the end of the run", () -> screen.findViewById(R.id.g_ping_again).getVisibility() == View.VISIBLE);
        assertEquals("25", AppDriver.text(screen, R.id.tv_received_value));
        // Unchanged: a run on Wi-Fi posts no log.
        assertEquals(before, TestAppMobiQoS.server.data.getAsJsonArray("Logs").size());
    }
}
