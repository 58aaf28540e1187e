/*
 * Reports the outcome of each kind of data query to Google Analytics. Every public method formats
 * the queried URL and its duration into one label and hands it to a private sender. The sender
 * turns the success flag into the event category and the query kind into the event action. All
 * hits go out through the application's shared tracker.
 */
package mx.org.solbevik.denuemv.analytics.google;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Tracker for queries classes for Google Analytics
 **/
public class QueryTracker {

    private Tracker tracker;
    private final String logTag = "GA_SEND_EVENT";

    private final String successMessage = "Consulta exitosa";
    private final String failureMessage = "Consulta sin éxito";
    private final String establishmentsCategory = "Establecimientos";
    private final String categoryName = "Categoría";
    private final String locationName = "Ubicación";
    private final String locationQueryName = "Establecimientos por ubicación";
    private final String detailsName = "Detalles";
    private final String idQueryName = "Id";
    private final String routeQueryName = "Consulta por ruta";
    private final String urlPrefix = "URL: ";
    private final String separator = " | ";
    private final String comma = ",";
    private final String msSuffix = " ms";

    /**
     * Requires the application to be an AnalyticsApplication; any other type makes the cast throw
     * ClassCastException.
     */
    public QueryTracker(Application application){
        AnalyticsApplication mapsApplication = (AnalyticsApplication) application;
        tracker = mapsApplication.getTracker();
    }

    private String resultLabel(boolean result){
        return result?successMessage:failureMessage;
    }

    /**
     * The success flag picks the category, so successful and failed queries of the same kind land
     * in separate categories. The category parameter here is the query kind, and it becomes the
     * event action.
     */
    private void sendEvent(boolean result, String category, String url){
        String message = "GA Send query event: "+resultLabel(result)+separator+category+separator+url;
        Log.d(logTag, message);
        Map<String, String> events = new HitBuilders.EventBuilder()
                        .setCategory(resultLabel(result))
                        .setAction(category)
                        .setLabel(url)
                        .build();
        tracker.send(events);
    }

    /**
     * time is labeled with an " ms" suffix, so it is expected in milliseconds; for example url "q"
     * and time 120 give the label "URL: q | 120 ms".
     */
    public void trackEstablishments(String url, long time, boolean result){
        String message = urlPrefix + url + separator + time + msSuffix;
        sendEvent(result, establishmentsCategory, message);
    }

    public void trackCategory(String url,  long time, boolean result){
        String message = urlPrefix + url + separator + time + msSuffix;
        sendEvent(result, categoryName, message);
    }

    public void trackLocationQuery(String url, long time, boolean result){
        String message = urlPrefix + url +separator+ time + msSuffix;
        sendEvent(result, locationQueryName,message);
    }

    public void trackDetails(String url, long time, boolean result){
        String message = urlPrefix + url +separator+ time + msSuffix;
        sendEvent(result, detailsName,message);
    }

    public void trackIdQuery(String url, long time, boolean result){
        String message = urlPrefix + url +separator+ time + msSuffix;
        sendEvent(result, idQueryName,message);
    }

    /**
     * Uses the same label format as the other track methods; only the query kind sent as the
     * action differs.
     */
    public void trackRouteQuery(String url, long time, boolean result){
        String message = urlPrefix + url +separator+ time + msSuffix;
        sendEvent(result, routeQueryName,message);
    }
}
