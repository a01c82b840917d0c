/*
 * Robolectric tests of LoginActivity against the stub server: a good login, refused logins and a
 * remembered login. A good login must store a session in UserSessionManager and keep the user name
 * out of plain text in the login preferences. Refusals are read through tapLogin, which types the
 * fields, taps login and waits for the notice titled "Thông báo".
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telnelix.mobiqos.activity.LoginActivity;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.application.TestAppMobiQoS;

import app.util.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void rightPasswordSavesTheSessionEncryptedAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppDriver.login(login, "kythuat", "kythuat1");
        UserSessionManager session = new UserSessionManager(login);
        assertTrue(session.isLoggedIn());
        // The full name and the permission list "1002,1003" come from the server's reply for this
        // user.
        assertEquals("kythuat Trần Thị Bình 1002,1003", session.getUserName() + " " + session.getUser().getFullName() + " " + session.getUserPermission());
        assertFalse(session.getUserToken().isEmpty());
        // The login preferences file must not contain the user name as plain text anywhere in its
        // values.
        assertFalse(login.getSharedPreferences("MobiQoSUserLoginPref", 0).getAll().toString().contains("kythuat"));
    }

    @Test
    public void refusedLoginsShowWhy() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Bạn chưa nhập đủ thông tin.", tapLogin(login, "khach", ""));
        // A three-letter user name counts as missing input even with a password filled in.
        assertEquals("Bạn chưa nhập đủ thông tin.", tapLogin(login, "kha", "khach123"));
        assertEquals("Tên đăng nhập hoặc mật khẩu không đúng.", tapLogin(login, "khach", "sai-mat-khau"));
        // With the server stopped, the failed request gives a different message from a wrong
        // password, and the activity stays open.
        TestAppMobiQoS.server.stop();
        assertEquals("Có lỗi khi đăng nhập, vui lòng thử lại sau!", tapLogin(login, "khach", "khach123"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberedUserIsFilledAndLoggedInAgain() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) first.findViewById(R.id.chkLogin_Save)).setChecked(true);
        AppDriver.login(first, "kythuat", "kythuat1");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("kythuat", ((EditText) again.findViewById(R.id.txtLogin_User)).getText().toString());
        assertEquals("kythuat1", ((EditText) again.findViewById(R.id.txtLogin_Pass)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.chkLogin_Save)).isChecked());
        // A remembered user is logged in again without a tap, and the activity finishes.
        Waits.until("the saved session to log in again", again::isFinishing);
        Intent next;
        // Started intents without a component are skipped until the explicit one that opens the
        // main activity.
        do {
            next = shadowOf(again).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Types user and password, taps login and returns the message of the notice dialog that follows. */
    static String tapLogin(LoginActivity login, String user, String password) {
        // Resetting first stops a dialog left over from an earlier call from satisfying the wait.
        ShadowAlertDialog.reset();
        ((EditText) login.findViewById(R.id.txtLogin_User)).setText(user);
        ((EditText) login.findViewById(R.id.txtLogin_Pass)).setText(password);
        login.findViewById(R.id.cmdLogin_Login).performClick();
        // Only a showing dialog titled "Thông báo" counts, so other dialogs keep the wait going.
        Waits.until("a notice", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && "Thông báo".contentEquals(shadowOf(dialog).getTitle());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
