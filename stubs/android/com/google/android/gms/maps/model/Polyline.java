// Stand-in for Google Maps' Polyline (the served maps library needs Google Play services, absent here).
// Own code: a line held by StandInMapView.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final StandInMapView map;
    final List<LatLng> points;
    final int color;
    final float width;

    Polyline(StandInMapView map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }

    public void remove() {
        map.polylines.remove(this);
        map.invalidate();
    }
}
