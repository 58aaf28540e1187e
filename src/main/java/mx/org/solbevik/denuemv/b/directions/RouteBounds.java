package mx.org.solbevik.denuemv.b.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Bounding box of one route, with its legs in response order.
 */
public class RouteBounds {
    LatLng northeast, southwest;
    List<RouteLeg> legs;

    public RouteBounds(LatLng northeast, LatLng southwest, List<RouteLeg> legs) {
        this.northeast = northeast;
        this.southwest = southwest;
        this.legs = legs;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public List<RouteLeg> getLegs() {
        return legs;
    }
}
