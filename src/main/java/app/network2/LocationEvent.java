/*
 * Event object wrapping one Location in a public field; toString prints that location, or empty
 * text when none is set.
 */
package app.network2;

import android.location.Location;

import java.util.EventObject;

public class LocationEvent extends EventObject {

    public Location location;

    public LocationEvent(Object source) {
        super(source);
    }

    @Override
    public String toString() {
        return location == null ? "" : location.toString();
    }
}
