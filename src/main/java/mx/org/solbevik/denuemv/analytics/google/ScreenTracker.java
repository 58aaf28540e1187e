/*
 * Records screen views in Google Analytics: it sets the screen name on the application's shared
 * tracker, then sends a screen-view hit that carries that name.
 */
package mx.org.solbevik.denuemv.analytics.google;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Tracker class for Screen Views Google Analytics
 */
public class ScreenTracker{
    private Tracker tracker;
    private final String logTag = "GA_SEND_SCREEN";

    public ScreenTracker(Application application){
        AnalyticsApplication mapsApplication = (AnalyticsApplication) application;
        tracker = mapsApplication.getTracker();
    }

    public void sendScreen(String screen){
        String message = "GA Send screen name: " + screen;
        Log.d(logTag, message);
        // The name must be set before sending, because the screen-view hit is built empty and
        // takes the screen name from the tracker.
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
