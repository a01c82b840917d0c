/*
 * Runs a speed test against the server passed to newInstance: a ping, a download phase, then an
 * upload phase that fetches an archive, drawn on a needle gauge and a line chart. onViewCreated
 * binds views, starts the location, network and cell listeners and posts runPing, whose ping
 * summary calls startDownloadTest; both transfers run on a HandlerThread. finishDownloadAnimation
 * chains into startUploadTest, and finishTest posts a log built from ping, speed, cell and
 * location fields. The progress listeners receive the fragment, reaching its package-visible
 * fields and final methods. speedTestRunning gates view work once the view is gone, and logSaved
 * allows one log per run.
 */
package app.speedtest.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import app.ui.BaseFragment;
import app.network.ApiRequests;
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
import app.util.CellDataDao;
import app.util.CryptoUtil;
import app.util.DoubleUtils;
import app.util.FileUtil;
import app.util.MathUtils;
import app.util.NetworkUtils;
import app.util.RestClient;
import app.util.StringUtils;
import app.util.ViewUtils;
import app.device.names.DeviceNames;
import c.g.a.prefs.QosPrefs;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.CellServeInfo;
import com.telnelix.mobiqos.data.model.LogFileInfo;
import com.telnelix.mobiqos.data.model.PingLogInfo;
import com.telnelix.mobiqos.data.model.ServerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Per-run state lives in fields shared by the main thread, the network executor and the handler
 * thread. The fragment is built through newInstance so that onCreate finds its arguments.
 */
public class SpeedRunFragment extends BaseFragment {
    RelativeLayout gaugeLayout;
    private ImageView gaugeBackground;
    private TextView currentDbText;
    /**
     * Nine gauge labels, filled by bindGaugeViews in the same order as the values in gaugeMarks,
     * so index i of both arrays refers to one mark.
     */
    private TextView[] gaugeLabels = new TextView[9];
    private ImageView gaugeNeedle;
    private CircleProgressBar gaugeView;
    private CircleProgressBar gaugeShadowView;
    private FrameLayout chartLayout;
    private LineChart speedChart;
    private View serverPingIcon;
    private View cellPingIcon;
    private View pingIconLayout;
    private TextView pingValueText;
    private TextView lossValueText;
    RelativeLayout lossLayout;
    TextView serverNameText = null;
    private TextView serverIpText = null;
    private View pingStateIcon = null;
    TextView downloadValueText;
    TextView uploadValueText;
    private TextView networkMobileText = null;
    private TextView networkTypeText = null;
    private TextView networkAddressText;
    private TextView cellNameText;
    private TextView cellLevelText;
    private TextView userLocationText;
    /**
     * Created lazily in startDownloadTest on handlerThread's looper. startUploadTest posts to the
     * same handler, so it relies on the download phase having run first in the fragment's life.
     */
    private Handler handler;
    /**
     * Started in onCreate only when arguments are present, and quit in releaseTasks. Its looper
     * must exist before handler is built.
     */
    private HandlerThread handlerThread = new HandlerThread("EditFrameThread");

    /**
     * Last transport type reported by the network listener. finishTest builds a log only when it
     * equals the mobile type.
     */
    String currentNetworkType = "";
    /**
     * Latest cell event from the cell signal listener. It is null until the first one arrives,
     * which makes buildCellInfo return null.
     */
    CellEvent currentCellInfo;
    /**
     * Latest fix from the location listener. buildCellInfo returns null and resolveAdminArea
     * returns early while it is null.
     */
    private Location lastLocation = null;
    /**
     * Administrative area from the geocoder. An empty value makes onResume clear addressResolved,
     * so the next fix triggers a new lookup.
     */
    private String adminArea = "";
    private boolean addressResolved = false;
    /**
     * Set by the first fix or the first failure, so the GPS message appears at most once and never
     * after a fix has been received.
     */
    private boolean locationReceived = false;
    ServerInfo serverInfo;
    /**
     * Replaced by a new object at the start of each runPing. Its fields are filled while the ping
     * output is parsed and are later copied into the log.
     */
    PingLogInfo pingLogInfo;
    ProgressBar progressBar;
    Button rerunButton;

    /**
     * A non-null runnable marks that phase as already posted. The start methods skip posting again
     * until stopDownloadTest or finishTest clears it.
     */
    private Runnable downloadRunnable;
    private Runnable uploadRunnable;
    /**
     * True while the test view is alive. It is set in onViewCreated and startSpeedTest, cleared in
     * onDestroyView, and checked before view updates from callbacks.
     */
    boolean speedTestRunning = false;
    /**
     * Set by the first finishTest call of a run and reset in startSpeedTest, so a run produces at
     * most one log attempt.
     */
    boolean logSaved = false;
    double downloadSpeed = 0;
    double uploadSpeed = 0;
    /**
     * Number of echo requests given to ping through its -c option.
     */
    private int pingCount = 1;
    String manufacturer = "";
    String phoneModel = "";
    String androidVersion = "";
    /**
     * Cell samples for the current run, replaced by a fresh list in bindViews and startSpeedTest.
     * finishTest skips the log when the list is empty and otherwise stores it as the log details.
     */
    ArrayList<CellServeInfo> cellInfoList;
    /**
     * Colour for the lit labels and the value text. bindGaugeViews sets the default, and each
     * phase switches it to the download or upload colour.
     */
    private int activeGaugeColor = 0;
    private int inactiveGaugeColor = 0;
    /**
     * Thresholds paired with gaugeLabels. setGaugeValue lights a label when the value is strictly
     * above its mark.
     */
    private int[] gaugeMarks = new int[]{0, 20, 30, 50, 60, 70, 90, 100, 120};
    /**
     * gaugeValue is where the next startGaugeAnimation begins, and targetGaugeValue is where it
     * ends.
     */
    private float gaugeValue = 0f;
    float targetGaugeValue = 0f;
    /**
     * Speed samples for each phase, cleared on the UI thread when that phase starts.
     */
    private ArrayList<Float> downloadSamples = new ArrayList<>();
    ArrayList<Float> uploadSamples = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always sets arguments, so on that path the handler thread is started here,
        // before startDownloadTest asks it for a looper. serverInfo is read back under the key
        // newInstance used.
        if (getArguments() != null) {
            handlerThread.start();
            serverInfo = getArguments().getParcelable("mServerInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_run, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending transfer runnables and stops the handler thread once the fragment
        // itself goes away.
        releaseTasks();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views are released, so animation and listener callbacks that check
        // the flag stop touching them.
        speedTestRunning = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no area yet, the flag is cleared so the next location fix runs resolveAdminArea
        // again; otherwise the text already resolved is restored.
        if ("".equals(adminArea)) {
            addressResolved = false;
        } else {
            networkAddressText.setText(adminArea);
        }
        // Each task is created only when its field is null, so this repeat of the onViewCreated
        // call does not start second listeners.
        startLocationAndNetworkListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before bindGaugeViews starts the intro animation, whose label and chart steps run
        // only while this flag is true.
        speedTestRunning = true;
        // bindViews must run first: setupCharts reads speedChart, and later steps use the text
        // views it assigns.
        bindViews(view);
        setupCharts();
        bindGaugeViews(view);
        loadServerInfo();
        startLocationAndNetworkListeners();
        DeviceNames.warmUp(getActivity().getApplicationContext());
        // The callback fills the device fields that finishTest copies into the log. An empty or
        // null manufacturer falls back to the platform value before it is capitalized.
        DeviceNames.newResolver(getActivity().getApplicationContext()).resolve(new DeviceNames.LookupCallback() {
            @Override
            public void onResult(DeviceNames.DeviceInfo deviceInfo, Exception ex) {
                manufacturer = deviceInfo.manufacturer;
                if (manufacturer == null || manufacturer.equals("")) {
                    manufacturer = android.os.Build.MANUFACTURER;
                }
                manufacturer = StringUtils.capitalize(manufacturer);
                phoneModel = deviceInfo.marketName;
                androidVersion = android.os.Build.VERSION.RELEASE;
            }
        });
        // onViewCreated runs on the main thread, so Looper.myLooper here is the main looper and
        // runPing starts there about 200 ms after the view is ready.
        Handler pingHandler = new Handler(Looper.myLooper());
        pingHandler.postDelayed(() -> {
            runPing();
        }, 200);
    }

    private void showPingResult() {
        // Called from the network executor while ping output is read, so the text views are
        // updated through runOnUiThread.
        requireActivity().runOnUiThread(() -> {
            pingValueText.setText(String.valueOf(pingLogInfo.PingAvg));
            lossValueText.setText(String.valueOf(pingLogInfo.PingLoss));
        });
    }

    /**
     * Shows only the name and address of the given server; it does not store the server.
     */
    private void showServerInfo(ServerInfo serverInfo) {
        serverNameText.setText(serverInfo.getName());
        serverIpText.setText(serverInfo.getIpAddress());
    }

    /**
     * The ServerInfo goes in as a parcelable under the key that onCreate reads back.
     */
    public static SpeedRunFragment newInstance(ServerInfo serverInfo) {
        SpeedRunFragment fragment = new SpeedRunFragment();
        Bundle args = new Bundle();
        args.putParcelable("mServerInfo", serverInfo);
        fragment.setArguments(args);
        return fragment;
    }

    final void startGaugeAnimation() {
        // Animates over 200 ms from the current gauge value to the target, redrawing through
        // setGaugeValue on each frame.
        ValueAnimator animator = ValueAnimator.ofFloat(gaugeValue, targetGaugeValue);
        animator.addUpdateListener(animation -> setGaugeValue((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A zero target leaves gaugeValue as it was. startSpeedTest zeroes both fields
                // first, so its zero-to-zero animation keeps the gauge at 0.
                if (targetGaugeValue > 0) {
                    gaugeValue = targetGaugeValue;
                }
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    private void setGaugeValue(float value) {
        // Progress is truncated to an int against the 165 maximum set in bindGaugeViews; for
        // example, 55.7 draws 55.
        gaugeView.setProgress((int) value);
        gaugeShadowView.setProgress((int) value);
        // The needle turns in proportion to the gauge value
        gaugeNeedle.setRotation((float) (2.19166667 * value));
        currentDbText.setText(String.valueOf(MathUtils.roundTo(value, 1)));
        currentDbText.setTextColor(activeGaugeColor);
        // For 55.7 the marks 0, 20, 30 and 50 are below it, so those four labels take the active
        // colour and the other five the inactive one.
        for (int i = 0; i < 9; i++) {
            if (gaugeMarks[i] < value) {
                gaugeLabels[i].setTextColor(activeGaugeColor);
            } else {
                gaugeLabels[i].setTextColor(inactiveGaugeColor);
            }
        }
    }

    private void startDownloadTest() {
        // View changes are posted to the UI thread because this is reached from runPing on the
        // network executor. The selected states and the download colour mark the download phase.
        if (speedTestRunning) {
            requireActivity().runOnUiThread(() -> {
                serverPingIcon.setSelected(false);
                cellPingIcon.setSelected(true);
                pingIconLayout.setVisibility(View.VISIBLE);
                ViewUtils.startBlinkAnimation(pingIconLayout);
                pingStateIcon.setVisibility(View.VISIBLE);
                pingStateIcon.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.selector_icon_server_test_cell_state));
                pingStateIcon.setSelected(true);
                activeGaugeColor = ContextCompat.getColor(requireContext(), R.color.download_color);
                gaugeBackground.setSelected(true);
                downloadSamples.clear();
            });
        }
        // The size preference picks the test file: a stored 5 gives the name 5M.test, appended to
        // the server's download URL, and 1 is used when the preference is unset.
        int fileSize = AppMobiQoS.getInstance().getPrefs().getInt("DOWNLOAD_FILE_SIZE", 1);
        String fileName = fileSize + "M.test";
        String downloadUrl = serverInfo.getDownloadUrl() + fileName;
        Log.d("SpeedRunFragment", "download url = " + downloadUrl);
        // The file is saved in a downloaded folder under the app cache, and that folder is created
        // first.
        String saveDirPath = getContext().getCacheDir().getPath() + "/downloaded/";
        FileUtil.makeDir(getContext().getCacheDir().getPath() + "/downloaded");
        String savePath = saveDirPath + fileName;
        // Built on the first download; later runs reuse it.
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }
        // Posted only when no download runnable is pending, so a second call before
        // stopDownloadTest clears it does not post another download.
        if (downloadRunnable == null) {
            downloadRunnable = () -> ApiRequests.downloadFile(downloadUrl, saveDirPath, fileName, new DownloadProgressListener(this, savePath, downloadUrl));
            handler.post(downloadRunnable);
        }
    }

    /**
     * Draws each series' legend entry with a circle marker in a fixed text colour.
     */
    private void setupLegend() {
        Legend legend = speedChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextColor(Color.parseColor("#0050A6"));
    }

    /**
     * Only the left axis shows labels. The x axis line is drawn without labels, and the right axis
     * is turned off.
     */
    private void setupAxes() {
        XAxis xAxis = speedChart.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setDrawLabels(false);

        YAxis leftAxis = speedChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextColor(Color.BLACK);

        YAxis rightAxis = speedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setEnabled(false);
    }

    /**
     * Turns off the description text and allows touch, pinch and scale gestures on a transparent
     * chart background.
     */
    private void setupChart() {
        speedChart.getDescription().setEnabled(false);
        speedChart.setTouchEnabled(true);
        speedChart.setPinchZoom(true);
        speedChart.setScaleEnabled(true);
        speedChart.setDrawGridBackground(false);
        speedChart.setBackgroundColor(Color.TRANSPARENT);
    }

    private void setupChartData() {
        // createDataSet has already set a colour through styleDataSet. The setColor calls here must come
        // after it so the download and upload colours win.
        LineDataSet downloadDataSet = createDataSet("Down");
        downloadDataSet.setColor(ContextCompat.getColor(requireContext(), R.color.download_color));
        LineDataSet uploadDataSet = createDataSet("Up");
        uploadDataSet.setColor(ContextCompat.getColor(requireContext(), R.color.upload_color));
        // The order sets the series index that addChartEntry receives: 0 for download, 1 for
        // upload.
        ArrayList dataSets = new ArrayList<>();
        dataSets.add(downloadDataSet);
        dataSets.add(uploadDataSet);
        LineData data = new LineData(dataSets);
        speedChart.setData(data);
    }

    /**
     * Shared styling: every series plots on the left axis as a smooth cubic line with no circles
     * and no value labels.
     */
    private void styleDataSet(LineDataSet dataSet) {
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(ColorTemplate.JOYFUL_COLORS[0]);
        dataSet.setCircleColor(Color.BLACK);
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(4f);
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setValueTextSize(10f);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
    }

    private void startUploadTest() {
        // Unlike startDownloadTest, everything here, including the post, runs only while the view
        // is alive.
        if (speedTestRunning) {
            requireActivity().runOnUiThread(() -> {
                // The icon selections and the upload colour mirror those of the download phase and
                // mark the upload phase on screen.
                serverPingIcon.setSelected(true);
                cellPingIcon.setSelected(false);
                pingIconLayout.setVisibility(View.VISIBLE);
                ViewUtils.startBlinkAnimation(pingIconLayout);
                pingStateIcon.setVisibility(View.VISIBLE);
                pingStateIcon.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.selector_icon_server_test_cell_state));
                pingStateIcon.setSelected(false);
                activeGaugeColor = ContextCompat.getColor(requireContext(), R.color.upload_color);
                gaugeBackground.setSelected(false);
                uploadSamples.clear();
            });
            // The upload phase fetches an archive named from the upload size preference, such as
            // 2M.test.zip for a stored 2, from the server's download URL.
            int fileSize = AppMobiQoS.getInstance().getPrefs().getInt("UPLOAD_FILE_SIZE", 1);
            String fileName = fileSize + "M.test.zip";
            String downloadUrl = serverInfo.getDownloadUrl() + fileName;
            Log.d("SpeedRunFragment", "upload url = " + serverInfo.getUploadUrl());
            // The archive goes to the cache zip folder. The unzip folder is handed to
            // ZipDownloadListener along with the saved path.
            FileUtil.makeDir(requireContext().getCacheDir().getPath() + "/zip");
            FileUtil.makeDir(requireContext().getCacheDir().getPath() + "/unzip");
            String saveDir = requireContext().getCacheDir().getPath() + "/zip/";
            String unzipDirPath = requireContext().getCacheDir().getPath() + "/unzip/";
            File unzipDir = new File(unzipDirPath);
            String saveFilePath = saveDir + fileName;
            // Posted to the handler built during the download phase, and only if no upload
            // runnable is already pending.
            if (uploadRunnable == null) {
                uploadRunnable = () -> ApiRequests.downloadFile(downloadUrl, saveDir, fileName, new ZipDownloadListener(this, saveFilePath, unzipDir, downloadUrl));
                handler.post(uploadRunnable);
            }
        }
    }

    final void addChartEntry(double value, int seriesIndex) {
        // Does nothing until setupChartData has given the chart its data.
        LineData data = speedChart.getData();
        if (data != null) {
            ILineDataSet dataSet = data.getDataSetByIndex(seriesIndex);
            // The x value is the series' own entry count, so each series starts at 0 and steps by
            // 1: the third download sample goes at x = 2.
            data.addEntry(new Entry(dataSet.getEntryCount(), (float) value), seriesIndex);
            data.notifyDataChanged();
            speedChart.notifyDataSetChanged();
            // At most 1000 x units are visible, and moveViewToX moves the view along as entries are added.
            speedChart.setVisibleXRangeMaximum(1000);
            speedChart.moveViewToX(data.getEntryCount());
        }
    }

    private void animateGaugeIntro() {
        // The gauge starts hidden, with its labels painted in the background colour, so the labels
        // appear only as the label animation reaches them.
        gaugeLayout.setVisibility(View.INVISIBLE);
        gaugeNeedle.setVisibility(View.INVISIBLE);
        for (int i = 0; i < 9; i++) {
            gaugeLabels[i].setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBackground));
        }
        // The arc sweeps from 0 to 121 of the 165 maximum over 1.2 s.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 121);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                gaugeView.setProgress(animatedValue);
            }
        });
        valueAnimator.setRepeatCount(0);
        valueAnimator.setDuration(1200);
        valueAnimator.start();
        // After a 1.5 s delay, a second animator steps an index from 0 to 9 over 1 s, lighting one
        // label at a time.
        ValueAnimator textAnimator = ValueAnimator.ofInt(0, 9);
        textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (speedTestRunning) {
                    int animatedValue = (int) valueAnimator.getAnimatedValue();
                    // Index k lights label k and dims label k - 1. At 9 there is no label 9, so
                    // only label 8 is dimmed.
                    if (animatedValue >= 0 && animatedValue < 9) {
                        gaugeLabels[animatedValue].setTextColor(ContextCompat.getColor(requireContext(), R.color.colorActiveGaugeText));
                    }
                    if (animatedValue > 0) {
                        gaugeLabels[animatedValue - 1].setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNotActiveGaugeText));
                    }
                    // At the end, the needle and gauge layout are passed to
                    // ViewUtils.animateTransition. The arc is then restyled with transparent
                    // progress colours and reset to 0 for live readings.
                    if (animatedValue == 9) {
                        ViewUtils.animateTransition(gaugeNeedle, 100);
                        ViewUtils.animateTransition(gaugeLayout, 800);
                        gaugeNeedle.setRotation(0);
                        gaugeView.setDrawBackgroundOutsideProgress(true);
                        gaugeView.setProgressBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorCircularProgressBarBackground));
                        gaugeView.setProgressStartColor(ContextCompat.getColor(requireContext(), R.color.colorTransparent));
                        gaugeView.setProgressEndColor(ContextCompat.getColor(requireContext(), R.color.colorTransparent));
                        gaugeView.setProgress(0);
                    }
                }
            }
        });
        textAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The chart layout is animated in only after the labels finish, and only while the
                // view is alive.
                if (speedTestRunning) {
                    ViewUtils.animateTransition(chartLayout, 2000);
                }
            }
        });
        textAnimator.setRepeatCount(0);
        textAnimator.setDuration(1000);
        textAnimator.setStartDelay(1500);
        textAnimator.start();
    }

    private LineDataSet createDataSet(String label) {
        // The series starts empty. styleDataSet runs before the caller's own setColor, so the
        // caller's colour is the one kept.
        LineDataSet dataSet = new LineDataSet(null, label);
        styleDataSet(dataSet);
        return dataSet;
    }

    private void releaseTasks() {
        // Nothing is released when handler was never built, meaning no download started.
        // quitSafely lets messages that are already due run before the thread ends.
        if (handler != null) {
            if(downloadRunnable != null) {
                handler.removeCallbacks(downloadRunnable);
            }
            if(uploadRunnable != null) {
                handler.removeCallbacks(uploadRunnable);
            }
            handlerThread.quitSafely();
        }
    }

    final void finishDownloadAnimation() {
        // Sweeps the gauge down from its value to 0 over 1 s, then starts the upload phase half a
        // second later if the view is still alive.
        ValueAnimator animator = ValueAnimator.ofFloat(gaugeValue, 0);
        animator.addUpdateListener(animation -> setGaugeValue((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (speedTestRunning) {
                    // new Handler() binds to the looper of the thread delivering the animation
                    // end, which is the thread that started the animator.
                    new Handler().postDelayed(() -> startUploadTest(), 500);
                }
            }
        });
        animator.setDuration(1000);
        animator.start();
    }

    final void stopDownloadTest() {
        // Clearing downloadRunnable lets the next run's startDownloadTest post a fresh download.
        // Requires handler, which startDownloadTest created.
        handler.removeCallbacks(downloadRunnable);
        downloadRunnable = null;
        // The ping direction icons and the state icon are hidden between phases.
        if (speedTestRunning) {
            requireActivity().runOnUiThread(() -> {
                serverPingIcon.setSelected(false);
                cellPingIcon.setSelected(false);
                pingIconLayout.setVisibility(View.GONE);
                pingStateIcon.setVisibility(View.GONE);
            });
        }
    }

    final void finishTest(boolean succeeded) {
        // Clearing uploadRunnable lets a rerun post a new upload task.
        handler.removeCallbacks(uploadRunnable);
        uploadRunnable = null;
        // The icons are hidden on the UI thread, and everything after that runs only for a live
        // view.
        if (speedTestRunning) {
            requireActivity().runOnUiThread(() -> {
                serverPingIcon.setSelected(false);
                cellPingIcon.setSelected(false);
                pingIconLayout.setVisibility(View.GONE);
                pingStateIcon.setVisibility(View.GONE);
            });

            // A second call in the same run returns here, so only one log is built and posted.
            if (logSaved) {
                return;
            }
            logSaved = true;

            // No log is built when the test failed or no cell samples were collected.
            // The rerun button is still shown so a new run can start.
            if (!succeeded || cellInfoList.size() <= 0) {
                requireActivity().runOnUiThread(() -> {
                    rerunButton.setVisibility(View.VISIBLE);
                });
                return;
            }
            // Runs that ended on a non-mobile network, such as Wi-Fi, show the rerun button
            // without a log.
            if (!currentNetworkType.equals(AppConfig.NetworkType.mobile)) {
                requireActivity().runOnUiThread(() -> {
                    rerunButton.setVisibility(View.VISIBLE);
                });
                return;
            }
            // The request body is pretty-printed JSON, with dates written as day/month/year and
            // time.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm:ss");
            Gson gson = gsonBuilder.create();
            // Building and posting the log runs on the network executor. Every view change inside is
            // posted back to the main thread.
            AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // setProgressVisibility posts to the main looper, so it can be called from
                        // this executor thread.
                        setProgressVisibility(View.VISIBLE);
                        boolean saveLogLocal = AppMobiQoS.getInstance().getPrefs().getBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", Boolean.FALSE);
                        LogFileInfo logFileInfo = new LogFileInfo();
                        logFileInfo.UserName = sessionManager.getUserName();
                        logFileInfo.Type = "SPEED";
                        // The file name is the type, an underscore and a timestamp to the second,
                        // with a .csv ending.
                        logFileInfo.FileName = logFileInfo.Type + "_" + StringUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".csv";
                        logFileInfo.Manufacturer = manufacturer;
                        logFileInfo.PhoneModel = phoneModel;
                        logFileInfo.AndroidVersion = androidVersion;
                        logFileInfo.ListLogDetails = cellInfoList;

                        // Cell identity and the rounded location come from buildCellInfo at the
                        // moment the log is built.
                        CellServeInfo cellInfo = buildCellInfo();
                        logFileInfo.Longitude = cellInfo.Longitude;
                        logFileInfo.Latitude = cellInfo.Latitude;
                        logFileInfo.Accuracy = cellInfo.Accuracy;
                        logFileInfo.CellId = cellInfo.CellId;
                        logFileInfo.CellKey = cellInfo.CellKey;
                        logFileInfo.CellType = cellInfo.CellType;
                        logFileInfo.SiteKey = cellInfo.SiteKey;
                        logFileInfo.Level = cellInfo.Level;
                        logFileInfo.Quality = cellInfo.Quality;

                        // Ping statistics come from the last runPing, and the speeds come from
                        // downloadSpeed and uploadSpeed as the transfer code left them.
                        logFileInfo.IpAddress = serverInfo.getIpAddress();
                        logFileInfo.PingMin = pingLogInfo.PingMin;
                        logFileInfo.PingMax = pingLogInfo.PingMax;
                        logFileInfo.PingAvg = pingLogInfo.PingAvg;
                        logFileInfo.PingLoss = pingLogInfo.PingLoss;
                        logFileInfo.PingNumSent = pingLogInfo.PingNumSent;
                        logFileInfo.PingNumReceived = pingLogInfo.PingNumReceived;
                        logFileInfo.Download = downloadSpeed;
                        logFileInfo.Upload = uploadSpeed;

                        // The CSV path lies in a LogFiles subfolder named by year and month, under
                        // the folder that FileUtil.getOrCreateSubDir returns.
                        logFileInfo.FullPath = FileUtil.getOrCreateSubDir(getActivity().getApplication(), "LogFiles/" + StringUtils.formatDate(new Date(), "yyyyMM")) + "/" + logFileInfo.FileName;
                        // Starts true so that, with local saving off, a failed post still stores
                        // the record through CellDataDao.
                        boolean fileStatus = true;
                        if (saveLogLocal) {
                            fileStatus = FileUtil.writeFile(logFileInfo.FullPath, logFileInfo.ToCSV());
                        }
                        RestClient restClient = new RestClient();
                        // A code of 0 is the only success case. Any other code falls through
                        // to local storage and the messages below.
                        if (restClient.postForResult("/api/log-file/add", sessionManager.getUserToken(), gson.toJson(logFileInfo)).code == 0) {
                            showToast("Đã gửi dữ liệu về máy chủ thành công", Toast.LENGTH_LONG);
                        } else {
                            // On a failed post, the record is stored through CellDataDao when the
                            // CSV step did not fail, and the message shown tells which case
                            // happened.
                            if (fileStatus) {
                                boolean insertResult = CellDataDao.insertLogFile(getActivity().getApplication(), logFileInfo);
                                if (insertResult) {
                                    showMessage("Có lỗi khi gửi dữ liệu về máy chủ, chương trình sẽ tự động gửi lại sau.");
                                } else {
                                    showMessage("Có lỗi khi gửi dữ liệu về máy chủ.");
                                }
                            } else {
                                showMessage("Có lỗi khi lưu file log trên điện thoại, vui lòng kiểm tra lại dung lượng trống và quyền truy cập của ứng dụng.");
                            }
                        }
                        // The progress bar is hidden and the rerun button shown on both the
                        // success path and the error path.
                        setProgressVisibility(View.GONE);
                        requireActivity().runOnUiThread(() -> {
                            rerunButton.setVisibility(View.VISIBLE);
                        });
                    } catch (Exception ex) {
                        // Any exception while building or posting the log ends here, with the same
                        // cleanup and a general error message.
                        Log.e("SpeedRunFragment", ex.toString());
                        setProgressVisibility(View.GONE);
                        requireActivity().runOnUiThread(() -> {
                            rerunButton.setVisibility(View.VISIBLE);
                        });
                        showMessage("Có lỗi khi gửi dữ liệu .");
                    }
                }
            });
        }
    }

    private void resolveAdminArea() {
        // Returns early when an area is already known, when no fix has arrived, or when the
        // fragment has no activity.
        if (addressResolved) {
            return;
        }
        if (lastLocation == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The lookup blocks on the network, so it runs on the network executor, and the text is set
        // on the UI thread.
        AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                try {
                    // Only the first result is used, and its admin area becomes the label text.
                    List<Address> addressList = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        adminArea = address.getAdminArea();
                        AppMobiQoS.executor.getMainExecutor().execute(() -> networkAddressText.setText(adminArea));
                        // The flag is set only when a result came back, so an empty list or an
                        // IOException lets a later fix try again.
                        addressResolved = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    final CellServeInfo buildCellInfo() {
        // Returns null until both a cell event and a location fix exist.
        if (currentCellInfo == null || lastLocation == null) {
            return null;
        }
        CellServeInfo info = currentCellInfo.toCellServeInfo();
        // Coordinates are rounded to 7 decimal places and accuracy to 1 by
        // DoubleUtils.roundDouble.
        info.Longitude = DoubleUtils.roundDouble(lastLocation.getLongitude(), 7);
        info.Latitude = DoubleUtils.roundDouble(lastLocation.getLatitude(), 7);
        info.Accuracy = DoubleUtils.roundDouble(lastLocation.getAccuracy(), 1);
        return info;
    }

    private void loadServerInfo() {
        QosPrefs prefs = AppMobiQoS.getInstance().getPrefs();
        // Only the labels show the saved server; the serverInfo field from the arguments is left unchanged.
        String encryptedServerInfo = prefs.getString("KEY_SERVER_SPEED_TEST", "");
        String serverInfoJson = "";
        // If decryption throws, the JSON stays empty and nothing is shown, so the labels keep the
        // placeholder that bindViews set.
        try {
            serverInfoJson = CryptoUtil.decryptSafe(encryptedServerInfo);
        } catch (Exception e) {
        }
        if (serverInfoJson.length() > 0) {
            Gson gson = new Gson();
            showServerInfo(gson.fromJson(serverInfoJson, ServerInfo.class));
        }
    }


    private void setupCharts() {
        // startSpeedTest calls this again after clearing the chart, which rebuilds the two empty
        // series and restores the chart settings.
        setupChart();
        setupAxes();
        setupChartData();
        setupLegend();
    }

    private void bindGaugeViews(View view) {
        gaugeLayout = view.findViewById(R.id.relativeLayoutGaugeCurrentDb);
        gaugeBackground = view.findViewById(R.id.img_my_cpb_bg);
        gaugeNeedle = view.findViewById(R.id.imageViewNeedle);
        currentDbText = view.findViewById(R.id.textViewCurrentDbCPB);
        gaugeLabels[0] = view.findViewById(R.id.textView0CPB);
        gaugeLabels[1] = view.findViewById(R.id.textView20CPB);
        gaugeLabels[2] = view.findViewById(R.id.textView30CPB);
        gaugeLabels[3] = view.findViewById(R.id.textView50CPB);
        gaugeLabels[4] = view.findViewById(R.id.textView60CPB);
        gaugeLabels[5] = view.findViewById(R.id.textView70CPB);
        gaugeLabels[6] = view.findViewById(R.id.textView90CPB);
        gaugeLabels[7] = view.findViewById(R.id.textView100CPB);
        gaugeLabels[8] = view.findViewById(R.id.textView120CPB);
        gaugeView = view.findViewById(R.id.my_cpb);
        gaugeShadowView = view.findViewById(R.id.my_cpb_shadow_hide);
        // Both arcs share a maximum of 165, the scale that setGaugeValue and the intro animation
        // draw against.
        gaugeView.setMax(165);
        gaugeShadowView.setMax(165);
        gaugeView.setDrawBackgroundOutsideProgress(true);
        // Before the intro, the arc is drawn in background colours; animateGaugeIntro switches it
        // to transparent progress at its end.
        gaugeView.setProgressBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground));
        gaugeView.setProgressStartColor(ContextCompat.getColor(requireContext(), R.color.colorCircularProgressBarBackground));
        gaugeView.setProgressEndColor(ContextCompat.getColor(requireContext(), R.color.colorCircularProgressBarBackground));
        gaugeView.setProgress(0);
        // Default label colours; the test phases later replace the active one.
        activeGaugeColor = ContextCompat.getColor(requireContext(), R.color.colorActiveGaugeText);
        inactiveGaugeColor = ContextCompat.getColor(requireContext(), R.color.colorNotActiveGaugeText);
        animateGaugeIntro();
    }

    private void bindViews(View view) {
        // The close icon pops this fragment from the back stack through the base class.
        view.findViewById(R.id.ico_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStackAsync();
            }
        });
        TextView titleView = view.findViewById(R.id.tv_title_type_1);
        titleView.setText("Đo tốc độ");

        lossLayout = view.findViewById(R.id.g_loss);
        pingValueText = view.findViewById(R.id.tv_ping_value);
        lossValueText = view.findViewById(R.id.tv_loss_value);
        downloadValueText = view.findViewById(R.id.tv_download_value);
        uploadValueText = view.findViewById(R.id.tv_upload_value);
        serverNameText = view.findViewById(R.id.tv_name_server);
        serverIpText = view.findViewById(R.id.tv_ip_server);
        chartLayout = view.findViewById(R.id.g_line_chart);
        speedChart = view.findViewById(R.id.line_chart_speed);
        serverPingIcon = view.findViewById(R.id.ico_server_ping_cell);
        cellPingIcon = view.findViewById(R.id.ico_cell_ping_server);
        pingIconLayout = view.findViewById(R.id.g_ico_ping_ping);
        pingStateIcon = view.findViewById(R.id.ico_ping_state);

        networkMobileText = view.findViewById(R.id.tv_network_mobile);
        networkTypeText = view.findViewById(R.id.tv_type_network);
        networkAddressText = view.findViewById(R.id.tv_network_address);
        cellNameText = view.findViewById(R.id.tv_name_cell);
        cellLevelText = view.findViewById(R.id.tv_level_cell);
        userLocationText = view.findViewById(R.id.tv_location_user);

        // Status texts show a loading placeholder until the listeners or loadServerInfo replace
        // them.
        networkTypeText.setText("Loading...");
        networkMobileText.setText("Loading...");
        cellNameText.setText("Loading...");
        networkAddressText.setText("Loading...");
        cellLevelText.setText("Loading...");

        serverNameText.setText("Loading...");
        serverIpText.setText("Loading...");

        pingValueText.setText("");
        lossValueText.setText("");

        rerunButton = view.findViewById(R.id.speedRerun);
        progressBar = view.findViewById(R.id.speedrun_ProgressBar);

        // A fresh cell list, a hidden progress bar and a hidden loss row give the first run the
        // same start as a rerun.
        cellInfoList = new ArrayList<CellServeInfo>();
        setProgressVisibility(View.GONE);
        rerunButton.setVisibility(View.GONE);
        lossLayout.setVisibility(View.GONE);
        // The rerun button stays hidden until finishTest shows it, and tapping it starts a new
        // run.
        rerunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTest();
            }
        });
    }

    void startSpeedTest() {
        // Resets everything a run writes: the texts, the cell list, the chart series, the gauge
        // and logSaved.
        gaugeView.setProgress(0);
        cellInfoList = new ArrayList<CellServeInfo>();
        setProgressVisibility(View.GONE);
        rerunButton.setVisibility(View.GONE);
        pingValueText.setText("");
        lossValueText.setText("");
        downloadValueText.setText("0");
        uploadValueText.setText("0");

        currentDbText.setText("0.0");
        speedTestRunning = true;
        // clear drops the chart data, so setupCharts rebuilds the two empty series before any
        // entry is added.
        speedChart.clear();
        speedChart.invalidate();
        setupCharts();

        // Clearing logSaved lets this run's finishTest write its log.
        logSaved = false;
        gaugeValue = 0f;
        targetGaugeValue = 0f;
        // Both values are 0, so this animates the gauge from 0 to 0, redrawing the labels and
        // value text at rest.
        startGaugeAnimation();
        // Called from the rerun click on the main thread, so the ping is posted to the main looper
        // after 200 ms.
        Handler pingHandler = new Handler(Looper.myLooper());
        pingHandler.postDelayed(() -> {
            runPing();
        }, 200);
    }

    public void runPing() {
        // The ping target is the host part of serverInfo's download URL.
        String ipAddress = StringUtils.extractHost(serverInfo.getDownloadUrl());
        setProgressVisibility(View.VISIBLE);
        // The process and its output are handled on the network executor. The progress bar stays
        // visible until the summary is parsed or an error occurs.
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            try {
                pingLogInfo = new PingLogInfo();
                pingLogInfo.IpAddress = ipAddress;
                StringBuffer output = new StringBuffer();
                // The host is passed as a single argument so it cannot add options to the command
                Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(pingCount), String.valueOf(ipAddress)});
                InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                // Read the ping output line by line and pick the statistics from the summary
                while ((line = bufferedReader.readLine()) != null) {
                    output.append(line + "\n\r");
                    String currentReceivedPing = "";
                    line = line.trim();
                    if (line.contains("bytes from")) {
                        currentReceivedPing = line.substring(line
                                .indexOf("time="));
                        currentReceivedPing = currentReceivedPing.substring(5,
                                currentReceivedPing.indexOf(" "));
                    } else if (line.contains("packets transmitted")) {
                        // A summary such as "4 packets transmitted, 3 received, 25% packet loss"
                        // is split on commas. The leading number of each of the first two parts
                        // gives sent 4 and received 3, and loss is (4 - 3) * 100 / 4 = 25.0.
                        String arr[] = line.split(",");
                        arr[0] = arr[0].trim();
                        arr[1] = arr[1].trim();
                        pingLogInfo.PingNumSent = Integer.parseInt(arr[0].substring(0,
                                arr[0].indexOf(" ")));
                        pingLogInfo.PingNumReceived = Integer.parseInt(arr[1].substring(0,
                                arr[1].indexOf(" ")));
                        pingLogInfo.PingLoss = DoubleUtils.roundDouble((pingLogInfo.PingNumSent - pingLogInfo.PingNumReceived) * 100.0 / pingLogInfo.PingNumSent, 1);
                    } else if (line.contains("min/avg")) {
                        // A line such as "rtt min/avg/max/mdev = 10.12/12.46/15.79/2.00 ms" is cut
                        // after "= " and split on "/". After rounding to one place this gives min
                        // 10.1, avg 12.5 and max 15.8; the fourth part is ignored.
                        currentReceivedPing = line.substring(line.
                                indexOf("min/avg"));
                        String arr[] = currentReceivedPing.substring(currentReceivedPing.lastIndexOf("=") + 2).split("/");
                        pingLogInfo.PingMin = DoubleUtils.parseRounded(arr[0], 1);
                        pingLogInfo.PingAvg = DoubleUtils.parseRounded(arr[1], 1);
                        pingLogInfo.PingMax = DoubleUtils.parseRounded(arr[2], 1);
                        // Parsing this line is what starts the download phase, so output without a
                        // min/avg line leaves the test stopped after the ping.
                        showPingResult();
                        setProgressVisibility(View.GONE);
                        startDownloadTest();
                    }
                }
                bufferedReader.close();
                inputStreamReader.close();
            } catch (Exception ex) {
                // A failed start of ping or a parse error hides the progress bar and shows an
                // error message naming the host.
                Log.e("runPing", ex.toString());
                setProgressVisibility(View.GONE);
                showMessage("Có lỗi khi ping đến máy chủ: " + ipAddress);
            }
        });
    }

    void setProgressVisibility(int visibility) {
        // Posts to the main looper so callers on any thread can change the progress bar.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }

    void startLocationAndNetworkListeners() {
        // Each task is created and run only when its field is null, so onViewCreated and onResume
        // both calling this starts each listener once.
        if (locationTask == null) {
            locationTask = new FusedLocationTask(getActivity());
            locationTask.setListener(new LocationEventListener() {
                @Override
                public void onLocationFailed() {
                    // A failure shows the GPS message only if neither a fix nor an earlier failure
                    // has been seen.
                    if (!locationReceived) {
                        locationReceived = true;
                        showMessage("Vui lòng kiểm tra tín hiệu GPS.");
                    }
                }

                @Override
                public void onLocationEvent(LocationEvent locationEvent) {
                    if (locationEvent == null) {
                        return;
                    }
                    if (locationEvent.location != null) {
                        // Keeps the fix, shows it as latitude,longitude, and asks resolveAdminArea
                        // for the area, which it looks up until one lookup succeeds.
                        lastLocation = locationEvent.location;
                        locationReceived = true;
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userLocationText.setText(lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                            }
                        });
                        resolveAdminArea();
                    }
                }
            });
            locationTask.run();
        }
        if (networkTask == null) {
            networkTask = new NetworkTask(getActivity(), false);
            networkTask.setListener(new NetworkEventListener() {
                @Override
                public void onNetworkEvent(NetworkEvent networkEvent) {
                    // Wi-Fi shows WF. Other transports show the current cell's type, and nothing
                    // changes until a cell event exists.
                    if (networkEvent.transportType.equals(AppConfig.NetworkType.wifi)) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkTypeText.setText("WF");
                            }
                        });
                    } else if (currentCellInfo != null) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkTypeText.setText(currentCellInfo.cellType);
                            }
                        });
                    }
                    // Stored after the text is posted. finishTest and the cell listener read this
                    // value.
                    currentNetworkType = networkEvent.transportType;
                }
            });
            networkTask.run();
        }
        if (cellSignalTask == null) {
            // The cell task gets the user id and token from the session before it runs.
            cellSignalTask = new CellSignalTask(getActivity().getApplication());
            cellSignalTask.setUserId(sessionManager.getUserId());
            cellSignalTask.setUserToken(sessionManager.getUserToken());
            cellSignalTask.setListener(new ResultListener() {
                @Override
                public void onResult(CellEvent cellEvent) {
                    if (cellEvent != null) {
                        currentCellInfo = cellEvent;
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The type text follows the same rule as in the network listener,
                                // so whichever event arrives last sets it.
                                if (currentNetworkType.equals(AppConfig.NetworkType.wifi)) {
                                    networkTypeText.setText("WF");
                                } else if (currentCellInfo != null) {
                                    networkTypeText.setText(currentCellInfo.cellType);
                                }
                                networkMobileText.setText(currentCellInfo.operatorName);
                                // The cell name is the cell key when cell data is present, else
                                // the raw cell id. The level's text colour comes from
                                // NetworkUtils.getRssiColor.
                                if (cellEvent.hasCell()) {
                                    cellNameText.setText(cellEvent.cellData.CellKey);
                                } else {
                                    cellNameText.setText(cellEvent.cellId);
                                }
                                cellLevelText.setText(String.valueOf(cellEvent.level));
                                cellLevelText.setTextColor(NetworkUtils.getRssiColor(cellEvent.level.intValue()));
                            }
                        });
                    }
                }
            });
            cellSignalTask.run();
        }
    }
}
