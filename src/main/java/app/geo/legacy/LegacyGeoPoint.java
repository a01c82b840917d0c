package app.geo.legacy;

import app.geo.model.GeoPoint;

/**
 * Adds no state or behaviour; it builds exactly like GeoPoint.
 */
@Deprecated
public class LegacyGeoPoint extends GeoPoint {
    public LegacyGeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
