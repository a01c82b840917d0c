/*
 * Robolectric tests that open the net track screen through AppDriver, feed it fake cells,
 * locations and network changes, and read back what its cell, map and info tabs show. The test
 * methods share a small toolkit. openNetTrack stores the activity and its decor view in the main
 * and screen fields. shown joins the texts of several views into one comparable string, frame lets
 * the main looper run so ListView rows get laid out, and cachedKey reads the app's SQLite cache
 * directly. Most checks wait with Waits.until on such a string, because screen updates come some
 * time after AppDriver feeds an event.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.util.CryptoUtil;

import com.telnelix.mobiqos.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

/** Net track, admin's drawer item: its cell tab and info tab, and all its tabs after a turn of the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class NetTrackTest {
    /**
     * The cell tab's fields in display order, so shown(screen, CELL) gives one line such as "LTE
     * eNB: 30101 1 RSRP: ...". Labels and values alternate, and a value that is blank drops out
     * together with its separating space.
     */
    private static final int[] CELL = {R.id.cellTrack_txtNetworkType, R.id.cellTrack_txtLACLabel, R.id.cellTrack_txtLAC,
            R.id.cellTrack_txtCID, R.id.cellTrack_txtLevelLabel, R.id.cellTrack_txtLevel, R.id.cellTrack_txtQualityLabel,
            R.id.cellTrack_txtQuality, R.id.cellTrack_txtExtra1, R.id.cellTrack_txtExtra2, R.id.cellTrack_txtExtra3};
    /**
     * Fields of one serving-cell history row: event, cell id, level, type. The first row has no
     * event, so shown gives "30101-1 -80 4G" with no leading space.
     */
    private static final int[] ROW = {R.id.txtCellServe_Event, R.id.txtCellServe_CellId, R.id.txtCellServe_Level, R.id.txtCellServe_Type};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests switch this shadow's data network type before serving a cell of another technology, so
     * the tab's type label follows (UMTS shows "UMTS", EDGE shows "EDGE").
     */
    private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
    private MainActivity main;
    private View screen;

    /**
     * Must run before any use of screen. The rotation test does not call it, because it keeps the
     * controller and sets main and screen itself.
     */
    private void openNetTrack() {
        main = AppDriver.openNetTrack().get();
        screen = main.getWindow().getDecorView();
    }

    @Test
    public void cellTabShowsServingCellLocationAndHistory() {
        openNetTrack();
        AppDriver.serve(AppDriver.lte(30101, 1, -80));
        AppDriver.locate(21.0341, 105.8521);

        // The key text comes from a server lookup rather than from the cell itself, so it gets a
        // wait of its own before the cell fields are compared.
        Waits.until("the cell key named by the server", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_1"));
        assertEquals("Operator: Viettel", shown(screen, R.id.cellTrack_txtOperator));
        // Checked only once the key has arrived, when the fields show the same cell. RSRQ, SNR,
        // CQI and the rest come from AppDriver.lte, not from arguments here.
        assertEquals("LTE eNB: 30101 1 RSRP: -80 RSRQ: -9 SNR: 15. CQI: 12 F: 1850. TA: 3 PCI: 101", shown(screen, CELL));
        Waits.until("the location", () -> shown(screen, R.id.cellTrack_txtLocation).equals("Location: GPS"));
        assertEquals("Latitude: 21.0341 Longitude: 105.8521 Accuracy: 8 m Speed: 36.0 km/h", shown(screen,
                R.id.cellTrack_txtLat, R.id.cellTrack_txtLong, R.id.cellTrack_txtAccu, R.id.cellTrack_txtSpeed));
        // The regex takes one digit from 2 to 9, so the wait ends once the tab has counted at
        // least two seconds on this cell; a two-digit count would not match.
        Waits.until("the serving time", () -> shown(screen, R.id.cellTrack_txtServingTime).matches("Serving time: [2-9]s"));

        // After the handover the 3G cell reads as 12010-21011: the LAC, then the low part of the
        // WCDMA cell id set in handOverTo3G.
        handOverTo3G();
        Waits.until("the 3G cell", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0002_3G_1"));
        assertEquals("UMTS LAC: 12010 21011 RSCP: -85 EC/NO: -7 PSC: 300 ARFCN: 10700 RNC: 12", shown(screen, CELL));
        ListView history = screen.findViewById(R.id.cellTrack_lstCellServe);
        // At each poll, frame idles the looper for 20 ms, so the new row is laid out before
        // getChildCount counts it.
        Waits.until("the second history row", () -> frame(history).getChildCount() == 2);
        assertEquals("30101-1 -80 4G", shown(history.getChildAt(0), ROW));
        // "CR4G3G" names the change from 4G to 3G. The row shows the new cell's LAC-CID, its RSCP
        // and its type.
        assertEquals("CR4G3G 12010-21011 -85 3G", shown(history.getChildAt(1), ROW));

        // Clicking the first row opens an alert dialog with the stored details of the earlier 4G
        // cell, including its serving time of one to nine seconds.
        shadowOf(history).performItemClick(0);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.matches("Date time: .*\nCell Id: 30101-1\nCell name: HNI0001_4G_1\nCell type: 4G\nRSRP: -80\nRSRQ: -9\nServing time: [1-9]s"));

        // Away to the ping screen and back: the cell tab shown is the one that keeps updating.
        AppDriver.openDrawerItem(main, R.id.nav_signal_ping);
        // Going back returns to the net track. Idling the main looper lets that fragment
        // transaction finish before a new cell is served, so the update lands on the tab now
        // shown.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.serve(AppDriver.lte(30101, 2, -80));
        Waits.until("the cell tab after back", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_2"));
        screen.findViewById(R.id.action_nettrack_info).performClick();
        // Page index 2 of the ViewPager is the info tab, selected by the action clicked just
        // before.
        assertEquals("the bottom bar still switches tabs", 2, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void cellKeyComesFromTheEncryptedLocalCacheWhenOffline() {
        openNetTrack();
        AppDriver.serve(AppDriver.lte(30101, 1, -80));
        // Waiting for the named cell first ensures the lookup that fills CELL_DATA has run.
        Waits.until("the cell key named by the server", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_1"));
        // The cell and, fetched after it, the other cells of its site are kept under their encrypted keys.
        Waits.until("the site's cells in CELL_DATA", () -> "HNI0001_4G_3".equals(cachedKey("30101-3")));
        // No wait is needed here: cell 3 is cached only after cell 1, so once 3 is present, 1 is
        // as well.
        assertEquals("HNI0001_4G_1", cachedKey("30101-1"));

        // The second time, with no network: a new SignalService names the cells from the cache.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // newInstance gets DISCONNECTED, subtype 0, available true and connected false, so
            // both mobile and Wi-Fi report no connection.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        // With no connection, the reopened screen can name cells only from the encrypted cache
        // filled above.
        AppDriver.reopenNetTrack(main);
        AppDriver.serve(AppDriver.lte(30101, 2, -80));
        // Cell 2 was never served online but was stored with its site, so its name still appears.
        Waits.until("the neighbour named from the cache", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_2"));
        AppDriver.serve(AppDriver.lte(30101, 1, -80));
        Waits.until("the cell named from the cache", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_1"));

        // A 2G cell never looked up has no name offline.
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        AppDriver.serve(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(12010).setCid(31001).setBsic(21).setArfcn(60).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-71).setTimingAdvance(2).build()).build());
        // The empty RxQual value is dropped by shown, so "RxQual:" is followed directly by
        // "BSIC:".
        Waits.until("the 2G cell", () -> shown(screen, CELL).equals("EDGE LAC: 12010 31001 RxLev: -71 RxQual: BSIC: 21 ARFCN: 60 TA: 2"));
        // Empty because this 2G cell has no cached key and there is no server to ask.
        assertEquals("", shown(screen, R.id.cellTrack_txtCell));
        ListView history = screen.findViewById(R.id.cellTrack_lstCellServe);
        Waits.until("the 2G row", () -> frame(history).getChildCount() == 3);
        // The third row, at index 2, follows the earlier 4G rows. "CR4G2G" marks the change from
        // 4G to 2G.
        assertEquals("CR4G2G 12010-31001 -71 2G", shown(history.getChildAt(2), ROW));
    }

    @Test
    public void infoTabShowsDeviceAndNetwork() throws Exception {
        // Build values are set before the screen opens, so the device rows read them on first
        // load.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setDevice("o1s");
        ShadowBuild.setModel("SM-G991B");
        // This starting receive total equals the counter's start in mobileNetworkComesUp, so each
        // later increase there shows as new traffic.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        openNetTrack();
        screen.findViewById(R.id.action_nettrack_info).performClick();

        ListView rows = mobileNetworkComesUp();
        StringBuilder info = new StringBuilder();
        // Seven rows: five device rows, then network type and IP address, in the order of the
        // expected text.
        for (int i = 0; i < 7; i++) {
            info.append(shown(frame(rows).getChildAt(i), R.id.txt_Text1, R.id.txt_Text2)).append('\n');
        }
        // The manufacturer appears capitalised, and the device code set above appears as a full
        // device name rather than the code. RELEASE is read from the running Build, so the check
        // follows the SDK the test runs on.
        assertEquals("Device Manufacturer Samsung\nDevice Name Galaxy S21 5G\nDevice Model SM-G991B\nAndroid Version " + Build.VERSION.RELEASE
                + "\nAndroid SDK 35\nNetwork MOBILE\nIP Address 10.64.12.9\n", info.toString());
    }

    @Test
    public void infoTabShowsTheNewAddressOfTheNetwork() throws Exception {
        openNetTrack();
        screen.findViewById(R.id.action_nettrack_info).performClick();
        // The info tab's list of name/value rows.
        ListView rows = screen.findViewById(android.R.id.list);
        // The network rows exist only once the device lookup has answered; an event before that is dropped.
        Waits.until("the device rows", () -> rows.getAdapter().getCount() == 7);
        // The second address replaces the first in the same row, showing the tab follows an
        // address change on an already connected network.
        for (String address : new String[]{"10.64.12.9", "10.64.12.10"}) {
            LinkProperties link = new LinkProperties();
            link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
            AppDriver.connect(NetworkCapabilities.TRANSPORT_CELLULAR, link);
            // getView(6, ...) builds the IP row straight from the adapter, so the check does not
            // depend on the row being laid out on screen.
            Waits.until(address, () -> rows.getAdapter().getCount() == 7
                    && shown(rows.getAdapter().getView(6, null, rows), R.id.txt_Text2).equals(address));
        }
    }

    @Test
    public void tabsKeepUpdatingAfterThePhoneIsTurned() throws Exception {
        // The controller is kept, unlike in openNetTrack, because configurationChange must be
        // called on it.
        ActivityController<MainActivity> controller = AppDriver.openNetTrack();
        main = controller.get();
        screen = main.getWindow().getDecorView();
        // Kept to compare with the fragments after the turn.
        Fragment netTrack = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // "+land" adds landscape to the current qualifiers and keeps the w360dp-h740dp size from
        // the class annotation.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        // The list must hold just this same instance, so a recreated or duplicated fragment fails
        // the check.
        assertEquals(Collections.singletonList(netTrack), main.getSupportFragmentManager().getFragments());
        assertTrue(screen.findViewById(R.id.cellTrack_txtCell).isShown());
        // Served after the turn, to show the turned screen's cell tab still receives updates.
        AppDriver.serve(AppDriver.lte(30101, 2, -80));
        Waits.until("the cell tab", () -> shown(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_2"));
        screen.findViewById(R.id.action_nettrack_map).performClick();
        AppDriver.locate(21.0341, 105.8521);
        // The map tab also receives locations after the turn.
        Waits.until("the map tab", () -> shown(screen, R.id.txtMapTrack_LatNow).equals("GPS. Lat: 21.0341"));
        screen.findViewById(R.id.action_nettrack_info).performClick();
        // The info tab still gets its IP row after the turn.
        mobileNetworkComesUp();
    }

    /** The mobile network comes up with its address, and data flows on it until the info tab shows the address. */
    private ListView mobileNetworkComesUp() throws Exception {
        // A single /24 address on the cellular network. The info tab is expected to show it
        // without the prefix length.
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("10.64.12.9"), 24));
        AppDriver.connect(NetworkCapabilities.TRANSPORT_CELLULAR, link);
        ListView rows = screen.findViewById(android.R.id.list);
        // A one-element array so the lambda can change the count. Each poll adds 25000 bytes
        // (1000000, 1025000, 1050000 …), so received traffic keeps growing for as long as the wait
        // lasts.
        int[] received = {1000000};
        Waits.until("the IP address", () -> {
            ShadowTrafficStats.setTotalRxBytes(received[0] += 25000);
            return rows.getAdapter().getCount() == 7 && shown(rows.getAdapter().getView(6, null, rows), R.id.txt_Text2).equals("10.64.12.9");
        });
        return rows;
    }

    /** Handover to a 3G cell of another site (RNC 12, CID 21011). */
    static void handOverTo3G() {
        // The UMTS type is set first so the tab labels the served cell as UMTS.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // The WCDMA cell id packs RNC 12 above 16 bits and 21011 below: 12 * 65536 + 21011 =
        // 807443. The tab splits it back into "21011" and "RNC: 12".
        AppDriver.serve(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setLac(12010).setCid(12 * 65536 + 21011).setPsc(300).setUarfcn(10700).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-85).setEcno(-7).build()).build());
    }

    /** The cell key that CELL_DATA keeps for a cell id, both encrypted with CryptoUtil; null if none. */
    private String cachedKey(String cellId) {
        // Both the queried id and the stored key are encrypted, so the WHERE clause matches only
        // if encrypting the id gives the same text the app stored. Checked exceptions become
        // IllegalStateException, so the method can be called inside a Waits.until lambda.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mobiqos.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT CELL_KEY FROM CELL_DATA WHERE CELL_ID = ?", new String[]{CryptoUtil.encrypt(cellId)})) {
            // Returns null when moveToFirst finds no row, which the wait on the site's cells
            // treats as not there yet.
            return row.moveToFirst() ? CryptoUtil.decrypt(row.getString(0)) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The list as laid out in the next frame. */
    private static ListView frame(ListView list) {
        // Advancing the main looper by 20 ms lets pending layout run, so getChildCount and
        // getChildAt see the rows the adapter now holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list;
    }

    /** The texts of the views, trimmed and joined by spaces (empty ones left out). */
    private static String shown(View root, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            String text = ((TextView) root.findViewById(id)).getText().toString().trim();
            // A space goes in only between two non-empty texts. For "RxQual:", "" and "BSIC:" the
            // result is "RxQual: BSIC:", and empty texts at the start add nothing because the
            // length stays 0.
            texts.append(texts.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return texts.toString();
    }
}
