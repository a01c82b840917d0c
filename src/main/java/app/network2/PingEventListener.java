/*
 * Receives ping results, each wrapped in a PingEvent.
 */
package app.network2;

import java.util.EventListener;

public interface PingEventListener extends EventListener {
    void onPingEvent(PingEvent event);
}
