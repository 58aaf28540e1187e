// Stand-in for Google Maps' CameraUpdateFactory (the served maps library needs Google Play services, absent here).
// Own code written from the calls the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom, null, 0); }

    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, Float.NaN, null, 0); }

    /**
     * This update works here before the map view is laid out, unlike Google Maps, where moving the
     * camera with it before layout throws.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return new CameraUpdate(null, Float.NaN, bounds, padding); }
}
