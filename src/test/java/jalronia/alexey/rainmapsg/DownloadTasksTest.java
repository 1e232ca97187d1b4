/*
 * Checks what each download task leaves on the map once runDownloads releases it. The static task
 * gives one frame with the sample's corners, transparent background and intact rain. An empty
 * server gives a failure dialog and no overlay. The animated task gives twelve frames and a
 * running timer. A missing frame is skipped with a toast. The tests also check that the
 * application's task handle is cleared, and animated tests stop the timer so it does not outlive
 * the test.
 */
package jalronia.alexey.rainmapsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTasksTest extends AppTestBase {
    /**
     * Frame pixels are compared with this value exactly, so any change to the rain colour during
     * cleaning fails the test.
     */
    private static final int RAIN = 0xff0096ff;

    @Test
    public void staticRadarLandsCleanedAtItsCorners() {
        MainActivity activity = startMain().get();
        runDownloads();

        List<RainRadarOverlay> overlays = rainOverlays(activity);
        assertEquals(1, overlays.size());
        RainRadarOverlay overlay = overlays.get(0);
        assertEquals(1502775, overlay.getTL().getLatitudeE6());
        assertEquals(104089358, overlay.getBR().getLongitudeE6());
        Bitmap frame = overlay.getFrames().get(0);
        // Shifting right by 24 with >>> gives the alpha byte unsigned, and 0 means the pixel was
        // made fully transparent.
        assertEquals(0, frame.getPixel(10, 100) >>> 24);  // background
        assertEquals(0, frame.getPixel(150, 5) >>> 24);   // top strip
        assertEquals(RAIN, frame.getPixel(90, 60));        // rain keeps its colour
        assertEquals(RAIN, frame.getPixel(90, 72));  // border inside the rain is inpainted
        assertNull(app().getTaskHandle());
    }

    @Test
    public void failedStaticDownloadShowsDialog() throws Exception {
        // The temporary folder is empty, so the server answers 404 and the static download fails.
        serve(tmp.getRoot());
        MainActivity activity = startMain().get();
        runDownloads();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.download_fail), org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(0, rainOverlays(activity).size());
        assertNull(app().getTaskHandle());
    }

    @Test
    public void animatedRadarCollectsFramesAndAnimates() {
        // Set before startMain so that the activity's first download is the animated one.
        prefs().edit().putBoolean("isAnimating", true).commit();
        MainActivity activity = startMain().get();
        runDownloads();

        List<RainRadarOverlay> overlays = rainOverlays(activity);
        assertEquals(1, overlays.size());
        RainRadarOverlay overlay = overlays.get(0);
        assertEquals(1746185, overlay.getTL().getLatitudeE6());
        assertEquals(104427168, overlay.getBR().getLongitudeE6());
        assertEquals(12, overlay.numFrames());
        for (Bitmap frame : overlay.getFrames()) {
            assertEquals(0, frame.getPixel(10, 100) >>> 24);
        }
        // A non-null _timer shows the animation was started once the frames had arrived.
        assertNotNull(overlay._timer);
        assertNull(app().getTaskHandle());
        overlay.stopAnimation();
    }

    @Test
    public void missingFrameIsSkippedWithToast() throws Exception {
        File folder = new File(tmp.getRoot(), ANIMATION);
        folder.mkdirs();
        // Only frames 0 to 10 are copied, so one of the twelve requested frames is not found. A
        // count of 11 shows that the failed frame is dropped while the animation still forms from
        // the rest.
        for (int frame = 0; frame < 11; frame++) {
            String name = "rainareas" + frame + ".gif";
            Files.copy(new File(SAMPLES, ANIMATION + name).toPath(), new File(folder, name).toPath());
        }
        serve(tmp.getRoot());
        prefs().edit().putBoolean("isAnimating", true).commit();
        MainActivity activity = startMain().get();
        runDownloads();

        assertEquals(11, rainOverlays(activity).get(0).numFrames());
        assertEquals(activity.getString(R.string.frame_download_fail), ShadowToast.getTextOfLatestToast());
        rainOverlays(activity).get(0).stopAnimation();
    }
}
