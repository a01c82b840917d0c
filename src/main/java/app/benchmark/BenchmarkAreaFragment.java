/*
 * Shows a map screen that colours provinces or districts by an averaged measurement, chosen by
 * year, field and area type. On view creation it asks for the map asynchronously and starts a
 * location task that keeps lastLocation and the own-location marker current. It also requests the
 * list of years, and RegionYearsCallback then picks the first year and calls loadBenchmarkData.
 * That request's BenchmarkDataCallback fills areaInfos and calls loadRegion for each region, which
 * reads the shape from an encrypted cache file or from the server and hands it to drawRegion. Each
 * drawn or skipped region goes through onRegionLoaded, which hides the progress bar once every row
 * in areaInfos is accounted for.
 */
package app.benchmark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.WebBrowserActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.DkscAreaBMInfo;
import com.telnelix.mobiqos.data.model.RegionInfo;

import app.model.ApiResponse;
import app.network2.FusedLocationTask;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.util.CryptoUtil;
import app.util.FileUtil;
import app.util.NetworkUtils;
import app.util.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class BenchmarkAreaFragment extends BaseFragment implements OnMapReadyCallback {
    GoogleMap map;
    SupportMapFragment mapFragment;
    /**
     * Keys are the region ids reported through onRegionLoaded for the current load, and only their
     * presence matters. BenchmarkDataCallback replaces the table with an empty one before each
     * load, and rows without an id are counted under 0L.
     */
    Hashtable<Long, Boolean> loadedRegions;
    /**
     * Set only when onMapReady runs with a location permission granted. It guards centring from
     * the location listener and from the my-location button.
     */
    boolean mapReady = false;
    /**
     * Stays true until a fix that arrives after the map is ready centres the camera. Later fixes
     * only move the marker.
     */
    boolean firstFix = true;
    Location lastLocation;
    Marker myLocationMarker;
    /**
     * Holds every polygon drawn for the current data. BenchmarkDataCallback calls remove() on each
     * and replaces the list before new shapes are drawn.
     */
    ArrayList<Polygon> mapPolygons;

    ImageButton infoButton, myLocButton, mapTypeButton, dataButton;
    TextView nameText;

    /**
     * True from the start of a data request until that request fails, returns no rows, or has
     * every region reported. loadBenchmarkData does nothing while it is set.
     */
    boolean loading = false;
    /**
     * These are the values sent with the next data request. field holds a code from fieldCodes,
     * and the default RSCP matches the default fieldIndex of 2.
     */
    String year = "", field = "RSCP";
    /**
     * These are the dialog selections. fieldIndex indexes both fieldCodes and fieldLabels.
     * typeIndex is sent as the request's Type and also decides whether a polygon click shows the
     * district.
     */
    int yearIndex = 0, fieldIndex = 2, typeIndex = 0, mapTypeIndex = 0;
    String[] areaTypes = {"Tỉnh", "Huyện"};
    /**
     * fieldCodes and fieldLabels must stay index-aligned: index 2 gives the code RSCP and the
     * label RSCP (3G), and index 4 gives RSRP and RSRP (4G).
     */
    String[] fieldCodes = {"RXLEV", "RXQUAL", "RSCP", "ECNO", "RSRP", "RSRQ", "MOS", "SINR"};
    String[] fieldLabels = {"RXLEV (2G)", "RXQUAL", "RSCP (3G)", "ECNO", "RSRP (4G)", "RSRQ", "MOS", "SINR"};
    /**
     * Rows of the latest data response, set by BenchmarkDataCallback. It is null until the first
     * response and is read by onRegionLoaded and the polygon click handler.
     */
    ArrayList<DkscAreaBMInfo> areaInfos;
    /**
     * RegionYearsCallback replaces this list. The data button refuses to open its dialog while it
     * is empty.
     */
    ArrayList<String> years;

    /**
     * Animates the camera to the location at zoom 7. It uses map directly, so a call before
     * onMapReady throws inside the try and is only logged.
     */
    void centerMap(Location location) {
        if (location == null) return;

        try {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 7);
            map.animateCamera(update);
        } catch (Exception e) {
            Log.e("setMapCenter", e.toString());
        }
    }

    /**
     * Runs on the main looper, so any thread may call it. With a null location only the existing
     * marker's remove() is called. Otherwise the old marker's remove() is called before the field takes the
     * new marker, so the field holds only the latest one.
     */
    void updateMyLocationMarker(Location location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (location == null) {
                        if (myLocationMarker != null) myLocationMarker.remove();
                        return;
                    }

                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                    if (myLocationMarker != null) {
                        myLocationMarker.remove();
                    }

                    myLocationMarker = map.addMarker(new MarkerOptions().position(latLng).title("Vị trí của tôi"));
                } catch (Exception e) {
                    Log.e("setMyLocation", e.toString());
                }
            }
        });
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map is stored before the permission check, so the type dialog and polygon drawing can
        // still use it without permission. In that case mapReady stays false, which turns off the
        // location button and first-fix centring.
        map = googleMap;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.getUiSettings().setZoomControlsEnabled(true);
        mapReady = true;

        // A fix that arrived before the map was ready is shown now. firstFix is not cleared here,
        // so the next fix centres the camera again.
        if (lastLocation != null) {
            centerMap(lastLocation);
            updateMyLocationMarker(lastLocation);
        }


        // Polygon tags hold the region id set in drawRegion. A click looks for rows with that id
        // and shows the province, plus the district when typeIndex is 1, along with the current
        // field's label and value.
        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                for (DkscAreaBMInfo areaInfo : areaInfos) {
                    Long regionId = (Long) polygon.getTag();
                    if (areaInfo.RegionId == regionId) {
                        String label = fieldLabels[fieldIndex];
                        if (typeIndex == 0) {
                            showMessage("Tỉnh: " + areaInfo.ProvinceName + "\n" + label + " trung bình: " + areaInfo.Value);
                        }

                        if (typeIndex == 1) {
                            showMessage("Tỉnh: " + areaInfo.ProvinceName + "\nHuyện: " + areaInfo.District + "\n" + label + " trung bình: " + areaInfo.Value);
                        }
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_benchmark_area, container, false);

        // The map is a child fragment declared in the layout, so it is looked up through the child
        // fragment manager. Its getMapAsync call waits until onViewCreated.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.benmarkArea_MapFragment);
        progressBar = view.findViewById(R.id.benmarkArea_ProgressBar);
        myLocButton = view.findViewById(R.id.cmdBenmarkArea_MyLoc);
        dataButton = view.findViewById(R.id.cmdBenmarkArea_Data);
        mapTypeButton = view.findViewById(R.id.cmdBenmarkArea_MapType);
        infoButton = view.findViewById(R.id.cmdBenmarkArea_Info);
        nameText = view.findViewById(R.id.txtBenmarkArea_NameValue);

        // Matches the default field at index 2, so the label is correct before the user makes any
        // selection.
        nameText.setText("RSCP (3G)");
        setProgressVisibility(View.GONE);

        myLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastLocation != null && mapReady) {
                    centerMap(lastLocation);
                }
            }
        });

        // Created here so the data button, drawRegion and BenchmarkDataCallback find lists even
        // before any response arrives.
        years = new ArrayList<>();
        mapPolygons = new ArrayList<>();

        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Loại loại bản đồ");

                builder.setSingleChoiceItems(new CharSequence[]{"Mặc định", "Lai", "Vệ tinh", "Địa hình"}, mapTypeIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saved so the dialog reopens with the current type checked.
                                mapTypeIndex = which;

                                // Map type codes: 1 normal, 4 hybrid, 2 satellite, 3 terrain
                                if (which == 0) {
                                    map.setMapType(1);
                                } else if (which == 1) {
                                    map.setMapType(4);
                                } else if (which == 2) {
                                    map.setMapType(2);
                                } else if (which == 3) {
                                    map.setMapType(3);
                                }

                                dialog.dismiss();
                            }
                        }).setCancelable(false)
                        .setPositiveButton("Đóng", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        dataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one year is needed, because the year spinner's selection is used as an
                // index into years.
                if (years.size() > 0) {
                    View viewInput = getLayoutInflater().inflate(R.layout.layout_benchmark_area_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Dữ liệu");
                    builder.setMessage("Chọn dữ liệu");

                    builder.setView(viewInput);
                    // Null listeners are set here, and the positive button is rewired in onShow.
                    // The dialog then closes only when that handler calls dismiss, which happens
                    // after the selections are read; if reading them throws, the dialog stays
                    // open.
                    builder.setPositiveButton("Xem", null);
                    builder.setNegativeButton("Đóng", null);

                    AlertDialog dialog = builder.create();

                    Spinner valueSpinner = viewInput.findViewById(R.id.benchmarkArea_spinnerValue);
                    Spinner yearSpinner = viewInput.findViewById(R.id.benchmarkArea_spinnerYear);
                    Spinner typeSpinner = viewInput.findViewById(R.id.benchmarkArea_spinnerType);

                    ArrayAdapter<String> adapterYears = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, years);
                    adapterYears.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    yearSpinner.setAdapter(adapterYears);
                    yearSpinner.setSelection(yearIndex);

                    ArrayAdapter<String> adapterType = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, areaTypes);
                    adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(adapterType);
                    typeSpinner.setSelection(typeIndex);

                    ArrayAdapter<String> adapterValue = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, fieldLabels);
                    adapterValue.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    valueSpinner.setAdapter(adapterValue);
                    valueSpinner.setSelection(fieldIndex);

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Selections are copied into the fields before the load,
                                        // because loadBenchmarkData and later polygon clicks read
                                        // these fields. year and field are derived from the same
                                        // indices.
                                        typeIndex = typeSpinner.getSelectedItemPosition();
                                        fieldIndex = valueSpinner.getSelectedItemPosition();
                                        yearIndex = yearSpinner.getSelectedItemPosition();

                                        year = years.get(yearIndex);
                                        field = fieldCodes[fieldIndex];

                                        dialog.dismiss();

                                        nameText.setText(fieldLabels[fieldIndex]);

                                        // If a previous load is still running, nothing is
                                        // requested, although the new selections are saved and the
                                        // label has already changed.
                                        loadBenchmarkData();
                                    } catch (Exception ex) {
                                        showMessage("Có lỗi khi thực hiện.");
                                        Log.e(tag, ex.toString());
                                    }
                                }
                            });
                        }
                    });

                    dialog.show();
                } else {
                    showMessage("Chưa có dữ liệu năm đo kiểm.");
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bundle bundle = new Bundle();
                    Date date = new Date();
                    bundle.putString("Title", "Thông tin");
                    // A fresh timestamp query parameter is added on every open, so each open uses
                    // a different URL. The base address comes from a system property with a
                    // fallback value.
                    bundle.putString("FileName", System.getProperty("mobiqos.service", "https://service.example") + "/docs/info_area.html?t=" + date.getTime());
                    bundle.putString("Type", "Link");

                    Intent intent = new Intent(context, WebBrowserActivity.class);
                    intent.putExtras(bundle);

                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("cmdInfo.setOnClickListener", e.toString());
                }
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // super runs first so that context and preferences are set before the map callback, the
        // location listener and the years request use them.
        mapFragment.getMapAsync(this);

        // One location task is created per view. BaseFragment.onDestroyView stops it and clears
        // the field, so a recreated view starts a new one.
        if (locationProvider == null) {
            locationProvider = new FusedLocationTask(getActivity());
            locationProvider.setListener(new LocationEventListener() {
                @Override
                public void onLocationFailed() {
                    // The first failure shows a dialog and later failures only a toast. A
                    // successful fix also sets the flag, so any failure after a fix shows only a
                    // toast.
                    if (!gpsWarningShown) {
                        gpsWarningShown = true;
                        showMessage("Vui lòng bật GPS.");
                    } else {
                        showToast("Vui lòng kiểm tra tín hiệu GPS.", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onLocationEvent(LocationEvent event) {
                    if (event != null && event.location != null) {
                        lastLocation = event.location;
                        gpsWarningShown = true;

                        // The first fix after the map is ready only centres the camera; every
                        // other fix moves the marker. A fix before onMapReady reaches
                        // updateMyLocationMarker with a null map, and that exception is caught and
                        // logged there.
                        if (firstFix && mapReady) {
                            centerMap(lastLocation);
                            firstFix = false;
                        } else {
                            updateMyLocationMarker(lastLocation);
                        }
                    }
                }
            });
            locationProvider.run();
        }

        // The years response starts the first data load by itself.
        loadYears();
    }


    // Hides the progress bar once every region has been drawn or skipped
    void onRegionLoaded(Long regionId) {
        // A repeated report for the same id changes nothing, since only presence is recorded.
        if (!loadedRegions.containsKey(regionId)) {
            loadedRegions.put(regionId, true);
        }

        boolean finished = true;
        // Rows with a null id are looked up under 0L, matching how BenchmarkDataCallback reports
        // them. For example, rows with ids 5, 7 and null finish only after 5, 7 and 0 have all
        // been reported.
        for (DkscAreaBMInfo areaInfo : areaInfos) {
            if (!loadedRegions.containsKey(areaInfo.RegionId != null ? areaInfo.RegionId : 0L)) {
                finished = false;
            }
        }

        // Can run on the disk executor or the main executor, depending on who reported last;
        // setProgressVisibility posts to the main looper either way.
        if (finished) {
            loading = false;
            setProgressVisibility(View.GONE);
        }
    }

    /**
     * Adds one polygon per ring in the region's coordinate array, working on the main executor.
     * Each polygon is coloured from the current field and the row's value.
     */
    void drawRegion(DkscAreaBMInfo areaInfo, RegionInfo regionInfo) {
        try {
            AppMobiQoS.executor.getMainExecutor().execute(() -> {
                for (ArrayList<LatLng> latLngs : regionInfo.getCoordArray()) {
                    int color = NetworkUtils.getQualityColor(field, areaInfo.Value);
                    // Keeps the quality colour's RGB and sets alpha to 150 of 255, so the base map
                    // shows through the fill.
                    int colorTrans = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));

                    PolygonOptions polygonOptions = new PolygonOptions()
                            .fillColor(colorTrans)
                            .strokeWidth(1)
                            .strokeColor(Color.RED)
                            .clickable(true)
                            .addAll(latLngs);

                    Polygon polygon = map.addPolygon(polygonOptions);
                    // The tag lets the click handler find the row that belongs to this polygon.
                    polygon.setTag(areaInfo.RegionId);

                    mapPolygons.add(polygon);
                }

                // Reported once per region, after all of its rings, so progress counts regions
                // rather than polygons.
                onRegionLoaded(areaInfo.RegionId);
            });
        } catch (Exception ex) {
            onRegionLoaded(areaInfo.RegionId);
            Log.e(tag, ex.toString());
        }
    }

    // Reads the region shape from the local cache, falling back to the server
    void loadRegion(DkscAreaBMInfo areaInfo) {
        AppMobiQoS.executor.getDiskExecutor().execute(() -> {
            // Runs on the disk executor. The cache file is named by the region id inside the
            // region cache folder.
            String cacheFolder = FileUtil.createCacheDir(context, "region");
            String fileName = cacheFolder + "/" + areaInfo.RegionId;

            boolean offlineOk = false;

            try {
                if (FileUtil.fileExists(fileName)) {
                    // The cache holds the encrypted raw server response, so it is decrypted and
                    // then parsed exactly like a fresh response.
                    String fileData = CryptoUtil.decrypt(FileUtil.readFileToString(context, fileName));

                    ApiResponse apiResponse = RestClient.parseRestResult(fileData);
                    if (apiResponse.code == 0) {
                        JSONObject jsonObject = apiResponse.asObject();

                        Gson gson = new Gson();
                        Type type = new RegionInfoToken().getType();
                        RegionInfo regionInfo = gson.fromJson(jsonObject.toString(), type);

                        // Set only after a successful parse. A missing or unreadable cache file,
                        // or one whose code is not 0, falls through to the server request.
                        offlineOk = true;
                        Logger.info(tag, "Get from local " + areaInfo.RegionId);

                        drawRegion(areaInfo, regionInfo);
                    }
                }
            } catch (Exception ex) {
                Log.e(tag, ex.toString());
            }

            if (offlineOk) return;

            Logger.info(tag, "Get from server " + areaInfo.RegionId);

            try {
                RestClient restClient = new RestClient();

                String requestData = String.valueOf(areaInfo.RegionId);
                // The request body is just the region id as text, and the call is made
                // synchronously on the disk executor thread.
                String responseData = restClient.postSync("/api/util/get-region", preferences.getUserToken(), requestData);
                ApiResponse apiResponse = RestClient.parseRestResult(responseData);

                if (apiResponse.code == 0) {
                    JSONObject jsonObject = apiResponse.asObject();

                    Gson gson = new Gson();
                    Type type = new RegionInfoToken().getType();
                    RegionInfo regionInfo = gson.fromJson(jsonObject.toString(), type);
                    // The raw response is cached in encrypted form, only after it parsed with code
                    // 0, so the next load of this id is read locally. If the write throws, the
                    // catch reports the region without drawing it.
                    FileUtil.writeFile(fileName, CryptoUtil.encrypt(responseData));

                    drawRegion(areaInfo, regionInfo);
                } else {
                    // A rejected request still reports the region, so the progress bar can finish.
                    onRegionLoaded(areaInfo.RegionId);
                }
            } catch (Exception ex) {
                onRegionLoaded(areaInfo.RegionId);
                Log.e(tag, ex.toString());
            }
        });
    }

    void loadBenchmarkData() {
        // Returns without queuing a request while an earlier load is still in progress.
        if (loading) return;

        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            RestClient restClient = new RestClient();

            try {
                JSONObject requestData = new JSONObject();
                // typeIndex is sent as text, with 0 for the first area type and 1 for the second.
                requestData.put("Type", String.valueOf(typeIndex));
                requestData.put("Field", field);
                requestData.put("Year", year);
                requestData.put("UserId", preferences.getUserId());

                setProgressVisibility(View.VISIBLE);
                loading = true;

                // Inside the lambda, this is the fragment. BenchmarkDataCallback clears loading on
                // empty, error or failed responses; otherwise onRegionLoaded clears it once every
                // region is reported.
                restClient.postAsync("/api/dksc/area-benchmark", preferences.getUserToken(), requestData.toString(), new BenchmarkDataCallback(this));
            } catch (Exception ex) {
                // Reached if building the JSON or posting the request throws, so the flag and
                // progress bar are reset here.
                loading = false;
                setProgressVisibility(View.GONE);

                Log.e(tag, ex.toString());
            }
        });
    }

    void loadYears() {
        // Posts an empty body. RegionYearsCallback stores the years and starts the first data
        // load.
        AppMobiQoS.executor.getNetworkExecutor().execute(() -> {
            RestClient restClient = new RestClient();

            try {
                restClient.postAsync("/api/dksc/get-years", preferences.getUserToken(), "", new RegionYearsCallback(this));
            } catch (Exception ex) {
                Log.e(tag, ex.toString());
            }
        });
    }

}
