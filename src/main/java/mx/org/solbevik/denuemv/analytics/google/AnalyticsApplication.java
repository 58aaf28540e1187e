/*
 * Application subclass that holds the one Google Analytics tracker that every tracker class in
 * this package gets by casting the application.
 */
package mx.org.solbevik.denuemv.analytics.google;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import mx.org.solbevik.denuemv.R;

/**
 * AnalyticsApplication class for Google Analytics
 */
public class AnalyticsApplication extends Application{

    private Tracker tracker;
    /**
     * Synchronized so that two first calls cannot create two trackers; every later call returns
     * the cached instance.
     */
    synchronized public Tracker getTracker(){
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
