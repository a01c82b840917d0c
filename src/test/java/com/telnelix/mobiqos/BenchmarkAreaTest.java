/*
 * Robolectric tests that log in as admin, open the drawer's benchmark-area screen and check the
 * map it draws. The checks cover the region polygons, their tags and fill colours, the dialog a
 * tap on a polygon shows, and the data, map-type, my-location and info buttons. The main, screen
 * and map fields are shared: login sets main, and openArea sets screen and map. So openArea must
 * run before tags, tap or chooseData. The stub server behind TestAppMobiQoS.server is edited or
 * made to refuse calls to drive the cache, error and no-data cases.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapHost;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.ModelHost;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.WebBrowserActivity;
import com.telnelix.mobiqos.application.TestAppMobiQoS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's "benchmark area": regions coloured by the average of the seed's measurements. */
@RunWith(RobolectricTestRunner.class)
public class BenchmarkAreaTest {
    MainActivity main;
    View screen;
    /**
     * Delivered by the map fragment's getMapAsync callback, so it stays null until the fragment's
     * map is ready.
     */
    GoogleMap map;

    @Before
    public void login() {
        // Both location permissions are granted before login, so the screen starts with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = AppDriver.loginToMain("admin", "admin123").get();
    }

    void openArea(int regionsDrawn) {
        AppDriver.openDrawerItem(main, R.id.nav_signal_coverage);
        Fragment area = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        screen = area.requireView();
        // Cleared first so awaitPolygons cannot count polygons on the previous map before the new
        // callback arrives.
        map = null;
        ((SupportMapFragment) area.getChildFragmentManager().findFragmentById(R.id.benmarkArea_MapFragment)).getMapAsync(ready -> map = ready);
        awaitPolygons(regionsDrawn);
    }

    void awaitPolygons(int count) {
        // Waits for an exact count, so a reply that draws more or fewer polygons keeps the wait
        // going.
        Waits.until(count + " polygons", () -> map != null && MapHost.polygons(map).size() == count);
    }

    /**
     * Tags come back in the map's polygon order, and tests compare them as ordered lists. A region
     * drawn with two rings gives its tag twice, as 102 does in the first test.
     */
    List<Object> tags() {
        List<Object> tags = new ArrayList<>();
        for (Polygon polygon : MapHost.polygons(map)) {
            tags.add(polygon.getTag());
        }
        return tags;
    }

    String tap(double lat, double lng) {
        MapHost.tap(map, new LatLng(lat, lng));
        // Idling the main looper lets the tap handler build and show its dialog before the latest
        // one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Picks value, year and level in the data dialog and taps "Xem". */
    void chooseData(int value, int year, int type) {
        screen.findViewById(R.id.cmdBenmarkArea_Data).performClick();
        // Idled so the data dialog exists before getLatestAlertDialog is called on it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.benchmarkArea_spinnerValue)).setSelection(value);
        ((Spinner) dialog.findViewById(R.id.benchmarkArea_spinnerYear)).setSelection(year);
        ((Spinner) dialog.findViewById(R.id.benchmarkArea_spinnerType)).setSelection(type);
        // The reply arrives asynchronously, so callers wait for polygons or a notice after this.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void openDrawsProvincesColouredByTheirAverageFromCachedShapes() throws Exception {
        openArea(4);
        // RSCP of 2025 averaged over each province's measurements; Hồ Chí Minh has two rings.
        assertEquals(Arrays.asList(101L, 102L, 102L, 103L), tags());
        // Index 0 is region 101, index 2 is the second ring of 102 and index 3 is 103.
        assertEquals(Color.argb(150, 153, 255, 51), ModelHost.fillColor(MapHost.polygons(map).get(0)));
        assertEquals(Color.argb(150, 250, 172, 68), ModelHost.fillColor(MapHost.polygons(map).get(2)));
        assertEquals(Color.argb(150, 0, 0, 255), ModelHost.fillColor(MapHost.polygons(map).get(3)));
        assertEquals("Tỉnh: Hà Nội\nRSCP (3G) trung bình: -83.86", tap(21.2, 105.6));
        assertEquals("Tỉnh: Hồ Chí Minh\nRSCP (3G) trung bình: -89.0", tap(10.5, 106.9));

        // Shapes are cached per region under cacheDir/region/<tag>, and the file must not hold the
        // text "Coordinates".
        File cached = new File(main.getCacheDir(), "region/101");
        assertFalse(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8).contains("Coordinates"));
        // The server's shapes are emptied: opened again, the screen draws the shapes it cached.
        for (JsonElement region : TestAppMobiQoS.server.data.getAsJsonObject("AreaBenchmark").getAsJsonArray("Regions")) {
            // Every region's Rings are replaced by an empty array, so the server now sends no
            // shapes.
            region.getAsJsonObject().add("Rings", new JsonArray());
        }
        openArea(4);
        // The four polygons and the six points of the first come only from the cached shapes.
        assertEquals(6, ModelHost.points(MapHost.polygons(map).get(0)).size());
    }

    @Test
    public void dataDialogMapTypeMyLocationAndInfoPage() {
        openArea(4);
        // Selecting 4, 1, 1 gives the value the screen labels "RSRP (4G)" and two district
        // polygons, 112 and 113.
        chooseData(4, 1, 1);
        awaitPolygons(2);
        assertEquals("RSRP (4G)", ((TextView) screen.findViewById(R.id.txtBenmarkArea_NameValue)).getText().toString());
        assertEquals(Arrays.asList(112L, 113L), tags());
        // At district level the tap message adds a Huyện line between the province and the
        // average.
        assertEquals("Tỉnh: Hà Nội\nHuyện: Đống Đa\nRSRP (4G) trung bình: -98.0", tap(21.01, 105.82));

        screen.findViewById(R.id.cmdBenmarkArea_MapType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 of the map-type list sets map type 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, MapHost.mapType(map));

        // The first fix centres the map; a later one only moves the marker, until "my location" is tapped.
        AppDriver.locate(16.05, 108.21);
        shadowOf(Looper.getMainLooper()).idle();
        // The clock moves 11 seconds between fixes, so the second fix is a later one than the
        // first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        AppDriver.locate(21.03, 105.85);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera stays on the first fix at 16.05 even after the second fix arrives.
        assertEquals(16.05, MapHost.cameraTarget(map).latitude, 1e-9);
        screen.findViewById(R.id.cmdBenmarkArea_MyLoc).performClick();
        // Tapping my location recentres on the latest fix, 21.03, at zoom 7.
        assertEquals(21.03, MapHost.cameraTarget(map).latitude, 1e-9);
        assertEquals(7f, MapHost.cameraZoom(map), 0f);

        screen.findViewById(R.id.cmdBenmarkArea_Info).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        String url = page.getStringExtra("FileName");
        // Only the prefix is checked because the t query value is not fixed.
        assertTrue(url, url.startsWith(TestAppMobiQoS.server.baseUrl() + "/docs/info_area.html?t="));
        // The browser is started with the same intent, so its web view must load exactly the URL
        // passed in FileName.
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, page).setup().get();
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webBrowser)).getLastLoadedUrl());
    }

    @Test
    public void valueWithoutMeasurementsClearsTheMapAndLaterChoicesStillLoad() {
        openArea(4);
        // Selecting 6, 0, 0 picks a value with no measurements.
        chooseData(6, 0, 0);
        // Both must hold at once: the old polygons are cleared and the no-data notice is showing.
        Waits.until("no-data notice", () -> MapHost.polygons(map).isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null
                && "Không tìm thấy dữ liệu đo kiểm.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        chooseData(2, 0, 1);
        // Five polygons here show that a choice made after the empty reply still loads.
        awaitPolygons(5);
        assertEquals(Arrays.asList(111L, 112L, 113L, 121L, 131L), tags());
    }

    @Test
    public void serverErrorIsNoticedAndTheDataCanBeAskedAgain() {
        openArea(4);
        // From here on, every call to this endpoint fails with a refusal of code 1.
        TestAppMobiQoS.server.api("/api/dksc/area-benchmark", call -> {
            throw new StubServer.Refusal(1, "Lỗi máy chủ.");
        });
        // Two rounds show that after one failure the data dialog can ask again and gets the same
        // notice.
        for (int ask = 0; ask < 2; ask++) {
            chooseData(4, 1, 1);
            Waits.until("the error notice", () -> "Có lỗi khi lấy dữ liệu đo kiểm.".equals(
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        }
        // The progress bar is hidden again after the failed request.
        assertEquals(View.GONE, screen.findViewById(R.id.benmarkArea_ProgressBar).getVisibility());
    }

    @Test
    public void leavingBeforeTheReplyShowsNoNotice() {
        openArea(4);
        chooseData(6, 0, 0);
        // The user opens site loss before the area's "no data" reply arrives.
        AppDriver.openDrawerItem(main, R.id.nav_site_loss);
        // Waiting for the four site-loss rows gives the pending area reply time to arrive after
        // the screen is left.
        SiteScreensTest.waitRows(main.findViewById(R.id.siteloss_webBrowser), 4);
        // Passes if no dialog was shown at all or if the latest one is not the area's no-data
        // notice.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !"Không tìm thấy dữ liệu đo kiểm.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
