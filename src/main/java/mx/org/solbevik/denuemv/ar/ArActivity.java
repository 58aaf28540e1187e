/*
 * Runs an augmented-reality search screen that draws establishment markers over the camera preview
 * and on a small radar, using location and motion sensors. onResume checks location permission and
 * starts updates; the first location fix builds the marker and radar views and applies the
 * launching intent through handleIntent. Results from the intent or from a SearchView query run
 * through NearbyTask, then showResults turns them into ArPoints, sorts and caps them, and hands
 * the same list to both views. Rotation-vector events move the markers, while accelerometer and
 * magnetometer readings set the radar heading. Leaving through finishWithPoint returns the current
 * results and any selected point in the activity result.
 */
package mx.org.solbevik.denuemv.ar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.api.ApiClient;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.ar.ficha.ArFichaFragment;
import mx.org.solbevik.denuemv.ar.model.ArPoint;
import mx.org.solbevik.denuemv.util.DeviceUtils;

public class ArActivity extends AppCompatActivity implements SensorEventListener,
        LocationListener {

    /**
     * Current fix. It stays null until a last-known location or the first update arrives, and
     * updateLocation and searchPlaces do nothing while it is null. The newest update from either
     * provider replaces it.
     */
    public Location location;
    /**
     * Starts from the LAST_ALTITUDE extra, or 0 when that extra is absent, and is later replaced
     * by the fix's altitude when one is reported. Every ArPoint built in showResults receives this
     * value.
     */
    double altitude;
    boolean gpsEnabled;
    boolean networkEnabled;
    boolean locationAvailable;
    /**
     * Ensures handleIntent runs at most once for this activity instance, on the first call to
     * updateLocation that has a location.
     */
    private boolean intentHandled;
    private boolean isTablet;
    private boolean isLandscape;
    /**
     * True from showPanel until hidePanel. onBackAction tests it before the bottom sheet.
     */
    boolean panelShown = false;
    SearchView searchView;
    /**
     * Result list, ordered farthest to nearest and holding at most 50 entries. It is null until
     * showResults first runs, and toPlaces maps null to an empty list.
     */
    List<ArPoint> points;
    View rootView;
    RelativeLayout header;
    private FrameLayout cameraContainer;
    private SurfaceView cameraSurface;
    private RelativeLayout radarView;
    private ActionBar actionBar;
    ProgressBar progressBar;
    private ArMarkersView pointsView;
    private ArRadarView compassView;
    ArFichaFragment fichaFragment;


    private Camera camera;
    private ArCameraView cameraView;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * Both arrays are allocated here, so the null check in onSensorChanged is always true. Each
     * later reading is stored as a clone, so the stored array is never the event's own array.
     */
    float[] accelerometerValues = new float[3];
    float[] magnetometerValues = new float[3];



    /**
     * Opens only when the device reports at least one camera. Preview starts before the camera is
     * given to cameraView, and a RuntimeException from opening or previewing shows a toast instead
     * of crashing.
     */
    private void openCamera() {
        if (Camera.getNumberOfCameras() > 0) {
            try {
                camera = Camera.open();
                camera.startPreview();
                cameraView.setCamera(camera);
            } catch (RuntimeException ex) {
                Toast.makeText(ArActivity.this, "Camera not found", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A view can have only one parent, and addView on a view that already has one throws
     * IllegalStateException, so the surface is detached first.
     */
    private void attachCameraSurface() {
        if (cameraSurface.getParent() != null)
            ((ViewGroup) cameraSurface.getParent()).removeView(cameraSurface);
        cameraContainer.addView(cameraSurface);
    }
    /**
     * Used only by onDestroy. Unlike onPause, it also clears and drops both marker views.
     */
    private void releaseResources() {
        releaseCamera();
        unregisterSensors();
        stopLocationUpdates();
        releaseViews();
        releaseCompassView();
    }

    /**
     * Clears the preview callback and stops preview before release, and unlinks the camera from
     * cameraView first. Nulling cameraView makes the next startCamera build a new one.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            cameraView.setCamera(null);
            camera.release();
            camera = null;
        }

        if (cameraView != null) {
            cameraView.release();
            cameraView = null;
        }
    }
    private void unregisterSensors() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }
    /**
     * With pointsView null again, the next updateLocation builds new views.
     */
    private void releaseViews() {
        if (pointsView != null) {
            pointsView.clear();
            pointsView = null;
        }
        if (compassView != null) {
            compassView.clear();
            compassView = null;
        }
    }
    private void releaseCompassView() {
        if (compassView != null) {
            compassView.clear();
            compassView = null;
        }
    }
    private void registerSensors() {
        // The rotation vector drives marker projection at the fastest rate. The accelerometer and
        // magnetometer run at the normal rate and feed only the compass heading.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Repeats the permission check so a call without the permission simply returns. The provider
     * flags it reads are also what checkLocationProviders tests.
     */
    private void startLocationUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            locationManager = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!checkLocationProviders()) return; // We left the activity

            locationAvailable = true;
            // Network is read before GPS, so when both are enabled the GPS last-known location
            // overwrites the network one. A provider with no last-known location keeps the
            // location there is.
            if (networkEnabled) {
                // Passing 0 ms and 0 m asks for every update, with no minimum time or distance
                // between them.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                if (locationManager != null) {
                    Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastKnown != null) location = lastKnown;
                    // Called even when there is no last-known fix, so the marker views exist
                    // before onResume reaches attachViews.
                    updateLocation();
                }
            }
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (locationManager != null) {
                    Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnown != null) location = lastKnown;
                    updateLocation();
                }
            }
        } catch (Exception ex) {
            // Any failure here is only logged, so updates may be running for only one provider or
            // for none.
            Log.e("ARActivity", "Error al iniciar la ubicación", ex);
        }

    }

    /**
     * Returns true when either provider is enabled. Otherwise it marks location unavailable,
     * finishes the activity with a toast and returns false, which stops onResume before the camera
     * and sensors start.
     */
    private boolean checkLocationProviders() {
        if (networkEnabled || gpsEnabled) return true;
        locationAvailable = false;
        finish();
        Toast.makeText(
                getApplicationContext(),
                R.string.error_with_center_location,
                Toast.LENGTH_LONG).show();
        return false;

    }

    private void updateLocation() {

        // Marker and radar views are created on the first call. handleIntent runs once, on the
        // first location fix, because building points needs a location.
        if (pointsView == null) {
            pointsView = new ArMarkersView(this, new ArrayList<ArPoint>());
            compassView = new ArRadarView(this, new ArrayList<ArPoint>());
        }
        // Without a fix, the call stops here, after the views exist but before they get a
        // location.
        if (location == null) return;
        if (!intentHandled) {
            intentHandled = true;
            handleIntent(getIntent());
        }
        if (pointsView != null) {
            pointsView.setLocation(location);
            compassView.setLocation(location);
        }

        // The stored altitude is refreshed only on Lollipop or later and only when the fix carries
        // an altitude. Otherwise the value from the intent or an earlier fix stays.
        if (DeviceUtils.isLollipopOrLater() && location.hasAltitude()) {
            altitude = location.getAltitude();
        }

    }

    private void bindViews() {
        rootView = findViewById(R.id.activity_ar);
        header = findViewById(R.id.ar_header);
        searchView = findViewById(R.id.arSearchViewMapa);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView also run its default submit handling.
                progressBar.setVisibility(View.VISIBLE);
                searchPlaces(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = searchView.getQuery().toString();
                // A blank query opens the panel. Otherwise a fresh panelFragment is assigned
                // first, so the hidePanel at the end of searchPlaces has a fragment to remove.
                if (query.trim().isEmpty()) {
                    showPanel();
                } else {
                    panelFragment = new ArPanelFragment();
                    progressBar.setVisibility(View.VISIBLE);
                    searchPlaces(query);
                }
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPanel();
                }
            }
        });
        ImageButton backButton = findViewById(R.id.ar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        progressBar = findViewById(R.id.arProgressHeader);
        // The radius is shown with a metre suffix, so "500" appears as "500 m".
        String radio = DeviceUtils.getSearchRadius(getApplicationContext());
        TextView radioView = findViewById(R.id.ar_radio_hint);
        radioView.setText(radio + " m");

    }

    /**
     * Used by the header back button and the hardware back key. An open panel closes first, then
     * an expanded bottom sheet. Only then does the activity finish, returning the current results
     * with no selection.
     */
    private void onBackAction() {
        if (panelShown) {
            hidePanel();
        } else if (fichaFragment.expanded) {
            fichaFragment.hideSheet();
        } else {
            finishWithoutPoint();
        }
    }

    // Keeps only the last 50 points of the sorted list
    private void limitPoints() {
        // Because the list is sorted farthest first, the tail holds the nearest points. For 70
        // points, indices 20 to 69 are kept and the toast shows. With 50 or fewer, the list and
        // screen are left unchanged.
        int pointCount = points.size();
        boolean limited = pointCount > 50;
        List<ArPoint> newList = new ArrayList<>();
        String limitMessage = String.format(getString(R.string.ar_show_only_some_points), 50);
        if (!limited) return;
        for (int i = pointCount - 50; i < pointCount; i++) {
            newList.add(points.get(i));
        }
        points = newList;
        Toast.makeText(getApplicationContext(), limitMessage, Toast.LENGTH_LONG).show();

    }

    /**
     * replace keeps at most one panel in the frame on repeated calls. commitAllowingStateLoss lets
     * the transaction go through even after the activity state has been saved.
     */
    private void showPanel() {
        FragmentManager fm = getFragmentManager();
        panelFragment = new ArPanelFragment();
        fm.beginTransaction()
                .replace(R.id.ar_frame_panel, panelFragment)
                .commitAllowingStateLoss();
        panelShown = true;
    }

    private List<Establishment> toPlaces(List<ArPoint> points) {
        if (points == null || points.size() <= 0) return new ArrayList<>();
        List<Establishment> places = new ArrayList<>();
        for (ArPoint point : points) {
            places.add(point.getPlace());
        }
        return places;
    }

    @SuppressLint("StaticFieldLeak")
    private void searchPlaces(String query) {
        if (location == null) return;
        // Searches around the current coordinates. onNearbyLoaded receives the result list.
        ApiClient.NearbyTask task = new ApiClient.NearbyTask(getApplicationContext(), getApplication(), query, location.getLatitude(), location.getLongitude()) {
            @Override
            public void onNearbyLoaded(List<Establishment> establishments) {
                // showResults hides the progress bar itself. With no results, the bar is hidden
                // here and an indefinite snackbar stays until its Done action is tapped.
                if (establishments.size() > 0) {
                    showResults(establishments);
                } else {
                    progressBar.setVisibility(View.GONE);
                    final Snackbar snackbar = Snackbar.make(rootView, R.string.no_se_encontraron_resultados, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.done, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets searches run in parallel rather than queuing on AsyncTask's
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The panel closes as soon as the search starts, not when results arrive.
        hidePanel();
    }

    // Orders the points from the farthest to the nearest; empties the given list
    private List<ArPoint> sortByDistance(List<ArPoint> points) {
        List<ArPoint> newList = new ArrayList<>();

        // Selection sort: each pass moves the largest remaining distance to the output, which
        // takes O(n²) time. With equal distances, the earlier element goes first. For distances
        // [3, 9, 5], the passes pick 9, then 5, then 3.
        while (points.size() > 0) {
            ArPoint bp = points.get(0);
            for (ArPoint p : points) {
                if (p.getDistance() > bp.getDistance()) bp = p;
            }
            newList.add(bp);
            points.remove(bp);
        }
        return newList;
    }

    /**
     * Runs in onCreate. The bar stays visible until showResults runs after the first location fix.
     */
    private void showProgressIfResults(Intent intent) {
        List<Establishment> resultados = intent.getParcelableArrayListExtra("INTENT_ESTABLECIMIENTOS");
        if (resultados != null && resultados.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * There are three cases. A non-empty query fills the search box without submitting it. A
     * non-empty list is shown at once. An empty query with an empty, non-null list opens the
     * panel, while a null list opens nothing.
     */
    private void handleIntent(Intent intent) {
        String query = intent.getStringExtra("INTENT_QUERY");
        List<Establishment> establishments = intent.getParcelableArrayListExtra("INTENT_ESTABLECIMIENTOS");

        if (!query.equals("")) {
            searchView.setQuery(query, false);
        }
        if (establishments != null && establishments.size() > 0) {
            showResults(establishments);
        }
        if (query.equals("") && establishments != null && establishments.size() == 0) {
            showPanel();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.hide();
        isTablet = DeviceUtils.isTablet(getApplicationContext());
        isLandscape = DeviceUtils.isLandscape(getApplicationContext());

        // Seeds altitude so points built before a fix reports its own altitude still get a height.
        altitude = getIntent().getDoubleExtra("LAST_ALTITUDE", 0);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        cameraContainer = findViewById(R.id.camera_container_layout);
        cameraSurface = findViewById(R.id.surface_view);
        radarView = findViewById(R.id.radar_view);
        bindViews();
        // The bottom sheet comes from the support fragment manager, while the search panel uses
        // the platform FragmentManager.
        fichaFragment = (ArFichaFragment) getSupportFragmentManager().findFragmentById(R.id.ar_fragment_bottomSheet);
        showProgressIfResults(getIntent());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press event is taken over. Auto-repeat events while the key is held go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackAction();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        updateLocation();
    }

    @Override
    public void onPause() {
        // Releases camera, sensors and location updates but keeps the marker views, which onResume
        // attaches again.
        releaseCamera();
        unregisterSensors();
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // A denied or cancelled camera (code 11) or location (code 0) request finishes the
        // activity. A granted location request is acted on by the onResume that follows.
        if (requestCode == 11) {
            // An empty grantResults array means the request was cancelled, which is handled the
            // same as a denial.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.ar_camera_permission_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 0 && (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(getApplicationContext(), R.string.error_with_user_location, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a tablet with isLandscape false, only the orientation is requested on this pass; the
        // rest of setup is skipped.
        if (isTablet && !isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }

        // A finishing activity asks for nothing again.
        if (isFinishing()) return;
        // Order matters. Location updates start first so the marker views exist before sensors
        // call into them and before attachViews adds them. While the location permission request
        // is open, the rest waits for the onResume that follows its answer.
        if (!checkLocationPermission()) return;
        if (!checkLocationProviders()) return;
        // A pending camera request does not hold up sensors or views. A granted camera request is
        // acted on by the onResume that follows the answer.
        checkCameraPermission();
        registerSensors();
        attachViews();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector becomes a 4x4 rotation matrix, and the product projection times
        // rotation goes to both views. When there is no camera view, a fresh float[16] is used as
        // the projection.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotMatrix = new float[16];
            float[] cameraProjectionMatrix = new float[16];
            float[] rotatedProjectionMatrix = new float[16];

            SensorManager.getRotationMatrixFromVector(rotMatrix, event.values);
            Matrix.multiplyMM(rotatedProjectionMatrix, 0, cameraView != null ? cameraView
                    .getProjectionMatrix() : cameraProjectionMatrix, 0, rotMatrix, 0);
            pointsView.setRotation(rotatedProjectionMatrix);
            compassView.setRotation(rotatedProjectionMatrix);
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelerometerValues = event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magnetometerValues = event.values.clone();
        // This runs on every sensor event, including rotation-vector events, and recomputes the
        // heading from the latest stored readings.
        if (accelerometerValues != null && magnetometerValues != null) {
            float values[] = new float[3];
            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix returns false when the readings do not yield a usable gravity
            // direction. The heading is then left unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I,
                    accelerometerValues,
                    magnetometerValues);
            if (success) {
                SensorManager.getOrientation(R, values);
                // getOrientation writes the azimuth, in radians, into values[0].
                compassView.setHeading(values[0]);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Below Android M, permissions are granted at install time, so the camera starts at once.
     * Request code 11 matches the branch in onRequestPermissionsResult.
     */
    public void checkCameraPermission() {
        int hasCameraPermission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
        }

        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                requestPermissions(new String[]{Manifest.permission.CAMERA}, 11);
            }
        } else {
            startCamera();
        }
    }

    /**
     * Starts location updates when permission is held, or asks for it. Returns whether it is held.
     */
    public boolean checkLocationPermission() {
        int hasLocationPermission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        } else {
            startLocationUpdates();
        }
        // Returns false while the request is pending. Below Android M it always returns true.
        return hasLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires views created by updateLocation. pointsView is added after the camera views, so it
     * is drawn over the preview.
     */
    public void attachViews() {
        if (pointsView.getParent() != null)
            ((ViewGroup) pointsView.getParent()).removeView(pointsView);
        cameraContainer.addView(pointsView);

        if (compassView.getParent() != null)
            ((ViewGroup) compassView.getParent()).removeView(compassView);
        radarView.addView(compassView);

    }

    /**
     * The surface goes into the container first and cameraView is added after it. An existing
     * cameraView is reused and moved to the end, which puts it above the surface.
     */
    public void startCamera() {
        attachCameraSurface();

        if (cameraView == null)
            cameraView = new ArCameraView(this, cameraSurface);

        if (cameraView.getParent() != null)
            ((ViewGroup) cameraView.getParent()).removeView(cameraView);
        cameraContainer.addView(cameraView);

        openCamera();
    }

    public void showHeader() {
        if (header == null) return;
        // Slides the header back to its resting position over 500 ms and brings the radar back
        // with it.
        header.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics())).setDuration(500);
        showRadar();
    }

    public void hideHeader() {
        if (header == null) return;
        // Moves the header up by 90 dp over 500 ms and hides the radar along with it.
        header.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -90, getResources().getDisplayMetrics())).setDuration(500);
        hideRadar();
    }
    public void hideRadar() {
        // Applies on phones only. The shift is 130 dp minus the screen height: at density 3 on a
        // 1920-pixel screen, 390 − 1920 moves the radar up by 1530 pixels.
        if (!isTablet)
            radarView.animate().translationY(DeviceUtils.dpToPx(130, getApplicationContext()) - getResources().getDisplayMetrics().heightPixels).setDuration(500);
    }

    public void showRadar() {
        radarView.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics())).setDuration(500);
    }
    public void hidePanel() {
        FragmentManager fm = getFragmentManager();
        // Unlike showPanel, this uses a plain commit.
        fm.beginTransaction().remove(panelFragment).commit();
        searchView.clearFocus();
        panelShown = false;
    }

    /**
     * Assigned by showPanel and by a search-box click that starts a search. hidePanel removes
     * whichever one was assigned last.
     */
    ArPanelFragment panelFragment;

    public void setSearchQuery(String query) {
        searchView.setQuery(query, false);
    }


    /**
     * Each establishment becomes an ArPoint with the current location and altitude. The list is
     * then sorted, capped to the nearest 50, and the same list is given to both views before the
     * progress bar is hidden.
     */
    public void showResults(List<Establishment> establishments) {
        this.points = new ArrayList<>();

        for (Establishment e :
                establishments) {
            ArPoint p = new ArPoint(e.getName(), e.getAddress(), e.getLatitude(), e.getLongitude(), altitude, location, e);
            points.add(p);
        }
        this.points = sortByDistance(this.points);
        limitPoints();
        pointsView.setMarkers(this.points);
        compassView.setMarkers(this.points);
        progressBar.setVisibility(View.GONE);
    }

    public void showFicha(ArPoint point) {
        fichaFragment.showPoint(point);
    }
    /**
     * The result is written into the launching intent itself. It holds the type tag, the current
     * query, every current point as an Establishment and the selection, which is null when
     * finishWithoutPoint calls this.
     */
    public void finishWithPoint(ArPoint point) {
        Establishment selected = null;
        if (point != null) {
            selected = point.getPlace();
        }
        Intent intent = getIntent();
        List<Establishment> places = toPlaces(points);
        intent.putExtra("TIPO", "INTENT_TYPE_AR");
        intent.putExtra("INTENT_QUERY", searchView.getQuery().toString());
        intent.putParcelableArrayListExtra("INTENT_POINTS", new ArrayList<Establishment>(places));
        intent.putExtra("INTENT_POINT_SELECTED", selected);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void finishWithoutPoint() {
        finishWithPoint(null);
    }

    public Location getLocation() {
        return location;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void collapseFicha() {
        fichaFragment.hideSheet();
    }
}
