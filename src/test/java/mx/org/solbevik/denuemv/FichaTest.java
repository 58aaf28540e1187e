/*
 * Robolectric tests of the establishment sheet in MapsActivity and the screens it opens. tapMarker
 * finds an establishment's marker through a search and touches it on the map, and expand opens the
 * full details. The tests then check the fields, the intent each action row starts, favourite
 * toggling with its widget broadcast, the gallery and Street View screens, and the image overlays.
 * Downloaded images are told apart by the colour of their top-left pixel, which colour works out
 * from each image's name. Every test begins with the server and the MapsActivity set up in start.
 */
package mx.org.solbevik.denuemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.ficha.GaleriaActivity;
import mx.org.solbevik.denuemv.ficha.StreetViewActivity;
import mx.org.solbevik.denuemv.widget.MainWidget;

/** Jobs 5 and 6: the detail sheet opened from a marker, its details, buttons, gallery, Street View and images. */
@RunWith(RobolectricTestRunner.class)
public class FichaTest {
    /**
     * Set anew before every test by start; all the helpers below act on it.
     */
    MapsActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger, not a keyboard, drives the phone
        activity = TestSupport.startMaps();
    }

    /** Searches, centres the map on the establishment's marker and taps it. */
    void tapMarker(String query, final String id) throws Exception {
        activity.searchField.setText(query);
        activity.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A one-element array lets the anonymous Callable hand the marker back out.
        final Marker[] found = new Marker[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scanned on every poll until some marker's establishment has the id, since
                // markers appear only after the search returns.
                for (Map.Entry<Marker, Establishment> e : activity.establishmentMarkers.entrySet())
                    if (e.getValue().getId().equals(id)) found[0] = e.getKey();
                return found[0] != null;
            }
        });
        // Centring on the marker at zoom 19 makes the centre point fall on it.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(found[0].getPosition(), 19));
        TestSupport.idle();
        // The map's own view is the container's first child.
        View map = ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        float dp = activity.getResources().getDisplayMetrics().density;
        // A lone ACTION_UP 12 dp above the centre serves as the tap; the density turns dp into
        // pixels.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f - 12 * dp, 0));
        TestSupport.idle();
    }

    /** Taps the sheet's title (expandFicha) and waits for DetailsTask to fill it. */
    void expand() throws Exception {
        activity.findViewById(R.id.shortcut_ficha).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The details scroll view becoming visible marks the load as done.
                return activity.findViewById(R.id.sv_ficha_detalles).getVisibility() == View.VISIBLE;
            }
        });
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Bitmap bitmap(View root, int id) {
        Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
        // Null while the drawable is not a bitmap, for example a resource image or none yet, so
        // waiters keep polling.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The stand-in server paints each image in one colour made from its name. */
    static int colour(String name) {
        // The hue is the low 16 bits of the name's hash scaled to the range 0 to 1, with fixed
        // saturation and brightness. Alpha is forced to opaque so the result equals getPixel's
        // ARGB value.
        return java.awt.Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f) | 0xff000000;
    }

    void waitImage(final View root, final int id, final String name) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap b = bitmap(root, id);
                // Matching the colour, not just any bitmap, rules out placeholders and images
                // loaded for another name.
                return b != null && b.getPixel(0, 0) == colour(name);
            }
        });
    }

    static void pass(long ms) {
        // Advances the main looper's clock by ms, running the tasks and animation frames that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Intent nextStarted() {
        // Each call consumes one recorded start, so the calls follow the order of the clicks.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void markerShowsSheetAndExpandingFillsDetails() throws Exception {
        tapMarker("madero", "900004");
        // The collapsed sheet already shows the name, street and colonia before expand.
        assertEquals("Banco Solidario del Valle Sucursal Madero", text(R.id.tv_nom_estab));
        assertEquals("CALLE FRANCISCO I. MADERO", text(R.id.tv_ubicacion));
        assertEquals("CALLE FRANCISCO I. MADERO #12-PB", text(R.id.detalles_calle));
        assertEquals("COLONIA CENTRO", text(R.id.detalles_colonia));
        View sheet = activity.findViewById(R.id.ficha_container);
        waitImage(sheet, R.id.streetview_image, "19.4331,-99.1338"); // sharp, and blurred behind
        waitImage(sheet, R.id.image_bottom_sheet, "19.4331,-99.1338");
        // A one-colour image keeps its colour when blurred, so the pixel check cannot tell the two
        // apart; distinct bitmap objects show that the blurred copy was made.
        assertNotSame(bitmap(sheet, R.id.streetview_image), bitmap(sheet, R.id.image_bottom_sheet));
        waitImage(sheet, R.id.detalles_logo, "solidario");

        expand();
        assertEquals("BANCA MÚLTIPLE", text(R.id.tv_act_aco));
        // Only the start is fixed; the message shows the full text on failure.
        assertTrue(text(R.id.detalles_ubicacion), text(R.id.detalles_ubicacion).startsWith("CALLE FRANCISCO I. MADERO 12 INT PB, COLONIA CENTRO, CP 06000"));
        assertEquals("CP: 06000", text(R.id.detalles_cp));
        assertEquals("5555123404", text(R.id.detalles_tel));
        assertEquals("http://solidario.example", text(R.id.detalles_web));
        assertEquals("atencion@solidario.example", text(R.id.detalles_email));
        assertEquals("Banco solidario del valle sucursal madero en Facebook", text(R.id.detalles_facebook));
        assertEquals("Banco solidario del valle sucursal madero en Twitter", text(R.id.detalles_twitter));
        assertEquals("Banco Solidario del Valle SA", text(R.id.tv_razon));
        assertEquals("31 a 50 personas", text(R.id.tv_estrato));
        assertEquals("Fijo", text(R.id.tv_tipo_establecimiento));
        assertEquals("Cuentas, créditos y cajeros automáticos", text(R.id.tv_principales));
        assertEquals("Grupo Financiero del Valle", text(R.id.tv_grupo));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.lay_images_ventaja)).getChildCount());
        // Unlike the three-image layout in the gallery test, galeria_2 stays hidden here, and the
        // image named 900004-2 goes into galeria_3.
        assertTrue(shown(R.id.galeria_1_2) && !shown(R.id.galeria_2) && shown(R.id.galeria_ver_mas));
        waitImage(sheet, R.id.galeria_3, "900004-2");

        // Each action row starts an intent built from its field: a dial intent with a tel: URI, a
        // view intent for the web and social links, and a chooser around an e-mail intent.
        activity.findViewById(R.id.detalles_tel_lay).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5555123404", dial.getDataString());
        activity.findViewById(R.id.detalles_web_lay).performClick();
        assertEquals("http://solidario.example", nextStarted().getDataString());
        activity.findViewById(R.id.detalles_email_lay).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("atencion@solidario.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        activity.findViewById(R.id.detalles_fb_lay).performClick();
        assertEquals("https://www.facebook.com/bancosolidario", nextStarted().getDataString());
        // With resolution checks on, the next link has no handler, so the row falls back to a
        // dialog that shows its URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.detalles_twitter_lay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://twitter.com/bancosolidario", shadowOf(dialog).getMessage().toString());
        // Turned off again so later starts are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.dismiss();

        // Empty fields hide their rows; no logo shows the app icon; 1 and 0 gallery images.
        activity.onBackPressed();
        tapMarker("gasolina", "900002");
        // Without a logo, the sheet shows the app icon resource.
        assertEquals(R.drawable.appicon, shadowOf(((ImageView) activity.findViewById(R.id.detalles_logo)).getDrawable()).getCreatedFromResId());
        expand();
        assertEquals("Servicio Gasolinero Santa María", text(R.id.tv_nom_principal));
        for (int row : new int[]{R.id.detalles_tel_lay, R.id.detalles_web_lay, R.id.detalles_email_lay, R.id.detalles_fb_lay,
                R.id.detalles_twitter_lay, R.id.lay_ventaja, R.id.lay_principales, R.id.lay_grupo, R.id.info_adicional_tv, R.id.galeria_1_2})
            assertFalse(shown(row));
        // The media section stays for its one image, and lay_razon still shows.
        assertTrue(shown(R.id.multimedia) && shown(R.id.lay_razon));
        activity.onBackPressed();
        tapMarker("gasolina", "900003");
        expand();
        assertEquals("Gasolinera Doctores", text(R.id.tv_nom_principal));
        // 900003 has no images, so the whole media section is hidden.
        assertFalse(shown(R.id.multimedia));
    }

    @Test
    public void favouriteTogglesWithWidgetAndShareNamesIt() throws Exception {
        tapMarker("gasolina", "900001");
        expand();
        ImageView fav = activity.findViewById(R.id.fav_button);
        // The bar holding the favourite button shows once the sheet is expanded.
        assertTrue(shown(R.id.fab_bar));
        fav.performClick();
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        assertTrue(db.isFavorite("900001"));
        assertEquals("Gasolinera El Relámpago", db.getFavorites().get(0).getDescription());
        assertEquals(R.drawable.menu_mapa_fav_full, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // The latest broadcast is the explicit widget update aimed at MainWidget, as
        // WidgetRefresher sends it.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(sent.size() - 1).getAction());
        assertEquals(MainWidget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        int broadcasts = sent.size();

        activity.onBackPressed();
        tapMarker("gasolina", "900001");
        // When the sheet reopens it reads the saved state and shows the filled icon before
        // expanding.
        assertEquals(R.drawable.menu_mapa_fav_full, shadowOf(fav.getDrawable()).getCreatedFromResId());
        expand();
        fav.performClick();
        assertFalse(db.isFavorite("900001"));
        assertEquals(R.drawable.menu_mapa_fav, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // Removal sends exactly one more update broadcast.
        assertEquals(broadcasts + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

        activity.findViewById(R.id.share_button).performClick();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gasolinera El Relámpago"));
    }

    @Test
    public void galleryStreetViewAndImagesOpenFromSheet() throws Exception {
        tapMarker("gasolina", "900001");
        expand();
        // Once expanded, the sheet hides the map header and the AR button.
        assertFalse(shown(R.id.header) || shown(R.id.ar_button));
        assertTrue(shown(R.id.galeria_1_2) && shown(R.id.galeria_2) && shown(R.id.galeria_ver_mas)); // 3+ images
        activity.findViewById(R.id.galeria_2).performClick();
        // galeria_2 opens the gallery at the second image, index 1.
        assertEquals(1, nextStarted().getIntExtra("startIndex", -1));
        activity.findViewById(R.id.galeria_ver_mas).performClick();
        Intent intent = nextStarted();
        assertEquals(GaleriaActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the gallery is built from that intent.
        GaleriaActivity gallery = Robolectric.buildActivity(GaleriaActivity.class, intent).setup().get();
        TestSupport.idle();
        final ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The more tile opens on the last of the three images.
        assertEquals(2, pager.getCurrentItem());
        // instantiateItem hands back the page's fragment, which gives access to its view.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        waitImage(page, R.id.imagenGaleria, "900001-3");
        waitImage(page, R.id.image_blur_galeria, "900001-3");
        RecyclerView strip = gallery.findViewById(R.id.recycler_view);
        assertEquals(3, strip.getChildCount());
        // All three thumbnails fit on screen, and the one for the current page is highlighted.
        assertEquals(2, highlighted(strip));
        strip.getChildAt(0).findViewById(R.id.image_mini_galleria).performClick();
        // 600 ms lets the pager's move and the strip's update finish.
        pass(600);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, highlighted(strip));
        pager.setCurrentItem(1, false);
        pass(600);
        assertEquals(1, highlighted(strip));
        // The action bar hides itself within two more seconds, and the strip fades to transparent
        // with it.
        assertTrue(gallery.getSupportActionBar().isShowing());
        pass(2000);
        assertFalse(gallery.getSupportActionBar().isShowing());
        assertEquals(0f, gallery.findViewById(R.id.mini_galeria).getAlpha(), 0.01f);
        ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().performClick();
        pass(600);
        assertTrue(gallery.getSupportActionBar().isShowing());
        assertEquals(1f, gallery.findViewById(R.id.mini_galeria).getAlpha(), 0.01f);

        activity.findViewById(R.id.detalles_360_lay).performClick();
        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class, nextStarted()).setup().get();
        TestSupport.idle();
        // Here the panorama fragment's view is a TextView carrying its position to six decimals.
        assertEquals("Vista de calle\n19.428800, -99.132500",
                ((TextView) street.getFragmentManager().findFragmentById(R.id.streetviewpanorama).getView()).getText().toString());

        ViewGroup menu = activity.findViewById(R.id.menu_container);
        ((ViewGroup) activity.findViewById(R.id.lay_images_ventaja)).getChildAt(0).performClick();
        waitImage(menu, R.id.image_ventaja, "calidad");
        menu.getChildAt(0).performClick();
        TestSupport.idle();
        assertEquals(0, menu.getChildCount());
        // The logo opens the same overlay with its own image, and back closes it.
        activity.findViewById(R.id.detalles_logo).performClick();
        waitImage(menu, R.id.image_ventaja, "relampago");
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(0, menu.getChildCount());

        // The first back collapses the sheet: the header returns, the details and the action bar
        // hide, and the progress bar shows again.
        activity.onBackPressed();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(R.id.header);
            }
        });
        assertFalse(shown(R.id.fab_bar) || shown(R.id.sv_ficha_detalles));
        assertTrue(shown(R.id.pb_detalles_ficha));
        // The second back closes the sheet: it is fully transparent, the AR button is back and no
        // establishment is selected.
        activity.onBackPressed();
        TestSupport.idle();
        assertTrue(shown(R.id.ar_button) && shown(R.id.header));
        assertEquals(0f, activity.findViewById(R.id.bottom_sheet).getAlpha(), 0f);
        assertEquals(null, activity.getSelectedEstablishment());
    }

    /** A strip longer than the screen: a recycled thumbnail shows the highlight only for its own page. A page that fails after the gallery closed. */
    @Test
    public void galleryStripAndClosedGallery() throws Exception {
        tapMarker("gasolina", "900001");
        ArrayList<String> urls = new ArrayList<>();
        // Twelve images make the strip longer than the screen.
        for (int i = 1; i <= 12; i++) urls.add("http://localhost:8765/img/galeria/900001-" + i + ".png");
        GaleriaActivity gallery = Robolectric.buildActivity(GaleriaActivity.class,
                new Intent(activity, GaleriaActivity.class).putStringArrayListExtra("urls", urls)).setup().get();
        TestSupport.idle();
        RecyclerView strip = gallery.findViewById(R.id.recycler_view);
        // Scrolling to the end recycles the views of the first thumbnails.
        strip.scrollToPosition(11);
        pass(600);
        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(1, false);
        pass(600);
        // Page 1 is selected while its thumbnail is off screen, so no visible view may show the
        // highlight, not even a recycled one that showed it before.
        assertEquals(-1, highlighted(strip));
        strip.scrollToPosition(0);
        pass(600);
        // Back at the start, the highlight is on child 1, which is thumbnail 1.
        assertEquals(1, highlighted(strip));

        ImageLoader.getInstance().pause(); // the download is still on its way when the gallery closes
        // The first page now asks for an image the server fails to deliver.
        urls.set(0, "http://localhost:8765/sin-imagen.png");
        ActivityController<GaleriaActivity> closed = Robolectric.buildActivity(GaleriaActivity.class,
                new Intent(activity, GaleriaActivity.class).putStringArrayListExtra("urls", urls)).setup();
        TestSupport.idle();
        // Held here, as an image view that no collection has reached yet (a collected one cancels the load).
        View page = ((ViewPager) closed.get().findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.imagenGaleria);
        // The gallery is fully destroyed while the load is held.
        closed.pause().stop().destroy();
        // Resuming lets the failed load report after the activity is gone; its error toast carries
        // the URL.
        ImageLoader.getInstance().resume();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error al descargar imágen: http://localhost:8765/sin-imagen.png");
            }
        });
        assertTrue(page != null);
    }

    /** A landscape tablet: the read-only sheet shows whole with its details and own buttons on a selection, and hides again. */
    @Test
    @Config(qualifiers = "sw800dp-land")
    public void landscapeTabletSheet() throws Exception {
        View sheet = activity.findViewById(R.id.ficha_container);
        // On a tablet in landscape the sheet starts hidden.
        assertFalse(sheet.isShown());
        tapMarker("madero", "900004");
        // There is no expand call: selecting the marker loads the details directly.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(R.id.sv_ficha_detalles);
            }
        });
        assertTrue(sheet.isShown() && activity.findViewById(R.id.close_ficha).isShown());
        // A top of 0 means the sheet is fully open, not peeking.
        assertEquals(0, activity.findViewById(R.id.bottom_sheet).getTop());
        assertEquals("5555123404", text(R.id.detalles_tel));
        activity.findViewById(R.id.close_ficha).performClick();
        assertFalse(sheet.isShown());

        tapMarker("madero", "900004");
        assertTrue(sheet.isShown());
        // Focusing the search field and opening more categories hides the sheet in favour of the
        // category grid.
        activity.searchField.requestFocus();
        TestSupport.idle();
        activity.findViewById(R.id.cat_more).performClick();
        TestSupport.idle();
        assertFalse(sheet.isShown());
        assertTrue(activity.findViewById(R.id.gridViewCovid).isShown());
    }

    /** The thumbnail with MiniGaleriaAdapter's highlight colour. */
    int highlighted(RecyclerView strip) {
        int found = -1;
        // Keeps the last child whose background is exactly the highlight ARGB value; -1 when there
        // is none.
        for (int i = 0; i < strip.getChildCount(); i++)
            if (strip.getChildAt(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) strip.getChildAt(i).getBackground()).getColor() == 0x99FFFFFF) found = i;
        return found;
    }
}
