/*
 * Tests RainRadarOverlay on its own with 4x4 solid bitmaps inside a fixed box around Singapore.
 * Drawing stretches the frame between the projected corners at the set alpha and leaves the rest
 * of the screen untouched. The animation needs at least two frames, advances on its own timer
 * thread and returns to the first frame when stopped.
 */
package jalronia.alexey.rainmapsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;

public class RainRadarOverlayTest extends AppTestBase {
    private static final GeoPoint TL = new GeoPoint(1502775, 103615758);
    private static final GeoPoint BR = new GeoPoint(1220835, 104089358);

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void drawsFrameInsideProjectedCornersWithAlpha() {
        MapView mapView = (MapView) startMain().get().findViewById(R.id.mapview);
        RainRadarOverlay overlay = new RainRadarOverlay(TL, BR, solid(Color.RED));
        overlay.setAlpha(128);
        // An offscreen bitmap the size of the map lets the test read back the drawn pixels.
        Bitmap screen = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen), mapView, false);

        Point tl = mapView.getProjection().toPixels(TL, null);
        Point br = mapView.getProjection().toPixels(BR, null);
        // The midpoint of the projected corners always lies inside the drawn frame.
        int inside = screen.getPixel((tl.x + br.x) / 2, (tl.y + br.y) / 2);
        // A delta of 1 allows for rounding when the alpha of 128 is blended.
        assertEquals(128, Color.alpha(inside), 1);
        assertEquals(255, Color.red(inside));
        // Pixels just outside both corners stay 0, fully transparent, so nothing is drawn beyond
        // the box.
        assertEquals(0, screen.getPixel(tl.x - 2, tl.y - 2));
        assertEquals(0, screen.getPixel(br.x + 1, br.y + 1));
    }

    @Test
    public void animationCyclesFramesAndStopsAtFirst() throws Exception {
        RainRadarOverlay overlay = new RainRadarOverlay(TL, BR, solid(Color.RED));
        // With a single frame there is nothing to cycle, so startAnimation returns false and
        // starts nothing.
        assertFalse(overlay.startAnimation());
        overlay.addFrame(solid(Color.BLUE));
        assertTrue(overlay.startAnimation());
        // Polls up to 50 times every 100 ms, about five seconds, for the timer thread to move off
        // frame 0.
        for (int i = 0; i < 50 && overlay._currentFrame == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, overlay._currentFrame);
        overlay.stopAnimation();
        // Stopping resets to frame 0 and clears _timer, so a stopped overlay shows the first
        // frame.
        assertEquals(0, overlay._currentFrame);
        assertNull(overlay._timer);
    }
}
