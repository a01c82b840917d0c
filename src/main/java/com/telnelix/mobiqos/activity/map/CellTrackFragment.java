/*
 * Live cell tracking screen. Three dispatchers feed cell, location and network events into
 * listeners, and each listener posts a UI update to the main looper. Cell events fill the signal
 * fields, relabelled by cell type, and build a history of serving cells. The first event with a
 * cell id opens the history and starts a one-second timer; each later event that carries event
 * text closes the previous entry's serving time and appends a new entry. The on-screen counter
 * resets on each such change, and the timer stops when the fragment is destroyed.
 */
package com.telnelix.mobiqos.activity.map;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.network2.CellEvent;
import app.network2.LocationDispatcher;
import app.network2.LocationEvent;
import app.network2.LocationEventListener;
import app.network2.NetworkDispatcher;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.network2.ResultDispatcher;
import app.network2.ResultListener;
import app.ui.list.CellServeAdapter;
import app.util.AppConfig;
import app.util.DialogUtil;
import app.util.DoubleUtils;
import app.util.NetworkUtils;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CellTrackFragment extends Fragment
{
    /**
     * All three must be assigned by the owner before the first onCreateView, which calls
     * setListener on each without a null check.
     */
    public ResultDispatcher cellInfoSource;
    public LocationDispatcher locationSource;
    public NetworkDispatcher networkSource;

    /**
     * Serving-cell history, newest last, shared by reference with the adapter; it is edited only
     * inside main-looper posts from updateCell.
     */
    ArrayList<CellServeInfo> cellServeList;
    ListView listView;
    CellServeAdapter adapter;

    Activity activity;
    Location location;
    TextView latitudeView, longitudeView;
    TextView locationView, accuracyView, speedView;
    TextView downloadView, uploadView, networkView;
    TextView operatorView, networkTypeView, cellView, levelView, qualityView;
    TextView cellIdView, lacView, servingTimeView;
    TextView lacLabel, levelLabel, qualityLabel, extra1View, extra2View, extra3View;
    LinearLayout cellLayout, extraLayout3;

    /**
     * Last fix, rounded to five decimals; zero until the first non-null location arrives.
     */
    double latitude = 0, longitude = 0;

    View rootView;
    /**
     * Set at the end of the first onCreateView so that later view re-creations skip view lookup,
     * listener registration and list setup.
     */
    boolean viewCreated = false;


    /**
     * Both timer and servingActive are read on the Timer thread and written on the main thread.
     * servingActive turns true once, on the first cell with an id, and false only in onDestroy.
     */
    volatile Timer timer;
    /**
     * Seconds on the current serving cell; it is incremented by ServingTimerTask and reset to 0 on
     * each cell change, both on the main looper.
     */
    int servingSeconds = 0;
    volatile boolean servingActive = false;
    /**
     * True until the first location result of either kind, so the GPS-off notice shows at most
     * once and never after a fix has come in.
     */
    boolean gpsWarningPending = true;

    /**
     * Newest history entry. It is null until a cell event with a non-empty cell id arrives and is
     * never set back to null afterwards.
     */
    CellServeInfo lastCell;

    /**
     * Copies one cell event into a history entry. CellKey becomes an empty string when the event
     * has no cell data. ServeTime is not set here; updateCell sets it on the next cell change.
     */
    private CellServeInfo toCellServeInfo(CellEvent cell) {
        CellServeInfo info = new CellServeInfo();

        info.CellId = cell.cellId;
        info.CellKey = (cell.cellData != null) ? cell.cellData.CellKey : "";
        info.CI = cell.ci;
        info.CellType = cell.cellType;
        info.Lac = cell.lac;
        info.Event = cell.event;
        info.NodeId = cell.nodeId;
        info.Quality = cell.quality;
        info.Level = cell.level;
        info.DateTime = cell.date;
        info.NetWorkType = cell.netType;
        info.Operator = cell.operator;
        return info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("CellTrackFragment","onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e("CellTrackFragment","onCreateView");

        // The layout is inflated once; later calls return that same view, detached from its old
        // parent, so the views, listeners and list bound on the first call stay on screen.
        if (rootView == null) rootView = inflater.inflate(R.layout.layout_cell_track, container, false);
        else if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        View view = rootView;

        // Refreshed on every call, so posts made after a re-creation use the activity the fragment
        // is attached to at that time.
        activity = this.getActivity();

        // Everything below runs once per fragment instance.
        if (this.viewCreated) return view;


        extraLayout3 = (LinearLayout) view.findViewById(R.id.cellTrack_layoutExtra3);
        cellLayout = (LinearLayout) view.findViewById(R.id.cellTrack_layoutCell);
        TextView cellLabel = (TextView) view.findViewById(R.id.cellTrack_txtCellLabel);
        this.lacLabel = (TextView) view.findViewById(R.id.cellTrack_txtLACLabel);
        this.lacView = (TextView) view.findViewById(R.id.cellTrack_txtLAC);
        this.cellIdView = (TextView) view.findViewById(R.id.cellTrack_txtCID);
        this.networkTypeView = (TextView) view.findViewById(R.id.cellTrack_txtNetworkType);
        this.levelLabel = (TextView) view.findViewById(R.id.cellTrack_txtLevelLabel);
        this.levelView = (TextView) view.findViewById(R.id.cellTrack_txtLevel);
        this.cellView = (TextView) view.findViewById(R.id.cellTrack_txtCell);
        this.qualityLabel = (TextView) view.findViewById(R.id.cellTrack_txtQualityLabel);
        this.qualityView = (TextView) view.findViewById(R.id.cellTrack_txtQuality);
        this.extra1View = (TextView) view.findViewById(R.id.cellTrack_txtExtra1);
        this.extra2View = (TextView) view.findViewById(R.id.cellTrack_txtExtra2);
        this.extra3View = (TextView) view.findViewById(R.id.cellTrack_txtExtra3);
        this.operatorView = (TextView) view.findViewById(R.id.cellTrack_txtOperator);
        this.longitudeView = (TextView) view.findViewById(R.id.cellTrack_txtLong);
        this.latitudeView = (TextView) view.findViewById(R.id.cellTrack_txtLat);
        this.accuracyView = (TextView) view.findViewById(R.id.cellTrack_txtAccu);
        this.locationView = (TextView) view.findViewById(R.id.cellTrack_txtLocation);
        this.speedView = (TextView) view.findViewById(R.id.cellTrack_txtSpeed);
        this.networkView = (TextView) view.findViewById(R.id.cellTrack_txtNetworkTransport);
        this.downloadView = (TextView) view.findViewById(R.id.cellTrack_txtDownload);
        this.uploadView = (TextView) view.findViewById(R.id.cellTrack_txtUpload);
        this.servingTimeView = (TextView) view.findViewById(R.id.cellTrack_txtServingTime);

        // Each listener only forwards to an update method that posts to the main looper, so views
        // are touched on the UI thread whichever thread the dispatcher calls from.
        this.cellInfoSource.setListener(new ResultListener() {
            @Override
            public void onResult(CellEvent cell) {
                updateCell(cell);
            }
        });

        this.locationSource.setListener(new LocationEventListener() {
            @Override
            public void onLocationFailed() {
                // The flag is cleared before the dialog opens, so repeated failures never stack
                // notices.
                if (gpsWarningPending) {
                    gpsWarningPending = false;
                    DialogUtil.showNoticeDialog(activity, "GPS đã tắt, vui lòng bật GPS để hệ thống hiển thị thông tin chính xác hơn!");
                }
            }

            @Override
            public void onLocationEvent(LocationEvent event) {
                updateLocation(event.location);
                // A successful fix also rules out any later GPS-off notice.
                if (gpsWarningPending) gpsWarningPending = false;
            }
        });

        this.networkSource.setListener(new NetworkEventListener() {
            @Override
            public void onNetworkEvent(NetworkEvent event) {
                updateNetwork(event);
            }
        });

        listView = (ListView) view.findViewById(R.id.cellTrack_lstCellServe);
        // The list is created once and handed to the adapter; updateCell changes it in place and
        // then notifies the adapter.
        cellServeList = new ArrayList<>();

        adapter = new CellServeAdapter(activity, cellServeList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The message shows the Event line only for non-empty event text. The metric
                // labels are looked up in AppConfig maps keyed by the entry's cell type. The
                // serving-time line appears only once ServeTime is positive, which the newest
                // entry lacks until the next cell change.
                CellServeInfo item = cellServeList.get(position);

                String msg = "Date time: " + item.getTime() +
                        ((!item.Event.equals("")) ? "\nEvent: " + item.Event : "") +
                        "\nCell Id: " + item.CellId +
                        "\nCell name: " + item.CellKey +
                        "\nCell type: " + item.CellType +
                        "\n" + AppConfig.signalMetricNames.get(item.CellType) + ": " + item.Level +
                        "\n" + AppConfig.qualityMetricNames.get(item.CellType) + ": " + item.Quality +
                        ((item.ServeTime > 0) ? "\nServing time: " + item.ServeTime + "s" : "");
                DialogUtil.showTitledDialog(activity, "Thông tin", msg);
            }
        });

        viewCreated = true;

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag also makes a task that is already queued cancel itself and its timer
        // on its next tick.
        servingActive = false;
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Exceptions thrown by the superclass pause are swallowed, as they are in onResume below.
        try {
            super.onPause();
        } catch (Exception e) {}
    }

    @Override
    public void onResume()
    {
        try {
            super.onResume();

        } catch (Exception e) {}
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    void updateLocation(final Location location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Stored even when null; a null location switches every field to its offline text.
                CellTrackFragment.this.location = location;
                if (location != null) {
                    latitude = DoubleUtils.roundDouble(location.getLatitude(), 5);
                    longitude = DoubleUtils.roundDouble(location.getLongitude(), 5);

                    String lon = Double.toString(longitude);
                    String lat = Double.toString(latitude);

                    // Any provider other than GPS is labelled NET. Accuracy is cast to int, so the
                    // fraction is dropped: 12.8 m shows as 12 m.
                    locationView.setText(location.getProvider().equals(LocationManager.GPS_PROVIDER) ? "Location: GPS" : "Location: NET");
                    accuracyView.setText("Accuracy: " + (int) location.getAccuracy() + " m");
                    longitudeView.setText("Longitude: " + lon);
                    latitudeView.setText("Latitude: " + lat);
                    // Speed is reported in m/s, shown in km/h
                    speedView.setText(location.hasSpeed() ? "Speed: " +
                            Double.toString(DoubleUtils.roundDouble(location.getSpeed() * 3.6, 1)) + " km/h " : "Speed: Unknown");
                }
                else {
                    locationView.setText("Location: Offline");
                    accuracyView.setText("Accuracy: ");
                    longitudeView.setText("Longitude: ");
                    latitudeView.setText("Latitude: ");
                    speedView.setText("Speed: ");
                }
            }
        });
    }


    void updateCell(final CellEvent event)
    {
        try
        {
            // The whole update runs on the main looper. The surrounding catch covers only building
            // and posting the task, not what run does later.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // The name is empty without cell data, "Unknown" when the data has an empty
                    // key, and the key itself otherwise.
                    String cellKey = "";
                    if (event.cellData != null)
                        cellKey = (!event.cellData.CellKey.equals("")) ? event.cellData.CellKey : "Unknown";



                    operatorView.setText("Operator: " + event.operatorName);

                    networkTypeView.setText(event.netType);
                    cellView.setText(cellKey);

                    levelView.setText(String.valueOf(event.level));
                    qualityView.setText(event.quality);

                    // A long cell name takes the room of the third extra column
                    TableRow.LayoutParams params;
                    // A 13-character name, for example, hides the third extra column and sets the
                    // cell block's weight to 0.7. Names of 12 characters or fewer keep the column
                    // and use weight 0.4.
                    if (cellKey.length() > 12) {
                        extraLayout3.setVisibility(View.GONE);
                        params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.weight = 0.7f;
                    }
                    else {
                        extraLayout3.setVisibility(View.VISIBLE);
                        params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.weight = 0.4f;
                    }

                    // Apply the parameters to the linear layout.
                    cellLayout.setLayoutParams(params);

                    // Labels follow the cell type: 4G shows eNB with nodeId, RSRP and RSRQ; 3G
                    // shows LAC, RSCP and EC/NO; any other type shows LAC, RxLev and RxQual. When
                    // the third column is hidden, the text it would carry (PCI, RNC or TA) is
                    // appended to a neighbouring field instead.
                    if (event.cellType.equalsIgnoreCase("4G")) {
                        if (cellKey.length() > 12)
                            cellIdView.setText(event.ci + ". PCI: " + event.ltePci);
                        else {
                            cellIdView.setText(String.valueOf(event.ci));
                            extra3View.setText("PCI: " + event.ltePci);
                        }

                        lacLabel.setText("eNB: ");
                        lacView.setText(String.valueOf(event.nodeId));
                        levelLabel.setText("RSRP: ");
                        qualityLabel.setText("RSRQ: ");
                        extra1View.setText("SNR: " + event.lteSnr + ". CQI: " + event.lteCqi);
                        extra2View.setText("F: " + event.arfcn + ". TA: " + event.ta);

                    } else if (event.cellType.equalsIgnoreCase("3G")) {
                        if (cellKey.length() > 12)
                            extra1View.setText("PSC: " + event.psc + ". RNC: " + event.nodeId);
                        else {
                            extra1View.setText("PSC: " + event.psc);
                            extra3View.setText("RNC: " + event.nodeId);
                        }

                        lacLabel.setText("LAC: ");
                        lacView.setText(String.valueOf(event.lac));
                        levelLabel.setText("RSCP: ");
                        qualityLabel.setText("EC/NO: ");
                        cellIdView.setText(String.valueOf(event.ci));
                        extra2View.setText("ARFCN: " + event.arfcn);

                    } else {
                        if (cellKey.length() > 12)
                            extra1View.setText("BSIC: " + event.bsic + ". TA: " + event.ta);
                        else {
                            extra1View.setText("BSIC: " + event.bsic);
                            extra3View.setText("TA: " + event.ta);
                        }

                        lacLabel.setText("LAC: ");
                        lacView.setText(String.valueOf(event.lac));
                        levelLabel.setText("RxLev: ");
                        qualityLabel.setText("RxQual: ");

                        cellIdView.setText(String.valueOf(event.ci));
                        extra2View.setText("ARFCN: " + event.arfcn);
                    }

                    // The level colour is recomputed from the raw level on every event, whether or
                    // not the history changes.
                    levelView.setTextColor(NetworkUtils.getRssiColor(event.level));
                    boolean notifyChanged = false;
                    // At most one entry is added per event, so the list never exceeds 51. For
                    // example, 51 entries drop to 50 here, and a cell change brings them back to
                    // 51.
                    if (cellServeList.size() > 50){
                        cellServeList.remove(0);
                        notifyChanged = true;
                    }

                    // Events that come before this one, with an empty cell id, only update the
                    // fields. The timer is started only here and is guarded by servingActive;
                    // since lastCell never returns to null, it is created at most once.
                    if (lastCell == null && !event.cellId.equals("")) {
                        lastCell = toCellServeInfo(event);
                        cellServeList.add(lastCell);
                        notifyChanged = true;

                        //Timer
                        if(!servingActive) {
                            servingActive = true;
                            timer = new Timer();
                            // With a delay of 0 and a 1000 ms period, the first tick fires at
                            // once, so the counter reaches 1 almost immediately and then rises by
                            // one each second.
                            timer.schedule(new ServingTimerTask(), 0, 1000);
                        }
                    }
                    else if (lastCell != null && !event.event.equals(""))
                    {
                        // A cell change: close the serving time of the previous cell
                        notifyChanged = true;
                        // The gap to the previous entry's date, in whole seconds by integer
                        // division: 125,400 ms gives 125 s. It is written onto the list's last
                        // entry, which is the previous lastCell, because entries are only appended
                        // at the end and trimmed from the front.
                        int serve_time = (int) ((event.date.getTime() - lastCell.DateTime.getTime()) / 1000);
                        lastCell = toCellServeInfo(event);
                        if (cellServeList.size() > 0)
                            cellServeList.get(cellServeList.size() - 1).ServeTime = serve_time;

                        cellServeList.add(lastCell);
                        // Only the counter restarts for the new cell; the same timer keeps
                        // running.
                        servingSeconds = 0;
                    }

                    // This code is already on the main thread, so runOnUiThread runs the refresh
                    // at once. The adapter is notified only when entries were added or trimmed.
                    if (notifyChanged)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                listView.invalidateViews();
                                listView.refreshDrawableState();
                            }
                        });
                }
            });

        } catch (Exception e){
            Log.e("CellTrackFragment", e.toString());
        }
    }

    void updateNetwork(final NetworkEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // When the event is not online, "Offline" is shown whatever the transport type.
                networkView.setText(event.online ? "Network: " + event.transportType : "Network: Offline");
                // Rates under 1000 are shown as given in Kbps. From 1000 up they are divided by
                // 1000 and rounded to two places in Mbps, so 2500 shows as 2.5 Mbps and 999 as 999
                // Kbps.
                downloadView.setText(event.download < 1000 ? "Download: " + String.valueOf(event.download) + " Kbps"
                        :"Download: " + String.valueOf(DoubleUtils.roundDouble(event.download / 1000.0, 2)) + " Mbps");
                uploadView.setText(event.upload < 1000 ? "Upload: " + String.valueOf(event.upload) + " Kbps"
                        :"Upload: " + String.valueOf(DoubleUtils.roundDouble(event.upload / 1000.0, 2)) + " Mbps");
            }
        });
    }

    /**
     * Redraws the shared history. It does nothing before the first onCreateView has built the
     * adapter.
     */
    public void refreshList()
    {
        Log.e("CellTrackFragment","updateListCellServe");

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
        }
    }

    // Counts the seconds spent on the current serving cell
    class ServingTimerTask extends TimerTask
    {
        /**
         * Runs once a second on the Timer's own thread. The counter update is posted to the main
         * looper with no delay, so it is queued at once and runs on the UI thread.
         */
        @Override
        public void run() {
            try {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This increment and the reset in updateCell both run on the main looper,
                        // so they never interleave.
                        servingSeconds++;
                        servingTimeView.setText("Serving time: " + servingSeconds + "s");
                    }
                }, 0);
            } catch (Exception e) {
                Log.e("TimerServing", e.toString());
            }

            // The stop check runs after posting, so the tick that sees servingActive false still
            // adds one last second. onDestroy may have cleared the field, so a copy is used.
            Timer current = timer;
            if (!servingActive) {
                cancel();
                if (current != null) {
                    current.cancel();
                    current.purge();
                }
            }
        }
    };
}
