/*
 * Shows the saved search history in a list and hands a chosen entry back to the screen that opened
 * it. onCreate reads the entries from DatabaseHelper into historyItems and gives them to an
 * ItemAdapter, whose bindItem fills each row and attaches two handlers. Tapping a row puts the
 * entry's texts and keys on this activity's own intent, returns it with RESULT_OK and finishes.
 * The row's more button opens a popup that deletes the entry and recreates the activity, so
 * onCreate runs again and reloads the list from the database.
 */
package mx.org.solbevik.denuemv.historial;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.util.ItemAdapter;

public class HistorialActivity extends AppCompatActivity {

	ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// and the support action bar use it.
		setTheme(R.style.AppThemeConBarras);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial);

		actionBar = getSupportActionBar();

		actionBar.setTitle("Historial");
		actionBar.setDisplayHomeAsUpEnabled(true);

		ListView lista = findViewById(R.id.listViewHistorial);

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
		historyItems = databaseHelper.getHistory();

		// When getHistory returns no entries, the list hides itself and shows this view instead.
		lista.setEmptyView(findViewById(R.id.empty_view_historial));

		lista.setAdapter(new ItemAdapter(getApplicationContext(), R.layout.row_opciones, historyItems) {
			@Override
			public void bindItem(Object item, View itemView, int position) {
				((TextView)itemView.findViewById(R.id.texto_principal)).setText(
						((HistoryEntry) item).getSearchText());
				((TextView)itemView.findViewById(R.id.texto_secundario)).setText(
						((HistoryEntry) item).getLocationText());

				itemView.findViewById(R.id.row_opciones)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The result reuses the intent that started this screen, so any
								// extras the caller put on it go back along with the ones added
								// here.
								Intent intent = HistorialActivity.this.getIntent();

								// "TIPO" tells the caller that the result came from history; the
								// key extras that follow let it repeat the stored search and
								// location.
								intent.putExtra("TIPO", "HISTORIAL");
								intent.putExtra("TEXTO_BUSQ", ((HistoryEntry) item).getSearchText());
								intent.putExtra("TEXTO_UBIC", ((HistoryEntry) item).getLocationText());
								intent.putExtra("CLAVE_ENTIDAD", ((HistoryEntry) item).getStateKey());
								intent.putExtra("CLAVE_MUNICIPIO", ((HistoryEntry) item).getMunicipalityKey());
								intent.putExtra("CLAVE_LOCALIDAD", ((HistoryEntry) item).getLocalityKey());
								intent.putExtra("DESC_COLONIA", ((HistoryEntry) item).getNeighborhood());

								HistorialActivity.this.setResult(RESULT_OK, intent);

								HistorialActivity.this.finish();
							}

						});

				final ImageButton button = itemView.findViewById(R.id.btn_more);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup is anchored to the pressed button; none of the menu items is
						// checked by id, so choosing any of them removes the entry.
						final PopupMenu popup = new PopupMenu(HistorialActivity.this, button);
						popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								// Only the database is changed here. The adapter's list still
								// holds the removed entry, so the screen is recreated to read
								// history again.
								DatabaseHelper.getInstance(HistorialActivity.this.getApplicationContext())
										.removeHistory((HistoryEntry)item);
								// Reopen the screen so the list reflects the removal
								HistorialActivity.this.recreate();
								return true;
							}
						});
						popup.show();
					}
				});
			}

		});
		databaseHelper.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The up arrow enabled in onCreate arrives as android.R.id.home and simply closes the
		// screen, with no result set.
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start, so returning to the screen from another one reports it again.
		new ScreenTracker(getApplication()).sendScreen("Historial");
	}

	/**
	 * Filled in onCreate and handed to the adapter as its backing list; the popup deletion leaves
	 * it unchanged.
	 */
	ArrayList<HistoryEntry> historyItems;
}
