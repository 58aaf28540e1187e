/*
 * Robolectric tests that drive MapsActivity together with the favourites and history screens, the
 * settings panel, the home-screen widget and the links that open the map. Each test seeds records
 * through the DatabaseHelper singleton and then starts MapsActivity. A screen opened for a result
 * is built by hand from the recorded intent, and its result is passed back with receiveResult on
 * the original request. waitForMarkers then confirms what the map loaded.
 */
package mx.org.solbevik.denuemv;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.favorito.Favorite;
import mx.org.solbevik.denuemv.favorito.FavoritoActivity;
import mx.org.solbevik.denuemv.historial.HistorialActivity;
import mx.org.solbevik.denuemv.historial.HistoryEntry;
import mx.org.solbevik.denuemv.widget.MainWidget;
import mx.org.solbevik.denuemv.widget.WidgetService;

/** Favourites, history, settings, the widget and the intents into MapsActivity. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistorySettingsWidgetTest {
    /**
     * Category link of the bank shortcut; category links end with a comma after each code, as the
     * two-code restaurant link below shows.
     */
    static final String BANKS = "denue://categoria/522110,";
    /**
     * Bank markers expected when banks are searched around the default map centre at the default
     * radius; the 5 km search adds a fourth.
     */
    static final List<String> CENTRE_BANKS = asList("Banco Popular de Occidente Sucursal Versalles", // within 3 km
            "Banco Solidario del Valle Sucursal Guerrero", "Banco Solidario del Valle Sucursal Madero");
    /**
     * Its shadow records activities started from the widget and switches activity resolution
     * checks on and off.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Child 3 of the panel list is expected to carry the more button, and both callers seed four
     * records first. The click must start screen for a result, and the request it returns is what
     * receiveResult answers later.
     */
    static IntentForResult openMore(MapsActivity maps, int list, String more, Class<?> screen) {
        Button button = ((ListView) maps.findViewById(list)).getChildAt(3).findViewById(R.id.panel_btn_more);
        assertEquals(more, button.getText().toString());
        button.performClick();
        IntentForResult started = shadowOf(maps).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Deletes a row from its popup: the screen reopens in place, still answering MapsActivity. */
    static <T extends Activity> T deleteRow(ActivityController<T> screen, int list, int row) {
        ((ListView) screen.get().findViewById(list)).getChildAt(row).findViewById(R.id.btn_more).performClick();
        // The row's options open as a popup window whose content is a list; item 0 is the delete
        // action, as the shorter lists the callers assert afterwards show.
        ListView menu = (ListView) shadowOf(screen.get().getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        TestSupport.idle();
        assertFalse("closed instead of recreated", screen.get().isFinishing());
        return screen.get();
    }

    @Test
    public void favouritesDeleteThenReturnThePlaceToTheMap() throws Exception {
        TestSupport.startServer();
        // This first MapsActivity only supplies a context for the database; a second one is
        // started after the saves so its favourites panel lists them.
        MapsActivity first = TestSupport.startMaps();
        String[] ids = {"900004", "900007", "900031", "900035"};
        for (int i = 0; i < ids.length; i++)
            DatabaseHelper.getInstance(first).saveFavorite(new Favorite(ids[i], "Lugar " + i, ""), first);
        MapsActivity maps = TestSupport.startMaps();
        IntentForResult started = openMore(maps, R.id.favListView, "VER LUGARES FAVORITOS", FavoritoActivity.class);
        ActivityController<FavoritoActivity> screen = Robolectric.buildActivity(FavoritoActivity.class, started.intent).setup();
        assertEquals(asList("Lugar 0", "Lugar 1", "Lugar 2", "Lugar 3"), TestSupport.texts(screen.get().findViewById(R.id.listViewFavoritos)));
        FavoritoActivity favorites = deleteRow(screen, R.id.listViewFavoritos, 0);
        ListView list = favorites.findViewById(R.id.listViewFavoritos);
        assertEquals(asList("Lugar 1", "Lugar 2", "Lugar 3"), TestSupport.texts(list));
        // After Lugar 0 is deleted the rows are Lugar 1, 2 and 3, so index 1 picks Lugar 2, key
        // 900031.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(favorites).getResultCode());
        // Delivers the screen's result to MapsActivity under the same request intent, as the
        // platform would on return.
        shadowOf(maps).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(favorites).getResultIntent());
        TestSupport.waitForMarkers(maps, singletonList("Hotel Gran Alameda"));
        // The sheet's title is the establishment's name, not the saved Lugar 2.
        assertEquals("Hotel Gran Alameda", text(maps, R.id.tv_nom_estab));
    }

    @Test
    public void recentSearchesAndHistoryScreenReplayOnTheMap() throws Exception {
        TestSupport.startServer();
        // Only the DatabaseHelper singleton is wanted from this activity; the entries are read by
        // the next one.
        DatabaseHelper db = DatabaseHelper.getInstance(TestSupport.startMaps());
        // Saved oldest to newest: tacos, hotel, farmacia, banco. Only hotel has a place: state key
        // 14 with zeros below it and JALISCO as its text.
        db.saveHistory(new HistoryEntry("tacos", "", "", "", "", ""));
        db.saveHistory(new HistoryEntry("hotel", "JALISCO", "14", "0", "0", "0"));
        db.saveHistory(new HistoryEntry("farmacia", "", "", "", "", ""));
        db.saveHistory(new HistoryEntry("banco", "", "", "", "", ""));
        MapsActivity maps = TestSupport.startMaps();
        // The commit arrow fills the query and the place filter.
        ((ListView) maps.findViewById(R.id.histListView)).getChildAt(2).findViewById(R.id.panel_commit).performClick();
        TestSupport.idle();
        assertEquals("hotel", maps.getQuery());
        assertEquals("JALISCO", maps.getFilter().getNombre());
        // An entry without a place: searched again around the map centre.
        ListView recent = maps.findViewById(R.id.histListView);
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        TestSupport.waitForMarkers(maps, CENTRE_BANKS);

        maps.findViewById(R.id.search_field).requestFocus();
        TestSupport.idle();
        IntentForResult started = openMore(maps, R.id.histListView, "MÁS REGISTROS RECIENTES", HistorialActivity.class);
        ActivityController<HistorialActivity> screen = Robolectric.buildActivity(HistorialActivity.class, started.intent).setup();
        // Newest first, and each row gives its query and then its place text if it has one, so the
        // hotel row yields hotel and JALISCO and tacos is row 3.
        assertEquals(asList("banco", "farmacia", "hotel", "JALISCO", "tacos"), TestSupport.texts(screen.get().findViewById(R.id.listViewHistorial)));
        HistorialActivity history = deleteRow(screen, R.id.listViewHistorial, 3);
        ListView list = history.findViewById(R.id.listViewHistorial);
        assertEquals(asList("banco", "farmacia", "hotel", "JALISCO"), TestSupport.texts(list));
        // Row 2 is still hotel; its row_opciones view is what selects it and sets the result.
        list.getChildAt(2).findViewById(R.id.row_opciones).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // An entry with a place: searched in that place.
        shadowOf(maps).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        TestSupport.waitForMarkers(maps, singletonList("Hotel Plaza Tapatía"));
        assertEquals("JALISCO", text(maps, R.id.location_field));
    }

    @Test
    public void settingsRadiusClearHistoryLinksAndVersion() throws Exception {
        TestSupport.startServer();
        // Given before MapsActivity starts, so the activity has a user location from the outset.
        TestSupport.giveLocation(19.4326, -99.1332);
        MapsActivity maps = TestSupport.startMaps();
        DatabaseHelper.getInstance(maps).saveHistory(new HistoryEntry("tacos", "", "", "", "", ""));
        maps.findViewById(R.id.radious_hint_view).performClick();
        TestSupport.idle();
        SeekBar bar = maps.findViewById(R.id.seekBar);
        assertEquals("3 km", text(maps, R.id.radio_text));
        // The default 3 km sits at progress 2 of the bar.
        assertEquals(2, bar.getProgress());
        assertEquals("Versión v1.0", text(maps, R.id.txt_versionApp));

        // Real touch events are sent instead of setProgress, so the bar's listener also gets
        // onStartTrackingTouch and onStopTrackingTouch, which show and remove the radius circle.
        // The drag runs from x = 10 to the middle of the bar, which maps to 5 km.
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        assertEquals("5 km", text(maps, R.id.radio_text));
        // While dragging, the circle previews the new radius in metres around the map centre.
        assertEquals(5000, maps.radiusCircle.getRadius(), 0);
        assertEquals(maps.getMapCenter(), maps.radiusCircle.getCenter());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Releasing removes the preview circle and stores the radius in metres as the string 5000
        // under the key km.
        assertNull(maps.radiusCircle);
        assertEquals("5000", maps.getSharedPreferences("PreferencesConfigurations", 0).getString("km", null));

        maps.findViewById(R.id.limpiar_historial).performClick();
        assertTrue(DatabaseHelper.getInstance(maps).getHistory().isEmpty());
        maps.findViewById(R.id.que_es_denue).performClick();
        assertEquals("http://www.statistics.example/temas/directorio/", shadowOf(maps).getNextStartedActivity().getDataString());
        maps.findViewById(R.id.comentarios).performClick();
        // Feedback goes through a chooser that wraps an e-mail intent typed message/rfc822.
        Intent chooser = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // With resolution checks on, starting an intent that nothing handles throws, so the second
        // click takes the error path and shows email_error.
        shadowOf(app).checkActivities(true); // no e-mail app
        maps.findViewById(R.id.comentarios).performClick();
        assertEquals(maps.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        // Restores plain recording of unresolved intents for the rest of the test.
        shadowOf(app).checkActivities(false);

        // 5 km reaches the Narvarte branch (4.2 km away).
        EditText search = maps.findViewById(R.id.search_field);
        search.setText("banco");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitForMarkers(maps, asList("Banco Popular de Occidente Sucursal Narvarte",
                CENTRE_BANKS.get(0), CENTRE_BANKS.get(1), CENTRE_BANKS.get(2)));
        // The stopped pulse leaves its 3000 m circle as it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // pulseCircle is private, so it is read by reflection; its radius stays at 3000 even
        // though the setting is now 5000.
        assertEquals(3000, ((Circle) ReflectionHelpers.getField(maps.pulseMarker, "pulseCircle")).getRadius(), 0);
    }

    /** Robolectric drops updates sent for the provider and partial ones; a launcher applies them to its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Turns the provider-wide update into the per-id one, which the parent shadow applies
            // to each widget view.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // Reapplies only the partial actions onto each widget's current view, so parts left
            // out of the update, such as the bound list, are kept.
            for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    static int rows(View widget) {
        // Reads the count of the adapter the widget list was bound with; binding needs a full
        // update.
        return ((ListView) widget.findViewById(R.id.widget_list)).getAdapter().getCount();
    }

    static void assertShown(View widget, int id, boolean shown) {
        // Only VISIBLE or GONE is expected; an INVISIBLE view fails either way.
        assertEquals(shown ? View.VISIBLE : View.GONE, widget.findViewById(id).getVisibility());
    }

    @Test
    @Config(shadows = ProviderUpdates.class)
    public void widgetListLinksRefreshAndEmptyState() throws Exception {
        TestSupport.freshDatabase(); // before MainWidget reads the favourites
        TestSupport.startServer();
        TestSupport.giveLocation(19.4326, -99.1332);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // full updates go into a host view, which binds the list
        // Places one MainWidget with the widget layout; its first update runs now, before any
        // favourite exists.
        int id = widgets.createWidget(MainWidget.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        assertEquals(0, rows(widget));
        assertShown(widget, R.id.laySinRegistros, true);
        // Shortcut views and the links they must open are paired by index.
        int[] shortcuts = {R.id.layCatBanco, R.id.layCatHospital, R.id.layCatHotel, R.id.layCatRestaurante, R.id.layDenue};
        String[] links = {BANKS, "denue://categoria/622,", "denue://categoria/72111,", "denue://categoria/7223,7225,", "denue://app/"};
        for (int i = 0; i < links.length; i++) {
            widget.findViewById(shortcuts[i]).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            // Checked by resolving the intent, so it passes whether the intent names MapsActivity
            // or only matches its link filter.
            assertEquals(MapsActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
            assertEquals(links[i], opened.getDataString());
        }
        // Saving a favourite in the sheet refreshes the list.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra("TIPO", "ID").putExtra("ID_ID", "900031")).setup().get();
        TestSupport.waitForMarkers(maps, singletonList("Hotel Gran Alameda"));
        // Saving the favourite sends the widget update that rebuilds the list.
        maps.findViewById(R.id.fav_button).performClick();
        TestSupport.idle();
        // Views are recreated on every update, so the host view is fetched again after each one.
        widget = widgets.getViewFor(id);
        ListView list = widget.findViewById(R.id.widget_list);
        assertEquals(1, rows(widget));
        assertEquals(asList("Hotel Gran Alameda", "AVENIDA JUÁREZ #70 COLONIA CENTRO"), TestSupport.texts(list.getAdapter().getView(0, null, list)));
        assertShown(widget, R.id.laySinRegistros, false);

        // A row tap: as a launcher, put the factory's row on the list's row view as a collection item.
        int size = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        widget.measure(size, size);
        widget.layout(0, 0, 600, 600);
        // WidgetService's factory is created directly and asked for row 0, which reads the saved
        // favourite.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        factory.onCreate();
        RemoteViews row = factory.getViewAt(0);
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        row.reapply(app, list.getChildAt(0));
        // Drops earlier starts so the next intent read is the row's.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), opened.getComponent().getClassName());
        // The row sends the same extras used above to open the sheet.
        assertEquals("ID", opened.getStringExtra("TIPO"));
        assertEquals("900031", opened.getStringExtra("ID_ID"));

        // Refresh: the progress, then the button; the list and the shortcuts stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        widget = widgets.getViewFor(id);
        widget.findViewById(R.id.btnRefresh).performClick();
        TestSupport.idle();
        widget = widgets.getViewFor(id);
        // Right after the click the progress bar replaces the button.
        assertShown(widget, R.id.progressBar, true);
        assertShown(widget, R.id.btnRefresh, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        widget = widgets.getViewFor(id);
        assertShown(widget, R.id.progressBar, false);
        assertShown(widget, R.id.btnRefresh, true);
        assertEquals(1, rows(widget));
        widget.findViewById(R.id.layCatHotel).performClick();
        assertEquals(links[2], shadowOf(app).getNextStartedActivity().getDataString());
        // Removing it leaves the empty view.
        maps.findViewById(R.id.fav_button).performClick();
        TestSupport.idle();
        widget = widgets.getViewFor(id);
        assertEquals(0, rows(widget));
        assertShown(widget, R.id.laySinRegistros, true);
    }

    @Test
    public void linksAndPlaceIntentsOpenTheMap() throws Exception {
        TestSupport.startServer();
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(BANKS))).setup();
        MapsActivity maps = controller.get();
        TestSupport.waitForMarkers(maps, CENTRE_BANKS); // no user location: around the map centre
        // The category link fills the search field with the category's name.
        assertEquals("Bancos", maps.getQuery());
        // Sent to the running activity through onNewIntent; the app link ends with the same bank
        // markers shown.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("denue://app/")));
        TestSupport.waitForMarkers(maps, CENTRE_BANKS);
        controller.newIntent(new Intent(app, MapsActivity.class).putExtra("TIPO", "ID").putExtra("ID_ID", "900055"));
        TestSupport.waitForMarkers(maps, singletonList("Hotel Plaza Tapatía"));
        assertEquals("Hotel Plaza Tapatía", text(maps, R.id.tv_nom_estab));
        // With a user location: around the user, not the map centre the user panned to.
        TestSupport.giveLocation(20.6740, -103.3490);
        ActivityController<MapsActivity> atUser = Robolectric.buildActivity(MapsActivity.class).setup();
        // Pans the map away from the user before the link arrives.
        atUser.get().map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(19.4326, -99.1332)));
        atUser.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BANKS)));
        TestSupport.waitForMarkers(atUser.get(), singletonList("Banco Solidario del Valle Sucursal Guadalajara"));

        StringBuilder hits = new StringBuilder(); // what reached the analytics stand-in
        // Each log message's closing brace becomes a comma, so every field, last or not, ends in a
        // comma, and each expected key=value fragment matches only a whole value.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) hits.append(item.msg.replace('}', ','));
        // One action for each kind of intent handled above, with the link as the label for the two
        // link intents.
        for (String hit : new String[]{"action=CATEGORIA,", "label=" + BANKS + ",", "action=APP,", "label=denue://app/,", "action=ID,"})
            assertTrue(hit, hits.indexOf(hit) >= 0);
    }
}
