/*
 * Shared base of the radar download tasks, which are AsyncTasks. It holds the MainActivity that
 * the callbacks update and BitmapFactory options with scaling turned off. It also offers a
 * blocking image fetch that does network I/O, so it belongs in doInBackground. A network or decode
 * failure comes back as null, so subclasses test the result instead of catching exceptions.
 */
package jalronia.alexey.rainmapsg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the radar download tasks: the activity whose map they update
 * and the image download they share
 */
public abstract class RainMapDownloadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final static String TAG = "com.example.rainmap.RainMapSg.RainMapDownloadTask";

	/**
	 * The activity that the callbacks update; MainActivity points it at itself again after a rotation.
	 */
	MainActivity activity;
	/**
	 * Decodes the background and border resources at their own pixel size, so they match the
	 * downloaded image.
	 */
	final BitmapFactory.Options options = new BitmapFactory.Options();

	RainMapDownloadTask() {
		options.inScaled = false;
	}

	/**
	 * Fetches and decodes an image; null when either fails.
	 */
	protected Bitmap loadImageFromNetwork(String url) {
		try {
			// openStream uses the JVM's http.proxyHost and http.proxyPort settings, which is how
			// the tests send these URLs to a local server.
			InputStream in = new URL(url).openStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					Log.e(TAG, "Could not decode " + url);
				}
				return bitmap;
			} finally {
				// Closing in finally releases the stream even if decoding throws. An IOException
				// from close overrides the return and is caught below, so it also yields null.
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not download " + url + ": " + e);
			return null;
		}
	}
}
