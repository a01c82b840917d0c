/*
 * Robolectric tests of the main screen after login: the drawer header and visible items for each
 * user, the back stack of drawer screens, the update prompt driven by the fake server's version
 * data, the exit dialog that logs out, and the browser screen's temporary file across a recreate.
 * runVersionCheck advances the main clock past the delayed check, waits for the network executor
 * to finish it and returns the resulting dialog. exit confirms the exit dialog. visibleItems,
 * content and message read the drawer menu, the content fragment and a dialog's text.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.WebBrowserActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.TestAppMobiQoS;

import app.ping.fragment.PingFragment;
import app.speedtest.ui.SpeedFragment;
import app.util.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The app's shell after the login: drawer, update prompt, exit. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void drawerShowsTheUserAndOnlyPermittedItems() {
        MainActivity main = AppDriver.loginToMain("kythuat", "kythuat1").get();
        assertEquals("Trần Thị Bình", ((TextView) main.findViewById(R.id.txtNavHeader_Fullname)).getText().toString());
        assertEquals("binh.tran@example.com", ((TextView) main.findViewById(R.id.txtNavHeader_Email)).getText().toString());
        // Only the four items this user's rights allow stay visible, in menu order.
        assertEquals(Arrays.asList(R.id.nav_signal_speed, R.id.nav_signal_ping, R.id.nav_settings, R.id.nav_exit), visibleItems(main));
        // The speed screen is what shows right after this login.
        assertTrue(content(main) instanceof SpeedFragment);
        AppDriver.openDrawerItem(main, R.id.nav_signal_ping);
        assertTrue(content(main) instanceof PingFragment);
        // Back returns to the screen the drawer left, then closes the app.
        main.onBackPressed();
        // The back press pops a fragment transaction; idling runs it before the fragment is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof SpeedFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void allCodesShowEveryItemAndNoCodesShowTheNotice() {
        MainActivity admin = AppDriver.loginToMain("admin", "admin123").get();
        // The admin login sees seven visible drawer items.
        assertEquals(7, visibleItems(admin).size());

        // Alerts from the first login are cleared, so the notice read below comes from the guest
        // login.
        ShadowAlertDialog.reset();
        MainActivity guest = AppDriver.loginToMain("khach", "khach123").get();
        assertEquals(Arrays.asList(R.id.nav_settings, R.id.nav_exit), visibleItems(guest));
        assertEquals("Bạn chưa được phân quyền truy cập vào ứng dụng!", message(ShadowAlertDialog.getLatestAlertDialog()));
        // No fragment is placed in the content frame.
        assertNull("no screen without a permitted function", content(guest));
    }

    @Test
    public void newerServerVersionIsOfferedOncePerLogin() {
        // By default the server's version matches the app's (see equalServerVersionOffersNothing);
        // raising the code to 2 makes the check offer an update.
        TestAppMobiQoS.server.data.getAsJsonObject("AppVersionInfo").addProperty("VersionCode", 2);
        TestAppMobiQoS.server.data.getAsJsonObject("AppVersionInfo").addProperty("VersionName", "2.0");
        MainActivity main = AppDriver.loginToMain("kythuat", "kythuat1").get();
        AlertDialog prompt = runVersionCheck();
        assertEquals("MobiQoS đã có phiên bản mới 2.0\nBạn có muốn cập nhật không?", message(prompt));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A second MainActivity in the same login must not prompt again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("no second prompt in the same login", runVersionCheck());

        // Exiting logs out, so the next login starts a session in which the prompt is offered
        // again.
        exit(main);
        MainActivity again = AppDriver.loginToMain("kythuat", "kythuat1").get();
        runVersionCheck().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the download link and finishes the activity; the wait gives those steps
        // time to run.
        Waits.until("the link to be opened", again::isFinishing);
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/mobiqos.apk", view.getDataString());
    }

    @Test
    public void equalServerVersionOffersNothing() {
        AppDriver.loginToMain("kythuat", "kythuat1");
        assertNull(runVersionCheck());
    }

    @Test
    public void exitAsksThenLogsOutAndCloses() {
        MainActivity main = AppDriver.loginToMain("kythuat", "kythuat1").get();
        exit(main);
        assertTrue(main.isFinishing());
        assertFalse(new UserSessionManager(main).isLoggedIn());
    }

    @Test
    public void aShownFileOutlivesATurnOfThePhoneAndGoesWithTheBrowser() throws Exception {
        File page = File.createTempFile("page", ".html");
        // The extras ask the browser to show the temp file as a local page.
        Intent show = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class)
                .putExtra("Title", "Thông tin").putExtra("FileName", page.getPath()).putExtra("Type", "File");
        ActivityController<WebBrowserActivity> browser = Robolectric.buildActivity(WebBrowserActivity.class, show).setup();
        // recreate destroys and rebuilds the activity as a change of orientation would, and the
        // file must survive it.
        browser.recreate();
        assertTrue(page.exists());
        assertEquals("file://" + page.getPath(), shadowOf((WebView) browser.get().findViewById(R.id.webBrowser)).getLastLoadedUrl());
        browser.get().finish();
        // finish marks the activity as finishing before it is destroyed; only then is the file
        // expected to be gone.
        browser.pause().stop().destroy();
        assertFalse(page.exists());
    }

    static void exit(MainActivity main) {
        AppDriver.openDrawerItem(main, R.id.nav_exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bạn có muốn thoát khỏi chương trình không?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets MainActivity's delayed version check run; returns the dialog it shows, or null. */
    static AlertDialog runVersionCheck() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppMobiQoS.executor.getNetworkExecutor();
        // The completed count is taken before the clock moves, so the wait sees only a task that
        // finishes after this point.
        long done = pool.getCompletedTaskCount();
        // Cleared so that a dialog from an earlier step is not returned as this check's result.
        ShadowAlertDialog.reset();
        // Advancing the main clock 500 ms lets the delayed check run and hand its work to the
        // network executor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Done when at least one more task has completed and none is still running.
        Waits.until("the version check", () -> pool.getCompletedTaskCount() > done && pool.getActiveCount() == 0);
        // Idling runs whatever the finished task posted to the main thread, such as the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static List<Integer> visibleItems(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<Integer> ids = new ArrayList<>();
        // Hidden items are skipped and the result keeps menu order.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        return ids;
    }
}
