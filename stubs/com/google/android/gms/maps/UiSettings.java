// Stand-in for the Google Maps SDK's UiSettings (play-services-maps needs Google Play services, a host
// program): keeps whether the zoom controls are enabled.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled;

    UiSettings() {
    }

    public final void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
