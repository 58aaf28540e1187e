/*
 * Builds the search panel shown on the AR screen: a short history list and a category grid, and
 * clicks on either start a nearby search through ApiClient. onCreateView loads history from
 * DatabaseHelper, keeps only entries with empty location text and at most three of them, then
 * wires the list; populateCategories wires the grid. Each click reads the current location from
 * the host ArActivity. With a location it sets the query, shows progress, runs the task on the
 * thread pool and hands the establishments to showResults; without one it shows a toast. The host
 * must be an ArActivity, because every callback casts to it.
 */
package mx.org.solbevik.denuemv.ar;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.api.ApiClient;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.category.Categories;
import mx.org.solbevik.denuemv.category.Category;
import mx.org.solbevik.denuemv.category.CategoryFragment;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.historial.HistoryEntry;
import mx.org.solbevik.denuemv.util.ItemAdapter;

public class ArPanelFragment extends Fragment {

    Activity activity;

    boolean tablet;
    boolean landscape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ar_panel, container, false);

        activity = getActivity();
        tablet = getResources().getBoolean(R.bool.isTablet);
        landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Starts fully transparent and fades in over 150 ms.
        view.setAlpha(0);
        view.animate().alpha(1).setDuration(150);

        final ArrayList<HistoryEntry> history = DatabaseHelper.getInstance(getActivity()).getHistory();
        //Se eliminan las entradas con texto secundario
        for (int i = 0 ; i < history.size(); i++){
            // Stepping i back after a removal re-checks the element that shifted into slot i. With
            // [A, B, C] where A and B carry location text, A and B are removed and C is kept.
            if (!history.get(i).getLocationText().equals("")){
                history.remove(i);
                i--;
            }
        }

        //Se limita el historial a 3 elementos
        for (int i = history.size() - 1; 3 < history.size(); i--){
            // Removes from the end, so the first three entries in database order remain. Five
            // entries lose indexes 4 and 3; with three or fewer the loop never runs.
            history.remove(i);
        }

        final TextView historyLabel = view.findViewById(R.id.ar_history_label);
        final ListView histListView = view.findViewById(R.id.histListView);
        histListView.setVerticalScrollBarEnabled(false);

        if(history.size() > 0) {
            ItemAdapter ad = new ItemAdapter(activity, R.layout.row_panel, history) {
                @Override
                public void bindItem(Object item, View v, int position) {
                    final HistoryEntry he = (HistoryEntry) item;
                    // Rows whose search text is "vermas" get no icon, text or commit button here.
                    if (!he.getSearchText().equals("vermas")) {
                        ((ImageView) v.findViewById(R.id.imagenRowPanel)).setImageResource(R.drawable.historial_icon);
                        ((TextView) v.findViewById(R.id.textoPrincipal)).setText(he.getSearchText());

                        final TextView textoSecundario = v.findViewById(R.id.textoSecundario);

                        // After the filter in onCreateView every entry has empty location text, so
                        // this branch hides the secondary line.
                        if (he.getLocationText().equals("")) {
                            textoSecundario.setVisibility(View.GONE);
                        } else {
                            textoSecundario.setText(he.getLocationText());
                        }
                        ImageView commit = v.findViewById(R.id.panel_commit);
                        commit.setVisibility(View.VISIBLE);
                        // The commit icon only fills in the query text; unlike a row click, it
                        // starts no search.
                        commit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ArActivity) ArPanelFragment.this.activity).setSearchQuery(((HistoryEntry) item).getSearchText());
                            }
                        });
                    }
                    ViewGroup.LayoutParams params = histListView.getLayoutParams();
                    // Sizes the list at 60 dp per entry so every row shows without scrolling.
                    // Three entries give 180 dp, which is 360 px at density 2. This runs again on
                    // every bind.
                    params.height = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            history.size() * 60,
                            ArPanelFragment.this.getResources().getDisplayMetrics()
                    );
                    histListView.setLayoutParams(params);
                    histListView.requestLayout();
                }
            };
            histListView.setAdapter(ad);

        }else{
            historyLabel.setVisibility(View.GONE);
            histListView.setVisibility(View.GONE);
        }

        histListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes the same filtered history list the adapter was built on.
                Location loc = ((ArActivity) activity).getLocation();

                if (loc == null) {
                    Toast.makeText(activity, R.string.error_with_user_location, Toast.LENGTH_LONG).show();
                } else {
                    ((ArActivity) activity).showProgress();
                    ((ArActivity) activity).setSearchQuery(history.get(position).getSearchText());

                    // Fires asynchronously, and hidePanel runs right after without waiting.
                    // showResults is reached only through the task's onNearbyLoaded callback.
                    new ApiClient.NearbyTask(getActivity(), getActivity().getApplication(), history.get(position).getSearchText(), loc.getLatitude(), loc.getLongitude()) {
                        @Override
                        public void onNearbyLoaded(List<Establishment> establishments) {
                            ((ArActivity) ArPanelFragment.this.activity).showResults( establishments);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ((ArActivity) activity).hidePanel();
                }
            }
        });

        populateCategories(view);

        return view;
    }

    private void populateCategories(View root){
        final List<Category> categories = Categories.standardCategories(getActivity());

        GridView gridView = root.findViewById(R.id.gridViewCategorias);
        gridView.setAdapter(new CategoryFragment.CategoryAdapter(getActivity(), categories, false));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                Location loc = ((ArActivity) activity).getLocation();

                // Without a location no task starts, and hideProgress clears any indicator still
                // showing.
                if (loc == null) {
                    Toast.makeText(getActivity(), R.string.error_with_center_location, Toast.LENGTH_LONG).show();
                    ((ArActivity) activity).hideProgress();
                } else {
                    ((ArActivity) activity).hidePanel();
                    ((ArActivity) activity).showProgress();
                    ((ArActivity) activity).setSearchQuery(categories.get(position).getTitle());
                    // Searches by the category's codes, while the query shown to the user is the
                    // category title.
                    new ApiClient.CategoryTask(getActivity(), getActivity().getApplication(), categories.get(position).getCodes(), loc.getLatitude(), loc.getLongitude()) {
                        @Override
                        public void onCategoryLoaded(List<Establishment> establishments) {
                            ((ArActivity) ArPanelFragment.this.activity).showResults(establishments);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ((ArActivity) activity).hidePanel();
                }
            }

        });
    }
}
