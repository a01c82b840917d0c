package com.telnelix.mobiqos;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.telnelix.mobiqos.activity.LoginActivity;
import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.service.GPSService;
import com.telnelix.mobiqos.service.LocationUpdateFGService;
import com.telnelix.mobiqos.service.NetworkService;
import com.telnelix.mobiqos.service.SignalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.Collections;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the host for a service the app started: creates and starts it with the app's last intent for it. */
    public static <T extends Service> ServiceController<T> hostStartedService(Class<T> type) {
        Intent start = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                start = intent;
            }
        }
        assertNotNull(type.getSimpleName() + " is started", start);
        return Robolectric.buildService(type, start).create().startCommand(0, 1);
    }

    /** Logs in as admin with the phone on Viettel's LTE and opens net track, admin's first screen, from the drawer. */
    public static ActivityController<MainActivity> openNetTrack() {
        onViettelLte();
        ActivityController<MainActivity> controller = loginToMain("admin", "admin123");
        ListView info = controller.get().findViewById(android.R.id.list);
        // Net track is admin's first screen: it has loaded once its info tab is filled.
        Waits.until("the first screen", () -> info.getAdapter().getCount() == 7);
        reopenNetTrack(controller.get());
        return controller;
    }

    /**
     * Taps the drawer's "net track" item and plays the host: the services it binds are created then (after the
     * login, so they have the session), and the location service it starts is created and started.
     */
    public static void reopenNetTrack(MainActivity main) {
        hostBoundServices();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        openDrawerItem(main, R.id.nav_nettrack);
        hostStartedService(LocationUpdateFGService.class);
    }

    /** The phone on Viettel's LTE network, with location and phone state permitted and location on. */
    public static void onViettelLte() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkOperator("45204");
        phone.setNetworkOperatorName("Viettel");
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A registered LTE cell: sector of the eNB (tracking area 12010) at the RSRP, RSRQ -9, SNR 15, CQI 12, TA 3. */
    public static CellInfo lte(int enb, int sector, int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(enb * 256 + sector).setTac(12010).setPci(101).setEarfcn(1850).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-9).setRssnr(15).setCqi(12).setTimingAdvance(3).build())
                .build();
    }

    /** The phone camps on the cell: its cell info and a cell location change reach the listeners. */
    public static void serve(CellInfo cell) {
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setAllCellInfo(Collections.singletonList(cell));
        phone.setCellLocation(new GsmCellLocation());
    }

    /** A network of the transport comes up on every network callback, with the link's addresses if a link is given. */
    public static void connect(int transport, LinkProperties link) {
        Network network = ShadowNetwork.newInstance(7);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
            if (link != null) {
                callback.onLinkPropertiesChanged(network, link);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at the point, 8.4 m accurate at 10 m/s, taken now, reaches the location listeners. */
    public static void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8.4f);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
