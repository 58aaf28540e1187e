/*
 * Holds one leg of a route, with its text distance and duration, start and end points and
 * addresses, and its steps, and swaps the decimal separator of the distance text when built.
 */
package mx.org.solbevik.denuemv.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class RouteLeg {
    String distance, duration, endAddress, startAddress;
    LatLng endLocation, startLocation;
    List<RouteStep> steps;

    public RouteLeg(String distance, String duration, String endAddress, LatLng endLocation, String startAddress, LatLng startLocation, List<RouteStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.endAddress = endAddress;
        this.endLocation = endLocation;
        this.startAddress = startAddress;
        this.startLocation = startLocation;
        this.steps = steps;
        normalizeDistance();
    }
    /**
     * Replaces every point with a comma or, only if there is no point, every comma with a point,
     * e.g. "2.5 km" becomes "2,5 km" and "2,5 km" becomes "2.5 km". A separator in the first
     * character is not found by the > 0 test, and text with no separator stays unchanged.
     */
    private void normalizeDistance(){
        if(this.distance.indexOf(".") > 0)
            this.distance = this.distance.replace(".", ",");
        else if (this.distance.indexOf(",") > 0 )
            this.distance = this.distance.replace(",",".");
    }
    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }
}
