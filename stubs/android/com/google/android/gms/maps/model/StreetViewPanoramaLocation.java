// Stand-in for Google Maps' StreetViewPanoramaLocation (the served maps library needs Google Play services,
// absent here). Own code: the panorama's position.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
