// Stand-in for Google Analytics' Tracker: its implementation is not served on Maven Central.
// Own code: each hit is logged (tag "Analytics") with the current screen name; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) { this.screenName = screenName; }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<String, String>(hit);
        // The screen name is logged under "screenName"; Google Analytics sends it as the "&cd"
        // parameter instead.
        if (screenName != null) logged.put("screenName", screenName);
        Log.i("Analytics", "hit " + logged);
    }
}
