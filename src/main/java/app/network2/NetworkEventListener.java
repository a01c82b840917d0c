package app.network2;

import java.util.EventListener;

/**
 * Receives each connectivity or traffic-rate change that NetworkTask decides to report.
 */
public interface NetworkEventListener extends EventListener {
    void onNetworkEvent(NetworkEvent event);
}
