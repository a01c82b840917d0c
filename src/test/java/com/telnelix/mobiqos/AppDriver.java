package com.telnelix.mobiqos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.telnelix.mobiqos.activity.LoginActivity;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.service.GPSService;
import com.telnelix.mobiqos.service.NetworkService;
import com.telnelix.mobiqos.service.SignalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Drives the app the way its user does: from the login screen into the drawer's screens. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Types the user and password into LoginActivity, taps the login button and returns the intent it starts. */
    public static Intent login(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.txtLogin_User)).setText(user);
        ((EditText) login.findViewById(R.id.txtLogin_Pass)).setText(password);
        login.findViewById(R.id.cmdLogin_Login).performClick();
        Intent[] started = new Intent[1];
        Waits.until("MainActivity to be started", () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Plays the host's part for the bound services: Robolectric binds a service only to a binder that
     * is handed to it, so each one is created and its own onBind binder handed on.
     */
    public static void hostBoundServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : Arrays.asList(SignalService.class, NetworkService.class, GPSService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Starts the app at its login screen, logs in and starts the MainActivity that the login opens. */
    public static ActivityController<MainActivity> loginToMain(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = login(login, user, password);
        hostBoundServices();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Taps a drawer item of MainActivity and lets the fragment it opens start. */
    public static void openDrawerItem(MainActivity main, int itemId) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
