/*
 * Checks that OptionsActivity shows the saved animation and alpha settings and writes each change
 * to the shared preferences at once. MainActivity then applies those changes on its next resume.
 * The map activity is paused before the options open, as when the user leaves the map for the
 * settings.
 */
package jalronia.alexey.rainmapsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OptionsActivityTest extends AppTestBase {

    @Test
    public void savedOptionsShowAndReachTheMap() {
        ActivityController<MainActivity> main = startMain();
        runDownloads();
        prefs().edit().putBoolean("isAnimating", true).putInt("alpha", 100).commit();
        main.pause();

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) options.findViewById(R.id.ToggleButtonAnimation);
        SeekBar seekBar = (SeekBar) options.findViewById(R.id.seekBarAlpha);
        assertTrue(toggle.isChecked());
        assertEquals(100, seekBar.getProgress());
        // The seek bar spans the full 0 to 255 alpha range.
        assertEquals(255, seekBar.getMax());

        toggle.performClick();
        assertFalse(prefs().getBoolean("isAnimating", true));
        seekBar.setProgress(50);
        // setProgress does not call onStopTrackingTouch, and the alpha is saved from that
        // callback, so the test calls it directly.
        options.onStopTrackingTouch(seekBar);
        assertEquals(50, prefs().getInt("alpha", 0));

        main.resume();
        // The new alpha reaches the existing overlay. With animation off, a single frame and a
        // null task handle show that the resume started no download.
        assertEquals(50, rainOverlays(main.get()).get(0)._alpha);
        assertEquals(1, rainOverlays(main.get()).get(0).numFrames());
        assertEquals(null, app().getTaskHandle());
    }
}
