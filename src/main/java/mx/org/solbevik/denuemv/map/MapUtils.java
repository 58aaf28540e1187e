/*
 * Two stateless helpers for the map screen. One builds an HTML fragment naming which motion
 * sensors the device lacks. The other animates a map camera to frame a circle of a given radius in
 * meters around a point.
 */
package mx.org.solbevik.denuemv.map;

import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import mx.org.solbevik.denuemv.MapsActivity;

public class MapUtils {



    public static String missingSensorsMessage(MapsActivity parentActivity) {
        String message = "";
        PackageManager paManager = parentActivity.getPackageManager();
        boolean hasAccelerometer = paManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean hasCompass = paManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        // Returns an empty string when both accelerometer and compass are present; otherwise the
        // fragment names the missing sensor or sensors, for the caller to embed in a longer
        // message.
        if(hasAccelerometer == false && hasCompass == false){
            message = "<b>acelerómetro y compás</b>, que son necesarios";
        }else if(!hasCompass){
            message = "<b>compás</b>, que es necesario";
        }else if(!hasAccelerometer){
            message = "<b>acelerómetro</b>, que es necesario";
        }

        return message;
    }

    public static void zoomToRadius(GoogleMap map, LatLng center, int radius) {

        if(map == null){
            return;
        }

        // The radius in km: 1500 m gives 1.5.
        double scaleFactor = radius/1000.0;

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // create a box around the center: go scaleFactor km in each direction, converted to degrees.
        double NSdistance = scaleFactor/6378*(180/3.14159); // north-south distance in degrees
        double latitude = center.latitude;
        double longitude = center.longitude;
        // Degrees of longitude shrink with cos(latitude); at latitude 19.4 the cosine is about
        // 0.943, so the east-west offset grows to about 0.0143 degrees.
        double EWdistance = NSdistance/Math.cos(3.14159*latitude/180); // adjusted E-W distance

        // Despite their names, these are the north, south, east and west edge midpoints, and the
        // bounds builder spans them into a rectangle.
        LatLng NE = new LatLng(latitude + NSdistance, longitude);
        LatLng SW = new LatLng(latitude - NSdistance, longitude);
        LatLng SE = new LatLng(latitude, longitude + EWdistance);
        LatLng NW = new LatLng(latitude, longitude - EWdistance);

        boundsBuilder.include(NE);
        boundsBuilder.include(SW);
        boundsBuilder.include(SE);
        boundsBuilder.include(NW);

        try{
            // 20 is the padding in pixels around the bounds, and any exception from building the
            // bounds or animating is logged rather than thrown.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),20));
        }catch(Exception e){
            Log.e("MapUtils", "Error al crear los bordes de pantalla");
        }
    }


}
