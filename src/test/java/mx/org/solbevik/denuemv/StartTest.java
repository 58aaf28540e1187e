/*
 * Checks that MapsActivity opens with the search and location fields, a map centre, and a panel
 * listing categories, saved favourites and recent searches. The test starts MapsActivity twice.
 * The first instance only gives a context for filling the database. The second is the one checked.
 * TestSupport keeps the same DatabaseHelper instance within one test, so the second activity reads
 * the rows the first one saved.
 */
package mx.org.solbevik.denuemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.favorito.Favorite;
import mx.org.solbevik.denuemv.historial.HistoryEntry;

/** MapsActivity opens with the map, the header and the search panel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithMapHeaderAndSearchPanel() throws Exception {
        // This activity is used only as the Context for DatabaseHelper and for saveFavorite.
        MapsActivity first = TestSupport.startMaps();
        DatabaseHelper db = DatabaseHelper.getInstance(first);
        // Four favourites with ids "900001" to "900004" and four searches "tacos 1" to "tacos 4"
        // are saved, so each list has more entries than the assertions name.
        for (int i = 1; i <= 4; i++) {
            db.saveFavorite(new Favorite("90000" + i, "Lugar " + i, "Centro"), first);
            db.saveHistory(new HistoryEntry("tacos " + i, "", "", "", "", ""));
        }
        // Starting MapsActivity again builds the panel from the rows saved above.
        MapsActivity activity = TestSupport.startMaps();

        assertTrue(activity.findViewById(R.id.search_field).isShown());
        assertTrue(activity.findViewById(R.id.location_field).isShown());
        assertTrue(activity.getMapCenter() != null);
        List<String> panel = TestSupport.texts(activity.findViewById(R.id.panel_container));
        // Only some entries are named, so the check holds whether the panel shows every saved row
        // or only some of them with a "more" link.
        assertTrue(panel.toString(), panel.containsAll(java.util.Arrays.asList("Bancos", "Hospitales", "Hoteles", "Restaurantes",
                "Lugar 1", "Lugar 3", "VER LUGARES FAVORITOS", "tacos 4", "tacos 2", "MÁS REGISTROS RECIENTES")));
        assertTrue(panel.toString(), panel.toString().contains("3 km"));
        // The adapters hold all four rows even where the panel's visible texts name fewer.
        assertEquals(4, ((ListView) activity.findViewById(R.id.favListView)).getAdapter().getCount());
        assertEquals(4, ((ListView) activity.findViewById(R.id.histListView)).getAdapter().getCount());
    }
}
