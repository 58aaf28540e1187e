/*
 * Runs the main map screen: it places establishment markers on a Google map, runs text and place
 * searches through ApiClient tasks, and shows results, the establishment sheet, route planning and
 * navigation in fragments layered over the map. Control enters through the search fields, marker
 * taps, the back key and handleIntent. handleIntent replays links, widget rows, route shortcuts
 * and results from the favorites, history and AR screens once the map is ready. The selected
 * establishment, the active filter, the pending search center, the routing and navigating flags
 * and the marker maps are shared state, read and written by this activity and by the fragments
 * through its public methods. Location comes from LocationManager updates after the fine-location
 * permission is granted; until then getLastLocation returns a placeholder whose provider callers
 * check before using its coordinates.
 */
package mx.org.solbevik.denuemv;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import mx.org.solbevik.denuemv.analytics.google.ActionTracker;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.api.ApiClient;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.ar.ArActivity;
import mx.org.solbevik.denuemv.directions.DirectionsResult;
import mx.org.solbevik.denuemv.directions.Route;
import mx.org.solbevik.denuemv.category.CategoryFragment;
import mx.org.solbevik.denuemv.category.Categories;
import mx.org.solbevik.denuemv.category.LocationPanelFragment;
import mx.org.solbevik.denuemv.category.PanelFragment;
import mx.org.solbevik.denuemv.category.SearchFilter;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.favorito.FavoritoActivity;
import mx.org.solbevik.denuemv.favorito.Favorite;
import mx.org.solbevik.denuemv.ficha.FichaFragment;
import mx.org.solbevik.denuemv.ficha.VentajaImageFragment;
import mx.org.solbevik.denuemv.historial.HistorialActivity;
import mx.org.solbevik.denuemv.map.MapUtils;
import mx.org.solbevik.denuemv.map.PulseMarker;
import mx.org.solbevik.denuemv.navigation.NavigationFragment;
import mx.org.solbevik.denuemv.navigation.RouteFragment;
import mx.org.solbevik.denuemv.results.ResultsFragment;
import mx.org.solbevik.denuemv.resulttype.ResultType;
import mx.org.solbevik.denuemv.settings.SettingsFragment;
import mx.org.solbevik.denuemv.util.DeviceUtils;

/**
 * Pantalla principal: el mapa con los establecimientos, el encabezado con los campos de búsqueda y
 * de ubicación, y los paneles y fichas que se muestran sobre él. Los fragmentos le hablan a través
 * de sus métodos públicos.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {
    /**
     * Request codes for the started activities and the permission prompt; onActivityResult treats
     * every returning code alike and hands any RESULT_OK data to handleIntent.
     */
    static final int REQUEST_FAVORITOS = 1, REQUEST_HISTORIAL = 2, REQUEST_AR = 3, REQUEST_LOCATION = 4;

    public ProgressBar progressBar;
    GoogleMap map;
    EditText searchField, locationField;
    View header, fabBar;
    ImageButton favButton;
    FichaFragment fichaFragment;
    RouteFragment routeFragment;
    NavigationFragment navigationFragment;
    PanelFragment panelFragment;
    LocationPanelFragment locationPanelFragment;

    SearchFilter filter;
    Establishment selected;
    Location lastLocation;
    /**
     * Center of the pending radius search; showEstablishments zooms to it once and then clears it,
     * so only the next result set uses it.
     */
    LatLng searchCenter;
    PulseMarker pulseMarker;
    Circle radiusCircle;
    Marker userMarker;
    /**
     * routing and navigating mark the route-planning and turn-by-turn modes, which change how
     * marker taps and the back key behave; panelPending keeps the header hidden while the sheet is
     * expanded; settingLocationText silences the location field's watcher during programmatic
     * edits.
     */
    boolean routing, navigating, panelPending, settingLocationText;
    /**
     * Mirror of the ficha bottom sheet's state, kept current by onStateChanged and read by
     * handleBack so an expanded sheet collapses before anything else closes.
     */
    int sheetState = BottomSheetBehavior.STATE_HIDDEN;

    /**
     * Declared as HashMap but built as LinkedHashMap, so iteration follows insertion order;
     * handleIntent relies on this to pick the single marker it has just added.
     */
    HashMap<Marker, Establishment> establishmentMarkers = new LinkedHashMap<>();
    /**
     * Orange markers for candidate stops while planning a route, mapped to their establishments
     * for the tap handler.
     */
    HashMap<Marker, Establishment> searchResultMarkers = new HashMap<>();
    /**
     * Green markers for the route's waypoints, kept in the same order as the waypoint list so a
     * marker's index is its waypoint's index.
     */
    List<Marker> flagMarkers = new ArrayList<>();
    List<Polyline> routePolylines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        progressBar = findViewById(R.id.progress_bar);
        header = findViewById(R.id.header);
        fabBar = findViewById(R.id.fab_bar);
        favButton = findViewById(R.id.fav_button);
        searchField = findViewById(R.id.search_field);
        locationField = findViewById(R.id.location_field);

        // Focusing the search field always swaps in a fresh search panel.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) showPanel(new PanelFragment());
            }
        });
        // Any editor action, not only the search key, runs the search and consumes the event.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        locationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Kept in a field so the text watcher below can forward typed text to this
                    // panel.
                    locationPanelFragment = new LocationPanelFragment();
                    showPanel(locationPanelFragment);
                }
            }
        });
        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forwards only user typing: setLocationQuery raises settingLocationText around
                // its setText, and the panel must exist and have its view inflated before it can
                // search.
                if (!settingLocationText && locationPanelFragment != null && locationPanelFragment.getView() != null)
                    locationPanelFragment.searchLocations(s.toString());
            }
        });
        findViewById(R.id.fab_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRoute();
            }
        });
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(v);
            }
        });
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareEstablishment();
            }
        });
        findViewById(R.id.ar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAr();
            }
        });

        // commitNow attaches the map and ficha fragments synchronously, so fichaFragment is in
        // place before onMapReady calls hideBottomSheet and before any sheet-state change.
        fichaFragment = new FichaFragment();
        SupportMapFragment mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment)
                .add(R.id.ficha_container, fichaFragment).commitNow();
        // The map arrives later in onMapReady; until then map is null, getMapCenter returns null
        // and drawRadius returns early.
        mapFragment.getMapAsync(this);
        showPanel(new PanelFragment());

        // Updates start now only if the permission is already held; otherwise the answer to the
        // prompt arrives in onRequestPermissionsResult.
        if (checkLocationPermission()) startLocationUpdates();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The sheet starts hidden because nothing is selected yet.
        hideBottomSheet();
        // Fixed fallback start point, replaced by the last known location when one already exists;
        // the camera opens at zoom level 14.
        LatLng start = new LatLng(19.4326, -99.1332);
        if (lastLocation != null) start = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 14));
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A tap is first matched against the orange search-result markers, then against
                // the green flags by list index, so during routing both kinds of marker toggle a
                // waypoint.
                Establishment place = searchResultMarkers.get(marker);
                if (place == null && flagMarkers.contains(marker)) place = routeFragment.getWaypoints().get(flagMarkers.indexOf(marker));
                // While routing, a tapped candidate or flag is removed if it is already a waypoint
                // and added otherwise; outside routing, only establishment markers open the ficha.
                if (routing && place != null) {
                    if (routeFragment.getWaypoints().contains(place)) routeFragment.removeWaypoint(place);
                    else routeFragment.addWaypoint(place);
                } else if (!routing && establishmentMarkers.containsKey(marker)) {
                    showMarker(marker);
                }
                // Returning true consumes the tap, so the map shows no default info window and
                // makes no camera move.
                return true;
            }
        });
        // Intents that arrived before the map existed are handled here, because onNewIntent skips
        // them while map is null.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen view on every start, including returns from other activities.
        new ScreenTracker(getApplication()).sendScreen("Mapa");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so onMapReady handles the newest intent if the map is
        // not ready yet.
        setIntent(intent);
        if (map != null) handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is replayed; cancellations leave the map as
        // it is.
        if (resultCode == RESULT_OK && data != null) handleIntent(data);
    }

    /**
     * Atiende los enlaces denue://, el renglón del widget, el acceso directo de ruta y los
     * resultados de Favoritos, Historial y realidad aumentada.
     */
    void handleIntent(Intent intent) {
        // Dispatch is by the action and data URI first, then by the TIPO extra; only ACTION_VIEW
        // links are tracked with their full URI as the label.
        ActionTracker tracker = new ActionTracker(getApplication());
        Uri data = intent.getData();
        String tipo = intent.getStringExtra(ResultType.TIPO.label);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            ResultType type = ResultType.detect(data.toString());
            if (type == ResultType.CATEGORIA) {
                // The last path segment holds the category codes; a matching category's title is
                // shown in the search field, and an unmatched code still runs the search.
                String codes = data.getLastPathSegment();
                for (Categories category : Categories.values())
                    if (category.codes.equals(codes)) setQuery(category.getTitle(this));
                Location user = getLastLocation();
                // Without a real fix the placeholder location has no usable coordinates, so the
                // search centers on the map instead.
                LatLng center = "dummyprovider".equals(user.getProvider()) ? getMapCenter()
                        : new LatLng(user.getLatitude(), user.getLongitude());
                setProgressVisible(true);
                // Setting searchCenter makes showEstablishments zoom to the search radius around
                // this point.
                searchCenter = center;
                new ApiClient.CategoryTask(this, getApplication(), codes, center.latitude, center.longitude) {
                    @Override
                    public void onCategoryLoaded(List<Establishment> result) {
                        showEstablishments(result, true);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (type != null) tracker.sendActionWithLabel(type, data.toString());
        } else if (ResultType.ID.label.equals(tipo)) {
            // Favorites send FAV_ID; other ID intents send ID_ID.
            String id = intent.hasExtra("FAV_ID") ? intent.getStringExtra("FAV_ID") : intent.getStringExtra("ID_ID");
            setProgressVisible(true);
            new ApiClient.PlaceTask(this, getApplication(), id) {
                @Override
                public void onPlaceLoaded(Establishment result) {
                    List<Establishment> list = new ArrayList<>();
                    list.add(result);
                    hideSearchPanel();
                    showEstablishments(list, false);
                    // After showEstablishments the map holds exactly this one establishment
                    // marker, and insertion order makes it the first key.
                    showMarker(establishmentMarkers.keySet().iterator().next());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            tracker.sendAction(ResultType.ID);
        } else if (ResultType.RUTA.label.equals(tipo)) {
            // Builds a minimal establishment from the shortcut extras, with empty strings for the
            // other fields and 0 for any missing coordinate.
            Establishment place = new Establishment(intent.getStringExtra("RUTA_EST_ID"),
                    intent.getStringExtra("RUTA_EST_NOMBRE"), "", intent.getStringExtra("RUTA_EST_CALLE"),
                    "", "", "", "", intent.getDoubleExtra("RUTA_EST_LATITUD", 0),
                    intent.getDoubleExtra("RUTA_EST_LONGITUD", 0), "");
            List<Establishment> list = new ArrayList<>();
            list.add(place);
            hideSearchPanel();
            showEstablishments(list, false);
            // openRoute returns at once when nothing is selected, so the place is selected first.
            selected = place;
            openRoute();
            tracker.sendAction(ResultType.RUTA);
        } else if ("HISTORIAL".equals(tipo)) {
            replayHistory(intent);
        } else if ("INTENT_TYPE_AR".equals(tipo)) {
            // The AR screen returns its point list and the chosen point; the matching marker is
            // found by comparing establishments with equals, and then opened.
            ArrayList<Establishment> points = intent.getParcelableArrayListExtra("INTENT_POINTS");
            Establishment chosen = intent.getParcelableExtra("INTENT_POINT_SELECTED");
            setQuery(intent.getStringExtra("INTENT_QUERY"));
            hideSearchPanel();
            showEstablishments(points, false);
            for (Marker marker : establishmentMarkers.keySet())
                if (establishmentMarkers.get(marker).equals(chosen))
                    showMarker(marker);
        }
        // Consumed: a rotation or a later onMapReady must not replay it.
        intent.removeExtra(ResultType.TIPO.label);
        intent.setData(null);
    }

    /**
     * Repite una búsqueda del historial: sin ubicación, alrededor del centro del mapa; con
     * ubicación, en ese lugar.
     */
    private void replayHistory(Intent intent) {
        // An empty TEXTO_UBIC means the search was made near the map; any other value is a named
        // place whose keys arrive as separate extras.
        String query = intent.getStringExtra("TEXTO_BUSQ");
        String ubicacion = intent.getStringExtra("TEXTO_UBIC");
        setProgressVisible(true);
        setQuery(query);
        hideSearchPanel();
        if (ubicacion.equals("")) {
            // The pulse clears the map and records the map center as searchCenter before the
            // nearby request starts.
            startRadiusSearch();
            setLocationQuery("");
            LatLng center = getMapCenter();
            new ApiClient.NearbyTask(this, getApplication(), query, center.latitude, center.longitude) {
                @Override
                public void onNearbyLoaded(List<Establishment> result) {
                    showEstablishments(result, true);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            String entidad = intent.getStringExtra("CLAVE_ENTIDAD"), municipio = intent.getStringExtra("CLAVE_MUNICIPIO"),
                    localidad = intent.getStringExtra("CLAVE_LOCALIDAD"), colonia = intent.getStringExtra("DESC_COLONIA");
            // The filter is stored so a later keyboard search reuses the same place, and the panel
            // is redrawn if it is open.
            applyFilter(new SearchFilter(entidad, municipio, localidad, colonia, ubicacion));
            setLocationQuery(ubicacion);
            searchPlace(query, ubicacion, entidad, municipio, localidad, colonia);
        }
    }

    /**
     * clearMap runs when results arrive, removing the pulse, route and user markers along with old
     * establishments; no searchCenter is set on this path, so showEstablishments fits the camera
     * to the results' bounds.
     */
    private void searchPlace(String query, String ubicacion, String entidad, String municipio, String localidad, String colonia) {
        new ApiClient.EstablishmentsTask(this, getApplication(), query, ubicacion, entidad, municipio, localidad, colonia) {
            @Override
            public void onEstablishmentsLoaded(List<Establishment> result) {
                clearMap();
                showEstablishments(result, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Búsqueda de texto desde el teclado: en el lugar del filtro, o alrededor del usuario o del
     * centro del mapa.
     */
    void search() {
        // Blank or whitespace-only text does nothing.
        final String query = getQuery().trim();
        if (query.equals("")) return;
        hideSearchPanel();
        setProgressVisible(true);
        // A filter whose class is not "0" means a named place was chosen, so the place search runs
        // instead of a radius search.
        if (filter != null && !"0".equals(filter.getClase())) {
            // colonia is "0" when the filter's localidad is "0"; otherwise it is the name's text
            // before the first comma with spaces encoded, so "Santa Fe, Norte" gives "Santa%20Fe".
            String colonia = "0".equals(filter.getLocalidad()) ? "0" : filter.getNombre().split(",")[0].replaceAll(" ", "%20");
            searchPlace(query, filter.getNombre(), filter.getClase(), filter.getEntidad(), filter.getMunicipio(), colonia);
            return;
        }
        // Otherwise this is a radius search around the map center, or around the user when the
        // near-me filter is active and a real location exists.
        LatLng center = getMapCenter();
        Location user = getLastLocation();
        if (filter != null && filter.getNombre().equals(getString(R.string.location_near_me))
                && !"dummyprovider".equals(user.getProvider())) {
            // startRadiusSearchAtUser also sets searchCenter to the user, matching the center sent
            // to the API.
            startRadiusSearchAtUser();
            center = new LatLng(user.getLatitude(), user.getLongitude());
        } else startRadiusSearch();
        new ApiClient.NearbyTask(this, getApplication(), query, center.latitude, center.longitude) {
            @Override
            public void onNearbyLoaded(List<Establishment> result) {
                showEstablishments(result, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* ******************** Búsqueda ******************** */

    public void setQuery(String query) {
        searchField.setText(query);
    }

    public String getQuery() {
        return searchField.getText().toString();
    }

    /**
     * setText fires the TextWatcher synchronously, so the flag is raised only for the length of
     * this call to keep programmatic text from starting a location search.
     */
    public void setLocationQuery(String text) {
        settingLocationText = true;
        locationField.setText(text);
        settingLocationText = false;
    }

    public void focusSearch() {
        searchField.requestFocus();
    }

    public void clearSearchFocus() {
        searchField.clearFocus();
        hideKeyboard();
    }

    public void clearLocationFocus() {
        locationField.clearFocus();
        hideKeyboard();
    }

    /**
     * One window token serves both fields, since they share the activity's window.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Dropping the filter makes the next keyboard search a radius search again.
     */
    public void clearLocationSearch() {
        filter = null;
        setLocationQuery("");
    }

    public void showSearchLayout() {
        header.setVisibility(View.VISIBLE);
        searchField.setVisibility(View.VISIBLE);
    }

    /**
     * Panels are platform fragments held by getFragmentManager, apart from the support manager
     * that holds the map, ficha, route and navigation fragments; lookups must use the matching
     * manager.
     */
    private void showPanel(Fragment panel) {
        // Only the search panel is remembered, so applyFilter can tell whether one is showing.
        if (panel instanceof PanelFragment) panelFragment = (PanelFragment) panel;
        getFragmentManager().beginTransaction().replace(R.id.panel_container, panel).commit();
    }

    /**
     * Removes whatever panel is in the container and forgets both panel references, so the
     * location watcher stops forwarding text; clearing focus lets a later focus event open a panel
     * again.
     */
    public void hideSearchPanel() {
        Fragment panel = getFragmentManager().findFragmentById(R.id.panel_container);
        if (panel != null) getFragmentManager().beginTransaction().remove(panel).commit();
        panelFragment = null;
        locationPanelFragment = null;
        searchField.clearFocus();
        locationField.clearFocus();
    }

    public SearchFilter getFilter() {
        return filter;
    }

    public void setSearchFilter(SearchFilter searchFilter) {
        filter = searchFilter;
    }

    /**
     * Guarda el filtro y vuelve a dibujar el panel, cuya pista de radio depende de él.
     */
    public void applyFilter(SearchFilter searchFilter) {
        setSearchFilter(searchFilter);
        if (panelFragment != null) showPanel(new PanelFragment());
    }

    public void startRadiusSearch() {
        startPulse(getMapCenter());
    }

    public void startRadiusSearchAtUser() {
        Location user = getLastLocation();
        if (!"dummyprovider".equals(user.getProvider()))
            startPulse(new LatLng(user.getLatitude(), user.getLongitude()));
    }

    /**
     * Each new pulse first stops the previous one and wipes the map, so only one radius animation
     * remains and no old markers are left.
     */
    private void startPulse(LatLng center) {
        stopPulse();
        clearMap();
        searchCenter = center;
        // The setting is in meters and is divided using integer division, so "1500" gives 1 and
        // any value under 1000 gives 0.
        pulseMarker = new PulseMarker(map, center, Integer.parseInt(DeviceUtils.getSearchRadius(this)) / 1000);
    }

    private void stopPulse() {
        // The stopped check keeps a pulse that has already finished from being stopped twice.
        if (pulseMarker != null && !pulseMarker.stopped) pulseMarker.stop();
    }

    /**
     * Unlike stopPulse, this also drops the pulse reference and hides the spinner, for a search
     * that will deliver no results.
     */
    public void cancelRadiusSearch() {
        stopPulse();
        pulseMarker = null;
        hideProgress();
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showProgress() {
        setProgressVisible(true);
    }

    public void hideProgress() {
        setProgressVisible(false);
    }

    /* ******************** Mapa y marcadores ******************** */

    public LatLng getMapCenter() {
        // Returns null until onMapReady has run.
        return map == null ? null : map.getCameraPosition().target;
    }

    /**
     * Pone un marcador por establecimiento en lugar de los anteriores. Una búsqueda nueva
     * (showList) acerca el mapa al radio buscado o a los resultados y abre la lista.
     */
    public void showEstablishments(List<Establishment> establishments, boolean showList) {
        // Every delivery of results first ends the spinner and the pulse animation.
        hideProgress();
        stopPulse();
        // Only establishment markers are replaced; route flags, candidates and the user marker
        // stay.
        for (Marker marker : establishmentMarkers.keySet()) marker.remove();
        establishmentMarkers.clear();
        // The bounds builder collects every new marker position for the camera fit below.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Establishment establishment : establishments)
            bounds.include(addMarker(establishment).getPosition());
        // Calls that only load markers skip the camera move and the results list.
        if (!showList) return;
        // A radius search zooms to its radius around the recorded center; otherwise the camera
        // fits all results with 40 px padding, and the size check avoids building empty bounds,
        // which the builder rejects.
        if (searchCenter != null)
            MapUtils.zoomToRadius(map, searchCenter, Integer.parseInt(DeviceUtils.getSearchRadius(this)));
        else if (establishments.size() > 0)
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40));
        // Cleared so that a later call without a new search falls back to fitting the results.
        searchCenter = null;
        showFrontFragment(new ResultsFragment());
    }

    public void clearMap() {
        // map.clear removes every overlay, so all lists and references are emptied to stay in
        // step; the pulse marker is left to stopPulse.
        map.clear();
        establishmentMarkers.clear();
        searchResultMarkers.clear();
        flagMarkers.clear();
        routePolylines.clear();
        userMarker = null;
        radiusCircle = null;
    }

    public HashMap<Marker, Establishment> getEstablishmentMarkers() {
        return establishmentMarkers;
    }

    public Marker addMarker(Establishment establishment) {
        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(establishment.getLatitude(), establishment.getLongitude()))
                .title(establishment.getName()));
        // Registering the marker here is what lets taps, showMarker and the AR screen find its
        // establishment.
        establishmentMarkers.put(marker, establishment);
        return marker;
    }

    /**
     * Centra el mapa en el marcador y muestra la ficha de su establecimiento.
     */
    public void showMarker(Marker marker) {
        // The selection comes from establishmentMarkers, so a marker not added through addMarker
        // yields no establishment.
        selected = establishmentMarkers.get(marker);
        hideFrontFragment();
        hideSearchPanel();
        // Front screens and the search panel are closed first so they do not cover the sheet,
        // which then opens collapsed.
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        findViewById(R.id.ficha_container).setVisibility(View.VISIBLE);
        fichaFragment.showFicha(this, selected);
        fichaFragment.setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Radio de búsqueda mientras se arrastra la barra de Ajustes: 0 al empezar, 1 al moverse, 2
     * al soltar (se quita).
     */
    public void drawRadius(int mode, String meters) {
        // Ignored until the map exists.
        if (map == null) return;
        if (mode == 2) {
            if (radiusCircle != null) radiusCircle.remove();
            radiusCircle = null;
            return;
        }
        // Modes 0 and 1 share this path: the circle is created once, at the map center of that
        // moment, and later calls only change its radius, so "750" gives a 750 m circle.
        if (radiusCircle == null) {
            radiusCircle = map.addCircle(new CircleOptions().center(getMapCenter()).strokeWidth(4)
                    .strokeColor(getResources().getColor(R.color.colorAccent)).fillColor(0x224FC3F7));
        }
        radiusCircle.setRadius(Double.parseDouble(meters));
    }

    public void showUserLocationMarker() {
        Location user = getLastLocation();
        // Replaces any previous user marker, so at most one is on the map.
        if (userMarker != null) userMarker.remove();
        userMarker = map.addMarker(new MarkerOptions().position(new LatLng(user.getLatitude(), user.getLongitude()))
                .title(getString(R.string.location_near_me)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
    }

    /* ******************** Paneles ******************** */

    private void showFrontFragment(Fragment fragment) {
        // Front screens share one container, so opening one replaces the previous one.
        getFragmentManager().beginTransaction().replace(R.id.front_container, fragment).commit();
    }

    public void hideFrontFragment() {
        Fragment front = getFragmentManager().findFragmentById(R.id.front_container);
        if (front != null) getFragmentManager().beginTransaction().remove(front).commit();
    }

    public void showCovidFragment() {
        showFrontFragment(new CategoryFragment());
    }

    public void openSettings() {
        // The search panel is closed first; the settings screen then fills the front container,
        // from which handleBack can close it.
        hideSearchPanel();
        showFrontFragment(new SettingsFragment());
    }

    /**
     * En tableta horizontal la ficha es de sólo lectura (no cambia de estado): se oculta entera.
     */
    public void hideBottomSheet() {
        fichaFragment.setSheetState(BottomSheetBehavior.STATE_HIDDEN);
        if (DeviceUtils.isTabletLandscape(this)) findViewById(R.id.ficha_container).setVisibility(View.GONE);
    }

    public void hideMenuFragment() {
        // The menu container holds the full-size image opened by showFichaFragment.
        Fragment menu = getFragmentManager().findFragmentById(R.id.menu_container);
        if (menu != null) getFragmentManager().beginTransaction().remove(menu).commit();
    }

    /**
     * Cierra lo que esté encima, en orden: imagen, navegación, ruta, pantalla frontal, panel de
     * búsqueda y ficha; sin nada abierto sale de la aplicación.
     */
    public void handleBack() {
        if (getFragmentManager().findFragmentById(R.id.menu_container) != null) hideMenuFragment();
        else if (navigating) {
            // Leaving navigation also discards the route: the route fragment reference is dropped
            // and all route overlays are cleared.
            setNavigating(false);
            hideNavigationPanel();
            routeFragment = null;
            setRouting(false);
            clearRoute();
            showHeader();
        } else if (routing) {
            // Leaving route planning restores the route fragment's stations as the establishment
            // markers and reopens the results list; routeFragment is still set here, so
            // getStations reads from it after its removal.
            hideRouteFragment();
            setRouting(false);
            showEstablishments(routeFragment.getStations(), true);
            showHeader();
        } else if (getFragmentManager().findFragmentById(R.id.front_container) != null) hideFrontFragment();
        else if (getFragmentManager().findFragmentById(R.id.panel_container) != null) hideSearchPanel();
        else if (sheetState == BottomSheetBehavior.STATE_EXPANDED) fichaFragment.setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
        else if (selected != null) {
            hideBottomSheet();
            selected = null;
        } else finish();
    }

    @Override
    public void onBackPressed() {
        // handleBack is public, so the same closing order applies when it is called directly.
        handleBack();
    }

    public void showHeader() {
        header.setVisibility(View.VISIBLE);
    }

    /* ******************** Ficha ******************** */

    public Establishment getSelectedEstablishment() {
        return selected;
    }

    public void expandFicha(Establishment establishment) {
        // The selection is set before expanding, so the sheet's actions refer to this
        // establishment.
        selected = establishment;
        fichaFragment.setSheetState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void onStateChanged(int state) {
        // Called on each sheet state change; only handleBack reads the stored value.
        sheetState = state;
    }

    /**
     * Con la ficha expandida el encabezado queda pendiente (oculto) hasta que se contraiga.
     */
    public void setPanelPending(boolean pending) {
        panelPending = pending;
        // The header stays hidden during routing even after the sheet collapses.
        header.setVisibility(pending || routing ? View.GONE : View.VISIBLE);
    }

    public void setFabVisible(boolean visible) {
        fabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onFichaExpanded() {
        // The AR button is hidden while the sheet is expanded and shown again on collapse.
        findViewById(R.id.ar_button).setVisibility(View.GONE);
    }

    public void onFichaCollapsed() {
        findViewById(R.id.ar_button).setVisibility(View.VISIBLE);
        // On collapse the fab bar is hidden and a header held back by setPanelPending is shown
        // again.
        setFabVisible(false);
        if (panelPending) setPanelPending(false);
    }

    /**
     * Agrega o quita el establecimiento seleccionado de favoritos; devuelve true si quedó como
     * favorito.
     */
    public boolean toggleFavorite(View button) {
        // Without a selection nothing changes and false is returned.
        if (selected == null) return false;
        // The database toggles the stored favorite and reports the new state, which drives the
        // icon; the stored subtitle is the address and the locality joined by a space.
        boolean favorite = DatabaseHelper.getInstance(this).toggleFavorite(new Favorite(selected.getId(),
                selected.getName(), selected.getAddress() + " " + selected.getLocality()), this);
        updateFavoriteIcon(favorite);
        return favorite;
    }

    public void updateFavoriteIcon(boolean favorite) {
        favButton.setImageResource(favorite ? R.drawable.menu_mapa_fav_full : R.drawable.menu_mapa_fav);
    }

    public void shareEstablishment() {
        if (selected == null) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Shares the name on the first line and the address plus locality on the second, through
        // the system chooser.
        share.putExtra(Intent.EXTRA_TEXT, selected.getName() + "\n" + selected.getAddress() + " " + selected.getLocality());
        startActivity(Intent.createChooser(share, getString(R.string.share_title)));
    }

    public void showFichaFragment(String imageUrl) {
        // The image screen goes into the menu container, which handleBack closes before anything
        // else.
        getFragmentManager().beginTransaction().replace(R.id.menu_container, VentajaImageFragment.newInstance(imageUrl)).commit();
    }

    /* ******************** Rutas y navegación ******************** */

    void openRoute() {
        // A route needs both a selection and a real location; with the placeholder the user is
        // told, and the permission is asked for again.
        if (selected == null) return;
        if ("dummyprovider".equals(getLastLocation().getProvider())) {
            Toast.makeText(this, R.string.error_with_user_location, Toast.LENGTH_LONG).show();
            checkLocationPermission();
            return;
        }
        // Everything over the map is closed and the header hidden so the route fragment has the
        // screen.
        hideBottomSheet();
        hideFrontFragment();
        hideSearchPanel();
        header.setVisibility(View.GONE);
        setRouting(true);
        routeFragment = new RouteFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.route_container, routeFragment).commit();
    }

    public RouteFragment getRouteFragment() {
        return routeFragment;
    }

    public void hideRouteFragment() {
        if (routeFragment != null) getSupportFragmentManager().beginTransaction().remove(routeFragment).commit();
        clearRoute();
    }

    public void setRouting(boolean routing) {
        this.routing = routing;
        // The AR button is hidden whenever routing is on.
        findViewById(R.id.ar_button).setVisibility(routing ? View.GONE : View.VISIBLE);
    }

    public void showWaypointsRoute(DirectionsResult result) {
        // Old polylines and flags are removed first, so after this call the map shows no flags
        // until showFlagMarkers runs again.
        for (Polyline polyline : routePolylines) polyline.remove();
        routePolylines.clear();
        for (Marker marker : flagMarkers) marker.remove();
        flagMarkers.clear();
        // Each element of getPolylines is an array of options added from last to first.
        for (PolylineOptions[] polylines : result.getPolylines())
            for (int i = polylines.length - 1; i >= 0; i--) routePolylines.add(map.addPolyline(polylines[i]));
        // The camera fits the first route's southwest-to-northeast box with 60 px padding.
        Route route = result.getRoutes().get(0);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(route.getSouthwest(), route.getNortheast()), 60));
    }

    public void showFlagMarkers(List<Establishment> waypoints) {
        for (Marker marker : flagMarkers) marker.remove();
        flagMarkers.clear();
        // Added in waypoint order, so the tap handler can map a flag back to its waypoint by
        // index.
        for (Establishment waypoint : waypoints)
            flagMarkers.add(map.addMarker(new MarkerOptions().position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()))
                    .title(waypoint.getName()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
    }

    public void showSearchResults(List<Establishment> results) {
        // Replaces all candidate markers; each is mapped to its result so a tap can add it as a
        // waypoint.
        for (Marker marker : searchResultMarkers.keySet()) marker.remove();
        searchResultMarkers.clear();
        for (Establishment result : results)
            searchResultMarkers.put(map.addMarker(new MarkerOptions().position(new LatLng(result.getLatitude(), result.getLongitude()))
                    .title(result.getName()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))), result);
    }

    public void showNavigationPanel() {
        // navigating is set before the panel appears so the back key leaves navigation mode; the
        // navigation panel takes the route container and replaces the route fragment there.
        setNavigating(true);
        navigationFragment = new NavigationFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.route_container, navigationFragment).commit();
    }

    public void hideNavigationPanel() {
        if (navigationFragment != null) getSupportFragmentManager().beginTransaction().remove(navigationFragment).commit();
        navigationFragment = null;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * Removes only route overlays (lines, flags, candidates and the user marker) and leaves
     * establishment markers, unlike clearMap.
     */
    public void clearRoute() {
        for (Polyline polyline : routePolylines) polyline.remove();
        routePolylines.clear();
        for (Marker marker : flagMarkers) marker.remove();
        flagMarkers.clear();
        for (Marker marker : searchResultMarkers.keySet()) marker.remove();
        searchResultMarkers.clear();
        if (userMarker != null) userMarker.remove();
        userMarker = null;
    }

    /* ******************** Favoritos, historial, realidad aumentada ******************** */

    public void openFavorites() {
        // The result comes back through onActivityResult into handleIntent.
        startActivityForResult(new Intent(this, FavoritoActivity.class), REQUEST_FAVORITOS);
    }

    public void openHistory() {
        startActivityForResult(new Intent(this, HistorialActivity.class), REQUEST_HISTORIAL);
    }

    void openAr() {
        // An empty message means every needed sensor is present; otherwise the list goes into an
        // HTML-formatted warning and AR does not open.
        String missing = MapUtils.missingSensorsMessage(this);
        if (!missing.equals("")) {
            Toast.makeText(this, Html.fromHtml(String.format(getString(R.string.missing_sensors), missing)), Toast.LENGTH_LONG).show();
            return;
        }
        Intent ar = new Intent(this, ArActivity.class);
        ar.putExtra("INTENT_QUERY", getQuery());
        // Passes the current query, every establishment on the map and the last altitude, which is
        // 0 for the placeholder location.
        ar.putParcelableArrayListExtra("INTENT_ESTABLECIMIENTOS", new ArrayList<>(establishmentMarkers.values()));
        ar.putExtra("LAST_ALTITUDE", getLastLocation().getAltitude());
        startActivityForResult(ar, REQUEST_AR);
    }

    /* ******************** Ubicación ******************** */

    /**
     * La última posición conocida; sin ninguna, una de proveedor "dummyprovider".
     */
    public Location getLastLocation() {
        // A new placeholder is made on each call; callers compare its provider with
        // "dummyprovider" instead of checking for null.
        return lastLocation != null ? lastLocation : new Location("dummyprovider");
    }

    /**
     * True si hay permiso de ubicación; si no, lo pide y devuelve false.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The answer arrives later, in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Updates start when the first result is a grant, whatever the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startLocationUpdates();
    }

    /**
     * Reached only when checkLocationPermission returned true or after a grant, which the
     * suppression relies on.
     */
    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            // Each enabled provider reports at most every 10 seconds or every 10 meters of
            // movement.
            manager.requestLocationUpdates(provider, 10000, 10, this);
            Location known = manager.getLastKnownLocation(provider);
            // Seeds lastLocation with the newest known fix across providers, compared by time, so
            // an older fix from one provider does not replace a fresher one.
            if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) lastLocation = known;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update replaces the stored location, whichever provider sent it.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
