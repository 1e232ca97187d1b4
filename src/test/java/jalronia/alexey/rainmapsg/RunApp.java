/*
 * Unlike AppTestBase, it leaves the AsyncTask executor alone, so the download runs in the
 * background. Meanwhile the loop sleeps and idles the main looper to deliver the result. A null
 * task handle marks the end, with a limit of 300 rounds of 100 ms, about thirty seconds. The whole
 * decor view is then drawn into a bitmap, so the PNG shows the map with its overlays.
 */
package jalronia.alexey.rainmapsg;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import nea.RadarImageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the host: serves the sample radar images of stubs/nea/www,
 * runs MainActivity until its static radar has landed and saves the screen as a PNG.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        RadarImageServer server = new RadarImageServer(AppTestBase.SAMPLES);
        server.useAsProxy();
        MainActivity activity = AppTestBase.startMain().get();
        RainMapApplication app = AppTestBase.app();
        for (int i = 0; i < 300 && app.getTaskHandle() != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
