// Stand-in for the Places SDK's Place (com.google.android.libraries.places; needs Google Play services
// and Google's servers, a host program): a place with its coordinates. It is Parcelable, so that an
// autocomplete result Intent can carry it (see Autocomplete).
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class Place implements Parcelable {
    public enum Field {
        LAT_LNG
    }

    private final LatLng latLng;

    Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(latLng != null ? 1 : 0);
        if (latLng != null) {
            dest.writeDouble(latLng.latitude);
            dest.writeDouble(latLng.longitude);
        }
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readInt() != 0 ? new LatLng(in.readDouble(), in.readDouble()) : null);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
