/*
 * Reports use of the settings tools to Google Analytics as events under one fixed category. Both
 * public methods build a label and pass it to a private sender, which logs the event and sends it
 * through the application's shared tracker.
 */
package mx.org.solbevik.denuemv.analytics.google;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Tracker for tools for Google Analytics (Settings tools)
 **/
public class ToolTracker {
    private Tracker tracker;
    private final String toolName    = "Herramienta";
    private final String logTag      = "GA_SEND_TOOL";

    public ToolTracker(Application application){
        AnalyticsApplication mapsApplication = (AnalyticsApplication) application;
        tracker = mapsApplication.getTracker();
    }

    private void sendToolEvent(String action, String label){
        String message = "GA Send tool event: "+toolName+" | "+action+" | "+label;
        Log.d(logTag, message);
        Map<String, String> events = new HitBuilders.EventBuilder()
                        .setCategory(toolName)
                        .setAction(action)
                        .setLabel(label)
                        .build();
        tracker.send(events);
    }

    public void sendTool(String action){
        sendToolEvent(action, "");
    }

    /**
     * label and value are joined as "label: value", so "a" and "b" give "a: b"; sendTool sends an
     * empty label instead.
     */
    public void sendToolDetail(String action, String label, String value){
        sendToolEvent(action, label+": "+value);
    }
}
