// Stand-in for play-services-location's LocationAvailability (fused location needs Google Play
// services, a host program): whether any provider of a request can currently give fixes.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public final boolean isLocationAvailable() {
        return available;
    }
}
