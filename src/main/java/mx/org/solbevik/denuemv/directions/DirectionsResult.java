/*
 * Holds the parsed routes of a directions response and, at construction, turns each route into a
 * pair of map polyline options built from its decoded step points. The first route in the list
 * gets colours chosen by the travel mode and every later route gets grey, which sets the primary
 * route apart from alternatives. The polylines list is built once and lines up index by index with
 * routes.
 */
package mx.org.solbevik.denuemv.directions;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 *  Wrapper class for Google's Directions API response
 */
public class DirectionsResult {
    String status, travelMode;
    List<Route> routes;
    /**
     * Each array holds the fill at index 0 and the wider border at index 1.
     */
    List<PolylineOptions[]> polylines;

    public DirectionsResult(List<Route> routes, String status, String mode) {
        this.routes = routes;
        this.status = status;
        this.travelMode = mode;
        this.polylines = buildPolylines(routes);
    }

    private List<PolylineOptions[]> buildPolylines(List<Route> routes) {
        List<PolylineOptions[]> routesPolylinesFill = new ArrayList<PolylineOptions[]>();
        for (int i = 0; i < routes.size(); i++) {
            PolylineOptions[] polylines = new PolylineOptions[2];
            //Change color based on mode for primary route, set for gray secondary routes
            PolylineOptions polylineFill = new PolylineOptions();
            PolylineOptions polylineBorder = new PolylineOptions();
            // A mode other than driving, bicycling or walking matches no case and leaves both
            // options at the library's default colour; a null mode throws, since a switch on a
            // null string does.
            switch (travelMode) {
                case "driving":
                    if (i == 0) {
                        polylineFill.color(Color.parseColor("#03a9f4"));
                        polylineBorder.color((Color.parseColor("#01579B")));
                    } else {
                        polylineFill.color(Color.parseColor("#9E9E9E"));
                        polylineBorder.color((Color.parseColor("#424242")));
                    }
                    break;
                case "bicycling":
                    if (i == 0) {
                        polylineFill.color(Color.parseColor("#4CAF50"));
                        polylineBorder.color((Color.parseColor("#1B5E20")));
                    } else {
                        polylineFill.color(Color.parseColor("#9E9E9E"));
                        polylineBorder.color((Color.parseColor("#424242")));
                    }
                    break;
                case "walking":
                    if (i == 0) {
                        polylineFill.color(Color.parseColor("#9C27B0"));
                        polylineBorder.color((Color.parseColor("#4A148C")));
                    } else {
                        polylineFill.color(Color.parseColor("#9E9E9E"));
                        polylineBorder.color((Color.parseColor("#424242")));
                    }
                    break;
            }
            polylineFill.width(8.0f);
            // The border is 4 wider than the fill, which leaves 2 showing on each side when both
            // lines follow the same path.
            polylineBorder.width(12.0f);
            polylineFill.geodesic(true);
            polylineBorder.geodesic(true);
            // Only the fill line is set to report clicks.
            polylineFill.clickable(true);
            // Only the first leg of each route is traced, so points from any later legs are not
            // drawn; an empty routes list yields an empty polylines list.
            List<RouteStep> steps = routes.get(i).getLegs().get(0).getSteps();
            for (int j = 0; j < steps.size(); j++) {
                ArrayList<LatLng> points = steps.get(j).getPoints();
                for (int k = 0; k < points.size(); k++) {
                    // Both lines receive the same points, with each step's points appended after
                    // the previous step's.
                    polylineFill.add(points.get(k));
                    polylineBorder.add(points.get(k));
                }
            }
            polylines[0] = polylineFill;
            polylines[1] = polylineBorder;
            routesPolylinesFill.add(polylines);
        }
        return routesPolylinesFill;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<PolylineOptions[]> getPolylines() {
        return polylines;
    }
}
