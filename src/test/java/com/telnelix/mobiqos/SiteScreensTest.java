/*
 * Robolectric tests of the site screens: the info tab's labels and cell list, the VLR and KPI tabs
 * whose tables are written to an HTML file that a WebView loads, the notices for an unknown site
 * and a user without KPI rights, and the site loss report. The helpers log in and open a site as a
 * marker tap would, set date pickers, read the loaded HTML back into rows of cell texts, and read
 * a chart's points as x=y strings. Tables are checked through waitRows, which waits for a row
 * count, since the pages are filled from network replies on other threads.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelix.mobiqos.activity.LoginActivity;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.SiteInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SiteScreensTest {
    /** Logs in, then opens the site screen as a tap on the site's map marker does. */
    static SiteInfoActivity openSite(String user, String password, String siteKey) {
        // The login runs first, so the site requests made by the new screen run under that user's
        // rights.
        AppDriver.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteInfoActivity.class).putExtra("siteKey", siteKey);
        return Robolectric.buildActivity(SiteInfoActivity.class, intent).setup().get();
    }

    /** The cell texts of each body row of the HTML file the WebView last loaded; null before any load. */
    static List<List<String>> rows(WebView web) {
        // Before any load the shadow has no URL, and waitRows reads that null as not ready.
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null) return null;
        try {
            String page = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
            List<List<String>> rows = new ArrayList<>();
            // Parsing works line by line: a row's cells must sit on one line, and any line without
            // a td, such as a header row of th cells, is dropped.
            for (String line : page.split("\n")) {
                if (!line.contains("<td")) continue;
                List<String> cells = new ArrayList<>();
                // The lazy group stops each cell at its own closing tag and keeps the text raw; a
                // line such as <td class="n">1.75</td><td>39.50</td> gives [1.75, 39.50].
                Matcher m = Pattern.compile("<td[^>]*>(.*?)</td>").matcher(line);
                while (m.find()) cells.add(m.group(1));
                rows.add(cells);
            }
            return rows;
        } catch (java.io.IOException e) {
            // An unreadable file becomes an unchecked exception thrown out of the caller's
            // condition.
            throw new IllegalStateException(e);
        }
    }

    static void waitRows(WebView web, int count) {
        // waitRows(web, 0) needs a loaded page with no body rows, not just the absence of a page.
        Waits.until(count + " table rows", () -> rows(web) != null && rows(web).size() == count);
    }

    /** Taps a date field and sets the picker it opens. */
    static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so a month passed here as 11 is set as 10.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The chart's points as x=y; x is the index of the point's date label. */
    static List<String> points(LineChart chart) {
        // Only the first data set is read.
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        List<String> points = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            // Floats print with a decimal, so the expected strings look like 0.0=1405.0.
            points.add(e.getX() + "=" + e.getY());
        }
        return points;
    }

    @Test
    public void infoTabShowsSiteAndCells() {
        SiteInfoActivity site = openSite("admin", "admin123", "HNI0002");
        Waits.until("site info", () -> AppDriver.text(site.getWindow().getDecorView(), R.id.siteinfo_txtProvince).equals("Tỉnh: Hà Nội"));
        View screen = site.getWindow().getDecorView();
        assertEquals("Mã trạm: HNI0002", AppDriver.text(screen, R.id.siteinfo_txtSiteKey));
        assertEquals("Huyện/Tp: Ba Đình", AppDriver.text(screen, R.id.siteinfo_txtDistrict));
        assertEquals("Xã/Phường: Điện Biên", AppDriver.text(screen, R.id.siteinfo_txtWard));
        assertEquals("Địa chỉ: 5 Điện Biên Phủ", AppDriver.text(screen, R.id.siteinfo_txtAddress));
        ListView cells = site.findViewById(R.id.siteinfo_lstCells);
        assertEquals(3, cells.getAdapter().getCount());
        // getView on the adapter builds row 2 whether or not that row is on screen.
        View row = cells.getAdapter().getView(2, null, cells);
        assertEquals(Arrays.asList("12010-21011", "HNI0002_3G_1", "3G", "270"), Arrays.asList(AppDriver.text(row, R.id.txtSiteInfoRow_CellId),
                AppDriver.text(row, R.id.txtSiteInfoRow_CellKey), AppDriver.text(row, R.id.txtSiteInfoRow_Type), AppDriver.text(row, R.id.txtSiteInfoRow_Azimuth)));
    }

    @Test
    public void vlrTabShowsChartsAndTableOfTheRange() {
        SiteInfoActivity site = openSite("admin", "admin123", "HNI0002");
        WebView web = site.findViewById(R.id.sitevlr_webBrowser);
        // Waiting for the empty table first makes sure the tab's initial page has loaded before
        // the dates change.
        waitRows(web, 0);
        pickDate(site.findViewById(R.id.sitevlr_txtFromDate), 2026, 11, 1);
        pickDate(site.findViewById(R.id.sitevlr_txtToDate), 2026, 11, 4);
        // A four-day range gives four table rows, one of them for the day the site was down.
        site.findViewById(R.id.sitevlr_cmdSearch).performClick();
        waitRows(web, 4);
        List<List<String>> rows = rows(web);
        // Twelve cells: the date, then values with two decimals and a thousands separator, as in
        // 1,405.00.
        assertEquals(Arrays.asList("01/11/2026", "125.00", "330.00", "950.00", "1,405.00", "36.00", "61.00", "97.00",
                "1.75", "39.50", "298.25", "339.50"), rows.get(0));
        assertEquals("03/11/2026", rows.get(2).get(0));
        // The day the site was down (03/11) has no point, and no label: the points stand at the indexes 0-2 of their labels.
        assertEquals(Arrays.asList("0.0=1405.0", "1.0=1473.0", "2.0=1270.0"), points(site.findViewById(R.id.sitevlr_chartVLR)));
        assertEquals(Arrays.asList("0.0=97.0", "1.0=91.5", "2.0=85.5"), points(site.findViewById(R.id.sitevlr_chartTraffic)));
        assertEquals(Arrays.asList("0.0=339.5", "1.0=1369.25", "2.0=316.0"), points(site.findViewById(R.id.sitevlr_chartData)));
    }

    @Test
    public void kpiTabShowsTheTableOfEachType() {
        SiteInfoActivity site = openSite("admin", "admin123", "HNI0002");
        WebView web = site.findViewById(R.id.sitekpi_webBrowser);
        Spinner type = site.findViewById(R.id.sitekpi_spinnerType);
        waitRows(web, 0);
        pickDate(site.findViewById(R.id.sitekpi_txtFromDate), 2026, 11, 1);
        pickDate(site.findViewById(R.id.sitekpi_txtToDate), 2026, 11, 2);
        site.findViewById(R.id.sitekpi_cmdSearch).performClick();
        waitRows(web, 1);
        assertEquals(Arrays.asList("01/11/2026", "HNI0002_3G_1", "99.50", "0.42", "99.70", "0.31", "99.10"), rows(web).get(0));

        // Spinner position 2 is another cell type; the same range now gives three rows.
        type.setSelection(2);
        site.findViewById(R.id.sitekpi_cmdSearch).performClick();
        waitRows(web, 3);
        assertEquals(Arrays.asList("02/11/2026", "HNI0002_4G_2", "99.40", "0.18", "99.20", "31.70", "7.30"), rows(web).get(2));

        // The site has no 2G cells; HNI0003 has.
        type.setSelection(0);
        // Position 0 is the 2G type, and this site gets an empty table for it.
        site.findViewById(R.id.sitekpi_cmdSearch).performClick();
        waitRows(web, 0);
        // A second login and site screen, for a site that has 2G cells.
        SiteInfoActivity site2g = openSite("admin", "admin123", "HNI0003");
        WebView web2g = site2g.findViewById(R.id.sitekpi_webBrowser);
        waitRows(web2g, 0);
        pickDate(site2g.findViewById(R.id.sitekpi_txtFromDate), 2026, 11, 1);
        pickDate(site2g.findViewById(R.id.sitekpi_txtToDate), 2026, 11, 2);
        ((Spinner) site2g.findViewById(R.id.sitekpi_spinnerType)).setSelection(0);
        site2g.findViewById(R.id.sitekpi_cmdSearch).performClick();
        waitRows(web2g, 2);
        assertEquals(Arrays.asList("01/11/2026", "HNI0003_2G_2", "97.60", "1.12", "97.00"), rows(web2g).get(1));
    }

    @Test
    public void unknownSiteIsReportedAndKpiNeedsItsPermission() {
        SiteInfoActivity site = openSite("kythuat", "kythuat1", "XYZ0001");
        List<String> messages = new ArrayList<>();
        // The two notices may arrive in either order, so the list is rebuilt from all shown
        // dialogs on each check; each shown dialog is cast to AlertDialog.
        Waits.until("both notices", () -> {
            messages.clear();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            return messages.containsAll(Arrays.asList("Có lỗi khi lấy thông tin trạm", "Không tìm thấy trạm XYZ0001."));
        });
        BottomNavigationView navigation = site.findViewById(R.id.bottom_navigation_site_info);
        // The KPI tab is hidden for this user, and its WebView is not in the view tree.
        assertFalse(navigation.getMenu().findItem(R.id.action_site_info_kpi).isVisible());
        assertNull(site.findViewById(R.id.sitekpi_webBrowser));
    }

    @Test
    public void siteLossReportsAllProvincesThenOne() {
        MainActivity main = AppDriver.loginToMain("admin", "admin123").get();
        AppDriver.openDrawerItem(main, R.id.nav_site_loss);
        WebView web = main.findViewById(R.id.siteloss_webBrowser);
        Spinner provinces = main.findViewById(R.id.siteloss_spinnerProvince);
        // The report opens for all provinces with four rows.
        waitRows(web, 4);
        List<String> names = new ArrayList<>();
        // Spinner items in order, the first being the all-provinces entry.
        for (int i = 0; i < provinces.getCount(); i++) names.add(provinces.getItemAtPosition(i).toString());
        assertEquals(Arrays.asList("Tất cả", "Hà Nội", "Hồ Chí Minh", "Đà Nẵng"), names);
        assertEquals(Arrays.asList("4", "16/12/2026 07:20", "Đà Nẵng", "Hải Châu", "DNG0001", "3G"), rows(web).get(3));

        // Position 1 narrows the report to one province; the rows still start with their row
        // number.
        provinces.setSelection(1);
        main.findViewById(R.id.siteloss_cmdSearch).performClick();
        waitRows(web, 2);
        assertEquals(Arrays.asList("2", "16/12/2026 06:45", "Hà Nội", "Hoàn Kiếm", "HNI0001", "4G"), rows(web).get(1));
    }
}
