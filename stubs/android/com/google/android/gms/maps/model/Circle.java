// Stand-in for Google Maps' Circle (the served maps library needs Google Play services, absent here).
// Own code: a circle held by StandInMapView, redrawn on each change.
package com.google.android.gms.maps.model;

public final class Circle {
    private final StandInMapView map;
    final LatLng center;
    final float strokeWidth;
    double radius;
    int strokeColor;
    int fillColor;

    Circle(StandInMapView map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() { return center; }

    public double getRadius() { return radius; }

    public void setRadius(double radius) {
        this.radius = radius;
        map.invalidate();
    }

    public void setFillColor(int color) {
        fillColor = color;
        map.invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        map.invalidate();
    }

    public void remove() {
        map.circles.remove(this);
        map.invalidate();
    }
}
