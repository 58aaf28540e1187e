// Stand-in for Google Maps' GoogleMap: the served maps library needs Google Play services, which Robolectric lacks
// (getMapAsync never answers). Own code written from the app's calls: it hands everything to StandInMapView,
// which keeps the state in memory and draws it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StandInMapView;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final StandInMapView view;

    GoogleMap(StandInMapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) { return view.addMarker(options); }

    public Circle addCircle(CircleOptions options) { return view.addCircle(options); }

    public Polyline addPolyline(PolylineOptions options) { return view.addPolyline(options); }

    public void clear() { view.clear(); }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) view.moveCamera(update.bounds, update.padding);
        else view.moveCamera(update.target, update.zoom);
    }

    /** Applied at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return view.getCameraPosition(); }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { view.setOnMarkerClickListener(listener); }

    public void setOnMapClickListener(OnMapClickListener listener) { view.setOnMapClickListener(listener); }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { view.setOnCameraIdleListener(listener); }
}
