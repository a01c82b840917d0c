/*
 * Robolectric tests of the speed section for one user: picking a server and keeping it across
 * restarts, picking file sizes, a run that transfers to the fake server and posts a log, the
 * history list with paging and its detail, and a Wi-Fi run that posts no log.
 * PingTest.AreaGeocoder shadows the geocoder for the whole class. The controller field holds the
 * current activity's controller, and restart or recreate replace that activity, so later steps
 * must use controller.get(). later moves the main clock, and until does so in 100 ms steps while
 * other threads work.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.application.TestAppMobiQoS;

import app.speedtest.ui.SpeedDetailLogFragment;
import app.speedtest.ui.SpeedRunFragment;
import app.ui.dialog.ChooseFileDialog;
import app.ui.serverlist.ServerListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The speed section (drawer item "speed") as the user kythuat uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PingTest.AreaGeocoder.class)
public class SpeedTest {
    /**
     * Set by openSpeed and replaced by restart; after controller.recreate the new activity is read
     * through it.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity openSpeed() {
        controller = AppDriver.loginToMain("kythuat", "kythuat1");
        AppDriver.openDrawerItem(controller.get(), R.id.nav_signal_speed);
        return controller.get();
    }

    /** Closes the app and starts MainActivity again on the same login, back at the speed item. */
    private MainActivity restart() {
        // The old activity is taken through pause, stop and destroy before a new one is built from
        // the same intent, so only state saved outside the activity, such as the server pick,
        // carries over.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup();
        AppDriver.openDrawerItem(controller.get(), R.id.nav_signal_speed);
        return controller.get();
    }

    private static void later(long millis) {
        // Only the main looper's clock advances; work on other threads is not waited for here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's clock run (animations, delays) until the condition holds; network replies come on other threads. */
    private static void until(String what, BooleanSupplier condition) {
        Waits.until(what, () -> {
            // Each check first moves the clock 100 ms, so delayed posts and animations progress
            // between checks.
            later(100);
            return condition.getAsBoolean();
        });
    }

    /** The open server picker once it lists the valid speed servers. */
    private static RecyclerView picker(MainActivity main) {
        Dialog dialog = PingTest.shown(main.getSupportFragmentManager(), ServerListFragment.class).getDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_server);
        // Two rows means the list has loaded the speed servers.
        until("the speed servers", () -> list.getChildCount() == 2);
        return list;
    }

    /** What the speed servers served and received, as "server kind file bytes". */
    private static List<String> transfers() {
        List<String> rows = new ArrayList<>();
        // Reading under the data object's lock keeps the copy consistent with writers that also
        // lock it.
        synchronized (TestAppMobiQoS.server.data) {
            for (JsonElement element : TestAppMobiQoS.server.data.getAsJsonArray("SpeedTransfers")) {
                JsonObject row = element.getAsJsonObject();
                // For example server 1, kind DOWNLOAD, file 1M.test and 1048576 bytes give "1
                // DOWNLOAD 1M.test 1048576".
                rows.add(row.get("Server").getAsInt() + " " + row.get("Kind").getAsString() + " " + row.get("File").getAsString() + " " + row.get("Bytes").getAsLong());
            }
        }
        return rows;
    }

    @Test
    public void serverDialogListsKeepsThePickAndFastTestsThePicked() {
        MainActivity main = openSpeed();
        // The test tapped before any server is picked asks for one and opens no run.
        main.findViewById(R.id.btn_speed_test).performClick();
        // 2600 ms passes the 2 s after which a first visit offers the server picker, so that
        // picker is what the next step finds.
        later(2600);
        assertNull(PingTest.shown(main.getSupportFragmentManager(), SpeedRunFragment.class));
        RecyclerView list = picker(main);
        assertEquals("Hà Nội - Speed", AppDriver.text(list.getChildAt(0), R.id.tv_name_server));
        assertEquals("Hồ Chí Minh - Speed", AppDriver.text(list.getChildAt(1), R.id.tv_name_server));
        assertEquals("127.0.0.1", AppDriver.text(list.getChildAt(1), R.id.tv_ip_server));
        // The second server is picked; after the restart below, the screen must still show it.
        list.getChildAt(1).performClick();
        later(100);
        View screen = restart().getWindow().getDecorView();
        assertEquals("Hồ Chí Minh - Speed", AppDriver.text(screen, R.id.tv_name_server));

        // The picker is reopened from the change-server control of the restarted activity.
        screen.findViewById(R.id.g_change_server).performClick();
        later(100);
        list = picker(controller.get());
        // The fast-test icon on row 0 starts a run on that row's server.
        list.getChildAt(0).findViewById(R.id.ico_speed_test_fast).performClick();
        // Server 1 is the first row's server; the wait ends once its upload is recorded.
        until("the run on the picked server", () -> transfers().contains("1 UPLOAD 1 file(s) 1048576"));
        View run = PingTest.shown(controller.get().getSupportFragmentManager(), SpeedRunFragment.class).getView();
        assertEquals("Hà Nội - Speed", AppDriver.text(run, R.id.tv_name_server));
        // The first transfer is the download of the default 1 MB file.
        assertEquals(Collections.singletonList("1 DOWNLOAD 1M.test 1048576"), transfers().subList(0, 1));
    }

    /** The app is recreated (as after a restore) with the server picker open: a new picker opens and keeps the pick. */
    @Test
    public void serverPickerOpenOnRecreateIsOpenedAnew() {
        MainActivity main = openSpeed();
        later(2600);
        picker(main);
        // The activity is rebuilt from saved state while the picker is showing.
        controller.recreate();
        // The wait gives the new picker time to open.
        later(2600);
        RecyclerView list = picker(controller.get());
        list.getChildAt(1).performClick();
        later(100);
        assertEquals("Hồ Chí Minh - Speed", AppDriver.text(controller.get().getWindow().getDecorView(), R.id.tv_name_server));
    }

    /** The server picker opens by itself on a first visit; the first speed server is picked. */
    private MainActivity openSpeedOnFirstServer() {
        MainActivity main = openSpeed();
        later(2600);
        // Row 0 is the first speed server.
        picker(main).getChildAt(0).performClick();
        later(100);
        return main;
    }

    /**
     * Taps the speed test button on a network of the transport with a cell reading and a location: the run
     * screen's own tasks get them before its ping starts (200 ms after it opens). Returns the run screen.
     */
    private static View startRun(MainActivity main, int transport) {
        PingTest.cellAndNetwork(transport);
        main.findViewById(R.id.btn_speed_test).performClick();
        SpeedRunFragment run;
        // Main looper tasks run one at a time until the run fragment is added and has its view, so
        // the setting below lands before the run's ping.
        while ((run = PingTest.shown(main.getSupportFragmentManager(), SpeedRunFragment.class)) == null || run.getView() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Set again now that the run screen exists, before its ping 200 ms later.
        PingTest.cellAndNetwork(transport);
        return run.getView();
    }

    private static JsonArray logs() {
        return TestAppMobiQoS.server.data.getAsJsonArray("Logs");
    }

    @Test
    public void pickedSizesAreShownKeptAndUsedByTheRun() {
        MainActivity main = openSpeedOnFirstServer();
        View screen = main.getWindow().getDecorView();
        // Both sizes start at 1 MB.
        assertEquals("1 MB", AppDriver.text(screen, R.id.btn_download_file));
        assertEquals("1 MB", AppDriver.text(screen, R.id.btn_upload_file));
        screen.findViewById(R.id.btn_download_file).performClick();
        later(100);
        Dialog dialog = PingTest.shown(main.getSupportFragmentManager(), ChooseFileDialog.class).getDialog();
        View bars = dialog.findViewById(R.id.g_view_dialog);
        // The bars are found by tag; before the tap only the 1 MB download bar is visible and the
        // 2 MB one is gone.
        assertEquals(View.VISIBLE, bars.findViewWithTag("tv_download_1m").getVisibility());
        assertEquals(View.GONE, bars.findViewWithTag("tv_download_2m").getVisibility());
        dialog.findViewById(R.id.tv_download_2m).performClick();
        // Tapping 2 MB shows its bar, and the upload bar stays visible.
        assertEquals(View.VISIBLE, bars.findViewWithTag("tv_download_2m").getVisibility());
        assertEquals(View.VISIBLE, bars.findViewWithTag("tv_upload_1m").getVisibility());
        dialog.findViewById(R.id.btnPositive).performClick();
        later(100);
        // Confirming writes the pick onto the download button.
        assertEquals("2 MB", AppDriver.text(screen, R.id.btn_download_file));

        screen = restart().getWindow().getDecorView();
        assertEquals("2 MB", AppDriver.text(screen, R.id.btn_download_file));
        assertEquals("1 MB", AppDriver.text(screen, R.id.btn_upload_file));
        screen.findViewById(R.id.btn_speed_test).performClick();
        until("the upload", () -> transfers().size() == 3);
        // The run uses the kept 2 MB download (2097152 = 2 × 1048576 bytes) and 1 MB files for the
        // zip and the upload.
        assertEquals(List.of("1 DOWNLOAD 2M.test 2097152", "1 ZIP 1M.test.zip 1048576", "1 UPLOAD 1 file(s) 1048576"), transfers());
    }

    /** The app is recreated (as after a restore) with the size picker open: it closes, and opens anew from its button. */
    @Test
    public void sizePickerOpenOnRecreateClosesAndOpensAnew() {
        openSpeedOnFirstServer().findViewById(R.id.btn_download_file).performClick();
        later(100);
        // The activity is rebuilt while the size picker is showing.
        controller.recreate();
        later(100);
        // The size picker does not come back after the rebuild.
        assertEquals(null, PingTest.shown(controller.get().getSupportFragmentManager(), ChooseFileDialog.class));
        View screen = controller.get().getWindow().getDecorView();
        // screen belongs to the new activity, and the new picker's result is shown there.
        screen.findViewById(R.id.btn_download_file).performClick();
        later(100);
        Dialog dialog = PingTest.shown(controller.get().getSupportFragmentManager(), ChooseFileDialog.class).getDialog();
        dialog.findViewById(R.id.tv_download_2m).performClick();
        dialog.findViewById(R.id.btnPositive).performClick();
        later(100);
        assertEquals("2 MB", AppDriver.text(screen, R.id.btn_download_file));
    }

    @Test
    public void runShowsSpeedsPostsTheLogAndRunsAgain() {
        // The log count is taken first, so the posted log is found at index before.
        int before = logs().size();
        PingTest.feedDevice();
        MainActivity main = openSpeedOnFirstServer();
        View options = main.getWindow().getDecorView();
        // The area name on the options screen comes from the shadow geocoder.
        Waits.until("the options' area name", () -> AppDriver.text(options, R.id.tv_network_address).equals("Hà Nội"));
        View run = startRun(main, NetworkCapabilities.TRANSPORT_CELLULAR);
        Waits.until("the cell and the location", () -> AppDriver.text(run, R.id.tv_level_cell).equals("-85")
                && AppDriver.text(run, R.id.tv_location_user).equals("21.0285,105.8542"));
        // The run ends by posting one log.
        until("the log on the server", () -> logs().size() == before + 1);
        assertEquals("Hà Nội", AppDriver.text(run, R.id.tv_network_address));
        // The shadow geocoder records whether it was called on the main thread.
        assertFalse("area looked up on the main thread", PingTest.AreaGeocoder.onMainThread);
        assertEquals(List.of("1 DOWNLOAD 1M.test 1048576", "1 ZIP 1M.test.zip 1048576", "1 UPLOAD 1 file(s) 1048576"), transfers());
        // The ping shows one decimal, as in 11.0.
        assertTrue(AppDriver.text(run, R.id.tv_ping_value).matches("\\d+\\.\\d"));
        double down = Double.parseDouble(AppDriver.text(run, R.id.tv_download_value));
        double up = Double.parseDouble(AppDriver.text(run, R.id.tv_upload_value));
        assertTrue(down > 0 && up > 0);
        LineData chart = ((LineChart) run.findViewById(R.id.line_chart_speed)).getData();
        assertEquals("Down", chart.getDataSetByIndex(0).getLabel());
        // The last point of each chart set equals the final speed shown, within 0.01.
        assertEquals(down, chart.getDataSetByIndex(0).getEntryForIndex(chart.getDataSetByIndex(0).getEntryCount() - 1).getY(), 0.01);
        assertEquals(up, chart.getDataSetByIndex(1).getEntryForIndex(chart.getDataSetByIndex(1).getEntryCount() - 1).getY(), 0.01);

        JsonObject log = logs().get(before).getAsJsonObject();
        assertEquals("kythuat", log.get("UserName").getAsString());
        assertEquals("SPEED", log.get("Type").getAsString());
        assertEquals("127.0.0.1", log.get("IpAddress").getAsString());
        assertEquals(1, log.get("PingNumReceived").getAsInt());
        // Logged speeds are 1000 times the shown ones; after dividing they must be within 0.06, so
        // a shown 12.3 accepts a logged 12240 to 12360.
        assertEquals(down, log.get("Download").getAsDouble() / 1000, 0.06);
        assertEquals(up, log.get("Upload").getAsDouble() / 1000, 0.06);
        JsonArray points = log.getAsJsonArray("ListLogDetails");
        JsonObject first = points.get(0).getAsJsonObject();
        JsonObject last = points.get(points.size() - 1).getAsJsonObject();
        // The detail points run from the first download sample to the last upload sample.
        assertEquals("DOWNLOAD_1", first.get("LogName").getAsString());
        assertEquals("UPLOAD_1", last.get("LogName").getAsString());
        assertEquals("127.0.0.1", first.get("IpAddress").getAsString());
        assertEquals("127.0.0.1", last.get("IpAddress").getAsString());
        // Level and latitude match the cell and location the run screen showed.
        assertEquals(-85, last.get("Level").getAsInt());
        assertEquals(21.0285, last.get("Latitude").getAsDouble(), 1e-6);
        until("the sent notice", () -> "Đã gửi dữ liệu về máy chủ thành công".equals(ShadowToast.getTextOfLatestToast()));

        // The rerun button shows once the run has finished.
        until("the rerun button", () -> run.findViewById(R.id.speedRerun).getVisibility() == View.VISIBLE);
        run.findViewById(R.id.speedRerun).performClick();
        until("the second log", () -> logs().size() == before + 2);
        // The second run adds three more transfers, six in all.
        assertEquals(6, transfers().size());
    }

    @Test
    public void historyListsSpeedLogsAndOpensTheDetail() {
        MainActivity main = openSpeed();
        ((TabLayout) main.findViewById(R.id.speed_tabs)).getTabAt(1).select();
        // A clock step lets the history tab open before its list is read.
        later(100);
        RecyclerView list = main.findViewById(R.id.rv_logs_speed);
        // Three speed logs are served for this user, and the newest is row 0.
        Waits.until("the speed logs", () -> list.getAdapter().getItemCount() == 3);
        // A further clock step lays out the rows before getChildAt reads them.
        later(100);
        View newest = list.getChildAt(0);
        assertEquals("22/03", AppDriver.text(newest, R.id.tv_date));
        assertEquals("09:30", AppDriver.text(newest, R.id.tv_time));
        assertEquals("HNI0002_4G_1", AppDriver.text(newest, R.id.tv_cell_name));
        assertEquals("-78", AppDriver.text(newest, R.id.tv_cell_value));
        assertEquals("35.8", AppDriver.text(newest, R.id.tv_download_value));
        assertEquals("12.4", AppDriver.text(newest, R.id.tv_upload_value));
        assertEquals("20/03", AppDriver.text(list.getChildAt(2), R.id.tv_date));
        // The held latch keeps the detail's area lookup from finishing until it is counted down.
        PingTest.AreaGeocoder.held = new CountDownLatch(1);
        newest.performClick();
        // The user stays on the detail past the 2 s after which the first visit offers the server picker.
        later(2600);

        View detail = PingTest.shown(main.getSupportFragmentManager(), SpeedDetailLogFragment.class).getView();
        assertEquals("35.8", AppDriver.text(detail, R.id.tv_download_value));
        assertEquals("12.4", AppDriver.text(detail, R.id.tv_upload_value));
        assertEquals("22/03/2026", AppDriver.text(detail, R.id.tv_date));
        assertEquals("09:30", AppDriver.text(detail, R.id.tv_time));
        assertEquals("11.0", AppDriver.text(detail, R.id.tv_ping_value));
        assertEquals("4G", AppDriver.text(detail, R.id.tv_type_network));
        assertEquals("-78", AppDriver.text(detail, R.id.tv_level_cell));
        assertEquals("HNI0002_4G_1", AppDriver.text(detail, R.id.tv_name_cell));
        assertEquals("Hà Nội - Speed", AppDriver.text(detail, R.id.tv_name_server));
        assertEquals("21.031,105.839", AppDriver.text(detail, R.id.tv_location_user));
        LineData chart = ((LineChart) detail.findViewById(R.id.line_chart_speed)).getData();
        // Two points in each of the two sets, four in all.
        Waits.until("the chart points", () -> chart.getEntryCount() == 4);
        // The points are compared with a delta of 0.
        assertEquals(30.1f, chart.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(35.8f, chart.getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);
        assertEquals(11.0f, chart.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0f);
        assertEquals(12.4f, chart.getDataSetByIndex(1).getEntryForIndex(1).getY(), 0f);

        // The user goes back before the detail's area name comes; it comes later, with no harm.
        TextView area = detail.findViewById(R.id.tv_network_address);
        main.onBackPressed();
        later(100);
        // Back removes the detail fragment.
        assertNull(PingTest.shown(main.getSupportFragmentManager(), SpeedDetailLogFragment.class));
        // Releasing the latch lets the held lookup finish; its name still reaches the detail's old
        // view.
        PingTest.AreaGeocoder.held.countDown();
        Waits.until("the late area name", () -> area.getText().toString().equals("Hà Nội"));
    }

    @Test
    public void historyDraggedAtTheBottomLoadsEachPageOnce() throws Exception {
        // With 22 extra speed logs the first page holds 10 rows and the second brings the count to
        // 20.
        PingTest.moreLogs("SPEED", 22);
        MainActivity main = openSpeed();
        ((TabLayout) main.findViewById(R.id.speed_tabs)).getTabAt(1).select();
        later(100);
        RecyclerView list = main.findViewById(R.id.rv_logs_speed);
        Waits.until("the first page", () -> list.getAdapter().getItemCount() == 10);
        // Scrolling to row 9 puts the end of the list on screen, so the drag counts as being at
        // the bottom.
        list.scrollToPosition(9);
        later(100);
        // Dragged and let go at the bottom while the page loads: it is asked for once.
        PingTest.drag(list);
        Waits.until("the second page", () -> list.getAdapter().getItemCount() >= 20);
        // A real sleep gives a duplicate page request time to arrive before the count is checked;
        // 20 rather than 30 shows that the page loaded once.
        Thread.sleep(500);
        later(100);
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void runOnWifiShowsSpeedsButPostsNoLog() {
        int before = logs().size();
        // Out at sea, where the geocoder knows no area.
        AppDriver.onViettelLte();
        // Coordinates at sea, where the shadow geocoder finds no area, so the area text stays
        // empty.
        AppDriver.locate(12.5, 110.0);
        View run = startRun(openSpeedOnFirstServer(), NetworkCapabilities.TRANSPORT_WIFI);
        until("the end of the run", () -> run.findViewById(R.id.speedRerun).getVisibility() == View.VISIBLE);
        // The user leaves the app and comes back to the run screen.
        controller.pause().resume();
        // After the pause and resume the run screen still shows the run's values.
        assertEquals("", AppDriver.text(run, R.id.tv_network_address));
        // WF is the network type label shown for Wi-Fi.
        assertEquals("WF", AppDriver.text(run, R.id.tv_type_network));
        assertEquals(3, transfers().size());
        assertTrue(Double.parseDouble(AppDriver.text(run, R.id.tv_upload_value)) > 0);
        // The log count is unchanged: the Wi-Fi run posted no log.
        assertEquals(before, logs().size());
    }
}
