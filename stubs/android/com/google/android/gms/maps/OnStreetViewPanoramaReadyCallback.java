// Stand-in for Google Maps' OnStreetViewPanoramaReadyCallback (the served maps library needs Google Play
// services, absent here).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
