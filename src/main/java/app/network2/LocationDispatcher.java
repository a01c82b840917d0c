/*
 * Forwards location events and failures to a single optional listener; with no listener set both
 * calls do nothing, and setListener replaces any earlier one.
 */
package app.network2;

public class LocationDispatcher {
    LocationEventListener listener;

    public void setListener(LocationEventListener listener) {
        this.listener = listener;
    }

    public void dispatchLocation(LocationEvent event) {
        if (listener != null) {
            listener.onLocationEvent(event);
        }
    }

    public void dispatchFailure() {
        if (listener != null) {
            listener.onLocationFailed();
        }
    }
}
