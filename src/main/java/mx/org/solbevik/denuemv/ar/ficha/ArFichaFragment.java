/*
 * Shows one point's establishment details in a hideable bottom sheet and keeps the host's header
 * in step with it: the header is hidden while a point is on screen and shown again when the sheet
 * is hidden, whether by a swipe or by hideSheet. onCreateView must run before hideSheet or
 * showPoint, since it creates sheetBehavior and binds the views those methods use.
 */
package mx.org.solbevik.denuemv.ar.ficha;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.ar.ArActivity;
import mx.org.solbevik.denuemv.ar.model.ArPoint;

/**
 * Bottom sheet with the details of one ArPoint. The result of getContext() is cast to ArActivity
 * throughout, so this fragment works only where that cast holds.
 */
public class ArFichaFragment extends Fragment {
    View sheetView;
    TextView titleView, distanceView, streetView, neighborhoodView;
    Button sendToMapButton;
    private BottomSheetBehavior sheetBehavior;
    /**
     * Starts false and is changed only by the state callback: true on the expanded and collapsed
     * states, false on the hidden state, with other states such as dragging leaving it as it was.
     */
    public boolean expanded = false;


    private void bindViews(View view){
        titleView = view.findViewById(R.id.ar_ficha_title);
        distanceView = view.findViewById(R.id.ar_ficha_distancia);
        streetView = view.findViewById(R.id.ar_ficha_calle);
        neighborhoodView = view.findViewById(R.id.ar_ficha_colonia);
        sendToMapButton = view.findViewById(R.id.send_to_map);


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_ar_ficha, container, false);
        sheetView = view.findViewById(R.id.bottom_sheet);

        // The behavior is taken from the inner bottom_sheet view, not the inflated root, so that
        // view's layout parameters must carry a bottom sheet behavior for from() to succeed.
        sheetBehavior = BottomSheetBehavior.from(sheetView);
        sheetBehavior.setHideable(true);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        expanded = true;
                        break;
                    // A swipe that hides the sheet also brings the header back, the same effect
                    // hideSheet has.
                    case BottomSheetBehavior.STATE_HIDDEN:
                        expanded = false;
                        ((ArActivity) getContext()).showHeader();
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet,float slideOffset) {

            }
        });
        // The sheet starts hidden, so nothing shows until showPoint is called; this can run before
        // bindViews because it needs only sheetBehavior.
        hideSheet();
        bindViews(view);
        return view;
    }
    public void hideSheet(){
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        ((ArActivity) getContext()).showHeader();
    }
    public void showPoint(final ArPoint point) {
        Establishment place = point.getPlace();
        titleView.setText(place.getName());
        // The distance is truncated to whole metres by the int cast, e.g. 152.8 becomes "A 152 m".
        distanceView.setText("A "+(int)point.getDistance() + " m");
        streetView.setText(place.getStreetType() + " " + place.getStreetName().toUpperCase());
        neighborhoodView.setText(place.getSettlementType() + " " + place.getSettlementName());
        // Collapsed is the visible state used here. A new click listener replaces the previous one
        // on each call, so the button always sends the point shown last.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sendToMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ArActivity) getContext()).finishWithPoint(point);
            }
        });
        ((ArActivity) getContext()).hideHeader();
    }
}
