/*
 * Tests ArActivity as opened from MapsActivity's AR control. The tests feed it search results,
 * device features, permissions, location fixes and sensor events, then check its points, its drawn
 * markers and radar, its search panel, its selected-place sheet and the result it returns to the
 * map. setUp starts the server, places the user, opens MapsActivity and registers the rotation,
 * accelerometer and magnetometer sensors. Each test then loads places, calls openAr and sends
 * rotation vectors before reading pixels. Drawn views are compared by finding the bounds of pixels
 * close to the marker colours.
 */
package mx.org.solbevik.denuemv.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.TestSupport;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.ar.model.ArPoint;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.historial.HistoryEntry;

/** The AR view opened from the map's AR control, on a phone of density 3.0. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ArTest {
    static final double LAT = 19.4326, LNG = -99.1332;
    /**
     * Rotation-vector readings for holding the phone up facing north and facing south. Each is a
     * unit quaternion with two components of √2/2.
     */
    static final float[] NORTH = {0.7071068f, 0, 0, 0.7071068f}, SOUTH = {0, 0.7071068f, 0.7071068f, 0};
    /**
     * RED is the colour looked for in markers and radar dots. ACCENT is the colour looked for on
     * the radar for the selected place.
     */
    static final int RED = 0xFFD32F2F, ACCENT = 0xFFFF6F00;
    MapsActivity maps;
    Intent arIntent;
    /**
     * Sensors are added to this manager in setUp, so ArActivity finds a default sensor of each of
     * the three types.
     */
    SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.giveLocation(LAT, LNG);
        maps = TestSupport.startMaps();
        sensors = (SensorManager) maps.getSystemService(Context.SENSOR_SERVICE);
        // The sensors must exist before ArActivity registers its listeners, or sense() would find
        // no sensor to send events through.
        for (int type : new int[]{Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD})
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }

    static Establishment place(String name, double dLat, double dLng) {
        // Places lie at degree offsets from the user at LAT and LNG. For example, dLat 0.02 puts a
        // place about 2.2 km due north.
        return new Establishment(name, name, "AVENIDA", "Reforma", "COLONIA", "Juárez", "1", "", LAT + dLat, LNG + dLng, "");
    }

    void features(boolean compass) {
        // The accelerometer is always present. Passing false for compass makes MapsActivity refuse
        // to open AR, as the first test shows.
        shadowOf(maps.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(maps.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass);
    }

    /** Taps the map's AR control (both sensors present) and runs the AR screen it starts. */
    ArActivity openAr() {
        features(true);
        maps.findViewById(R.id.ar_button).performClick();
        // MapsActivity only records the intent it started. The AR activity is built from that
        // intent so its extras reach it, and the intent is kept for checking and for returning a
        // result.
        arIntent = shadowOf(maps).getNextStartedActivity();
        ArActivity ar = Robolectric.buildActivity(ArActivity.class, arIntent).setup().get();
        TestSupport.idle();
        return ar;
    }

    void sense(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // Events only reach listeners registered for this sensor. A sensor type missing from setUp
        // would make getDefaultSensor return null.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(System.nanoTime()).build(), sensor);
    }

    /** The markers or the radar view, added last. */
    static <T extends View> T added(ArActivity ar, int container) {
        ViewGroup group = ar.findViewById(container);
        // Takes the container's last child, which relies on ArActivity adding the markers or radar
        // view after any layout children.
        return (T) group.getChildAt(group.getChildCount() - 1);
    }

    static Bitmap frame(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Bounds of the pixels of about that colour, or null. */
    static Rect find(Bitmap b, int color) {
        int w = b.getWidth();
        int[] px = new int[w * b.getHeight()];
        b.getPixels(px, 0, w, 0, 0, w, b.getHeight());
        Rect r = null;
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xF0F0F0F0) == (color & 0xF0F0F0F0)) {
                // The rectangle starts as a single point and grows by union. Its right and bottom
                // are the last matching column and row, not one past them.
                if (r == null) r = new Rect(i % w, i / w, i % w, i / w);
                else r.union(i % w, i / w);
            }
        return r;
    }

    static List<String> titles(List<ArPoint> points) {
        List<String> titles = new ArrayList<>();
        for (ArPoint p : points) titles.add(p.getTitle());
        return titles;
    }

    /** Waits for the search behind the progress bar to end. */
    static void waitGone(final View progress) throws Exception {
        // ArActivity hides the progress bar with GONE when a search ends, so waiting for GONE
        // waits for the results to be applied.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /** Holds the phone up facing north and taps the pin drawn. */
    void tapMarker(ArActivity ar) {
        sense(Sensor.TYPE_ROTATION_VECTOR, NORTH);
        // The red pin is located after the north reading, so the tapped place must lie north of
        // the user.
        Rect pin = find(frame(added(ar, R.id.camera_container_layout)), RED);
        // The earlier check puts the pin's left edge about 420 px left of the view's centre, so
        // adding 420 aims the touch at the middle of the screen's width.
        ar.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pin.left + 420, pin.top + 70, 0));
        // Advancing the clock lets the sheet's opening animation and delayed posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void mapOpensArWithQueryResultsAltitudeOrNamesMissingSensor() throws Exception {
        TextView field = maps.findViewById(R.id.search_field);
        field.setText("gasolina");
        // The IME search action runs the map's search. Three markers mark the query's results as
        // loaded on the map.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return maps.getEstablishmentMarkers().size() == 3;
            }
        });
        // Without a compass the control only shows a toast and starts nothing.
        features(false);
        maps.findViewById(R.id.ar_button).performClick();
        assertEquals("Tu dispositivo no cuenta con compás, que es necesario para la realidad aumentada.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(maps).getNextStartedActivity());

        ArActivity ar = openAr();
        assertEquals("gasolina", arIntent.getStringExtra("INTENT_QUERY"));
        // 2240 is the altitude giveLocation set on the GPS fix, passed on through the intent.
        assertEquals(2240, arIntent.getDoubleExtra("LAST_ALTITUDE", 0), 0);
        assertEquals("gasolina", ar.searchView.getQuery().toString());
        // The AR points keep the order the search returned them in.
        assertEquals(Arrays.asList("Gasolinera Doctores", "Servicio Gasolinero Santa María", "Gasolinera El Relámpago"), titles(ar.points));
    }

    @Test
    public void nearestFiftyPointsOnCameraAndRadar() throws Exception {
        List<Establishment> places = new ArrayList<>();
        // Since 37 and 60 share no factor, i*37%60 takes each value from 0 to 59 exactly once.
        // Each name "Lugar k" appears once, lies 0.0004·k degrees north, and arrives in shuffled
        // order.
        for (int i = 0; i < 60; i++) places.add(place("Lugar " + (i * 37 % 60 + 1), 0.0004 * (i * 37 % 60 + 1), 0));
        maps.showEstablishments(places, false);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ArActivity ar = openAr();

        List<String> nearest = new ArrayList<>();
        // Only the 50 nearest places are kept, and they are listed farthest first, from Lugar 50
        // down to Lugar 1.
        for (int k = 50; k >= 1; k--) nearest.add("Lugar " + k);
        assertEquals(nearest, titles(ar.points));
        assertEquals("Se muestran solo los 50 establecimientos más cercanos", ShadowToast.getTextOfLatestToast());
        Set<Double> altitudes = new HashSet<>();
        for (ArPoint p : ar.points) altitudes.add(p.getLocation().getAltitude());
        // The points' altitudes take only three values: the user's 2240 m and 250 m above and
        // below it.
        assertEquals(new HashSet<>(Arrays.asList(1990.0, 2240.0, 2490.0)), altitudes);

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ar.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        // The callbacks are copied first because a callback may change the holder's list while it
        // is being called.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(ar, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        ArMarkersView markers = added(ar, R.id.camera_container_layout);
        ArRadarView radar = added(ar, R.id.radar_view);
        assertTrue(markers.isShown() && radar.isShown());
        sense(Sensor.TYPE_ROTATION_VECTOR, SOUTH);
        // Every place lies north, so facing south leaves no red pin in the frame.
        assertNull(find(frame(markers), RED));
        sense(Sensor.TYPE_ROTATION_VECTOR, NORTH);
        // All pins share one bearing, so their union's left edge sits 420 px left of the centre,
        // within 10 px.
        assertEquals(markers.getWidth() / 2 - 420, find(frame(markers), RED).left, 10);
        Rect dots = find(frame(radar), RED);
        // The radar centre is at about (150, 150). North dots lie in a narrow band above it, up to
        // about 55 px for Lugar 50 at roughly 2.2 km.
        assertTrue(dots.toString(), dots.left > 140 && dots.right < 160 && dots.top < 100 && dots.bottom < 155);
        // Flat, top to the east: north on the radar's left
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // The flat reading with this field moves the same dots onto a horizontal band left of the
        // centre.
        sense(Sensor.TYPE_MAGNETIC_FIELD, -27, 0, -30);
        dots = find(frame(radar), RED);
        assertTrue(dots.toString(), dots.top > 140 && dots.bottom < 160 && dots.left < 100 && dots.right < 155);
    }

    @Test
    public void headerSearchesAroundUserAndPanelOffersHistoryAndCategories() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(maps);
        db.saveHistory(new HistoryEntry("tacos", "", "", "", "", ""));
        db.saveHistory(new HistoryEntry("banco", "", "", "", "", ""));
        // Only "pozole" carries more than a search text, and it is saved last.
        db.saveHistory(new HistoryEntry("pozole", "Centro", "09", "", "", ""));
        ArActivity ar = openAr();
        assertTrue(ar.panelShown);
        // A query with no results hides the panel and shows the empty message.
        ar.searchView.setQuery("zzzz", true);
        waitGone(ar.progressBar);
        TestSupport.idle();
        assertTrue(TestSupport.texts(ar.getWindow().getDecorView()).contains("No se encontraron resultados"));
        assertFalse(ar.panelShown);
        ar.searchView.setQuery("hotel", true);
        waitGone(ar.progressBar);
        List<String> hotels = Arrays.asList("Hotel Gran Alameda", "Hotel Posada del Virrey");
        assertEquals(hotels, titles(ar.points));

        ar.searchView.requestFocus();
        TestSupport.idle();
        assertTrue(ar.panelShown);
        List<String> panel = TestSupport.texts(ar.findViewById(R.id.ar_frame_panel));
        // The three rows after the first text are expected most recent first: hotel, zzzz, banco.
        // The pozole entry is not among them even though it was saved after banco.
        assertEquals(panel.toString(), Arrays.asList("hotel", "zzzz", "banco"), panel.subList(1, 4));
        assertTrue(panel.toString(), panel.containsAll(Arrays.asList("Hoteles", "Bancos", "Restaurantes", "Bares")));
        AdapterView<?> list = ar.findViewById(R.id.histListView);
        // Row 2 is "banco" by the order checked above. Clicking it searches again and puts the
        // text back in the search field.
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitGone(ar.progressBar);
        assertEquals(Arrays.asList("Banco Popular de Occidente Sucursal Versalles", "Banco Solidario del Valle Sucursal Guerrero",
                "Banco Solidario del Valle Sucursal Madero"), titles(ar.points));
        assertEquals("banco", ar.searchView.getQuery().toString());
        assertFalse(ar.panelShown);

        ar.searchView.requestFocus();
        TestSupport.idle();
        list = ar.findViewById(R.id.gridViewCategorias);
        // The first category, Hoteles, gives the same results as the typed query "hotel".
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitGone(ar.progressBar);
        assertEquals(hotels, titles(ar.points));
        assertEquals("Hoteles", ar.searchView.getQuery().toString());

        // A blank query opens the panel: nothing is searched nor saved
        ar.searchView.setQuery("   ", false);
        ar.searchView.performClick();
        TestSupport.idle();
        assertTrue(ar.panelShown);
        // The sleep gives any background history save time to land before the check that no blank
        // search was stored.
        Thread.sleep(300);
        for (HistoryEntry entry : db.getHistory()) assertFalse(entry.getSearchText().trim().isEmpty());
    }

    @Test
    public void tappedMarkerOpensSheetAndIsSentToMap() throws Exception {
        // Norte lies about 2.2 km north and Sur about 1.7 km south, so only Norte is ahead when
        // facing north.
        maps.showEstablishments(Arrays.asList(place("Norte", 0.02, 0), place("Sur", -0.015, 0)), false);
        ArActivity ar = openAr();
        tapMarker(ar);
        float[] meters = new float[1];
        Location.distanceBetween(LAT, LNG, LAT + 0.02, LNG, meters);
        List<String> sheet = TestSupport.texts(ar.fichaFragment.getView());
        // The sheet shows the distance in whole metres, truncated as the cast does with
        // Location.distanceBetween's result.
        assertTrue(sheet.toString(), sheet.containsAll(Arrays.asList("Norte", "A " + (int) meters[0] + " m", "AVENIDA REFORMA", "COLONIA Juárez")));
        // The accent-coloured dot for the selected place lies above the radar centre, meaning
        // north.
        assertTrue(find(frame(added(ar, R.id.radar_view)), ACCENT).bottom < 150);

        ar.findViewById(R.id.send_to_map).performClick();
        assertTrue(ar.isFinishing());
        Intent result = shadowOf(ar).getResultIntent();
        assertEquals("INTENT_TYPE_AR", result.getStringExtra("TIPO"));
        // The returned query is empty because this AR screen was opened from places shown
        // directly, not from a search.
        assertEquals("", result.getStringExtra("INTENT_QUERY"));
        assertEquals("Norte", ((Establishment) result.getParcelableExtra("INTENT_POINT_SELECTED")).getName());
        // Passing the result back to MapsActivity selects Norte there while keeping both markers.
        shadowOf(maps).receiveResult(arIntent, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals(2, maps.getEstablishmentMarkers().size());
        assertEquals("Norte", ((TextView) maps.findViewById(R.id.tv_nom_estab)).getText().toString());

        // Back: panel, then sheet, then the map without a selection
        ar = openAr();
        ar.searchView.requestFocus();
        TestSupport.idle();
        assertTrue(ar.panelShown);
        View back = ar.findViewById(R.id.ar_back_button);
        back.performClick();
        TestSupport.idle();
        assertFalse(ar.panelShown);
        tapMarker(ar);
        // Each back press closes one layer. The panel is already closed, so the next press
        // collapses the sheet, and the last one finishes the activity.
        assertTrue(ar.fichaFragment.expanded);
        back.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ar.fichaFragment.expanded || ar.isFinishing());
        back.performClick();
        assertTrue(ar.isFinishing());
        result = shadowOf(ar).getResultIntent();
        assertNull(result.getParcelableExtra("INTENT_POINT_SELECTED"));
        // Leaving with back returns no selected place but still returns both points.
        assertEquals(2, result.getParcelableArrayListExtra("INTENT_POINTS").size());
    }

    @Test
    public void closesWithoutLocationProviderOrCameraPermission() {
        LocationManager lm = (LocationManager) maps.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, no map-centre location can be found, so AR finishes at once.
        assertTrue(openAr().isFinishing());
        assertEquals("No se pudo obtener la ubicación del centro del mapa", ShadowToast.getTextOfLatestToast());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(maps.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ArActivity ar = openAr();
        // Request code 11 is the camera request. Denying it through onRequestPermissionsResult
        // ends AR with a toast.
        assertEquals(11, shadowOf(ar).getLastRequestedPermission().requestCode);
        ar.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ar.isFinishing());
        assertEquals("Sin permiso para usar la cámara no se puede mostrar la vista de realidad aumentada", ShadowToast.getTextOfLatestToast());
    }

    /** Without location permission AR waits for the answer; without a last fix, for the first one. */
    @Test
    public void waitsForLocationPermissionAndFirstFix() throws Exception {
        maps.showEstablishments(Arrays.asList(place("Norte", 0.02, 0)), false);
        LocationManager lm = (LocationManager) maps.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Clearing the GPS fix and denying fine location make AR ask for permission with request
        // code 0 and stay open.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(maps.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        features(true);
        maps.findViewById(R.id.ar_button).performClick();
        ActivityController<ArActivity> controller = Robolectric.buildActivity(ArActivity.class,
                shadowOf(maps).getNextStartedActivity()).setup();
        ArActivity ar = controller.get();
        assertFalse(ar.isFinishing());
        assertEquals(0, shadowOf(ar).getLastRequestedPermission().requestCode);

        shadowOf(maps.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ar.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Pausing and resuming after the grant makes AR register for updates. Points stay null
        // until the first fix arrives.
        controller.pause().resume();
        assertNull(ar.points);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        TestSupport.idle();
        assertEquals(Arrays.asList("Norte"), titles(ar.points));
        // GPS, with no fix of its own, leaves the network one
        controller.pause().resume();
        // The second resume keeps the network fix because GPS still has no fix of its own.
        assertEquals(LAT, ar.location.getLatitude(), 0);

        shadowOf(maps.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ar = openAr();
        // Denying location ends AR with its own toast.
        ar.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ar.isFinishing());
        assertEquals("No se pudo obtener tu ubicación", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerSizeAtDensityThreeAndRadarSides() throws Exception {
        maps.showEstablishments(Arrays.asList(place("Norte", 0.02, 0), place("Este", 0, 0.02)), false);
        ArActivity ar = openAr();
        sense(Sensor.TYPE_ROTATION_VECTOR, NORTH);
        Rect pin = find(frame(added(ar, R.id.camera_container_layout)), RED);
        Rect plain = find(BitmapFactory.decodeResource(ar.getResources(), R.drawable.pin), RED);
        // Heights get +1 because find's bounds include both end rows. The drawn pin is expected at
        // 0.8 × 4/3 of the resource's height, within 0.02.
        assertEquals(0.8f * 4 / 3, (pin.height() + 1f) / (plain.height() + 1), 0.02);

        Bitmap radar = frame(added(ar, R.id.radar_view));
        float[] north = new float[1], east = new float[1];
        Location.distanceBetween(LAT, LNG, LAT + 0.02, LNG, north);
        Location.distanceBetween(LAT, LNG, LAT, LNG + 0.02, east);
        // 3000 m reach 100 radar units, 4/3 units a pixel at density 3.0
        assertEquals(RED, radar.getPixel(150, Math.round(150 - north[0] / 40)));
        assertEquals(RED, radar.getPixel(Math.round(150 + east[0] / 40), 150));
    }
}
