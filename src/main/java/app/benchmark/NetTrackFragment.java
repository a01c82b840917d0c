/*
 * Hosts three tabs (cell, map, general info) in a ViewPager that only the bottom navigation can
 * move, and feeds them live radio, network and location data. SignalService and NetworkService are
 * bound in onStart and call back into onCellChanged and onNetworkChanged. Location fixes arrive as
 * local broadcasts in LocationReceiver. Each stream is pushed into per-tab dispatcher objects that
 * setupViewPager hands to the child fragments. The options menu starts or stops AutoLogService
 * through a dialog that loads ping and speed server lists over REST. Setup runs once in the first
 * onCreateView, binding happens in each onStart, and releaseResource undoes binding and
 * registration in onDestroyView.
 */
package app.benchmark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import c.g.a.callbacks.CellCallback;
import c.g.a.callbacks.NetworkCallback;
import app.model.ApiResponse;
import app.network2.CellEvent;
import app.network2.LocationDispatcher;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.NetworkDispatcher;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.ResultDispatcher;
import app.network2.ResultListener;
import app.ui.list.FragmentsPagerAdapter;
import app.util.AppConfig;
import app.util.DialogUtil;
import app.util.RestClient;
import app.util.UserSessionManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.map.CellTrackFragment;
import com.telnelix.mobiqos.activity.map.GeneralInfoFragment;
import com.telnelix.mobiqos.activity.map.TrackMapFragment;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.PingServerInfo;
import com.telnelix.mobiqos.data.model.SpeedServerInfo;
import com.telnelix.mobiqos.service.AutoLogService;
import com.telnelix.mobiqos.service.LocationUpdateFGService;
import com.telnelix.mobiqos.service.NetworkService;
import com.telnelix.mobiqos.service.ServiceUtils;
import com.telnelix.mobiqos.service.SignalService;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Implements the two service callback interfaces because each ServiceConnection below registers
 * this fragment with setListener once bound, and releaseResource clears that listener before
 * unbinding.
 */
public class NetTrackFragment extends Fragment implements CellCallback, NetworkCallback {

    /**
     * Server caches shared with the auto-log dialog: the dialog's spinner adapters wrap these same
     * list objects, so refilling them and notifying the adapter updates the spinners. They are
     * kept between dialog openings, so a non-empty list is not fetched again.
     */
    ArrayList<PingServerInfo> pingServers;
    ArrayList<SpeedServerInfo> speedServers;

    /**
     * Registered with LocalBroadcastManager only when auto-logging is started from the dialog, and
     * unregistered when the user confirms stopping it.
     */
    AutoLogReceiver autoLogReceiver;

    // Activity & Services
    Activity activity;
    /**
     * Registered in onStart at most once per registration cycle, guarded by receiverRegistered,
     * and unregistered in releaseResource.
     */
    LocationReceiver locationReceiver;
    /**
     * Built in the constructor so the same connection object exists for bindService in onStart and
     * for unbindService in releaseResource; unbinding needs the identical instance.
     */
    private ServiceConnection signalConnection;
    /**
     * Only meaningful while signalBound is true; it is set in onServiceConnected and is not
     * cleared on disconnect, so callers must check the flag first.
     */
    SignalService signalService;
    private ServiceConnection networkConnection;
    NetworkService networkService;


    // tabs
    View rootView;
    /**
     * Paging is driven only by setCurrentItem from the bottom navigation, because the touch
     * listener set in onCreateView consumes every touch event.
     */
    private ViewPager viewPager;
    BottomNavigationView bottomNavigation;
    /**
     * The menu item last checked by onPageSelected; it stays null until the first page change, and
     * that case unchecks item 0 instead.
     */
    MenuItem selectedMenuItem;
    /**
     * Child tab fragments, created in setupViewPager; cellFragment is also refreshed from
     * onResume.
     */
    CellTrackFragment cellFragment;
    TrackMapFragment mapFragment;
    GeneralInfoFragment infoFragment;

    // Data Models
    LocationDispatcher cellTabLocation;
    /**
     * Location dispatchers, one per tab that shows location: LocationReceiver pushes every fix and
     * every failure to both, and setupViewPager gives cellTabLocation to the cell tab and
     * mapTabLocation to the map tab.
     */
    LocationDispatcher mapTabLocation;
    /**
     * Cell dispatchers: onCellChanged pushes each accepted CellEvent into both, one feeding the
     * cell tab and one the map tab.
     */
    ResultDispatcher cellTabCells;
    ResultDispatcher mapTabCells;

    // storage management
    UserSessionManager userInfo;

    // Cell Event
    CellEvent lastCellEvent;

    // Network model
    NetworkDispatcher cellTabNetwork;
    /**
     * Network dispatchers, one per tab; onNetworkChanged pushes each NetworkEvent into all three.
     */
    NetworkDispatcher mapTabNetwork;
    NetworkDispatcher infoTabNetwork;

    // State flags
    boolean gpsPermissionGranted;
    /**
     * Permission flags: set once by onGpsPermissionGranted and onCellPermissionGranted after a
     * permission result, and reset to false in the first onCreateView.
     */
    boolean cellPermissionGranted;
    /**
     * Bound flags: set in onServiceConnected, cleared in onServiceDisconnected and in
     * releaseResource, and checked there so unbindService runs only for a live binding.
     */
    boolean signalBound;
    boolean networkBound;
    /**
     * Guards the one-time setup in onCreateView; it becomes true only after setupViewPager has
     * finished.
     */
    boolean viewCreated;
    /**
     * True once the pager has its adapter; before that, onCellChanged dispatches every event
     * without comparing it to the previous one.
     */
    boolean pagerReady;
    /**
     * Prevents registering locationReceiver twice across repeated onStart calls; releaseResource
     * clears it.
     */
    boolean receiverRegistered;
    /**
     * Gates starting auto-logging. It becomes true on the first location fix or on an availability
     * status of 1, and nothing in this class sets it back to false after construction.
     */
    boolean locationAvailable;
    /**
     * Completion flags for the two server requests, reset each time the dialog is built; whichever
     * response arrives second hides the progress bar.
     */
    boolean pingServersLoaded;
    boolean speedServersLoaded;
    /**
     * Points at the progress bar inside the most recently built auto-log dialog, assigned before
     * any setProgressVisibility call is posted.
     */
    ProgressBar progressBar;

    /**
     * The constructor only initialises flags and builds the two ServiceConnection objects; no
     * Android context is touched here, since the fragment may not be attached yet.
     */
    public NetTrackFragment()
    {
        this.gpsPermissionGranted = false;
        this.cellPermissionGranted = false;
        this.signalBound = false;
        this.networkBound = false;
        this.viewCreated = false;
        this.pagerReady = false;
        this.receiverRegistered = false;
        this.locationAvailable = false;
        this.pingServersLoaded = false;
        this.speedServersLoaded = false;
        // When SignalService binds, the binder is cast to its local binder type, so the binding
        // must be to that service in the same process; registering this fragment as listener is
        // what starts calls to onCellChanged.
        signalConnection =  new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SignalService.SignalBinder binder =(SignalService.SignalBinder) service;
                signalService = binder.getService(); // get service
                signalBound = true;
                signalService.setListener(NetTrackFragment.this);
                Log.d("NetTrackFragment","serviceSignalConnection onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                signalBound = false;
                Log.d("NetTrackFragment","serviceSignalConnection onServiceDisconnected");
            }
        };

        // Same binding pattern for NetworkService; after registering the listener, reportSpeed is
        // asked for right away so the tabs get a network reading without waiting for the next
        // change.
        networkConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName service, IBinder binder) {
                NetworkService.NetworkBinder networkBinder = (NetworkService.NetworkBinder)binder;
                networkService = networkBinder.getService();
                networkBound = true;
                networkService.setListener(NetTrackFragment.this);
                networkService.reportSpeed();
                Log.d("NetTrackFragment","serviceNetworkConnection onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName service) {
                networkBound = false;
                Log.d("NetTrackFragment","serviceNetworkConnection onServiceDisconnected");
            }
        };
    }

    /**
     * No state is created here; all setup is deferred to onCreateView so that it can use the
     * inflated view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("NetTrackFragment","onCreate");
    }

    /**
     * Returns one root view for the fragment's lifetime. The tabs, dispatchers and listeners are
     * built only on the first call; later calls just reattach the cached view and refresh the
     * activity reference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated once; a later call returns that same view, detached from its old
        // parent, so the pager and listeners set up below stay on the view that is shown.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_net_track, container, false);
        else if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        // Refreshed on every call because services, receivers and dialogs all use this reference
        // as their context.
        this.activity = getActivity();

        // create tabs only once
        Log.e("NetTrackFragment", "onCreateView");
        // Setup below runs once per fragment instance.
        if (viewCreated) return rootView;
        Log.d("NetTrackFragment","onCreateView");

        // Permission flags start false; only onRequestPermissionsResult sets them.
        this.gpsPermissionGranted = false;
        this.cellPermissionGranted = false;
        // Fresh empty lists; the dialog fetches servers on first use because their size is 0.
        this.pingServers = new ArrayList<>();
        this.speedServers = new ArrayList<>();

        // user session manager
        this.userInfo = new UserSessionManager(activity);

        // location aware
        this.locationReceiver = new LocationReceiver();
        this.autoLogReceiver = new AutoLogReceiver();

        // create widgets, hook events
        this.viewPager = rootView.findViewById(R.id.viewpager);

        // With three pages and a limit of 2, every page keeps the other two alive: from page 0,
        // pages 1 and 2 are both within two pages, so no tab is destroyed while switching.
        this.viewPager.setOffscreenPageLimit(2);


        this.bottomNavigation = rootView.findViewById(R.id.bottom_navigation);


        // Maps navigation items to page indices 0, 1 and 2, matching the order of addFragment in
        // setupViewPager. Returning false stops the bar from marking the item itself;
        // onPageSelected does the checking instead, so the two stay in step.
        this.bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_nettrack_cell:
                        viewPager.setCurrentItem(0);
                        return false;
                    case R.id.action_nettrack_map:
                        viewPager.setCurrentItem(1);
                        return false;
                    case R.id.action_nettrack_info:
                        viewPager.setCurrentItem(2);
                        return false;
                }
                return false;
            }
        });

        // Keeps the bottom navigation in step with the page and refreshes the cell tab whenever it
        // becomes visible.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Unchecks the previously selected item before checking the new one so that only
                // one item shows as selected.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                }
                else {
                    bottomNavigation.getMenu().getItem(0).setChecked(false);
                }
                Log.d("page", "onPageSelected: "+position);
                bottomNavigation.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNavigation.getMenu().getItem(position);
                // Asks the pager's adapter for the fragment at this position. Example: tapping the
                // cell item calls setCurrentItem(0), which triggers onPageSelected(0), which
                // checks item 0 and calls refreshList on the CellTrackFragment.
                Fragment tab = ((androidx.fragment.app.FragmentPagerAdapter)viewPager.getAdapter()).getItem(position);

                if (tab instanceof CellTrackFragment) {
                    CellTrackFragment selectedTab = (CellTrackFragment)tab;
                    selectedTab.refreshList();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // [Models]

        // cell location model
        LocationEventListener gpsListener = new LocationEventListener() {

            @Override
            public void onLocationEvent(LocationEvent evt) {

            }

            @Override
            public void onLocationFailed() {

            }
        };

        // One listener object is shared by both location dispatchers; the events that matter are
        // delivered through the dispatchers to the tabs that hold them.
        this.cellTabLocation = new LocationDispatcher();
        this.cellTabLocation.setListener(gpsListener);

        this.mapTabLocation = new LocationDispatcher();
        this.mapTabLocation.setListener(gpsListener);


        // map and info model
        ResultListener listener = new ResultListener() {

            @Override
            public void onResult(CellEvent evt) {

            }
        };

        // Both cell dispatchers share one listener; onCellChanged calls dispatch on each.
        this.cellTabCells = new ResultDispatcher();
        this.cellTabCells.setListener(listener);

        this.mapTabCells = new ResultDispatcher();
        this.mapTabCells.setListener(listener);


        // Network location
        NetworkEventListener networkChanged = new NetworkEventListener() {
            @Override
            public void onNetworkEvent(NetworkEvent evt) {

            }
        };

        // Three network dispatchers share one listener, one for each tab, including the info tab
        // that takes no location or cell data.
        this.cellTabNetwork = new NetworkDispatcher();
        this.cellTabNetwork.setListener(networkChanged);

        this.mapTabNetwork = new NetworkDispatcher();
        this.mapTabNetwork.setListener(networkChanged);

        this.infoTabNetwork = new NetworkDispatcher();
        this.infoTabNetwork.setListener(networkChanged);

        // block swipe paging
        this.viewPager.setOnTouchListener(new View.OnTouchListener() {
            // Consuming every touch means swipes never reach the pager, so page changes happen
            // only through the bottom navigation.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // yes, we consume this event
            }
        });

        // Must run after all dispatchers exist, because setupViewPager copies these references
        // into the child fragments; calling it earlier would hand the tabs null sources.
        this.setupViewPager();

        // Set last, so an exception during setup leaves the guard open and a later onCreateView
        // retries the setup.
        this.viewCreated = true;

        // return view
        return rootView;
    }

    /**
     * Binds both services on every start with BIND_AUTO_CREATE, which creates each service if it
     * is not running; the connections' callbacks then set the bound flags and register this
     * fragment as listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("NetTrackFragment","onStart");

        // bind service
        Intent service = new Intent(activity, SignalService.class);
        activity.bindService(service, signalConnection, Context.BIND_AUTO_CREATE);

        Intent networkService = new Intent(activity, NetworkService.class);
        activity.bindService(networkService, networkConnection, Context.BIND_AUTO_CREATE);

        // start location service
        Intent locationService = new Intent(activity, LocationUpdateFGService.class);
        // Starts the location service as a foreground service; its broadcasts carry the fixes and
        // availability status that LocationReceiver reads.
        ContextCompat.startForegroundService(activity, locationService);

        // Registration is skipped while receiverRegistered is still true, which is the case until
        // releaseResource in onDestroyView clears it.
        if (!this.receiverRegistered) {
            // register location receiver once
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(this.locationReceiver,
                            new IntentFilter("com.telnelix.mobiqos.service.broadcast"));

            this.receiverRegistered = true;
        }


    }

    /**
     * Refreshes the cell tab's list each time this fragment resumes, once setupViewPager has
     * created it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.cellFragment != null) {
            this.cellFragment.refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Releases bindings, the receiver and the location service before the view is torn down, so
     * the services stop calling into a fragment without a view.
     */
    @Override
    public void onDestroyView() {
        Log.e("NetTrackFragment","onDestroyView");
        releaseResource();
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        Log.e("NetTrackFragment","onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.e("NetTrackFragment","onStop");
        super.onStop();
    }

    /**
     * Handles only request code 10. It rechecks the actual permission state instead of reading
     * grantResults: fine or coarse location is enough for the GPS flag, while the cell flag needs
     * coarse. Example: if only coarse is granted, both handlers run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d("onRequestPermissionsResult GPS OK", permissions.toString() + " " + grantResults.toString());
                    onGpsPermissionGranted();
                }

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d("onRequestPermissionsResult cell OK", "ok");
                    onCellPermissionGranted();
                }
            }
            break;
        }
    }

    /**
     * Rebuilds the menu as one item with id 0, whose title depends on whether AutoLogService
     * currently runs in the foreground, so the item reflects the service state each time the menu
     * is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        String menuStr = !ServiceUtils.isServiceForeground(this.activity, AutoLogService.class) ? "Đo tự động" : "Dừng đo tự động";
        menu.add(0, 0, 0, menuStr);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Item 0 toggles auto-logging. If the service is not in the foreground, it needs a known
     * location and then shows the settings dialog; otherwise it asks for confirmation and stops
     * the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // show options to confirm start auto-logging
        if (item.getItemId() == 0) {
            if (!ServiceUtils.isServiceForeground(this.activity, AutoLogService.class)) {
                if (!this.locationAvailable) {
                    showDialog("Vui lòng bật GPS trước khi thực hiện.");
                }
                else {
                    // The dialog is built in a runnable posted to the main looper, so it runs
                    // after the menu callback returns; any exception inside ends in the catch
                    // below as a notice dialog.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // view setup
                                View contentView = getLayoutInflater().inflate(R.layout.layout_autolog_dialog, null);
                                // Reassigning the shared field makes every later
                                // setProgressVisibility call, including those from network
                                // callbacks, target this dialog's bar.
                                progressBar = contentView.findViewById(R.id.autoLogDialog_ProgressBar);
                                setProgressVisibility(View.VISIBLE);
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                dialogBuilder.setTitle("Đo kiểm tự động");
                                dialogBuilder.setMessage("Thiết lập thông số");
                                dialogBuilder.setView(contentView);
                                // Passing null listeners and attaching the real positive handler
                                // in onShow keeps the dialog open when validation fails, because a
                                // listener attached after show does not dismiss automatically.
                                dialogBuilder.setPositiveButton("Thực hiện", null);
                                dialogBuilder.setNegativeButton("Đóng", null);
                                final AlertDialog autoLogDialog = dialogBuilder.create();

                                // The three arrays are parallel by index: spinner position i shows
                                // fileDown[i] or fileUp[i] and sends fileName[i] and fileSize[i]
                                // to the service.
                                String[] fileDown = new String[] { "Down 500K", "Down 1M", "Down 2M", "Down 5M", "Down 10M", "Down 20M", "Down 50M", "Down 100M" };
                                String[] fileUp = new String[] { "Up 500K", "Up 1M", "Up 2M", "Up 5M", "Up 10M", "Up 20M", "Up 50M", "Up 100M" };
                                String[] fileName = new String[] { "500K.test", "1M.test", "2M.test", "5M.test", "10M.test", "20M.test", "50M.test", "100M.test" };
                                // Sizes in bytes, built as multiples of 1024. Example: index 0 is
                                // 500 * 1024 = 512000 and index 2 is 2 * 1024 * 1024 = 2097152,
                                // which matches "2M.test".
                                final long[] fileSize = new long[] { 500L*1024L, 1L*1024*1024L, 2L*1024*1024L, 5L*1024*1024L, 10L*1024*1024L, 20L*1024*1024L, 50L*1024*1024L, 100L*1024*1024L, 500L*1024*1024L, 1L*1024*1024*1024L, 2L*1024*1024*1024L, 5L*1024*1024*1024L };
                                // numsend is used for both the ping and the speed repeat counts;
                                // package_number is used only for the ping packet count.
                                Integer[] numsend = new Integer[] { 1,2,3,4,5 };
                                Integer[] package_number = new Integer[] { 5,10,15,20 };

                                // Check auto logging options
                                final CheckBox doPing = contentView.findViewById(R.id.autoLogDialog_chkDoPing);
                                // Both tests start enabled, so both settings sections are visible
                                // when the dialog opens.
                                doPing.setChecked(true);
                                final CheckBox doSpeed = contentView.findViewById(R.id.autoLogDialog_chkDoSpeed);
                                doSpeed.setChecked(true);

                                final CheckBox logAtLocation = contentView.findViewById(R.id.autoLogDialog_chkLogAtLocation);
                                final CheckBox logRoute = contentView.findViewById(R.id.autoLogDialog_chkLogRoute);
                                // Location logging and route logging are exclusive; the dialog
                                // opens with location logging selected.
                                logAtLocation.setChecked(true);
                                logRoute.setChecked(false);

                                // Keeps the two boxes opposite. Checking this box sets logRoute to
                                // false, which fires logRoute's listener, which sets this box to
                                // true; since it already is true, setChecked fires no further
                                // change and the loop ends.
                                logAtLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        // prevent conflicting
                                        logRoute.setChecked(!b);

                                        if (b) {
                                            showToast("Đo tại vị trí hiện tại của bạn", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });

                                logRoute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        // prevent conflicting
                                        logAtLocation.setChecked(!b);

                                        if (b) {
                                            showToast("Đo trên quãng đường di chuyển của bạn", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });

                                LinearLayout pingTest = contentView.findViewById(R.id.autoLogDialog_Layout_Ping);
                                LinearLayout speedTest = contentView.findViewById(R.id.autoLogDialog_Layout_Speed);

                                // Shows the ping settings section only while ping testing is
                                // checked; the speed checkbox below does the same for the speed
                                // section.
                                doPing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        int visibility = View.GONE;

                                        if (b) {
                                           visibility = View.VISIBLE;
                                        }

                                        pingTest.setVisibility(visibility);
                                    }
                                });

                                doSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        int visibility = View.GONE;

                                        if (b) {
                                            visibility = View.VISIBLE;
                                        }

                                        speedTest.setVisibility(visibility);
                                    }
                                });

                                // Load data source
                                Spinner pingNumSend = contentView.findViewById(R.id.autoLogDialog_spinnerPingNumSend);
                                Spinner pingNumPackage = contentView.findViewById(R.id.autoLogDialog_spinnerPingNumPackage);


                                Spinner speedFileDown = contentView.findViewById(R.id.autoLogDialog_spinnerSpeedFileDown);
                                // create an adapter
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fileDown);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                speedFileDown.setAdapter(adapter);
                                // Default download choice is position 2 ("Down 2M"), which sends
                                // "2M.test" and 2097152 bytes.
                                speedFileDown.setSelection(2);

                                Spinner speedFileUp = contentView.findViewById(R.id.autoLogDialog_spinnerSpeedFileUp);
                                adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fileUp);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                speedFileUp.setAdapter(adapter);
                                // Default upload choice is position 1 ("Up 1M"), which sends
                                // "1M.test" and 1048576 bytes.
                                speedFileUp.setSelection(1);


                                Spinner speedNumSend = contentView.findViewById(R.id.autoLogDialog_spinnerSpeedNumSend);
                                ArrayAdapter<Integer> adapterInt = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, numsend);
                                adapterInt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                speedNumSend.setAdapter(adapterInt);
                                // Position 0 of numsend gives a default speed test count of 1; the
                                // ping count below starts the same way.
                                speedNumSend.setSelection(0);

                                adapterInt = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, numsend);
                                adapterInt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                pingNumSend.setAdapter(adapterInt);
                                pingNumSend.setSelection(0);

                                adapterInt = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, package_number);
                                adapterInt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                pingNumPackage.setAdapter(adapterInt);
                                // Position 0 of package_number gives a default of 5 ping packets.
                                pingNumPackage.setSelection(0);

                                Spinner speedServerList = contentView.findViewById(R.id.autoLogDialog_spinnerSpeedServer);
                                // One client serves both server-list requests; they run in
                                // parallel and may complete in either order.
                                final RestClient restClient = new RestClient();

                                // The adapter wraps the speedServers field itself, so the response
                                // handler can refill that list and call notifyDataSetChanged
                                // without building a new adapter.
                                ArrayAdapter<SpeedServerInfo> speedServerAdapter = new ArrayAdapter<SpeedServerInfo>(activity, android.R.layout.simple_spinner_item, speedServers);
                                speedServerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                speedServerList.setAdapter(speedServerAdapter);
                                if (speedServers.size() > 0) {
                                    speedServerList.setSelection(0);
                                }

                                Spinner pingServerList = contentView.findViewById(R.id.autoLogDialog_spinnerServerPing);
                                ArrayAdapter<PingServerInfo> pingServerAdapter = new ArrayAdapter<PingServerInfo>(activity, android.R.layout.simple_spinner_item, pingServers);
                                pingServerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                pingServerList.setAdapter(pingServerAdapter);
                                if (pingServers.size() > 0) {
                                    pingServerList.setSelection(0);
                                }

                                // Reset before the requests start so that each response sees only
                                // the other request's result from this dialog opening.
                                pingServersLoaded = false;
                                speedServersLoaded = false;

                                // Fetched only when the cache is empty; a list loaded by an
                                // earlier dialog is reused.
                                if (speedServers.size() == 0) {
                                    // Get speed server list
                                    restClient.postAsync("/api/config/list-speed-server", userInfo.getUserToken(), "", new okhttp3.Callback() {
                                        @Override
                                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                            // OkHttp runs this callback on a background thread, so
                                            // the body is read here and only the UI work is
                                            // posted. Responses with a code other than 0 are
                                            // ignored, which leaves the list empty and
                                            // speedServersLoaded false.
                                            ApiResponse result = RestClient.parseRestResult(response.body().string());
                                            if (result.code == 0) {
                                                // The list and adapter are updated on the UI thread,
                                                // through the main looper, which needs no attached
                                                // activity when the response arrives.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    ArrayList<SpeedServerInfo> usableSpeedServers;
                                                    @Override
                                                    public void run() {
                                                        // load server list
                                                        final JSONArray servers = result.asArray();
                                                        // The TypeToken keeps the generic element type, so
                                                        // Gson builds SpeedServerInfo objects instead of
                                                        // plain maps.
                                                        usableSpeedServers = new Gson().fromJson(servers.toString(), new TypeToken<ArrayList<SpeedServerInfo>>() {}.getType());

                                                        // update speed server spinner
                                                        speedServers.clear();
                                                        speedServers.addAll(usableSpeedServers);
                                                        speedServerAdapter.notifyDataSetChanged();
                                                        if (speedServers.size() > 0) {
                                                            speedServerList.setSelection(0);
                                                        }

                                                        // Whichever list finishes second hides the bar.
                                                        // Example: speed arrives first, sets its flag and
                                                        // sees ping not loaded, so the bar stays; when ping
                                                        // arrives it sees speed loaded and hides the bar.
                                                        speedServersLoaded = true;
                                                        if (pingServersLoaded) {
                                                            setProgressVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(okhttp3.Call call, IOException ex) {
                                            Log.e("NetTrackFragment", ex.toString());
                                            showDialog("Có lỗi khi lấy danh sách máy chủ speedtest!");
                                            setProgressVisibility(View.GONE);
                                        }
                                    });
                                }

                                if (pingServers.size() == 0) {
                                    // Get ping server list
                                    restClient.postAsync("/api/config/list-ping-server", userInfo.getUserToken(), "", new okhttp3.Callback() {
                                        @Override
                                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                            ApiResponse result = RestClient.parseRestResult(response.body().string());
                                            if (result.code == 0) {
                                                // Same sequence as the speed list: parse on the main
                                                // thread, refill the shared list, refresh the
                                                // adapter, select the first entry, then hide the bar
                                                // if the speed list is already loaded.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    ArrayList<PingServerInfo> usablePingServers;

                                                    @Override
                                                    public void run() {
                                                        // load server list
                                                        final JSONArray servers = result.asArray();
                                                        usablePingServers = new Gson().fromJson(servers.toString(), new TypeToken<ArrayList<PingServerInfo>>() {}.getType());

                                                        // update ping server spinner
                                                        pingServers.clear();
                                                        pingServers.addAll(usablePingServers);
                                                        pingServerAdapter.notifyDataSetChanged();
                                                        if (pingServers.size() > 0) {
                                                            pingServerList.setSelection(0);
                                                        }

                                                        pingServersLoaded = true;
                                                        if (speedServersLoaded) {
                                                            setProgressVisibility(View.GONE);
                                                        }
                                                    }


                                                });

                                            }
                                        }

                                        @Override
                                        public void onFailure(okhttp3.Call call, IOException ex) {
                                            Log.e("NetTrackFragment", ex.toString());
                                            showDialog("Có lỗi khi lấy danh sách máy chủ ping!");
                                            setProgressVisibility(View.GONE);
                                        }
                                    });
                                }

                                // When both caches were already filled by an earlier opening, no
                                // request was sent, so the bar is hidden here.
                                if (pingServers.size() > 0 && speedServers.size() > 0) {
                                    // both lists already loaded, nothing to fetch
                                    setProgressVisibility(View.GONE);
                                }


                                // The positive handler is attached after show, as getButton
                                // returns the button only once the dialog is shown.
                                autoLogDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                    @Override
                                    public void onShow(DialogInterface dialog) {

                                        Button button = autoLogDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        button.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    // Builds the service's settings as extras; the
                                                    // session's user name and token go along so the
                                                    // service can call the API.
                                                    Intent myIntent = new Intent(activity, AutoLogService.class);
                                                    myIntent.putExtra("userName", userInfo.getUserName());
                                                    myIntent.putExtra("userToken", userInfo.getUserToken());

                                                    // isLogRoute follows the two exclusive checkboxes;
                                                    // if neither is checked, the extra is left out
                                                    // entirely.
                                                    if (logAtLocation.isChecked()) {
                                                        myIntent.putExtra("isLogRoute", false);
                                                    }
                                                    else if (logRoute.isChecked()) {
                                                        myIntent.putExtra("isLogRoute", true);
                                                    }

                                                    if (doPing.isChecked()) {
                                                        // Returning early leaves the dialog open, so the
                                                        // user can wait for the list and press the button
                                                        // again.
                                                        if (pingServers.size() == 0) {
                                                            showDialog("Chưa có dữ liệu máy chủ ping");
                                                            return;
                                                        }

                                                        // The spinner position indexes pingServers directly
                                                        // because the spinner's adapter wraps that same
                                                        // list.
                                                        PingServerInfo server = pingServers.get(pingServerList.getSelectedItemPosition());

                                                        myIntent.putExtra("doPingTest",true);
                                                        myIntent.putExtra("pingServerIP", server.IpAddress);
                                                        myIntent.putExtra("pingServerName", server.Name);
                                                        // Positions map back to values: position 0 in the
                                                        // packet spinner sends 5, and position 0 in the
                                                        // count spinner sends 1.
                                                        myIntent.putExtra("pingNumPackage", package_number[pingNumPackage.getSelectedItemPosition()].intValue());
                                                        myIntent.putExtra("pingNumTest", numsend[pingNumSend.getSelectedItemPosition()].intValue());
                                                    }
                                                    else {
                                                        myIntent.putExtra("doPingTest",false);
                                                    }

                                                    if (doSpeed.isChecked()) {
                                                        if (speedServers.size() == 0) {
                                                            showDialog("Chưa có dữ liệu máy chủ speedtest");
                                                            return;
                                                        }

                                                        SpeedServerInfo server = speedServers.get(speedServerList.getSelectedItemPosition());

                                                        myIntent.putExtra("doSpeedTest", true);
                                                        myIntent.putExtra("speedServer", server.Name);
                                                        myIntent.putExtra("speedDownloadUrl", server.DownloadUrl);
                                                        myIntent.putExtra("speedUploadUrl", server.UploadUrl);

                                                        // File name and size come from the same spinner
                                                        // position, so the service receives a matching pair,
                                                        // such as "2M.test" with 2097152.
                                                        myIntent.putExtra("speedFileDown", fileName[speedFileDown.getSelectedItemPosition()]);
                                                        myIntent.putExtra("speedFileUp", fileName[speedFileUp.getSelectedItemPosition()]);
                                                        myIntent.putExtra("speedNumTest", numsend[speedNumSend.getSelectedItemPosition()]);
                                                        myIntent.putExtra("speedFileSizeDown", fileSize[speedFileDown.getSelectedItemPosition()]);
                                                        myIntent.putExtra("speedFileSizeUp", fileSize[speedFileUp.getSelectedItemPosition()]);
                                                    }
                                                    else {
                                                        myIntent.putExtra("doSpeedTest",false);
                                                    }

                                                    showToast("Đang chạy đo kiểm tự động.", Toast.LENGTH_LONG);
                                                    // Starts the service, then listens for its messages,
                                                    // closes the dialog and changes the menu title so
                                                    // the next tap takes the stop branch.
                                                    ContextCompat.startForegroundService(activity,myIntent);
                                                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(autoLogReceiver, new IntentFilter("service.AutoLogService.broadcast"));
                                                    autoLogDialog.dismiss();
                                                    item.setTitle("Dừng đo tự động");
                                                }
                                                catch (Exception ex) {
                                                    // Any exception while building or starting shows a
                                                    // generic notice and leaves the dialog open.
                                                    showDialog("Có lỗi khi thực hiện.");
                                                    Log.e("NetTrackFragment",ex.toString());
                                                }
                                            }
                                        });
                                    }
                                });

                                // Showing the dialog triggers onShow, which wires the positive
                                // button.
                                autoLogDialog.show();
                            }
                            catch (Exception ex) {
                                // Failures while building the dialog end here; no dialog is shown
                                // in that case.
                                showDialog("Có lỗi khi lấy danh sách máy chủ!");
                                Log.e("NetTrackFragment",ex.toString());
                            }
                        }
                    });

                }
            }
            else {
                // Stop branch: confirmation is required and cannot be dismissed by tapping
                // outside.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Bạn có muốn dừng đo kiểm tự động không?").setCancelable(false)
                        .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming stops the service, stops listening for its messages
                                // and restores the start title on the menu item.
                                Intent service = new Intent(activity, AutoLogService.class);
                                activity.stopService(service);
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(autoLogReceiver);
                                item.setTitle("Đo tự động");
                            }
                        })
                        .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });


                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Returns the superclass result for every item, including item 0 after it has been handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    /*
    -------------------------------------------------------------------------
    Handlers
    -------------------------------------------------------------------------
     */




    @Override
    public void onCellChanged(CellEvent cell) {
        // update cell params
        if (this.lastCellEvent != null && pagerReady) {
            // Skips an event whose cell id, quality, node id, level, SNR and network type all
            // equal the previous one's. Example: the same cell reported twice with an unchanged
            // level is dropped, while a one-step level change is dispatched. Before the pager is
            // ready, or before a first event is stored, no comparison is made.
            if (this.lastCellEvent.cellId.equals(cell.cellId) &&
                this.lastCellEvent.quality.equals(cell.quality) &&
                    this.lastCellEvent.nodeId.equals(cell.nodeId) &&
                    this.lastCellEvent.level.equals(cell.level) &&
                    this.lastCellEvent.lteSnr.equals(cell.lteSnr) &&
                    this.lastCellEvent.netType.equals(cell.netType)) {
                // skip when nothing changed
                return;
            }
        }

        // Stored before dispatching, so the next event is compared against this one. Per
        // setupViewPager, cellTabCells feeds CellTrackFragment and mapTabCells feeds TrackMapFragment.
        this.lastCellEvent = cell;

        // update data models
        cellTabCells.dispatch(cell);
        mapTabCells.dispatch(cell);
    }

    /**
     * Each network dispatcher feeds one tab: cellTabNetwork the cell tab, mapTabNetwork the
     * map tab, infoTabNetwork the info tab.
     */
    @Override
    public void onNetworkChanged(NetworkEvent networkEvent) {
        // update data models
        cellTabNetwork.dispatchNetwork(networkEvent);
        mapTabNetwork.dispatchNetwork(networkEvent);
        infoTabNetwork.dispatchNetwork(networkEvent);

        networkEvent.transportType.equals(AppConfig.NetworkType.mobile);
    }

    /*
    --------------------------------------------------------------------------------------------
    Controllers
    --------------------------------------------------------------------------------------------
     */
    private void setupViewPager() {
        Log.e("NetTrackFragment","setupViewPager");

        FragmentsPagerAdapter adapter;
        // With this behaviour, only the visible page's fragment is resumed; the other tabs, kept
        // alive by the offscreen limit, stay started.
        adapter = new FragmentsPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // pass models
        this.cellFragment = new CellTrackFragment();
        // Sources are assigned before the fragments are added to the adapter, so each tab has its
        // dispatchers when its own lifecycle begins.
        this.cellFragment.cellInfoSource = cellTabCells;
        this.cellFragment.locationSource = cellTabLocation;
        this.cellFragment.networkSource = this.cellTabNetwork;

        this.mapFragment = new TrackMapFragment();
        this.mapFragment.cellInfoSource = this.mapTabCells;
        this.mapFragment.locationSource = this.mapTabLocation;
        this.mapFragment.networkSource = this.mapTabNetwork;

        this.infoFragment = new GeneralInfoFragment();
        // The info tab takes only network data; no cell or location dispatcher feeds it.
        this.infoFragment.networkSource = this.infoTabNetwork;

        // add loaded component
        adapter.addFragment(cellFragment);
        // Adding in this order sets the page indices: cell 0, map 1, info 2. The navigation cases
        // and onPageSelected rely on exactly this order.
        adapter.addFragment(mapFragment);
        adapter.addFragment(infoFragment);


        // bind data to pager
        this.viewPager.setAdapter(adapter);

        // From here on, onCellChanged may drop repeated cell events.
        this.pagerReady = true;
    }

    // Location Update
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent may carry a fix, a status, or both. A fix is wrapped once and the same
            // event object is sent to both location dispatchers, and any fix marks location as
            // available.
            Location geoPoint =  intent.getParcelableExtra("com.telnelix.mobiqos.service.location");
            if (geoPoint != null) {
                Log.d("NetTrackFragment","MyReceiver get location =" + geoPoint.getLongitude() + "," + geoPoint.getLatitude());
                LocationEvent evt = new LocationEvent(this);
                evt.location = geoPoint;
                cellTabLocation.dispatchLocation(evt);
                mapTabLocation.dispatchLocation(evt);

                if (!locationAvailable) {
                    locationAvailable = true;
                }
            }

            // check latest state
            int status = intent.getIntExtra("com.telnelix.mobiqos.service.availability", -1);
            // A missing status reads as -1 and matches neither branch. Status 0 sends a failure to
            // both tabs without clearing locationAvailable; status 1 marks location as available
            // even without a fix.
            if (status == 0) {
                cellTabLocation.dispatchFailure();
                mapTabLocation.dispatchFailure();
            }
            else if (status == 1) {
                locationAvailable = true;
            }
        }

    }

    /**
     * Receives messages broadcast while auto-logging runs, from the registration made when the
     * service starts.
     */
    class AutoLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message =  intent.getStringExtra("service.AutoLogService.message");

            Log.e("NetTrackFragment", String.valueOf(message));


            // Null or empty messages are only logged; any other message is shown as a notice
            // dialog on the main thread.
            if (message != null && !message.equals("")) {
                showDialog(message);
            }


        }

    }

    /*
    --------------------------------------------------------------------------------------------
    Private method
    --------------------------------------------------------------------------------------------
     */

    // On permission granted
    void onCellPermissionGranted() {
        // Idempotent: a second grant result leaves the flag unchanged; onGpsPermissionGranted
        // below works the same way.
        if (this.cellPermissionGranted) return;
        this.cellPermissionGranted = true;
    }

    // On permission granted
    void onGpsPermissionGranted() {
        if (this.gpsPermissionGranted) return;
        this.gpsPermissionGranted = true;
    }

    /**
     * Each step has its own try block, so a failure in one does not skip the others. Listeners are
     * cleared before unbinding so the services stop calling back; the receiver flag is reset for
     * the next onStart, and the location service is stopped.
     */
    void releaseResource() {
        Log.e("NetTrackFragment", "releaseResource");
        try {
            // The bound flag prevents unbindService on a connection that was never made or was
            // already released.
            if (this.signalBound) {
                // unbind service
                this.signalService.setListener(null);
                activity.unbindService(this.signalConnection);
                this.signalBound = false;
            }
        }
        catch (Exception ex) {
            Log.e("releaseResource", ex.toString());
        }

        try {
            if (this.networkBound) {
                // unbind service
                this.networkService.setListener(null);
                activity.unbindService(this.networkConnection);
                this.networkBound = false;
            }
        }
        catch (Exception ex) {
            Log.e("releaseResource", ex.toString());
        }

        try {
            // unregister location receiver
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.locationReceiver);
            // Cleared so the next onStart registers the receiver again.
            this.receiverRegistered = false;
            // Stops the location service that onStart started; the next onStart starts it again.
            Intent service = new Intent(activity, LocationUpdateFGService.class);
            activity.stopService(service);
        }
        catch (Exception ex) {
            Log.e("releaseResource", ex.toString());
        }
    }

    /**
     * Posts to the main looper so it can be called from OkHttp threads and broadcast receivers
     * alike; the dialog uses the activity reference held at the time it runs.
     */
    void showDialog(final String message) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showNoticeDialog(activity,message);
            }
        });
    }

    /**
     * Posts the toast to the main looper, so callers on any thread can use it.
     */
    void showToast(final String message, final int duration) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // post to the UI thread
                Toast.makeText(AppMobiQoS.getInstance(), message, duration).show();
            }
        });
    }

    /**
     * The field is read when the runnable runs, not when it is posted, so the call affects the bar
     * of whichever dialog was built last; it depends on progressBar having been assigned first.
     */
    void setProgressVisibility(final int progressVisibility) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(progressVisibility);
            }
        });
    }
}
