/*
 * Holds one step of a route and, at construction, decodes its encoded polyline into points and
 * turns the maneuver name into a drawable id. Decoding logs the received string and every point it
 * produces. DirectionsResult draws the decoded points; the instructions and icon are read through
 * getters.
 */
package mx.org.solbevik.denuemv.directions;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import mx.org.solbevik.denuemv.R;

/**
 * Wrapper class for managing the steps through the route, containing information
 * for drawing this step, animation, and, in some cases, navigation instructions
 */
public class RouteStep {
    String distance, duration, instructions, encodedPolyline, travelMode;
    int maneuverIcon;
    LatLng startLocation, endLocation;
    ArrayList<LatLng> points;

    public RouteStep(String distance, String duration, LatLng startLocation, LatLng endLocation, String instructions, String polyline, String travelMode, String maneuver) {
        this.distance = distance;
        this.duration = duration;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.instructions = instructions;
        this.encodedPolyline = polyline;
        this.points = decodePolyline(polyline);
        this.travelMode = travelMode;
        this.maneuverIcon = maneuverToIcon(maneuver);
    }
    /**
     * Each character minus 63 gives 5 data bits plus a continuation bit 0x20; chunks are joined
     * lowest bits first, the lowest bit of the total marks a negative value, and each value is a
     * delta added to the running latitude or longitude in units of 1e-5 degrees. For example "A@":
     * 'A' - 63 = 2, so the latitude delta is 1; '@' - 63 = 1, odd, so the longitude delta is ~0 =
     * -1, giving one point (0.00001, -0.00001). An empty string gives an empty list.
     */
    private ArrayList<LatLng> decodePolyline(String polyline) {
        String encoded = polyline;
        Log.i("Location", "String received: " + encoded);
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;
            // The running totals stay integers, so rounding does not build up across deltas; only
            // this division turns them into degrees.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            points.add(p);
        }

        for(int i =0; i < points.size(); i++){
            Log.i("Location", "Point sent: Latitude: " + points.get(i).latitude + " Longitude: " + points.get(i).longitude);
        }
        return points;
    }
    /**
     * Names not listed, including the empty string used when the response had no maneuver, map to
     * 0, which names no drawable, so callers should read 0 as no icon.
     */
    private int maneuverToIcon(String maneuver){
        switch(maneuver){
            case "turn-sharp-left":
                return R.drawable.turn_sharp_left;
            case "uturn-right":
                return R.drawable.uturn_right;
            case "turn-slight-right":
                return R.drawable.turn_slight_right;
            case "merge":
                return R.drawable.merge;
            case "roundabout-left":
                return R.drawable.roundabout_left;
            case "roundabout-right":
                return R.drawable.roundabout_right;
            case "uturn-left":
                return R.drawable.uturn_left;
            case "turn-slight-left":
                return R.drawable.turn_slight_left;
            case "turn-left":
                return R.drawable.turn_left;
            case "ramp-right":
                return R.drawable.ramp_right;
            case "turn-right":
                return R.drawable.turn_right;
            case "fork-right":
                return R.drawable.fork_right;
            case "straight":
                return R.drawable.straight;
            case "fork-left":
                return R.drawable.fork_left;
            case "ferry-train":
                return R.drawable.ferry_train;
            case "turn-sharp-right":
                return R.drawable.turn_sharp_right;
            case "ramp-left":
                return R.drawable.ramp_left;
            case "ferry":
                return R.drawable.ferry;
            case "keep-left":
                return R.drawable.keep_left;
            case "keep-right":
                return R.drawable.keep_right;
            default:
                return 0;
        }
    }

    public String getInstructions() {
        return instructions;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public int getManeuverIcon() {
        return maneuverIcon;
    }
}
