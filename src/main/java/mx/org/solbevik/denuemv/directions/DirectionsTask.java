/*
 * Requests routes from the directions web service on a background thread and hands the parsed
 * result to a subclass on the UI thread. The constructor reads the key and base URL from
 * resources; doInBackground calls fetchRoutes, which builds the request, reads the whole response
 * and maps routes, legs and steps into Route, RouteLeg and RouteStep objects. onPostExecute then
 * passes that DirectionsResult, or null after a failure, to onRoutesLoaded. Subclasses implement
 * onRoutesLoaded and start the work with execute.
 */
package mx.org.solbevik.denuemv.directions;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.api.Establishment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DirectionsTask extends AsyncTask {
    LatLng origin, destination;
    List<Establishment> waypoints;
    String apiKey, travelMode, apiUrl;

    /**
     * Class for fetching routes from Google's Directions API, extend from this.
     * @param waypoints destinations between origin and destination
     */
    public DirectionsTask(Context context, LatLng origin, LatLng destination, List<Establishment> waypoints, String travelMode){
        this.destination = destination;
        this.origin = origin;
        this.waypoints = waypoints;
        this.travelMode = travelMode;
        // Both strings are read here, so the context is not kept past the constructor.
        this.apiKey = context.getResources().getString(R.string.google_maps_key);
        this.apiUrl = context.getResources().getString(R.string.google_api_url);
    }
    private String buildWaypointsParam(){
        StringBuilder builder = new StringBuilder();
        // A non-empty list yields e.g. "&waypoints=via:19.43,-99.13|via:19.40,-99.15"; an empty
        // list adds nothing to the request.
        if(waypoints.size() > 0) {
            builder.append("&waypoints=");
            for (Establishment place:waypoints)
                builder.append("via:" + String.valueOf(place.getLatitude()) + "," + String.valueOf(place.getLongitude()) + "|");
            // Drops the separator left after the last point.
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
    protected DirectionsResult fetchRoutes(String... arg0){
        DirectionsResult result;
        try {
            // travelMode goes into the URL unchanged and also picks the route colours in
            // DirectionsResult; language=es asks for the response text in Spanish.
            String request = this.apiUrl + "maps/api/directions/json?origin=" + this.origin.latitude + "," + this.origin.longitude + "&destination=" + this.destination.latitude + "," + this.destination.longitude + "&mode=" + this.travelMode + buildWaypointsParam() + "&language=es";
            URL url = new URL(request + "&key=" + this.apiKey);
            // The API key is left out of the log
            Log.d("API_RUTA", request);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            StringBuilder responseBuilder = new StringBuilder();

            // Lines are joined without newlines, which the JSON parser tolerates.
            while((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            Log.d("API_RUTA", responseBuilder.toString());
            // A response without a routes array throws JSONException on the next line and the task
            // ends with null.
            JSONObject responseJSON = new JSONObject(responseBuilder.toString());
            JSONArray routes = responseJSON.getJSONArray("routes");
            List<Route> routeList = new ArrayList<>();

            for(int i=0; i < routes.length(); i++){
                List<RouteLeg> legs = new ArrayList<>();
                JSONArray jsonLegs = routes.getJSONObject(i).getJSONArray("legs");
                for(int j = 0; j < jsonLegs.length(); j++){

                    JSONArray jsonSteps = jsonLegs.getJSONObject(j).getJSONArray("steps");
                    List<RouteStep> steps = new ArrayList<>();
                    for (int k = 0; k < jsonSteps.length(); k++) {
                        RouteStep step;

                        // Each step keeps the text form of its distance and duration, the encoded
                        // polyline that RouteStep decodes, and a maneuver name; a step with no
                        // maneuver field gets an empty string, which RouteStep maps to icon 0.
                        step = new RouteStep(
                                jsonSteps.getJSONObject(k).getJSONObject("distance").get("text").toString(),
                                jsonSteps.getJSONObject(k).getJSONObject("duration").get("text").toString(),
                                new LatLng((Double) jsonSteps.getJSONObject(k).getJSONObject("start_location").get("lat"),
                                        (Double) jsonSteps.getJSONObject(k).getJSONObject("start_location").get("lng")),
                                new LatLng((Double) jsonSteps.getJSONObject(k).getJSONObject("end_location").get("lat"),
                                        (Double) jsonSteps.getJSONObject(k).getJSONObject("end_location").get("lng")),
                                jsonSteps.getJSONObject(k).get("html_instructions").toString(),
                                jsonSteps.getJSONObject(k).getJSONObject("polyline").get("points").toString(),
                                jsonSteps.getJSONObject(k).get("travel_mode").toString(),
                                jsonSteps.getJSONObject(k).isNull( "maneuver" ) ? "" : jsonSteps.getJSONObject(k).get("maneuver").toString());

                        steps.add(step);
                    }

                    // RouteLeg receives the end address and location before the start ones,
                    // matching its constructor order.
                    legs.add(new RouteLeg(
                            jsonLegs.getJSONObject(j).getJSONObject("distance").get("text").toString(),
                            jsonLegs.getJSONObject(j).getJSONObject("duration").get("text").toString(),
                            jsonLegs.getJSONObject(j).get("end_address").toString(),
                            new LatLng(
                                    (Double) jsonLegs.getJSONObject(j).getJSONObject("end_location").get("lat"),
                            (Double) jsonLegs.getJSONObject(j).getJSONObject("end_location").get("lng")),
                            jsonLegs.getJSONObject(j).get("start_address").toString(),
                            new LatLng(
                                    (Double) jsonLegs.getJSONObject(j).getJSONObject("start_location").get("lat"),
                                    (Double) jsonLegs.getJSONObject(j).getJSONObject("start_location").get("lng")),
                            steps));
                }
                // Northeast precedes southwest, as Route expects.
                routeList.add(new Route(
                                new LatLng(
                                        (Double) routes.getJSONObject(i).getJSONObject("bounds").getJSONObject("northeast").get("lat"),
                                        (Double) routes.getJSONObject(i).getJSONObject("bounds").getJSONObject("northeast").get("lng")),
                                new LatLng(
                                        (Double) routes.getJSONObject(i).getJSONObject("bounds").getJSONObject("southwest").get("lat"),
                                        (Double) routes.getJSONObject(i).getJSONObject("bounds").getJSONObject("southwest").get("lng")),
                        legs));
            }
            // status is kept as text only, so a non-OK status that comes with an empty routes
            // array still produces a result with no routes.
            result = new DirectionsResult(routeList, responseJSON.get("status").toString(), travelMode);
            return result;
        } catch (MalformedURLException exception){
            exception.printStackTrace();
        } catch (IOException exception){
            exception.printStackTrace();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Each caught failure only prints a trace, and the caller then receives null through
        // onRoutesLoaded, so implementations must check for it.
        return null;
    }
    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs off the UI thread; any arguments given to execute are ignored.
        return fetchRoutes();
    }

    protected void deliverResult(DirectionsResult result) {
        super.onPostExecute(result);
        onRoutesLoaded(result);
    }

    @Override
    protected void onPostExecute(Object object) {
        // The cast matches what doInBackground returns: a DirectionsResult or null.
        deliverResult((DirectionsResult)object);
    }

    /**
     * Alternative method to {@link #doInBackground(Object[])}, will be run on the UI thread once the
     * result from {@link #doInBackground(Object[])} is calculated
     * @param result : Object with the routes and polylines with a preestablished color
     */
    public abstract void onRoutesLoaded(DirectionsResult result);
}
