/*
 * Robolectric tests that drive the logged-in app to the ping and speed pickers, the cell history,
 * the map buttons and the site info tab. They check that chosen text views fit on one line, that
 * chosen image buttons carry different images and that each site label appears once, and they
 * write each screen as a PNG under target/. The class runs in Robolectric's native graphics mode,
 * which the screenshots and line counts rely on for real drawing and text measurement. For a
 * picker, picker must be called before readable, since the dialog's views exist only after the
 * main looper has run the click.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.SiteInfoActivity;

import app.ui.dialog.ChooseFileDialog;
import app.ui.dialog.PickNumberPingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the user reads on the pickers, the map buttons, the site info tab and the cell history (PNGs under target/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /** Each view of the ids shows its whole text on one line, so it stands apart from its neighbours. */
    static void readable(View root, int... ids) {
        // Each id must resolve to a TextView under root; a missing id gives a null view, and the
        // test then fails with a NullPointerException rather than an assertion message.
        for (int id : ids) {
            TextView view = root.findViewById(id);
            // getLineCount reflects the last layout, so the view must already be laid out; the
            // text goes into the failure message so that a wrapped label names itself.
            assertEquals(view.getText() + " on one line", 1, view.getLineCount());
        }
    }

    /** Taps the button that opens the picker; the picker's window once it is laid out. */
    static View picker(MainActivity main, int button, Class<? extends DialogFragment> type) {
        main.findViewById(button).performClick();
        // Idling the main looper runs the click's fragment transaction and the dialog's layout
        // before the window is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment of the given type is fetched from the activity's fragment manager;
        // its dialog's decor view is the root that later id lookups search.
        return PingTest.shown(main.getSupportFragmentManager(), type).getDialog().getWindow().getDecorView();
    }

    /** The buttons each show an image of their own. */
    static void ownImages(View root, int... ids) {
        // A set of drawable resource ids: two buttons built from the same resource collapse into
        // one entry and the size check fails, so seven map buttons need seven distinct ids.
        Set<Integer> images = new HashSet<>();
        for (int id : ids) {
            // The Robolectric shadow records which resource the button's drawable was created
            // from.
            images.add(shadowOf(((ImageButton) root.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(ids.length, images.size());
    }

    @Test
    public void pickersShowEveryOptionAndTheirButton() throws Exception {
        // After this login the ping item is opened from the drawer, so that the ping count button
        // exists.
        MainActivity main = AppDriver.loginToMain("kythuat", "kythuat1").get();
        AppDriver.openDrawerItem(main, R.id.nav_signal_ping);
        View counts = picker(main, R.id.btn_ping_counts, PickNumberPingDialog.class);
        readable(counts, R.id.tv_number_ping_5, R.id.tv_number_ping_50, R.id.tv_number_package_5, R.id.tv_number_package_50, R.id.btnPositive);
        AppStartTest.screenshot(counts, new File("target/screen-ping-counts.png"));
        // Confirming closes the counts picker before the drawer is used again.
        counts.findViewById(R.id.btnPositive).performClick();

        AppDriver.openDrawerItem(main, R.id.nav_signal_speed);
        View sizes = picker(main, R.id.btn_download_file, ChooseFileDialog.class);
        readable(sizes, R.id.tv_download_1m, R.id.tv_download_100m, R.id.tv_upload_1m, R.id.tv_upload_100m, R.id.btnPositive);
        AppStartTest.screenshot(sizes, new File("target/screen-file-sizes.png"));
    }

    /**
     * The 640dp screen height keeps the layout, the line checks of the history row and the
     * screenshots from depending on the default device size.
     */
    @Test
    @Config(qualifiers = "h640dp")
    public void mapButtonsAndCellHistoryColumnsStandApart() throws Exception {
        MainActivity main = AppDriver.openNetTrack().get();
        View screen = main.getWindow().getDecorView();
        // A serving LTE cell is fed in; the wait below holds until the tracking screen shows that
        // cell's name.
        AppDriver.serve(AppDriver.lte(30101, 1, -80));
        Waits.until("the 4G cell", () -> AppDriver.text(screen, R.id.cellTrack_txtCell).equals("HNI0001_4G_1"));
        NetTrackTest.handOverTo3G();
        ListView history = screen.findViewById(R.id.cellTrack_lstCellServe);
        // The handover adds a second row, and the row at index 1 is checked for wrapped columns.
        Waits.until("the handover row", () -> history.getChildCount() == 2);
        readable(history.getChildAt(1), R.id.txtCellServe_Time, R.id.txtCellServe_Event, R.id.txtCellServe_CellId, R.id.txtCellServe_Level,
                R.id.txtCellServe_Type, R.id.txtCellServe_Serv, R.id.txtCellServe_Qual);
        AppStartTest.screenshot(screen, new File("target/screen-cell-history.png"));

        // Switching to the map tab and idling inflates the map buttons before their images are
        // compared.
        screen.findViewById(R.id.action_nettrack_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ownImages(screen, R.id.cmdMapTrack_MyLoc, R.id.cmdMapTrack_Search, R.id.cmdMapTrack_Menu, R.id.cmdMapTrack_Capture,
                R.id.cmdMapTrack_Save, R.id.cmdMapTrack_Open, R.id.cmdMapTrack_Delete);
        AppStartTest.screenshot(screen, new File("target/screen-map-track.png"));

        AppDriver.openDrawerItem(main, R.id.nav_signal_coverage);
        ownImages(screen, R.id.cmdBenmarkArea_MyLoc, R.id.cmdBenmarkArea_Data, R.id.cmdBenmarkArea_MapType, R.id.cmdBenmarkArea_Info);
        AppStartTest.screenshot(screen, new File("target/screen-benchmark-area.png"));
    }

    @Test
    public void siteInfoShowsEachLabelOnceAndTheCellColumnsApart() throws Exception {
        SiteInfoActivity site = SiteScreensTest.openSite("admin", "admin123", "HNI0002");
        View screen = site.getWindow().getDecorView();
        // Waiting for the province text makes sure the site request has been answered before the
        // labels are read.
        Waits.until("site info", () -> AppDriver.text(screen, R.id.siteinfo_txtProvince).equals("Tỉnh: Hà Nội"));
        // The labels are collected from all the children of the site key's parent, so any extra or
        // repeated label in that group breaks the list equality below.
        ViewGroup values = (ViewGroup) site.findViewById(R.id.siteinfo_txtSiteKey).getParent();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < values.getChildCount(); i++) {
            texts.add(((TextView) values.getChildAt(i)).getText().toString());
        }
        // An exact list in layout order, five labels, each once.
        assertEquals(Arrays.asList("Mã trạm: HNI0002", "Tỉnh: Hà Nội", "Huyện/Tp: Ba Đình", "Xã/Phường: Điện Biên", "Địa chỉ: 5 Điện Biên Phủ"), texts);
        ListView cells = site.findViewById(R.id.siteinfo_lstCells);
        // getChildAt counts only laid-out rows, so row 2 must be on screen.
        readable(cells.getChildAt(2), R.id.txtSiteInfoRow_CellId, R.id.txtSiteInfoRow_CellKey, R.id.txtSiteInfoRow_Type, R.id.txtSiteInfoRow_Azimuth);
        AppStartTest.screenshot(screen, new File("target/screen-site-info.png"));
    }
}
