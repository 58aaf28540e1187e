// Stand-in for Google Analytics' GoogleAnalytics: its implementation is not served on Maven Central.
// Own code written from the trackers' calls; hits are only logged (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * newTracker ignores the config resource and returns a fresh Tracker each time, unlike Google
 * Analytics, which builds the tracker from that XML configuration.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) { return new Tracker(); }
}
