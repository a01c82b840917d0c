/*
 * Shows a per-province site-loss report as an HTML table inside a WebView. Once the view exists,
 * it fetches the province list, and that reply fills the spinner and triggers the first report
 * load; the search button repeats the load for the current spinner choice. Requests run on the
 * network executor. Replies arrive in ProvinceCallback and SiteLossCallback, which write provinces
 * and siteLossList straight into this fragment's package-visible fields. The isLoading flag makes
 * a search that starts while another has not finished return without doing anything.
 */
package app.benchmark;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;

import htmltable.CssStyle;
import htmltable.RowStyleListener;
import htmltable.TableColumn;
import htmltable.Align;
import htmltable.DataType;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.ProvinceInfo;
import com.telnelix.mobiqos.data.model.SiteLossInfo;

import app.util.HtmlReportBuilder;
import app.util.RestClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SiteLossFragment extends BaseFragment {

    WebView webView;
    /**
     * True from the start of loadSiteLoss until SiteLossCallback or the local catch block clears
     * it; while it is true, further loadSiteLoss calls return at once.
     */
    boolean isLoading = false;
    Button searchButton;
    Spinner provinceSpinner;

    /**
     * ProvinceCallback fills this with an added entry at index 0 that means no filter, so spinner
     * positions index straight into this list.
     */
    ArrayList<ProvinceInfo> provinces;
    /**
     * SiteLossCallback assigns this just before it calls showSiteLossTable, which reads it.
     */
    ArrayList<SiteLossInfo> siteLossList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_site_loss, container, false);
        // progressBar is inherited from BaseFragment and is assigned here before the first
        // setProgressVisibility call below.
        progressBar = view.findViewById(R.id.siteloss_ProgressBar);
        webView = view.findViewById(R.id.siteloss_webBrowser);
        searchButton = view.findViewById(R.id.siteloss_cmdSearch);
        provinceSpinner = view.findViewById(R.id.siteloss_spinnerProvince);
        setProgressVisibility(View.GONE);

        // Each click goes through loadSiteLoss, so clicks made while a request is running are
        // dropped by the isLoading check.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSiteLoss();
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Provinces are fetched only after the views exist, because ProvinceCallback sets the
        // spinner's adapter and reads fragment.context.
        loadProvinces();
    }

    void loadProvinces() {
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            // Reset to an empty list before the request, so the field is not null until
            // ProvinceCallback replaces it with the server list.
            provinces = new ArrayList<>();
            RestClient restClient = new RestClient();
            try {
                String path = "/api/cat/provinces-siteloss";
                // The body is the user id wrapped in double quotes, as a JSON string literal; for
                // example, an id of 42 is sent as "42".
                restClient.postAsync(path, preferences.getUserToken(), '"' + preferences.getUserId() + '"', new ProvinceCallback(this));
            } catch (Exception ex) {
                Log.e(tag, ex.toString());
                showMessage("Có lỗi khi lấy danh mục tỉnh.");
            }
        });
    }

    void loadSiteLoss() {
        if (isLoading)
            return;
        // Set before the request is handed off, so a second click before it starts is dropped.
        isLoading = true;
        // Run on the main thread so the progress bar is drawn above its sibling views, such as the
        // WebView.
        AppMobiQoS.executor.getMainExecutor().execute(() -> {
            progressBar.bringToFront();
        });
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            RestClient restClient = new RestClient();
            setProgressVisibility(View.VISIBLE);
            try {
                String path = "/api/report/site-loss";
                String provinceName = "";
                // Position 0 is the added all-provinces entry, so only a later position sends a
                // province name; at 0 the name stays empty.
                if (provinceSpinner.getSelectedItemPosition() > 0) {
                    ProvinceInfo item = provinces.get(provinceSpinner.getSelectedItemPosition());
                    provinceName = item.ProvinceName;
                }
                JSONObject postData = new JSONObject();
                postData.put("UserId", preferences.getUserId());
                postData.put("ProvinceName", provinceName);
                restClient.postAsync(path, preferences.getUserToken(), postData, new SiteLossCallback(this));
            } catch (Exception ex) {
                Log.e(tag + " loadData", ex.toString());
                setProgressVisibility(View.GONE);
                isLoading = false;
                showMessage("Có lỗi khi lấy thông tin của trạm");
            }

        });
    }


    void showSiteLossTable() {
        // Rows are numbered from 1, in list order, through createSTT.
        int stt = 1;
        // Starting at 8 means that when every id has at most 9 characters, the default width of 85
        // is kept.
        int maxlen = 8;
        for (SiteLossInfo info : siteLossList) {
            info.createSTT(stt++);
            if (maxlen < info.SiteId.length())
                maxlen = info.SiteId.length();
        }

        // Widen the SiteId column to fit the longest site id
        int siteidWidth = 85;
        // Example: a longest id of 12 characters gives 130, one of 20 gives 150, and one of 25
        // gives 170.
        if (maxlen >= 10 && maxlen <= 17)
            siteidWidth = 130;
        else if (maxlen >= 18 && maxlen <= 22)
            siteidWidth = 150;
        else if (maxlen > 22)
            siteidWidth = 170;
        // Copied into an effectively final local so the Runnable below can capture it.
        int finalSiteidWidth = siteidWidth;

        // Building the report and touching the WebView are posted to the main looper, because this
        // method is called from the OkHttp callback thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    HtmlReportBuilder report = new HtmlReportBuilder(getContext(), false);
                    report.setEmptyMessage("Chưa có dữ liệu");
                    report.setOutOfMemoryMessage("Không thể hiển thị vì thiếu bộ nhớ");
                    report.setFontSize(12);

                    // LinkedHashMap keeps insertion order, so the table shows columns in the order
                    // they are put here; keys can differ from titles, for example "Network" is
                    // titled "Type".
                    LinkedHashMap<String, TableColumn> columnInfos = new LinkedHashMap<>();

                    TableColumn.Builder stt = new TableColumn.Builder();
                    stt.setTitle("STT");
                    stt.setAlign(Align.Center);
                    stt.setDataType(DataType.String);
                    stt.setWidth(30);
                    stt.setFontSize(12);
                    columnInfos.put("Stt", stt.build());

                    TableColumn.Builder datetime = new TableColumn.Builder();
                    datetime.setTitle("Datetime");
                    datetime.setAlign(Align.Center);
                    datetime.setDataType(DataType.String);
                    datetime.setFontSize(12);
                    datetime.setWidth(80);
                    columnInfos.put("Datetime", datetime.build());

                    TableColumn.Builder province = new TableColumn.Builder();
                    province.setTitle("Province");
                    province.setAlign(Align.Center);
                    province.setDataType(DataType.String);
                    province.setWidth(90);
                    province.setFontSize(12);
                    columnInfos.put("Province", province.build());

                    TableColumn.Builder district = new TableColumn.Builder();
                    district.setTitle("District");
                    district.setAlign(Align.Center);
                    district.setDataType(DataType.String);
                    district.setWidth(80);
                    district.setFontSize(12);
                    columnInfos.put("District", district.build());

                    TableColumn.Builder siteId = new TableColumn.Builder();
                    siteId.setTitle("SiteId");
                    siteId.setAlign(Align.Center);
                    siteId.setDataType(DataType.String);
                    siteId.setWidth(finalSiteidWidth);
                    siteId.setFontSize(12);
                    columnInfos.put("SiteId", siteId.build());

                    TableColumn.Builder network = new TableColumn.Builder();
                    network.setTitle("Type");
                    network.setAlign(Align.Center);
                    network.setDataType(DataType.String);
                    network.setFontSize(12);
                    network.setWidth(50);
                    columnInfos.put("Network", network.build());

                    report.setColumns(columnInfos);
                    report.setData(siteLossList);

                    // Only the row hook sets styles: row 0 gets #F2F7FF, row 1 white, and so on;
                    // the text hook and the per-cell hook are left empty.
                    report.setRowStyleListener(new RowStyleListener() {
                        @Override
                        public void onRowStyle(final int i, final CssStyle cell) {
                            // Alternate row background colors
                            cell.setBackgroundColor(i % 2 == 0 ? "#F2F7FF" : "white");
                            cell.setFontSize(12);
                        }

                        @Override
                        public void onRowTextStyle(int i, CssStyle cell) {
                        }

                        @Override
                        public void onCellStyles(int i, LinkedHashMap<String, CssStyle> lineCells) {
                        }
                    });
                    String path = report.buildHtmlFile("siteloss.html");

                    // Pinch zoom is turned on without the on-screen zoom buttons.
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.setVerticalScrollBarEnabled(true);
                    webView.setHorizontalScrollBarEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setNestedScrollingEnabled(true);
                    Log.e(tag, "path = " + path);
                    webView.loadUrl("file:///" + path);
                } catch (Exception ex) {
                    Log.e(tag, ex.toString());
                }
            }
        });

    }

}
