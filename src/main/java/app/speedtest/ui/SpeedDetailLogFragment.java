/*
 * Shows one stored speed test in detail, with its figures as text and a download/upload line
 * chart. newInstance puts the LogDetail into the arguments, onCreate reads it back, and
 * onViewCreated looks up the views, builds an empty two-series chart and then binds the record.
 * That order matters, because binding starts the chart request whose reply adds points to those
 * series. Chart rows come from ApiRequests.getHistoryDetails with the record's id; each row adds a
 * download point to series 0 and an upload point to series 1. The request is held in a
 * CompositeDisposable that onDestroy disposes.
 */
package app.speedtest.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import app.util.DoubleUtils;
import app.util.MapIconFactory;
import app.util.MathUtils;
import app.util.NetworkUtils;
import app.network.ApiRequests;
import app.network.SubscriptionHandler;

import com.github.mikephil.charting.charts.LineChart;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.ChartInfo;
import com.telnelix.mobiqos.data.model.ChartResponse;
import com.telnelix.mobiqos.data.model.LogDetail;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class SpeedDetailLogFragment extends BaseFragment {
    /**
     * Every view field stays null until onViewCreated looks it up, so bindLogDetail and the chart
     * methods can only run after that.
     */
    private TextView networkTypeText = null;
    private TextView downloadText = null;
    private TextView uploadText = null;
    private TextView pingText = null;
    private TextView networkAddressText = null;
    private TextView ipServerText = null;
    private TextView dateText = null;
    private TextView timeText = null;
    private TextView serverNameText = null;
    private TextView mobileNetworkText = null;
    private TextView locationText = null;
    private TextView addressText = null;
    private TextView cellNameText = null;
    private TextView levelText = null;
    private TextView operatorText = null;
    private TextView ipAddressText = null;
    private LineChart chart = null;

    /**
     * Once onDestroy has disposed it, a CompositeDisposable disposes anything added later straight
     * away, so a request started after that never delivers.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private LogDetail logDetail = null;

    /**
     * Appends one value to the series at flowIndex, which is 0 for download and 1 for upload as
     * built in setupData. The x value is that series' current entry count, so points are spaced
     * one apart in arrival order: the third download point gets x = 2. If the chart has no data
     * yet, nothing is added.
     */
    private void addChartPoint(double speed, int flowIndex) {
        LineData data = chart.getData();
        if (data != null) {
            // flowIndex must name an existing series, since the returned set is used without a
            // null check.
            ILineDataSet set = data.getDataSetByIndex(flowIndex);
            Entry entry = new Entry(set.getEntryCount(), (float) speed);
            data.addEntry(entry, flowIndex);

            // The data recomputes its ranges first, then the chart updates its axes, so a new
            // point outside the old range is still drawn in view.
            data.notifyDataChanged();
            chart.notifyDataSetChanged();

            // limit the number of visible entries
            chart.setVisibleXRangeMaximum(1000);

            // Scrolls the viewport towards the right end, where the newest points are.
            chart.moveViewToX(data.getEntryCount());
        }
    }

    /**
     * Series start with no entries (null list) and take the shared style; setupData sets each
     * color afterwards, overriding the one styleDataSet gives.
     */
    private LineDataSet createDataSet(String label) {
        LineDataSet set =  new LineDataSet(null, label);
        styleDataSet(set);
        return set;
    }

    /**
     * The record travels as a Parcelable under "KEY_LOG_DETAIL", so it is still there when the
     * system re-creates the fragment from its arguments.
     */
    public static SpeedDetailLogFragment newInstance(LogDetail logDetail) {
        SpeedDetailLogFragment fragment = new SpeedDetailLogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_LOG_DETAIL", logDetail);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void loadChart(String testId) {
        // Paired with hideHostLoading in onFinished, which ends the loading state once the request
        // is done.
        showHostLoading(null);

        // The handler's disposable is kept so onDestroy can stop the request; its result is
        // handled in onChartLoaded.
        disposables.add(new SubscriptionHandler<ChartResponse>(this.requireContext(), new SubscriptionHandler.ResultCallback<ChartResponse>() {
            @Override
            public void onSuccess(ChartResponse result) {
                 onChartLoaded(result);
            }

            @Override
            public void onFinished() {
                hideHostLoading();
            }
        }).subscribeIfConnected(ApiRequests.getHistoryDetails(testId)));
    }

    /**
     * setupData must run before any point is added, because addChartPoint does nothing while the
     * chart has no LineData.
     */
    private void setupChart() {
        this.setupChartDefaults();
        this.setupAxes();
        this.setupData();
        this.setupLegend();
    }

    /**
     * With no record in the arguments nothing is bound, and no chart request is made.
     */
    private void bindLogDetail() {
        if (logDetail != null) {
            downloadText.setText("" + DoubleUtils.roundDouble(logDetail.getDownload() / 1000.0, 1));

            uploadText.setText("" + DoubleUtils.roundDouble(logDetail.getUpload() / 1000.0, 1));

            serverNameText.setText("");

            ipServerText.setText("");
            ipServerText.setVisibility(View.GONE);

            // Shows the cell key unless it equals the empty string, then falls back to the cell
            // id.
            cellNameText.setText(!logDetail.getCellKey().equals("") ? logDetail.getCellKey() : logDetail.getCellId());

            levelText.setText(logDetail.getLevel());
            // Parsed only for the color; a non-numeric level throws NumberFormatException.
            levelText.setTextColor(NetworkUtils.getRssiColor(Double.parseDouble(logDetail.getLevel())));

            mobileNetworkText.setText("");
            networkAddressText.setText("");
            // Latitude and longitude are joined by a comma with no space, e.g. 21.02,105.84.
            locationText.setText(logDetail.getLatitude() + ","+ logDetail.getLongitude());
            timeText.setText(logDetail.getCreatedTimeOnly());
            dateText.setText(logDetail.getCreatedDateOnly());
            pingText.setText(String.valueOf(logDetail.getPingAvg()));
            networkTypeText.setText(logDetail.getCellType());
            operatorText.setText("Example Telecom");

            ipAddressText.setText(logDetail.getIpAddress());

            // findCityName hands the city to the callback on the UI thread, which may come after
            // the screen has closed, so only the text view is touched. A place with no admin area
            // gives a null city, shown as no text.
            MapIconFactory.findCityName(this.getContext(),
                    logDetail.getLatitude(),
                    logDetail.getLongitude(),
                    city -> addressText.setText((CharSequence) city));
            // Started last, after all text is set and after setupChart has built the series the
            // reply fills.
            loadChart(logDetail.getId());
        }
    }

    private void setupLegend() {
        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextColor(Color.parseColor("#0050A6"));
    }

    /**
     * X labels are off because x values are only the arrival counts from addChartPoint, not times.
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

        // Only the left axis is shown; styleDataSet ties both series to the left axis.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setEnabled(false);
    }

    private void setupChartDefaults() {
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setPinchZoom(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);

        chart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The order of adding sets the indices used by onChartLoaded: download is series 0 and upload
     * is series 1.
     */
    private void setupData() {
        LineDataSet downloadSet = createDataSet("Down");
        downloadSet.setColor(ContextCompat.getColor(this.requireContext(), R.color.download_color));
        LineDataSet uploadSet = createDataSet("Up");
        uploadSet.setColor(ContextCompat.getColor(this.requireContext(), R.color.upload_color));

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(downloadSet);
        dataSets.add(uploadSet);

        LineData data = new LineData(dataSets);

        chart.setData(data);
    }

    /**
     * Circles and value labels are switched off, so the circle color, circle radius and value text
     * settings show nothing while those stay off. Lines are drawn as smoothed cubic Bezier curves.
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

    /**
     * Each reply row carries download and upload as strings, parsed to float. Only values above
     * zero are plotted, after dividing by 1000 and passing to MathUtils.roundTo(…, 1): "15230" is
     * passed in as 15.23. Because zero values are skipped, the two series can end up with
     * different lengths. A string that is not a number throws NumberFormatException.
     */
    private void onChartLoaded(ChartResponse result) {
        List<ChartInfo> charts = result.getData();
        Logger.debug("SpeedDetailLogFragment", charts.toString());

        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the reply arrives.
        this.requireActivity().runOnUiThread(() -> {
            for (int i = 0; i < charts.size(); i++) {
                float down = Float.parseFloat(charts.get(i).getDownload());
                if (down > 0) {
                    this.addChartPoint(MathUtils.roundTo(down / 1000.0, 1), 0);
                }

                float up = Float.parseFloat(charts.get(i).getUpload());
                if (up > 0) {
                    this.addChartPoint(MathUtils.roundTo(up / 1000.0, 1), 1);
                }
            }

            // Asks for one redraw after all rows are added.
            chart.invalidate();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.logDetail = getArguments().getParcelable("KEY_LOG_DETAIL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_detail_log, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a chart request still in flight so its reply does not reach this fragment after it
        // is gone.
        disposables.dispose();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ico_close).setOnClickListener(v -> this.popBackStackAsync());
        ((TextView)view.findViewById(R.id.tv_title_type_1)).setText("Log chi ti\u1ebft");
        this.chart = view.findViewById(R.id.line_chart_speed);
        this.downloadText = view.findViewById(R.id.tv_download_value);
        this.uploadText = view.findViewById(R.id.tv_upload_value);
        this.dateText = view.findViewById(R.id.tv_date);
        this.serverNameText = view.findViewById(R.id.tv_name_server);
        this.ipServerText = view.findViewById(R.id.tv_ip_server);
        this.cellNameText = view.findViewById(R.id.tv_name_cell);
        this.levelText = view.findViewById(R.id.tv_level_cell);
        this.mobileNetworkText = view.findViewById(R.id.tv_network_mobile);
        this.networkAddressText = view.findViewById(R.id.tv_network_address);
        this.locationText = view.findViewById(R.id.tv_location_user);
        this.timeText = view.findViewById(R.id.tv_time);
        this.pingText = view.findViewById(R.id.tv_ping_value);
        this.networkTypeText= view.findViewById(R.id.tv_type_network);
        this.operatorText = view.findViewById(R.id.tv_network_mobile);
        this.addressText = view.findViewById(R.id.tv_network_address);
        this.ipAddressText = view.findViewById(R.id.tv_name_server);

        // The chart is set up before binding, since bindLogDetail starts the load that fills it.
        this.setupChart();
        this.bindLogDetail();
    }
}
