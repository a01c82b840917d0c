/*
 * Lists device details and the current network. The first onCreateView starts an asynchronous
 * device-name lookup whose callback adds five device rows plus blank Network and IP Address rows.
 * Network events then rewrite those two rows on the UI thread. Later view re-creations reuse the
 * same view, list and adapter, and register nothing new.
 */
package com.telnelix.mobiqos.activity.map;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import app.device.names.DeviceNames;

import app.model.PickerItem;
import app.network2.NetworkDispatcher;
import app.network2.NetworkEvent;
import app.network2.NetworkEventListener;
import app.ui.list.GeneralInfoAdapter;
import app.util.StringUtils;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.Logger;

import java.util.ArrayList;

/**
 * List of device and network details. networkSource must be set before onCreateView, which
 * registers a listener on it.
 */
public class GeneralInfoFragment extends ListFragment
{
    public NetworkDispatcher networkSource;

    /**
     * Log tag taken from the class's simple name.
     */
    final String tag = GeneralInfoFragment.class.getSimpleName();
    ArrayList<PickerItem> deviceInfoList;
    GeneralInfoAdapter adapter;
    Activity activity;

    View rootView;
    /**
     * Set at the end of the first onCreateView so that the listener, list and lookup are created
     * only once.
     */
    boolean viewCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated once; later calls return that same view, detached from its old
        // parent, and ListFragment binds the kept adapter to its list again.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_generalinfo_list, container, false);
        else if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        View view = rootView;

        activity = this.getActivity();

        // Everything below runs once per fragment instance.
        if (this.viewCreated) return view;

        networkSource.setListener(new NetworkEventListener() {
            @Override
            public void onNetworkEvent(NetworkEvent event) {
                updateNetworkInfo(event);
            }
        });

        DeviceNames.warmUp(activity);
        // Empty until the lookup callback fills it, so network events that arrive before then
        // change nothing.
        deviceInfoList = new ArrayList<PickerItem>();


        adapter = new GeneralInfoAdapter(getContext(), deviceInfoList);
        setListAdapter(adapter);

        // Rows are appended in the callback and the adapter is notified there. An exception is
        // only logged at debug level, and the rows are still added from the device object.
        DeviceNames.newResolver(getContext()).resolve(new DeviceNames.LookupCallback() {
            @Override
            public void onResult(DeviceNames.DeviceInfo device, Exception exception) {

                String manufacturer = device.manufacturer;
                // Falls back to Build.MANUFACTURER when the lookup gives a null or empty
                // manufacturer; either name is then passed through StringUtils.capitalize.
                if (manufacturer == null || manufacturer.equals(""))
                    manufacturer = Build.MANUFACTURER;


                deviceInfoList.add(new PickerItem("Device Manufacturer", StringUtils.capitalize(manufacturer)));
                deviceInfoList.add(new PickerItem("Device Name", device.marketName));
                deviceInfoList.add(new PickerItem("Device Model", device.model));
                deviceInfoList.add(new PickerItem("Android Version", Build.VERSION.RELEASE));
                deviceInfoList.add(new PickerItem("Android SDK", String.valueOf(Build.VERSION.SDK_INT)));

                // These placeholder rows start with empty text and are filled by updateNetworkInfo
                // on the next network event.
                deviceInfoList.add(new PickerItem("Network", ""));
                deviceInfoList.add(new PickerItem("IP Address", ""));
                adapter.notifyDataSetChanged();

                Logger.info(tag, "DeviceName: " + device.getDisplayName() + "," + device.codename + "," + device.model + "," + device.marketName);

                if (exception != null)
                    Logger.debug(tag, "DeviceName: " + exception.toString());

            }
        });

        viewCreated = true;

        return view;
    }


    void updateNetworkInfo(NetworkEvent event) {
        // The list edit and the adapter notification are run on the activity's UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rows are matched by their value field, Network or IP Address, and only their
                // label is replaced. The label shows the transport type when online and "Offline"
                // otherwise, and the IP row takes the event's address as given.
                for (PickerItem item : deviceInfoList) {
                    if (item.value.equals("Network"))
                        item.label = event.online ? event.transportType : "Offline";

                    if (item.value.equals("IP Address"))
                        item.label = event.ipAddress;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
