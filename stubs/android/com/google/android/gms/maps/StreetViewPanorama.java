// Stand-in for Google Maps' StreetViewPanorama (the served maps library needs Google Play services, absent here).
// Own code: keeps the position in memory and shows it as text in StreetViewPanoramaFragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;

public class StreetViewPanorama {
    private LatLng position;
    private TextView text;

    StreetViewPanorama() {
    }

    void show(TextView view) {
        text = view;
        update();
    }

    /**
     * The position is kept exactly as given, unlike Google Maps, which moves to the nearest
     * panorama or shows none.
     */
    public void setPosition(LatLng position) {
        this.position = position;
        update();
    }

    public StreetViewPanoramaLocation getLocation() {
        return position == null ? null : new StreetViewPanoramaLocation(position);
    }

    private void update() {
        if (text == null) return;
        text.setText(position == null ? "Vista de calle"
                : String.format(Locale.US, "Vista de calle\n%.6f, %.6f", position.latitude, position.longitude));
    }
}
