package app.geo.legacy;

import com.google.maps.android.geometry.Point;

/**
 * Adds no state or behaviour; it builds exactly like Point.
 */
@Deprecated
public class LegacyGeoPoint extends Point {
    public LegacyGeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
