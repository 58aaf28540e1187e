/*
 * Exercises MapsActivity's searches against the local server, which the @Before method starts for
 * each test. Helpers act as a user would. Focusing a field opens its panel, typing then fills the
 * field, and submitting fires the IME search action. Tapping rows of the place list or the
 * category grids starts searches as well. results() polls until a new ResultsFragment with a view
 * sits in front_container, and markerNames reads the titles of establishmentMarkers as a sorted
 * set. The checks cover which establishments come back, the camera's target and zoom, saved
 * history, place rows grouped under section headers with a sticky header, and empty results.
 */
package mx.org.solbevik.denuemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.category.PanelFragment;
import mx.org.solbevik.denuemv.results.ResultsFragment;

/** Text, "near me", place and category searches, each started from MapsActivity as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * DOCTORES serves as the map centre and GUADALAJARA as the device fix, so results near the
     * user can be told apart from results near the centre.
     */
    static final LatLng DOCTORES = new LatLng(19.42, -99.145), GUADALAJARA = new LatLng(20.676, -103.348);

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void textSearchAroundMapCentre() throws Exception {
        MapsActivity activity = TestSupport.startMaps();
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(DOCTORES, 16));
        submit(activity, "banco");
        // Passing null means any ResultsFragment with a view counts as the answer.
        ResultsFragment results = results(activity, null);

        // the four banks within 3 km of the map centre, not the one in Guadalajara
        assertEquals(names("Banco Popular de Occidente Sucursal Narvarte", "Banco Popular de Occidente Sucursal Versalles",
                "Banco Solidario del Valle Sucursal Guerrero", "Banco Solidario del Valle Sucursal Madero"), markerNames(activity));
        // zoomed to the radius: the map's narrower half spans the 3 km (plus the padding)
        LatLng target = activity.map.getCameraPosition().target;
        View map = activity.findViewById(R.id.map_container);
        // Metres shown by half the narrower side, found as pixels × metres per pixel, where metres
        // per pixel = 40075016.686 × cos(lat) / (256 × density × 2^zoom). At zoom 13, density 1
        // and latitude 19.42 that is about 18.0 m per pixel, so a 180 px half side spans about
        // 3245 m, inside the accepted 3000–3600.
        double halfSpan = Math.min(map.getWidth(), map.getHeight()) / 2.0 * 40075016.686 * Math.cos(Math.toRadians(target.latitude))
                / (256 * activity.getResources().getDisplayMetrics().density * Math.pow(2, activity.map.getCameraPosition().zoom));
        assertTrue(halfSpan + " m", halfSpan > 3000 && halfSpan < 3600);
        assertEquals(DOCTORES.latitude, target.latitude, 1e-4);
        // listed nearest first, in the API's order
        List<String> order = new java.util.ArrayList<>();
        // results.results keeps the order the server sent, so this checks that the client does not
        // re-sort it.
        for (Establishment e : results.results) order.add(e.getName());
        assertEquals(Arrays.asList("Banco Popular de Occidente Sucursal Versalles", "Banco Solidario del Valle Sucursal Madero",
                "Banco Popular de Occidente Sucursal Narvarte", "Banco Solidario del Valle Sucursal Guerrero"), order);
        List<String> list = TestSupport.texts(results.getView());
        assertTrue(list.toString(), list.containsAll(Arrays.asList("4 resultados", "Banco Solidario del Valle Sucursal Madero",
                "CALLE FRANCISCO I. MADERO #12-PB COLONIA CENTRO", "AVENIDA UNIVERSIDAD #400 COLONIA NARVARTE PONIENTE")));

        // a tap where the RA button sits reaches the list's row above it, not the button (no sensors: its toast)
        AdapterView<?> rows = results.getView().findViewById(R.id.resultsListView);
        View ar = activity.findViewById(R.id.ar_button);
        int[] at = new int[2];
        ar.getLocationInWindow(at);
        float x = at[0] + ar.getWidth() / 2f, y = at[1] + ar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN then an UP 50 ms later at the AR button's centre go through the decor view. No
        // toast appears and the selection becomes a listed result, which shows the row above the
        // button took the touch.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(results.results.contains(activity.getSelectedEstablishment()));

        // a row shows its marker: map centred on it, list closed, sheet with its name
        Establishment guerrero = null;
        // Finds the Guerrero branch by suffix; the tap below uses its index in results.results as
        // the adapter position.
        for (Establishment e : results.results) if (e.getName().endsWith("Guerrero")) guerrero = e;
        tap(rows, results.results.indexOf(guerrero));
        assertEquals(guerrero, activity.getSelectedEstablishment());
        assertEquals(new LatLng(19.4445, -99.144), activity.map.getCameraPosition().target);
        // No fragment left in front_container means the results list closed.
        assertNull(front(activity));
        assertTrue(TestSupport.texts(activity.findViewById(R.id.ficha_container)).contains("Banco Solidario del Valle Sucursal Guerrero"));

        // saved in history: the panel's recent searches list it
        focus(activity, R.id.search_field);
        // Focusing the search field opens the panel, whose recent searches must now include
        // "banco".
        assertTrue(TestSupport.texts(activity.findViewById(R.id.panel_container)).contains("banco"));
    }

    @Test
    public void nearMeWithQuerySearchesAroundUser() throws Exception {
        TestSupport.giveLocation(GUADALAJARA.latitude, GUADALAJARA.longitude);
        MapsActivity activity = TestSupport.startMaps();
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(DOCTORES, 14));
        type(activity, R.id.search_field, "banco");
        AdapterView<?> places = placePanel(activity);
        // With the place field still empty, the panel shows only its two root rows.
        assertEquals(Arrays.asList("Cerca de mí", "Centro del mapa"), TestSupport.texts(places));
        tap(places, 0);
        results(activity, null);

        assertEquals(names("Banco Solidario del Valle Sucursal Guadalajara"), markerNames(activity));
        assertEquals(GUADALAJARA.longitude, activity.map.getCameraPosition().target.longitude, 1e-4);
    }

    @Test
    public void placeSearchGroupsPlacesAndSearchesThere() throws Exception {
        MapsActivity activity = TestSupport.startMaps();
        type(activity, R.id.search_field, "cantina");
        AdapterView<?> places = placePanel(activity);
        TextView sticky = activity.findViewById(R.id.text_sticky_ubicaciones);

        // only ENTIDADES: the sticky header names it (indexes of absent sections)
        placeRows(activity, places, "Jalisco", "ENTIDADES", "JALISCO");
        assertEquals("ENTIDADES", sticky.getText().toString());
        placeRows(activity, places, "Zapopan", "MUNICIPIOS", "ZAPOPAN, JALISCO", "LOCALIDADES", "ZAPOPAN, ZAPOPAN, JALISCO",
                "COLONIAS", "ZAPOPAN CENTRO, ZAPOPAN, JALISCO");
        assertEquals("MUNICIPIOS", sticky.getText().toString());

        // Position 5 counts the header rows: MUNICIPIOS, its row, LOCALIDADES, its row, COLONIAS,
        // then "ZAPOPAN CENTRO, ZAPOPAN, JALISCO".
        tap(places, 5);
        results(activity, null);
        // the cantina of that colonia, not the one near the map centre
        assertEquals(names("Cantina El Charro Alegre"), markerNames(activity));
        focus(activity, R.id.search_field);
        assertTrue(TestSupport.texts(activity.findViewById(R.id.panel_container))
                .containsAll(Arrays.asList("cantina", "ZAPOPAN CENTRO, ZAPOPAN, JALISCO")));

        // a place typed with a '#', and the search in that colonia
        type(activity, R.id.search_field, "zoologico");
        places = placePanel(activity);
        placeRows(activity, places, "Huentitán #2", "COLONIAS", "HUENTITÁN EL BAJO #2, GUADALAJARA, JALISCO");
        // Keeping the current front fragment makes results() wait for a newer ResultsFragment
        // instead of returning this one.
        Fragment previous = front(activity);
        tap(places, 1);
        results(activity, previous);
        assertEquals(names("Zoológico El Barranco"), markerNames(activity));
    }

    @Test
    public void categoryShortcutsAndCategoriesScreen() throws Exception {
        MapsActivity activity = TestSupport.startMaps();
        int[] shortcuts = {R.id.cat_bancos, R.id.cat_hospitales, R.id.cat_hoteles, R.id.cat_restaurantes};
        TreeSet<?>[] found = {names("Banco Solidario del Valle Sucursal Madero", "Banco Solidario del Valle Sucursal Guerrero",
                "Banco Popular de Occidente Sucursal Versalles"), names("Hospital General San Lucas"),
                names("Hotel Posada del Virrey", "Hotel Gran Alameda"), names("Restaurante La Azotea del Zócalo", "Fonda Doña Lupe",
                "Cafetería La Campana", "Comedor Industrial Morelos", "Taquería El Pastorcito")};
        Fragment previous = null;
        // Each shortcut needs the search field focused first so the panel with the category
        // buttons is showing. previous is chained so every pass waits for its own new results.
        for (int i = 0; i < shortcuts.length; i++) {
            focus(activity, R.id.search_field);
            activity.findViewById(shortcuts[i]).performClick();
            previous = results(activity, previous);
            assertEquals(found[i], markerNames(activity));
        }
        // The query text becomes the title of the last category tapped.
        assertEquals("Restaurantes", activity.getQuery());

        // "more": the COVID tab first, then the standard tab
        focus(activity, R.id.search_field);
        activity.findViewById(R.id.cat_more).performClick();
        TestSupport.idle();
        AdapterView<?> covid = activity.findViewById(R.id.gridViewCovid), standard = activity.findViewById(R.id.gridViewCategorias);
        assertTrue(covid.isShown() && !standard.isShown());
        // Position 2 of the COVID grid and position 9 of the standard grid are chosen for the
        // results expected below.
        tap(covid, 2);
        previous = results(activity, previous);
        assertEquals(names("Ambulancias Cruz Ámbar"), markerNames(activity));
        assertEquals("Ambulancias", activity.getQuery());

        focus(activity, R.id.search_field);
        activity.findViewById(R.id.cat_more).performClick();
        TestSupport.idle();
        ((TabLayout) activity.findViewById(R.id.cat_tab)).getTabAt(1).select();
        standard = activity.findViewById(R.id.gridViewCategorias);
        assertTrue(standard.isShown());
        tap(standard, 9);
        results(activity, previous);
        assertEquals(names("Gasolinera El Relámpago", "Servicio Gasolinero Santa María", "Gasolinera Doctores"), markerNames(activity));
    }

    @Test
    public void placeBeforeQueryBlankPlaceAndNothingFound() throws Exception {
        TestSupport.giveLocation(GUADALAJARA.latitude, GUADALAJARA.longitude);
        MapsActivity activity = TestSupport.startMaps();
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(DOCTORES, 14));
        AdapterView<?> places = placePanel(activity);
        placeRows(activity, places, "Guadalajara", "MUNICIPIOS", "GUADALAJARA, JALISCO", "LOCALIDADES", "GUADALAJARA, GUADALAJARA, JALISCO",
                "COLONIAS", "GUADALAJARA CENTRO, GUADALAJARA, JALISCO");
        // a blank place text brings back the two root rows
        type(activity, R.id.location_field, "  ");
        assertEquals(Arrays.asList("Cerca de mí", "Centro del mapa"), TestSupport.texts(places));
        assertTrue(!activity.findViewById(R.id.sticky_header).isShown());

        // "near me" with no query yet: only the filter is kept and the search field focused
        tap(places, 0);
        assertTrue(activity.findViewById(R.id.search_field).hasFocus());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.panel_container) instanceof PanelFragment);
        assertTrue(activity.establishmentMarkers.isEmpty());
        assertEquals("Cerca de mí", activity.getFilter().getNombre());
        // the query then searches around the user, not the map centre
        submit(activity, "hotel");
        ResultsFragment results = results(activity, null);
        assertEquals(names("Hotel Plaza Tapatía"), markerNames(activity));

        // nothing found: no markers, the list on its empty view
        submit(activity, "xyzzy");
        // The earlier results are passed so the wait ends only on the new, empty list.
        results = results(activity, results);
        assertTrue(activity.establishmentMarkers.isEmpty());
        assertTrue(results.getView().findViewById(R.id.res_empty_view).isShown());
        assertTrue(TestSupport.texts(results.getView()).contains("0 resultados"));
    }

    /** Focusing the search field opens the search panel, the place field the place panel. */
    private static void focus(MapsActivity activity, int field) {
        // Idling after requestFocus lets the focus handler swap in the panel for that field.
        activity.findViewById(field).requestFocus();
        TestSupport.idle();
    }

    private static void type(MapsActivity activity, int field, String text) {
        focus(activity, field);
        ((EditText) activity.findViewById(field)).setText(text);
        TestSupport.idle();
    }

    private static void submit(MapsActivity activity, String query) {
        type(activity, R.id.search_field, query);
        ((EditText) activity.findViewById(R.id.search_field)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Focuses the place field and returns the LocationPanelFragment's list. */
    private static AdapterView<?> placePanel(MapsActivity activity) {
        focus(activity, R.id.location_field);
        return activity.findViewById(R.id.lv_ubicaciones);
    }

    /** Types the place and waits for the list to show these rows. */
    private static void placeRows(MapsActivity activity, final AdapterView<?> places, String place, String... rows) throws Exception {
        type(activity, R.id.location_field, place);
        final List<String> expected = Arrays.asList(rows);
        // Passes only on an exact, ordered match of every row's text.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.texts(places).equals(expected);
            }
        });
    }

    private static void tap(AdapterView<?> list, int position) {
        // Clicks with a null view and uses the position as the row id.
        list.performItemClick(null, position, position);
        TestSupport.idle();
    }

    private static Fragment front(MapsActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.front_container);
    }

    /** Waits for a new results list: the search's answer has reached the map. */
    private static ResultsFragment results(final MapsActivity activity, final Fragment previous) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three conditions must hold: the front fragment is a ResultsFragment, it is not
                // the same object as previous, and its view has been created.
                return front(activity) instanceof ResultsFragment && front(activity) != previous && front(activity).getView() != null;
            }
        });
        return (ResultsFragment) front(activity);
    }

    /**
     * A TreeSet ignores order and merges equal titles, so two markers with the same title count
     * once.
     */
    private static TreeSet<String> markerNames(MapsActivity activity) {
        TreeSet<String> names = new TreeSet<>();
        for (Marker marker : activity.establishmentMarkers.keySet()) names.add(marker.getTitle());
        return names;
    }

    private static TreeSet<String> names(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }
}
