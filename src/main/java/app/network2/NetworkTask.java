/*
 * Watches cellular and Wi-Fi connectivity through a ConnectivityManager callback and, if useTimer
 * is set, samples the device traffic counters once per second; both feed one shared NetworkEvent,
 * currentInfo. Every change goes through notifyChanged, which compares against a cloned copy of
 * the last reported state so listeners only see real changes. getInfo returns null until run has
 * been called, and stopThread unregisters the callback and cancels the timer.
 */
package app.network2;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.util.Log;

import app.util.AppConfig;
import app.util.MathUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkTask implements Runnable {

    Context context;
    boolean running = true;
    NetworkEventListener listener;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * One mutable object updated by the callbacks and the timer and handed to the listener as is,
     * so a listener that keeps it will see later changes.
     */
    NetworkEvent currentInfo;
    /**
     * Remembers the network named in the latest callback so onLost resets state only when that
     * network is lost.
     */
    String activeNetwork;
    Timer timer;
    boolean useTimer = true;
    /**
     * Zero means no sample has been taken yet; the first timer tick only records the counters.
     */
    long lastRxBytes = 0, lastTxBytes = 0;
    NetworkEvent lastInfo;

    public NetworkTask(Context context) {
        this.context = context;
    }

    public NetworkTask(Context context, boolean useTimer) {
        this.context = context;
        this.useTimer = useTimer;
    }

    /**
     * Synchronized because the connectivity callbacks and the Timer thread both call it; the clone
     * is needed because obj is currentInfo itself, and keeping the reference would make every
     * later comparison equal.
     */
    private synchronized void notifyChanged(NetworkEvent obj) {
        if (lastInfo == null || !obj.equals(lastInfo)) {
            listener.onNetworkEvent(obj);
            lastInfo = obj.clone();
        }
    }

    public void setListener(NetworkEventListener listener) {
        this.listener = listener;
    }

    public NetworkEvent getInfo() {
        return currentInfo;
    }

    public void stopThread() {
        Log.e("NetworkTask", "stopThread");
        running = false;

        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception ex) {
            Log.e("NetworkTask", ex.toString());
        }
    }

    @Override
    public void run() {
        if (!running) return;

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = "";
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        currentInfo = new NetworkEvent(this);

        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                currentInfo.online = true;
                activeNetwork = network.toString();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                super.onCapabilitiesChanged(network, caps);
                activeNetwork = network.toString();

                // Cellular wins when a network has both transports; a network with neither keeps
                // the previous type.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    currentInfo.transportType = AppConfig.NetworkType.mobile;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    currentInfo.transportType = AppConfig.NetworkType.wifi;
                }

                currentInfo.online = true;
                notifyChanged(currentInfo);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                activeNetwork = network.toString();
                // The last non-loopback IPv4 address in the list is kept; IPv6 addresses are
                // skipped, and if none qualifies the previous address stays.
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress inAddress = linkAddress.getAddress();
                    if (!inAddress.isLoopbackAddress() && inAddress instanceof Inet4Address) {
                        currentInfo.ipAddress = inAddress.getHostAddress();
                    }
                }

                currentInfo.online = true;
                notifyChanged(currentInfo);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);

            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Losing some other network, e.g. Wi-Fi dropping after cellular sent the latest
                // callback, leaves the state unchanged.
                if (activeNetwork.equals(network.toString())) {
                    currentInfo.online = false;
                    currentInfo.ipAddress = "";
                    currentInfo.download = 0;
                    currentInfo.upload = 0;
                    notifyChanged(currentInfo);
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();

            }


        };
        connectivityManager.registerNetworkCallback(request, networkCallback);

        if (useTimer) {
            timer = new Timer();
            // The first tick runs at once, then every 1000 ms, on the Timer's own thread.
            timer.schedule(new TrafficTimerTask(), 0, 1000);
        }
    }


    // Samples the device-wide traffic counters once per second
    class TrafficTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                long rxBytes = TrafficStats.getTotalRxBytes();
                long txBytes = TrafficStats.getTotalTxBytes();

                if (lastRxBytes > 0) {
                    // Bytes since the previous tick converted to kilobits: 125000 bytes gives
                    // 125000 * 8 / 1000 = 1000.0, rounded to one decimal place.
                    long tmpRx = rxBytes - lastRxBytes;
                    currentInfo.download = MathUtils.roundTo((tmpRx * 8) / (float) 1000, 1);
                }

                if (lastTxBytes > 0) {
                    long tmpTx = txBytes - lastTxBytes;
                    currentInfo.upload = MathUtils.roundTo((tmpTx * 8.0f) / 1000.0f, 1);

                }

                // Skipped on the first tick, when both previous counters are still 0.
                if (lastRxBytes > 0 || lastTxBytes > 0) {
                    notifyChanged(currentInfo);
                }

                lastRxBytes = rxBytes;
                lastTxBytes = txBytes;
            } catch (Exception ex) {
                Log.e("UpdateTimerTask", ex.toString());
            }

            // Once stopped, the timer cancels itself on its next tick even if the cancel in
            // stopThread was skipped by an exception.
            if (!running) {
                timer.cancel();
                timer.purge();
            }
        }
    }
}
