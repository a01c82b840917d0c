/*
 * Shows the details of one ping record handed over in the fragment arguments, together with a
 * three-series line chart of minimum, average and maximum latency. The presenter is created in
 * onAttach, the record is read in onCreate, and onViewCreated finds the views, puts placeholder
 * text in them, builds the empty chart and fills in the record's fields. It then asks the
 * presenter for chart data by the record's user id. The presenter answers through onChartLoaded,
 * which appends one point per row to each series, or through onError, which clears the host's
 * loading indicator; onDestroy cancels the presenter.
 */
package app.ping.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import app.util.MapIconFactory;
import app.util.NetworkUtils;

import com.github.mikephil.charting.charts.LineChart;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.local.a.CellRepository;
import com.telnelix.mobiqos.data.local.a.PingRepository;
import com.telnelix.mobiqos.data.local.b.PingRecord;
import com.telnelix.mobiqos.data.model.ChartInfo;
import com.telnelix.mobiqos.data.model.ChartResponse;
import com.telnelix.mobiqos.data.model.PingLogFileInfo;
import com.telnelix.mobiqos.data.model.LogListResponse;

import java.util.ArrayList;
import java.util.List;

public class PingDetailFragment extends BaseFragment implements PingLogPresenter.PingLogsView {
    private FrameLayout closeButton;
    private TextView dateView, timeView, networkAddressView, cellNameView,
            typeNetworkView, networkMobileView, levelCellView;

    private LineChart chart;
    ProgressBar progressBar;
    /**
     * Starts as the empty record made by the constructor and is replaced in onCreate when
     * arguments exist, so bindPingInfo reads the passed record whenever newInstance was used.
     */
    private PingRecord pingInfo;
    /**
     * Set in onAttach, which runs before onCreate and onDestroy, so the cancel call in onDestroy
     * finds it set.
     */
    private PingLogPresenter presenter = null;

    public static PingDetailFragment newInstance(PingRecord pingInfo, boolean isRunning) {
        PingDetailFragment fragment = new PingDetailFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads. Only the record is put in the arguments.
        args.putParcelable("KEY_PING_INFO", pingInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Configures the chart legend UI.
     */
    private void setupLegend() {
        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextColor(Color.parseColor("#0050A6"));
    }

    /**
     * Configures X/Y axes for the chart.
     */
    private void setupAxes() {
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setDrawLabels(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextColor(Color.BLACK);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setEnabled(false);
    }

    /**
     * Basic chart appearance and behavior settings.
     */
    private void configureChart() {
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setPinchZoom(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Creates chart datasets for Min / Avg / Max series.
     */
    private void buildChartData() {
        // The series are added as Min, Avg and Max, which fixes the dataset indices 0, 1 and 2
        // that addChartEntry and onChartLoaded rely on.
        LineDataSet minSet = createDataSet("Min");
        // This color replaces the default line color that styleDataSet applied inside
        // createDataSet.
        minSet.setColor(ContextCompat.getColor(requireContext(), R.color.download_color));

        LineDataSet avgSet = createDataSet("Avg");
        avgSet.setColor(Color.BLACK);

        LineDataSet maxSet = createDataSet("Max");
        maxSet.setColor(ContextCompat.getColor(requireContext(), R.color.upload_color));

        List dataSets = new ArrayList<>();
        dataSets.add(minSet);
        dataSets.add(avgSet);
        dataSets.add(maxSet);

        chart.setData(new LineData(dataSets));
    }

    /**
     * Creates a styled dataset with default chart rendering properties.
     */
    private LineDataSet createDataSet(String label) {
        // The dataset starts with no entries; points are appended later, one at a time, by
        // addChartEntry.
        LineDataSet dataSet = new LineDataSet(null, label);
        styleDataSet(dataSet);
        return dataSet;
    }

    /**
     * Applies common style attributes to a dataset.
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
        // The curves are smoothed between points and drawn with neither point markers nor value
        // labels.
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
    }

    /**
     * Adds a new data point to the chart.
     * @param value  Latency value (ms)
     * @param dataSetIndex 0=Min, 1=Avg, 2=Max
     */
    private void addChartEntry(double value, int dataSetIndex) {
        LineData data = chart.getData();

        // The data stays null until setupChart has run buildChartData, and any entry that arrives
        // before that is dropped without error.
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(dataSetIndex);
            // The x value is that series' own entry count, so each series is numbered 0, 1, 2 and
            // so on by itself. For example, the third Avg point gets x = 2.
            data.addEntry(new Entry(set.getEntryCount(), (float) value), dataSetIndex);

            // Both the data and the chart must be told about the new entry before the visible
            // range and scroll position are recalculated.
            data.notifyDataChanged();
            chart.notifyDataSetChanged();
            // At most 1000 x units are shown at once; beyond that the user pans or zooms to see
            // older points.
            chart.setVisibleXRangeMaximum(1000);
            // The count covers the entries of all three series (3n after n rows), which is at or
            // past the newest x value, so the view scrolls to the latest points.
            chart.moveViewToX(data.getEntryCount());
        }
    }

    /**
     * Initializes the ping chart.
     */
    private void setupChart() {
        // buildChartData must run before any addChartEntry call, because without data attached the
        // entries are ignored.
        configureChart();
        setupAxes();
        buildChartData();
        setupLegend();
    }

    private void bindPingInfo(View views) {
        // Assumes a date-time string shaped like yyyy-MM-dd HH:mm...: characters 0 to 9 give the
        // date and 11 to 15 the time. A string shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        dateView.setText(pingInfo.getDateTime().substring(0, 10));
        timeView.setText(pingInfo.getDateTime().substring(11, 16));
        ((TextView) views.findViewById(R.id.tv_packets_value)).setText(pingInfo.getRsrp());
        ((TextView) views.findViewById(R.id.tv_loss_value)).setText(pingInfo.getPingMax());
        ((TextView) views.findViewById(R.id.tv_received_value)).setText(pingInfo.getPingMin());
        ((TextView) views.findViewById(R.id.tv_min_value)).setText(pingInfo.getLac());
        ((TextView) views.findViewById(R.id.tv_avg_value)).setText(pingInfo.getNodeId());
        ((TextView) views.findViewById(R.id.tv_max_value)).setText(pingInfo.getCi());

        ((TextView) views.findViewById(R.id.tv_name_server)).setText(pingInfo.getCellId());
        ((TextView) views.findViewById(R.id.tv_type_network)).setText(pingInfo.getLatitude());
        ((TextView) views.findViewById(R.id.tv_location_user)).setText(pingInfo.getPingLoss() + "," + pingInfo.getPingAvg());
        ((TextView) views.findViewById(R.id.tv_ip_server)).setVisibility(View.GONE);
        cellNameView.setText(pingInfo.getOperator());
        TextView levelView = views.findViewById(R.id.tv_level_cell);
        levelView.setText(pingInfo.getNetworkType());
        // The network-type string is parsed as a number to pick the text color, so a non-numeric
        // value throws NumberFormatException.
        levelView.setTextColor(NetworkUtils.getRssiColor(Double.parseDouble(pingInfo.getNetworkType())));

        // The address field keeps its "Loading..." placeholder until this lookup answers.
        // findCityName hands the answer over on the UI thread, which may come after the screen has
        // closed, so only the text view is touched. A null (no admin area) shows as no text.
        MapIconFactory.findCityName(getContext(), Double.parseDouble(pingInfo.getPingLoss()), Double.parseDouble(pingInfo.getPingAvg()), addres -> {
            networkAddressView.setText((CharSequence) addres);
        });
    }

    /**
     * Leaves pingInfo as an empty record so that the field is non-null even when no arguments are
     * supplied.
     */
    public PingDetailFragment() {
        // Required public no-argument constructor
        new ArrayList<>();
        new CellRepository();
        pingInfo = new PingRecord();
        new PingRepository();
        new PingLogFileInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The presenter gets this fragment as its view and reports back through onChartLoaded,
        // onLogsLoaded or onError.
        presenter = new PingLogPresenter(context, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pingInfo = getArguments().getParcelable("KEY_PING_INFO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ping_log_details, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cancel();
    }

    /**
     * Only loadChart is ever requested from this screen, so log lists are not shown here.
     */
    @Override
    public void onLogsLoaded(LogListResponse logData) {

    }

    @Override
    public void onChartLoaded(ChartResponse chartData) {
        List<ChartInfo> dataList = chartData.getData();

        // Each row adds one point to each of the three series. Its values are strings parsed with
        // Float.parseFloat, and a non-numeric value throws NumberFormatException.
        for (int i = 0; i < dataList.size(); i += 1) {
            addChartEntry(Float.parseFloat(dataList.get(i).getPingMin()), 0);
            addChartEntry(Float.parseFloat(dataList.get(i).getPingAvg()), 1);
            addChartEntry(Float.parseFloat(dataList.get(i).getPingMax()), 2);
        }

    }

    @Override
    public void onError() {
        // Clears the host loading indicator that onViewCreated showed before requesting the chart.
        hideHostLoading();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(R.id.ico_close);
        closeButton.setOnClickListener(v -> {
            popBackStackAsync();
        });
        ((TextView) view.findViewById(R.id.tv_title_type_1)).setText("Log chi tiết");

        chart = view.findViewById(R.id.chart);

        dateView = view.findViewById(R.id.tv_ping_date);
        timeView = view.findViewById(R.id.tv_ping_time);

        networkMobileView = view.findViewById(R.id.tv_network_mobile);
        typeNetworkView = view.findViewById(R.id.tv_type_network);
        networkAddressView = view.findViewById(R.id.tv_network_address);
        cellNameView = view.findViewById(R.id.tv_name_cell);
        levelCellView = view.findViewById(R.id.tv_level_cell);
        // These placeholders stay until bindPingInfo overwrites them; the address keeps its
        // placeholder until the city lookup answers.
        typeNetworkView.setText("Loading...");
        networkMobileView.setText("Mobifone");
        cellNameView.setText("Loading...");
        networkAddressView.setText("Loading...");
        levelCellView.setText("Loading...");
        progressBar = view.findViewById(R.id.pingrun_ProgressBar);

        // The change is posted to the main thread, so the bar is hidden shortly after this call
        // rather than right away.
        setProgressVisibility(View.GONE);
        // The chart is set up before the presenter is asked for data, so that incoming entries
        // have datasets to join.
        setupChart();
        // Must come after the view lookups above, because bindPingInfo writes into those fields.
        bindPingInfo(view);
        // Stays visible until onError hides it.
        showHostLoading(null);
        presenter.loadChart(pingInfo.getUserId());
    }

    /**
     * Posting to the main looper lets this be called from any thread; the visibility change runs
     * later, on the UI thread.
     */
    void setProgressVisibility(int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }
}
