// Stand-in for Google Maps' BitmapDescriptor (the served maps library needs Google Play services, absent here).
// Own code: a marker image, either a pin of a hue or a drawable resource, drawn by StandInMapView.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;
    final int resId;

    BitmapDescriptor(float hue, int resId) {
        this.hue = hue;
        this.resId = resId;
    }
}
