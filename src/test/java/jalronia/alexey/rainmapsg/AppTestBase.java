/*
 * Every test starts with downloads held in pending and a RadarImageServer over the sample folder
 * acting as the HTTP proxy. From there a test can start MainActivity, read the shared preferences
 * and the application, release downloads step by step and collect the rain overlays from the map
 * view. Calling serve again in the middle of a test points later downloads at another folder, for
 * example an empty one that makes every request fail.
 */
package jalronia.alexey.rainmapsg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nea.RadarImageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Serves the sample radar images through the stand-in server and holds each download until runDownloads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File SAMPLES = new File("stubs/nea/www");
    static final String ANIMATION = "data/dt/xml/Weather_Information/Rain_Areas/animation/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RadarImageServer server;
    final List<Runnable> pending = new ArrayList<Runnable>();

    @Before
    public void holdDownloads() throws Exception {
        // Routing the executor into pending::add makes execute() queue the background Runnable
        // instead of running it, so no doInBackground runs until a test releases it.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        serve(SAMPLES);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void serve(File folder) throws Exception {
        // Stopping the previous server first frees its port. useAsProxy then repoints the proxy,
        // so later requests reach only the new folder.
        if (server != null) {
            server.stop();
        }
        server = new RadarImageServer(folder);
        server.useAsProxy();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static RainMapApplication app() {
        return (RainMapApplication) RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the held downloads, then their callbacks on the main thread. */
    void runDownloads() {
        // Each Runnable runs on the test thread, then idling the main looper delivers its
        // callbacks. Because the list is checked again each time, tasks queued by those callbacks
        // are run too.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<RainRadarOverlay> rainOverlays(MainActivity activity) {
        List<RainRadarOverlay> found = new ArrayList<RainRadarOverlay>();
        // Overlays of other kinds are skipped, such as the MyLocationOverlay that MainActivityTest
        // finds at index 0.
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.mapview)).getOverlays()) {
            if (overlay instanceof RainRadarOverlay) {
                found.add((RainRadarOverlay) overlay);
            }
        }
        return found;
    }
}
