/*
 * Helpers shared by the Robolectric tests. They start the API server as a child JVM process, give
 * the emulated device a location and permissions, and start MapsActivity with a DatabaseHelper
 * tied to the current application. They also drive the main looper until background results have
 * been posted, and collect the visible texts of a view tree. A test usually calls startServer and
 * giveLocation first, then startMaps, then waitFor or idle after each action.
 */
package mx.org.solbevik.denuemv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.maps.model.Marker;

/** Shared by the tests: the stand-in web API, a user location, waiting for AsyncTasks, screen text. */
public class TestSupport {
    /**
     * The port is fixed, so every test in the JVM, and any server already running on the machine,
     * shares the same endpoint.
     */
    static final int PORT = 8765;
    /**
     * Holds the child process started by this JVM. It stays null when another process already
     * answered on the port.
     */
    private static Process server;

    /** Starts stubs/server/ApiServer.java once per JVM unless something already answers on the port. */
    public static synchronized void startServer() throws Exception {
        // A successful connection means a server is already listening, and it is reused as it is.
        // Only a refused or failed connection leads to starting one.
        try (Socket probe = new Socket("localhost", PORT)) {
            return;
        } catch (java.io.IOException notRunning) {
            // start it below
        }
        // The java launcher of the JVM running the tests runs ApiServer.java as a single-file
        // source program, with the port as its argument.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/ApiServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        final Process started = server;
        // The shutdown hook destroys the child when the test JVM exits, so the port is free for
        // the next run.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                started.destroy();
            }
        });
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) ;
        final BufferedReader rest = out;
        // The remaining output is read and discarded so the child never blocks on a full pipe. The
        // daemon flag keeps this thread from holding the JVM open.
        Thread drain = new Thread() {
            @Override
            public void run() {
                try {
                    while (rest.readLine() != null) ;
                } catch (java.io.IOException ignored) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
    }

    /** Grants location and gives the GPS provider a fix, as a phone with a location would have. */
    public static void giveLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is granted here too, so ArActivity can start its preview without a permission
        // request unless a test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The altitude 2240 is what ArTest expects back as the LAST_ALTITUDE extra and as the
        // middle of the AR points' altitudes.
        fix.setAltitude(2240);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Remembers the application seen on the last call, so the DatabaseHelper singleton is reset
     * once per test and kept between calls inside the same test.
     */
    private static Application lastApplication;

    /** Robolectric gives each test a new application; DatabaseHelper's static instance must follow it. */
    public static void freshDatabase() throws Exception {
        // Within one test the application does not change, so the existing instance and its saved
        // rows are kept.
        if (lastApplication == RuntimeEnvironment.getApplication()) return;
        lastApplication = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field instance = mx.org.solbevik.denuemv.database.DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field "instance" to null makes the next DatabaseHelper.getInstance
        // create a helper for the current application. This has to run before any activity in the
        // test asks for the helper.
        instance.set(null, null);
    }

    public static MapsActivity startMaps() throws Exception {
        freshDatabase();
        // setup() takes the activity through create, start, resume and becoming visible. idle()
        // then runs whatever those steps posted to the main looper.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Waits until the map's establishment markers carry exactly these titles (sorted). */
    public static void waitForMarkers(final MapsActivity activity, final List<String> titles) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = new ArrayList<>();
                // Titles are sorted here but the expected list is not, so callers must pass it
                // already sorted. Duplicates count, so two markers with the same title need that
                // title twice.
                for (Marker marker : activity.establishmentMarkers.keySet()) shown.add(marker.getTitle());
                java.util.Collections.sort(shown);
                return shown.equals(titles);
            }
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background AsyncTasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds from the call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round first runs posted main-looper work, where AsyncTask results arrive, and
            // only then evaluates the condition.
            idle();
            if (condition.call()) return;
            // After the deadline passes, the condition is still checked once more before the
            // assertion fails.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The short sleep gives background threads real time to finish, since idling the
            // looper does not run them.
            Thread.sleep(20);
        }
    }

    /** The texts of every shown TextView under the view, in drawing order. */
    public static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree. The visibility
        // of the root's own parents is not checked.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass counts, so buttons and edit fields add their text too. Empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        // Children are visited depth-first in index order, so each parent's text comes before its
        // children's.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }
}
