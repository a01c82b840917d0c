package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** The host's (a test's) part of the stand-in Place: the place the search screen hands back. */
public final class PlaceHost {
    private PlaceHost() {
    }

    public static Place place(LatLng latLng) {
        return new Place(latLng);
    }
}
