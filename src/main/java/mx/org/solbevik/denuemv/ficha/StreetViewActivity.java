/*
 * Opens a Street View panorama at a location passed in by the caller. onCreate reads the LatLng
 * extra named position, finds the StreetViewPanoramaFragment declared in the layout and asks for
 * its panorama asynchronously. onStreetViewPanoramaReady then moves the panorama to that location.
 */
package mx.org.solbevik.denuemv.ficha;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;

public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    ActionBar actionBar;
    LatLng position;

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // This callback runs after onCreate has returned, so position has already been read from
        // the intent.
        panorama.setPosition(position);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        actionBar = getSupportActionBar();
        actionBar.setTitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        position = getIntent().getParcelableExtra("position");

        // Looked up through getFragmentManager, the platform manager, because
        // StreetViewPanoramaFragment is a platform fragment and not an androidx one.
        StreetViewPanoramaFragment streetViewPanoramaFragment =
                (StreetViewPanoramaFragment) getFragmentManager()
                        .findFragmentById(R.id.streetviewpanorama);

        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        new ScreenTracker(getApplication()).sendScreen("Vista de calle");
    }
}
