// Stand-in for Google Maps' SupportMapFragment: the served one needs Google Play services, which Robolectric
// lacks (getMapAsync never answers). Own code: its view is a StandInMapView and getMapAsync answers on the
// main thread once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.StandInMapView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private StandInMapView mapView;
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new StandInMapView(inflater.getContext());
            map = new GoogleMap(mapView);
        } else if (mapView.getParent() != null) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        for (OnMapReadyCallback callback : pending) post(callback);
        pending.clear();
        return mapView;
    }

    /**
     * This stub does not check the thread, unlike Google Maps, whose getMapAsync must be called
     * from the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) post(callback);
        else pending.add(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
