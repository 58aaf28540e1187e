/*
 * Drives MapsActivity's route features under Robolectric as a user would. Each test starts the
 * local server through TestSupport. route() then searches, opens one result's sheet and taps its
 * route button. The test waits on the route time and distance texts before it checks polylines,
 * flag markers, the destination spinner, the pager pages, launcher shortcuts and the navigation
 * menu. Answers arrive asynchronously, so every check polls with TestSupport.waitFor. tap and
 * routeColour both work on the first child of map_container, one turning coordinates into pixels
 * and the other pixels into colours.
 */
package mx.org.solbevik.denuemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.results.ResultsFragment;

/** Routes from the sheet (RouteFragment, its pages, NavigationFragment), through the stand-in's directions and route search. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * These values are compared with == against Establishment.getLatitude(), so they must equal
     * the server's latitudes exactly; any rounding difference means no row is clicked and the
     * route never starts.
     */
    static final double PAQUETE = 19.4305, DOCTORES = 19.4230; // the latitudes pick the result rows

    /** Searches the text, taps the row of the place at that latitude, expands its sheet and taps the route button. */
    static MapsActivity route(MapsActivity a, String query, double lat) throws Exception {
        final TextView field = a.findViewById(R.id.search_field);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A one-element array lets the anonymous Callable hand back the list it finds. The list is
        // looked up from the root view on every poll because the results view only appears after
        // the search answers.
        final ListView[] rows = new ListView[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                rows[0] = field.getRootView().findViewById(R.id.resultsListView);
                // More than one row is required because the loop below stops before the last
                // position and never casts that row to Establishment.
                return rows[0] != null && rows[0].getCount() > 1;
            }
        });
        // Every row with a matching latitude is clicked, so if two rows match, the later one is
        // the last click.
        for (int i = 0; i < rows[0].getCount() - 1; i++)
            if (((Establishment) rows[0].getItemAtPosition(i)).getLatitude() == lat) rows[0].performItemClick(null, i, i);
        TestSupport.idle();
        // Expanding the sheet comes first, and the route button is tapped only once fab_bar is
        // shown; tapping earlier would hit a view that is not yet visible.
        a.findViewById(R.id.shortcut_ficha).performClick();
        final View fab = a.findViewById(R.id.fab_bar);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fab.isShown();
            }
        });
        a.findViewById(R.id.fab_route).performClick();
        // Committing pending transactions here means the route fragment is already in place when
        // the caller looks it up, for example through getRouteFragment().
        a.getSupportFragmentManager().executePendingTransactions();
        return a;
    }

    /**
     * Gives the device a fix at 19.4326, -99.1332 before the activity starts; routeFromTheSheet
     * expects the route line to begin at exactly this point.
     */
    static MapsActivity route(String query, double lat) throws Exception {
        TestSupport.startServer();
        TestSupport.giveLocation(19.4326, -99.1332);
        return route(TestSupport.startMaps(), query, lat);
    }

    /**
     * Both texts must match exactly, including the decimal comma as in "1,5 km".
     */
    static void waitText(final MapsActivity a, final String time, final String distance) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.route_time).equals(time) && text(a, R.id.route_distance).equals(distance);
            }
        });
    }

    static String text(MapsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the map where the stand-in draws the marker at that position. */
    static void tap(MapsActivity a, LatLng p) {
        // Projects with Web Mercator: the world is 256 dp × 2^zoom pixels wide, and x moves by the
        // longitude difference / 360 of that width. At zoom 16 and density 1 the scale is
        // 16,777,216, so a longitude 0.001° east of the camera target lands about 46.6 px right of
        // the centre.
        View map = ((ViewGroup) a.findViewById(R.id.map_container)).getChildAt(0);
        LatLng t = a.map.getCameraPosition().target;
        float dp = map.getResources().getDisplayMetrics().density;
        double scale = 256 * dp * Math.pow(2, a.map.getCameraPosition().zoom);
        double x = map.getWidth() / 2.0 + (p.longitude - t.longitude) / 360 * scale;
        // Northward latitudes give smaller mercator values, so y grows downward as screen pixels
        // do. The result is then moved 12 dp up from the projected point.
        double y = map.getHeight() / 2.0 + (mercator(p.latitude) - mercator(t.latitude)) * scale - 12 * dp;
        // Only a single ACTION_UP event is dispatched, with down and event times both 0.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
        TestSupport.idle();
    }

    /**
     * Returns normalised Mercator y, equal to -ln(tan(π/4 + φ/2)) / (2π): 0 at the equator and
     * negative to the north. For 19.43° the sine is about 0.3327, the ratio about 1.997 and the
     * result about -0.0550.
     */
    static double mercator(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return -Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /**
     * Selects the page and idles so its views exist before the caller searches them: page 0 holds
     * the vehicles, 1 the along-the-route categories and 2 the shortcut button.
     */
    static ViewPager pager(MapsActivity a, int page) {
        ViewPager pager = a.findViewById(R.id.pagerConf);
        pager.setCurrentItem(page);
        TestSupport.idle();
        return pager;
    }

    /** No fix refuses with a toast; with one the route from the user to the place is drawn with the first leg's texts. */
    @Test
    public void routeFromTheSheet() throws Exception {
        TestSupport.startServer();
        // This first activity starts with no location given, so the route button can only show the
        // location-error toast, and no RouteFragment is created.
        MapsActivity lost = route(TestSupport.startMaps(), "paquete veloz", PAQUETE);
        assertEquals(lost.getString(R.string.error_with_user_location), ShadowToast.getTextOfLatestToast());
        assertNull(lost.getRouteFragment());

        MapsActivity a = route("paquete veloz", PAQUETE);
        waitText(a, "2 min", "1,5 km");
        // LatLng equality is exact, so the line must start at the given fix and end at the place's
        // own coordinates.
        List<LatLng> line = a.routePolylines.get(0).getPoints();
        assertEquals(new LatLng(19.4326, -99.1332), line.get(0));
        assertEquals(new LatLng(19.4305, -99.1475), line.get(line.size() - 1));
    }

    /** Each vehicle asks again with its mode; the line's centre on the map takes that mode's colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void travelModes() throws Exception {
        MapsActivity a = route("paquete veloz", PAQUETE);
        waitText(a, "2 min", "1,5 km");
        // Reading the map's centre pixel only works because the route line crosses the view's
        // centre; NATIVE graphics mode is needed for map.draw to produce real pixels.
        assertEquals(Color.parseColor("#03a9f4"), routeColour(a));
        View vehicles = pager(a, 0).getChildAt(0);
        vehicles.findViewById(R.id.route_walking).performClick();
        waitText(a, "18 min", "1,5 km");
        assertEquals(Color.parseColor("#9C27B0"), routeColour(a));
        vehicles.findViewById(R.id.route_bicycling).performClick();
        waitText(a, "6 min", "1,5 km");
        assertEquals(Color.parseColor("#4CAF50"), routeColour(a));
        vehicles.findViewById(R.id.route_driving).performClick();
        waitText(a, "2 min", "1,5 km");
        assertEquals(Color.parseColor("#03a9f4"), routeColour(a));
    }

    /**
     * Renders the map view into an ARGB_8888 bitmap and returns the centre pixel, so the result is
     * the colour of whatever is drawn topmost at that spot.
     */
    static int routeColour(MapsActivity a) {
        View map = ((ViewGroup) a.findViewById(R.id.map_container)).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        return shot.getPixel(map.getWidth() / 2, map.getHeight() / 2);
    }

    /** The spinner routes to the chosen station and narrows the markers; back and the back key restore them all; the navigation menu's shortcut. */
    @Test
    public void destinationSpinner() throws Exception {
        MapsActivity a = route("gasolina", DOCTORES);
        waitText(a, "2 min", "1,6 km");
        // The spinner holds the three stations returned for "gasolina".
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner_fin)).getCount());
        select(a, "Gasolinera El Relámpago");
        waitText(a, "1 min", "429 m");
        // Choosing one station narrows establishmentMarkers to that station alone; back_ruta below
        // brings back all three markers and the header.
        assertEquals(1, a.establishmentMarkers.size());
        assertEquals("Gasolinera El Relámpago", a.establishmentMarkers.values().iterator().next().getName());
        a.findViewById(R.id.back_ruta).performClick();
        TestSupport.idle();
        assertEquals(3, a.establishmentMarkers.size());
        assertTrue(a.findViewById(R.id.header).isShown());

        // The back key does the same: every station and the results list come back.
        a = route("gasolina", DOCTORES);
        waitText(a, "2 min", "1,6 km");
        select(a, "Gasolinera El Relámpago");
        waitText(a, "1 min", "429 m");
        a.onBackPressed();
        TestSupport.idle();
        // After the back key, route_container is empty and front_container again holds a
        // ResultsFragment. That fragment is found through the platform fragment manager, not the
        // support one.
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.route_container));
        assertEquals(3, a.establishmentMarkers.size());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.front_container) instanceof ResultsFragment);
        assertTrue(a.findViewById(R.id.header).isShown());

        // Two branches with one name: each entry routes to its own branch (885 m north-east, 1.5 km west).
        a = route("paquete veloz", PAQUETE);
        waitText(a, "2 min", "1,5 km");
        Spinner spinner = a.findViewById(R.id.spinner_fin);
        int chosen = spinner.getSelectedItemPosition();
        // Entries 0 and 1 are equal by name, so select() cannot tell them apart. 1 - chosen
        // switches by index instead, which assumes the current selection is 0 or 1.
        assertEquals(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1));
        spinner.setSelection(1 - chosen);
        waitText(a, "1 min", "885 m");
        spinner.setSelection(chosen);
        waitText(a, "2 min", "1,5 km");

        // the navigation menu's shortcut is the shortcut page's, for the route's destination
        spinner.setSelection(1 - chosen);
        waitText(a, "1 min", "885 m");
        // The shortcut is asked for while the other branch is selected, so its extras must carry
        // that branch's street and latitude rather than the "BALDERAS #96" that routeShortcut
        // sees.
        a.findViewById(R.id.startNavegacion).performClick();
        TestSupport.idle();
        menu(a, "Crear acceso directo de la ruta");
        Intent shortcut = shortcut("Mensajería Paquete Veloz");
        assertEquals("REPÚBLICA DE BRASIL #31", shortcut.getStringExtra("RUTA_EST_CALLE"));
        assertEquals(19.4395, shortcut.getDoubleExtra("RUTA_EST_LATITUD", 0), 0);
        assertTrue(a.findViewById(R.id.listNavegacion).isShown());
    }

    /**
     * Calls setSelection for every matching position in order, so with duplicate names the last
     * match wins.
     */
    static void select(MapsActivity a, String name) {
        Spinner spinner = a.findViewById(R.id.spinner_fin);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(name)) spinner.setSelection(i);
    }

    /** Search along the route, a result as waypoint and back; two waypoints widen the corridor. */
    @Test
    public void searchAlongTheRoute() throws Exception {
        MapsActivity a = route("paquete veloz", PAQUETE);
        waitText(a, "2 min", "1,5 km");
        // The food button on page 1 searches along the current route; only results inside the
        // route's corridor become searchResultMarkers.
        pager(a, 1).findViewById(R.id.route_food).performClick();
        waitNames(a, "[Cafetería La Campana]");
        LatLng campana = new LatLng(19.4318, -99.138), madero = new LatLng(19.4331, -99.1338);
        tap(a, campana);
        // Tapping a found marker adds it as a waypoint: the line goes from 2 to 4 points with the
        // waypoint at index 1 and one flag. Tapping it again removes it, leaving 2 points and no
        // flags.
        waitPoints(a, 4);
        assertEquals(campana, a.routePolylines.get(0).getPoints().get(1));
        assertEquals(1, a.flagMarkers.size());
        assertEquals(campana, a.flagMarkers.get(0).getPosition());
        tap(a, campana);
        waitPoints(a, 2);
        assertTrue(a.flagMarkers.isEmpty());

        tap(a, campana);
        waitPoints(a, 4);
        a.findViewById(R.id.route_bank).performClick();
        waitNames(a, "[Banco Solidario del Valle Sucursal Madero]");
        tap(a, madero);
        // A second waypoint lengthens the route to 2,4 km and adds a second flag. The next food
        // search then also finds a restaurant it missed before.
        waitText(a, "4 min", "2,4 km");
        assertEquals(2, a.flagMarkers.size());
        a.findViewById(R.id.route_food).performClick();
        waitNames(a, "[Cafetería La Campana, Restaurante La Azotea del Zócalo]");
    }

    /**
     * Names are sorted and compared through List.toString, so the expected string must be written
     * as "[a, b]" in sorted order.
     */
    static void waitNames(final MapsActivity a, final String names) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> found = new ArrayList<>();
                for (Establishment e : a.searchResultMarkers.values()) found.add(e.getName());
                Collections.sort(found);
                return found.toString().equals(names);
            }
        });
    }

    static void waitPoints(final MapsActivity a, final int points) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the first polyline is checked, and the isEmpty guard keeps get(0) from
                // throwing while no route is drawn.
                return !a.routePolylines.isEmpty() && a.routePolylines.get(0).getPoints().size() == points;
            }
        });
    }

    /** The shortcut page asks the launcher for a shortcut whose intent opens the route to that place. */
    @Test
    public void routeShortcut() throws Exception {
        MapsActivity a = route("paquete veloz", PAQUETE);
        // The shortcut page's button broadcasts an install request; the inner intent is then used
        // to open a fresh MapsActivity, which must rebuild the route with no search and select the
        // place in the spinner.
        pager(a, 2).findViewById(R.id.shortcut_ruta).performClick();
        Intent shortcut = shortcut("Mensajería Paquete Veloz");
        assertEquals("BALDERAS #96", shortcut.getStringExtra("RUTA_EST_CALLE"));

        MapsActivity opened = Robolectric.buildActivity(MapsActivity.class, shortcut).setup().get();
        waitText(opened, "2 min", "1,5 km");
        assertEquals("Mensajería Paquete Veloz", ((Spinner) opened.findViewById(R.id.spinner_fin)).getSelectedItem());
    }

    /** The intent of the launcher shortcut last asked for, named after its place. */
    static Intent shortcut(String name) {
        // Reads the most recent broadcast recorded on the application's shadow, so this must run
        // right after the click that sent it; an intervening broadcast would be read instead.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent add = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        assertEquals("Ruta a " + name, add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Returns only the inner launch intent, whose extras such as RUTA_EST_CALLE describe the
        // destination.
        return add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /** "Start" waits for a route, then lists the first leg's steps with their icons beside the map; "Salir" ends it all. */
    @Test
    public void navigation() throws Exception {
        MapsActivity a = route("paquete veloz", PAQUETE);
        a.findViewById(R.id.startNavegacion).performClick();
        // Tapping start before any route exists only shows this toast. The second tap, made after
        // a waypoint is set, opens the steps list.
        assertTrue(ShadowToast.showedToast("Espere, se está creando la ruta"));
        waitText(a, "2 min", "1,5 km");
        pager(a, 1).findViewById(R.id.route_food).performClick();
        waitNames(a, "[Cafetería La Campana]");
        tap(a, new LatLng(19.4318, -99.138));
        waitPoints(a, 4);
        a.findViewById(R.id.startNavegacion).performClick();
        TestSupport.idle();

        ListView steps = a.findViewById(R.id.listNavegacion);
        // The steps list covers only the first leg, user to waypoint, which gives two steps here.
        assertEquals(2, steps.getAdapter().getCount());
        View second = steps.getAdapter().getView(1, null, steps);
        assertEquals("Continúa recto hacia el oeste", ((TextView) second.findViewById(R.id.textoNavegacion)).getText().toString());
        // getCreatedFromResId identifies which drawable resource the step icon was loaded from.
        assertEquals(R.drawable.straight, shadowOf(((ImageView) second.findViewById(R.id.image_navegacion)).getDrawable()).getCreatedFromResId());
        assertEquals("Dirígete al oeste", TestSupport.texts(steps.getAdapter().getView(0, null, steps)).get(0));
        assertEquals(new LatLng(19.4326, -99.1332), a.userMarker.getPosition());
        // the steps panel leaves the map in sight below it
        View map = a.findViewById(R.id.map_container);
        // The steps panel's container must be more than 100 px shorter than the map container.
        assertTrue(((View) steps.getParent()).getHeight() < map.getHeight() - 100);

        // "Salir" has to remove the steps list, show the header and AR button again, and clear
        // polylines, flags and the user marker together.
        menu(a, "Salir");
        assertNull(a.findViewById(R.id.listNavegacion));
        assertTrue(a.findViewById(R.id.header).isShown());
        assertTrue(a.findViewById(R.id.ar_button).isShown());
        assertTrue(a.routePolylines.isEmpty() && a.flagMarkers.isEmpty() && a.userMarker == null);
    }

    /** Opens the navigation menu and taps the item with that title. */
    static void menu(MapsActivity a, String title) {
        a.findViewById(R.id.navigation_opciones).performClick();
        TestSupport.idle();
        // Takes the latest popup window recorded by Robolectric, which is the one opened by the
        // click just above.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(title)) menu.performItemClick(null, i, i);
        TestSupport.idle();
    }

    /**
     * Walks the view tree depth first and returns the first ListView found, or null if there is
     * none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
