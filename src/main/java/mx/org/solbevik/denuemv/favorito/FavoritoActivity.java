/*
 * Lists the stored favorites and lets the user pick one or delete one. onCreate loads the
 * favorites from the DatabaseHelper singleton, copies them into favoriteList and binds that list
 * to the ListView, which shows empty_view_favoritos when the list is empty. Each row's more button
 * opens a popup whose item deletes that favorite and recreates the activity, so the list is loaded
 * again. Tapping a row returns RESULT_OK to the caller with TIPO set to ID and FAV_ID set to the
 * favorite's key, then finishes.
 */
package mx.org.solbevik.denuemv.favorito;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.util.ItemAdapter;

public class FavoritoActivity extends AppCompatActivity {

    /**
     * Holds the favorites as read from the database; the adapter and the click handler work on the
     * favoriteList copy instead.
     */
    public List<Favorite> favoritos;

    boolean tablet;
    ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppThemeConBarras);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorito);

        tablet = getResources().getBoolean(R.bool.isTablet);
        actionBar = getSupportActionBar();

        actionBar.setTitle("Favoritos");

        actionBar.setDisplayHomeAsUpEnabled(true);

        final ListView listView = findViewById(R.id.listViewFavoritos);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        favoritos = databaseHelper.getFavorites();

        // Row positions from the list view index this same copy, so the row click handler reads
        // exactly the favorite that the row shows.
        final ArrayList<Favorite> favoriteList = new ArrayList<>(favoritos);

        listView.setEmptyView(findViewById(R.id.empty_view_favoritos));

        listView.setAdapter(new ItemAdapter(getApplicationContext(), R.layout.row_opciones, favoriteList) {
            @Override
            public void bindItem(final Object item, final View row, int position) {
                TextView textoPrincipal = row.findViewById(R.id.texto_principal);
                Favorite favorite = (Favorite) item;
                textoPrincipal.setText(favorite.getDescription());
                TextView textoSecundario= row.findViewById(R.id.texto_secundario);
                // A favorite with an empty location hides the secondary text, so the description
                // stands alone in the row.
                if (favorite.getLocation().equals("")) {
                    textoSecundario.setVisibility(View.GONE);
                } else {
                    textoSecundario.setText(favorite.getLocation());
                }
                final ImageButton button = row.findViewById(R.id.btn_more);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(FavoritoActivity.this, button);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_menu, popup.getMenu());
                        // The listener ignores which menu item was chosen, so any entry in
                        // popup_menu deletes the favorite.
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                DatabaseHelper.getInstance(getApplicationContext()).removeFavorite((Favorite) item, FavoritoActivity.this);
                                // Reinicia la actividad para mostrar la lista actualizada
                                // recreate() keeps the caller's result target; onCreate reloads
                                // the favorites from the database, so the deleted row is gone.
                                recreate();
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launching intent itself is reused as the result, so whatever extras the
                // caller put in it travel back along with TIPO and FAV_ID.
                Intent in = getIntent();
                in.putExtra("TIPO", "ID");
                in.putExtra("FAV_ID", favoriteList.get(position).getKey());

                FavoritoActivity.this.setResult(Activity.RESULT_OK, in);
                finish();
            }
        });
        // The helper is closed once the list is loaded; the delete handler calls
        // DatabaseHelper.getInstance again when it runs.
        databaseHelper.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Any other menu item is also reported as handled, with no action taken.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so each return to this screen sends the screen name again.
        new ScreenTracker(getApplication()).sendScreen("Favoritos");
    }
}
