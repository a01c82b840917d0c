package com.telnelix.mobiqos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telnelix.mobiqos.activity.LoginActivity;
import com.telnelix.mobiqos.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void rightPasswordOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtLogin_User)).setText("admin");
        ((EditText) login.findViewById(R.id.txtLogin_Pass)).setText("admin123");
        login.findViewById(R.id.cmdLogin_Login).performClick();
        Waits.until("MainActivity", () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }
}
