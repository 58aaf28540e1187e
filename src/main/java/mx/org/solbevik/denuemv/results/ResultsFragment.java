/*
 * Lists the establishments currently marked on the map and lets a tap jump to each one's marker.
 * When the view is created it fades in, copies the values of the activity's
 * marker-to-establishment map into results, shows their count in a top hint and again in a list
 * footer, and binds name and address rows. A tap looks up the marker whose establishment equals
 * the tapped row, adds a new marker if none matches, and asks the activity to show it. Scrolling
 * fades the top hint out while the footer is on screen, and each start of the fragment reports the
 * screen to analytics.
 */
package mx.org.solbevik.denuemv.results;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.util.ItemAdapter;

public class ResultsFragment extends Fragment {
    ListView listView;
    Activity activity;
    /**
     * Filled in onCreateView; its order is the row order, and list positions index straight into
     * it.
     */
    public ArrayList<Establishment> results;
    TextView totalHint;
    TextView footerHint;
    ItemAdapter adapter;
    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resultados, container, false);
        // Kept so the listeners below can cast it to MapsActivity; the host must be a
        // MapsActivity.
        activity = getActivity();

        // Starts fully transparent and fades to opaque over 150 ms.
        view.setAlpha(0);
        view.animate().alpha(1).setDuration(150);

        ImageView atras = view.findViewById(R.id.back);

        atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MapsActivity) activity).handleBack();
            }
        });

        // Held as final so the click listener can later search it for the marker of a tapped
        // establishment.
        final HashMap<Marker, Establishment> markers = ((MapsActivity) activity).getEstablishmentMarkers();

        listView = view.findViewById(R.id.resultsListView);
        results = new ArrayList<>();

        View empty = view.findViewById(R.id.res_empty_view);
        listView.setEmptyView(empty);

        // Rows follow the map's iteration order, which is the order the API answered in.
        for (Establishment establishment : markers.values()) {
            results.add(establishment);
        }

        totalHint = view.findViewById(R.id.hint_total_resultados);

        // The same formatted text, with results.size() as the argument, goes to both the top hint
        // and the footer. For example, with 12 markers both show the format filled with 12.
        String resultsHint = String.format(activity.getString(R.string.hint_total_resultados), results.size());

        totalHint.setText(resultsHint);

        adapter = new ItemAdapter(activity, R.layout.row_resultados, results) {
                    @Override
                    public void bindItem(Object item, View convertView, int position) {
                        TextView tv_name = convertView.findViewById(R.id.tv_res_nombre);
                        tv_name.setText(((Establishment)item).getName());

                        TextView tv_ubicacion = convertView.findViewById(R.id.tv_res_ubicacion);
                        String ubic = ((Establishment)item).getAddress() + " " + ((Establishment)item).getLocality();
                        tv_ubicacion.setText(ubic);

                        TextView tv_distance =  convertView.findViewById(R.id.tv_res_distancia);
                        // The distance view is hidden on every row.
                        tv_distance.setVisibility(View.GONE);
                    }
        };
        // Inflated with no parent, because the list itself takes the footer through addFooterView.
        footerView = inflater.inflate(R.layout.list_footer,null,false);
        // Added before setAdapter, which ListView required for footer views on older Android
        // versions.
        listView.addFooterView(footerView);

        footerHint = footerView.findViewById(R.id.hint_total_resultados_footer);
        footerHint.setText(resultsHint);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The footer row has no establishment behind it
                if (position >= results.size()) {
                    // With 5 results the footer sits at position 5, so any position of 5 or more
                    // returns here before results.get could throw.
                    return;
                }

                Marker clickedMarker = null;

                // Linear search that compares establishments with equals; the first matching entry
                // wins.
                for (Map.Entry<Marker, Establishment> entry : markers.entrySet()) {
                    if(results.get(position).equals(entry.getValue())){
                        clickedMarker = entry.getKey();
                        break;
                    }
                }

                if(clickedMarker == null){
                    // If no marker matched, a new one is created from the establishment and shown
                    // instead.
                    clickedMarker = ((MapsActivity) activity).addMarker(results.get(position));
                }

                ((MapsActivity) activity).showMarker(clickedMarker);
            }
        });

        // Hide the top total hint once the footer, which repeats it, is visible
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // With 20 results plus the footer, totalItemCount is 21. When the last visible
            // position is 20, the hint's parent fades to alpha 0 over 300 ms; otherwise it fades
            // back to 1. Every scroll callback starts a new animation.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount is the adapter's total item count including the footer row. The last visible
                // position equals totalItemCount - 1 only when the footer is on screen.
                if(listView.getLastVisiblePosition() == totalItemCount - 1){
                    ((RelativeLayout)totalHint.getParent()).animate().alpha(0).setDuration(300).start();
                }else{
                    ((RelativeLayout)totalHint.getParent()).animate().alpha(1).setDuration(300).start();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the screen name on every start, so returning to this list counts again.
        new ScreenTracker(getActivity().getApplication()).sendScreen("Lista de resultados");
    }


}
