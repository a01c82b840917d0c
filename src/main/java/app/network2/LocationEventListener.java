/*
 * Receives each reported location and a signal that location data cannot be obtained.
 */
package app.network2;

import java.util.EventListener;

public interface LocationEventListener extends EventListener {
    void onLocationEvent(LocationEvent event);
    void onLocationFailed();
}
