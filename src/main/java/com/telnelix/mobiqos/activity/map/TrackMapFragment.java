/*
 * Tracks the device on a Google Map together with its serving cell, and records each measured
 * point for upload. The three dispatcher fields push cell, throughput and location events in. Each
 * cell or location update runs drawLineToSite, which links the device to the serving cell's
 * position, draws a colored point marker and appends or replaces a CellServeInfo in
 * cellServeInfos. Nearby sites are fetched around searchLatLng when set, else around the last
 * location, and redrawSites paints them as site icons or, with showCells on, as cell coverage
 * outlines. The dispatchers must be assigned before onCreateView, and map drawing waits for
 * onMapReady.
 */
package com.telnelix.mobiqos.activity.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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
import app.util.AppConfig;
import app.util.DialogUtil;
import app.util.DoubleUtils;
import app.util.FileUtil;
import app.util.LocationUtil;
import app.util.MapIconFactory;
import app.util.NetworkUtils;
import app.util.RestClient;
import app.util.StringUtils;
import app.util.UserSessionManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.Gson;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.SiteInfoActivity;
import com.telnelix.mobiqos.activity.WebBrowserActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.CellLocationInfo;
import com.telnelix.mobiqos.data.model.CellServeInfo;
import com.telnelix.mobiqos.data.model.DeadPointInfo;
import com.telnelix.mobiqos.data.model.LogDetail;
import com.telnelix.mobiqos.data.model.LogFileInfo;
import com.telnelix.mobiqos.data.model.ProvinceInfo;
import com.telnelix.mobiqos.data.model.SiteDataInfo;

import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment passes itself to getMapAsync in onCreateView, so onMapReady is where googleMap is
 * first assigned. Every method that draws through googleMap depends on that callback having run.
 */
public class TrackMapFragment extends Fragment implements com.google.android.gms.maps.OnMapReadyCallback {
    final String TAG = TrackMapFragment.class.getSimpleName();
    Context context;
    UserSessionManager session;
    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    AutoCompleteTextView stationInput;
    EditText latLngInput;
    ProgressBar progressBar;
    ArrayAdapter<String> suggestionAdapter;
    /**
     * Starts true so that the first drawn location centers the camera and triggers one site fetch.
     * updateMyLocation then clears it, and later locations only refetch when the serving site is
     * missing from sitesByKey.
     */
    boolean autoCenter = true;
    /**
     * Set only in onMapReady, after the location permission check passes. Location events that
     * arrive earlier are dropped by the listener rather than queued.
     */
    boolean mapReady = false;
    /**
     * Guards fetchNearestSites. The flag is checked inside the network task and set just before
     * the request is posted, so a fetch started while it is true returns without sending anything.
     */
    boolean loadingSites = false;
    /**
     * Same guard as loadingSites, but for fetchDeadPoints.
     */
    boolean loadingDeadPoints = false;
    /**
     * Full serving cell key, kept because the on-screen cell label shortens keys longer than 12
     * characters. Tapping the label shows this value in a dialog.
     */
    String cellKey = "";
    String screenshotPath = "";
    /**
     * Index 0..3 of the map type dialog. It is also the preselected item when that dialog opens
     * again.
     */
    int mapType = 0;
    /**
     * Text color for every label icon: site keys, cell letters and the distance label. The map
     * type dialog switches it to white for hybrid and satellite.
     */
    int labelColor = Color.BLACK;
    /**
     * Site count sent as NumBTS. Each fetch reloads it from the KEY_SETTINGS_NUM_SITE preference,
     * and 300 is the fallback.
     */
    int numSites = 300;
    /**
     * Switches redrawSites between plain site icons and cell coverage outlines. It is also sent as
     * IsFull ("1" or "0") and makes findCellLatLng prefer cell coordinates over site coordinates.
     */
    boolean showCells = false;
    /**
     * True while a station prefix search is in flight. Typing more characters during that time
     * sends no second request.
     */
    boolean loadingStations = false;
    /**
     * When true, each measured point gets a line to the position of the cell it was served by.
     * drawCellTrace redraws all such lines and drawLineToSite adds them one by one.
     */
    boolean traceOn = false;
    /**
     * Tracks whether dead point overlays are on the map. drawDeadPoints flips it on, and menu item
     * 5 flips it off and removes the overlays.
     */
    boolean showDeadPoints = false;
    /**
     * Last rounded distance in meters between the device and the serving cell. drawLineToSite
     * redraws the distance label only when a new positive distance differs from this value; 0
     * means no label has been drawn yet.
     */
    double distanceMeters = 0;
    String manufacturer = "";
    String phoneModel = "";
    String androidVersion = "";
    /**
     * Selected positions of the year, value and province spinners in the dead point dialog,
     * restored when the dialog opens again.
     */
    int yearIndex = 0;
    int valueIndex = 0;
    int provinceIndex = 0;
    /**
     * Parallel to valueLabels, entry for entry: the label at an index names the signal field at
     * the same index.
     */
    String[] signalTypes = {"", "RXLEV", "RSCP"};
    String[] valueLabels = {"Tất cả", "RXLEV (2G)", "RSCP (3G)"};

    // Views
    TextView lacText;
    TextView ciText;
    TextView cellText;
    TextView levelText;
    TextView speedText;
    TextView accuracyText;
    TextView latText;
    TextView lngText;
    ImageButton myLocationButton;
    ImageButton captureButton;
    ImageButton menuButton;
    ImageButton saveButton;
    ImageButton openButton;
    ImageButton deleteButton;
    ImageButton searchButton;

    /**
     * Location last drawn by updateMyLocation. It is assigned only after drawLineToSite has run,
     * so during that call it still holds the previous position, which drawLineToSite compares with
     * the new one.
     */
    Location lastLocation;
    /**
     * Position of the serving cell most recently resolved by drawLineToSite through
     * findCellLatLng; null when no position was found.
     */
    LatLng cellLatLng;
    /**
     * When non-null, this point instead of the device position is the center of every site fetch.
     * It is set by the three search paths and by a long press, and cleared by "redraw" and by the
     * my-location button.
     */
    LatLng searchLatLng;

    com.google.android.gms.maps.model.Marker myLocationMarker;
    com.google.android.gms.maps.model.Marker targetMarker;
    com.google.android.gms.maps.model.Marker distanceMarker;
    /**
     * Holds both Circle and Polygon objects, because drawDeadPoints draws 3G points as circles and
     * all others as squares. Removal has to check the type of each entry.
     */
    ArrayList<Object> deadPointOverlays;

    /**
     * Site icons from redrawSites. The info window listener finds the clicked marker here by id
     * and uses its title as the site key.
     */
    ArrayList<com.google.android.gms.maps.model.Marker> siteMarkers;
    ArrayList<com.google.android.gms.maps.model.Marker> cellMarkers;
    /**
     * Cell letter labels drawn in the coverage mode of redrawSites. They are removed together with
     * siteMarkers on each redraw.
     */
    ArrayList<com.google.android.gms.maps.model.Marker> cellCoverageMarkers;
    /**
     * Sites currently known for the map, keyed by site key. redrawSites draws from its values, and
     * a missing serving site key makes updateMyLocation and the my-location button fetch sites
     * again.
     */
    Hashtable<String, SiteDataInfo> sitesByKey;
    /**
     * Cache filled by findCellLatLng. A cell key fetched from the server once is resolved locally
     * afterwards.
     */
    Hashtable<String, CellLocationInfo> cellLocationsByKey;
    /**
     * Outline of each cell sector, rebuilt by redrawSites and drawn through a single tile overlay
     * rather than as separate map polylines.
     */
    ArrayList<PolylineOptions> coverageLines;
    /**
     * Trace lines currently on the map. drawCellTrace and clearData remove every entry before
     * rebuilding or clearing.
     */
    ArrayList<Polyline> traceLines;
    com.google.android.gms.maps.model.TileOverlay coverageOverlay;
    /**
     * Line from the device to the serving cell. drawLineToSite removes the old one before it adds
     * a new one, so only one is shown at a time.
     */
    Polyline cellLink;
    /**
     * Measured log, one record per distinct position. saveLogs uploads it, clearData trims it, and
     * drawCellTrace reads it.
     */
    ArrayList<CellServeInfo> cellServeInfos;
    ArrayList<DeadPointInfo> deadPoints;
    ArrayList<String> years;
    ArrayList<ProvinceInfo> provinces;

    /**
     * Latest serving cell event. drawLineToSite draws nothing while it is null.
     */
    CellEvent cellInfo;
    /**
     * Latest throughput event. Its values are copied into each new measured record only when its
     * transport type is mobile.
     */
    NetworkEvent throughputInfo;

    /**
     * Event sources. onCreateView installs listeners on all three, so they must be assigned before
     * the fragment's view is created.
     */
    public ResultDispatcher cellInfoSource;
    public NetworkDispatcher networkSource;
    public LocationDispatcher locationSource;
    LogChooserFragment historyDialog;

    @Override
    public View onCreateView(LayoutInflater factory, ViewGroup container, Bundle savedInstanceState) {
        View view = factory.inflate(R.layout.layout_map_track, container, false);
        context = this.getContext();
        Log.e(TAG, "onCreateView");

        // Bind views
        myLocationButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_MyLoc);
        captureButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_Capture);
        menuButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_Menu);
        saveButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_Save);
        openButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_Open);
        deleteButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_Delete);
        searchButton = (ImageButton) view.findViewById(R.id.cmdMapTrack_Search);

        lacText = (TextView) view.findViewById(R.id.txtMapTrack_Lac);
        ciText = (TextView) view.findViewById(R.id.txtMapTrack_CI);
        cellText = (TextView) view.findViewById(R.id.txtMapTrack_Cell);
        levelText = (TextView) view.findViewById(R.id.txtMapTrack_Level);
        speedText = (TextView) view.findViewById(R.id.txtMapTrack_MySpeed);
        accuracyText = (TextView) view.findViewById(R.id.txtMapTrack_AccNow);
        latText = (TextView) view.findViewById(R.id.txtMapTrack_LatNow);
        lngText = (TextView) view.findViewById(R.id.txtMapTrack_LngNow);
        progressBar = (ProgressBar) view.findViewById(R.id.mapTrack_ProgressBar);

        // The label may show a shortened key, so a tap shows the full value kept in cellKey.
        cellText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showNoticeDialogFromContext(context, "Cell: " + cellKey);
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory();
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until at least one location has been drawn.
                if (lastLocation != null) {
                    moveCameraToLocation(lastLocation);
                    // Drop the search point when the serving cell's site is not on the map
                    if (searchLatLng != null) {
                        if (cellInfo != null) {
                            if (cellInfo.hasCell()) {
                                if (!sitesByKey.containsKey(cellInfo.cellData.SiteKey)) {
                                    searchLatLng = null;

                                    // With searchLatLng cleared, this fetch is centered on
                                    // lastLocation, so sites around the serving cell are loaded
                                    // instead of those around the old search point.
                                    fetchNearestSites();
                                }
                            }
                        }
                    }
                }

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLogs();
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureScreen();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
            }
        });
        latText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Three search modes, by station code, by coordinates and by address. The position
                // of each entry is the which value the switch below receives.
                final CharSequence[] items_ = {"Tìm theo mã trạm", "Tìm theo tọa độ", "Tìm theo địa chỉ"};

                android.app.AlertDialog.Builder builder_ = new android.app.AlertDialog.Builder(context);
                builder_.setTitle("Tìm kiếm");
                builder_.setItems(items_, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Both stay null for the address case, which opens an autocomplete screen
                        // instead. The dialog is then shown only for the first two cases.
                        android.app.AlertDialog alertDialog_ = null;
                        DialogInterface.OnShowListener onShowListener = null;

                        switch (which) {
                            // Input station
                            case 0:
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setTitle("Tìm trạm");
                                builder.setMessage("Nhập mã trạm:");
                                // Kept in a field because the text watcher and the positive button
                                // handler, both created later, read from it.
                                stationInput = new AutoCompleteTextView(context);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = dpToPx(20);
                                params.rightMargin = dpToPx(20);
                                stationInput.setLayoutParams(params);

                                LinearLayout layout = new LinearLayout(context);
                                layout.addView(stationInput);
                                // Suggestions drop down only once four or more characters are
                                // typed.
                                stationInput.setThreshold(4);
                                stationInput.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                                        // Input is trimmed and upper-cased before use. At exactly
                                        // four characters the adapter is replaced by an empty one,
                                        // and requests start from five. For example, typing "ABCD"
                                        // clears the list and typing "ABCDE" posts one search for
                                        // that prefix.
                                        final String siteKeyPrefix = charSequence.toString().trim().toUpperCase();
                                        if (siteKeyPrefix.length() == 4) {
                                            suggestionAdapter = new ArrayAdapter<String>(context.getApplicationContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
                                            stationInput.setAdapter(suggestionAdapter);
                                            suggestionAdapter.notifyDataSetChanged();

                                            return;
                                        }
                                        // Only one request at a time: loadingStations is set in
                                        // the worker and reset on every response, failure or
                                        // exception path.
                                        if (siteKeyPrefix.length() >= 4 && loadingStations == false) {
                                            AppMobiQoS.executor.getNetworkExecutor().execute(new Runnable() {
                                                @Override
                                                public void run() {

                                                    RestClient restClient = new RestClient();
                                                    try {
                                                        loadingStations = true;
                                                        // The body is the prefix as a JSON string literal,
                                                        // with quotes added by JSONObject.quote.
                                                        restClient.postAsync("/api/site/search-sitekey-prefix", session.getUserToken(), JSONObject.quote(siteKeyPrefix), new okhttp3.Callback() {
                                                            @Override
                                                            public void onResponse(okhttp3.Call call, Response response) throws IOException {

                                                                String result = response.body().string();
                                                                ApiResponse apiResponse = RestClient.parseRestResult(result);
                                                                // Code 0 means success; on any other code the flag
                                                                // is reset and the old suggestions stay.
                                                                if (apiResponse.code == 0) {
                                                                    // Get result value
                                                                    JSONArray jsonArray = apiResponse.asArray();
                                                                    Gson gson = new Gson();
                                                                    // An anonymous TypeToken subclass keeps the generic
                                                                    // type, so Gson builds an ArrayList<String> from the
                                                                    // JSON array.
                                                                    Type listType = new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                                                                    }.getType();
                                                                    final ArrayList<String> suggestions = gson.fromJson(jsonArray.toString(), listType);
                                                                    // The callback runs off the main thread, so the
                                                                    // adapter is swapped on the main executor.
                                                                    AppMobiQoS.executor.getMainExecutor().execute(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            suggestionAdapter = new ArrayAdapter<String>(context.getApplicationContext(), android.R.layout.simple_list_item_1, suggestions);
                                                                            stationInput.setAdapter(suggestionAdapter);
                                                                            suggestionAdapter.notifyDataSetChanged();
                                                                            loadingStations = false;
                                                                        }
                                                                    });
                                                                } else {
                                                                    loadingStations = false;
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(okhttp3.Call call, IOException e) {
                                                                Log.e(TAG + " onTextChanged", e.toString());
                                                                loadingStations = false;
                                                            }
                                                        });
                                                    } catch (Exception ex) {
                                                        loadingStations = false;
                                                        Log.e(TAG + " onTextChanged", ex.toString());
                                                    }

                                                }
                                            });
                                        }

                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                                builder.setView(layout);
                                // A null listener here, with the real one attached in onShow,
                                // keeps the dialog open when the input is rejected. The default
                                // button behavior would dismiss it on every click.
                                builder.setPositiveButton("Tìm", null);
                                builder.setNegativeButton("Đóng", null);

                                alertDialog_ = builder.create();
                                final android.app.AlertDialog alertDialog = alertDialog_;
                                onShowListener = new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {

                                        // Show keyboard and focus
                                        try {
                                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(stationInput, InputMethodManager.SHOW_IMPLICIT);
                                        } catch (Exception ex) {
                                        }

                                        // getButton returns the button only after the dialog has
                                        // been shown, which is why the wiring happens inside
                                        // onShow.
                                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String siteKey = stationInput.getText().toString().trim();
                                                // Needs at least five characters, the same minimum
                                                // the suggestion search uses.
                                                if (siteKey.length() <= 4) {
                                                    showError("Cần nhập 5 ký tự trở lên đề tìm kiếm trạm.");
                                                    return;
                                                }
                                                // A site already loaded on the map needs no server
                                                // call; the camera moves to it and searchLatLng is
                                                // left unchanged.
                                                if (sitesByKey.containsKey(siteKey)) {
                                                    // Move camera to this site location
                                                    alertDialog.dismiss();
                                                    SiteDataInfo siteInfo = sitesByKey.get(siteKey);
                                                    moveCameraToLatLng(siteInfo.getLatLng());
                                                } else {
                                                    // Connect to Get Station Location
                                                    try {
                                                        RestClient restClient = new RestClient();
                                                        // Otherwise the site's coordinates are requested
                                                        // with postForResult and the reply is read in this
                                                        // click handler. Success sets searchLatLng, so
                                                        // following fetches are centered on that site.
                                                        ApiResponse apiResponse = restClient.postForResult("/api/site/search-location", session.getUserToken(), JSONObject.quote(siteKey));
                                                        if (apiResponse.code == 0) {
                                                            JSONObject jsonObject = apiResponse.asObject();
                                                            try {
                                                                String latS = jsonObject.getString("Latitude");
                                                                String lngS = jsonObject.getString("Longitude");
                                                                // Latitude and Longitude arrive as strings. A
                                                                // missing key or unparsable number lands in the
                                                                // inner catch, which reports that the site's
                                                                // coordinates were not found.
                                                                LatLng latLng = new LatLng(Double.parseDouble(latS), Double.parseDouble(lngS));
                                                                searchLatLng = latLng;
                                                                alertDialog.dismiss();

                                                                moveCameraToLatLng(searchLatLng);
                                                                fetchNearestSites();
                                                            } catch (Exception ex) {
                                                                showError("Không tìm thấy tạo độ của trạm " + siteKey);
                                                                Log.e(TAG, ex.toString());
                                                            }
                                                        } else {
                                                            showError("Không tìm thấy tạo độ của trạm " + siteKey);
                                                        }
                                                    } catch (Exception ex) {
                                                        showError("Có lỗi khi kết nối máy chủ, vui lòng thử lại sau");
                                                        Log.e(TAG, ex.toString());
                                                    }
                                                }

                                            }
                                        });
                                    }
                                };
                                break;
                            // Input location
                            case 1:
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                builder1.setTitle("Tìm tọa độ");
                                builder1.setMessage("Nhập Lat,Long. Ví dụ: 10.123,106.456");
                                latLngInput = new EditText(context);
                                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params1.leftMargin = dpToPx(20);
                                params1.rightMargin = dpToPx(20);
                                latLngInput.setLayoutParams(params1);
                                LinearLayout layout1 = new LinearLayout(context);
                                layout1.addView(latLngInput);

                                builder1.setView(layout1);
                                builder1.setPositiveButton("Tìm", null);
                                builder1.setNegativeButton("Đóng", null);

                                alertDialog_ = builder1.create();

                                final android.app.AlertDialog alertDialog1 = alertDialog_;
                                onShowListener = new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {

                                        // Show keyboard and focus
                                        try {
                                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(latLngInput, InputMethodManager.SHOW_IMPLICIT);
                                        } catch (Exception ex) {
                                        }
                                        Button button = alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE);

                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Spaces are stripped before splitting, so "10.123,
                                                // 106.456" parses like "10.123,106.456". A missing
                                                // comma or non-numeric part throws and shows the
                                                // format error, and the dialog stays open.
                                                String latLngText = latLngInput.getText().toString().trim().replaceAll(" ", "");
                                                try {
                                                    String[] latLng1 = latLngText.trim().split(",");
                                                    float lat = Float.parseFloat(latLng1[0]);
                                                    float lng = Float.parseFloat(latLng1[1]);
                                                    searchLatLng = new LatLng(lat, lng);
                                                    // Only one target marker exists at a time; the
                                                    // earlier one from a coordinate search or long press
                                                    // is removed first.
                                                    if (targetMarker != null) {
                                                        targetMarker.remove();
                                                    }
                                                    MarkerOptions marker = new MarkerOptions();
                                                    marker.position(searchLatLng);
                                                    marker.title("Vị trí: " + latLngText);
                                                    targetMarker = googleMap.addMarker(marker);
                                                    moveCameraToLatLng(searchLatLng);
                                                    alertDialog1.dismiss();
                                                    fetchNearestSites();
                                                } catch (Exception ex) {
                                                    showError("Tọa độ không đúng định dạng, ví dụ đúng: 10.123,106.789");
                                                    Log.e(TAG, ex.toString());
                                                }
                                            }
                                        });
                                    }
                                };
                                break;
                            // Input address
                            case 2:

                                // Places is started lazily with the same key resource the map
                                // uses, and only once per process.
                                if (!Places.isInitialized()) {
                                    Places.initialize(context.getApplicationContext(), getString(R.string.google_maps_key), Locale.getDefault());
                                }

                                // Use fields to define the data types to return.
                                List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);

                                // Start the autocomplete intent.
                                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, placeFields).setCountry("VN").build(context);
                                // Request code 1 is the case onActivityResult handles for this
                                // search; the choice is limited to addresses in Vietnam by
                                // setCountry("VN").
                                startActivityForResult(intent, 1);
                                break;
                        }

                        if (alertDialog_ != null) {
                            alertDialog_.setOnShowListener(onShowListener);
                            alertDialog_.show();
                        }

                    }
                });
                android.app.AlertDialog alertDialog1 = builder_.create();
                // The chooser's own close button, separate from the close buttons of the dialogs
                // opened from it.
                alertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, "Đóng", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });

                alertDialog1.show();

            }
        });

        lngText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Created here, but used by every REST call below for the user token and user id.
        session = new UserSessionManager(context);
        // Registering the button allows a normal click to open the context menu built in
        // onCreateContextMenu.
        registerForContextMenu(menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().openContextMenu(menuButton);
            }
        });

        // cellInfoSource, networkSource and locationSource are dereferenced here, so they must be
        // assigned before the view is created.
        cellInfoSource.setListener(new ResultListener() {
            @Override
            public void onResult(CellEvent event) {
                onCellInfoUpdate(event);
            }
        });

        networkSource.setListener(new NetworkEventListener() {
            @Override
            public void onNetworkEvent(NetworkEvent event) {
                setThroughputInfo(event);
            }
        });

        locationSource.setListener(new LocationEventListener() {
            @Override
            public void onLocationFailed() {

            }

            @Override
            public void onLocationEvent(LocationEvent event) {
                // Location events before onMapReady are ignored. The first drawn location comes
                // from a later event, or from onMapReady when lastLocation and cellInfo are
                // already set.
                if (mapReady) {
                    updateMyLocation(event.location);
                }
            }
        });

        int density = getResources().getDisplayMetrics().densityDpi;
        // Only the listed density buckets use the size values from resources. Every other density,
        // including mdpi and xxxhdpi, is sized by adjustForDensity.
        if (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_HIGH
                || density == DisplayMetrics.DENSITY_XHIGH || density == DisplayMetrics.DENSITY_XXHIGH) {
            AppConfig.siteKeyFontSize = getResources().getInteger(R.integer.fontsize_sitekey);
            AppConfig.cellKeyFontSize = getResources().getInteger(R.integer.fontsize_cellkey);
            AppConfig.distanceFontSize = getResources().getInteger(R.integer.fontsize_distance);

            AppConfig.siteCircleRadius = getResources().getInteger(R.integer.circle_site_radius);
            AppConfig.signalRssiRadius = getResources().getInteger(R.integer.signal_rssi_radius);
            AppConfig.btsSignalOffset = getResources().getInteger(R.integer.signal_offset_bts);
        } else {
            AppConfig.adjustForDensity(getResources().getDisplayMetrics().densityDpi);
        }
        Log.e(TAG, "densityDpi=" + getResources().getDisplayMetrics().densityDpi);

        // All shared collections are created here, after the listeners above are installed. A
        // dispatcher event that arrives before this point would find them null; the resulting
        // exceptions are caught in the drawing methods.
        siteMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        sitesByKey = new Hashtable<String, SiteDataInfo>();
        cellLocationsByKey = new Hashtable<String, CellLocationInfo>();
        cellMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        cellServeInfos = new ArrayList<CellServeInfo>();
        cellCoverageMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
        traceLines = new ArrayList<Polyline>();
        years = new ArrayList<>();
        provinces = new ArrayList<>();
        deadPointOverlays = new ArrayList<>();

        // The map is a child fragment of this layout, so it is looked up through the child
        // fragment manager.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapTrack_MapFragment);
        try {
            com.google.android.gms.maps.MapsInitializer.initialize(getActivity().getApplicationContext());

            app.device.names.DeviceNames.warmUp(getContext());
            // Fills the device fields written into saved logs. An empty manufacturer falls back to
            // Build.MANUFACTURER, and the result is capitalized. The model is the market name and
            // the OS version is Build.VERSION.RELEASE.
            app.device.names.DeviceNames.newResolver(getContext()).resolve(new app.device.names.DeviceNames.LookupCallback() {
                @Override
                public void onResult(app.device.names.DeviceNames.DeviceInfo info, Exception e) {
                    manufacturer = info.manufacturer;
                    if (manufacturer == null || manufacturer.equals(""))
                        manufacturer = Build.MANUFACTURER;
                    manufacturer = StringUtils.capitalize(manufacturer);
                    phoneModel = info.marketName;

                    androidVersion = Build.VERSION.RELEASE;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Starts map loading. onMapReady receives the map later, and only then can markers and
        // lines be added.
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap1) {
        googleMap = googleMap1;
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        mapReady = true;
        // Both must already be known; a location alone is drawn by the next location event
        // instead.
        if (lastLocation != null && cellInfo != null) {
            moveCameraToLocation(lastLocation);
            updateMyLocation(lastLocation);
        }
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                // Only site markers lead anywhere: their title is the site key passed to
                // SiteInfoActivity. Clicks on other markers find no id match and do nothing.
                String markerId = marker.getId();
                for (com.google.android.gms.maps.model.Marker siteMarker : siteMarkers) {
                    if (markerId.equals(siteMarker.getId()) == true) {
                        String siteKey = siteMarker.getTitle();
                        Intent intent = new Intent(context, SiteInfoActivity.class);
                        intent.putExtra("siteKey", siteKey);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage("Bạn có muốn vẽ trạm xunh quanh vị trí này không?")
                        .setCancelable(false)
                        .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                // A long press acts like a coordinate search: it replaces the
                                // target marker, centers on the point and fetches sites around it.
                                searchLatLng = latLng;
                                if (targetMarker != null)
                                    targetMarker.remove();
                                MarkerOptions marker = new MarkerOptions();
                                marker.position(searchLatLng);
                                marker.title("Vị trí: " + latLng.toString());
                                targetMarker = googleMap.addMarker(marker);
                                moveCameraToLatLng(searchLatLng);
                                fetchNearestSites();
                            }
                        })
                        .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });

                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Resets to plain site icons around the device by clearing the search point and its
            // marker before fetching.
            case 0:
                showCells = false;
                searchLatLng = null;
                if (targetMarker != null) {
                    targetMarker.remove();
                    targetMarker = null;
                }
                fetchNearestSites();
                break;
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Loại loại bản đồ");
                final CharSequence[] items = {"Mặc định", "Lai", "Vệ tinh", "Địa hình"};
                builder.setSingleChoiceItems(items, mapType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The previous color is saved so that labels are redrawn only when
                                // the chosen map type changes it, for example from normal to
                                // satellite, and not from normal to terrain.
                                int previous = labelColor;
                                // mapType stores the dialog index 0..3, not the value passed to
                                // setMapType(). The two orders differ: index 1 (hybrid) passes 4 and index
                                // 2 (satellite) passes 2.
                                mapType = which;
                                switch (which) {
                                    case 0:
                                        // normal
                                        googleMap.setMapType(1);
                                        break;
                                    case 1:
                                        // hybrid
                                        googleMap.setMapType(4);
                                        break;
                                    case 2:
                                        // satellite
                                        googleMap.setMapType(2);
                                        break;
                                    case 3:
                                        // terrain
                                        googleMap.setMapType(3);
                                        break;

                                }
                                // White labels on the hybrid and satellite maps
                                labelColor = mapType == 1 || mapType == 2 ? Color.WHITE : Color.BLACK;
                                if (previous != labelColor) {
                                    // The redraw waits 200 ms on the current thread's looper. It
                                    // rebuilds the distance label and all site icons in the new
                                    // labelColor.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        // The distance label is recreated only while a distance is
                                        // shown (distanceMeters > 0). It is rebuilt in the new label
                                        // color at the current device position.
                                        if (distanceMeters > 0 && lastLocation != null) {
                                            requireActivity().runOnUiThread(() -> {
                                                if (distanceMarker != null) distanceMarker.remove();
                                                MarkerOptions options = new MarkerOptions();
                                                options.position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                                options.icon(MapIconFactory.createTextIcon((int) distanceMeters + " m", AppConfig.siteKeyFontSize, true, labelColor));
                                                options.anchor(0.5f, 0f);
                                                distanceMarker = googleMap.addMarker(options);
                                            });
                                        }
                                        redrawSites();
                                    }, 200);
                                }
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .setPositiveButton("Đóng", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                            }
                        });

                android.app.AlertDialog alert11 = builder.create();
                alert11.show();

                break;
            case 2:
                // Toggling needs a known location. drawCellTrace removes all trace lines and, when
                // traceOn is now true, draws them again.
                if (lastLocation != null) {
                    traceOn = !traceOn;
                    drawCellTrace();
                } else {
                    DialogUtil.showNoticeDialogFromContext(context, "Chưa bật tọa độ GPS");
                }
                break;
            case 3:

                // Turning outlines off only redraws the sites already loaded. Turning them on
                // fetches again, because the request sends IsFull="1" to ask for cell data.
                if (lastLocation != null) {
                    if (showCells) {
                        showCells = !showCells;
                        // Remove all cell markers
                        redrawSites();
                    } else {
                        showCells = !showCells;
                        // Repaint
                        fetchNearestSites();
                    }
                } else {
                    DialogUtil.showNoticeDialogFromContext(context, "Chưa bật tọa độ GPS");
                }
                break;
            case 5:
                if (lastLocation != null) {
                    // Turning dead points on goes through the selection dialog, which leads to
                    // fetchDeadPoints and drawDeadPoints. drawDeadPoints sets showDeadPoints
                    // afterwards.
                    if (!showDeadPoints) {
                        showDeadPointDialog();
                    } else {
                        showDeadPoints = !showDeadPoints;
                        // The overlays are removed from the map but the list keeps its entries;
                        // drawDeadPoints replaces the list with a new one the next time points are
                        // shown.
                        if (deadPointOverlays.size() > 0) {
                            for (Object overlay : deadPointOverlays) {
                                if (overlay instanceof com.google.android.gms.maps.model.Circle) {
                                    com.google.android.gms.maps.model.Circle circle = (com.google.android.gms.maps.model.Circle) overlay;
                                    circle.remove();
                                } else if (overlay instanceof com.google.android.gms.maps.model.Polygon) {
                                    com.google.android.gms.maps.model.Polygon poly = (com.google.android.gms.maps.model.Polygon) overlay;
                                    poly.remove();
                                }
                            }
                        }
                    }
                } else {
                    DialogUtil.showNoticeDialogFromContext(context, "Chưa bật tọa độ GPS");
                }
                break;
            case 6:
                // After a 100 ms delay the help page opens in WebBrowserActivity. Its base address
                // is read from a system property with a built-in default, and the current time in
                // milliseconds is added as a query value, which makes each address distinct.
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> {
                    try {
                        Bundle bundle = new Bundle();
                        Date now = new Date();
                        bundle.putString("Title", "Thông tin");
                        bundle.putString("FileName", System.getProperty("mobiqos.service", "https://service.example") + "/docs/info_map.html?t=" + now.getTime());
                        bundle.putString("Type", "Link");
                        Intent intent = new Intent(context, WebBrowserActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e("cmdInfo.setOnClickListener", ex.toString());
                    }
                }, 100);

                break;
            case 4:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Log.e(TAG, "onCreateContextMenu");
        menu.setHeaderTitle("Chọn chức năng:");
        menu.add(0, 6, 0, "Thông tin");
        menu.add(0, 0, 1, "Vẽ lại bản đồ");
        menu.add(0, 1, 2, "Chọn loại bản đồ");
        menu.add(0, 2, 3, (!traceOn ? "Bật chế độ đo lưu vết" : "Tắt chế độ đo lưu vết"));
        menu.add(0, 3, 4, (!showCells ? "Hiển thị cánh cell" : "Tắt hiển thị cánh cell"));
        menu.add(0, 5, 5, (!showDeadPoints ? "Hiển thị điểm đen" : "Tắt hiển thị điểm đen"));
        menu.add(0, 4, 6, "Đóng");
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public void onDestroy() {
        googleMap.clear();
        googleMap = null;

        cellMarkers = null;
        siteMarkers = null;
        cellServeInfos = null;
        coverageLines = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        Place place = Autocomplete.getPlaceFromIntent(data);
                        searchLatLng = place.getLatLng();
                        if (searchLatLng != null) {
                            moveCameraToLatLng(searchLatLng);
                            fetchNearestSites();
                        } else {
                            Log.e(TAG, "location search null");
                        }

                    } else if (resultCode == 2) {
                        // Autocomplete returned an error
                        Status status = Autocomplete.getStatusFromIntent(data);
                        Log.e(TAG, status.getStatusMessage());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }


    }

    /**
     * Picks the search center: searchLatLng when set, else the last location, and it does nothing
     * when neither exists. The request is built and posted on the network executor, and
     * SiteListCallback receives the reply. For example, with no search point and the device at
     * 10.1,106.7, the body sends Lat "10.1", Lng "106.7", NumBTS from settings, IsFull and UserId.
     */
    void fetchNearestSites() {

        double latitude = 0;
        double longitude = 0;

        if (searchLatLng != null) {
            latitude = searchLatLng.latitude;
            longitude = searchLatLng.longitude;
        } else {

            if (lastLocation == null)
                return;
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }



        final double lat = latitude;
        final double lng = longitude;

        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            try {
                // This check runs inside the worker, so a call made while a previous request is
                // pending still returns without posting.
                if (loadingSites)
                    return;

                numSites = AppMobiQoS.getInstance().getPrefs().getInt("KEY_SETTINGS_NUM_SITE", 300);
                RestClient restClient = new RestClient();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Lng", String.valueOf(lng));
                jsonObject.put("Lat", String.valueOf(lat));
                jsonObject.put("NumBTS", String.valueOf(numSites));
                // IsFull follows showCells at the moment of the request; toggling outlines later
                // needs another fetch to get cell data.
                jsonObject.put("IsFull", showCells ? "1" : "0");
                jsonObject.put("UserId", session.getUserId());

                loadingSites = true;
                // The progress bar is shown here. The reply handler, SiteListCallback, receives
                // this fragment.
                setProgressVisibility(View.VISIBLE);
                restClient.postAsync("/api/site/search-nearest", session.getUserToken(), jsonObject, new SiteListCallback(this));
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                showToast("Có lỗi khi truy xuất dữ liệu!", Toast.LENGTH_LONG);
            }

        });
    }

    /**
     * Posts the chosen year, province code and signal field for dead points, guarded by
     * loadingDeadPoints the same way fetchNearestSites is guarded by loadingSites.
     * DeadPointCallback receives the reply.
     */
    void fetchDeadPoints(String year, String provinceId, String field) {

        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            try {
                if (loadingDeadPoints)
                    return;

                RestClient restClient = new RestClient();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Field", field);
                jsonObject.put("ProvinceCode", provinceId);
                jsonObject.put("Year", year);
                jsonObject.put("UserId", session.getUserId());

                loadingDeadPoints = true;
                setProgressVisibility(View.VISIBLE);
                restClient.postAsync("/api/dksc/dead-point", session.getUserToken(), jsonObject, new DeadPointCallback(this));
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                showToast("Có lỗi khi truy xuất dữ liệu!", Toast.LENGTH_LONG);
            }

        });
    }

    /**
     * Saving needs more than 10 measured records. After confirmation, a disk task optionally
     * writes a CSV copy and then uploads the whole log as pretty-printed JSON, with dates
     * formatted as dd/MM/yyyy HH:mm:ss.
     */
    void saveLogs() {
        try {
            if (cellServeInfos.size() <= 10) {
                Toast.makeText(context, "Chưa đủ dữ liệu nên không thể lưu!", Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Bạn có muốn lưu dữ liệu đo trên bản đồ hiện tại không?")
                    .setCancelable(false)
                    .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppMobiQoS.executor.getDiskExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setProgressVisibility(View.VISIBLE);
                                        // KEY_SETTINGS_SAVE_LOG_LOCAL defaults to false, so by
                                        // default no local file is written and only the upload
                                        // happens.
                                        boolean saveLocal = AppMobiQoS.getInstance().getPrefs().getBoolean("KEY_SETTINGS_SAVE_LOG_LOCAL", false);
                                        com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
                                        gsonBuilder.setPrettyPrinting();
                                        gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm:ss");
                                        Gson gson = gsonBuilder.create();

                                        LogFileInfo logFile = new LogFileInfo();
                                        logFile.UserName = session.getUserName();
                                        logFile.Type = "ROUTE_MAP";

                                        // The file name joins the type, the upper-cased user name
                                        // and a yyyyMMdd_HHmmss stamp with underscores and ends in
                                        // .csv. It is stored in a per-month folder named yyyyMM
                                        // under LogFiles.
                                        logFile.FileName = logFile.Type + "_" + logFile.UserName.toUpperCase() + "_" + StringUtils.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".csv";
                                        logFile.Manufacturer = manufacturer;
                                        logFile.PhoneModel = phoneModel;
                                        logFile.AndroidVersion = androidVersion;
                                        // The live list object is attached, not a snapshot, so
                                        // records added before serialization runs are included.
                                        logFile.ListLogDetails = cellServeInfos;
                                        String dirName = FileUtil.getOrCreateSubDir(getContext(), "LogFiles/" + StringUtils.formatDate(new Date(), "yyyyMM"));
                                        logFile.FullPath = dirName + "/" + logFile.FileName;
                                        // ok starts true when no local copy is wanted; otherwise
                                        // it holds the result of writing the CSV.
                                        boolean ok = !saveLocal;
                                        if (saveLocal) {
                                            ok = FileUtil.writeFile(logFile.FullPath, logFile.ToCSV());
                                        }

                                        RestClient restClient = new RestClient();

                                        boolean finalOk = ok;
                                        // The upload is sent whether or not the local write
                                        // succeeded. The write result only chooses the message
                                        // shown if the upload itself fails.
                                        restClient.postAsync("/api/log-file/add", session.getUserToken(), gson.toJson(logFile), new okhttp3.Callback() {
                                            @Override
                                            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                                String resultData = response.body().string();
                                                try {
                                                    setProgressVisibility(View.GONE);
                                                    ApiResponse apiResponse = RestClient.parseRestResult(resultData);
                                                    if (apiResponse.code == 0) {
                                                        showError("Đã lưu dữ liệu về máy chủ thành công.");
                                                    } else if (!apiResponse.message.equals("")) {
                                                        showError("Có lỗi khi gửi dữ liệu về máy chủ: " + apiResponse.message);
                                                    } else {
                                                        showError("Có lỗi khi gửi dữ liệu về máy chủ!");
                                                    }

                                                } catch (Exception ex) {
                                                    setProgressVisibility(View.GONE);
                                                    showError("Có lỗi khi gửi log về máy chủ!");
                                                    Log.e(TAG + " saveLogs", ex.toString());
                                                }
                                            }

                                            @Override
                                            public void onFailure(okhttp3.Call call, IOException e) {
                                                setProgressVisibility(View.GONE);
                                                Log.e(TAG + " onFailure", e.toString());
                                                showError(!finalOk ? "Có lỗi khi lưu file log trên điện thoại, vui lòng kiểm tra lại dung lượng trống và quyền truy cập của ứng dụng."
                                                        : "Có lỗi khi gửi dữ liệu về máy chủ.");
                                            }
                                        });
                                    } catch (Exception ex) {
                                        setProgressVisibility(View.GONE);
                                        showError("Có lỗi khi gửi log về máy chủ!");
                                        Log.e(TAG + " saveLogs", ex.toString());
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex) {
            Log.e(TAG + " saveLogs", ex.toString());
        }
    }

    /**
     * Centers on a Location at fixed zoom 16, and does nothing for null. Errors from a map that is
     * not ready yet are logged, not thrown.
     */
    void moveCameraToLocation(Location location) {
        if (location == null)
            return;
        try {

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 16);

            googleMap.animateCamera(update);
        } catch (Exception ex) {
            Log.e("setMapCenter", ex.toString());
        }

    }

    /**
     * Same as moveCameraToLocation, but for a LatLng.
     */
    void moveCameraToLatLng(final LatLng latLng) {
        if (latLng == null) {
            return;
        }
        try {
            CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 16);

            googleMap.animateCamera(update);
        } catch (Exception ex) {
            Log.e("setMapCenterByLatLng", ex.toString());
        }
    }

    /**
     * Runs on the main looper because location events may come from another thread. It replaces
     * the device marker and draws the cell link before storing lastLocation; drawLineToSite relies
     * on that order to compare old and new positions. Then it updates the text fields and decides
     * whether to recenter or refetch. A null location only removes the marker.
     */
    void updateMyLocation(Location location) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (location == null) {
                        if (myLocationMarker != null)
                            myLocationMarker.remove();
                        return;
                    }

                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    if (myLocationMarker != null)
                        myLocationMarker.remove();
                    MarkerOptions marker = new MarkerOptions();
                    marker.position(latLng);
                    marker.title("Vị trí của tôi");
                    myLocationMarker = googleMap.addMarker(marker);

                    drawLineToSite(location);
                    lastLocation = location;

                    // The text prefix shows whether the fix came from GPS or from the network
                    // provider.
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        latText.setText("GPS. Lat: " + DoubleUtils.roundDouble(location.getLatitude(), 5));
                    } else {
                        latText.setText("NET. Lat: " + DoubleUtils.roundDouble(location.getLatitude(), 5));
                    }
                    lngText.setText("Long: " + DoubleUtils.roundDouble(location.getLongitude(), 5));
                    accuracyText.setText("Acc: " + (int) location.getAccuracy() + " m");
                    if (location.hasSpeed() && location.getSpeed() > 0) {
                        speedText.setVisibility(View.VISIBLE);
                        // Location speed is in m/s and is shown in km/h, so 10 m/s is shown as
                        // 36.0 km/h. The label is hidden when speed is missing or zero.
                        speedText.setText("Speed: " + Double.toString(DoubleUtils.roundDouble(location.getSpeed() * 3.6, 1)) + " km/h ");
                    } else {
                        speedText.setVisibility(View.INVISIBLE);
                    }
                    // Only the first drawn location moves the camera and loads sites. Later ones
                    // reload sites only when the serving site is not on the map and no search
                    // point is set, so a user search is not replaced.
                    if (autoCenter) {
                        autoCenter = false;
                        moveCameraToLocation(location);
                        fetchNearestSites();

                    } else if (cellInfo.hasCell()) {
                        // Refresh sites when the serving site is not on the map
                        if (sitesByKey.containsKey(cellInfo.cellData.SiteKey) == false && searchLatLng == null)
                            fetchNearestSites();
                    }

                } catch (Exception ex) {
                    Log.e("setMyLocation", ex.toString());
                }
            }
        });

    }

    /**
     * Converts density-independent pixels with the current display metrics; for example 20 dp
     * becomes 40 px on a screen with density 2.0.
     */
    int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds an image from two parts: the window's display layout taken from its drawing cache,
     * with the map snapshot painted over it. The JPEG is saved under a timestamped path and the
     * user is offered a share dialog.
     */
    void captureScreen() {
        try {
            GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    View rootHeight = getActivity().getWindow().getDecorView().findViewById(R.id.layout_display_map_cell);
                    rootHeight.setDrawingCacheEnabled(true);

                    Bitmap screenShot = getActivity().getWindow().getDecorView().findViewById(R.id.layout_display_map_cell).getDrawingCache();
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.mapTrack_LayoutSignal);
                    Bitmap result = Bitmap.createBitmap(screenShot.getWidth(), screenShot.getHeight(), screenShot.getConfig());

                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(screenShot, 0f, 0f, null);
                    // The map bitmap is drawn below the signal panel, offset by the panel's
                    // height, so the cell and location text above the map stays visible in the
                    // capture.
                    canvas.drawBitmap(bitmap, 0f, linearLayout.getHeight(), null);


                    // Try to create ScreenShot directory
                    FileUtil.makeExternalDir("/MobiQoS/ScreenShot");

                    // Default status to save
                    boolean status = true;

                    screenshotPath = FileUtil.buildTimestampedPath("ScreenShot/Capture") + ".jpg";
                    try {
                        // JPEG quality 90. Any write failure sets status to false, which shows the
                        // error notice instead of the share dialog.
                        OutputStream fout = new FileOutputStream(screenshotPath);
                        result.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.flush();
                        fout.close();
                    } catch (Exception ex) {
                        Log.e("captureScreen", ex.toString());
                        status = false;
                    }

                    if (status == true) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Đã chụp hình thành công " + screenshotPath + ".\nBạn có muốn chia sẻ không?")
                                .setCancelable(false)
                                .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The file is shared through a FileProvider whose
                                        // authority is the package name plus ".provider", and the
                                        // chooser grants read permission on that URI.
                                        Uri screenShotUrl = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(screenshotPath));
                                        androidx.core.app.ShareCompat.IntentBuilder intentBuilder = androidx.core.app.ShareCompat.IntentBuilder.from(getActivity());
                                        intentBuilder.setStream(screenShotUrl);
                                        intentBuilder.setType("text/html");
                                        intentBuilder.setSubject("MobiQoS Screen Capture");
                                        Intent intent = intentBuilder.getIntent();
                                        Intent shareIntent = intent.setAction(Intent.ACTION_SEND)
                                                .setDataAndType(screenShotUrl, "image/*")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(shareIntent, "Share Screen Capture"));
                                    }
                                })
                                .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {

                        DialogUtil.showNoticeDialogFromContext(context, "Có lỗi, không thể chụp màn hình!");
                    }
                }
            };
            googleMap.snapshot(callback);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the main looper, so it can be called from network and disk callbacks.
     */
    void showError(String message) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                DialogUtil.showNoticeDialogFromContext(context, message);
            }
        });
    }

    /**
     * Redraws a loaded log. It removes all but the newest point marker, adds one circle per record
     * colored by its level, centers on the middle record and redraws traces. The existing first
     * marker is kept on the map. An empty list returns without any change.
     */
    void showMeasuredPoints() {
        AppMobiQoS.executor.getMainExecutor().execute(() -> {
            try {
                if (cellServeInfos.size() == 0)
                    return;
                setProgressVisibility(View.VISIBLE);
                while (cellMarkers.size() > 1) {
                    cellMarkers.get(0).remove();

                    cellMarkers.remove(0);
                }

                for (CellServeInfo siteInfo : cellServeInfos) {

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(siteInfo.getLatLng());
                    markerOptions.icon(MapIconFactory.createCircleIcon(NetworkUtils.getRssiColor(siteInfo.Level)));
                    markerOptions.title(siteInfo.getCellKey());
                    markerOptions.snippet(AppConfig.signalMetricNames.get(siteInfo.CellType) + ": " + siteInfo.Level);
                    markerOptions.anchor(0.5f, 0.5f);

                    com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(markerOptions);
                    cellMarkers.add(marker);

                }
                setProgressVisibility(View.GONE);
                // The camera moves to the entry at index round((size - 1) / 2). For example, 10
                // points gives index 5 and one point index 0.
                int position = Math.round(((float) (cellServeInfos.size() - 1) / 2f));

                // The middle record is only a camera target; the other records do not change the
                // zoom.
                CellServeInfo fn = cellServeInfos.get(position);
                moveCameraToLatLng(fn.getLatLng());
                drawCellTrace();
                showToast("Đã hiển thị " + cellServeInfos.size() + " điểm đo trên bản đồ", Toast.LENGTH_LONG);
            } catch (Exception ex) {
                setProgressVisibility(View.GONE);
                showError("Có lỗi khi hiên thị các điểm đo.");
            }

        });

    }

    /**
     * Always removes every trace line first. When traceOn is set, it draws one line from each
     * record to its cell position, skipping the newest record: 5 records give at most 4 lines.
     * drawLineToSite adds the newest one once the next point arrives. Records with no position or
     * unresolvable cell are skipped.
     */
    void drawCellTrace() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    while (traceLines.size() > 0) {
                        traceLines.get(0).remove();
                        traceLines.remove(0);
                    }

                    if (traceOn) {
                        for (int i = 0; i < cellServeInfos.size() - 1; i++) {
                            CellServeInfo si = cellServeInfos.get(i);
                            LatLng fLatLng = si.getLatLng();
                            if (fLatLng == null)
                                continue;

                            // findCellLatLng may query the server for cells missing from
                            // cellLocationsByKey, so each uncached cell in the log costs a request
                            // during the redraw.
                            LatLng tLatLng = findCellLatLng(si.CellKey, si.SiteKey);
                            if (tLatLng == null)
                                continue;
                            Polyline traceLine = googleMap.addPolyline(new PolylineOptions().clickable(false)
                                    .color(NetworkUtils.getRssiColor(si.Level))
                                    .width(3.0F)
                                    .add(fLatLng, tLatLng));
                            traceLines.add(traceLine);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG + " showCellTrace", ex.toString());
                }
            }
        });

    }

    /**
     * Draws the dead points fetched by fetchDeadPoints on the main executor. It then toggles
     * showDeadPoints, shows a count and centers on one point. An empty list only shows a notice
     * and leaves showDeadPoints unchanged.
     */
    void drawDeadPoints() {
        if (deadPoints.size() == 0) {
            showError("Không tìm thấy dữ liệu điểm đen.");
            return;
        }
        AppMobiQoS.executor.getMainExecutor().execute(() -> {
            setProgressVisibility(View.VISIBLE);
            deadPointOverlays = new ArrayList<>();
            for (DeadPointInfo deadPoint : deadPoints) {
                LatLng center = new LatLng(Double.parseDouble(deadPoint.LatPoint), Double.parseDouble(deadPoint.LongPoint));
                Object overlay;
                // The RAN field decides the shape: "3G" points become filled circles of 50 m
                // radius, and every other value a square.
                if (deadPoint.Ran.equals("3G")) {
                    // 3G points are drawn as circles
                    com.google.android.gms.maps.model.CircleOptions circleOptions = new com.google.android.gms.maps.model.CircleOptions();
                    circleOptions.center(center);
                    circleOptions.radius(50.0);
                    circleOptions.strokeColor(Color.BLACK);
                    circleOptions.strokeWidth(1.0F);
                    circleOptions.fillColor(Color.argb(175, 0, 0, 0));
                    overlay = googleMap.addCircle(circleOptions);
                } else {
                    // Other points are drawn as squares around the point
                    ArrayList<LatLng> corners = new ArrayList<>();
                    // The corners lie 50 m from the center at headings -45, 45, 135 and 225
                    // degrees, giving a square about 70.7 m on a side (50 times the square root of
                    // 2).
                    corners.add(com.google.maps.android.SphericalUtil.computeOffset(center, 50.0, -45.0));
                    corners.add(com.google.maps.android.SphericalUtil.computeOffset(center, 50.0, 45.0));
                    corners.add(com.google.maps.android.SphericalUtil.computeOffset(center, 50.0, 135.0));
                    corners.add(com.google.maps.android.SphericalUtil.computeOffset(center, 50.0, 225.0));
                    PolygonOptions polygonOptions = new PolygonOptions();
                    polygonOptions.fillColor(Color.argb(175, 0, 0, 0));
                    polygonOptions.strokeWidth(1.0F);
                    polygonOptions.strokeColor(Color.BLACK);
                    polygonOptions.clickable(true);
                    polygonOptions.addAll(corners);
                    overlay = googleMap.addPolygon(polygonOptions);
                }
                deadPointOverlays.add(overlay);
            }
            setProgressVisibility(View.GONE);
            // XOR with true flips the flag; menu item 5 reaches here only while it is false, so it
            // ends up true.
            showDeadPoints ^= true;
            showToast("Đã hiển thị " + deadPoints.size() + " điểm đen thành công", Toast.LENGTH_LONG);
            try {
                // The camera target index is round(size / 2), for example index 2 for 4 points.
                // Any exception in this step is caught and printed.
                int position = Math.round(deadPoints.size() / 2.0F);
                moveCameraToLatLng(new LatLng(Double.parseDouble(deadPoints.get(position).LatPoint), Double.parseDouble(deadPoints.get(position).LongPoint)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Clears site icons, cell labels and the coverage overlay, then draws sitesByKey again in one
     * of two modes chosen by showCells. Both modes then redraw the cell link and traces, hide the
     * progress bar and show how many sites had coordinates. It runs on the main executor and
     * always starts from new marker and line lists.
     */
    void redrawSites() {
        AppMobiQoS.executor.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    setProgressVisibility(View.VISIBLE);

                    if (siteMarkers.size() > 0) {
                        for (com.google.android.gms.maps.model.Marker marker : siteMarkers) {
                            marker.remove();
                        }
                    }

                    if (cellCoverageMarkers.size() > 0) {
                        for (com.google.android.gms.maps.model.Marker marker : cellCoverageMarkers) {
                            marker.remove();
                        }
                    }

                    if (coverageOverlay != null) {
                        coverageOverlay.remove();
                    }

                    siteMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
                    cellCoverageMarkers = new ArrayList<com.google.android.gms.maps.model.Marker>();
                    coverageLines = new ArrayList<PolylineOptions>();

                    int count = 0;

                    if (showCells == false) {
                        for (SiteDataInfo siteInfo : sitesByKey.values()) {
                            final SiteDataInfo site = siteInfo;
                            final LatLng latLng = siteInfo.getLatLng();

                            if (latLng == null)
                                continue;
                            final Handler handler = new Handler(Looper.getMainLooper());
                            // Each site icon is posted as its own main-looper task, so siteMarkers
                            // fills only after this loop and the toast have finished. count
                            // includes only sites with coordinates.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(new LatLng(latLng.latitude, latLng.longitude));
                                    // The signal icon gets the context, the site's Is4g flag, its
                                    // key and the current label color.
                                    markerOptions.icon(MapIconFactory.createSignalIcon(context, site.Is4g, site.SiteKey, labelColor));
                                    markerOptions.title(site.SiteKey);
                                    markerOptions.anchor(0.5f, 0.2f);
                                    siteMarkers.add(googleMap.addMarker(markerOptions));

                                }
                            });

                            count++;
                        }

                        drawLineToSite(lastLocation);
                        drawCellTrace();
                        setProgressVisibility(View.GONE);
                        showToast("Đã hiển thị " + count + " trạm trên bản đồ.", Toast.LENGTH_LONG);
                    } else {
                        for (SiteDataInfo siteInfo : sitesByKey.values()) {

                            final SiteDataInfo site = siteInfo;
                            final LatLng latLng = siteInfo.getLatLng();
                            if (latLng == null)
                                continue;

                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(new LatLng(latLng.latitude, latLng.longitude));
                                    markerOptions.icon(MapIconFactory.createTextWithDotIcon(site.SiteKey, labelColor));
                                    markerOptions.title(site.SiteKey);
                                    markerOptions.anchor(0.5f, 0.1f);

                                    siteMarkers.add(googleMap.addMarker(markerOptions));
                                }
                            });

                            // Coverage
                            ArrayList<ArrayList<LatLng>> cellLatLngList = siteInfo.getListCellCoords();
                            ArrayList<String> cellKeys = siteInfo.getListCells();
                            if (cellLatLngList != null) {

                                // Fill coverage lines
                                for (ArrayList<LatLng> latLngList : cellLatLngList) {
                                    PolylineOptions line = new PolylineOptions()
                                            .clickable(false)
                                            .color(Color.RED)
                                            .width(1);
                                    for (LatLng ll : latLngList) {
                                        line.add(ll);
                                    }
                                    // The first vertex is repeated at the end, closing each sector
                                    // outline.
                                    line.add(latLngList.get(0));
                                    coverageLines.add(line);
                                }

                                // Draw labels with the last character of the cell key
                                for (int i = 0; i < cellKeys.size(); i++) {
                                    // Sectors with two or fewer points get no label, because the
                                    // label goes on the third point (index 2).
                                    if (cellLatLngList.get(i).size() <= 2)
                                        continue;
                                    String label = cellKeys.get(i);
                                    // The label is the key's last character, or for LTE keys the
                                    // last character before "_LTE". For example "ABC1" gives "1"
                                    // and "ABCDE12_LTE" gives "2".
                                    if (!label.endsWith("_LTE"))
                                        label = label.substring(label.length() - 1);
                                    else
                                        label = label.substring(0, label.length() - 4).substring(label.length() - 5);
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(cellLatLngList.get(i).get(2));
                                    markerOptions.icon(MapIconFactory.createTextIcon(label, AppConfig.cellKeyFontSize, false, labelColor));
                                    markerOptions.anchor(0.5f, 0.5f);
                                    cellCoverageMarkers.add(googleMap.addMarker(markerOptions));
                                }

                            }

                            count++;
                        }

                        // Draw coverage lines as a tile overlay
                        RouteTileProvider tileProvider = new RouteTileProvider(coverageLines);
                        coverageOverlay = googleMap.addTileOverlay(new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(tileProvider));

                        drawLineToSite(lastLocation);
                        drawCellTrace();
                        setProgressVisibility(View.GONE);
                        showToast("Đã hiển thị " + count + " trạm trên bản đồ.", Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    setProgressVisibility(View.GONE);
                    Log.e(TAG, e.toString());
                    showToast("Có lỗi khi hiển thị dữ liệu", Toast.LENGTH_LONG);
                }
            }
        });


    }

    /**
     * Finds where a cell is drawn. First it checks the cache, then with outlines off the site from
     * sitesByKey, and last the server, whose reply is cached. With showCells on, cell coordinates
     * are used when both are non-empty, otherwise the site's. With it off, the site's are always
     * used. It returns null when nothing is found or an exception is caught.
     */
    LatLng findCellLatLng(String cellKey, String siteKey) {

        LatLng cellLatLng = null;
        try {
            if (cellLocationsByKey.containsKey(cellKey)) {
                CellLocationInfo cellInfo = cellLocationsByKey.get(cellKey);
                if (showCells) {
                    if (cellInfo.CellLat.equals("") || cellInfo.CellLng.equals(""))
                        cellLatLng = new LatLng(Double.parseDouble(cellInfo.SiteLat), Double.parseDouble(cellInfo.SiteLng));
                    else
                        cellLatLng = new LatLng(Double.parseDouble(cellInfo.CellLat), Double.parseDouble(cellInfo.CellLng));
                } else
                    cellLatLng = new LatLng(Double.parseDouble(cellInfo.SiteLat), Double.parseDouble(cellInfo.SiteLng));
            } else if (!showCells && sitesByKey.containsKey(siteKey)) {
                cellLatLng = sitesByKey.get(siteKey).getLatLng();
            }

            if (cellLatLng == null) {
                RestClient restClient = new RestClient();
                // postForResult blocks until the reply arrives. The body is the cell key wrapped
                // in double quotes.
                ApiResponse apiResponse = restClient.postForResult("/api/cell/get-location", session.getUserToken(), "\"" + cellKey + "\"");
                if (apiResponse.code == 0) {
                    JSONObject jsonObject = apiResponse.asObject();
                    JSONObject jsonCellLocation = jsonObject.getJSONObject("CellLocation");
                    CellLocationInfo cellInfo = new Gson().fromJson(jsonCellLocation.toString(), CellLocationInfo.class);
                    cellLatLng = showCells ? (cellInfo.CellLat.equals("") || cellInfo.CellLng.equals("") ? new LatLng(Double.parseDouble(cellInfo.SiteLat), Double.parseDouble(cellInfo.SiteLng)) : new LatLng(Double.parseDouble(cellInfo.CellLat), Double.parseDouble(cellInfo.CellLng))) : new LatLng(Double.parseDouble(cellInfo.SiteLat), Double.parseDouble(cellInfo.SiteLng));
                    cellLocationsByKey.put(cellKey, cellInfo);
                }
            }
        } catch (
                Exception e) {
            Log.e(TAG, e.toString());
        }

        return cellLatLng;
    }


    /**
     * On a network task, loads the year list and province list once each, keeping them for later
     * opens, and stops with a notice on any empty or failed reply. It then builds the selection
     * dialog on the main executor, with three spinners preset to the last chosen positions.
     */
    void showDeadPointDialog() {
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            RestClient restClient = new RestClient();
            setProgressVisibility(View.VISIBLE);
            if (years.size() == 0) {
                try {
                    ApiResponse yearResult = restClient.postForResult("/api/dksc/get-years", session.getUserToken(), "");
                    if (yearResult.code == 0) {
                        JSONArray jsonArray = yearResult.asArray();
                        Gson gson = new Gson();
                        // StringListType and ProvinceListType supply the generic list types Gson
                        // needs, as the TypeToken in the station search does.
                        Type listType = new StringListType().getType();
                        years = gson.fromJson(jsonArray.toString(), listType);
                        if (years.size() > 0) {
                            yearIndex = 0;
                        } else {
                            setProgressVisibility(View.GONE);
                            showError("Chưa có dữ liệu năm đo kiểm.");
                            return;
                        }
                    } else {
                        setProgressVisibility(View.GONE);
                        showError("Có lỗi khi lấy danh mục năm đo kiểm.");
                        return;
                    }
                } catch (Exception e) {
                    setProgressVisibility(View.GONE);
                    showError("Có lỗi khi lấy danh mục năm đo kiểm.");
                    Log.e(TAG, e.toString());
                    return;
                }
            }
            if (provinces.size() == 0) {
                ApiResponse provinceResult;
                try {
                    provinceResult = restClient.postForResult("/api/cat/provinces-deadpoint", session.getUserToken(), "\"" + session.getUserId() + "\"");
                    if (provinceResult.code == 0) {
                        JSONArray jsonArray1 = provinceResult.asArray();
                        Gson gson1 = new Gson();
                        Type listType1 = new ProvinceListType().getType();
                        provinces = gson1.fromJson(jsonArray1.toString(), listType1);
                        if (provinces.size() > 0) {
                            // An "all provinces" entry is put first and selected. Province lists
                            // fetched later keep this extra entry because they are loaded only
                            // once.
                            provinces.add(0, new ProvinceInfo("", "Tất cả"));
                            provinceIndex = 0;
                        } else {
                            setProgressVisibility(View.GONE);
                            showError("Không có dữ liệu tỉnh do bạn quản lý.");
                            return;
                        }
                    } else {
                        setProgressVisibility(View.GONE);
                        showError("Có lỗi khi lấy danh mục tỉnh.");
                        return;
                    }
                } catch (Exception e) {
                    setProgressVisibility(View.GONE);
                    showError("Có lỗi khi lấy danh mục tỉnh.");
                    Log.e(TAG, e.toString());
                    return;
                }
            }
            setProgressVisibility(View.GONE);

            AppMobiQoS.executor.getMainExecutor().execute(() -> {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.layout_dialog_choose_deadpoint_map, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Dữ liệu");
                builder.setMessage("Chọn dữ liệu");
                builder.setView(view);
                builder.setPositiveButton("Xem", null);

                builder.setNegativeButton("Đóng", null);

                final android.app.AlertDialog alertDialog = builder.create();
                Spinner spinnerYear = (Spinner) view.findViewById(R.id.deadpoint_spinnerYear);
                Spinner spinnerValue = (Spinner) view.findViewById(R.id.deadpoint_spinnerValue);

                Spinner spinnerProvince = view.findViewById(R.id.deadpoint_spinnerProvince);
                final ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, years);
                yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerYear.setAdapter(yearAdapter);
                spinnerYear.setSelection(yearIndex);

                final ArrayAdapter<ProvinceInfo> provinceAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, provinces);
                provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerProvince.setAdapter(provinceAdapter);
                spinnerProvince.setSelection(provinceIndex);

                final ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, valueLabels);
                valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerValue.setAdapter(valueAdapter);
                spinnerValue.setSelection(valueIndex);
                // The show listener gets the dialog and the three spinners, so it can read the
                // selections when the view button is pressed.
                alertDialog.setOnShowListener(new DeadPointDialogShowListener(this, alertDialog, spinnerValue, spinnerYear, spinnerProvince));


                alertDialog.show();
            });

        });
    }

    /**
     * Needs both a location and a cell event. It redraws the link from the device to the serving
     * cell and, when the rounded distance changed, the distance label. It then records a measured
     * point: a new record and marker when the position differs from lastLocation or no marker
     * exists, otherwise it replaces the last record and marker. Calls come from location updates
     * and cell updates, so repeated cell events at one position only update that point.
     */
    void drawLineToSite(Location myLocation) {
        if (myLocation == null)
            return;
        try {
            if (cellInfo == null)
                return;

            if (cellLink != null) {
                cellLink.remove();
            }
            LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            if (cellInfo.cellData != null) {
                String siteKey = cellInfo.cellData.SiteKey;
                cellLatLng = findCellLatLng(cellInfo.cellData.CellKey, siteKey);

                if (cellLatLng != null) {
                    cellLink = googleMap.addPolyline(new PolylineOptions().clickable(false)
                            .color(NetworkUtils.getRssiColor(cellInfo.level))
                            .width(4.0F)
                            .add(myLatLng, cellLatLng));

                    // The distance is rounded to whole meters. A zero distance or the same value
                    // as before keeps the old label, so 152.4 m then 152.2 m both give 152 and
                    // nothing is redrawn.
                    double distance = Math.round(LocationUtil.distanceBetween(myLatLng, cellLatLng));
                    if (distance > 0 && distance != distanceMeters) {
                        distanceMeters = distance;
                        if (distanceMarker != null)
                            distanceMarker.remove();
                        MarkerOptions options = new MarkerOptions();
                        options.position(myLatLng);
                        options.icon(MapIconFactory.createTextIcon((int) distanceMeters + " m", AppConfig.siteKeyFontSize, true, labelColor));
                        options.anchor(0.5f, 0f);
                        distanceMarker = googleMap.addMarker(options);
                    }
                }
            }
            // Add a new measured point when the location changed, otherwise replace the last one

            if (cellMarkers.size() == 0 || lastLocation == null || lastLocation.getLatitude() != myLocation.getLatitude() || lastLocation.getLongitude() != myLocation.getLongitude()) {

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(myLatLng);
                markerOptions.icon(MapIconFactory.createCircleIcon(NetworkUtils.getRssiColor(cellInfo.level)));
                markerOptions.title(cellInfo.hasCell() ? cellInfo.cellData.CellKey : cellInfo.cellId);
                markerOptions.snippet(AppConfig.signalMetricNames.get(cellInfo.cellType) + ": " + cellInfo.level);
                markerOptions.anchor(0.5f, 0.5f);

                com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(markerOptions);
                cellMarkers.add(marker);

                // Save network info to list
                CellServeInfo siteInfo = cellInfo.toCellServeInfo();
                siteInfo.Longitude = DoubleUtils.roundDouble(myLocation.getLongitude(), 7);
                siteInfo.Latitude = DoubleUtils.roundDouble(myLocation.getLatitude(), 7);
                siteInfo.Accuracy = myLocation.getAccuracy();

                // Assign throughput if available
                if (throughputInfo != null && throughputInfo.transportType.equals(AppConfig.NetworkType.mobile)) {
                    siteInfo.TransportType = throughputInfo.transportType;
                    if (throughputInfo.download > 0)
                        siteInfo.Download = throughputInfo.download;
                    if (throughputInfo.upload > 0)
                        siteInfo.Upload = throughputInfo.upload;
                }



                cellServeInfos.add(siteInfo);

                // The line goes to the previous record, the one drawCellTrace also draws, so the
                // newest record stays without a line until the next point arrives.
                if (traceOn == true && cellServeInfos.size() > 1) {
                    // Draw trace for the previous point
                    CellServeInfo si = cellServeInfos.get(cellServeInfos.size() - 2);
                    LatLng fLatLng = si.getLatLng();
                    LatLng tLatLng = findCellLatLng(si.CellKey, si.SiteKey);
                    if (fLatLng != null && tLatLng != null) {
                        Polyline traceLine = googleMap.addPolyline(new PolylineOptions().clickable(false)
                                .color(NetworkUtils.getRssiColor(si.Level))
                                .width(3.0F)
                                .add(fLatLng, tLatLng));
                        traceLines.add(traceLine);
                    }
                }

            } else if (cellMarkers.size() > 0 && cellServeInfos.size() > 0 && (lastLocation != null && lastLocation.getLatitude() == myLocation.getLatitude() && lastLocation.getLongitude() == myLocation.getLongitude())) {
                CellServeInfo siteInfo = cellInfo.toCellServeInfo();
                siteInfo.Longitude = DoubleUtils.roundDouble(myLocation.getLongitude(), 7);
                siteInfo.Latitude = DoubleUtils.roundDouble(myLocation.getLatitude(), 7);
                siteInfo.Accuracy = myLocation.getAccuracy();

                // Assign throughput if available
                if (throughputInfo != null && throughputInfo.transportType.equals(AppConfig.NetworkType.mobile)) {
                    siteInfo.TransportType = throughputInfo.transportType;
                    if (throughputInfo.download > 0)
                        siteInfo.Download = throughputInfo.download;
                    if (throughputInfo.upload > 0)
                        siteInfo.Upload = throughputInfo.upload;

                }

                cellServeInfos.set(cellServeInfos.size() - 1, siteInfo);

                cellMarkers.get(cellMarkers.size() - 1).remove();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(myLatLng);
                markerOptions.icon(MapIconFactory.createCircleIcon((NetworkUtils.getRssiColor(cellInfo.level))));
                markerOptions.title(cellInfo.hasCell() ? cellInfo.cellData.CellKey : cellInfo.cellId);
                markerOptions.snippet(AppConfig.signalMetricNames.get(cellInfo.cellType) + ": " + cellInfo.level);
                markerOptions.anchor(0.5f, 0.5f);

                com.google.android.gms.maps.model.Marker markerNew = googleMap.addMarker(markerOptions);
                cellMarkers.set(cellMarkers.size() - 1, markerNew);
            }

        } catch (Exception ex) {
            Log.e(TAG + " showLineToSite", ex.toString());
        }
    }

    /**
     * Opens the log picker. Picking a log posts its id to the history details endpoint on the
     * network executor, and CellServeCallback receives this fragment to handle the reply.
     */
    void showHistory() {
        historyDialog = LogChooserFragment.newInstance(new LogChooserFragment.LogSelectListener() {
            @Override
            public void onLogSelected(LogDetail item) {

                Logger.debug(TAG, item.getFileName());
                AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
                    try {
                        RestClient restClient = new RestClient();
                        setProgressVisibility(View.VISIBLE);
                        restClient.postAsync("/api/log-file/get-history-details", session.getUserToken(), item.getId(), new CellServeCallback(TrackMapFragment.this));
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                        showError("Có lỗi khi truy xuất dữ liệu!");
                    }
                });

            }
        });
        historyDialog.show(getParentFragmentManager(), null);
    }

    /**
     * Posts to the main looper so callers on worker threads can show toasts.
     */
    void showToast(final String message, int duration) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /**
     * A null event keeps the previous throughput values.
     */
    void setThroughputInfo(NetworkEvent event) {
        if (event == null)
            return;

        throughputInfo = event;
    }

    void setProgressVisibility(int visibility) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }

    /**
     * Updates the cell labels on the main looper. A missing cell or empty key shows "UNKNOWN", and
     * keys over 12 characters are cut to 8 plus "...", so a 13-character key shows its first 8.
     * The full key is kept in cellKey. The LAC label shows the eNB id for 4G, and the level label
     * is named RSRP, RSCP or RxLev by cell type.
     */
    void showCellInfo(CellEvent info) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Update display with the serving cell key
                    String cell_key = (info.cellData == null || info.cellData.CellKey.equals("") ? "UNKNOWN" : info.cellData.CellKey);


                    ciText.setText("CI:" + info.ci);
                    if (cell_key.length() <= 12)
                        cellText.setText("Cell: " + cell_key);
                    else
                        cellText.setText("Cell: " + cell_key.substring(0, 8) + "...");
                    cellKey = cell_key;
                    if (info.cellType.equalsIgnoreCase("4G")) {
                        lacText.setText("eNB: " + info.nodeId);
                        levelText.setText("RSRP: " + info.level);
                    } else if (info.cellType.equalsIgnoreCase("3G")) {
                        lacText.setText("LAC: " + info.lac);
                        levelText.setText("RSCP: " + info.level);
                    } else {
                        lacText.setText("LAC: " + info.lac);
                        levelText.setText("RxLev: " + info.level);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Clearing needs at least two records. After confirmation it removes all trace lines, but
     * keeps the newest point marker and the newest record. drawLineToSite can then still replace
     * them in place if the device has not moved.
     */
    void clearData() {
        try {
            if (cellServeInfos.size() <= 1) {
                Toast.makeText(context, "Chưa có dữ liệu nên không thể xóa!", Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Bạn có muốn xóa hết dữ liệu đo trên bản đồ hiện tại không?")
                    .setCancelable(false)
                    .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            while (cellMarkers.size() > 1) {
                                cellMarkers.get(0).remove();
                                cellMarkers.remove(0);
                            }

                            // Remove cell trace
                            while (traceLines.size() > 0) {
                                traceLines.get(0).remove();
                                traceLines.remove(0);
                            }

                            // Remove log data
                            while (cellServeInfos.size() > 1) {
                                cellServeInfos.remove(0);
                            }
                            Toast.makeText(context, "Xóa dữ liệu thành công!", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Stores the event before drawing, because showCellInfo and drawLineToSite both read the new
     * serving cell. The link is redrawn at the last known position without waiting for a new
     * location.
     */
    void onCellInfoUpdate(CellEvent event) {
        cellInfo = event;
        showCellInfo(event);
        drawLineToSite(lastLocation);
    }

}
