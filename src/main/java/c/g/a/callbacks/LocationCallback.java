/*
 * Callback that receives a new Location, or notice that no location is available.
 */
package c.g.a.callbacks;

import android.location.Location;

public interface LocationCallback {
    void onLocationChanged(Location location);
    void onLocationUnavailable();
}
