/*
 * Shows the steps of the current route as a list and offers a popup menu while navigating. When
 * the view is created it asks the host MapsActivity to show the user's marker and reads the route
 * held by the activity's route fragment. Each step's HTML instructions and maneuver icon are bound
 * to a row. The popup either makes a shortcut for the route fragment's current place, or ends
 * navigation by resetting the activity's flags and restoring its header.
 */
package mx.org.solbevik.denuemv.navigation;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.directions.DirectionsResult;
import mx.org.solbevik.denuemv.directions.RouteStep;
import mx.org.solbevik.denuemv.util.ItemAdapter;

public class NavigationFragment extends Fragment {
    /**
     * Read again from the activity's route fragment each time the view is created; only the first
     * route's first leg is displayed.
     */
    DirectionsResult route;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navegacion, container, false);

        ((MapsActivity)getActivity()).showUserLocationMarker();
        // Requires the host to be a MapsActivity whose route fragment already holds a route.
        route = ((MapsActivity)getActivity()).getRouteFragment().getRoute();
        ListView listNavegacion = view.findViewById(R.id.listNavegacion);
        List<RouteStep> stepList;
        // Takes only routes[0].legs[0], so an empty routes or legs list throws
        // IndexOutOfBoundsException here; the fragment must be shown only after a route with at
        // least one leg exists.
        stepList  = route.getRoutes().get(0).getLegs().get(0).getSteps();
        // The adapter gets a separate ArrayList copy of the step list.
        ArrayList<RouteStep> steps = new ArrayList<>(stepList);

        listNavegacion.setAdapter(new ItemAdapter(getActivity(), R.layout.row_navegacion,steps) {
            @Override
            public void bindItem(Object item, View convertView, int position)
            {
                TextView textoNavegacion = convertView.findViewById(R.id.textoNavegacion);
                // Instructions come as HTML, so Html.fromHtml turns the markup into spans instead
                // of showing raw tags.
                textoNavegacion.setText(Html.fromHtml(((RouteStep)(item)).getInstructions().toString()), TextView.BufferType.SPANNABLE);
                ImageView image_navegacion = convertView.findViewById(R.id.image_navegacion);
                // setImageResource takes a resource id, so getManeuverIcon must return a drawable
                // resource.
                image_navegacion.setImageResource(((RouteStep)(item)).getManeuverIcon());
            }
        });
        final RelativeLayout options = view.findViewById(R.id.navigation_opciones);
        options.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View view) {
                final PopupMenu popupMenu = new PopupMenu(getContext(),options);
                popupMenu.getMenuInflater().inflate(R.menu.popup_navegacion, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their visible title text, so these case strings
                        // must equal the titles in popup_navegacion exactly.
                        switch (item.getTitle().toString()) {

                            case "Crear acceso directo de la ruta":
                                // The shortcut target is the route fragment's currentPlace, not
                                // the steps listed here.
                                RouteFragment.createShortcut(getActivity(), ((MapsActivity) getActivity()).getRouteFragment().currentPlace);
                                break;
                            // Leaving navigation also leaves routing, so both flags are cleared
                            // before the panel and route are removed and the header comes back.
                            case "Salir":
                                ((MapsActivity) getActivity()).setNavigating(false);
                                ((MapsActivity) getActivity()).setRouting(false);
                                ((MapsActivity) getActivity()).hideNavigationPanel();
                                ((MapsActivity) getActivity()).clearRoute();
                                ((MapsActivity) getActivity()).showHeader();
                                break;
                            default:
                                break;

                        }
                        // Returns true for every item, unmatched titles included, so each click
                        // counts as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        return view;
    }

}
