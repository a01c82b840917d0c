package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.ModelHost;
import com.google.android.gms.maps.model.Polygon;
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

    /** The polygons on the map, in the order drawn. */
    public static List<Polygon> polygons(GoogleMap map) {
        return new ArrayList<>(map.polygons);
    }

    public static List<Circle> circles(GoogleMap map) {
        return new ArrayList<>(map.circles);
    }

    public static List<TileOverlay> tileOverlays(GoogleMap map) {
        return new ArrayList<>(map.tileOverlays);
    }

    /** The point the camera looks at. */
    public static LatLng cameraTarget(GoogleMap map) {
        return map.cameraTarget;
    }

    public static float cameraZoom(GoogleMap map) {
        return map.cameraZoom;
    }

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public static int mapType(GoogleMap map) {
        return map.mapType;
    }

    /** The user taps the info window of the marker. */
    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The user taps a point of the map: the topmost clickable polygon that contains it goes to the polygon click listener. */
    public static void tap(GoogleMap map, LatLng point) {
        for (int i = map.polygons.size() - 1; i >= 0; i--) {
            Polygon polygon = map.polygons.get(i);
            if (ModelHost.isClickable(polygon) && contains(ModelHost.points(polygon), point)) {
                if (map.onPolygonClickListener != null) {
                    map.onPolygonClickListener.onPolygonClick(polygon);
                }
                return;
            }
        }
    }

    /** Even-odd rule on the points taken as plane coordinates (longitude, latitude). */
    private static boolean contains(List<LatLng> ring, LatLng point) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = ring.get(i);
            LatLng b = ring.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The user presses long on the map at the point. */
    public static void longPress(GoogleMap map, LatLng point) {
        map.onMapLongClickListener.onMapLongClick(point);
    }
}
