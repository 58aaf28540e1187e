/*
 * Builds the settings screen: a seek bar for the search radius, entries to clear history, open an
 * information page and send feedback by email, plus the app version. The radius is stored in
 * meters as a string under "km" in a private preferences file, and the bar shows whole kilometers
 * as progress plus one. While the user drags, the fragment asks the hosting MapsActivity to draw
 * the radius and hides the rest of the screen so that the drawing shows through. Analytics hits
 * are sent when the information entry is opened and each time the fragment starts.
 */
package mx.org.solbevik.denuemv.settings;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.analytics.google.ToolTracker;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.util.DeviceUtils;

public class SettingsFragment extends Fragment {

    /**
     * Set on every onCreateView from the tablet-landscape check; the back button gets a listener
     * only when it is true.
     */
    boolean hasBackButton;

    /**
     * 1. Hacemos la asignación de recursos.
     * 2. Asignamos listeners a los botones
     * 3. Agregamos la información de la versión.
     * @param savedInstanceState
     * @return fragment_configuracion
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_configuracion, container, false);
        hasBackButton = DeviceUtils.isTabletLandscape(getActivity());
        SharedPreferences preferencesConfigurations;
        // The same file and "km" key are written back in
        // onStopTrackingTouch.
        preferencesConfigurations = getActivity().getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
        // Defaults to "3000" meters when nothing is saved. The value must parse as an integer,
        // which holds for what onStopTrackingTouch writes.
        final String radioSaved = preferencesConfigurations.getString("km", "3000");
        final RelativeLayout headerLayout = view.findViewById(R.id.header_configuracion);
        final ScrollView scrollView = view.findViewById(R.id.scrollConfiguracion);
        final LinearLayout hideableLayout = view.findViewById(R.id.conf_hideable);
        // The hosting activity must be a MapsActivity, because this listener and the seek bar
        // listeners all cast to it.
        if (hasBackButton) {
            ImageView backButton = view.findViewById(R.id.back_configuracion);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MapsActivity) getActivity()).hideFrontFragment();
                }
            });
        }

        if (!DeviceUtils.isKitKatOrLater()) {
            headerLayout.setVisibility(View.GONE);
        }

        final SeekBar seekBar = view.findViewById(R.id.seekBar);
        final TextView radioText = view.findViewById(R.id.radio_text);
        final RelativeLayout fondoTextoSeek = view.findViewById(R.id.fondo_texto_seek);

        // The stored meters are shown in km, e.g. "3000" becomes "3 km".
        radioText.setText(Integer.parseInt(radioSaved) / 1000 + " km");
        // Progress is kilometers minus one, so progress 0 means 1 km and "3000" gives progress 2.
        // Integer division drops partial kilometers, so "3500" would show 3 km.
        seekBar.setProgress(Integer.parseInt(radioSaved) / 1000 - 1);

        /*Verificamos los cambios de la barra*/
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every change while dragging, so the readout and the drawn radius follow
                // the thumb live; progress 4 shows "5 km" and redraws with "5000" meters.
                radioText.setText(""+(progress+1) + " km");
                ((MapsActivity) getActivity()).drawRadius(1, String.valueOf((progress + 1) * 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Enlarges the readout, scrolls to the top, and makes the backgrounds transparent
                // and the lower section invisible while dragging. This lets what the activity
                // draws with mode 0 behind the fragment show through.
                radioText.setTextSize(22);
                fondoTextoSeek.animate().alpha(1).setDuration(100).scaleY(2).scaleX(2);
                scrollView.scrollTo(0,0);
                ((MapsActivity) getActivity()).drawRadius(0, String.valueOf((seekBar.getProgress() + 1) * 1000));
                scrollView.setBackgroundColor(Color.parseColor("#00000000"));
                headerLayout.setBackgroundColor(Color.parseColor("#00000000"));
                hideableLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Undoes each visual change made in onStartTrackingTouch, calls drawRadius with
                // mode 2 and "0", and only then saves the chosen radius.
                radioText.setTextSize(14);
                fondoTextoSeek.animate().alpha(0).setDuration(100).scaleY(4).scaleX(4);
                ((MapsActivity) getActivity()).drawRadius(2, "0");
                scrollView.setBackgroundColor(Color.parseColor("#212121"));
                headerLayout.setBackgroundColor(Color.parseColor("#000000"));
                hideableLayout.setVisibility(View.VISIBLE);
                SharedPreferences preferencesConfigurations = getActivity().getSharedPreferences("PreferencesConfigurations", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencesConfigurations.edit();
                // Stored in meters as a string, the same format read back at the top of
                // onCreateView; commit writes synchronously before it returns.
                editor.putString("km", String.valueOf((seekBar.getProgress() + 1) * 1000));
                editor.commit();
            }
        });

        RelativeLayout limpiarHistorial = view.findViewById(R.id.limpiar_historial);
        limpiarHistorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // History is cleared through the database helper's singleton, using the activity
                // as context.
                DatabaseHelper.getInstance(getActivity()).clearHistory(getActivity());
            }
        });

        RelativeLayout queEsDenue = view.findViewById(R.id.que_es_denue);
        queEsDenue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.statistics.example/temas/directorio/"));
                startActivity(i);
                // The tool hit is sent after startActivity returns, so it is recorded only if
                // launching the viewer did not throw.
                new ToolTracker(getActivity().getApplication()).sendTool("Qué es DENUE?");
            }
        });

        RelativeLayout comentariosYSugerencias = view.findViewById(R.id.comentarios);
        comentariosYSugerencias.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"atencion.usuarios@statistics.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
                i.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    // A chooser lets the user pick an email app. If none can handle the intent, a
                    // short toast reports the error instead of the click failing.
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.send_email)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView textoVersion = view.findViewById(R.id.txt_versionApp);
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            textoVersion.setText(getActivity().getString(R.string.conf_version) + " v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            textoVersion.setText(getActivity().getString(R.string.conf_version));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so coming back to this fragment logs a new screen view.
        new ScreenTracker(getActivity().getApplication()).sendScreen("Ajustes");
    }
}
