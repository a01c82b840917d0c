/*
 * Runs the speed-test setup screen and hands off to SpeedRunFragment. It shows the chosen server,
 * the download and upload file sizes, and live network, cell and location details. The server is
 * stored in preferences as Gson JSON passed through CryptoUtil, and the sizes as plain ints. After
 * the view is created, loading these and startMonitoring are posted to the main executor.
 * startMonitoring creates the location, network and cell-signal tasks only when they are still
 * null; their listeners share lastLocation, networkType and cellInfo and update views on the UI
 * thread. A location fix triggers a reverse-geocode lookup until one succeeds.
 */
package app.speedtest.ui;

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
import androidx.fragment.app.FragmentManager;

import app.network2.CellEvent;
import app.network2.CellSignalTask;
import app.network2.FusedLocationTask;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.NetworkTask;
import app.network2.ResultListener;
import c.g.a.prefs.QosPrefs;
import app.ui.BaseFragment;
import app.ui.dialog.ChooseFileDialog;
import app.ui.serverlist.ServerListFragment;
import app.util.AppConfig;
import app.util.CryptoUtil;
import app.util.NetworkUtils;
import app.util.ViewUtils;

import com.google.gson.Gson;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.ServerInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SpeedTestFragment extends BaseFragment {

    private TextView serverNameText = null;
    private TextView serverIpText = null;
    private Button downloadSizeButton = null;
    private Button uploadSizeButton = null;
    private Button speedTestButton = null;
    private TextView cellNameText;

    // Cell Qos, Cell name and location

    private TextView cellLevelText;
    private TextView locationText;
    private TextView networkAddressText;


    private ServerListFragment serverDialog;
    /**
     * Null until a saved or picked server is shown; beginConnect refuses to start while it is
     * null.
     */
    private ServerInfo selectedServer;

    private Location lastLocation = null;
    /**
     * Set after a successful lookup so reverseGeocode returns at once; onResume clears it again
     * while networkAddress is still empty.
     */
    private boolean addressResolved = false;
    /**
     * Set on the first location failure or the first fix, so the GPS warning is shown at most
     * once.
     */
    private boolean gpsWarned = false;

    private TextView networkOperatorText = null;
    private TextView networkTypeText = null;
    /**
     * Last transport type from the network task; the cell listener reads it to choose between "WF"
     * and the cell type.
     */
    private String networkType = "";

    /**
     * Latest non-null CellEvent, shared by the network and cell listeners.
     */
    CellEvent cellInfo;
    /**
     * Admin area from the last successful geocode; onResume puts it back into the view.
     */
    String networkAddress = "";

    @SuppressLint("SetTextI18n")
    private void startSpeedRun() {
        // The start button stays disabled only while the SpeedRunFragment push is made, and is
        // enabled again right after.
        this.speedTestButton.setEnabled(false);

        FragmentManager fragmentManager = this.requireActivity().getSupportFragmentManager();
        SpeedRunFragment gaugeFragment = SpeedRunFragment.newInstance(selectedServer);
        BaseFragment.pushFragment(fragmentManager, gaugeFragment, R.id.content_frame);

        this.speedTestButton.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_options, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void reverseGeocode() {
        if (this.addressResolved) {
            return;
        }

        if (this.lastLocation != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The activity is checked with getActivity first, because the geocoder needs it.
                // The lookup blocks on the network, so it runs on the network executor, and
                // networkAddressText is set on the UI thread.
                AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                        try {
                            // Asks for one result at most, and only its admin area is used.
                            List<Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                            // A null or empty result leaves addressResolved false, so the next
                            // location event tries again.
                            if (addresses != null && addresses.size() > 0) {
                                networkAddress = addresses.get(0).getAdminArea();
                                AppMobiQoS.executor.getMainExecutor().execute(() -> networkAddressText.setText(networkAddress));
                                // Set on the worker thread after the UI update is queued.
                                addressResolved = true;
                            }
                        } catch (IOException error) {
                            // An IOException is only printed; addressResolved stays false, so a
                            // later fix retries.
                            error.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty address means no lookup has succeeded, so the flag is cleared to let
        // reverseGeocode run again.
        if ("".equals(this.networkAddress)) {
            this.addressResolved = false;
        } else {
            // The view showed "Loading..." from onViewCreated, so the saved address is put back.
            this.networkAddressText.setText(this.networkAddress);
        }

        // Safe to call repeatedly: each task is created only when its field is still null.
        this.startMonitoring();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadFileSizes() {
        // Both sizes are in MB and default to 1, as in SpeedRunFragment, when nothing has been saved.
        int downloadSize = AppMobiQoS.getInstance().getPrefs().getInt("DOWNLOAD_FILE_SIZE", 1);
        int uploadSize = AppMobiQoS.getInstance().getPrefs().getInt("UPLOAD_FILE_SIZE", 1);
        // The values are also stored as button tags, which showFileSizeDialog reads back.
        showFileSizes(downloadSize, uploadSize);
    }

    private void loadSavedServer() {
        QosPrefs preferences = AppMobiQoS.getInstance().getPrefs();
        String encryptedServerInfo = preferences.getString("KEY_SERVER_SPEED_TEST", "");
        String serverInfoStr = "";
        try {
            // A decrypt exception is swallowed and serverInfoStr stays empty, so this falls
            // through to asking for a server.
            serverInfoStr = CryptoUtil.decryptSafe(encryptedServerInfo);
        } catch (Exception ignored) {
        }

        // Anything non-empty is parsed as ServerInfo JSON and shown; an empty string means nothing
        // usable was saved.
        if (serverInfoStr.length() > 0) {
            Gson gson = new Gson();
            ServerInfo server = gson.fromJson(serverInfoStr, ServerInfo.class);
            showServer(server);
        } else {
            Toast.makeText(requireContext(), "Vui lòng chọn máy chủ.", Toast.LENGTH_LONG).show();
            final android.os.Handler handler = new android.os.Handler();
            // The server picker opens 2000 ms after the toast, if the screen is still in front.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        showServerDialog();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Server name and IP read "Loading..." until showServer replaces them.
     */
    private void bindViews(View view) {
        serverNameText = view.findViewById(R.id.tv_name_server);
        serverIpText = view.findViewById(R.id.tv_ip_server);

        serverNameText.setText("Loading...");
        serverIpText.setText("Loading...");

        networkOperatorText = view.findViewById(R.id.tv_network_mobile);
        networkTypeText = view.findViewById(R.id.tv_type_network);

        downloadSizeButton = view.findViewById(R.id.btn_download_file);
        uploadSizeButton = view.findViewById(R.id.btn_upload_file);
        speedTestButton = view.findViewById(R.id.btn_speed_test);

        // Bắt đầu kiểm tra tốc độ
        view.findViewById(R.id.btn_speed_test).setOnClickListener((v) -> beginConnect());

        // Cho phép cập nhật lại kích thước file cần test
        view.findViewById(R.id.btn_download_file).setOnClickListener((v) -> showFileSizeDialog());
        // Both size buttons open the same dialog, which edits both sizes at once.
        view.findViewById(R.id.btn_upload_file).setOnClickListener((v) -> showFileSizeDialog());

        // Change style server name
        // This keeps the current typeface family and only adds bold.
        serverNameText.setTypeface(serverNameText.getTypeface(), Typeface.BOLD);
        serverNameText.setTextColor(Color.parseColor("#0050A6"));

        // Show dialog server
        view.findViewById(R.id.g_change_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerDialog();
            }
        });
    }

    /**
     * Text and tag must match: e.g. 5 gives label "5 MB" and tag 5, which showFileSizeDialog reads
     * back as an int.
     */
    private void showFileSizes(int download, int upload) {
        downloadSizeButton.setText(download + " MB");
        downloadSizeButton.setTag(download);

        uploadSizeButton.setText(upload + " MB");
        uploadSizeButton.setTag(upload);
    }

    /**
     * Only updates the views and selectedServer; saving is done separately by saveServer.
     */
    private void showServer(ServerInfo serverInfo) {
        this.selectedServer = serverInfo;
        this.serverNameText.setText(serverInfo.getName());
        this.serverIpText.setText(serverInfo.getIpAddress());
    }

    @SuppressLint("SetTextI18n")
    private void beginConnect() {
        /*
         * Xử lý bắt đầu
         * */
        // With no server picked yet there is nothing to test, so the user is asked to pick one.
        if (selectedServer == null) {
            Toast.makeText(requireContext(), "Vui lòng chọn máy chủ.", Toast.LENGTH_LONG).show();
            return;
        }

        // The button label and the spinning connecting_bg mark the start before SpeedRunFragment
        // is pushed.
        speedTestButton.setText("Connecting...");
        speedTestButton.setTextSize(20f);
        View v = getView();
        if (v != null) {
            ViewUtils.startRotateAnimation(getView().findViewById(R.id.connecting_bg));
        }

        startSpeedRun();
    }

    private void showFileSizeDialog() {

        // A button without a tag passes 0 to the dialog.
        int downloadSize = 0, uploadSize = 0;
        if (downloadSizeButton.getTag() != null) {
            downloadSize = (int) downloadSizeButton.getTag();
        }

        if (uploadSizeButton.getTag() != null) {
            uploadSize = (int) uploadSizeButton.getTag();
        }

        ChooseFileDialog dlg = new ChooseFileDialog(new ChooseFileDialog.Listener() {
            @Override
            public void onSelected(int downloadSize, int uploadSize) {
                // A choice is saved first and then shown, so the next loadFileSizes returns the
                // same values.
                saveFileSizes(downloadSize, uploadSize);
                showFileSizes(downloadSize, uploadSize);
            }

            @Override
            public void onClosed() {

            }
        });
        dlg.setDownloadSize(downloadSize);
        dlg.setUploadSize(uploadSize);
        dlg.show(getParentFragmentManager(), null);

    }

    /**
     * Same keys that loadFileSizes reads.
     */
    private void saveFileSizes(int download, int upload) {
        QosPrefs preferences = AppMobiQoS.getInstance().getPrefs();
        preferences.putInt("DOWNLOAD_FILE_SIZE", download);
        preferences.putInt("UPLOAD_FILE_SIZE", upload);
    }

    /**
     * Mirror of loadSavedServer: Gson JSON, encrypted, under KEY_SERVER_SPEED_TEST.
     */
    private void saveServer(ServerInfo server) {
        Gson gson = new Gson();
        String serverString = gson.toJson(server);
        String encrypted = CryptoUtil.encryptSafe(serverString);
        QosPrefs preferences = AppMobiQoS.getInstance().getPrefs();
        preferences.putString("KEY_SERVER_SPEED_TEST", encrypted);
    }

    private void showServerDialog() {
        this.serverDialog = ServerListFragment.newInstance("KEY_LOAD_SERVER_SPEED_TEST", new ServerListFragment.ServerPickListener() {
            @Override
            public void onServerPicked(ServerInfo server) {
                // A picked server is shown and persisted, so the next visit loads it without
                // asking.
                showServer(server);
                saveServer(server);
            }

            @Override
            public void onSpeedTestRequested() {
                // A test started from the picker goes through the same null check as the start
                // button.
                beginConnect();
            }
        });
        this.serverDialog.show(getParentFragmentManager(), null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews runs first because the placeholders below also use networkTypeText and
        // networkOperatorText, which it binds.
        bindViews(view);
        this.networkAddressText = view.findViewById(R.id.tv_network_address);
        this.cellNameText = view.findViewById(R.id.tv_name_cell);
        this.cellLevelText = view.findViewById(R.id.tv_level_cell);
        this.locationText = view.findViewById(R.id.tv_location_user);
        // reset placeholders
        this.networkTypeText.setText("Loading...");
        this.networkOperatorText.setText("Loading...");
        this.cellNameText.setText("Loading...");
        this.networkAddressText.setText("Loading...");
        this.cellLevelText.setText("Loading...");

        // Loading the saved server and sizes and starting the monitors are posted to the UI thread.
        AppMobiQoS.executor.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadSavedServer();
                loadFileSizes();
                startMonitoring();
            }
        });
    }

    void startMonitoring() {
        if (this.locationTask == null) {
            // Each location fix updates lastLocation, the coordinates text and, until one
            // succeeds, the geocoded address.
            this.locationTask = new FusedLocationTask(getActivity());
            this.locationTask.setListener(new LocationEventListener() {
                @Override
                public void onLocationFailed() {
                    if (!gpsWarned) {
                        gpsWarned = true;
                        showMessage("Vui lòng kiểm tra tín hiệu GPS.");
                    }
                }

                @Override
                public void onLocationEvent(LocationEvent event) {
                    if (event != null && event.location != null) {
                        lastLocation = event.location;
                        // A fix also sets gpsWarned, so a later failure shows no warning.
                        gpsWarned = true;
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // lastLocation is read when this runs, so it shows the newest fix
                                // at that moment.
                                locationText.setText(lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                            }
                        });
                        // Called from the listener; reverseGeocode itself returns once an address
                        // has been resolved.
                        reverseGeocode();
                    }
                }
            });
            this.locationTask.run();
        }

        if (this.networkTask == null) {
            this.networkTask = new NetworkTask(getActivity(), false);
            this.networkTask.setListener(new NetworkEventListener() {
                @Override
                public void onNetworkEvent(NetworkEvent event) {
                    // Wi-Fi shows "WF"; otherwise the cell type is shown only if a cell event has
                    // already arrived, and the cell listener makes the same choice later.
                    if (event.transportType.equals(AppConfig.NetworkType.wifi)) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkTypeText.setText("WF");
                            }
                        });
                    } else if (cellInfo != null) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkTypeText.setText(cellInfo.cellType);
                            }
                        });
                    }

                    // Recorded after the UI post is queued; the cell listener uses it to pick the
                    // label.
                    networkType = event.transportType;
                }
            });
            this.networkTask.run();
        }

        if (this.cellSignalTask == null) {
            // The cell task is built with the application context and the session's user id and
            // token.
            this.cellSignalTask = new CellSignalTask(getActivity().getApplication());
            this.cellSignalTask.setUserId(this.sessionManager.getUserId());
            this.cellSignalTask.setUserToken(this.sessionManager.getUserToken());
            this.cellSignalTask.setListener(new ResultListener() {
                @Override
                public void onResult(CellEvent cellEvent) {
                    // Null events are ignored, so cellInfo keeps the last real reading.
                    if (cellEvent != null) {
                        cellInfo = cellEvent;
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (networkType.equals(AppConfig.NetworkType.wifi)) {
                                    networkTypeText.setText("WF");
                                } else if (cellInfo != null) {
                                    networkTypeText.setText(cellInfo.cellType);
                                }

                                networkOperatorText.setText(cellInfo.operatorName);
                                // Shows the cell key when hasCell() is true, otherwise the raw
                                // cellId.
                                cellNameText.setText(cellEvent.hasCell() ? cellEvent.cellData.CellKey : cellEvent.cellId);
                                cellLevelText.setText(String.valueOf(cellEvent.level));
                                // The level text colour comes from NetworkUtils.getRssiColor for
                                // the same level.
                                cellLevelText.setTextColor(NetworkUtils.getRssiColor(cellEvent.level));
                            }
                        });
                    }
                }
            });
            this.cellSignalTask.run();
        }
    }
}
