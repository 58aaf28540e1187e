/*
 * Shows a location picker panel on the map screen and turns a chosen row into a search on the
 * hosting MapsActivity. With no text it lists two fixed rows, near me and map center.
 * searchLocations fetches matching places, insertGroupHeaders splits them into Entidades,
 * Municipios, Localidades and Colonias sections, and updateStickyHeader records where those
 * sections start so the scroll listener can keep a pinned title in step. A click goes through
 * selectItem, which stores the filter on the activity and, when the activity has query text,
 * starts a nearby or establishments request whose results go to showEstablishments.
 */
package mx.org.solbevik.denuemv.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.api.ApiClient;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.util.ItemAdapter;

public class LocationPanelFragment extends Fragment {

    RelativeLayout stickyHeader;
    TextView stickyText;
    ProgressBar progressBar;
    /**
     * Rows currently bound to listView; the click listener and the section indexes look rows up by
     * list position, so this list must be replaced together with the adapter.
     */
    ArrayList<SearchFilter> items;
    ListView listView;
    /**
     * Host activity cached in onCreateView; every callback casts it to MapsActivity, so the
     * fragment only works inside that activity.
     */
    Activity activity;
    /**
     * Positions of the section header rows in items, or -1 for sections not in the list.
     * They are reset and set by updateStickyHeader.
     */
    int entidadesIndex, municipiosIndex, localidadesIndex, coloniasIndex;
    /**
     * Last first-visible row seen by onScroll; the pinned title is recomputed only when this
     * changes.
     */
    int scrollPosition = 0;
    /** The latest locations request; a newer query or a cleared one cancels it. */
    ApiClient.LocationsTask locationsTask;

    // Header rows are marked with clase "100"
    private ArrayList<SearchFilter> insertGroupHeaders(String query, ArrayList<SearchFilter> objetos) {
        // Each flag lets its header be inserted once, before the first row of that kind, so
        // sections come out right only when the reply is grouped by kind. Example with (entidad,
        // municipio, localidad): [A(0,0,0), B(9,0,0), C(9,3,0)] becomes [ENTIDADES, A, MUNICIPIOS,
        // B, LOCALIDADES, C].
        boolean needsEntidadesHeader = true, needsMunicipiosHeader = true, needsLocalidadesHeader = true, needsColoniasHeader = true;
        // The size is re-read on each pass, so the loop still reaches every original row as
        // headers push them down; after an insert, index i holds the header and the shifted row is
        // checked on the next pass, when its flag is already false.
        for (int i = 0; i < objetos.size(); i++) {
            // ENTIDADES
            if (needsEntidadesHeader && objetos.get(i).getEntidad().equals("0")) {
                // Header rows use clase 100 with zero codes; the else-if chain lets one row open
                // at most one section.
                objetos.add(i, new SearchFilter("100", "0", "0", "0", "Entidades"));
                needsEntidadesHeader = false;
            } // MUNICIPIOS
            else if (needsMunicipiosHeader && !objetos.get(i).getEntidad().equals("0") && objetos.get(i).getMunicipio().equals("0")) {
                objetos.add(i, new SearchFilter("100", "0", "0", "0", "Municipios"));
                needsMunicipiosHeader = false;
            } // LOCALIDADES
            else if (needsLocalidadesHeader && !objetos.get(i).getMunicipio().equals("0") && objetos.get(i).getLocalidad().equals("0")) {
                objetos.add(i, new SearchFilter("100", "0", "0", "0", "Localidades"));
                needsLocalidadesHeader = false;
            } // COLONIAS
            else if (needsColoniasHeader && !objetos.get(i).getLocalidad().equals("0")) {
                objetos.add(i, new SearchFilter("100", "0", "0", "0", "Colonias"));
                needsColoniasHeader = false;
            }
            // Upper-casing also turns the header labels into ENTIDADES, MUNICIPIOS and so on, the
            // exact text that updateStickyHeader and the scroll listener compare against.
            objetos.get(i).setNombre(objetos.get(i).getNombre().toUpperCase());
            query = query.toUpperCase();
        }
        return objetos;
    }

    private void loadRootItems() {
        // Root rows have no sections, so the pinned title is hidden.
        stickyHeader.setVisibility(View.GONE);
        items = new ArrayList<>();
        // Both rows are added at index 0, so near me ends up first and map center second; both
        // carry clase 0, which selectItem treats as a root row.
        items.add(0, new SearchFilter("0", "0", "0", "0",
                getString(R.string.location_map_center)));
        items.add(0, new SearchFilter("0", "0", "0", "0",
                getString(R.string.location_near_me)));

        final ArrayList<SearchFilter> ubicaciones = items;
        listView.setAdapter(new ItemAdapter(activity, R.layout.row_panel, ubicaciones) {

            @Override
            public void bindItem(Object item, View v, int position) {
                ImageView img = v.findViewById(R.id.imagenRowPanel);
                int imgId = 0;
                SearchFilter o = (SearchFilter) item;
                // Icons are chosen by comparing the row text with the same string resources used
                // to build the rows.
                if (o.getNombre().equals(getString(R.string.location_map_center))) {
                    imgId = R.drawable.ic_center;
                    img.setImageResource(imgId);
                } else if (o.getNombre().equals(getString(R.string.location_near_me))) {
                    imgId = R.drawable.ic_location;
                    img.setImageResource(imgId);
                } else {
                    img.setVisibility(View.GONE);
                }

                ((TextView) v.findViewById(R.id.textoPrincipal)).setText(o.getNombre());
                v.findViewById(R.id.textoSecundario).setVisibility(View.GONE);
            }
            
        });
        // Also reached after searchLocations cancels a request, so a spinner it showed is hidden
        // here.
        progressBar.setVisibility(View.GONE);
    }

    private void selectItem(String nombre, String clase, String entidad, String municipio,
                            String localidad) {
        // Result names may hold bold tags for display through Html.fromHtml; they are removed
        // before the name is compared or stored in the filter.
        nombre = nombre.replace("<b>", "").replace("</b>", "");
        String query = ((MapsActivity) activity).getQuery();
        // With no search text yet, the chosen location is only saved as the filter and the search
        // box gets focus; no request runs and the panel-closing steps at the end are skipped.
        if ("".equals(query)) {
            ((MapsActivity) activity).focusSearch();
            ((MapsActivity) activity).setSearchFilter(new SearchFilter(
                    clase, entidad, municipio, localidad, nombre));
            ((MapsActivity) activity).showSearchLayout();
            return;
        } else {
            ((MapsActivity) activity).setSearchFilter(new SearchFilter(
                    clase, entidad, municipio, localidad, nombre));
        }
        // clase 0 marks the two root rows from loadRootItems; any other clase is a place returned
        // by searchLocations.
        if (clase.equals("0")) {
            if (nombre.equals(getString(R.string.location_near_me))) {
                ((MapsActivity) activity).showProgress();
                ((MapsActivity) activity).startRadiusSearchAtUser();
                Location l = ((MapsActivity) activity).getLastLocation();
                // A location with no provider leads only to the permission check and a return,
                // leaving the panel open.
                if (l.getProvider() != null) {
                    // dummyprovider marks a location with no real fix; the GPS dialog is offered
                    // only when checkLocationPermission returns true, otherwise the spinner shown
                    // above is hidden. Either way the method returns before the panel closes.
                    if ("dummyprovider".equals(l.getProvider())) {
                        // Aqui mostrar dialogo para gps
                        boolean hasLocationSettings = ((MapsActivity) activity).checkLocationPermission();
                        if (hasLocationSettings) {
                            showGpsDialog();
                        } else {
                            ((MapsActivity) activity).hideProgress();
                        }
                        return;
                    } else if (!query.equals("")) {
                        // Asks for establishments near the last known device position; the reply
                        // goes to showEstablishments.
                        LatLng ll = new LatLng(l.getLatitude(), l.getLongitude());
                        ApiClient.NearbyTask nt = new ApiClient.NearbyTask(
                                getActivity(),
                                getActivity().getApplication(),
                                query, ll.latitude, ll.longitude) {
                            @Override
                            public void onNearbyLoaded(List<Establishment> result) {
                                ((MapsActivity) activity).showEstablishments(result, true);
                            }
                        };
                        nt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    ((MapsActivity) activity).checkLocationPermission();
                    return;
                }
            } else if (nombre.equals(getString(R.string.location_map_center))) {
                ((MapsActivity) activity).showProgress();
                ((MapsActivity) activity).startRadiusSearch();
                // Same request as near me, but centred on the current map center instead of the
                // device.
                LatLng ll = ((MapsActivity) activity).getMapCenter();
                ApiClient.NearbyTask nt = new ApiClient.NearbyTask(
                        getActivity(),
                        getActivity().getApplication(),
                        query, ll.latitude, ll.longitude) {
                    @Override
                    public void onNearbyLoaded(List<Establishment> result) {
                        ((MapsActivity) activity).showEstablishments(result, true);
                    }
                };
                nt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if ("".equals(query)) {
                ((MapsActivity) activity).focusSearch();
                ((MapsActivity) activity).setSearchFilter(new SearchFilter(
                        clase, entidad, municipio, localidad, nombre));
                return;
            }
            ((MapsActivity) activity).setSearchFilter(new SearchFilter(
                    clase, entidad, municipio, localidad, nombre));
            ((MapsActivity) activity).setProgressVisible(true);
            // Only rows with a non-zero localidad send a name; others send 0. The name is cut at
            // the first comma, e.g. SAN PEDRO, CENTRO gives SAN PEDRO, so such names must contain
            // a comma, since substring throws when indexOf returns -1.
            String nombreEstadistica = "0";
            if (!localidad.equals("0")) {
                nombreEstadistica = nombre.substring(0, nombre.indexOf(","));
            }
            // Percent-encoded as one path segment, so "SAN PEDRO" becomes "SAN%20PEDRO" and a '#'
            // or '/' stays inside the name.
            nombreEstadistica = Uri.encode(nombreEstadistica);
            ApiClient.EstablishmentsTask et = new ApiClient.EstablishmentsTask(
                    getActivity(),
                    getActivity().getApplication(),
                    query, nombre, clase, entidad, municipio, nombreEstadistica) {
                // Unlike the nearby paths, the map is cleared before the new establishments are
                // shown.
                @Override
                public void onEstablishmentsLoaded(List<Establishment> result) {
                    ((MapsActivity) activity).clearMap();
                    ((MapsActivity) activity).showEstablishments(result, true);
                }
            };
            // After this request starts, the panel closes below; this also follows the map center
            // and near-me requests, while the early returns above keep the panel open.
            et.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        ((MapsActivity) activity).hideFrontFragment();
        ((MapsActivity) activity).showSearchLayout();
        ((MapsActivity) activity).hideSearchPanel();
    }

    private void updateStickyHeader() {
        // Sections with no header stay at -1, which the scroll listener reads as absent.
        entidadesIndex = municipiosIndex = localidadesIndex = coloniasIndex = -1;
        if (items.size() > 0) {
            // After insertGroupHeaders the first row is always a header, so this shows the first
            // section's title.
            stickyText.setText(items.get(0).getNombre());
            for (int i = 0; i < items.size(); i++) {
                // Only header rows are matched, and only by their upper-cased labels.
                if (items.get(i).getClase().equals("100")) {
                    switch (items.get(i).getNombre()) {
                        case "ENTIDADES":
                            entidadesIndex = i;
                            break;
                        case "MUNICIPIOS":
                            municipiosIndex = i;
                            break;
                        case "LOCALIDADES":
                            localidadesIndex = i;
                            break;
                        case "COLONIAS":
                            coloniasIndex = i;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Sections before the first one in the list are marked with -1
            if (coloniasIndex == 0) {
                stickyText.setText("COLONIAS");
                localidadesIndex = -1;
                municipiosIndex = -1;
                entidadesIndex = -1;
            } else if (localidadesIndex == 0) {
                stickyText.setText("LOCALIDADES");
                municipiosIndex = -1;
                entidadesIndex = -1;
            } else if (municipiosIndex == 0) {
                stickyText.setText("MUNICIPIOS");
                entidadesIndex = -1;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_panel_ubicacion, container, false);

        activity = getActivity();

        // Fades the panel in over 150 ms.
        rootView.setAlpha(0);
        rootView.animate().alpha(1).setDuration(150);

        progressBar = rootView.findViewById(R.id.pb_ubicaciones);
        stickyHeader = rootView.findViewById(R.id.sticky_header);
        stickyText = rootView.findViewById(R.id.text_sticky_ubicaciones);

        listView = rootView.findViewById(R.id.lv_ubicaciones);
        RelativeLayout emptyView = rootView.findViewById(R.id.empty_view_ubicaciones);
        // The empty view takes the list's place whenever the adapter has no rows, such as a search
        // with no matches.
        listView.setEmptyView(emptyView);

        items = new ArrayList<>();
        loadRootItems();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Header rows with clase 100 are not selectable.
                if (!items.get(position).getClase().equals("100")) {
                    selectItem(items.get(position).getNombre(),
                            items.get(position).getClase(),
                            items.get(position).getEntidad(),
                            items.get(position).getMunicipio(),
                            items.get(position).getLocalidad());
                }
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Later checks override earlier ones, so the last section whose header is at or
                // above the first visible row wins. Example: headers at 0, 5 and 12 for ENTIDADES,
                // MUNICIPIOS and LOCALIDADES with row 7 on top give MUNICIPIOS.
                if (scrollPosition != firstVisibleItem) {
                    scrollPosition = firstVisibleItem;
                    String section = "ENTIDADES";
                    if (municipiosIndex >= 0 && scrollPosition >= municipiosIndex) section = "MUNICIPIOS";
                    if (localidadesIndex >= 0 && scrollPosition >= localidadesIndex) section = "LOCALIDADES";
                    if (coloniasIndex >= 0 && scrollPosition >= coloniasIndex) section = "COLONIAS";
                    stickyText.setText(section);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                // Only a fling, not a touch scroll, calls clearLocationFocus on the host.
                if (scrollState == SCROLL_STATE_FLING) {
                    ((MapsActivity) getActivity()).clearLocationFocus();
                }
            }
        });
        return rootView;
    }

    public void searchLocations(final String radioNombre) {
        final String query = radioNombre.trim();
        // Any earlier request is cancelled first, even when the new text is empty and the root
        // rows are shown instead.
        if (locationsTask != null) locationsTask.cancel(true);
        if (!query.equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            ApiClient.LocationsTask lt = new ApiClient.LocationsTask(
                    getActivity(), getActivity().getApplication(), query) {
                @Override
                public void onLocationsLoaded(ArrayList<SearchFilter> resultados) {
                    // A null result leaves the current list and adapter as they are.
                    if (resultados != null) {
                        // insertGroupHeaders adds to and returns resultados itself, so items,
                        // ubicaciones and resultados are one list.
                        items = insertGroupHeaders(query, resultados);
                        updateStickyHeader();
                        final ArrayList<SearchFilter> ubicaciones = items;
                        // Each row layout holds both a place row and a title row; bindItem shows
                        // one and hides the other for every item.
                        listView.setAdapter(new ItemAdapter(activity, R.layout.row_panel_ubicacion, ubicaciones) {

                            @Override
                            public void bindItem(Object item, View v, int p) {
                                RelativeLayout row = v.findViewById(R.id.row_ubicacion);
                                RelativeLayout rowTitle = v.findViewById(R.id.row_titulo);
                                SearchFilter o = (SearchFilter) item;
                                String texto = o.getNombre();
                                TextView textoRow = v.findViewById(R.id.texto_ubicacion);
                                TextView textoRowTitle = v.findViewById(R.id.texto_ubicacion_titulo);
                                if (!o.getClase().equals("100")) {
                                    // Place names are rendered as HTML so their bold tags show as
                                    // emphasis.
                                    textoRow.setText(Html.fromHtml(texto));
                                    rowTitle.setVisibility(View.GONE);
                                    row.setVisibility(View.VISIBLE);
                                } else {
                                    rowTitle.setVisibility(View.VISIBLE);
                                    row.setVisibility(View.GONE);
                                    textoRowTitle.setText(o.getNombre());
                                }
                            }

                        });
                        stickyHeader.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // The size counts inserted headers too, but it is zero only when the reply
                        // had no rows, since the first row always gets a header.
                        if (resultados.size() < 1) {
                            stickyHeader.setVisibility(View.GONE);
                        }
                    }
                }

            };
            locationsTask = lt;
            lt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // listView is null until onCreateView runs, so an early call with empty text changes
            // nothing.
            if (listView != null) {
                loadRootItems();
            }
        }
    }

    /**
     * Offers the system location settings when near me has no real fix.
     */
    private void showGpsDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.gps_title)
                .setMessage(R.string.gps_message)
                .setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location-source settings screen; the dialog's positive
                        // button starts no search itself.
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog also cancels the radius search
                        ((MapsActivity) activity).cancelRadiusSearch();
                        ((MapsActivity) activity).clearLocationSearch();
                    }
                })
                .show();
        ((MapsActivity) activity).progressBar.setVisibility(View.GONE);
    }
}
