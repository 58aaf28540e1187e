// Stand-in for Google Maps' BitmapDescriptorFactory (the served maps library needs Google Play services, absent here).
// Own code written from the calls the app makes.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_ORANGE = 30f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_AZURE = 210f;
    public static final float HUE_VIOLET = 270f;

    private BitmapDescriptorFactory() {
    }

    /**
     * These methods work before any map exists, unlike Google Maps, whose factory throws until the
     * maps library has been initialized.
     */
    public static BitmapDescriptor defaultMarker() { return new BitmapDescriptor(HUE_RED, 0); }

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue, 0); }

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(HUE_RED, resourceId); }
}
