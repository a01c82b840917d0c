/*
 * Runs repeated ping rounds against a host taken from a PingRecord, shows live results and then
 * saves and uploads a log of the run. startPing resets state and, after a short delay, runPingLoop
 * starts one ping process per round on the network executor. Each output line passes through the
 * parse methods, which update shared counters and post view changes and chart points to the main
 * thread. countdownTick ends the run after the configured number of rounds by calling
 * saveAndUploadLog, which clears isRunning and, on mobile networks with collected records, builds
 * a LogFileInfo, posts it and falls back to local storage. Location, network type and cell signal
 * arrive through listeners set up in initSensors and feed both the labels and the log.
 */
package app.ping.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.BaseFragment;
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
import app.util.DateUtils;
import app.util.DoubleUtils;
import app.util.FileUtil;
import app.util.MathUtils;
import app.util.NetworkUtils;
import app.util.RestClient;
import app.util.StringUtils;
import app.util.ViewUtils;
import app.device.names.DeviceNames;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.local.a.CellRepository;
import com.telnelix.mobiqos.data.local.a.PingRepository;
import com.telnelix.mobiqos.data.local.b.PingRecord;
import com.telnelix.mobiqos.data.model.CellServeInfo;
import com.telnelix.mobiqos.data.model.LogFileInfo;
import com.telnelix.mobiqos.data.model.PingLogFileInfo;
import com.telnelix.mobiqos.data.model.PingLogInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The PingRecord serves as both run settings and stored result. getUpload is the packet count for
 * each ping process, getDownload is the number of rounds and getSiteKey is the host, while
 * bindResultViews reads saved values from its other getters.
 */
public class PingRunFragment extends BaseFragment {
    private PingRepository pingRepository = new PingRepository();
    /**
     * Replaced in onCreate by the record from the arguments. Its upload and download values are
     * parsed as integers by startPing, resetState and the parsers, so a non-numeric value throws.
     */
    private PingRecord pingInfo = new PingRecord();
    private CellRepository cellRepository = new CellRepository();
    private PingLogFileInfo logFileInfo = new PingLogFileInfo();
    /**
     * In onViewCreated, true shows the stored result as final and false starts a run at once;
     * newInstance sets it to false.
     */
    private boolean argsLoaded = false;
    private TextView networkText = null;
    private TextView networkTypeText = null;
    private TextView locationText;
    private TextView addressText;
    private TextView cellNameText;
    private TextView cellLevelText;
    /**
     * Latest fix from the location listener. getCellServeInfo and reverseGeocode both read it, so
     * per-round records and the address need a fix first.
     */
    private Location location = null;
    /**
     * Set once the geocoder returns an address; after that, reverseGeocode returns immediately for
     * every later fix.
     */
    private boolean addressResolved = false;
    /**
     * Makes the GPS warning appear at most once. A successful fix also sets it, so failures after
     * a fix show nothing.
     */
    private boolean gpsWarned = false;
    /**
     * Last transport reported by the network listener, empty until the first event. Only when it
     * equals the mobile type does runPingLoop collect per-round records and saveAndUploadLog
     * upload them.
     */
    private String transportType = "";
    private String adminArea = "";
    /**
     * Latest cell reading from the cell signal listener, combined with the location in
     * getCellServeInfo.
     */
    CellEvent cellInfo;

    private View pingIconGroup;
    private View serverPingIcon;
    private View cellPingIcon;
    private View pingBackground;

    /**
     * Filled by the device name lookup in onViewCreated and copied into the uploaded log; they
     * stay empty if the lookup has not answered by the time the log is built.
     */
    String manufacturer = "";
    String phoneModel = "";
    String androidVersion = "";

    /**
     * Round-trip times as text, in output order, for each reply parsed in this run or loaded from
     * the stored record; clearResults empties it.
     */
    private ArrayList<String> pingTimes = new ArrayList<String>();
    /**
     * Controls the loop on the network thread: set by startPing and cleared by saveAndUploadLog
     * and onDestroy. The loop checks it only between rounds.
     */
    private boolean isRunning;
    private LineChart pingChart;
    /**
     * Rounds still to run. countdownTick lowers it after each round, and reaching zero ends the
     * run.
     */
    private int pingsLeft = 0;

    private FrameLayout closeIcon;

    private TextView dateText = null;
    private TextView timeText = null;
    private TextView packageCountText = null;
    private TextView pingCountText = null;
    private TextView packetsText = null;
    private TextView receivedText = null;
    private TextView lossText = null;
    private TextView minText = null;
    private TextView avgText = null;
    private TextView maxText = null;

    private RelativeLayout runningLayout;
    private RelativeLayout againLayout;

    /**
     * Totals across all rounds of a run, reset by resetState. Loss is recomputed from the packet
     * totals after each summary line, while min and max keep the extremes seen across rounds.
     */
    private int packetsSent;
    private int packetsReceived;
    private double lossPercent;
    private double minPing;
    private double maxPing;
    private double avgPing;
    private double totalPing;
    /**
     * Per-round records, collected only on mobile networks. saveAndUploadLog uploads only when
     * this list is non-empty.
     */
    ArrayList<CellServeInfo> cellInfoList;

    ProgressBar progressBar;

    public PingRunFragment() {
    }
    /**
     * Stores the record under the same key that onCreate reads, so a recreated fragment gets it
     * back from its arguments.
     */
    public static PingRunFragment newInstance(PingRecord pingInfo) {
        PingRunFragment fragment = new PingRunFragment();
        Bundle args = new Bundle();
        args.putParcelable("KEY_PING_INFO", pingInfo);
        fragment.setArguments(args);
        fragment.argsLoaded = false;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getParcelable returns null when the key is absent, which leaves pingInfo null;
        // startPing checks for that.
        if (getArguments() != null) {
            pingInfo = getArguments().getParcelable("KEY_PING_INFO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ping_run, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the ping loop at its next isRunning check. A round already in progress still reads
        // its output to the end first.
        this.isRunning = false;
    }

    /**
     * Posts to the main looper, so saveAndUploadLog can call it from the network executor.
     */
    void setProgressVisible(final int value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(value);
            }
        });
    }

    /**
     * Finds the views, starts the location, network and cell listeners and the device name lookup,
     * and sets up the chart. It then shows the stored record and either keeps it on screen or
     * starts a new run. The chart must be set up before bindResultViews runs, because
     * addChartPoint drops points while the chart has no data.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.closeIcon = view.findViewById(R.id.ico_close);
        this.closeIcon.setOnClickListener(v -> {
            popBackStackAsync();
        });

        ((TextView)view.findViewById(R.id.tv_title_type_1)).setText("PING");
        this.pingChart = view.findViewById(R.id.chart);
        this.pingIconGroup =  view.findViewById(R.id.g_ico_ping_ping);
        this.serverPingIcon = view.findViewById(R.id.ico_server_ping_cell);
        this.cellPingIcon = view.findViewById(R.id.ico_cell_ping_server);
        this.pingBackground = view.findViewById(R.id.ping_cd_background);

        this.dateText = view.findViewById(R.id.tv_ping_date);
        this.timeText = view.findViewById(R.id.tv_ping_time);
        this.packageCountText = view.findViewById(R.id.tv_num_package);
        this.pingCountText = view.findViewById(R.id.tv_number_pings_value);

        this.packetsText = view.findViewById(R.id.tv_packets_value);
        this.receivedText = view.findViewById(R.id.tv_received_value);
        this.lossText = view.findViewById(R.id.tv_loss_value);
        this.minText = view.findViewById(R.id.tv_min_value);
        this.avgText = view.findViewById(R.id.tv_avg_value);
        this.maxText = view.findViewById(R.id.tv_max_value);

        this.runningLayout = view.findViewById(R.id.g_ping_cd);
        this.againLayout = view.findViewById(R.id.g_ping_again);

        this.networkText = view.findViewById(R.id.tv_network_mobile);
        this.networkTypeText = view.findViewById(R.id.tv_type_network);
        this.addressText = view.findViewById(R.id.tv_network_address);
        this.cellNameText = view.findViewById(R.id.tv_name_cell);
        this.cellLevelText = view.findViewById(R.id.tv_level_cell);
        this.locationText = view.findViewById(R.id.tv_location_user);

        // Placeholders until the listeners from initSensors deliver network and cell data.
        networkTypeText.setText("Loading...");
        networkText.setText("Loading...");
        cellNameText.setText("Loading...");
        addressText.setText("Loading...");
        cellLevelText.setText("Loading...");

        progressBar = view.findViewById(R.id.pingrun_ProgressBar);
        initSensors();
        cellInfoList = new ArrayList<CellServeInfo>();
        // The progress bar starts hidden and is shown only while saveAndUploadLog builds and posts
        // the log.
        setProgressVisible(View.GONE);

        DeviceNames.warmUp(getActivity().getApplicationContext());

        DeviceNames
                .newResolver(getActivity().getApplicationContext())
                .resolve(new DeviceNames.LookupCallback() {
                    // Falls back to Build.MANUFACTURER when the lookup gives no manufacturer name,
                    // then capitalizes it. The model is the market name as returned.
                    @Override
                    public void onResult(DeviceNames.DeviceInfo result, Exception e) {
                        manufacturer = result.manufacturer;
                        if (manufacturer == null || manufacturer.equals("")) {
                            manufacturer = Build.MANUFACTURER;
                        }
                        manufacturer = StringUtils.capitalize(manufacturer);

                        phoneModel = result.marketName;
                        androidVersion = Build.VERSION.RELEASE;
                    }
                });

        // The restart button runs a fresh run with the same record; startPing clears all counters
        // and the chart first.
        view.findViewById(R.id.btn_ping_small).setOnClickListener(v -> {
            startPing();
        });

        this.initChart();

        // Shows the stored values. When a run starts right after, resetState and startPing
        // overwrite them.
        this.bindResultViews(view);
        if (this.argsLoaded) {
            this.runningLayout.setVisibility(View.GONE);
            this.againLayout.setVisibility(View.VISIBLE);
        }
        else {
            startPing();
        }

    }

    private void setupLegend() {
        Legend legend = this.pingChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextColor(Color.parseColor("#0050A6"));
    }

    /**
     * X labels are hidden because x values are only entry indexes. Only the left Y axis draws
     * labels, and the right axis is disabled.
     */
    private void setupAxes() {
        XAxis xAxis = this.pingChart.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setDrawLabels(false);

        YAxis yAxis = this.pingChart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawLabels(true);
        yAxis.setTextColor(Color.BLACK);

        YAxis sideYAxis = this.pingChart.getAxisRight();
        sideYAxis.setDrawGridLines(false);
        sideYAxis.setDrawLabels(false);
        sideYAxis.setEnabled(false);
    }

    /**
     * Hides the description and allows touch, pinch and scale zoom on a transparent background.
     */
    private void setupChart() {
        Description desc = this.pingChart.getDescription();
        desc.setEnabled(false);

        this.pingChart.setTouchEnabled(true);
        this.pingChart.setPinchZoom(true);
        this.pingChart.setScaleEnabled(true);
        this.pingChart.setDrawGridBackground(false);
        this.pingChart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Installs an empty LineData. addChartPoint only adds points while the chart has data, so this
     * must run before any point is plotted and again after every pingChart.clear.
     */
    private void setupChartData() {
        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);

        this.pingChart.setData(data);
    }


    /**
     * Begins a run: it resets counters, views and chart, stamps the start time, shows the counts
     * and the running layout, then starts the animations and the loop after 500 ms. For example,
     * upload "5" and download "3" give three ping processes of five packets each.
     */
    private void startPing(){
        resetState();
        if (pingInfo != null) {
            // Start time in milliseconds, used here only for the date and time labels.
            logFileInfo.CreatedDate = new Date().getTime();

            dateText.setText(DateUtils.formatMillis(logFileInfo.CreatedDate, "dd/MM/yyyy"));
            timeText.setText(DateUtils.formatMillis(logFileInfo.CreatedDate,"HH:mm"));
            packageCountText.setText(String.valueOf(pingInfo.getUpload()));
            pingCountText.setText(String.valueOf(pingInfo.getDownload()));
            pingsLeft = Integer.parseInt(pingInfo.getDownload());
            runningLayout.setVisibility(View.VISIBLE);
            againLayout.setVisibility(View.GONE);
            // Set here, before the delay, so that onDestroy during the delay still stops the loop.
            this.isRunning = true;
            // Handler() binds to the calling thread's looper. That is the main thread here, since
            // startPing is called from onViewCreated and from the click listener.
            new Handler().postDelayed(()->{
                ViewUtils.startRotateAnimation(pingBackground);
                showLoading();
                runPingLoop();
            }, 500);
        }
    }

    /**
     * Undoes showLoading: it deselects both icons, hides their group and stops its blink
     * animation.
     */
    private void resetIcons() {
        serverPingIcon.setSelected(false);
        cellPingIcon.setSelected(false);
        pingIconGroup.setVisibility(View.GONE);
        pingIconGroup.clearAnimation();
    }

    /**
     * Takes the value after "time=" up to the next space and plots it. For "64 bytes from host:
     * icmp_seq=1 ttl=57 time=23.4 ms" the tail is "time=23.4 ms", and substring(5, ...) gives
     * "23.4".
     */
    private void parseTimeLine(String line) {
        if (line.contains("time=")){
            String timeLine = line.substring(line.indexOf("time="));
            String timeValue = timeLine.substring(5, timeLine.indexOf(" "));
            System.out.println("PingRunFragment.run timeValue " + timeValue);
            // The value must be followed by a space; otherwise indexOf gives -1, substring throws,
            // and runPingLoop's catch ends the run.
            float time = Float.parseFloat(timeValue);
            // The chart is a view, so like the other parsers' view updates the point is added on
            // the main thread.
            AppMobiQoS.executor.getMainExecutor().execute(() -> this.addChartPoint(time));
            // Kept as the original text rather than the parsed float, and only the chart receives
            // the float.
            this.pingTimes.add(timeValue);
        }
    }

    // Reads the "min/avg/max/mdev = ..." summary line and updates the running statistics
    private void parseStatsLine(String line) {
        // For "rtt min/avg/max/mdev = 10.12/20.45/30.78/1.20 ms", the text after the last "=" and
        // one space is split on "/" into 10.12, 20.45, 30.78 and "1.20 ms". Only the first three
        // are used, rounded to 10.1, 20.5 and 30.8.
        if (line.contains("min/avg")){
            String statistics = line.substring(line.indexOf("min/avg"));
            String values = statistics.substring(statistics.lastIndexOf("=") + 2);
            String[] valuesArr = values.split("/");

            double min = MathUtils.roundTo(Double.parseDouble(valuesArr[0]), 1);
            // A min of 0 means no round has reported yet, so the first round's value is always
            // taken.
            if (this.minPing == 0 || min < this.minPing) {
                this.minPing = min;
            }
            this.totalPing += MathUtils.roundTo(Double.parseDouble(valuesArr[1]), 1);
            // Divides the sum of round averages by the number of rounds planned, not the rounds
            // done. With three rounds, averages of 20.0 and 30.0 show 16.7 after two rounds, and a
            // third average of 25.0 gives 25.0.
            this.avgPing = MathUtils.roundTo(this.totalPing / Integer.parseInt(pingInfo.getDownload()), 1);
            double max = MathUtils.roundTo(Double.parseDouble(valuesArr[2]), 1);
            // maxPing starts at 0, so any positive round maximum replaces it on the first round.
            if (max > this.maxPing) {
                this.maxPing = max;
            }
            // The parsers run on the network executor, so view updates are posted to the main
            // thread.
            AppMobiQoS.executor.getMainExecutor().execute(()->{
                minText.setText(String.valueOf(this.minPing));
                avgText.setText(String.valueOf(this.avgPing));
                maxText.setText(String.valueOf(this.maxPing));
            });
        }
    }

    /**
     * Shows the packets still to come in the current round as the per-round count minus the
     * sequence number; with upload 5, "icmp_seq=3 ttl=57 ..." shows 2. substring(9, ...) skips the
     * nine characters of "icmp_seq=".
     */
    private void parseSeqLine(String line) {
        if (line.contains("icmp_seq=")) {
            String seq = line.substring(line.indexOf("icmp_seq="));
            int seqNum = Integer.parseInt(seq.substring(9, seq.indexOf(" ")));
            AppMobiQoS.executor.getMainExecutor().execute(()-> {
                packageCountText.setText(String.valueOf(Integer.parseInt(pingInfo.getUpload()) - seqNum));
            });
        }
    }
    /**
     * Called on the network thread after each round. With pingsLeft at 3 the label shows 2, 1,
     * then empty text at 0. At 0 it calls saveAndUploadLog, which clears isRunning so the loop
     * exits after this round.
     */
    private void countdownTick() {
        this.pingsLeft--;
        AppMobiQoS.executor.getMainExecutor().execute(()->{
            this.pingCountText.setText(this.pingsLeft > 0 ? String.valueOf(this.pingsLeft): "");
        });

        if (this.pingsLeft  == 0) {
            this.saveAndUploadLog();
        }
    }

    /**
     * For "5 packets transmitted, 4 received, 20% packet loss, time 4005ms", the number before the
     * first space of each of the first two comma parts gives 5 and 4. Both are added to the run
     * totals, and loss becomes (5-4)*100/5 = 20.0. If both totals are zero, the double division
     * gives NaN instead of throwing.
     */
    private void parseSummaryLine(String line) {
        if (line.contains("packets transmitted")) {
            String[] valuesArr = line.split(",");

            valuesArr[0] = valuesArr[0].trim();
            valuesArr[1] = valuesArr[1].trim();
            this.packetsSent += Integer.parseInt(valuesArr[0].substring(0, valuesArr[0].indexOf(" ")));
            this.packetsReceived += Integer.parseInt(valuesArr[1].substring(0, valuesArr[1].indexOf(" ")));
            this.lossPercent = MathUtils.roundTo(((this.packetsSent - this.packetsReceived) * 100.0) / this.packetsSent, 1);
            AppMobiQoS.executor.getMainExecutor().execute(()->{
                packetsText.setText(String.valueOf(this.packetsSent));
                receivedText.setText(String.valueOf(this.packetsReceived));
                lossText.setText(String.valueOf(this.lossPercent));
            });
        }
    }

    private void resetState() {
        // Drops per-round records from an earlier run, so an upload holds only this run's rounds.
        this.cellInfoList = new ArrayList<CellServeInfo>();

        // Ping count
        this.pingsLeft = Integer.parseInt(this.pingInfo.getDownload());
        this.packetsSent = 0;
        this.packetsReceived = 0;
        this.lossPercent = 0;
        this.minPing = 0;
        this.maxPing = 0;
        this.avgPing = 0;
        this.totalPing = 0;

        this.packageCountText.setText("");
        this.packetsText.setText("");
        this.receivedText.setText("");
        this.lossText.setText("");
        this.minText.setText("");
        this.avgText.setText("");
        this.maxText.setText("");
        // Also empties the time list and the chart and installs fresh empty chart data.
        clearResults();
    }

    /**
     * pingChart.clear removes the chart's data, so initChart runs last to install a new empty
     * LineData; without it, addChartPoint would plot nothing. fitScreen undoes any zoom left from
     * the previous run.
     */
    private void clearResults() {
        this.pingTimes.clear();
        this.pingChart.clear();
        this.pingChart.fitScreen();
        this.pingChart.invalidate();
        this.initChart();
    }

    /**
     * Adds one point to the first data set, creating the set on the first call. The x value is the
     * set's current entry count, so points land at 0, 1, 2 in arrival order. The chart is then
     * refreshed, its visible range capped at 1000 entries and the view moved to the last x so new
     * points stay in sight. Must run on the main thread.
     */
    private void addChartPoint(float value) {
        LineData data = this.pingChart.getData();
        if (data != null) {
            ILineDataSet dataSet = data.getDataSetByIndex(0);
            if (dataSet == null) {
                dataSet =  this.createChartDataSet();
                data.addDataSet(dataSet);
            }

            data.addEntry(new Entry(dataSet.getEntryCount(), value), 0);
            data.notifyDataChanged();
            this.pingChart.notifyDataSetChanged();
            this.pingChart.setVisibleXRangeMaximum(1000);
            this.pingChart.moveViewToX(data.getEntryCount());
        }
    }

    /**
     * A smoothed line with no circles or value labels, plotted against the left axis under the
     * legend label "Time (ms)".
     */
    private LineDataSet createChartDataSet() {
        LineDataSet lineDataSet = new LineDataSet(null, "Time (ms)");

        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(ColorTemplate.COLORFUL_COLORS[0]);

        lineDataSet.setCircleColor(Color.BLACK);
        lineDataSet.setLineWidth(2f);

        lineDataSet.setCircleRadius(4f);
        lineDataSet.setValueTextColor(Color.BLACK);

        lineDataSet.setValueTextSize(10f);
        lineDataSet.setDrawValues(false);

        lineDataSet.setDrawCircles(false);

        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);


        return lineDataSet;
    }

    /**
     * Selects both ping icons and makes their group blink while rounds run; resetIcons reverses
     * this.
     */
    private void showLoading() {
        this.serverPingIcon.setSelected(true);
        this.cellPingIcon.setSelected(true);
        this.pingIconGroup.setVisibility(View.VISIBLE);
        ViewUtils.startBlinkAnimation(this.pingIconGroup);
    }

    /**
     * Runs rounds on the network executor until isRunning is false. Each round starts `ping -c
     * <upload> <siteKey>`, reads its output line by line and passes each trimmed line to all four
     * parsers, each of which acts only on lines containing its marker. When the output ends, it
     * waits 2 seconds and calls countdownTick. Any exception ends the loop and is only logged, so
     * saveAndUploadLog is not reached in that case.
     */
    @SuppressLint("SetTextI18n")
    private void runPingLoop() {

        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
                // Round number, used in the per-round record name; the first round is "PING_1".
                int count = 0;
                try {
                    while (isRunning) {
                        count++;
                        PingLogInfo info = new PingLogInfo();

                        Process process;
                        InputStreamReader streamReader;
                        BufferedReader reader;
                        StringBuffer sb = new StringBuffer();
                        String pingCount = String.valueOf(pingInfo.getUpload()).trim();
                        String pingHost = String.valueOf(pingInfo.getSiteKey()).trim();
                        // Rejects an empty host and any host or count starting with "-", so ping
                        // cannot read them as options. The throw ends the loop through the catch
                        // below.
                        if (pingHost.isEmpty() || pingHost.startsWith("-") || pingCount.startsWith("-")) {
                            throw new IllegalArgumentException("Invalid ping target: " + pingHost);
                        }
                        // An argument array runs ping directly, with each value passed as one
                        // argument and no shell splitting it.
                        process = Runtime.getRuntime().exec(new String[]{"ping", "-c", pingCount, pingHost});

                        streamReader = new InputStreamReader(process.getInputStream());
                        reader = new BufferedReader(streamReader);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n\r");

                            line = line.trim();
                            // Each parser checks its own marker, so every line goes through all
                            // four and only the matching ones act.
                            parseSeqLine(line);
                            parseSummaryLine(line);
                            parseStatsLine(line);
                            parseTimeLine(line);

                            // On mobile networks a per-round record is also built. Its sent,
                            // received and loss values come from this round's summary line alone,
                            // unlike the run totals. On the statistics line, which ping prints
                            // after the summary, the record gets the round's min, avg and max plus
                            // the current cell and location, and is stored.
                            if (transportType.equals(AppConfig.NetworkType.mobile)) {
                                if (line.contains("bytes from")) {
                                    String timeLine = line.substring(line.indexOf("time="));
                                    String timeValue = timeLine.substring(5, timeLine.indexOf(" "));

                                } else if (line.contains("packets transmitted")) {
                                    String[] valuesArr = line.split(",");

                                    valuesArr[0] = valuesArr[0].trim();
                                    valuesArr[1] = valuesArr[1].trim();
                                    info.PingNumSent = Integer.parseInt(valuesArr[0].substring(0, valuesArr[0].indexOf(" ")));
                                    info.PingNumReceived = Integer.parseInt(valuesArr[1].substring(0, valuesArr[1].indexOf(" ")));
                                    info.PingLoss = DoubleUtils.roundDouble(((info.PingNumSent - info.PingNumReceived) * 100.0) / info.PingNumSent, 1);
                                } else if (line.contains("min/avg")) {
                                    String statistics = line.substring(line.indexOf("min/avg"));
                                    String values = statistics.substring(statistics.lastIndexOf("=") + 2);
                                    String[] valuesArr = values.split("/");

                                    info.PingMin = DoubleUtils.parseRounded(valuesArr[0], 1);
                                    info.PingAvg = DoubleUtils.parseRounded(valuesArr[1], 1);
                                    info.PingMax = DoubleUtils.parseRounded(valuesArr[2], 1);

                                    CellServeInfo serveInfo = getCellServeInfo();
                                    // No record is kept for a round while either the cell reading
                                    // or the location fix is missing.
                                    if (serveInfo != null) {
                                        serveInfo.DateTime = new Date();
                                        serveInfo.TransportType = this.transportType;
                                        serveInfo.LogType = AppConfig.TestType.ping;
                                        serveInfo.IpAddress = pingInfo.getSiteKey();

                                        serveInfo.LogName = "PING_" + count;

                                        serveInfo.PingAvg = info.PingAvg;
                                        serveInfo.PingMin = info.PingMin;
                                        serveInfo.PingMax = info.PingMax;
                                        serveInfo.PingLoss = info.PingLoss;
                                        serveInfo.PingNumReceived = info.PingNumReceived;
                                        serveInfo.PingNumSent = info.PingNumSent;;

                                        this.cellInfoList.add(serveInfo);
                                    }
                                }
                            }
                        }
                        reader.close();
                        streamReader.close();

                        // Leaves a 2-second gap between rounds. A stop from onDestroy during the
                        // sleep takes effect at the next loop check, after countdownTick.
                        Thread.sleep(2000);
                        countdownTick();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("PingRunFragment", e.toString());
                }

        });
    }

    /**
     * Ends the run. If at least one per-round record exists and the transport is mobile, it builds
     * and posts a log on the network executor; otherwise it only switches back to the result
     * layout. The Gson instance writes dates as "dd/MM/yyyy HH:mm:ss" in the posted JSON.
     */
    private void saveAndUploadLog() {
        this.isRunning = false;
        if (this.cellInfoList.size() > 0 && this.transportType.equals(AppConfig.NetworkType.mobile)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm:ss");
            Gson gson = gsonBuilder.create();

            // Post request on background;
            AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The countdown label is cleared on the main thread because this runs on
                        // the network executor.
                        AppMobiQoS.executor.getMainExecutor().execute(()-> {
                            pingCountText.setText("");
                        });

                        setProgressVisible(View.VISIBLE);

                        // App preference, default false; the CSV file is written only when it is
                        // on.
                        boolean saveLocal = AppMobiQoS.getInstance().getPrefs().getBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", false);
                        // save ping data
                        LogFileInfo logInfo = new LogFileInfo();
                        logInfo.UserName = sessionManager.getUserName();
                        logInfo.Type = "PING";
                        // The file name is the type, an underscore and the current time as
                        // yyyyMMdd_HHmmss with a .csv suffix, placed under a LogFiles subfolder
                        // named for the current yyyyMM.
                        logInfo.FileName = logInfo.Type + "_" + StringUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".csv";

                        logInfo.Manufacturer = manufacturer;
                        logInfo.PhoneModel = phoneModel;
                        logInfo.AndroidVersion = androidVersion;

                        logInfo.ListLogDetails = cellInfoList;

                        // Location and cell fields come from the state at save time, not from the
                        // start of the run. If the cell reading or the location is missing,
                        // getCellServeInfo returns null, the reads below throw, and the catch
                        // restores the layouts and shows an error.
                        CellServeInfo cellServeInfo = getCellServeInfo();
                        logInfo.Longitude = cellServeInfo.Longitude;
                        logInfo.Latitude = cellServeInfo.Latitude;
                        logInfo.Accuracy = cellServeInfo.Accuracy;
                        logInfo.CellId = cellServeInfo.CellId;
                        logInfo.CellKey = cellServeInfo.CellKey;
                        logInfo.CellType = cellServeInfo.CellType;
                        logInfo.SiteKey = cellServeInfo.SiteKey;
                        logInfo.Level = cellServeInfo.Level;
                        logInfo.Quality = cellServeInfo.Quality;

                        logInfo.IpAddress = pingInfo.getSiteKey();
                        // Run totals from the parsers; ListLogDetails carries the per-round
                        // values.
                        logInfo.PingMin = minPing;
                        logInfo.PingMax = maxPing;;
                        logInfo.PingAvg = avgPing;
                        logInfo.PingLoss = lossPercent;
                        logInfo.PingNumSent = packetsSent;
                        logInfo.PingNumReceived = packetsReceived;

                        // Starts true, so that when local saving is off a failed upload still goes
                        // to the database branch.
                        boolean localSaved = true;
                        String dirPath = FileUtil.getOrCreateSubDir(getActivity().getApplication(), "LogFiles/" + StringUtils.formatDate(new Date(), "yyyyMM"));
                        logInfo.FullPath = dirPath + "/" + logInfo.FileName;

                        if (saveLocal) {
                            String json = logInfo.ToCSV();
                            localSaved = FileUtil.writeFile(logInfo.FullPath, json);
                        }
                        RestClient client = new RestClient();
                        // A result code of 0 counts as success; any other code leads to the
                        // fallback below.
                        if (client.postForResult("/api/log-file/add", sessionManager.getUserToken(), gson.toJson(logInfo)).code == 0) {
                            showToast("Đã gửi dữ liệu về máy chủ thành công", Toast.LENGTH_LONG);
                        } else {
                            // After a failed upload, the log is inserted through CellDataDao and
                            // the message reflects whether the insert worked; a failed file write
                            // shows a storage message instead.
                            if (localSaved) {
                                boolean inserted = CellDataDao.insertLogFile(getActivity().getApplication(), logInfo);
                                if (inserted) {
                                    showMessage("Có lỗi khi gửi dữ liệu về máy chủ, chương trình sẽ tự động gửi lại sau.");
                                } else {
                                    showMessage("Có lỗi khi gửi dữ liệu về máy chủ.");
                                }
                            } else {
                                showMessage("Có lỗi khi lưu file log trên điện thoại, vui lòng kiểm tra lại dung lượng trống và quyền truy cập của ứng dụng.");
                            }
                        }

                        // Success and failure end the same way: the progress bar is hidden, the
                        // result layout shown and the icons reset.
                        setProgressVisible(View.GONE);
                        AppMobiQoS.executor.getMainExecutor().execute(()-> {
                            runningLayout.setVisibility(View.GONE);
                            againLayout.setVisibility(View.VISIBLE);

                            resetIcons();
                        });
                    } catch (Exception e) {
                        // Any exception while building, saving or posting leads to the same layout
                        // reset plus an error message.
                        Log.e("PingRunFragment", e.toString());

                        setProgressVisible(View.GONE);
                        AppMobiQoS.executor.getMainExecutor().execute(()-> {
                            runningLayout.setVisibility(View.GONE);
                            againLayout.setVisibility(View.VISIBLE);
                            resetIcons();
                        });
                        showMessage("Có lỗi khi gửi dữ liệu .");
                    }
                }
            });
        } else {
            AppMobiQoS.executor.getMainExecutor().execute(()-> {
                runningLayout.setVisibility(View.GONE);
                againLayout.setVisibility(View.VISIBLE);
                resetIcons();
            });
        }
    }

    /**
     * Looks up the region name for the current fix once. The geocoder runs on the network
     * executor; on the first non-empty result, the admin area is shown and addressResolved stops
     * later lookups. An IOException is only printed, so the next fix tries again. Nothing happens
     * without a fix or while the fragment has no activity.
     */
    private void reverseGeocode() {
        if (this.addressResolved) {
            return;
        }
        if (this.location != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The lookup blocks on the network, so it runs on the network executor and only
                // the text is set on the UI thread.
                AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the device locale, so the region name comes back in that language
                        // where the geocoder supports it.
                        Geocoder gc = new Geocoder(activity, Locale.getDefault());
                        try {
                            List<Address> addrs = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addrs != null && addrs.size() > 0) {
                                adminArea = addrs.get(0).getAdminArea();
                                AppMobiQoS.executor.getMainExecutor().execute(() -> addressText.setText(adminArea));
                                addressResolved = true;
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns a cell record with position only when both a cell reading and a fix exist, and null
     * otherwise. Coordinates are rounded to 7 decimal places and accuracy to 1.
     */
    private CellServeInfo getCellServeInfo() {
        if (cellInfo != null && location != null) {
            CellServeInfo serveInfo = cellInfo.toCellServeInfo();
            serveInfo.Longitude = DoubleUtils.roundDouble(this.location.getLongitude(),7);
            serveInfo.Latitude = DoubleUtils.roundDouble(this.location.getLatitude(),7);
            serveInfo.Accuracy = DoubleUtils.roundDouble(this.location.getAccuracy(), 1);
            return serveInfo;
        }

        return null;
    }

    /**
     * Applies style, axes, empty data and legend, in that order. Called at view creation and after
     * each chart clear.
     */
    private void initChart() {
        // Chart Style //
        this.setupChart();
        this.setupAxes();
        this.setupChartData();
        this.setupLegend();
    }

    /**
     * Fills the result views straight from the record's getters, each view taking the getter
     * called beside it. getDateTime must hold epoch milliseconds as text, or parseLong throws. If
     * getCellKey holds a JSON array of strings, those are read as times, appended to pingTimes and
     * plotted.
     */
    private void bindResultViews(View view) {
        long createdDate = Long.parseLong(pingInfo.getDateTime());

        ((TextView)view.findViewById(R.id.tv_ping_date)).setText(DateUtils.formatMillis(createdDate, "dd/MM/yyyy"));
        ((TextView)view.findViewById(R.id.tv_ping_time)).setText(DateUtils.formatMillis(createdDate,"HH:mm"));
        ((TextView)view.findViewById(R.id.tv_number_pings_value)).setText(pingInfo.getDownload());
        ((TextView)view.findViewById(R.id.tv_packets_value)).setText(pingInfo.getRsrp());
        ((TextView)view.findViewById(R.id.tv_loss_value)).setText(pingInfo.getPingMax());
        ((TextView)view.findViewById(R.id.tv_received_value)).setText(pingInfo.getPingMin());
        ((TextView)view.findViewById(R.id.tv_min_value)).setText(pingInfo.getLac());
        ((TextView)view.findViewById(R.id.tv_avg_value)).setText(pingInfo.getNodeId());
        ((TextView)view.findViewById(R.id.tv_max_value)).setText(pingInfo.getCi());

        ((TextView)view.findViewById(R.id.tv_name_server)).setText(pingInfo.getCellId());
        ((TextView)view.findViewById(R.id.tv_ip_server)).setText(pingInfo.getSiteKey());

        ((TextView)view.findViewById(R.id.tv_network_mobile)).setText(pingInfo.getLatitude());
        ((TextView)view.findViewById(R.id.tv_network_address)).setText(pingInfo.getLongitude());
        ((TextView)view.findViewById(R.id.tv_location_user)).setText(pingInfo.getAccuracy());

        String json = pingInfo.getCellKey();
        if (json != null && json.length() > 0) {
            Gson gson = new Gson();
            // The TypeToken keeps the element type, so Gson returns an ArrayList of String rather
            // than raw objects.
            ArrayList<String> timeStrs = gson.fromJson(pingInfo.getCellKey(), new TypeToken<ArrayList<String>>() {}.getType());
            this.pingTimes.addAll(timeStrs);
            // Plots every entry in pingTimes, including any already there before this call.
            pingTimes.forEach(t -> {
                this.addChartPoint(Float.parseFloat(t));
            });
        }
    }

    /**
     * Each of the three tasks is created and started only when its field is null, so a repeated
     * call starts nothing new. Callbacks store shared state and post label changes through
     * requireActivity, which throws if the fragment is no longer attached when a callback arrives.
     */
    void initSensors() {
        if (this.locationTask == null) {
            this.locationTask = new FusedLocationTask(getActivity());
            this.locationTask.setListener(new LocationEventListener() {
                // Shows the GPS message on the first failure only, and never once a fix has
                // arrived.
                @Override
                public void onLocationFailed() {
                    if (!gpsWarned) {
                        gpsWarned = true;
                        showMessage("Vui lòng kiểm tra tín hiệu GPS.");
                    }
                }

                @Override
                public void onLocationEvent(LocationEvent event) {
                    // Only events carrying a location count. Each new fix replaces the stored one,
                    // updates the coordinates label and triggers reverseGeocode.
                    if (event != null && event.location != null) {
                        location = event.location;

                        gpsWarned = true;
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                locationText.setText(location.getLatitude() + "," + location.getLongitude());
                            }
                        });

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
                    // Shows "WF" for Wi-Fi; otherwise it shows the cell type once a cell reading
                    // exists. transportType is stored after the label update is queued, and it
                    // decides whether rounds collect records and whether the log is uploaded.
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
                    transportType = event.transportType;
                }
            });
            this.networkTask.run();
        }

        if (this.cellSignalTask == null) {
            this.cellSignalTask = new CellSignalTask(getActivity().getApplication());
            // The signal task receives the session's user id and token before it starts.
            this.cellSignalTask.setUserId(this.sessionManager.getUserId());
            this.cellSignalTask.setUserToken(this.sessionManager.getUserToken());
            this.cellSignalTask.setListener(new ResultListener() {
                @Override
                public void onResult(CellEvent result) {
                    // Null results are ignored. The labels show the network type, the operator
                    // name, the cell key when hasCell is true or the cell id otherwise, and the
                    // level coloured by NetworkUtils.getRssiColor.
                    if (result != null) {
                        cellInfo = result;
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (transportType.equals(AppConfig.NetworkType.wifi)) {
                                    networkTypeText.setText("WF");
                                } else if (cellInfo != null) {
                                    networkTypeText.setText(cellInfo.cellType);

                                }

                                networkText.setText(cellInfo.operatorName);
                                if (result.hasCell()) {
                                    cellNameText.setText(result.cellData.CellKey);

                                } else {
                                    cellNameText.setText(result.cellId);
                                }
                                cellLevelText.setText(String.valueOf(result.level));
                                cellLevelText.setTextColor(NetworkUtils.getRssiColor(result.level));
                            }
                        });
                    }
                }
            });
            this.cellSignalTask.run();
        }
    }
}
