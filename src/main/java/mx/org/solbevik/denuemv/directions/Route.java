/*
 * Plain data for one parsed route: the two corners of its bounding box and its legs, all set once
 * in the constructor and returned as given by the getters.
 */
package mx.org.solbevik.denuemv.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One route of a directions response: its bounding box and its legs in response order.
 */
public class Route {
    LatLng northeast, southwest;
    List<RouteLeg> legs;

    public Route(LatLng northeast, LatLng southwest, List<RouteLeg> legs) {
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
