/*
 * Builds a screen that routes from the user's last known location to a station chosen from the
 * map's establishments, and lets the user adjust that route. onCreateView copies the activity's
 * marker map into the end spinner, preselects the establishment the activity has selected and
 * calls drawRoute. drawRoute runs a directions task and hands the result to MapsActivity and to
 * the time and distance labels. Three retained child pages in a ViewPager reach back to this
 * fragment through MapsActivity.getRouteFragment: one changes the travel mode, one searches along
 * the route and one adds a home screen shortcut. Travel mode and waypoint changes reuse the stored
 * origin and destination to route again.
 */
package mx.org.solbevik.denuemv.navigation;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ToolTracker;
import mx.org.solbevik.denuemv.api.ApiClient;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.directions.DirectionsResult;
import mx.org.solbevik.denuemv.directions.DirectionsTask;
import mx.org.solbevik.denuemv.resulttype.ResultType;
import mx.org.solbevik.denuemv.util.DeviceUtils;

public class RouteFragment extends Fragment {

    /**
     * Last directions result that had at least one route; null until the first such result
     * arrives. A later empty or null result leaves the previous value here and only resets the
     * labels.
     */
    DirectionsResult route;
    /** The latest route request; an older one still running is cancelled. */
    DirectionsTask routeTask;

    /**
     * Stations in the same order as the end spinner's items, so a spinner position indexes this
     * list directly.
     */
    List<Establishment> stations;
    /**
     * Copy of the activity's marker map with its iteration order fixed, so the name match and the
     * preselection loop walk entries in spinner order.
     */
    LinkedHashMap<Marker, Establishment> orderedStations;
    HashMap<Marker, Establishment> markerStations;

    /**
     * Only assigned once, in onCreateView from MapsActivity.getLastLocation; when it is null the
     * spinner listener shows an error toast instead of routing.
     */
    Location userLocation;
    /**
     * Destination station; the shortcut page reads this field when its button is tapped.
     */
    Establishment currentPlace;

    /**
     * Kept so addWaypoint, removeWaypoint and setTravelMode can request a new route without the
     * caller passing the endpoints again.
     */
    LatLng origin;
    LatLng destination;
    /**
     * Passed unchanged to DirectionsTask; reset to "driving" on each view creation and changed by
     * the vehicle page to "walking", "driving" or "bicycling".
     */
    String travelMode;

    TextView timeText;
    TextView distanceText;

    /**
     * Intermediate stops sent with every directions request. getWaypoints hands out this same
     * list, so the search page reads its live contents.
     */
    List<Establishment> waypoints;

    Activity activity;

    ViewPager pager;
    RoutePagerAdapter pagerAdapter;

    RelativeLayout startButton;

    public RouteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the listeners and the directions callback cast it to
        // MapsActivity later.
        activity = getActivity();

        final View view = inflater.inflate(R.layout.fragment_ruteo, container, false);

        // New collections on each view creation, so a rebuilt view starts with no waypoints and
        // re-reads the stations.
        stations = new ArrayList<>();
        orderedStations = new LinkedHashMap<>();
        waypoints = new ArrayList<>();

        travelMode = "driving";

        // The status_ruteo layout is only kept on KitKat or later; older devices hide it.
        if (!DeviceUtils.isKitKatOrLater()) {
            RelativeLayout statusBar = view.findViewById(R.id.status_ruteo);
            statusBar.setVisibility(View.GONE);
        }

        ImageView back = view.findViewById(R.id.back_ruta);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MapsActivity) activity).hideRouteFragment();
                ((MapsActivity) activity).setRouting(false);
                ((MapsActivity) activity).showEstablishments(stations, true);
                ((MapsActivity) getActivity()).showHeader();

            }
        });

        // The start spinner holds one fixed entry and its listener does nothing, so the origin
        // always comes from the user's location.
        Spinner spinnerIni = view.findViewById(R.id.spinner_inicio);
        List<String> itemsIni = new ArrayList<>();
        itemsIni.add("Mi ubicación");

        ArrayAdapter<String> adapterIni = new ArrayAdapter<>(activity, R.layout.spinner_item, itemsIni);
        spinnerIni.setAdapter(adapterIni);
        spinnerIni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Spinner spinnerFin = view.findViewById(R.id.spinner_fin);

        markerStations = ((MapsActivity) activity).getEstablishmentMarkers();
        List<String> itemsFin = new ArrayList<>();
        // One pass fills the spinner labels, stations and orderedStations together, which keeps
        // all three in the same order. For example, the third entry in the map's iteration becomes
        // spinner position 2 and stations.get(2).
        for (Map.Entry<Marker, Establishment> marker : markerStations.entrySet()) {
            itemsFin.add(marker.getValue().getName());
            stations.add(marker.getValue());
            orderedStations.put(marker.getKey(), marker.getValue());
        }

        ArrayAdapter<String> adapterFin = new ArrayAdapter<>(activity, R.layout.spinner_item, itemsFin);
        spinnerFin.setAdapter(adapterFin);
        spinnerFin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (userLocation != null) {
                    String selectedStation = adapterView.getItemAtPosition(position).toString();

                    List<Establishment> selectedStations = new ArrayList<>();
                    // Matches by name, so every station with the chosen name is shown. The route
                    // goes to the chosen entry, which has the same position in stations.
                    for (Map.Entry<Marker, Establishment> entry : orderedStations.entrySet()) {
                        if (entry.getValue().getName().equals(selectedStation)) {
                            selectedStations.add((entry.getValue()));
                        }
                    }

                    ((MapsActivity) activity).showEstablishments(selectedStations, false);

                    // Origin is rebuilt from the stored location and the destination is taken from
                    // stations by spinner position, then the route is redrawn with the current
                    // mode and waypoints.
                    origin = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                    currentPlace = stations.get(position);
                    destination = new LatLng(stations.get(position).getLatitude(), stations.get(position).getLongitude());
                    drawRoute(origin, destination, travelMode);
                } else {
                    Toast.makeText(activity, R.string.error_with_user_location, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Compares ids while counting positions in spinner order. The loop does not stop at a
        // match, so if two entries share an id the last one is selected; with no match the spinner
        // stays on its first item. The spinner listener above can run for this selection and
        // request a route too; drawRoute cancels whichever request came first.
        currentPlace = ((MapsActivity) activity).getSelectedEstablishment();
        int position = 0;
        for (Map.Entry<Marker, Establishment> marker : orderedStations.entrySet()) {
            if (marker.getValue().getId().equals(currentPlace.getId())) {
                spinnerFin.setSelection(position);
            }
            position++;
        }

        // The child fragment manager ties the pages to this fragment. The addPage order puts the
        // vehicle page at 0, the search page at 1 and the shortcut page at 2.
        pagerAdapter = new RoutePagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.pagerConf);

        pagerAdapter.addPage(VehicleFragment.newInstance());
        pagerAdapter.addPage(SearchFragment.newInstance());
        pagerAdapter.addPage(ShortcutFragment.newInstance());

        pager.setAdapter(pagerAdapter);

        CirclePageIndicator pagerIndicator = view.findViewById(R.id.indicator);
        pagerIndicator.setViewPager(pager);

        timeText = view.findViewById(R.id.route_time);
        distanceText = view.findViewById(R.id.route_distance);

        startButton = view.findViewById(R.id.startNavegacion);
        // Navigation needs a finished route, so until a successful result is stored the button
        // only shows a wait toast; the tracker event is sent only when navigation starts.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(route != null) {
                    ((MapsActivity) activity).showNavigationPanel();
                    new ToolTracker(getActivity().getApplication()).sendTool("Comienzo en ruta");
                }else{
                    Toast.makeText(activity, "Espere, se está creando la ruta", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Without a location no route can be built, so the fragment asks the activity to go back
        // instead of routing.
        userLocation = ((MapsActivity) activity).getLastLocation();
        if (userLocation != null) {
            origin = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            destination = new LatLng(currentPlace.getLatitude(), currentPlace.getLongitude());
            drawRoute(origin, destination, travelMode);
        } else {
            ((MapsActivity) activity).handleBack();
        }

        return view;
    }

    /**
     * Every call starts a new task on the shared thread pool and cancels the previous one, so only
     * the latest request sets route and the labels.
     */
    private void drawRoute(LatLng origin, LatLng destination, String travelMode) {

        // The anonymous subclass writes route and the labels of this fragment directly. The labels
        // show the duration and distance strings of the first leg of the first route; a null or
        // empty result shows "--" for both.
        DirectionsTask task = new DirectionsTask(getContext(), origin, destination, waypoints, travelMode) {
            @Override
            public void onRoutesLoaded(DirectionsResult routeResult) {
                if (routeResult != null && routeResult.getRoutes().size() > 0) {
                    route = routeResult;
                    ((MapsActivity) activity).showWaypointsRoute(routeResult);

                    // Flag markers are drawn only when there are waypoints to mark.
                    if (waypoints.size() > 0) {
                        ((MapsActivity) activity).showFlagMarkers(waypoints);
                    }

                    timeText.setText(routeResult.getRoutes().get(0).getLegs().get(0).getDuration());
                    distanceText.setText(routeResult.getRoutes().get(0).getLegs().get(0).getDistance());
                } else {
                    timeText.setText("--");
                    distanceText.setText("--");
                }
            }
        };

        // The old task is cancelled before the field is replaced, because after the assignment
        // nothing else refers to it.
        if (routeTask != null) routeTask.cancel(true);
        routeTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public DirectionsResult getRoute() {
        return route;
    }

    /**
     * There is no duplicate check, so adding the same place twice sends it twice in the request;
     * each change routes again at once.
     */
    public void addWaypoint(Establishment place) {
        waypoints.add(place);
        drawRoute(origin, destination, travelMode);
    }

    public LatLng getOrigin() {
        return origin;
    }

    public LatLng getDestination() {
        return destination;
    }

    /**
     * Returns the live list rather than a copy; changes to it affect the next request.
     */
    public List<Establishment> getWaypoints() {
        return waypoints;
    }

    public List<Establishment> getStations() {
        return stations;
    }

    /**
     * Stored before routing so later waypoint changes keep the new mode.
     */
    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
        drawRoute(origin, destination, travelMode);
    }

    /**
     * List.remove(Object) drops only the first element equal to place by Establishment.equals; if
     * nothing matches, the route is still requested again.
     */
    public void removeWaypoint(Establishment place) {
        waypoints.remove(place);
        drawRoute(origin, destination, travelMode);
    }

    /**
     * Asks the launcher to add a home screen shortcut that reopens MapsActivity with the route to
     * the station. Used by the shortcut page and by the navigation menu.
     */
    static void createShortcut(Activity activity, Establishment station) {
        // NEW_TASK lets the launcher start the activity from outside an activity context;
        // CLEAR_TOP finishes activities above an existing MapsActivity so the route opens in it.
        Intent shortcutIntent = new Intent(activity, MapsActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The type extra marks the intent as a route, and the station's id, name, street and
        // coordinates go with it. The street value joins street name and number with one space, so
        // street "Reforma" with number 12 gives "Reforma 12".
        shortcutIntent.putExtra(ResultType.TIPO.label, ResultType.RUTA.label);
        shortcutIntent.putExtra("RUTA_EST_ID", station.getId());
        shortcutIntent.putExtra("RUTA_EST_NOMBRE", station.getName());
        shortcutIntent.putExtra("RUTA_EST_CALLE", station.getStreetName() + " " + station.getNumber());
        shortcutIntent.putExtra("RUTA_EST_LATITUD", station.getLatitude());
        shortcutIntent.putExtra("RUTA_EST_LONGITUD", station.getLongitude());

        // Ask the launcher to add a home screen shortcut that opens this route
        Intent addIntent = new Intent();
        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // The shortcut label is "Ruta a " followed by the station name.
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Ruta a " + station.getName());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.shortcut_ruta));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // sendBroadcast returns nothing, so this code cannot tell whether a launcher added the
        // shortcut.
        activity.sendBroadcast(addIntent);

        // The analytics event is sent after every broadcast, whatever the launcher does with it.
        new ToolTracker(activity.getApplication()).sendTool("Shortcut ruta");
    }

    /**
     * Hands out page instances built up front, by index. FragmentPagerAdapter calls getItem only
     * for a page its fragment manager does not already hold, so each instance is normally attached
     * once and then reused.
     */
    public class RoutePagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragmentList;

        List<Fragment> pages;

        public RoutePagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentList = new ArrayList<>();
            pages = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int i) {
            return pages.get(i);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                      Object object) {
            super.destroyItem(container, position, object);
        }

        public void addPage(Fragment fragment) {
            pages.add(fragment);
            fragmentList.add(fragment);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist for positions 0 to 2 and are uppercased with the default locale; any
            // other position gets null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return "Configuración 1".toUpperCase(l);
                case 1:
                    return "Configuración 2".toUpperCase(l);
                case 2:
                    return "Configuración 3".toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Settings page that asks the launcher to add a home screen shortcut, which reopens
     * MapsActivity with the route to its current destination.
     */
    public static class ShortcutFragment extends Fragment {

        Activity activity;
        RouteFragment routeFragment;

        /**
         * setRetainInstance(true) keeps the same instance across configuration changes, so the
         * fields set in onCreate are kept too.
         */
        public static ShortcutFragment newInstance() {
            ShortcutFragment fragment = new ShortcutFragment();
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_conf_accesodirecto, container, false);

            RelativeLayout startRuta = view.findViewById(R.id.shortcut_ruta);
            startRuta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads currentPlace at tap time, so the shortcut targets the destination the
                    // route has at that moment.
                    createShortcut(activity, routeFragment.currentPlace);
                }
            });

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            activity = getActivity();
            // The shortcut goes to the route's current destination, which follows the spinner.
            routeFragment = ((MapsActivity) activity).getRouteFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
    }

    /**
     * Page of four buttons, each sending one activity code to ApiClient.RouteTask together with
     * the current route's endpoints and waypoints. The places found are passed to
     * MapsActivity.showSearchResults.
     */
    public static class SearchFragment extends Fragment {

        View view;
        RelativeLayout blocker;

        Activity activity;
        RouteFragment routeFragment;

        LatLng origin;
        LatLng destination;

        public static SearchFragment newInstance() {
            SearchFragment fragment = new SearchFragment();
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_conf_busqueda, container, false);

            // Covers the page while a search is running.
            blocker = view.findViewById(R.id.busqueda_blocker);

            RelativeLayout gas = view.findViewById(R.id.route_gas);
            RelativeLayout restaurant = view.findViewById(R.id.route_food);
            RelativeLayout shop = view.findViewById(R.id.route_shop);
            RelativeLayout atm = view.findViewById(R.id.route_bank);

            // Each button searches along the route for places with the given activity code
            gas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchRoutes("468411,");
                }
            });

            restaurant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchRoutes("7225,");
                }
            });

            shop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchRoutes("46211,");
                }
            });

            atm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchRoutes("522110,");
                }
            });

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            activity = getActivity();
            routeFragment = ((MapsActivity) activity).getRouteFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        private void searchRoutes(String activityCode) {

            // Shown first and hidden only in onRouteLoaded, so it stays visible for as long as a
            // search is in flight.
            blocker.setVisibility(View.VISIBLE);

            List<Establishment> waypoints = routeFragment.getWaypoints();
            List<LatLng> waypointCoords = new ArrayList<>();

            origin = routeFragment.getOrigin();
            destination = routeFragment.getDestination();

            // Waypoints go out as plain coordinates in list order, the same order DirectionsTask
            // receives them in.
            for (Establishment waypoint : waypoints) {
                waypointCoords.add(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
            }

            origin = routeFragment.getOrigin();
            destination = routeFragment.getDestination();

            // Endpoints are read from the route fragment at tap time, so a search follows the
            // latest destination chosen in the spinner.
            ApiClient.RouteTask task = new ApiClient.RouteTask(getContext(), getActivity().getApplication(), origin, destination, waypointCoords, activityCode) {
                @Override
                public void onRouteLoaded(List<Establishment> route) {
                    ((MapsActivity) activity).showSearchResults(route);
                    blocker.setVisibility(View.GONE);
                }
            };
            // Runs on the thread pool rather than the serial default executor, so it does not wait
            // behind a directions task.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Page that switches the route's travel mode. Each button calls setTravelMode, which routes
     * again at once, then restyles the first child of all three buttons so only the chosen one
     * shows its selected drawable.
     */
    public static class VehicleFragment extends Fragment {

        View view;
        Activity activity;

        RouteFragment routeFragment;


        public static VehicleFragment newInstance() {
            VehicleFragment fragment = new VehicleFragment();
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_conf_vehiculo, container, false);

            final RelativeLayout walkButton = view.findViewById(R.id.route_walking);
            final RelativeLayout driveButton = view.findViewById(R.id.route_driving);
            final RelativeLayout bicycleButton = view.findViewById(R.id.route_bicycling);
            RelativeLayout uberButton = view.findViewById(R.id.route_uber);


            // For example, tapping walk sends "walking", gives the walk button's child
            // btn_selected_walking and gives the other two btn_pressed.
            walkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeFragment.setTravelMode("walking");
                    walkButton.getChildAt(0).setBackgroundResource(R.drawable.btn_selected_walking);
                    driveButton.getChildAt(0).setBackgroundResource(R.drawable.btn_pressed);
                    bicycleButton.getChildAt(0).setBackgroundResource(R.drawable.btn_pressed);
                }
            });
            driveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeFragment.setTravelMode("driving");
                    walkButton.getChildAt(0).setBackgroundResource(R.drawable.btn_pressed);
                    driveButton.getChildAt(0).setBackgroundResource(R.drawable.btn_selected_driving);
                    bicycleButton.getChildAt(0).setBackgroundResource(R.drawable.btn_pressed);
                }
            });
            bicycleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeFragment.setTravelMode("bicycling");
                    walkButton.getChildAt(0).setBackgroundResource(R.drawable.btn_pressed);
                    driveButton.getChildAt(0).setBackgroundResource(R.drawable.btn_pressed);
                    bicycleButton.getChildAt(0).setBackgroundResource(R.drawable.btn_selected_bicycling);
                }
            });

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            activity = getActivity();
            // Precondition: MapsActivity must already return the parent RouteFragment here,
            // because the click handlers call routeFragment directly.
            routeFragment = ((MapsActivity) activity).getRouteFragment();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
