// Stand-in for Google's com.google.android.gms.maps.model.LatLng, because Google's services are
// not available here. It holds a latitude and a longitude in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike the real class, latitude is not clamped and longitude is not wrapped.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LatLng(" + latitude + "," + longitude + ")";
    }
}
