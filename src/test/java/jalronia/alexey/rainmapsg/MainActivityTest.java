/*
 * Drives MainActivity through its lifecycle. The location overlay follows resume and pause, and
 * the settings menu opens OptionsActivity. A resume after the animation preference changes starts
 * the other task type and replaces the overlay. A refresh happens only when the last one is more
 * than five minutes old. Recreating the activity keeps the frames and lets an unfinished download
 * reach the new instance, and the banner gets the activity only when it is enabled. Downloads wait
 * in pending, so app().getTaskHandle() can be checked while a task is outstanding.
 */
package jalronia.alexey.rainmapsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mapWithMyLocationAndSettingsMenu() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        MapView mapView = (MapView) activity.findViewById(R.id.mapview);
        MyLocationOverlay myLocation = (MyLocationOverlay) mapView.getOverlays().get(0);
        // These flags are read by reflection, after setup has resumed the activity.
        assertTrue(ReflectionHelpers.<Boolean>getField(myLocation, "myLocationEnabled"));
        assertTrue(ReflectionHelpers.<Boolean>getField(myLocation, "compassEnabled"));
        // Pausing must switch both the location and the compass off again.
        controller.pause();
        assertFalse(ReflectionHelpers.<Boolean>getField(myLocation, "myLocationEnabled"));
        assertFalse(ReflectionHelpers.<Boolean>getField(myLocation, "compassEnabled"));

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_settings));
        // Robolectric records the started intent instead of launching it, so
        // getNextStartedActivity shows which activity was requested.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeSwitchesBetweenStaticAndAnimated() {
        prefs().edit().putBoolean("isAnimating", true).commit();
        ActivityController<MainActivity> controller = startMain();
        runDownloads();
        assertEquals(12, rainOverlays(controller.get()).get(0).numFrames());

        prefs().edit().putBoolean("isAnimating", false).commit();
        // Writing the preference alone changes nothing. The pause and resume make the activity
        // start a new task, whose type is checked before the task runs.
        controller.pause().resume();
        assertTrue(app().getTaskHandle() instanceof DownloadStaticImageTask);
        runDownloads();
        // Still one rain overlay: the twelve-frame overlay was replaced, not kept beside the new
        // one.
        assertEquals(1, rainOverlays(controller.get()).size());
        assertEquals(1, rainOverlays(controller.get()).get(0).numFrames());

        prefs().edit().putBoolean("isAnimating", true).commit();
        controller.pause().resume();
        assertTrue(app().getTaskHandle() instanceof DownloadAnimatedImageTask);
        runDownloads();
        assertEquals(1, rainOverlays(controller.get()).size());
        assertEquals(12, rainOverlays(controller.get()).get(0).numFrames());
        controller.pause();
    }

    @Test
    public void refreshesOnlyWhenStale() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        assertTrue(app().getTaskHandle() instanceof DownloadStaticImageTask);
        runDownloads();
        // A resume right after a refresh starts no task, so the handle stays null.
        controller.pause().resume();
        assertNull(app().getTaskHandle());

        // Moves the last refresh back by 300001 ms, one millisecond over five minutes, so the next
        // resume treats the radar as stale.
        controller.get()._lastRefreshTimestamp -= 5 * 60000 + 1;
        controller.pause().resume();
        assertTrue(app().getTaskHandle() instanceof DownloadStaticImageTask);
        runDownloads();

        prefs().edit().putBoolean("isAnimating", true).commit();
        // CheckDownloadTask runs here on a plain thread, as a timer would. On that thread it
        // neither touches the map nor starts a task, and only posts work to the main looper.
        Thread timer = new Thread(controller.get().new CheckDownloadTask());
        timer.start();
        timer.join();
        assertEquals(1, rainOverlays(controller.get()).size());  // the timer thread leaves the map alone
        assertNull(app().getTaskHandle());
        // Idling the main looper runs the posted work. The task it starts is static even though
        // isAnimating is now true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app().getTaskHandle() instanceof DownloadStaticImageTask);
    }

    @Test
    public void rotationKeepsFramesAndRunningDownload() {
        prefs().edit().putBoolean("isAnimating", true).commit();
        ActivityController<MainActivity> controller = startMain();
        runDownloads();
        RainRadarOverlay before = rainOverlays(controller.get()).get(0);

        // recreate destroys and rebuilds the activity as a rotation does. The frames and corners
        // carry over, no new download starts and the new overlay animates.
        controller.recreate();
        assertNull(app().getTaskHandle());
        RainRadarOverlay after = rainOverlays(controller.get()).get(0);
        assertEquals(before.getFrames(), after.getFrames());
        assertEquals(before.getTL().getLatitudeE6(), after.getTL().getLatitudeE6());
        assertEquals(before.getBR().getLongitudeE6(), after.getBR().getLongitudeE6());
        assertNotNull(after._timer);
        controller.pause();

        prefs().edit().putBoolean("isAnimating", false).commit();
        // The static download is still queued when the activity is recreated, and runDownloads
        // delivers it to the new instance as one overlay.
        controller = startMain();
        controller.recreate();
        runDownloads();
        assertEquals(1, rainOverlays(controller.get()).size());
        controller.pause();

        // rotated after two of the twelve frames have landed
        prefs().edit().putBoolean("isAnimating", true).commit();
        controller = startMain();
        // Only the first queued task and two main-looper messages run, instead of the whole
        // runDownloads. After the recreate, the remaining work must still end in one overlay of
        // all twelve frames.
        pending.remove(0).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.recreate();
        runDownloads();
        assertEquals(1, rainOverlays(controller.get()).size());
        assertEquals(12, rainOverlays(controller.get()).get(0).numFrames());
        controller.pause();
    }

    @Test
    public void bannerGetsActivityOnlyWhenEnabled() {
        MainActivity activity = startMain().get();
        // The banner is off by default, so the stub layout never receives an interface.
        assertNull(ReflectionHelpers.getField(activity.findViewById(R.id.adwhirl_layout), "adWhirlInterface"));
        prefs().edit().putBoolean("bannerEnabled", true).commit();
        activity = startMain().get();
        assertSame(activity, ReflectionHelpers.getField(activity.findViewById(R.id.adwhirl_layout), "adWhirlInterface"));
    }
}
