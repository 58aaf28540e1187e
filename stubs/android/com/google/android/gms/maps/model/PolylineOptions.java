// Stand-in for Google Maps' PolylineOptions (the served maps library needs Google Play services, absent here).
// Own code written from the calls the app makes.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xFF000000;
    float width = 10f;
    boolean geodesic;
    boolean clickable;

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public PolylineOptions add(LatLng point) { points.add(point); return this; }

    /**
     * This flag is only stored: the line is drawn straight, while Google Maps draws a geodesic
     * line along a great circle.
     */
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }

    public PolylineOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
}
