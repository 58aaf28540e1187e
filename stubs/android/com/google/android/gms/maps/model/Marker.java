// Stand-in for Google Maps' Marker (the served maps library needs Google Play services, absent here).
// Own code: a marker held by StandInMapView; identity equality, so it works as a map key.
package com.google.android.gms.maps.model;

public final class Marker {
    private final StandInMapView map;
    final LatLng position;
    final String title;
    final String snippet;
    BitmapDescriptor icon;
    boolean infoShown;

    Marker(StandInMapView map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void remove() {
        map.markers.remove(this);
        map.invalidate();
    }

    public void showInfoWindow() {
        for (Marker m : map.markers) m.infoShown = m == this;
        map.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.invalidate();
    }
}
