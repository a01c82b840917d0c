/*
 * Runs the ping setup page. It shows the chosen ping server, the ping and package counts, and live
 * network, cell and location details, and it starts a ping run. The server is kept in prefs as
 * encrypted JSON under KEY_SERVER_PING, and the counts are kept as ints under NUMBER_PING and
 * PACKAGE_PING with a default of 5. onViewCreated binds the views, loads the server and counts,
 * and starts the location, network and cell tasks. The network and cell listeners share cellInfo
 * and networkType to choose the network label. Pressing ping builds a PingRecord from the server
 * and counts, then pushes PingRunFragment.
 */
package app.ping.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.BaseFragment;
import app.ui.dialog.PickNumberPingDialog;
import app.ui.serverlist.ServerListFragment;
import c.g.a.prefs.QosPrefs;
import app.network2.CellEvent;
import app.network2.CellSignalTask;
import app.network2.FusedLocationTask;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.NetworkTask;
import app.network2.ResultListener;
import app.util.AppConfig;
import app.util.CryptoUtil;
import app.util.NetworkUtils;
import app.util.ViewUtils;

import com.google.gson.Gson;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.local.b.PingRecord;
import com.telnelix.mobiqos.data.model.ServerInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PingOptionsFragment extends BaseFragment {

    private TextView serverNameView = null;
    private TextView serverIpView = null;
    private TextView mobileView = null;
    private TextView networkTypeView = null;
    private Button pingButton = null;
    private Button pingCountsButton = null;
    private Button pingPackageButton = null;

    // Flags
    private boolean locationReceived = false;

    // User location & cell location
    private TextView cellNameView;
    private TextView cellLevelView;
    private TextView locationView;
    /**
     * Holds the latest cell event. The network listener reads it to label non-wifi connections,
     * and it stays null until the cell task first reports.
     */
    CellEvent cellInfo;
    private Location location = null;
    private TextView addressView;
    /**
     * True once a lookup has filled adminArea, which stops further lookups. onResume clears it
     * again only while adminArea is still empty.
     */
    private boolean geocoded = false;

    /**
     * Transport type from the last network event, which the cell listener compares to wifi. Until
     * the first event it is empty, so the cell listener shows the cell type.
     */
    private String networkType = "";
    /**
     * Admin area from the last successful lookup. onResume uses it to restore the address text
     * after the views are rebuilt.
     */
    private String adminArea = "";

    private ServerListFragment serverDialog;
    private ServerInfo selectedServer;

    /******************************
     * Reverse geocode
     *****************************/
    private void reverseGeocode() {
        // A lookup needs a location, so calls made before the first fix return at once.
        if (geocoded) return;
        if (location == null) return;

        Activity activity = getActivity();
        if (activity == null) return;

        // The lookup blocks on the network, so it runs on the network executor, and its result is
        // written into addressView on the UI thread.
        AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                try {
                    // Asks for at most one address, and only its admin area is used.
                    List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addressList != null && addressList.size() > 0) {
                        adminArea = addressList.get(0).getAdminArea();
                        AppMobiQoS.executor.getMainExecutor().execute(() -> addressView.setText(adminArea));
                        // geocoded is set only when an address came back. An empty result or an
                        // IOException leaves it false, so the next location event tries again.
                        geocoded = true;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /******************************
     * Load ping count and selected server
     *****************************/
    private void loadPingCounts() {
        int countPing = AppMobiQoS.getInstance().getPrefs().getInt("NUMBER_PING", 5);
        int packagePing = AppMobiQoS.getInstance().getPrefs().getInt("PACKAGE_PING", 5);
        showPingCounts(countPing, packagePing);
    }

    private void loadSavedServer() {
        QosPrefs qosPrefs = AppMobiQoS.getInstance().getPrefs();
        String json = "";

        String enc = qosPrefs.getString("KEY_SERVER_PING", "");
        try {
            // Any exception while decrypting leaves json empty, so an unreadable saved value takes
            // the no-server branch.
            json = CryptoUtil.decryptSafe(enc);
        } catch (Exception ignored) {
        }

        if (json.length() > 0) {
            ServerInfo server = new Gson().fromJson(json, ServerInfo.class);
            showServer(server);
        }
        else {
            // With no saved server, the user is told to pick one, and the server picker opens 2
            // seconds later if the screen is still in front.
            Toast.makeText(requireContext(), "Vui lòng chọn máy chủ.", Toast.LENGTH_LONG).show();
            // Handler() with no looper uses the calling thread's looper, which is the main thread
            // here. The isResumed() check skips the picker if the user has left the screen within
            // those 2 seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        openServerDialog();
                    }
                }
            }, 2000);
        }
    }

    /******************************
     * Bind views and click listeners
     *****************************/
    private void bindViews(View view) {
        serverNameView = view.findViewById(R.id.tv_name_server);
        serverIpView = view.findViewById(R.id.tv_ip_server);
        serverNameView.setText("Loading...");
        serverIpView.setText("Loading...");

        pingButton = view.findViewById(R.id.btn_ping);
        // The press schedules startPing 200 ms later instead of calling it inside the click.
        pingButton.setOnClickListener(v -> new Handler().postDelayed(PingOptionsFragment.this::startPing, 200));

        pingCountsButton = view.findViewById(R.id.btn_ping_counts);
        pingCountsButton.setOnClickListener(v -> openPingCountDialog());

        pingPackageButton = view.findViewById(R.id.btn_ping_package);
        // Both count buttons open the same dialog, which edits the ping count and package count
        // together.
        pingPackageButton.setOnClickListener(v -> openPingCountDialog());
        serverNameView.setTypeface(serverNameView.getTypeface(), Typeface.BOLD);
        serverNameView.setTextColor(Color.parseColor("#0050A6"));


        View layout = view.findViewById(R.id.g_change_server);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServerDialog();
            }
        });
        mobileView = view.findViewById(R.id.tv_network_mobile);
        networkTypeView = view.findViewById(R.id.tv_type_network);
        addressView = view.findViewById(R.id.tv_network_address);
        cellNameView = view.findViewById(R.id.tv_name_cell);
        cellLevelView = view.findViewById(R.id.tv_level_cell);
        locationView = view.findViewById(R.id.tv_location_user);

        networkTypeView.setText("Loading...");
        mobileView.setText("Loading...");
        cellNameView.setText("Loading...");
        addressView.setText("Loading...");
        cellLevelView.setText("Loading...");
    }

    private void showPingCounts(int numberPingSend, int numberPackageSend) {
        pingCountsButton.setText("" + numberPingSend);
        // The tags keep the numbers as ints so openPingCountDialog can read them back without
        // parsing the button text.
        pingCountsButton.setTag(numberPingSend);
        pingPackageButton.setText("" + numberPackageSend);
        pingPackageButton.setTag(numberPackageSend);
    }

    private void showServer(ServerInfo server) {
        selectedServer = server;
        serverNameView.setText(server.getName());
        serverIpView.setText(server.getIpAddress());
    }

    @SuppressLint("SetTextI18n")
    private void startPing() {
        // With no server picked yet there is nothing to ping, so the user is asked to pick one.
        if (selectedServer == null) {
            Toast.makeText(requireContext(), "Vui lòng chọn máy chủ.", Toast.LENGTH_LONG).show();
            return;
        }
        // The button text and spinner change before the 2-second delay below, and this method does
        // not restore them.
        pingButton.setText("Connecting...");
        pingButton.setTextSize(20);

        if (getView() != null) {
            View image = getView().findViewById(R.id.connecting_bg);
            ViewUtils.startRotateAnimation(image);
        }

        // Open the ping screen after a short delay.
        new Handler().postDelayed(() -> {

            // Create new PingRecord with server record.
            // Then start ping.
            PingRecord pingRecord = new PingRecord();
            // dateTime is the current time in epoch milliseconds, stored as a string.
            String currentTime =  String.valueOf(Calendar.getInstance().getTimeInMillis());
            pingRecord.setDateTime(currentTime);
            // The server name goes into cellId and its IP into siteKey of the record handed to
            // PingRunFragment.
            pingRecord.setCellId(selectedServer.getName());
            pingRecord.setSiteKey(selectedServer.getIpAddress());

            // Count and number packages of ping
            int pingCount = AppMobiQoS.getInstance().getPrefs().getInt("NUMBER_PING", 5);
            // The counts are read again from prefs at run time rather than from the button tags.
            // onSelected saves to prefs before updating the buttons, which keeps the two in step.
            int packageCount = AppMobiQoS.getInstance().getPrefs().getInt("PACKAGE_PING", 5);
            // The ping count is stored in download and the package count in upload, both as
            // strings.
            pingRecord.setDownload(String.valueOf(pingCount));
            pingRecord.setUpload(String.valueOf(packageCount));

            PingRunFragment fragment = PingRunFragment.newInstance(pingRecord);
            BaseFragment.pushFragment(requireActivity().getSupportFragmentManager(), fragment, R.id.content_frame);
        }, 2000);
    }

    private void openPingCountDialog() {
        // A null tag, which occurs before showPingCounts has run, passes 0 to the dialog.
        int countNumber = pingCountsButton.getTag() != null ? (int)pingCountsButton.getTag() : 0;
        int countPackage = pingPackageButton.getTag() != null ? (int)pingPackageButton.getTag() : 0;

        PickNumberPingDialog dialog = new PickNumberPingDialog(new PickNumberPingDialog.Listener() {
            @Override
            public void onSelected(int numberPingSend, int numberPackageSend) {
                savePingCounts(numberPingSend, numberPackageSend);
                showPingCounts(numberPingSend, numberPackageSend);
            }

            @Override
            public void onClosed() {

            }
        });
        dialog.setPingCount(countNumber);
        dialog.setPackageCount(countPackage);
        dialog.show(getParentFragmentManager(), null);
    }

    private void savePingCounts(int pingCount, int packageCount) {
        AppMobiQoS.getInstance().getPrefs().putInt("NUMBER_PING", pingCount);
        AppMobiQoS.getInstance().getPrefs().putInt("PACKAGE_PING", packageCount);
    }

    private void saveServer(ServerInfo server) {
        String json = new Gson().toJson(server);

        // Encrypt the string using CryptoUtil.
        String enc = CryptoUtil.encryptSafe(json);

        // loadSavedServer reverses this: it decrypts the stored value, then parses the JSON back
        // into ServerInfo.
        AppMobiQoS.getInstance().getPrefs().putString("KEY_SERVER_PING", enc);
    }

    private void openServerDialog() {
        // Each call builds a new ServerListFragment. Picking a server both shows and saves it. A
        // speed test request goes straight to startPing, which stops with the pick-a-server toast
        // if selectedServer is still null.
        serverDialog = ServerListFragment.newInstance("KEY_LOAD_SERVER_PING", new ServerListFragment.ServerPickListener() {
            @Override
            public void onServerPicked(ServerInfo server) {
                showServer(server);
                saveServer(server);
            }

            @Override
            public void onSpeedTestRequested() {
                startPing();
            }
        }) ;
        serverDialog.show(getParentFragmentManager(), null);
    }

    /******************************
     * Location update and cell information update
     *****************************/
     void startLocationUpdates() {
        // Each task is created and run only while its field is null. When the fields are already
        // set, as on a later call from onResume, the running tasks are left alone and only missing
        // ones start.
        if (locationTask == null) {
            locationTask = new FusedLocationTask(getActivity());
            locationTask.setListener(new LocationEventListener() {
                @Override
                public void onLocationFailed() {
                    // locationReceived is also set by any location event, so the GPS warning
                    // appears at most once, and only if a failure comes before any fix.
                    if (!locationReceived) {
                        locationReceived = true;
                        showMessage("Vui lòng kiểm tra tín hiệu GPS.");
                    }
                }

                @Override
                public void onLocationEvent(@Nullable LocationEvent locationEvent) {
                    // A null event or location is ignored. A real one is stored, shown as
                    // latitude,longitude, and then passed to reverseGeocode.
                    if (locationEvent == null) return;
                    Location location = locationEvent.location;
                    if (location == null) return;
                    PingOptionsFragment.this.location = location;
                    locationReceived = true;

                    // requireActivity() throws IllegalStateException if the fragment is detached
                    // when the event arrives.
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            locationView.setText(PingOptionsFragment.this.location.getLatitude() + "," + PingOptionsFragment.this.location.getLongitude());
                        }
                    });
                    reverseGeocode();
                }
            });
            locationTask.run();
        }

        if (networkTask == null) {
            networkTask = new NetworkTask(getActivity(), false);
            networkTask.setListener(new NetworkEventListener() {
                @Override
                public void onNetworkEvent(@NonNull NetworkEvent event) {
                    // Wi-Fi is labelled WF. On other transports the cell type is shown only once
                    // cellInfo has been set; otherwise the label is left unchanged.
                    if (event.transportType.equals(AppConfig.NetworkType.wifi)) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkTypeView.setText("WF");
                            }
                        });
                    }
                    else {
                        if (cellInfo != null) {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    networkTypeView.setText(cellInfo.cellType);
                                }
                            });
                        }
                    }
                    // The transport is stored so the cell listener can apply the same labelling
                    // rule when it reports later.
                    networkType = event.transportType;
                }
            });
            networkTask.run();
        }

        if (cellSignalTask == null) {
            cellSignalTask = new CellSignalTask(getActivity().getApplication());
            // The cell task receives the user id and token from sessionManager.
            cellSignalTask.setUserId(sessionManager.getUserId());
            cellSignalTask.setUserToken(sessionManager.getUserToken());
            cellSignalTask.setListener(new ResultListener() {
                @Override
                public void onResult(CellEvent cellEvent) {
                    if (cellEvent == null) return;
                    cellInfo = cellEvent;

                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both listeners set networkTypeView by the same rule, so whichever
                            // one reports last shows either WF or the current cell type.
                            if (networkType.equals(AppConfig.NetworkType.wifi)) {
                                networkTypeView.setText("WF");
                            }
                            else {
                                if (cellInfo != null) {
                                    networkTypeView.setText(cellInfo.cellType);
                                }
                            }
                            mobileView.setText(cellInfo.operatorName);
                            // The cell key is shown when the event carries a cell record;
                            // otherwise the raw cell id is shown.
                            if (cellEvent.hasCell()) {
                                cellNameView.setText(cellEvent.cellData.CellKey);
                            }
                            else {
                                cellNameView.setText(cellEvent.cellId);
                            }
                            cellLevelView.setText(String.valueOf(cellEvent.level));
                            // The text colour follows the level through NetworkUtils.getRssiColor.
                            cellLevelView.setTextColor(NetworkUtils.getRssiColor(cellEvent.level));
                        }
                    });
                }
            });
            cellSignalTask.run();
        }
    }



    /******************************
     * Lifecycle
     *****************************/
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ping_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadSavedServer();
        loadPingCounts();
        startLocationUpdates();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // bindViews reset the address to Loading..., so a known admin area is written back here.
        // If none is known yet, geocoded is cleared so the next location event can look it up.
        if ("".equals(adminArea)) {
            geocoded = false;
        }
        else {
            addressView.setText(adminArea);
        }
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
