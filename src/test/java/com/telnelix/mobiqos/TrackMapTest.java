/*
 * Drives the net-track map tab of MainActivity under Robolectric and checks what ends up on the
 * GoogleMap through the MapHost and ModelHost accessors: markers, polylines, circles, polygons,
 * tile overlays, map type and camera target. It also checks the toasts, dialogs and started
 * intents, and the test server's stored data. Every test first calls openMap, which fills the
 * shared fields main, screen, trackMap and map. After that, helpers feed GPS fixes, serving-cell
 * reports and menu or button taps, idling the main looper so that UI work has run before the
 * assertions. Waits.until polls for results that come from background work. Markers are told apart
 * by title and polylines by width: width 4 for the link line and width 3 for the trace line.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapHost;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.ModelHost;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.PlaceHost;
import com.google.android.libraries.places.widget.AutocompleteHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.sun.net.httpserver.HttpServer;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.map.LogChooserFragment;
import com.telnelix.mobiqos.activity.map.TrackMapFragment;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.TestAppMobiQoS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Net track's map tab (admin's first screen, tab 1): live view, sites, search, menu, save and stored logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMapTest {
    /**
     * The first fix in most tests; the link line and the trace line are expected to start here.
     */
    static final LatLng HERE = new LatLng(21.03, 105.85);
    /**
     * Where site HNI0001 stands; the link line ends here while the cell outlines are off.
     */
    static final LatLng HNI0001 = new LatLng(21.034, 105.852);
    /**
     * Colour expected for the link line and point icons at RSRP -80; RED is the colour expected at
     * -100.
     */
    static final int GREEN = Color.rgb(153, 255, 51);
    static final int RED = Color.rgb(255, 0, 0);
    /**
     * Used only to find the external files directory, where the saved route log CSV is read back.
     */
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    View screen;
    /**
     * Set by openMap to the TrackMapFragment tab; openLogs looks for the log chooser in this
     * fragment's parent manager.
     */
    Fragment trackMap;
    /**
     * Filled by the getMapAsync callback, so it stays null until openMap's wait ends.
     */
    GoogleMap map;

    @Test
    public void positionLinkLineColouredPointsAndPanel() {
        openMap();
        serve(-80);
        locate(HERE);
        // lines(4) selects polylines of width 4, which is the link line from the position to the
        // serving cell's site.
        Waits.until("the link line", () -> lines(4).size() == 1);
        assertEquals("eNB: 30101 CI:1 Cell: HNI0001_4G_1 RSRP: -80 Speed: 36.0 km/h Acc: 8 m GPS. Lat: 21.03 Long: 105.85", panel());
        assertEquals(HERE.toString(), ModelHost.position(marker("Vị trí của tôi")).toString());
        assertEquals(Arrays.asList(HERE, HNI0001).toString(), ModelHost.points(lines(4).get(0)).toString());
        assertEquals(GREEN, ModelHost.color(lines(4).get(0)));
        // marker(null) also asserts that exactly one untitled marker exists; at this point that is
        // the distance label, placed at the position.
        assertEquals("the distance label", HERE.toString(), ModelHost.position(marker(null)).toString());
        assertEquals("RSRP: -80", ModelHost.snippet(marker("HNI0001_4G_1")));

        // A step on, then the signal drops there: the new point takes the colour of its level.
        locate(new LatLng(21.031, 105.85));
        // Each fix adds a point marker titled with the serving cell's name, so the second fix
        // makes two.
        Waits.until("the second point", () -> markers("HNI0001_4G_1").size() == 2);
        serve(-100);
        // Both conditions are waited on because the panel and the link line update only after the
        // new signal report is handled.
        Waits.until("the new level", () -> panel().contains("RSRP: -100") && ModelHost.color(lines(4).get(0)) == RED);
        List<Marker> points = markers("HNI0001_4G_1");
        // The first point keeps the green of -80, while the second takes red and the -100 snippet.
        assertEquals(GREEN, ModelHost.iconColor(points.get(0)));
        assertEquals(RED, ModelHost.iconColor(points.get(1)));
        assertEquals("RSRP: -100", ModelHost.snippet(points.get(1)));
        assertEquals(new LatLng(21.031, 105.85).toString(), ModelHost.position(marker("Vị trí của tôi")).toString());

        // Away to the ping screen and back: the map still follows the position.
        AppDriver.openDrawerItem(main, R.id.nav_signal_ping);
        main.onBackPressed();
        // Idling lets the back navigation's fragment transaction finish before the next fix is
        // fed.
        shadowOf(Looper.getMainLooper()).idle();
        locate(new LatLng(21.032, 105.85));
        Waits.until("the position after back", () -> ModelHost.position(marker("Vị trí của tôi")).toString().equals(new LatLng(21.032, 105.85).toString()));
    }

    @Test
    public void nearestSitesCellOutlinesInfoWindowAndLongPress() {
        openMap();
        // With the site count set to 3, only the three nearest sites are drawn, and the toast
        // reports that count.
        AppMobiQoS.getInstance().getPrefs().putInt("KEY_SETTINGS_NUM_SITE", 3);
        serve(-80);
        locate(HERE);
        Waits.until("three sites", () -> sites().equals("HNI0001 HNI0002 HNI0003"));
        assertEquals("Đã hiển thị 3 trạm trên bản đồ.", ShadowToast.getTextOfLatestToast());

        // Cell 1 of HNI0001 points north: its label, its red outline and the link line's end are 300 m north of the site.
        menu("Hiển thị cánh cell");
        // The outlines arrive as one tile overlay, and the untitled markers grow from the single
        // distance label to ten, the other nine being cell labels.
        Waits.until("the outlines", () -> MapHost.tileOverlays(map).size() == 1 && markers(null).size() == 10);
        // 300 m north is 300 / 111195 m per degree ≈ 0.002698 degrees of latitude, so 21.034 +
        // 0.002698 = 21.036698 at the same longitude.
        LatLng north = new LatLng(21.036698, 105.852);
        // A tolerance of 1e-6 degrees (about 0.1 m) allows for rounding in the offset computation.
        assertTrue(markers(null).stream().anyMatch(m -> Math.abs(ModelHost.position(m).latitude - north.latitude) < 1e-6));
        assertEquals(north.toString(), ModelHost.points(lines(4).get(0)).get(1).toString());
        // A point on the outline near the label must tile as red, while a point well away from
        // every site must give zero red pixels.
        assertTrue(redPixels(new LatLng(21.0366, 105.852)) > 0);
        assertEquals(0, redPixels(new LatLng(21.05, 105.88)));

        MapHost.tapInfoWindow(map, marker("HNI0002"));
        Intent info = shadowOf(main).getNextStartedActivity();
        // The regex strips the package from the short class name, so the check reads as the
        // activity's simple name plus the siteKey extra.
        assertEquals("SiteInfoActivity HNI0002", info.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + info.getStringExtra("siteKey"));

        // A long press far from Hà Nội asks for confirmation first; the positive button then draws
        // the nearest sites around that point, titles a marker with its lat/lng and moves the
        // camera there.
        MapHost.longPress(map, new LatLng(10.78, 106.7));
        assertEquals("Bạn có muốn vẽ trạm xunh quanh vị trí này không?", notice());
        press(ShadowAlertDialog.getLatestAlertDialog());
        Waits.until("the sites around the point", () -> sites().equals("DNG0001 HCM0001 HNI0003"));
        assertEquals(new LatLng(10.78, 106.7).toString(), ModelHost.position(marker("Vị trí: lat/lng: (10.78,106.7)")).toString());
        assertEquals(new LatLng(10.78, 106.7).toString(), MapHost.cameraTarget(map).toString());
    }

    @Test
    public void aSiteListCutOffInTransferEndsTheLoading() throws Exception {
        openMap();
        serve(-80);
        locate(HERE);
        Waits.until("the sites", () -> sites().split(" ").length == 5);
        // The connection drops while the next site list comes in.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // The response declares 1000 bytes but sends only the start of a JSON array before
            // closing, so the client sees a cut-off body.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write("{\"Code\": 0, \"Data\": [".getBytes());
            exchange.close();
        });
        cut.start();
        // The mobiqos.service property points the app's service calls at this server; it is set
        // back to the test server afterwards so that later calls go to the usual data.
        System.setProperty("mobiqos.service", "http://127.0.0.1:" + cut.getAddress().getPort());
        menu("Vẽ lại bản đồ");
        Waits.until("the notice", () -> "Có lỗi khi hiển thị dữ liệu trạm!".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("mobiqos.service", TestAppMobiQoS.server.baseUrl());
        cut.stop(0);
        // The spinner must be hidden even though the load failed, which shows that the error path
        // ends the loading state.
        assertEquals(View.GONE, screen.findViewById(R.id.mapTrack_ProgressBar).getVisibility());
    }

    @Test
    public void searchBySiteKeyCoordinatesAndAddress() {
        openMap();
        AlertDialog dialog = search(0);
        // find walks the dialog's views depth first and returns the first AutoCompleteTextView.
        AutoCompleteTextView key = find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class);
        key.setText("hni00");
        // "hni00" is expected to match three site keys, with HNI0002 second.
        Waits.until("the suggestions", () -> key.getAdapter() != null && key.getAdapter().getCount() == 3);
        String suggested = key.getAdapter().getItem(1).toString();
        assertEquals("HNI0002", suggested);
        key.setText("HNI0009");
        press(dialog);
        // An unknown key brings up a notice dialog rather than moving the camera.
        assertEquals("Không tìm thấy tạo độ của trạm HNI0009", notice());
        key.setText(suggested);
        press(dialog);
        // Picking a known key moves the camera to that site and then loads the sites around it.
        assertEquals(new LatLng(21.031, 105.839).toString(), MapHost.cameraTarget(map).toString());
        Waits.until("the sites around it", () -> sites().split(" ").length == 5);

        dialog = search(1);
        // The coordinate search takes "lat, lng" text.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("10.78, 106.699");
        press(dialog);
        // The expected point is built from float literals, which matches coordinates that were
        // parsed at float precision.
        assertEquals(new LatLng(10.78f, 106.699f).toString(), ModelHost.position(marker("Vị trí: 10.78,106.699")).toString());
        assertEquals(new LatLng(10.78f, 106.699f).toString(), MapHost.cameraTarget(map).toString());

        // Way 2 opens no dialog of its own; instead it starts the Places autocomplete activity for
        // a result.
        search(2);
        ShadowActivity.IntentForResult places = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(AutocompleteHost.isSearch(places.intent));
        // Clearing toasts makes the wait below see only the toast raised after the chosen place
        // comes back.
        ShadowToast.reset();
        shadowOf(main).receiveResult(places.intent, Activity.RESULT_OK, AutocompleteHost.chosen(PlaceHost.place(new LatLng(16.07, 108.224))));
        assertEquals(new LatLng(16.07, 108.224).toString(), MapHost.cameraTarget(map).toString());
        Waits.until("the sites around the place", () -> "Đã hiển thị 5 trạm trên bản đồ.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuRedrawMapTypeTraceCellsDeadPointsAndInfo() throws Exception {
        openMap();
        serve(-80);
        locate(HERE);
        Waits.until("the sites", () -> sites().split(" ").length == 5);
        locate(new LatLng(21.031, 105.85));
        // Trace mode adds a width-3 line whose points are checked next.
        menu("Bật chế độ đo lưu vết");
        Waits.until("the trace line", () -> lines(3).size() == 1);
        assertEquals(Arrays.asList(HERE, HNI0001).toString(), ModelHost.points(lines(3).get(0)).toString());
        menu("Hiển thị cánh cell");
        Waits.until("the outlines", () -> MapHost.tileOverlays(map).size() == 1);
        menu("Vẽ lại bản đồ");
        // The redraw clears the outlines and the cell labels, leaving the distance label as the
        // only untitled marker alongside the five sites.
        Waits.until("the plain sites", () -> MapHost.tileOverlays(map).isEmpty() && markers(null).size() == 1 && sites().split(" ").length == 5);

        // The picks are spinner indexes: year 0, value type 0 and province 1, which per the listed
        // items are 2025, Tất cả and Hà Nội.
        AlertDialog choice = deadPoints(0, 0, 1);
        assertEquals("2025 2024 | Tất cả RXLEV (2G) RSCP (3G) | Tất cả Hà Nội Hồ Chí Minh Đà Nẵng", items(choice));
        Waits.until("the dead points of Hà Nội in 2025", () -> MapHost.circles(map).size() == 2 && MapHost.polygons(map).size() == 1);
        // The delta of 0 demands a radius of exactly 50.
        assertEquals(50, ModelHost.radius(MapHost.circles(map).get(0)), 0);
        assertEquals("Đã hiển thị 3 điểm đen thành công", ShadowToast.getTextOfLatestToast());

        // Satellite: the labels turn white and the sites are drawn again, all of them.
        menu("Chọn loại bản đồ");
        // Item 2 gives map type 2, which is GoogleMap.MAP_TYPE_SATELLITE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, MapHost.mapType(map));
        // Advancing 300 ms lets the delayed redraw that follows a map type change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Waits.until("the redrawn sites", () -> "Đã hiển thị 5 trạm trên bản đồ.".equals(ShadowToast.getTextOfLatestToast()));

        menu("Tắt hiển thị điểm đen");
        // Turning dead points off clears circles and polygons at once, so no wait is needed.
        assertTrue(MapHost.circles(map).isEmpty() && MapHost.polygons(map).isEmpty());
        menu("Tắt chế độ đo lưu vết");
        Waits.until("no trace", () -> lines(3).isEmpty());

        menu("Thông tin");
        // The info page opens only after a delay, so the clock is advanced before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent page = shadowOf(main).getNextStartedActivity();
        String url = page.getStringExtra("FileName");
        // The URL carries a ?t= query after the docs path on the test server.
        assertTrue(url, page.getComponent().getClassName().endsWith("WebBrowserActivity") && url.startsWith(TestAppMobiQoS.server.baseUrl() + "/docs/info_map.html?t="));
    }

    @Test
    public void deadPointsFollowTheChoiceAndNoneFoundLeavesTheModeOff() {
        openMap();
        serve(-80);
        locate(HERE);
        // Year 1, value type 2 and all provinces is a choice that finds no dead points and answers
        // with a notice.
        deadPoints(1, 2, 0);
        Waits.until("the notice", () -> "Không tìm thấy dữ liệu điểm đen.".equals(notice()));
        // Still off: the menu offers the choice again. RSCP of 2025 in all the user's provinces: 3G circles only.
        deadPoints(0, 2, 0);
        Waits.until("the 3G dead points", () -> MapHost.circles(map).size() == 3);
        assertTrue(MapHost.polygons(map).isEmpty());
    }

    @Test
    public void saveRouteLogDeletePointsAndCaptureTheScreen() throws Exception {
        openMap();
        // With local saving on, a CSV copy is written as well as the upload.
        AppMobiQoS.getInstance().getPrefs().putBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", true);
        serve(-80);
        // Ten fixes 0.0002 degrees apart in latitude, each 11 s after the last, make ten point
        // markers.
        for (int i = 0; i < 10; i++) {
            locate(new LatLng(21.03 + 0.0002 * i, 105.85));
        }
        Waits.until("ten points", () -> markers("HNI0001_4G_1").size() == 10);
        // Without mobile data flowing, the save is refused with a toast.
        screen.findViewById(R.id.cmdMapTrack_Save).performClick();
        assertEquals("Chưa đủ dữ liệu nên không thể lưu!", ShadowToast.getTextOfLatestToast());

        // Once rates are flowing, one more fix adds an eleventh point that carries transport type
        // and rates.
        mobileDataFlows();
        locate(new LatLng(21.033, 105.85));
        // The server's Logs array is read before the save, so the new entry sits at index before.
        JsonArray logs = TestAppMobiQoS.server.data.getAsJsonArray("Logs");
        int before = logs.size();
        screen.findViewById(R.id.cmdMapTrack_Save).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        Waits.until("the saved notice", () -> "Đã lưu dữ liệu về máy chủ thành công.".equals(notice()));
        JsonObject log = logs.get(before).getAsJsonObject();
        String name = log.get("FileName").getAsString();
        // The file name is ROUTE_MAP_ADMIN_ followed by a date and time, in the form
        // yyyyMMdd_HHmmss.
        assertTrue(name, log.get("Type").getAsString().equals("ROUTE_MAP") && name.matches("ROUTE_MAP_ADMIN_\\d{8}_\\d{6}\\.csv"));
        JsonArray points = log.getAsJsonArray("ListLogDetails");
        assertEquals(11, points.size());
        JsonObject last = points.get(10).getAsJsonObject();
        assertEquals("MOBILE", last.get("TransportType").getAsString());
        assertTrue(last.toString(), last.get("Upload").getAsDouble() > 0 && last.get("Download").getAsDouble() > last.get("Upload").getAsDouble());
        // ROUTE_MAP_ADMIN_ is 16 characters long, so substring(16, 22) is the year and month, for
        // example 202604, which is the folder name.
        List<String> csv = Files.readAllLines(new File(app.getExternalFilesDir(null), "LogFiles/" + name.substring(16, 22) + "/" + name).toPath());
        // Twelve lines means one header line plus the eleven points.
        assertTrue(csv.size() == 12 && csv.get(0).startsWith("DATETIME,CELL_ID,CELL_KEY,LEVEL,"));

        screen.findViewById(R.id.cmdMapTrack_Delete).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Xóa dữ liệu thành công!", ShadowToast.getTextOfLatestToast());
        // Deleting the points leaves a single point marker.
        assertEquals(1, markers("HNI0001_4G_1").size());

        screen.findViewById(R.id.cmdMapTrack_Capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String message = notice();
        assertTrue(message, message.matches("Đã chụp hình thành công .*/MobiQoS/ScreenShot/Capture_\\d{8}_\\d{6}\\.jpg\\.\nBạn có muốn chia sẻ không\\?"));
        // The path runs from the first "/" in the message through ".jpg".
        File jpeg = new File(message.substring(message.indexOf("/"), message.indexOf(".jpg") + 4));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // 0xFFD8 is the JPEG start-of-image marker, so the file holds real JPEG data.
        assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        press(ShadowAlertDialog.getLatestAlertDialog());
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent; the image goes out as a
        // content URI from the app's provider.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/*", send.getAction() + " " + send.getType());
        assertEquals("content://com.telnelix.mobiqos.provider/screenshots/" + jpeg.getName(), send.getData().toString());
    }

    @Test
    public void storedRouteLogsPageByPageAndAPickDrawsItsPoints() {
        openMap();
        // A flick on the list before its first page is in asks for no other page.
        RecyclerView rows = openLogs(true);
        assertEquals("16/04 08:30 AUTO_ROUTE_20260416_083000.csv", row(rows, 0));
        assertEquals("15/04 08:30 ROUTE_MAP_ADMIN_20260415_083000.csv", row(rows, 1));
        rows.smoothScrollToPosition(14);
        // Scrolling toward the end of the first page loads the next page; 16 rows means that page
        // holds one log.
        Waits.until("the second page", () -> rows.getAdapter().getItemCount() == 16);
        // Jumping to row 15 makes sure it has a view holder for pick to click.
        rows.scrollToPosition(15);
        // The oldest log has one point: it is drawn and the camera goes there.
        pick(rows, 15);
        Waits.until("the point", () -> markers("HNI0001_4G_1").size() == 1);
        assertEquals("Đã hiển thị 1 điểm đo trên bản đồ", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(21.025, 105.845).toString(), MapHost.cameraTarget(map).toString());

        // Reopening without a flick and picking the second row draws that log's three points on
        // cell HNI0001_4G_2, with the camera on the middle point.
        pick(openLogs(false), 1);
        Waits.until("three more points", () -> markers("HNI0001_4G_2").size() == 3);
        assertEquals("the middle one", new LatLng(21.0321, 105.8462).toString(), MapHost.cameraTarget(map).toString());
    }

    /** Logs in as admin with the phone on Viettel's LTE, opens net track from the drawer and its map tab. */
    void openMap() {
        // openNetTrack's get() is expected to give the started MainActivity.
        main = AppDriver.openNetTrack().get();
        screen = main.getWindow().getDecorView();
        screen.findViewById(R.id.action_nettrack_map).performClick();
        Fragment netTrack = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The TrackMapFragment tab is found among the child fragments of the fragment in
        // content_frame, and its inner SupportMapFragment supplies the map asynchronously.
        for (Fragment tab : netTrack.getChildFragmentManager().getFragments()) {
            if (tab instanceof TrackMapFragment) {
                trackMap = tab;
                ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.mapTrack_MapFragment)).getMapAsync(ready -> map = ready);
            }
        }
        Waits.until("the map", () -> map != null);
    }

    /** A GPS fix at the point, 11 s after the last one. */
    void locate(LatLng point) {
        // The clock is moved on before the fix is given, so each fix's time is 11 s after the one
        // given by the previous call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        AppDriver.locate(point.latitude, point.longitude);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Cell 1 of eNB 30101 (HNI0001_4G_1) at the RSRP. */
    static void serve(int rsrp) {
        AppDriver.serve(AppDriver.lte(30101, 1, rsrp));
    }

    /** The mobile network comes up and data flows on it, more down than up, until the cell tab shows both rates. */
    void mobileDataFlows() {
        AppDriver.connect(NetworkCapabilities.TRANSPORT_CELLULAR, null);
        int[] bytes = {1000000, 1000000};
        // The totals rise by 50000 received and 5000 sent bytes on each poll, so the rates
        // computed between polls are non-zero with download above upload; the array lets the
        // lambda change the counters. The wait ends once neither rate reads 0 or 0.0 Kbps.
        Waits.until("the rates", () -> {
            ShadowTrafficStats.setTotalRxBytes(bytes[0] += 50000);
            ShadowTrafficStats.setTotalTxBytes(bytes[1] += 5000);
            return !text(R.id.cellTrack_txtUpload).matches("Upload: 0(\\.0)? Kbps") && !text(R.id.cellTrack_txtDownload).matches("Download: 0(\\.0)? Kbps");
        });
    }

    String text(int id) {
        // Trimming removes padding spaces around the view's text.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    String panel() {
        // Joins the eight panel views in this fixed order with spaces, the same form as the
        // expected panel string.
        return Arrays.stream(new int[]{R.id.txtMapTrack_Lac, R.id.txtMapTrack_CI, R.id.txtMapTrack_Cell, R.id.txtMapTrack_Level, R.id.txtMapTrack_MySpeed,
                R.id.txtMapTrack_AccNow, R.id.txtMapTrack_LatNow, R.id.txtMapTrack_LngNow}).mapToObj(this::text).collect(Collectors.joining(" "));
    }

    static String notice() {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The markers with the title (null: the labels, which have none). */
    List<Marker> markers(String title) {
        // A null title selects only the untitled markers, not every marker.
        return MapHost.markers(map).stream().filter(m -> title == null ? m.getTitle() == null : title.equals(m.getTitle())).collect(Collectors.toList());
    }

    Marker marker(String title) {
        List<Marker> found = markers(title);
        // Fails with the title as the message unless exactly one marker has it.
        assertEquals(title, 1, found.size());
        return found.get(0);
    }

    /** The site keys of the site markers, sorted, joined by spaces. */
    String sites() {
        // The regex must match the whole title, so cell names such as HNI0001_4G_1 and the
        // position markers are left out.
        return MapHost.markers(map).stream().map(Marker::getTitle).filter(t -> t != null && t.matches("[A-Z]{3}\\d{4}")).sorted().collect(Collectors.joining(" "));
    }

    List<Polyline> lines(float width) {
        // Width is compared exactly, so only lines drawn at that float width are returned.
        return MapHost.polylines(map).stream().filter(line -> ModelHost.width(line) == width).collect(Collectors.toList());
    }

    /** The red pixels of the cell-outline tile (zoom 16) that holds the point. */
    int redPixels(LatLng point) {
        // At zoom 16 there are 65536 tiles across the world. With a world width of 256, the tile
        // index is world.x / 256 × 65536 = world.x × 256, and the same holds for y.
        Point world = new SphericalMercatorProjection(256).toPoint(point);
        byte[] tile = ModelHost.tileData(MapHost.tileOverlays(map).get(0), (int) (world.x * 256), (int) (world.y * 256), 16);
        Bitmap image = BitmapFactory.decodeByteArray(tile, 0, tile.length);
        // The tile is read as 512 by 512 pixels, and only exact Color.RED pixels are counted.
        int[] pixels = new int[512 * 512];
        image.getPixels(pixels, 0, 512, 0, 0, 512, 512);
        return (int) Arrays.stream(pixels).filter(pixel -> pixel == Color.RED).count();
    }

    /** Opens the map menu and taps the item. */
    void menu(String item) {
        // Each call opens the menu afresh and picks the item by its text, so the items on offer
        // may change between calls.
        screen.findViewById(R.id.cmdMapTrack_Menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing item fails the test, which is how a mode's state is checked through the menu.
        throw new AssertionError("no menu item " + item);
    }

    /**
     * The spinners in the order the picks give them: year, value type, province.
     */
    static final int[] CHOICES = {R.id.deadpoint_spinnerYear, R.id.deadpoint_spinnerValue, R.id.deadpoint_spinnerProvince};

    /** Opens the dead-point choice from the menu, picks year, value type and province, and taps "Xem". */
    AlertDialog deadPoints(int... picks) {
        menu("Hiển thị điểm đen");
        // The dialog is waited on until it shows and contains the year spinner, so the picks are
        // not applied to the menu dialog.
        Waits.until("the dead-point choice", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(CHOICES[0]) != null);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) {
            ((Spinner) choice.findViewById(CHOICES[i])).setSelection(picks[i]);
        }
        press(choice);
        return choice;
    }

    static String items(AlertDialog choice) {
        // Each spinner's items are joined by spaces, and the spinners are joined by " | ".
        return Arrays.stream(CHOICES).mapToObj(id -> {
            Spinner spinner = choice.findViewById(id);
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                texts.append(i > 0 ? " " : "").append(spinner.getItemAtPosition(i));
            }
            return texts.toString();
        }).collect(Collectors.joining(" | "));
    }

    /** Taps the search button and the way to search; the dialog that opens, if any. */
    AlertDialog search(int way) {
        screen.findViewById(R.id.cmdMapTrack_Search).performClick();
        // The search button opens a list of ways, and the chosen way may open its own dialog; when
        // it does not, the latest dialog is returned instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the folder button (and flicks the list at once): the list of the log chooser once its first page is in. */
    RecyclerView openLogs(boolean flick) {
        // The chooser fragment shares trackMap's parent fragment manager and is found there by
        // type.
        screen.findViewById(R.id.cmdMapTrack_Open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chooser = trackMap.getParentFragmentManager().getFragments().stream().filter(f -> f instanceof LogChooserFragment).findFirst().get();
        RecyclerView rows = chooser.requireView().findViewById(R.id.rv_logs_route);
        if (flick) {
            rows.smoothScrollBy(0, 200);
        }
        // The 400 ms lets any flick scroll finish before the page count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Waits.until("the first page", () -> rows.getAdapter().getItemCount() == 15);
        return rows;
    }

    String row(RecyclerView rows, int position) {
        // Short idling lets the list lay out; findViewHolderForAdapterPosition returns null for a
        // row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_time)).getText() + " " + ((TextView) row.findViewById(R.id.tv_file)).getText();
    }

    void pick(RecyclerView rows, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The search is depth first in child order, recursing into each child, and returns null
        // when no view of the type exists.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
