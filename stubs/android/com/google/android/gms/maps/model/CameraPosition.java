// Stand-in for Google Maps' CameraPosition (the served maps library needs Google Play services, absent here).
// Own code: the camera's target and zoom as StandInMapView holds them.
package com.google.android.gms.maps.model;

/**
 * Tilt and bearing are left out, unlike Google Maps.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
