/*
 * Builds the search panel that sits over the map: four category shortcuts, a link to more
 * categories, and short lists of saved favorites and recent searches. Every action goes back to
 * the host through casts to MapsActivity, which supplies the map center, the current filter and
 * the query box, and which shows results and hides the panel. Favorites and history come from the
 * DatabaseHelper singleton. Each list is cut to three rows plus a "vermas" marker row that opens
 * the full screen. Searches run as ApiClient AsyncTasks on the thread pool executor, and their
 * callbacks pass the results to MapsActivity.showEstablishments.
 */
package mx.org.solbevik.denuemv.category;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.api.ApiClient.CategoryTask;
import mx.org.solbevik.denuemv.api.ApiClient.EstablishmentsTask;
import mx.org.solbevik.denuemv.api.ApiClient.NearbyTask;
import mx.org.solbevik.denuemv.api.ApiClient.PlaceTask;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.favorito.Favorite;
import mx.org.solbevik.denuemv.historial.HistoryEntry;
import mx.org.solbevik.denuemv.util.ItemAdapter;

/**
 * Every cast to MapsActivity assumes the fragment is only attached to that activity; any other
 * host throws ClassCastException on the first callback.
 */
public class PanelFragment extends Fragment
{
    /**
     * Cached from getActivity() in onCreateView, so it stays null until the view is created;
     * searchNearby and the list callbacks read it.
     */
    Activity activity;
    /**
     * Both are read once per view creation; together they decide whether the "more" button first
     * hides the bottom sheet.
     */
    boolean tablet, landscape;
    ScrollView scrollView;
    
    /**
     * Runs a category search around the current map center: query is the label shown in the search
     * box and category is the code string sent to CategoryTask. The panel is hidden whether or not
     * the search starts.
     */
    private void searchNearby(String query, String category)
    {
        ((MapsActivity) activity).setProgressVisible(true);
        ((MapsActivity) activity).setQuery(query);
        LatLng center = ((MapsActivity) activity).getMapCenter();
        // A null center shows a toast and starts no task, so no results arrive for this tap.
        if(center == null)
            Toast.makeText(activity, R.string.error_with_center_location, Toast.LENGTH_LONG).show();
        else
        {
            ((MapsActivity) activity).startRadiusSearch();
            // The anonymous subclass overrides onCategoryLoaded, which sends the results to the
            // map and asks showEstablishments to also act on its true flag.
            CategoryTask task = new CategoryTask(getActivity(), getActivity().getApplication(), category, center.latitude, center.longitude)
            {
                public void onCategoryLoaded(List<Establishment> result)
                {
                    ((MapsActivity) activity).showEstablishments(result, true);
                }
            };
            // Running on THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
            // instead of waiting behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        ((MapsActivity) activity).hideSearchPanel();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        android.view.View layout = inflater.inflate(R.layout.fragment_panel, container, false);
        // The fields are filled here instead of in onCreate so they match the activity and
        // configuration the view is being built for.
        activity = getActivity();
        tablet = getResources().getBoolean(R.bool.isTablet);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        scrollView = layout.findViewById(R.id.scrollView);
        // The panel starts transparent and fades in over 150 ms.
        layout.setAlpha(0);
        layout.animate().alpha(1).setDuration(150);
        // Any touch on the scroll area takes focus away from the search box. Returning false
        // leaves the event unconsumed, so scrolling still works.
        scrollView.setOnTouchListener(new android.view.View.OnTouchListener()
        {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event)
            {
                ((MapsActivity) getActivity()).clearSearchFocus();
                return false;
            }
        });
        ConstraintLayout hint = layout.findViewById(R.id.radious_hint_view);
        SearchFilter filter = ((MapsActivity) getActivity()).getFilter();
        // The radius hint appears only when no filter is set or the filter's clase is "0"; tapping
        // it opens settings.
        if (filter == null || "0".equals(filter.getClase()))
        {
            hint.setVisibility(android.view.View.VISIBLE);
            hint.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(android.view.View v)
                {
                    ((MapsActivity) getActivity()).openSettings();
                }
            });
            TextView hintTxt = layout.findViewById(R.id.radius_hint_txt);
            String msg = getString(R.string.radious_hint);
            // Reads the same "PreferencesConfigurations" file and "km" key that settings writes.
            // If no value has been saved, the default is "3000".
            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
            String km = preferences.getString("km", "3000");
            // The stored meters go into the hint in km. The default "3000" yields "3".
            msg = String.format(msg, String.valueOf(Integer.parseInt(km) / 1000));
            hintTxt.setText(msg);
        }
        else hint.setVisibility(android.view.View.GONE);
        // The four category buttons share searchNearby. Each passes its Categories title,
        // localized through the activity, as the query and its codes as the category.
        layout.findViewById(R.id.cat_bancos).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                searchNearby(Categories.BANK.getTitle(getActivity()), Categories.BANK.codes);
            }
        });
        layout.findViewById(R.id.cat_hospitales).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                searchNearby(Categories.HOSPITAL.getTitle(getActivity()), Categories.HOSPITAL.codes);
            }
        });
        layout.findViewById(R.id.cat_hoteles).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                searchNearby(Categories.HOTEL.getTitle(getActivity()), Categories.HOTEL.codes);
            }
        });
        layout.findViewById(R.id.cat_restaurantes).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                searchNearby(Categories.RESTAURANT.getTitle(getActivity()), Categories.RESTAURANT.codes);
            }
        });
        layout.findViewById(R.id.cat_more).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View v)
            {
                // On a landscape tablet the bottom sheet is hidden before the next fragment is
                // shown.
                if (tablet && landscape) ((MapsActivity) getActivity()).hideBottomSheet();
                ((MapsActivity) getActivity()).showCovidFragment();
            }
        });
        // The same helper instance serves both the favorites and the history sections below.
        final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        // Show at most three entries; a "vermas" entry links to the full list
        final ArrayList<Favorite> favorites = db.getFavorites();
        // The flag is taken before trimming, because once the list is cut its size can no longer
        // show that there were more entries.
        boolean moreFavorites = false;
        if (favorites.size() > 3) moreFavorites = true;
        // The loop removes from the end until three entries remain. Because i falls as the size
        // does, it always removes the current last element. For example, with 5 entries it removes
        // index 4, then index 3, and stops at size 3.
        for (int i = favorites.size() - 1; 3 < favorites.size(); i--)
            favorites.remove(i);
        // The marker row is added after trimming, so the adapter can end up with four rows: three
        // favorites and a "vermas" entry with empty fields.
        if(moreFavorites) favorites.add(new Favorite("vermas", "", ""));
        ListView favList = layout.findViewById(R.id.favListView);
        favList.setVerticalScrollBarEnabled(false);
        // With no favorites the list is hidden and has no adapter or listeners attached.
        if (favorites.size() > 0)
        {
            ItemAdapter favAdapter = new ItemAdapter(activity, R.layout.row_panel, favorites)
            {
                @Override
                public void bindItem(Object item, android.view.View row, int position)
                {
                    Favorite favorite = (Favorite) item;
                    // The marker row is recognised by the key "vermas". Any other key is shown as
                    // an ordinary favorite with its description and location.
                    if(!favorite.getKey().equals("vermas"))
                    {
                        ImageView imagen = row.findViewById(R.id.imagenRowPanel);
                        imagen.setImageResource(R.drawable.favorito_icon);
                        TextView titulo = row.findViewById(R.id.textoPrincipal);
                        titulo.setText(favorite.getDescription());
                        TextView descripcion = row.findViewById(R.id.textoSecundario);
                        descripcion.setText(favorite.getLocation());
                        ViewGroup.LayoutParams params = favList.getLayoutParams();
                        // The list height is set to 60 dp times the row count, so the list sizes
                        // itself to fit inside the outer ScrollView. For example, three favorites
                        // plus the marker gives 240 dp. This is only done when an ordinary
                        // favorite row is bound.
                        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60 * favorites.size(), getResources().getDisplayMetrics());
                        favList.setLayoutParams(params);
                        favList.requestLayout();
                    }
                    else
                    {
                        // The marker row hides the normal row content and shows a single button
                        // that opens the full favorites screen.
                        row.findViewById(R.id.panel_row).setVisibility(View.GONE);
                        row.findViewById(R.id.panel_row_more).setVisibility(View.VISIBLE);
                        Button more = row.findViewById(R.id.panel_btn_more);
                        more.setText("VER LUGARES FAVORITOS");
                        more.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                ((MapsActivity) activity).openFavorites();
                            }
                        });
                    }
                }
            };
            favList.setAdapter(favAdapter);
            favList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    ((MapsActivity) activity).setProgressVisible(true);
                    // The favorite's key is used to load that one place. The position indexes the
                    // trimmed list that the adapter shows.
                    PlaceTask task = new PlaceTask(getActivity(), getActivity().getApplication(), favorites.get(position).getKey())
                    {
                        @Override
                        public void onPlaceLoaded(Establishment establishment)
                        {
                            // The single result is wrapped in a list because showEstablishments
                            // takes a list.
                            List<Establishment> list = new ArrayList<>();
                            list.add(establishment);
                            ((MapsActivity) activity).showEstablishments(list, true);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    ((MapsActivity) activity).hideSearchPanel();
                }
            });
            // Scrolling the favorites list clears search focus in the same way as touching the
            // outer ScrollView.
            favList.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
        
                }
    
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    switch (scrollState)
                    {
                        // Focus is cleared only when the user drags or flings the list; the idle
                        // state does nothing.
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            ((MapsActivity) getActivity()).clearSearchFocus();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        else favList.setVisibility(android.view.View.GONE);
        // History gets the same treatment as favorites: it is cut to the first three entries, and
        // a "vermas" marker is added when there were more.
        final ArrayList<HistoryEntry> history = db.getHistory();
        boolean moreHistory = false;
        if (history.size() > 3) moreHistory = true;
        for (int i = history.size() - 1; 3 < history.size(); i--)
            history.remove(i);
        if (moreHistory)
            history.add(new HistoryEntry("vermas", "", "", "", "", ""));
        final ListView histList = layout.findViewById(R.id.histListView);
        histList.setVerticalScrollBarEnabled(false);
        if (history.size() > 0)
        {
            ItemAdapter histAdapter = new ItemAdapter(activity, R.layout.row_panel, history)
            {
                @Override
                public void bindItem(Object item, android.view.View row, int position)
                {
                    HistoryEntry entry = (HistoryEntry) item;
                    // Here the marker is recognised by the search text instead of a key.
                    if (!entry.getSearchText().equals("vermas"))
                    {
                        ImageView imagen = row.findViewById(R.id.imagenRowPanel);
                        imagen.setImageResource(R.drawable.historial_icon);

                        TextView titulo = row.findViewById(R.id.textoPrincipal);
                        titulo.setText(entry.getSearchText());

                        TextView descripcion = row.findViewById(R.id.textoSecundario);
                        // An entry with no location text hides the second line instead of showing
                        // it blank.
                        if (entry.getLocationText().equals("")) descripcion.setVisibility(android.view.View.GONE);
                        else descripcion.setText(entry.getLocationText());

                        ImageView commit = row.findViewById(R.id.panel_commit);
                        commit.setVisibility(android.view.View.VISIBLE);
                        // The arrow icon copies the entry back into the search box, and restores
                        // its location filter when it has one, without starting a search.
                        commit.setOnClickListener(new android.view.View.OnClickListener()
                        {
                            @Override
                            public void onClick(android.view.View v)
                            {
                                ((MapsActivity) activity).setQuery(((HistoryEntry) item).getSearchText());
                                if(!((HistoryEntry) item).getLocationText().equals(""))
                                {
                                    // The filter is rebuilt from the entry's state, municipality,
                                    // locality and neighborhood keys plus its location text, the
                                    // same way the item-click path does.
                                    HistoryEntry entry = history.get(position);
                                    String stateKey = entry.getStateKey();
                                    String municipalityKey = entry.getMunicipalityKey();
                                    String localityKey = entry.getLocalityKey();
                                    String neighborhood = entry.getNeighborhood();
                                    String locationText = entry.getLocationText();
                                    SearchFilter filter = new SearchFilter(stateKey, municipalityKey, localityKey, neighborhood, locationText);
                                    ((MapsActivity) activity).applyFilter(filter);

                                }
                            }
                        });
                    }
                    else
                    {
                        row.findViewById(R.id.panel_row).setVisibility(View.GONE);
                        row.findViewById(R.id.panel_row_more).setVisibility(View.VISIBLE);
                        Button more = row.findViewById(R.id.panel_btn_more);
                        more.setText("MÁS REGISTROS RECIENTES");
                        more.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                ((MapsActivity) activity).openHistory();
                            }
                        });
                    }
                    ViewGroup.LayoutParams params = histList.getLayoutParams();
                    // Unlike the favorites list, the height is reset for every bound row,
                    // including the marker. For example, three entries plus the marker gives 240
                    // dp.
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60 * history.size(), getResources().getDisplayMetrics());
                    histList.setLayoutParams(params);
                    histList.requestLayout();
                }
            };
            histList.setAdapter(histAdapter);
            histList.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
        
                }
    
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    switch (scrollState)
                    {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            ((MapsActivity) getActivity()).clearSearchFocus();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        else histList.setVisibility(android.view.View.GONE);
        // This listener is attached even when the list is hidden.
        histList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                ((MapsActivity) activity).setProgressVisible(true);
                ((MapsActivity) activity).setQuery(history.get(position).getSearchText());
                // An entry with empty location text is replayed as a radius search around the map
                // center. Any other entry is replayed as a search scoped to its saved place.
                if(history.get(position).getLocationText().equals(""))
                {
                    ((MapsActivity) activity).startRadiusSearch();
                    ((MapsActivity) activity).setLocationQuery("");
                    // As in searchNearby, a missing map center ends with a toast and no task.
                    LatLng center = ((MapsActivity) activity).getMapCenter();
                    if (center == null)
                        Toast.makeText(activity, R.string.error_with_center_location, Toast.LENGTH_LONG).show();
                    else
                    {
                        // NearbyTask searches the entry's free text around the center coordinates,
                        // where searchNearby sends category codes.
                        NearbyTask task = new NearbyTask(getActivity(), getActivity().getApplication(), history.get(position).getSearchText(), center.latitude, center.longitude)
                        {
                            public void onNearbyLoaded(List<Establishment> result)
                            {
                                ((MapsActivity) activity).showEstablishments(result, true);
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                else
                {
                    // The saved keys are turned back into a SearchFilter and applied before the
                    // query runs, so the filter shown in the UI matches the search.
                    HistoryEntry entry = history.get(position);
                    String stateKey = entry.getStateKey();
                    String municipalityKey = entry.getMunicipalityKey();
                    String localityKey = entry.getLocalityKey();
                    String neighborhood = entry.getNeighborhood();
                    String locationText = entry.getLocationText();
                    SearchFilter filter = new SearchFilter(stateKey, municipalityKey, localityKey, neighborhood, locationText);
                    ((MapsActivity) activity).applyFilter(filter);
                    ((MapsActivity) activity).setLocationQuery(history.get(position).getLocationText());
                    // EstablishmentsTask gets the search text, the location text and each location
                    // key taken directly from the entry.
                    EstablishmentsTask task = new EstablishmentsTask(
                            getActivity(), getActivity().getApplication(),
                            history.get(position).getSearchText(), history.get(position).getLocationText(),
                            history.get(position).getStateKey(), history.get(position).getMunicipalityKey(), history.get(position).getLocalityKey(), history.get(position).getNeighborhood()
                    )
                    {
                        // The map is cleared before results are shown only on this location-scoped
                        // path; the other callbacks call showEstablishments directly.
                        public void onEstablishmentsLoaded(List<Establishment> result)
                        {
                            ((MapsActivity) activity).clearMap();
                            ((MapsActivity) activity).showEstablishments(result, true);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                ((MapsActivity) activity).hideSearchPanel();
            }
        });
        // Nothing is stored on the fragment from the view except scrollView, so each recreation
        // builds the lists again from the database.
        return layout;
    }
}
