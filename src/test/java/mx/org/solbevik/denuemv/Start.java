/*
 * Runs the app once for a person rather than to check anything. It starts the local API server,
 * gives the device a location, opens MapsActivity, prints the texts on screen and writes a PNG of
 * the window. The server must be up and the location in place before MapsActivity starts, so the
 * activity finds both on its first run.
 */
package mx.org.solbevik.denuemv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test; surefire runs it only by name): starts the stand-in web
 * API, launches MapsActivity, prints what the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.giveLocation(19.4326, -99.1332);
        MapsActivity activity = TestSupport.startMaps();
        // Advancing the main looper's clock by 500 ms lets delayed posts run before the screen is
        // read and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View screen = activity.getWindow().getDecorView();
        System.out.println("MapsActivity shows: " + TestSupport.texts(screen));
        // The bitmap takes the decor view's laid-out size, so the screenshot matches the
        // configured screen of 411 by 731 dp at xxhdpi.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so the target folder must
        // already exist there or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
