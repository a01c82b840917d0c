/*
 * Holds cell and site coordinates as strings and turns each pair into a Maps LatLng on demand,
 * giving null when a pair cannot be parsed.
 */
package com.telnelix.mobiqos.data.model;

import com.google.android.gms.maps.model.LatLng;

public class CellLocationInfo {
    public String CellKey;
    public String CellLat;
    public String CellLng;
    public String SiteLat;
    public String SiteLng;

    public LatLng getCellLatLng() {
        // A null field makes parseDouble throw NullPointerException and text such as "abc" throws
        // NumberFormatException; both are caught and give null. LatLng clamps latitude to -90..90
        // and normalizes longitude.
        try {
            return new LatLng(Double.parseDouble(this.CellLat), Double.parseDouble(this.CellLng));
        } catch (Exception e) {
            return null;
        }
    }

    public LatLng getSiteLatLng() {
        try {
            return new LatLng(Double.parseDouble(this.SiteLat), Double.parseDouble(this.SiteLng));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Longitude is printed before latitude for both the cell and the site.
        sb.append("CellLocationInfo{CellKey='");
        sb.append(this.CellKey);
        sb.append('\'');
        sb.append(", CellLng='");
        sb.append(this.CellLng);
        sb.append('\'');
        sb.append(", CellLat='");
        sb.append(this.CellLat);
        sb.append('\'');
        sb.append(", SiteLng='");
        sb.append(this.SiteLng);
        sb.append('\'');
        sb.append(", SiteLat='");
        sb.append(this.SiteLat);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
