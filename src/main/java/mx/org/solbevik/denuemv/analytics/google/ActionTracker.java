/*
 * Reports user actions to Google Analytics as events under one fixed category. The action comes
 * from a result type's label, and the event label is either empty or a URL. Both public methods go
 * through one private sender, which logs the hit and then sends it through the application's
 * shared tracker.
 */
package mx.org.solbevik.denuemv.analytics.google;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import mx.org.solbevik.denuemv.resulttype.ResultType;

/**
 * Tracker for action events in Google Analytics
 **/
public class ActionTracker {
    private Tracker tracker;
    private final String logTag = "GA_SEND_ACTION_EVENT";

    /**
     * The application must be an AnalyticsApplication, otherwise this cast throws
     * ClassCastException.
     */
    public ActionTracker(Application application){
        AnalyticsApplication mapsApplication = (AnalyticsApplication) application;
        tracker = mapsApplication.getTracker();
    }

    private void sendActionEvent(String action, String label){
        String message = "GA Send action event: "+" | "+action+" | "+label;
        Log.d(logTag, message);
        Map<String, String> events = new HitBuilders.EventBuilder()
                        .setCategory("Acción")
                        .setAction(action)
                        .setLabel(label)
                        .build();
        tracker.send(events);
    }

    public void sendAction(ResultType resultType){
        sendActionEvent(resultType.label, "");
    }

    /**
     * The url becomes the event label, while sendAction sends an empty label instead.
     */
    public void sendActionWithLabel(ResultType resultType, String url){
        sendActionEvent(resultType.label, url);
    }
}
