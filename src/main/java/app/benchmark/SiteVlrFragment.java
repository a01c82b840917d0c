/*
 * Shows a site's VLR, traffic and data history over a chosen date range as three line charts and
 * an HTML table in a WebView. onCreateView binds the views once and sets the range to the last
 * fifteen days. It wires date pickers that write the shared fromDate and toDate strings, and calls
 * loadVlrData at start and on each search. loadVlrData posts a JSON request with the session's
 * user id and token; on success it replaces vlrDataList, which the three chart builders and the
 * table builder then read. Each view update is posted to the main looper, and the loading flag
 * makes further load calls return early while a request is outstanding.
 */
package app.benchmark;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.util.DialogUtil;
import app.util.HtmlReportBuilder;
import app.util.RestClient;
import app.util.StringUtils;
import app.util.UserSessionManager;

import htmltable.CssStyle;
import htmltable.TableColumn;
import htmltable.Align;
import htmltable.DataType;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.SiteVlrDataInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are shared between the view setup, the date pickers, the request callback and
 * the posted UI runnables, so they are plain instance state rather than locals.
 */
public class SiteVlrFragment extends Fragment {

    /**
     * Prefix for every Log.e call in this class; several calls append a suffix such as "
     * onFailure" or " loadData".
     */
    final String tag = SiteVlrFragment.class.getSimpleName();
    /**
     * Site identifier read from the "siteKey" argument; while it is empty, neither the first load
     * nor the search button sends a request.
     */
    String siteKey = "";
    /**
     * A new dialog is created on every tap of the matching field, so these hold only the most
     * recent one.
     */
    DatePickerDialog fromDatePicker;
    DatePickerDialog toDatePicker;
    /**
     * Read-only date fields: soft input is disabled and tapping opens the matching picker.
     */
    EditText fromDateInput;
    EditText toDateInput;
    WebView webView;
    Button searchButton;
    ProgressBar progressBar;
    /**
     * Rows from the latest successful response, replaced as a whole by loadVlrData and then read
     * by the three chart builders and the table builder.
     */
    ArrayList<SiteVlrDataInfo> vlrDataList;

    /**
     * Each chart plots one total from vlrDataList with its own x indices, so the same row can sit
     * at different x positions in different charts.
     */
    LineChart vlrChart;
    LineChart trafficChart;
    LineChart dataChart;

    /**
     * Kept across onCreateView calls so the fragment reuses one inflated layout instead of
     * inflating a new one.
     */
    View rootView;
    /**
     * Set once the first full setup ends; later onCreateView calls return the cached view without
     * rebinding listeners or reloading.
     */
    boolean viewCreated = false;
    /**
     * True from the moment the posted request runnable starts until the response, failure or
     * exception path clears it; loadVlrData returns early while it is set.
     */
    boolean loading = false;
    UserSessionManager userSession;
    /**
     * Strings sent as FromDate and ToDate; the pickers read them back by splitting on "/" as day,
     * month, year, so StringUtils.formatDate output has to keep that shape for the pickers to open
     * on the stored date.
     */
    String fromDate = "";
    String toDate = "";

    /**
     * Stores the key in the arguments bundle, which onCreate reads back; the bundle is kept by the
     * framework when the fragment is re-created.
     */
    public static SiteVlrFragment newInstance(String siteKey) {
        SiteVlrFragment fragment = new SiteVlrFragment();
        Bundle args = new Bundle();
        args.putString("siteKey", siteKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            siteKey = getArguments().getString("siteKey");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The layout is inflated once; a later call returns that same view, detached from its old
        // parent, with its views and listeners still bound.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_site_vlr_data, container, false);
        else if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        final View layoutView = rootView;
        // On a repeated call the listeners, dates and data from the first setup stay as they are
        // and no new request is sent.
        if(viewCreated) {
            return layoutView;
        }

        fromDateInput = layoutView.findViewById(R.id.sitevlr_txtFromDate);
        toDateInput = layoutView.findViewById(R.id.sitevlr_txtToDate);
        webView = layoutView.findViewById(R.id.sitevlr_webBrowser);
        searchButton = layoutView.findViewById(R.id.sitevlr_cmdSearch);
        progressBar = layoutView.findViewById(R.id.sitevlr_ProgressBar);

        vlrChart = layoutView.findViewById(R.id.sitevlr_chartVLR);
        trafficChart = layoutView.findViewById(R.id.sitevlr_chartTraffic);
        dataChart = layoutView.findViewById(R.id.sitevlr_chartData);

        // Hidden before any request starts; the change is posted, so it takes effect after this
        // method returns.
        setProgressVisibility(View.GONE);
        // The session supplies the user id and token put into every request.
        userSession = new UserSessionManager(getContext());

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added before formatting.
        toDate = StringUtils.formatDate(now.get(Calendar.DATE), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        toDateInput.setText(toDate);

        // Stepping the same Calendar back 15 days gives the default start; add() rolls over month
        // and year, so the 5th of a month goes back to a day in the previous month.
        now.add(Calendar.DATE, -15);
        fromDate = StringUtils.formatDate(now.get(Calendar.DATE), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        fromDateInput.setText(fromDate);

        fromDateInput.setInputType(InputType.TYPE_NULL); // disable soft input
        fromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today unless the stored fromDate parses.
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DATE); // 1 .. 31
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // fromDate is split on "/" as day, month, year, and the month is made zero-based
                // for the dialog. On a malformed value the error is logged; fields parsed before
                // the failure keep their new values and the rest keep today's.
                try {
                    if (!fromDate.equals("")) {
                        String[] strArr = fromDate.split("/");
                        day = Integer.parseInt(strArr[0]);
                        month = Integer.parseInt(strArr[1]) - 1;
                        year = Integer.parseInt(strArr[2]);
                    }
                } catch (Exception ex) {
                    Log.e(tag, ex.toString());
                }

                // date picker dialog
                fromDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The dialog reports a zero-based month, hence the +1; only the string and
                        // the field change, and no request is sent until the search button is
                        // pressed.
                        fromDate = StringUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
                        fromDateInput.setText(fromDate);
                    }
                }, year, month, day);
                fromDatePicker.show();
            }
        });

        toDateInput.setInputType(InputType.TYPE_NULL); // disable soft input
        // Same flow as the start date, applied to toDate.
        toDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DATE); // 1 .. 31
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);

                // Same parsing and fallback as for fromDate.
                try {
                    if (!toDate.equals("")) {
                        String[] strArr = toDate.split("/");
                        day = Integer.parseInt(strArr[0]);
                        month = Integer.parseInt(strArr[1]) - 1;
                        year = Integer.parseInt(strArr[2]);
                    }
                } catch (Exception ex) {
                    Log.e(tag, ex.toString());
                }

                // date picker dialog
                toDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Zero-based month again made one-based; no reload until search.
                        toDate = StringUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
                        toDateInput.setText(toDate);
                    }
                }, year, month, day);
                toDatePicker.show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each search sends the current fromDate and toDate exactly as picked.
                if(!siteKey.equals("")) {
                    loadVlrData();
                }
            }
        });

        // load data
        vlrDataList = new ArrayList<>();
        // Initial load with the default fifteen-day range.
        if(!siteKey.equals("")) {
            loadVlrData();
        }

        // Set only after every view and listener is bound, so a later call can safely return the
        // cached layout.
        viewCreated = true;

        return layoutView;
    }

    /**
     * Keeps the first two "/"-separated parts of a row's DateTime for axis labels, so "dd/mm/yyyy
     * hh:mm" becomes "dd/mm". A value with fewer than two parts throws, which the calling chart's
     * catch logs, leaving that chart unchanged.
     */
    String formatDayMonth(String datetimeStr) {
        String[] strArr = datetimeStr.split("/");
        return strArr[0] + "/" + strArr[1];
    }

    /**
     * Sends the history request for siteKey over fromDate to toDate and, on success, refreshes the
     * charts and the table from the new rows; on any error it shows a notice dialog instead.
     */
    void loadVlrData() {
        if(loading) {
            return;
        }

        // The request is built inside a main-looper post, so the progress bar and the loading flag
        // change on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A new client per request; nothing is reused between searches.
                final RestClient restClient = new RestClient();
                setProgressVisibility(View.VISIBLE);
                loading = true;

                try {
                    // Body fields are the session user id, the site key and the two date strings
                    // in their displayed form.
                    JSONObject jsBody = new JSONObject();
                    jsBody.put("UserId", userSession.getUserId());
                    jsBody.put("SiteKey", siteKey);
                    jsBody.put("FromDate", fromDate);
                    jsBody.put("ToDate", toDate);
                    // The callback may run off the main thread, so every UI step it takes goes
                    // through one of the posting methods.
                    restClient.postAsync("/api/site/get-vlr-history", userSession.getUserToken(),
                            jsBody, new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // Progress and the flag are cleared before the body is read,
                                    // so a failure while parsing still leaves the fragment ready
                                    // for another search.
                                    setProgressVisibility(View.GONE);
                                    loading = false;

                                    ApiResponse apiResponse = RestClient.parseRestResult(response.body().string());
                                    // Code 0 is the success case; any other code shows the
                                    // server's message, or a fixed message when that message is
                                    // empty.
                                    if (apiResponse.code == 0) {
                                        JSONArray jsItems = apiResponse.asArray();
                                        Gson gson = new Gson();
                                        // Gson maps each JSON item to a SiteVlrDataInfo through
                                        // the TypeToken; the new list is in place before any
                                        // builder runs, and since each builder posts its own
                                        // runnable they run in the order written.
                                        vlrDataList = gson.fromJson(jsItems.toString(),
                                                new TypeToken<ArrayList<SiteVlrDataInfo>>() {
                                                }.getType());

                                        // show vlr data
                                        showVlrChart();

                                        // show traffic chart
                                        showTrafficChart();

                                        // show data chart
                                        showDataChart();

                                        // show report table
                                        showReportTable();
                                    } else {
                                        if (!apiResponse.message.equals("")) {
                                            showMessage(apiResponse.message);
                                        } else {
                                            showMessage("Có lỗi khi lấy thông tin vlr của trạm");
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Network-level failure: same cleanup as the other paths, then
                                    // the fixed error message.
                                    Log.e(tag + " onFailure", e.toString());
                                    setProgressVisibility(View.GONE);
                                    loading = false;
                                    showMessage("Có lỗi khi lấy thông tin vlr của trạm");
                                }
                            }
                    );
                } catch (Exception ex) {
                    // Catches failures while building the body or starting the call; same cleanup
                    // so the search button works again.
                    Log.e(tag + " loadData", ex.toString());
                    setProgressVisibility(View.GONE);
                    loading = false;
                    showMessage("Có lỗi khi lấy thông tin vlr của trạm");
                }
            }
        });
    }

    /**
     * Biểu đồ lưu lượng dữ liệu trong ngày
     */
    void showDataChart() {
        // Builds the chart from rows with a positive TotalData; other rows are dropped, leaving no
        // point and no gap. Example: TotalData 5, 0, 7 gives points (0,5) and (1,7), labelled with
        // the day and month of the first and third rows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // vlrdata entries
                    List<Entry> dataEntries = new ArrayList<>();
                    ArrayList<String> dataLabels = new ArrayList<>();
                    // The x value is the point's index among the kept rows, the index of its label.
                    for (int index = 0; index < vlrDataList.size(); index ++) {
                        SiteVlrDataInfo dataInfo = vlrDataList.get(index);
                        if(dataInfo.TotalData <= 0) continue;

                        // The value goes through its string form to a float, the type a chart
                        // Entry takes.
                        float totalData = Float.parseFloat(String.valueOf(dataInfo.TotalData));
                        dataEntries.add(new Entry(dataEntries.size(), totalData));
                        dataLabels.add(formatDayMonth(dataInfo.DateTime));
                    }

                    // The set's label is never visible because the legend is turned off below.
                    LineDataSet dataSet = new LineDataSet(dataEntries, "Total Data");
                    dataSet.setDrawValues(false);
                    LineData dataLine = new LineData(dataSet);
                    // requireContext throws when the fragment is detached; the catch logs it and
                    // setData is never reached, so the chart keeps its old data.
                    dataSet.setColor(ContextCompat.getColor(requireContext(), R.color.download_color));

                    // IndexAxisValueFormatter shows dataLabels[i] at x value i, which is why each
                    // x value is the point's index among the kept rows.
                    dataChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(dataLabels));
                    dataChart.getLegend().setEnabled(false);
                    // Only the left axis shows value labels.
                    dataChart.getAxisRight().setDrawLabels(false);
                    dataChart.getDescription().setEnabled(false);
                    dataChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM); // show datetime at bottom
                    dataChart.getXAxis().setDrawGridLines(false);

                    // setData then invalidate so the chart redraws with the new set.
                    dataChart.setData(dataLine);
                    dataChart.invalidate();
                } catch (Exception ex) {
                    Log.e(tag + " showChartData", ex.toString());
                }
            }
        });
    }

    /**
     * Same steps as the data chart for TotalTraffic; rows with non-positive traffic are dropped,
     * so its x indices can differ from the other charts for the same row.
     */
    void showTrafficChart() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // vlrdata entries
                    List<Entry> trafficEntries = new ArrayList<>();
                    ArrayList<String> trafficLabels = new ArrayList<>();
                    for (int index = 0; index < vlrDataList.size(); index ++) {
                        SiteVlrDataInfo dataInfo = vlrDataList.get(index);
                        // Zero or negative traffic leaves no point and no label.
                        if(dataInfo.TotalTraffic <= 0) continue;

                        float totalTraffic = Float.parseFloat(String.valueOf(dataInfo.TotalTraffic));
                        // x is the count of points kept so far, matching the index of the label
                        // added next.
                        trafficEntries.add(new Entry(trafficEntries.size(), totalTraffic));
                        trafficLabels.add(formatDayMonth(dataInfo.DateTime));
                    }

                    LineDataSet trafficSet = new LineDataSet(trafficEntries, "Total Traffic");
                    trafficSet.setDrawValues(false);
                    LineData trafficLine = new LineData(trafficSet);
                    trafficSet.setColor(ContextCompat.getColor(requireContext(), R.color.download_color));

                    // Labels are looked up by x index, as in the data chart.
                    trafficChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(trafficLabels));
                    trafficChart.getLegend().setEnabled(false);
                    trafficChart.getDescription().setEnabled(false);
                    trafficChart.getAxisRight().setDrawLabels(false);
                    trafficChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM); // show datetime at bottom
                    trafficChart.getXAxis().setDrawGridLines(false);

                    trafficChart.setData(trafficLine);
                    trafficChart.invalidate();
                } catch (Exception ex) {
                    Log.e(tag + " showChartTraffic", ex.toString());
                }
            }
        });
    }

    /**
     * Same steps again for TotalVlr; only rows with a positive VLR total are plotted.
     */
    void showVlrChart() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // vlrdata entries
                    List<Entry> vlrEntries = new ArrayList<>();
                    ArrayList<String> vlrLabels = new ArrayList<>();
                    for (int index = 0; index < vlrDataList.size(); index ++) {
                        SiteVlrDataInfo dataInfo = vlrDataList.get(index);
                        // Zero or negative VLR totals are skipped.
                        if(dataInfo.TotalVlr <= 0) continue;

                        float totalVlr = Float.parseFloat(String.valueOf(dataInfo.TotalVlr));
                        // x is the index among kept rows, which is also the label's index.
                        vlrEntries.add(new Entry(vlrEntries.size(), totalVlr));
                        vlrLabels.add(formatDayMonth(dataInfo.DateTime));
                    }

                    LineDataSet vlrSet = new LineDataSet(vlrEntries, "Total Vlr");
                    vlrSet.setDrawValues(false);
                    LineData vlrLine = new LineData(vlrSet);
                    vlrSet.setColor(ContextCompat.getColor(requireContext(), R.color.download_color));

                    vlrChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(vlrLabels));
                    vlrChart.getLegend().setEnabled(false);
                    vlrChart.getDescription().setEnabled(false);
                    vlrChart.getAxisRight().setDrawLabels(false);
                    vlrChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM); // show datetime at bottom
                    vlrChart.getXAxis().setDrawGridLines(false);

                    vlrChart.setData(vlrLine);
                    vlrChart.invalidate();
                } catch (Exception ex) {
                    Log.e(tag + " showChartVlr", ex.toString());
                }
            }
        });
    }

    /**
     * Shows a notice dialog from the main thread; if the fragment has no activity when the post
     * runs, the message is dropped.
     */
    void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) DialogUtil.showNoticeDialog(getActivity(), message);
            }
        });
    }

    /**
     * Builds an HTML table of every row, including those the charts drop, writes it to
     * "table.html" and loads that file into the WebView.
     */
    void showReportTable() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The empty message appears when there are no rows and the memory message when
                    // the table cannot be rendered.
                    HtmlReportBuilder htmlReport = new HtmlReportBuilder(getContext(), false);
                    htmlReport.setEmptyMessage("Chưa có dữ liệu");
                    htmlReport.setOutOfMemoryMessage("Không thể hiển thị vì thiếu bộ nhớ");
                    htmlReport.setFontSize(12);

                    // build columns
                    LinkedHashMap<String, TableColumn> fields = new LinkedHashMap<>();

                    // Dates are shown as text in the widest fixed column.
                    TableColumn.Builder dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Date");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setDataType(DataType.String);
                    dbFieldBuilder.setWidth(80);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("DateTime", dbFieldBuilder.build());

                    // Vlr2G
                    dbFieldBuilder = new TableColumn.Builder();
                    // The VLR count columns are typed Integer, while the traffic and data columns
                    // further down are Decimal; all share one format string and font size 12.
                    dbFieldBuilder.setTitle("Vlr2G");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Integer);
                    dbFieldBuilder.setFontSize(12);
                    dbFieldBuilder.setWidth(50);
                    fields.put("Vlr2g", dbFieldBuilder.build());

                    // Vlr3G
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Vlr3G");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Integer);
                    dbFieldBuilder.setWidth(50);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("Vlr3g", dbFieldBuilder.build());


                    // Vlr4G
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Vlr4G");
                    dbFieldBuilder.setAlign(Align.LeftJustify);
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Integer);
                    dbFieldBuilder.setWidth(50);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("Vlr4g", dbFieldBuilder.build());


                    // TotalVlr
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("TotalVlr");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Integer);
                    dbFieldBuilder.setWidth(50);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("TotalVlr", dbFieldBuilder.build());

                    // Traffic2g
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Traf2G");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setFontSize(12);
                    dbFieldBuilder.setWidth(50);
                    fields.put("Traffic2g", dbFieldBuilder.build());

                    // Traffic3g
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Traf3G");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setWidth(50);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("Traffic3g", dbFieldBuilder.build());

                    // TotalTraffic
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("TotalTraf");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setWidth(50);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("TotalTraffic", dbFieldBuilder.build());

                    // Data2G
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Data2G");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setFontSize(12);
                    dbFieldBuilder.setWidth(60);
                    fields.put("Data2g", dbFieldBuilder.build());

                    // Data3G
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Data3G");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setWidth(70);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("Data3g", dbFieldBuilder.build());

                    // Data4g
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("Data4G");
                    dbFieldBuilder.setAlign(Align.LeftJustify);
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setWidth(70);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("Data4g", dbFieldBuilder.build());

                    // Data_Total
                    dbFieldBuilder = new TableColumn.Builder();
                    dbFieldBuilder.setTitle("TotalData");
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setAlign(Align.Center);
                    dbFieldBuilder.setFormat("#,##0.00");
                    dbFieldBuilder.setDataType(DataType.Decimal);
                    dbFieldBuilder.setWidth(75);
                    dbFieldBuilder.setFontSize(12);
                    fields.put("TotalData", dbFieldBuilder.build());


                    // Columns, data and the row style listener are all set before buildHtmlFile,
                    // which writes the file from them.
                    htmlReport.setColumns(fields);
                    htmlReport.setData(vlrDataList);
                    htmlReport.setRowStyleListener(new htmltable.RowStyleListener() {
                        @Override
                        public void onRowStyle(int rowIndex, CssStyle cell) {
                            // alternate row background
                            String bkColor = (rowIndex % 2 == 0) ? "#F2F7FF" : "white";
                            cell.setBackgroundColor(bkColor);
                            cell.setFontSize(12);
                        }

                        // No text or per-cell styling is added; only the row background and font
                        // size are set.
                        @Override
                        public void onRowTextStyle(int rowIndex, CssStyle cell) {
                        }

                        @Override
                        public void onCellStyles(int rowIndex, LinkedHashMap<String, CssStyle> cells) {
                        }
                    });
                    // The returned path is turned into a file URL below.
                    String path = htmlReport.buildHtmlFile("table.html");

                    // Pinch zoom is enabled without on-screen buttons, and scroll bars let a table
                    // wider or taller than the view be scrolled.
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setVerticalScrollBarEnabled(true);
                    webView.setHorizontalScrollBarEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setNestedScrollingEnabled(true);
                    Log.e(tag, "path = " + path);
                    // Each successful load rewrites the same file name and reloads it, replacing
                    // the previous table.
                    webView.loadUrl("file:///" + path);
                } catch (Exception ex) {
                    Log.e(tag, ex.toString());
                }
            }
        });
    }

    /**
     * Posts the change to the main looper so callers on any thread can use it; changes take effect
     * in the order they were posted.
     */
    void setProgressVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The bar is bound on the first onCreateView; a call before that would find it
                // null.
                progressBar.setVisibility(visibility);
            }
        });
    }
}
