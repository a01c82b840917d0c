package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.List;

/** The host's (a test's) view of a stand-in GoogleMap: what it shows, and the user's taps the SDK has no call for. */
public final class MapHost {
    private MapHost() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(map.polylines);
    }

    public static List<Circle> circles(GoogleMap map) {
        return new ArrayList<>(map.circles);
    }

    public static List<TileOverlay> tileOverlays(GoogleMap map) {
        return new ArrayList<>(map.tileOverlays);
    }

    /** The user taps the info window of the marker. */
    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The user presses long on the map at the point. */
    public static void longPress(GoogleMap map, LatLng point) {
        map.onMapLongClickListener.onMapLongClick(point);
    }
}
