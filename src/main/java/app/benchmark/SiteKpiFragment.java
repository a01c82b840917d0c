/*
 * Shows a site's KPI history for a date range as an HTML table in a WebView, using one of three
 * table layouts chosen by the technology type in the spinner. onCreateView binds the inputs once
 * and defaults the range to the last fifteen days. It also fires a first load when a site key was
 * passed in. loadData posts a JSON request through RestClient and parses the result array with
 * Gson into the list for the requested type. It then hands off to the matching showKpi*Table
 * method, which builds an HTML file and loads it into the WebView. UI changes from the network
 * callback are posted to the main looper through setLoadingVisibility and showMessage.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.util.DialogUtil;
import app.util.HtmlReportBuilder;
import app.util.RestClient;
import app.util.StringUtils;
import app.util.UserSessionManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.SiteKPI2GInfo;
import com.telnelix.mobiqos.data.model.SiteKPI3GInfo;
import com.telnelix.mobiqos.data.model.SiteKPI4GInfo;

import htmltable.CssStyle;
import htmltable.RowStyleListener;
import htmltable.TableColumn;
import htmltable.DataType;
import htmltable.Align;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the picked dates, the site key and the last fetched lists as fields. The click listeners,
 * the network callback and the table builders all read and write these same fields.
 */
public class SiteKpiFragment extends Fragment {
    final String TAG = SiteKpiFragment.class.getSimpleName();
    UserSessionManager session;
    EditText fromDateText;
    EditText toDateText;
    WebView webView;
    Button searchButton;
    ProgressBar progressBar;
    Spinner typeSpinner;
    DatePickerDialog fromDatePicker;
    DatePickerDialog toDatePicker;
    /**
     * Results of the latest request, one list per type. A response fills only the list for the
     * type it was requested with, so the other two keep older data or stay null.
     */
    ArrayList<SiteKPI2GInfo> kpi2gList;
    ArrayList<SiteKPI3GInfo> kpi3gList;
    ArrayList<SiteKPI4GInfo> kpi4gList;

    /**
     * Empty means no site was given. In that case the search button does nothing and no automatic
     * load happens.
     */
    String siteKey = "";
    String fromDate = "";
    String toDate = "";
    /**
     * Spinner position maps straight to the KPIType value sent to the server, so position 1 is
     * "3G". The order here must match the branches in onResponse.
     */
    String[] kpiTypes = {"2G", "3G", "4G"};
    View rootView;
    /**
     * Set at the end of the first full onCreateView. Later calls then return the cached view
     * without rebinding listeners or reloading.
     */
    boolean viewCreated = false;
    /**
     * Guards loadData against overlapping requests. It is set inside the posted runnable and
     * cleared on every completion path: failure, response and thrown exception.
     */
    boolean loading = false;

    /**
     * Stores the key in the arguments Bundle rather than a field, so the framework can hand it
     * back to onCreate when the fragment is recreated.
     */
    public static SiteKpiFragment newInstance(String siteKey) {
        SiteKpiFragment fragment = new SiteKpiFragment();
        Bundle args = new Bundle();
        args.putString("siteKey", siteKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments siteKey keeps its empty default, which disables both the initial load
        // and the search button.
        if ( getArguments() != null ) {
            this.siteKey = getArguments().getString("siteKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once. When this flag is set, that same view is returned, detached
        // from its old parent, with its views and listeners still bound.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_site_kpi, container, false);
        else if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        // From here on rootView is attached to no parent, so it can be returned to the new
        // container.
        View view = rootView;
        // On a repeat call the fields below are already bound to this same view. Running setup
        // again would reset the dates and start another load.
        if (viewCreated) {
            return view;
        }

        this.fromDateText = view.findViewById(R.id.sitekpi_txtFromDate);
        this.toDateText = view.findViewById(R.id.sitekpi_txtToDate);
        this.webView = view.findViewById(R.id.sitekpi_webBrowser);
        this.searchButton = view.findViewById(R.id.sitekpi_cmdSearch);
        this.progressBar = view.findViewById(R.id.sitekpi_ProgressBar);
        this.typeSpinner = view.findViewById(R.id.sitekpi_spinnerType);

        // The progress bar starts hidden. loadData shows it only while a request is in flight.
        setLoadingVisibility(View.GONE);

        // Session supplies the user id and token for every request, so it must exist before the
        // loadData call further down.
        this.session = new UserSessionManager(this.getContext());

        // Calendar.MONTH is zero-based, hence the +1. For example, March gives 2 from the calendar
        // and is stored as month 3.
        Calendar calendar = Calendar.getInstance();
        int toDay = calendar.get(Calendar.DAY_OF_MONTH);
        int toMonth = calendar.get(Calendar.MONTH) + 1;
        int toYear = calendar.get(Calendar.YEAR);
        this.toDate = StringUtils.formatDate(toDay, toMonth, toYear);
        this.toDateText.setText(this.toDate);

        // Moving the same calendar back fifteen days crosses month and year borders correctly. For
        // example, 10 March becomes 24 February, so the default range is the last fifteen days up
        // to today.
        calendar.add(Calendar.DAY_OF_MONTH, -15);
        int fromDay = calendar.get(Calendar.DAY_OF_MONTH);
        int fromMonth = calendar.get(Calendar.MONTH) + 1;
        int fromYear = calendar.get(Calendar.YEAR);
        this.fromDate = StringUtils.formatDate(fromDay, fromMonth, fromYear);
        this.fromDateText.setText(this.fromDate);

        // TYPE_NULL stops the soft keyboard from opening, so dates can only change through the
        // picker dialog started by the click.
        this.fromDateText.setInputType(InputType.TYPE_NULL);
        this.fromDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today is the fallback when fromDate is empty or cannot be parsed. The catch
                // below only logs, and the dialog then opens on today.
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);
                try {
                    // dates are kept as day/month/year
                    if (!fromDate.equals("")) {
                        String[] parts = fromDate.split("/");
                        day = Integer.parseInt(parts[0]);
                        // The stored month is 1-based while DatePickerDialog wants 0-based. For
                        // example, "05/03/2024" splits into day 5, month index 2, year 2024.
                        month = Integer.parseInt(parts[1]) - 1;
                        year = Integer.parseInt(parts[2]);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }

                // The chosen date is written back to both the field sent in the request and the
                // visible text. Both change only when the user confirms.
                fromDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear from the picker is 0-based. Picking 5 January arrives as
                        // month 0 and is stored as month 1.
                        fromDate = StringUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
                        fromDateText.setText(fromDate);
                    }
                }, year, month, day);
                fromDatePicker.show();
            }
        });

        // Same read-only, picker-driven handling as the from date, applied to the end of the
        // range.
        this.toDateText.setInputType(InputType.TYPE_NULL);
        this.toDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);
                try {
                    // Same parse and fallback to today as for the from date. The month is shifted
                    // down by one for the picker.
                    if (!toDate.equals("")) {
                        String[] parts = toDate.split("/");
                        day = Integer.parseInt(parts[0]);
                        month = Integer.parseInt(parts[1]) - 1;
                        year = Integer.parseInt(parts[2]);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }

                // Confirming a date updates toDate and the text box together, so the next search
                // uses the visible value.
                toDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toDate = StringUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
                        toDateText.setText(toDate);
                    }
                }, year, month, day);
                toDatePicker.show();
            }
        });

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching requires a site key from the arguments. The dates are not checked here
                // and are sent to the server as they are.
                if (siteKey.equals("")) return;
                loadData();
            }
        });

        // The adapter shows the kpiTypes array directly, so the selected position indexes that
        // same array in loadData.
        ArrayAdapter<String> reportAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, this.kpiTypes);
        reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.typeSpinner.setAdapter(reportAdapter);
        // Index 1 makes "3G" the default type for the automatic first load.
        this.typeSpinner.setSelection(1);

        // Only the first creation loads automatically. A reused view returns early above, before
        // reaching this.
        if (!siteKey.equals("")) {
            loadData();
        }

        // Set last, so the early return above only happens after every view and listener has been
        // bound.
        this.viewCreated = true;
        return view;
    }

    /**
     * rootView and viewCreated are not cleared here. The view survives this call and is handed
     * back by the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the request from the current spinner type, dates, site key and session. The response
     * is handled asynchronously and reaches the UI only through posted runnables.
     */
    void loadData() {
        // A search made while a request is still pending is dropped rather than queued.
        if (loading) return;

        // All of the request setup runs on the main thread, because it reads the spinner and
        // changes the progress bar.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                RestClient client = new RestClient();
                setLoadingVisibility(View.VISIBLE);
                progressBar.bringToFront();
                // Reset to false in onFailure, in onResponse and in the catch below, so a finished
                // request always allows the next search.
                loading = true;

                try {
                    // The type is captured once here. The response is parsed by the type that was
                    // actually requested, even if the spinner has changed in the meantime.
                    String kpiType = kpiTypes[typeSpinner.getSelectedItemPosition()];
                    // The server reads the request from these five keys. The dates go as the same
                    // strings shown in the text boxes.
                    JSONObject objectParam = new JSONObject();
                    objectParam.put("UserId", session.getUserId());
                    objectParam.put("SiteKey", siteKey);
                    objectParam.put("FromDate", fromDate);
                    objectParam.put("ToDate", toDate);
                    objectParam.put("KPIType", kpiType);

                    // The okhttp3 Callback may run on a background thread. That is why everything
                    // it does to views goes through the posting helpers.
                    client.postAsync("/api/report/site-kpi", session.getUserToken(), objectParam, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure shows the same generic error notice used for the
                            // other failure paths.
                            Log.e(TAG + " onFailure", e.toString());
                            setLoadingVisibility(View.GONE);
                            loading = false;
                            showMessage("Có lỗi khi lấy thông tin KPI của trạm");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The loading state is cleared before parsing, so a parse error later
                            // in this method still leaves the progress bar hidden.
                            setLoadingVisibility(View.GONE);
                            loading = false;
                            // ResponseBody.string() reads the whole body into memory and closes
                            // it, so it can only be called once per response.
                            ApiResponse res = RestClient.parseRestResult(response.body().string());
                            // Code 0 means success and the payload is a JSON array. Any other code
                            // shows the server's message, or the generic notice when that message
                            // is empty.
                            if (res.code == 0) {
                                JSONArray array = res.asArray();
                                // Gson needs a TypeToken to build a typed ArrayList, because the
                                // element type of a generic list is erased at runtime.
                                Gson gson = new Gson();
                                if (kpiType.equals("2G")) {
                                    kpi2gList = gson.fromJson(array.toString(), new TypeToken<ArrayList<SiteKPI2GInfo>>() {
                                    }.getType());
                                    showKpi2gTable();
                                } else if (kpiType.equals("3G")) {
                                    kpi3gList = gson.fromJson(array.toString(), new TypeToken<ArrayList<SiteKPI3GInfo>>() {
                                    }.getType());
                                    showKpi3gTable();
                                } else if (kpiType.equals("4G")) {
                                    kpi4gList = gson.fromJson(array.toString(), new TypeToken<ArrayList<SiteKPI4GInfo>>() {
                                    }.getType());
                                    showKpi4gTable();
                                }

                            } else {
                                // The server text takes precedence, so the user sees the specific
                                // reason when the server gives one.
                                if (!res.message.equals("")) {
                                    showMessage(res.message);
                                } else {
                                    showMessage("Có lỗi khi lấy thông tin KPI của trạm");
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Errors such as a JSONException or a bad spinner index end up here. They get
                    // the same cleanup as a network failure, so loading never stays stuck on true.
                    Log.e(TAG + " loadData", ex.toString());
                    setLoadingVisibility(View.GONE);
                    loading = false;
                    showMessage("Có lỗi khi lấy thông tin KPI của trạm");
                }
            }
        });
    }

    /**
     * Renders kpi2gList with date, cell and three 2G rate columns. It is called from the response
     * callback right after the list is assigned.
     */
    void showKpi2gTable() {
        // setCellKeyShort runs on the calling thread before posting, so each item is ready by the
        // time the builder reads the list.
        for (SiteKPI2GInfo info : this.kpi2gList) {
            info.setCellKeyShort();
        }
        // Building the HTML and driving the WebView happen on the main thread, since WebView calls
        // must come from the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    // Each call creates a new builder, so no column or style settings carry over
                    // from a previous type.
                    HtmlReportBuilder builder = new HtmlReportBuilder(getContext(), false);
                    builder.setEmptyMessage("Chưa có dữ liệu");
                    builder.setOutOfMemoryMessage("Không thể hiển thị vì thiếu bộ nhớ");
                    builder.setFontSize(12);

                    // Keys name the data fields to show and titles are the header text. A
                    // LinkedHashMap keeps the columns in the order they are put.
                    LinkedHashMap<String, TableColumn> headers = new LinkedHashMap<>();
                    TableColumn.Builder colDateTime = new TableColumn.Builder();
                    colDateTime.setTitle("Date");
                    colDateTime.setAlign(Align.Center);
                    colDateTime.setDataType(DataType.String);
                    colDateTime.setWidth(80);
                    colDateTime.setFontSize(12);
                    headers.put("DateTime", colDateTime.build());

                    TableColumn.Builder colCell = new TableColumn.Builder();
                    colCell.setTitle("Cell");
                    colCell.setAlign(Align.Center);
                    colCell.setDataType(DataType.String);
                    colCell.setWidth(90);
                    colCell.setFontSize(12);
                    headers.put("CellKeyShort", colCell.build());

                    TableColumn.Builder colCssr = new TableColumn.Builder();
                    colCssr.setTitle("Cssr");
                    colCssr.setAlign(Align.Center);
                    // In java.text.DecimalFormat notation this pattern groups thousands and keeps
                    // two decimals. For example, 1234.5 would read 1,234.50.
                    colCssr.setFormat("#,##0.00");
                    colCssr.setDataType(DataType.Decimal);
                    colCssr.setFontSize(12);
                    colCssr.setWidth(50);
                    headers.put("Cssr2g", colCssr.build());

                    TableColumn.Builder colCdr = new TableColumn.Builder();
                    colCdr.setTitle("Cdr");
                    colCdr.setAlign(Align.Center);
                    colCdr.setFormat("#,##0.00");
                    colCdr.setDataType(DataType.Decimal);
                    colCdr.setFontSize(12);
                    colCdr.setWidth(50);
                    headers.put("Cdr2g", colCdr.build());

                    TableColumn.Builder colDkd = new TableColumn.Builder();
                    colDkd.setTitle("Dkd");
                    colDkd.setAlign(Align.Center);
                    colDkd.setFormat("#,##0.00");
                    colDkd.setDataType(DataType.Decimal);
                    colDkd.setFontSize(12);
                    colDkd.setWidth(50);
                    headers.put("Dkd2g", colDkd.build());
                    // Columns are set before the data and the row listener, and the file is only
                    // built after all three are in place.
                    builder.setColumns(headers);

                    // An empty list is still passed on. The empty message set above is the text
                    // the builder is given for that case.
                    builder.setData(kpi2gList);
                    builder.setRowStyleListener(new RowStyleListener() {
                        @Override
                        public void onRowStyle(int rowIndex, CssStyle cssProperties) {
                            // Even rows get #F2F7FF and odd rows white. Rows 0 and 2 are tinted
                            // and rows 1 and 3 are plain.
                            String bgcolor = (rowIndex % 2 == 0) ? "#F2F7FF" : "white";
                            cssProperties.setBackgroundColor(bgcolor);
                            cssProperties.setFontSize(12);
                        }

                        // No per-text or per-cell styling is applied. Only the row background and
                        // font size from onRowStyle change.
                        @Override
                        public void onRowTextStyle(int rowIndex, CssStyle cssProperties) {

                        }

                        @Override
                        public void onCellStyles(int rowIndex, LinkedHashMap<String, CssStyle> columnStyles) {

                        }
                    });

                    // All three table methods write to this same file name. The path returned is
                    // what the WebView loads below.
                    String html = builder.buildHtmlFile("tablekpi.html");
                    // Pinch zoom stays enabled but the on-screen buttons are hidden. Scroll bars
                    // in both directions let a wide table be panned.
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setVerticalScrollBarEnabled(true);
                    webView.setHorizontalScrollBarEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setNestedScrollingEnabled(true);
                    Log.e(TAG, "path = " + html);
                    // The builder's returned path is prefixed with the file scheme to form a local
                    // URL.
                    webView.loadUrl("file:///" + html);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Same flow as the 2G table over kpi3gList. It shows two circuit-switched rates, two packet
     * rates and Dkd instead of the three 2G rates.
     */
    void showKpi3gTable() {
        for (SiteKPI3GInfo info : this.kpi3gList) {
            info.setCellKeyShort();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    HtmlReportBuilder builder = new HtmlReportBuilder(getContext(), false);
                    builder.setEmptyMessage("Chưa có dữ liệu");
                    builder.setOutOfMemoryMessage("Không thể hiển thị vì thiếu bộ nhớ");
                    builder.setFontSize(12);

                    LinkedHashMap<String, TableColumn> headers = new LinkedHashMap<>();
                    TableColumn.Builder colDateTime = new TableColumn.Builder();
                    colDateTime.setTitle("Date");
                    colDateTime.setAlign(Align.Center);
                    colDateTime.setDataType(DataType.String);
                    colDateTime.setWidth(80);
                    colDateTime.setFontSize(12);
                    headers.put("DateTime", colDateTime.build());

                    TableColumn.Builder colCell = new TableColumn.Builder();
                    colCell.setTitle("Cell");
                    colCell.setAlign(Align.Center);
                    colCell.setDataType(DataType.String);
                    colCell.setWidth(90);
                    colCell.setFontSize(12);
                    headers.put("CellKeyShort", colCell.build());

                    // The title and key for each 3G column differ from the 2G ones. The keys must
                    // name the SiteKPI3GInfo fields, not the 2G fields.
                    TableColumn.Builder colCssr = new TableColumn.Builder();
                    colCssr.setTitle("CsCssr");
                    colCssr.setAlign(Align.Center);
                    colCssr.setFormat("#,##0.00");
                    colCssr.setDataType(DataType.Decimal);
                    colCssr.setFontSize(12);
                    colCssr.setWidth(50);
                    headers.put("CsCssr3g", colCssr.build());

                    TableColumn.Builder colCdr = new TableColumn.Builder();
                    colCdr.setTitle("CsCdr");
                    colCdr.setAlign(Align.Center);
                    colCdr.setFormat("#,##0.00");
                    colCdr.setDataType(DataType.Decimal);
                    colCdr.setFontSize(12);
                    colCdr.setWidth(50);
                    headers.put("CsCdr3g", colCdr.build());

                    TableColumn.Builder colPasr = new TableColumn.Builder();
                    colPasr.setTitle("Pasr");
                    colPasr.setAlign(Align.Center);
                    colPasr.setFormat("#,##0.00");
                    colPasr.setDataType(DataType.Decimal);
                    colPasr.setFontSize(12);
                    colPasr.setWidth(50);
                    headers.put("Pasr3g", colPasr.build());

                    TableColumn.Builder colPadr = new TableColumn.Builder();
                    colPadr.setTitle("Padr");
                    colPadr.setAlign(Align.Center);
                    colPadr.setFormat("#,##0.00");
                    colPadr.setDataType(DataType.Decimal);
                    colPadr.setFontSize(12);
                    colPadr.setWidth(50);
                    headers.put("Padr3g", colPadr.build());

                    TableColumn.Builder colDkd = new TableColumn.Builder();
                    colDkd.setTitle("Dkd");
                    colDkd.setAlign(Align.Center);
                    colDkd.setFormat("#,##0.00");
                    colDkd.setDataType(DataType.Decimal);
                    colDkd.setFontSize(12);
                    colDkd.setWidth(50);
                    headers.put("Dkd3g", colDkd.build());

                    builder.setColumns(headers);

                    builder.setData(kpi3gList);
                    builder.setRowStyleListener(new RowStyleListener() {
                        @Override
                        public void onRowStyle(int rowIndex, CssStyle cssProperties) {
                            String bgcolor = (rowIndex % 2 == 0) ? "#F2F7FF" : "white";
                            cssProperties.setBackgroundColor(bgcolor);
                            cssProperties.setFontSize(12);
                        }

                        @Override
                        public void onRowTextStyle(int rowIndex, CssStyle cssProperties) {

                        }

                        @Override
                        public void onCellStyles(int rowIndex, LinkedHashMap<String, CssStyle> columnStyles) {

                        }
                    });

                    String html = builder.buildHtmlFile("tablekpi.html");
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setVerticalScrollBarEnabled(true);
                    webView.setHorizontalScrollBarEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setNestedScrollingEnabled(true);
                    Log.e(TAG, "path = " + html);
                    webView.loadUrl("file:///" + html);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Same flow over kpi4gList with seven columns, including two throughput columns. The wider
     * 60-unit columns hold the longer titles.
     */
    void showKpi4gTable() {
        for (SiteKPI4GInfo info : this.kpi4gList) {
            info.setCellKeyShort();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    HtmlReportBuilder builder = new HtmlReportBuilder(getContext(), false);
                    builder.setEmptyMessage("Chưa có dữ liệu");
                    builder.setOutOfMemoryMessage("Không thể hiển thị vì thiếu bộ nhớ");
                    builder.setFontSize(12);

                    LinkedHashMap<String, TableColumn> headers = new LinkedHashMap<>();
                    TableColumn.Builder colDateTime = new TableColumn.Builder();
                    colDateTime.setTitle("Date");
                    colDateTime.setAlign(Align.Center);
                    colDateTime.setDataType(DataType.String);
                    colDateTime.setWidth(80);
                    colDateTime.setFontSize(12);
                    headers.put("DateTime", colDateTime.build());

                    TableColumn.Builder colCell = new TableColumn.Builder();
                    colCell.setTitle("Cell");
                    colCell.setAlign(Align.Center);
                    colCell.setDataType(DataType.String);
                    colCell.setWidth(90);
                    colCell.setFontSize(12);
                    headers.put("CellKeyShort", colCell.build());

                    // The 4G keys have no generation suffix except Dkd4g. IpthpDl and IpthpUl use
                    // a different casing from their titles.
                    TableColumn.Builder colInitErabSr = new TableColumn.Builder();
                    colInitErabSr.setTitle("InitErabSr");
                    colInitErabSr.setAlign(Align.Center);
                    colInitErabSr.setFormat("#,##0.00");
                    colInitErabSr.setDataType(DataType.Decimal);
                    colInitErabSr.setFontSize(12);
                    colInitErabSr.setWidth(60);
                    headers.put("InitErabSr", colInitErabSr.build());

                    TableColumn.Builder colDr = new TableColumn.Builder();
                    colDr.setTitle("ErabDr");
                    colDr.setAlign(Align.Center);
                    colDr.setFormat("#,##0.00");
                    colDr.setDataType(DataType.Decimal);
                    colDr.setFontSize(12);
                    colDr.setWidth(50);
                    headers.put("ErabDr", colDr.build());

                    TableColumn.Builder colDkd = new TableColumn.Builder();
                    colDkd.setTitle("Dkd");
                    colDkd.setAlign(Align.Center);
                    colDkd.setFormat("#,##0.00");
                    colDkd.setDataType(DataType.Decimal);
                    colDkd.setFontSize(12);
                    colDkd.setWidth(50);
                    headers.put("Dkd4g", colDkd.build());

                    TableColumn.Builder colIpThpDl = new TableColumn.Builder();
                    colIpThpDl.setTitle("IpThpDL");
                    colIpThpDl.setAlign(Align.Center);
                    colIpThpDl.setFormat("#,##0.00");
                    colIpThpDl.setDataType(DataType.Decimal);
                    colIpThpDl.setFontSize(12);
                    colIpThpDl.setWidth(60);
                    headers.put("IpthpDl", colIpThpDl.build());

                    TableColumn.Builder colIpThpUl = new TableColumn.Builder();
                    colIpThpUl.setTitle("IpThpUL");
                    colIpThpUl.setAlign(Align.Center);
                    colIpThpUl.setFormat("#,##0.00");
                    colIpThpUl.setDataType(DataType.Decimal);
                    colIpThpUl.setFontSize(12);
                    colIpThpUl.setWidth(60);
                    headers.put("IpthpUl", colIpThpUl.build());

                    builder.setColumns(headers);

                    builder.setData(kpi4gList);
                    builder.setRowStyleListener(new RowStyleListener() {
                        @Override
                        public void onRowStyle(int rowIndex, CssStyle cssProperties) {
                            String bgcolor = (rowIndex % 2 == 0) ? "#F2F7FF" : "white";
                            cssProperties.setBackgroundColor(bgcolor);
                            cssProperties.setFontSize(12);
                        }

                        @Override
                        public void onRowTextStyle(int rowIndex, CssStyle cssProperties) {

                        }

                        @Override
                        public void onCellStyles(int rowIndex, LinkedHashMap<String, CssStyle> columnStyles) {

                        }
                    });

                    String html = builder.buildHtmlFile("tablekpi.html");
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setVerticalScrollBarEnabled(true);
                    webView.setHorizontalScrollBarEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setNestedScrollingEnabled(true);
                    Log.e(TAG, "path = " + html);
                    webView.loadUrl("file:///" + html);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Shows the text in a notice dialog from any thread by posting to the main looper.
     */
    void showMessage(final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // By the time the post runs the fragment may be detached and have no activity. In
                // that case the message is dropped instead of opening a dialog.
                if (getActivity() != null) DialogUtil.showNoticeDialog(getActivity(), message);
            }
        });
    }

    /**
     * Lets the network callback change the progress bar safely from any thread. The change happens
     * on the next main-loop pass, not at once.
     */
    void setLoadingVisibility(final int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }
}
