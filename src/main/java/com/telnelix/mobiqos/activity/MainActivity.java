/*
 * Hosts the app's main screen: a navigation drawer whose entries swap measurement fragments into
 * one content frame, with entries hidden according to the logged-in user's permission string.
 * After a fresh or restored start with at least one permitted function, it checks once per login
 * session, on a background executor, whether a newer app version exists, and offers an update
 * dialog. The single options-menu item either configures and starts a foreground auto-logging
 * service or confirms and stops it, and a local broadcast receiver shows the service's messages as
 * dialogs. The ping and speed server lists are cached in fields for the activity's lifetime and
 * back the dialog's spinners directly. The receiver is registered on start and unregistered on
 * stop and in onDestroy.
 */
package com.telnelix.mobiqos.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.ApiResponse;
import app.model.UserProfile;
import app.benchmark.BenchmarkAreaFragment;
import app.benchmark.NetTrackFragment;
import app.benchmark.SiteLossFragment;
import app.ping.fragment.PingFragment;
import app.speedtest.ui.SpeedFragment;
import app.util.DialogUtil;
import app.util.LocationUtil;
import app.util.PermissionUtils;
import app.util.RestClient;
import app.util.UserSessionManager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.AppVersionInfo;
import com.telnelix.mobiqos.data.model.PingServerInfo;
import com.telnelix.mobiqos.data.model.SpeedServerInfo;
import com.telnelix.mobiqos.service.AutoLogService;
import com.telnelix.mobiqos.service.ServiceUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Registered in onCreate as the drawer's item listener, so every drawer tap arrives in
 * onNavigationItemSelected on this same instance.
 */
public class MainActivity extends LoadingBaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Tag used by the Log and Logger calls in this class, including those made from network
     * callbacks and the broadcast receiver.
     */
    final String logTag = MainActivity.class.getSimpleName();

    /**
     * Self reference set in onCreate and used as the Context by anonymous listeners and posted
     * runnables; it is null until onCreate runs.
     */
    MainActivity activity;
    TextView fullNameText;
    TextView emailText;

    TextView versionText;
    FragmentManager fragmentManager;

    /**
     * Set once a starting fragment has been decided, either in onCreate for a logged-in user or in
     * onResume; onResume reads it so the fallback NetTrackFragment is added at most once per
     * instance.
     */
    boolean fragmentLoaded = false;
    /**
     * Refreshed on every tap of the auto-log menu item and read only in that same call.
     */
    boolean gpsEnabled = false;

    /**
     * One receiver per activity instance, created in onCreate; it is registered when the service
     * is started and unregistered when it is stopped and in onDestroy.
     */
    AutoLogReceiver logReceiver;

    /**
     * Bound to the progress bar of the most recently inflated auto-log dialog;
     * setProgressVisibility acts on whatever this holds when its posted runnable runs, and it is
     * null until the dialog is first built.
     */
    ProgressBar progressBar;

    /**
     * Server caches that are filled by the fetch callbacks and passed as the backing lists of the
     * spinner adapters, so they are mutated in place and never reassigned after onCreate.
     */
    ArrayList<PingServerInfo> pingServers;
    ArrayList<SpeedServerInfo> speedServers;

    /**
     * Reset each time the auto-log dialog is built; true means that list is ready, and the
     * progress bar is hidden once both are true.
     */
    boolean pingListLoaded = false;
    boolean speedListLoaded = false;

    /**
     * Source of the login state, token, user name, profile and permission string used throughout
     * this class.
     */
    UserSessionManager userSession;

    NavigationView navigationView;

    /**
     * Only the drawer handler calls this, always with addToBackStack true, so each tap on a
     * fragment entry adds one back-stack entry named after the screen's label.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack, String currentFragment) {
        // Wrapped in runOnUiThread so the call is valid from any thread. replace() takes the place
        // of whatever fragment content_frame currently holds; on the back stack, back brings it back.
        runOnUiThread(() -> {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            if (addToBackStack) ft.addToBackStack(currentFragment);
            // commit schedules the transaction, so the swap happens on a later pass of the main
            // loop rather than inside this call.
            ft.commit();
        });
    }

    /**
     * Clears the version-check flag first so that the next login checks for an update again, then
     * ends the session and closes only this activity.
     */
    final void logout() {
        AppMobiQoS.getInstance().getPrefs().remove("KEY_CHECK_APP_VERSION");
        userSession.logout();
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each tap on a fragment entry creates a new fragment instance, even when the same screen
        // is already showing, and pushes another back-stack entry.
        int id = item.getItemId();

        Bundle args = new Bundle();
        Fragment fragment;
        // Used as the back-stack entry name; the settings and exit branches leave it empty and
        // never use it.
        String currentFragment = "";
        if (id == R.id.nav_nettrack) {
            fragment = new NetTrackFragment();
            currentFragment = "Net Track";
            showFragment(fragment, true, currentFragment);
        } else if (id == R.id.nav_signal_coverage) {
            fragment = new BenchmarkAreaFragment();
            currentFragment = "Benchmark Area";
            showFragment(fragment, true, currentFragment);
        } else if (id == R.id.nav_signal_speed) {
            fragment = new SpeedFragment();
            currentFragment = "Speed Test";
            showFragment(fragment, true, currentFragment);
        } else if (id == R.id.nav_signal_ping) {
            fragment = new PingFragment();
            currentFragment = "Ping Test";
            showFragment(fragment, true, currentFragment);
        } else if (id == R.id.nav_site_loss) {
            fragment = new SiteLossFragment();
            currentFragment = "Site Loss";
            showFragment(fragment, true, currentFragment);
        } else if (id == R.id.nav_settings) {
            // Settings opens as a separate activity, so content_frame and the fragment back stack
            // are left unchanged.
            startActivity(new Intent(activity, SettingsActivity.class));
        } else if (id == R.id.nav_exit) {
            // setCancelable(false) means the dialog can only be closed through one of its buttons,
            // and only the positive one calls logout.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Bạn có muốn thoát khỏi chương trình không?")
                    .setCancelable(false)
                    .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logout();
                        }
                    })
                    .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The drawer is closed after every entry, including settings and exit, before returning.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true tells NavigationView to show the tapped item as selected; settings is
        // made non-checkable in onCreate, so it does not stay highlighted.
        return true;
    }

    /**
     * The request is a blocking postSync call, so the whole check runs on the network executor and
     * only the dialog is moved to the UI thread. The preference flag limits it to once per login
     * session: it is set after any response or exception and cleared only by logout. For example,
     * the first launch after login sends the request, while a later relaunch finds the flag true
     * and does nothing.
     */
    void checkAppVersion() {
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            if (!AppMobiQoS.getInstance().getPrefs().getBoolean("KEY_CHECK_APP_VERSION", false)) {
                try {
                    String checkResult = new RestClient().postSync("/api/util/get-app-version", userSession.getUserToken(), "1");

                    ApiResponse apiResponse = RestClient.parseRestResult(checkResult);

                    // The flag is set before the response code is examined, so a non-zero code
                    // also counts as checked and is not retried.
                    AppMobiQoS.getInstance().getPrefs().putBoolean("KEY_CHECK_APP_VERSION", true);
                    if (apiResponse.code == 0) {
                        String data = apiResponse.asObject().toString();
                        Gson g = new Gson();
                        // Gson maps the data object onto AppVersionInfo using the type from the
                        // AppVersionTypeToken helper.
                        final AppVersionInfo versionInfo = g.fromJson(data, new AppVersionTypeToken().getType());

                        // The dialog appears only for a non-empty link and a strictly higher
                        // server version code; for example, server 12 against installed 11 shows
                        // it, while 11 against 11 does not.
                        if (!versionInfo.LinkApp.equals("") && versionInfo.VersionCode > AppMobiQoS.getInstance().getVersionCode())
                        {
                            // This code runs on the executor thread, so building and showing the
                            // dialog is posted to the UI thread.
                            activity.runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("MobiQoS đã có phiên bản mới " + versionInfo.VersionName + "\nBạn có muốn cập nhật không?")
                                        .setCancelable(false)
                                        .setPositiveButton("Có", new OpenLinkClickListener(this, versionInfo))
                                        .setNegativeButton("Để sau", new CancelClickListener());
                                AlertDialog alert = builder.create();
                                alert.show();
                            });
                        }
                    }
                } catch (Exception x) {
                    // Any failure, including a parse error, also sets the flag, so a failed check
                    // waits until after the next logout before it runs again.
                    AppMobiQoS.getInstance().getPrefs().putBoolean("KEY_CHECK_APP_VERSION", true);
                    Logger.debug(logTag, x.toString());
                }
            }
        });
    }

    /**
     * Posting to the main looper lets network callbacks and the receiver call this from any
     * thread; even when called on the main thread, the dialog appears on a later loop pass.
     */
    void showAlert(final String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showNoticeDialog(activity, message);
            }
        });
    }

    /**
     * Same main-looper posting as showAlert; duration is passed straight to Toast, so it should be
     * one of the Toast.LENGTH_ constants.
     */
    void showToast(final String message, final int duration) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        Log.d("mFragmentManager.getBackStackEntryCount", "" + fragmentManager.getBackStackEntryCount());
        // An open drawer takes the back press first. Otherwise a back-stack entry is popped if one
        // exists, and with none left the default back action closes the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, since each lookup searches this
        // content view.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before the drawer toggle below is attached to it.
        setSupportActionBar(toolbar);

        // Assigned before anything else can use it, because the dialogs and listeners created
        // later all take it as their Context.
        activity = this;
        fragmentManager = getSupportFragmentManager();

        userSession = new UserSessionManager(this);

        // A permit-all thread policy turns off StrictMode's detection of disk and network access
        // for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Log.e("MainActivity", "onCreate");

        versionText = findViewById(R.id.txtMain_Version);
        String version = "";
        try {
            // If the package lookup fails, the exception is printed and the version label keeps
            // its layout text.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionText.setText("Phiên bản " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Index 0 is the first header view of the navigation view, which holds the name and email
        // fields.
        View header = navigationView.getHeaderView(0);

        fullNameText = (TextView) header.findViewById(R.id.txtNavHeader_Fullname);
        emailText = (TextView) header.findViewById(R.id.txtNavHeader_Email);

        // The header is filled only for a logged-in user with a stored profile; otherwise onResume
        // fills it later if a login happens while this instance lives.
        if (userSession.isLoggedIn()) {
            UserProfile userProfile = userSession.getUser();
            if (userProfile != null) {
                emailText.setText(userProfile.getEmail());
                fullNameText.setText(userProfile.getFullName());
            }
        }

        // Stays null unless a permitted function is found below.
        Fragment fragment = null;

        // These are created fresh for each activity instance, so a recreated activity has empty
        // server caches and fetches them again when the dialog opens.
        logReceiver = new AutoLogReceiver();
        pingServers = new ArrayList<>();
        speedServers = new ArrayList<>();

        if (userSession.isLoggedIn()) {
            // The fragment for a logged-in user is settled here: the first permitted one, the one
            // the fragment manager restores, or none without a permitted function. Setting this
            // flag stops onResume from adding its NetTrackFragment on top of that.
            fragmentLoaded = true;
            String permissions = userSession.getUserPermission();
            Logger.debug("permissions", permissions);

            Menu menu = navigationView.getMenu();
            // Settings opens another activity instead of a fragment, so it is kept from being
            // shown as the checked entry.
            menu.findItem(R.id.nav_settings).setCheckable(false);

            // Function ids: 1001 net track, 1002 speed, 1003 ping, 1004 benchmark area, 1006 site loss.
            // The last permitted one in this order is shown first.
            int firstFunction = 0;
            // Worked example: if only 1002 and 1004 are permitted, firstFunction becomes 1002 and
            // then 1004, so BenchmarkAreaFragment opens first, while the ping, site loss and net
            // track entries are hidden.
            if (!PermissionUtils.isPermitted(permissions, 1003)) {
                menu.findItem(R.id.nav_signal_ping).setVisible(false);
            } else {
                firstFunction = 1003;
            }

            if (!PermissionUtils.isPermitted(permissions, 1002)) {
                menu.findItem(R.id.nav_signal_speed).setVisible(false);
            } else {
                firstFunction = 1002;
            }

            if (!PermissionUtils.isPermitted(permissions, 1006)) {
                menu.findItem(R.id.nav_site_loss).setVisible(false);
            } else {
                firstFunction = 1006;
            }

            if (!PermissionUtils.isPermitted(permissions, 1004)) {
                menu.findItem(R.id.nav_signal_coverage).setVisible(false);
            } else {
                firstFunction = 1004;
            }

            if (!PermissionUtils.isPermitted(permissions, 1001)) {
                menu.findItem(R.id.nav_nettrack).setVisible(false);
            } else {
                firstFunction = 1001;
            }

            if (firstFunction > 0) {
                // A non-null saved state means the fragment manager is restoring the previous
                // fragment, and adding another here would stack a second fragment in the same
                // frame.
                if (savedInstanceState == null) {
                    switch (firstFunction) {
                        case 1001:
                            fragment = new NetTrackFragment();
                            break;
                        case 1004:
                            fragment = new BenchmarkAreaFragment();
                            break;
                        case 1006:
                            fragment = new SiteLossFragment();
                            break;
                        case 1003:
                            fragment = new PingFragment();
                            break;
                        case 1002:
                            fragment = new SpeedFragment();
                            break;
                        default:
                            break;
                    }

                    // add the fragment then.
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // Added without a back-stack entry, so pressing back on this first screen
                    // falls through to the default back action in onBackPressed.
                    ft.add(R.id.content_frame, fragment);
                    ft.commit();
                }

                // This handler is tied to the main thread's looper, where onCreate runs; after 500
                // ms it only starts checkAppVersion, which moves the network work to the executor.
                Handler handler = new Handler();
                handler.postDelayed(() -> checkAppVersion(), 500);
            } else {
                // With no permitted function, no fragment is added and the version check is
                // skipped; only the notice dialog appears.
                DialogUtil.showNoticeDialog(activity, "Bạn chưa được phân quyền truy cập vào ứng dụng!");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch with one item whose id is 0; its title reflects whether
        // the auto-log service currently runs in the foreground.
        menu.clear();

        boolean running = ServiceUtils.isServiceForeground(activity, AutoLogService.class);
        menu.add(0, 0, 0, (!running) ? "Đo tự động" : "Dừng đo tự động");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The auto-log receiver holds this activity; a receiver that was never registered is
        // ignored here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Id 0 is the single item added in onCreateOptionsMenu; other ids go straight to the
        // superclass.
        if (item.getItemId() == 0) {
            gpsEnabled = LocationUtil.isLocationEnabled(getApplicationContext());

            // The decision between start and stop reads the service's foreground state, not a
            // stored flag, so it stays correct after this activity has been recreated.
            if (!ServiceUtils.isServiceForeground(activity, AutoLogService.class)) {
                if (!gpsEnabled) {
                    showAlert("Vui lòng bật GPS trước khi thực hiện.");
                } else {
                    // Building the dialog is posted to the main looper, so it runs after this menu
                    // callback has returned.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LayoutInflater inflater = getLayoutInflater();
                                // Inflated with a null parent because the AlertDialog provides the
                                // container through setView.
                                View dialogLayout = inflater.inflate(R.layout.layout_autolog_dialog, null);

                                // The bar of this new dialog replaces any earlier one in the field
                                // and is shown until both server lists are ready.
                                progressBar = dialogLayout.findViewById(R.id.autoLogDialog_ProgressBar);
                                setProgressVisibility(View.VISIBLE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Đo kiểm tự động");
                                builder.setMessage("Thiết lập thông số");
                                builder.setView(dialogLayout);
                                // The null listener keeps the button but stops the builder from
                                // wiring its own click handler; the real handler is attached in
                                // onShow so that a validation failure can return without
                                // dismissing the dialog.
                                builder.setPositiveButton("Thực hiện", null);
                                builder.setNegativeButton("Đóng", null);

                                final AlertDialog dialog = builder.create();

                                // These label arrays run parallel to speedFiles and
                                // speedFileSizes, and a spinner position is used as the index into
                                // each. For example, the download default position 2 selects "Down
                                // 2M", the file "2M.test" and 2048 * 1024 = 2,097,152 bytes.
                                final String[] speedFileNames = new String[]{
                                        "Down 500K",
                                        "Down 1M",
                                        "Down 2M",
                                        "Down 5M",
                                        "Down 10M",
                                        "Down 20M",
                                        "Down 50M",
                                        "Down 100M"
                                };
                                final String[] speedFileNamesUp = new String[]{
                                        "Up 500K",
                                        "Up 1M",
                                        "Up 2M",
                                        "Up 5M",
                                        "Up 10M",
                                        "Up 20M",
                                        "Up 50M",
                                        "Up 100M"
                                };
                                final String[] speedFiles = new String[]{
                                        "500K.test",
                                        "1M.test",
                                        "2M.test",
                                        "5M.test",
                                        "10M.test",
                                        "20M.test",
                                        "50M.test",
                                        "100M.test"
                                };

                                // Sizes are in bytes and are looked up by the same spinner
                                // position as the file name; for example, position 1 gives 1024 *
                                // 1024 = 1,048,576.
                                final long[] speedFileSizes = new long[]{
                                        512000,
                                        1024 * 1024,
                                        2048 * 1024,
                                        5120 * 1024,
                                        10240 * 1024,
                                        20480 * 1024,
                                        51200 * 1024,
                                        102400 * 1024,
                                        512000 * 1024,
                                        1024 * 1024 * 1024,
                                        2048L * 1024L * 1024L,
                                        5120L * 1024L * 1024L
                                };

                                // Shared by both the ping and the speed repeat-count spinners, so
                                // both offer 1 to 5.
                                final Integer[] numSends = new Integer[]{1, 2, 3, 4, 5};
                                final Integer[] pingPackages = new Integer[]{5, 10, 15, 20};

                                final CheckBox chkDoPing = dialogLayout.findViewById(R.id.autoLogDialog_chkDoPing);
                                // Both tests start enabled, so both settings sections start
                                // visible.
                                chkDoPing.setChecked(true);
                                final CheckBox chkDoSpeed = dialogLayout.findViewById(R.id.autoLogDialog_chkDoSpeed);
                                chkDoSpeed.setChecked(true);

                                final CheckBox chkLogAtLocation = dialogLayout.findViewById(R.id.autoLogDialog_chkLogAtLocation);
                                final CheckBox chkLogRoute = dialogLayout.findViewById(R.id.autoLogDialog_chkLogRoute);
                                // The two location-mode boxes behave like a radio pair, with
                                // log-at-location as the starting choice.
                                chkLogAtLocation.setChecked(true);
                                chkLogRoute.setChecked(false);

                                // Each listener sets the other box to the opposite value. That
                                // triggers the other listener, which writes back the value this
                                // box already has, and setChecked raises no event when nothing
                                // changes, so the loop stops after one round. Trace: checking the
                                // route box shows the route toast, unchecks this box, and its
                                // listener then writes true to the route box, which is a no-op.
                                chkLogAtLocation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        chkLogRoute.setChecked(!isChecked);
                                        if (isChecked) {
                                            showToast("Đo tại vị trí hiện tại của bạn", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });

                                chkLogRoute.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        chkLogAtLocation.setChecked(!isChecked);
                                        if (isChecked) {
                                            showToast("Đo trên quãng đường di chuyển của bạn", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });

                                final LinearLayout layoutPing = dialogLayout.findViewById(R.id.autoLogDialog_Layout_Ping);
                                final LinearLayout layoutSpeed = dialogLayout.findViewById(R.id.autoLogDialog_Layout_Speed);

                                // Unchecking only hides the ping settings; the spinner selections
                                // are kept and are simply not read when the test is off.
                                chkDoPing.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        layoutPing.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                    }
                                });

                                chkDoSpeed.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        layoutSpeed.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                    }
                                });

                                final Spinner spinnerPingNumSend = dialogLayout.findViewById(R.id.autoLogDialog_spinnerPingNumSend);
                                final Spinner spinnerPingNumPackage = dialogLayout.findViewById(R.id.autoLogDialog_spinnerPingNumPackage);

                                final Spinner spinnerSpeedFileDown = dialogLayout.findViewById(R.id.autoLogDialog_spinnerSpeedFileDown);
                                final Spinner spinnerSpeedFileUp = dialogLayout.findViewById(R.id.autoLogDialog_spinnerSpeedFileUp);
                                final Spinner spinnerSpeedNumSend = dialogLayout.findViewById(R.id.autoLogDialog_spinnerSpeedNumSend);

                                final Spinner spinnerSpeedServer = dialogLayout.findViewById(R.id.autoLogDialog_spinnerSpeedServer);
                                final Spinner spinnerServerPing = dialogLayout.findViewById(R.id.autoLogDialog_spinnerServerPing);

                                ArrayAdapter<String> speedFileDownAdapter = new ArrayAdapter<>(activity,
                                        android.R.layout.simple_spinner_item, speedFileNames);
                                speedFileDownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerSpeedFileDown.setAdapter(speedFileDownAdapter);
                                // Default choices are download position 2, upload position 1, one
                                // run for each test, and 5 ping packages.
                                spinnerSpeedFileDown.setSelection(2);

                                ArrayAdapter<String> speedFileUpAdapter = new ArrayAdapter<>(activity,
                                        android.R.layout.simple_spinner_item, speedFileNamesUp);
                                speedFileUpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerSpeedFileUp.setAdapter(speedFileUpAdapter);
                                spinnerSpeedFileUp.setSelection(1);

                                ArrayAdapter<Integer> numSendSpeedAdapter = new ArrayAdapter<>(activity,
                                        android.R.layout.simple_spinner_item, numSends);
                                numSendSpeedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerSpeedNumSend.setAdapter(numSendSpeedAdapter);
                                spinnerSpeedNumSend.setSelection(0);

                                ArrayAdapter<Integer> numSendPingAdapter = new ArrayAdapter<>(activity,
                                        android.R.layout.simple_spinner_item, numSends);
                                numSendPingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerPingNumSend.setAdapter(numSendPingAdapter);
                                spinnerPingNumSend.setSelection(0);

                                ArrayAdapter<Integer> pingNumPackageAdapter = new ArrayAdapter<>(activity,
                                        android.R.layout.simple_spinner_item, pingPackages);
                                pingNumPackageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerPingNumPackage.setAdapter(pingNumPackageAdapter);
                                spinnerPingNumPackage.setSelection(0);

                                // One client instance issues both list requests below.
                                final RestClient restClient = new RestClient();

                                // The adapter wraps the speedServers list itself, so the callbacks
                                // change that list and then call notifyDataSetChanged; each
                                // entry's label comes from its toString.
                                final ArrayAdapter<SpeedServerInfo> speedServerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, speedServers);
                                speedServerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerSpeedServer.setAdapter(speedServerAdapter);
                                if (speedServers.size() > 0) {
                                    spinnerSpeedServer.setSelection(0);
                                }

                                final ArrayAdapter<PingServerInfo> pingServerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, pingServers);
                                pingServerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerServerPing.setAdapter(pingServerAdapter);
                                if (pingServers.size() > 0) {
                                    spinnerServerPing.setSelection(0);
                                }

                                // Each flag starts true only for a list already cached, which
                                // is not fetched again. A fetch callback hides the progress bar
                                // only once both flags are true.
                                pingListLoaded = pingServers.size() > 0;
                                speedListLoaded = speedServers.size() > 0;

                                // Fetched only when the cache is empty, so once a list has loaded,
                                // reopening the dialog reuses it for the rest of this activity's
                                // life.
                                if (speedServers.size() == 0) {
                                    restClient.postAsync("/api/config/list-speed-server", userSession.getUserToken(), "", new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.e(logTag, e.toString());
                                            showAlert("Có lỗi khi lấy danh sách máy chủ speedtest!");
                                            // A failed request hides the bar at once, whether or
                                            // not the other list has finished.
                                            setProgressVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onResponse(Call call, final Response response) throws IOException {
                                            // The body is read and parsed on the callback's
                                            // thread; only the list and spinner changes are posted
                                            // to the UI thread.
                                            final ApiResponse apiResponse = RestClient.parseRestResult(response.body().string());

                                            if (apiResponse.code == 0) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        JSONArray data = apiResponse.asArray();
                                                        Gson gson1 = new Gson();
                                                        // The anonymous TypeToken subclass carries the full
                                                        // generic list type, so Gson builds SpeedServerInfo
                                                        // elements rather than plain maps.
                                                        ArrayList<SpeedServerInfo> servers = gson1.fromJson(data.toString(),
                                                                new TypeToken<ArrayList<SpeedServerInfo>>() {
                                                                }.getType());
                                                        // clear and addAll keep the same list object the
                                                        // adapter holds; assigning a new list to the field
                                                        // would leave the adapter showing the old one.
                                                        speedServers.clear();
                                                        speedServers.addAll(servers);

                                                        speedServerAdapter.notifyDataSetChanged();
                                                        if (speedServers.size() > 0) {
                                                            spinnerSpeedServer.setSelection(0);
                                                        }

                                                        speedListLoaded = true;
                                                        // Whichever fetch succeeds second finds both flags
                                                        // true and hides the bar.
                                                        if (speedListLoaded && pingListLoaded) {
                                                            setProgressVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                                if (pingServers.size() == 0) {
                                    restClient.postAsync("/api/config/list-ping-server", userSession.getUserToken(), "", new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.e(logTag, e.toString());
                                            showAlert("Có lỗi khi lấy danh sách máy chủ ping!");
                                            setProgressVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onResponse(Call call, final Response response) throws IOException {
                                            final ApiResponse apiResponse = RestClient.parseRestResult(response.body().string());

                                            if (apiResponse.code == 0) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        JSONArray data = apiResponse.asArray();
                                                        Gson gson1 = new Gson();
                                                        // The anonymous TypeToken subclass keeps the generic
                                                        // list type, so Gson builds PingServerInfo elements.
                                                        ArrayList<PingServerInfo> servers = gson1.fromJson(data.toString(),
                                                                new TypeToken<ArrayList<PingServerInfo>>() {
                                                                }.getType());
                                                        // The list is updated in place so that
                                                        // pingServerAdapter keeps showing this same object.
                                                        pingServers.clear();
                                                        pingServers.addAll(servers);

                                                        pingServerAdapter.notifyDataSetChanged();
                                                        if (pingServers.size() > 0) {
                                                            spinnerServerPing.setSelection(0);
                                                        }

                                                        pingListLoaded = true;
                                                        if (pingListLoaded && speedListLoaded) {
                                                            setProgressVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                                // With both caches filled, no fetch runs, so the bar is hidden
                                // here; this post is queued after the earlier VISIBLE post and
                                // runs after it, so the bar ends up hidden.
                                if (pingServers.size() > 0 && speedServers.size() > 0) {
                                    setProgressVisibility(View.GONE);
                                }

                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        // The positive button exists only once the dialog is
                                        // shown, so its click handler is replaced here, which
                                        // keeps the dialog open unless the code below dismisses
                                        // it.
                                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        b.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    // Every setting travels to AutoLogService as an
                                                    // intent extra.
                                                    Intent intent = new Intent(activity, AutoLogService.class);

                                                    intent.putExtra("userName", userSession.getUserName());
                                                    intent.putExtra("userToken", userSession.getUserToken());

                                                    // The radio-pair listeners keep exactly one location
                                                    // box checked, so one of these two branches always
                                                    // sets isLogRoute.
                                                    if (chkLogAtLocation.isChecked()) {
                                                        intent.putExtra("isLogRoute", false);
                                                    } else if (chkLogRoute.isChecked()) {
                                                        intent.putExtra("isLogRoute", true);
                                                    }

                                                    if (chkDoPing.isChecked()) {
                                                        // Returning here starts no service and leaves the
                                                        // dialog open so the user can retry after the list
                                                        // loads.
                                                        if (pingServers.size() == 0) {
                                                            showAlert("Chưa có dữ liệu máy chủ ping");
                                                            return;
                                                        }

                                                        // The spinner position indexes the same list its
                                                        // adapter displays, and the empty case has already
                                                        // returned, so the position refers to a real entry.
                                                        PingServerInfo server = pingServers.get(spinnerServerPing.getSelectedItemPosition());

                                                        intent.putExtra("doPingTest", true);
                                                        intent.putExtra("pingServerIP", server.IpAddress);
                                                        intent.putExtra("pingServerName", server.Name);
                                                        // Positions map back through the arrays; for
                                                        // example, package position 1 sends 10 packages and
                                                        // count position 0 sends 1 run.
                                                        intent.putExtra("pingNumPackage", pingPackages[spinnerPingNumPackage.getSelectedItemPosition()].intValue());
                                                        intent.putExtra("pingNumTest", numSends[spinnerPingNumSend.getSelectedItemPosition()].intValue());
                                                    } else {
                                                        intent.putExtra("doPingTest", false);
                                                    }

                                                    if (chkDoSpeed.isChecked()) {
                                                        if (speedServers.size() == 0) {
                                                            showAlert("Chưa có dữ liệu máy chủ speedtest");
                                                            return;
                                                        }

                                                        // The position indexes speedServers, the list the
                                                        // spinner's adapter displays, and the empty case has
                                                        // already returned above.
                                                        SpeedServerInfo server = speedServers.get(spinnerSpeedServer.getSelectedItemPosition());

                                                        intent.putExtra("doSpeedTest", true);
                                                        intent.putExtra("speedServer", server.Name);
                                                        intent.putExtra("speedDownloadUrl", server.DownloadUrl);
                                                        intent.putExtra("speedUploadUrl", server.UploadUrl);
                                                        // Download and upload files and sizes are each
                                                        // looked up with their own spinner's position in the
                                                        // parallel arrays.
                                                        intent.putExtra("speedFileDown", speedFiles[spinnerSpeedFileDown.getSelectedItemPosition()]);
                                                        intent.putExtra("speedFileUp", speedFiles[spinnerSpeedFileUp.getSelectedItemPosition()]);
                                                        intent.putExtra("speedNumTest", numSends[spinnerSpeedNumSend.getSelectedItemPosition()]);
                                                        intent.putExtra("speedFileSizeDown", speedFileSizes[spinnerSpeedFileDown.getSelectedItemPosition()]);
                                                        intent.putExtra("speedFileSizeUp", speedFileSizes[spinnerSpeedFileUp.getSelectedItemPosition()]);
                                                    } else {
                                                        intent.putExtra("doSpeedTest", false);
                                                    }

                                                    showToast("Đang chạy đo kiểm tự động.", Toast.LENGTH_LONG);
                                                    // The receiver is registered right after the service
                                                    // starts, for the action the service broadcasts on.
                                                    // The stop branch and onDestroy unregister it.
                                                    ContextCompat.startForegroundService(activity, intent);

                                                    LocalBroadcastManager
                                                            .getInstance(activity)
                                                            .registerReceiver(logReceiver,
                                                                    new IntentFilter("service.AutoLogService.broadcast"));

                                                    // Because the builder's auto-dismiss was bypassed,
                                                    // the dialog is closed explicitly, and the captured
                                                    // menu item's title is switched to the stop text.
                                                    dialog.dismiss();
                                                    item.setTitle("Dừng đo tự động");
                                                } catch (Exception x) {
                                                    showAlert("Có lỗi khi thực hiện.");
                                                    Log.e(logTag, x.toString());
                                                }
                                            }
                                        });
                                    }
                                });

                                // Showing the dialog fires the onShow listener above, which
                                // replaces the positive button's click handler.
                                dialog.show();
                            } catch (Exception x) {
                                // Catches failures while inflating and wiring the dialog.
                                showAlert("Có lỗi khi lấy danh sách máy chủ!");
                                Log.e(logTag, x.toString());
                            }
                        }
                    });
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The stop path asks first; cancelable is false, so only the two buttons close it.
                builder.setMessage("Bạn có muốn dừng đo kiểm tự động không?")
                        .setCancelable(false)
                        .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(activity, AutoLogService.class);
                                // The service is stopped, the receiver is removed, and the title
                                // is reset, so the next tap offers to start again.
                                activity.stopService(intent);
                                LocalBroadcastManager.getInstance(activity).unregisterReceiver(logReceiver);
                                item.setTitle("Đo tự động");
                            }
                        })
                        .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Returns the superclass result for every item, including id 0.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Log.e("MainActivity", "onResume");

        super.onResume();

        // This is the fallback for when onCreate ran before the user was logged in. It refreshes
        // the header and opens NetTrackFragment once, then the flag blocks further adds.
        if (!fragmentLoaded && userSession.isLoggedIn()) {
            UserProfile userProfile = userSession.getUser();
            if (userProfile != null) {
                emailText.setText(userProfile.getEmail());
                fullNameText.setText(userProfile.getFullName());
            }

            // The fallback screen is added without a back-stack entry, as the first fragment in
            // onCreate is.
            NetTrackFragment fragment = new NetTrackFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.content_frame, fragment);
            ft.commit();
            fragmentLoaded = true;
        }
    }

    /**
     * Posting to the main looper lets network callbacks on other threads call this; posts run in
     * order, so the last requested visibility is the one that stays.
     */
    void setProgressVisibility(final int visibility) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }

    /**
     * Registered with LocalBroadcastManager, which delivers onReceive on the main thread, so
     * showAlert's extra post only defers the dialog by one loop pass.
     */
    private class AutoLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra may be missing; null and empty messages are logged but produce no
            // dialog.
            String message = intent.getStringExtra("service.AutoLogService.message");

            // String.valueOf turns a missing message into the text "null" for the log call.
            Log.e(logTag, String.valueOf(message));
            if (message != null && !message.equals("")) {
                showAlert(message);
            }
        }
    }
}
