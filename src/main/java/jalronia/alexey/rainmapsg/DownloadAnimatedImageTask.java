package jalronia.alexey.rainmapsg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

/* Downloads the radar animation frames, cleans them up and adds them
 * to a single rain overlay on the map */
public class DownloadAnimatedImageTask extends RainMapDownloadTask<Void, Bitmap, Void> {
	private final static String TAG = "com.example.rainmap.RainMapSpb.DownloadAnimatedImageTask";
	RainRadarOverlay overlay = null;

	@Override
	protected void onPreExecute() {
		// Cleared so that the first frame published by this run builds a new overlay instead of
		// being appended to an old one.
		overlay = null;
		activity.runOnUiThread( new Runnable() {
		    public void run() {
		        activity.setProgressBarIndeterminateVisibility(true);
		    }
		});
	}
	@Override
	protected Void doInBackground(Void... param) {
		// Process-wide property: it turns off HTTP connection reuse for every later request in the
		// app, not only for this task.
		System.setProperty("http.keepAlive", "false");

		// iterate all radar frames from the oldest to the newest
		for (int frame = 11; frame >=0; frame-- ) {
			// Twelve frames, indices 11 down to 0. Each one is processed and published as soon as
			// it arrives, so the overlay grows while the rest are still downloading.
			Bitmap rawRain = loadImageFromNetwork("http://app2.nea.gov.sg/data/dt/xml/Weather_Information/Rain_Areas/animation/rainareas"+frame+".gif");
			Bitmap rainMap = (rawRain != null) ? processImage(rawRain) : null;
			if (rainMap != null) {
				publishProgress(rainMap);
			}
			else {
				// A frame that failed to download or to process is skipped with a toast and the loop
				// goes on, so the overlay can end up with fewer than twelve frames.
				activity.runOnUiThread( new Runnable() {
				    public void run() {
						Toast.makeText(activity,  R.string.frame_download_fail, Toast.LENGTH_SHORT).show();
				    }
				});
			}
		}
		return null;
	}
	@Override
    protected void onProgressUpdate (Bitmap... progress) {
		if (progress.length > 0) {
			MapView mapView = (MapView) activity.findViewById(R.id.mapview);
			if (overlay == null) {
				// GeoPoint takes microdegrees: 1746185 is 1.746185° latitude and 103403418 is
				// 103.403418° longitude.
				GeoPoint TL = new GeoPoint(1746185, 103403418);
				GeoPoint BR = new GeoPoint(1016885, 104427168);
				overlay = new RainRadarOverlay(TL, BR, progress[0]);
				SharedPreferences settings = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
				overlay.setAlpha(settings.getInt("alpha", 200));
				mapView.getOverlays().add(overlay);
				mapView.invalidate();
				activity._lastRefreshTimestamp = System.currentTimeMillis(); // we updated
			}
			else {
				overlay.addFrame(progress[0]);
				// set animation in case we created the overlay before downloading the frames
				SharedPreferences settings = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
				if (settings.getBoolean("isAnimating", false)) {
					overlay.startAnimation();					
				}
				Log.v(TAG, "Adding frame to overlay... " + overlay.numFrames() + " frames in total.");
			}
		}
    }
	protected void onPostExecute (Void result) {
		activity.runOnUiThread( new Runnable() {
		    public void run() {
		        // Clearing the handle lets MainActivity start the next download, since its
		        // Download methods return early while a handle is set.
		        RainMapApplication application = (RainMapApplication) activity.getApplicationContext();
		        application.setTaskHandle(null);
		    	activity.setProgressBarIndeterminateVisibility(false);
		    }
		});
    }	
	
	// Removes the map background and borders from a radar frame and makes the empty areas transparent
	private Bitmap processImage(Bitmap bmp) {
		Mat image = new Mat();
		try {
			// Converted to ARGB_8888 so bitmapToMat gives a four-channel Mat like the background
			// resource. The compare below needs equal size and type. Any load failure drops the
			// frame with null.
			Bitmap bm = bmp.copy(Bitmap.Config.ARGB_8888, false);
			Utils.bitmapToMat(bm, image);		
		}
		catch (Exception e) {
			Log.e(TAG, "Utils.bitmapToMat() throws an exception: " + e.getMessage());
			return null;
		}

		Mat backgroundImage = new Mat();
		try {
			Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.raw.animated_background, options);
			Utils.bitmapToMat(bm.copy(Bitmap.Config.ARGB_8888, false), backgroundImage);
		}
		catch (Exception e) {
			Log.e(TAG, "Utils.loadResource() throws an exception: " + e.getMessage());
			return null;
		}

		Mat bordersImage = new Mat();
		try {
			Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.raw.animated_borders, options);
			Utils.bitmapToMat(bm.copy(Bitmap.Config.ARGB_8888, false), bordersImage);
		}
		catch (Exception e) {
			Log.e(TAG, "Utils.loadResource() throws an exception: " + e.getMessage());
			return null;
		}			
		//gray scale from color
		Imgproc.cvtColor(bordersImage, bordersImage, Imgproc.COLOR_RGBA2GRAY);

		Mat backgroundMatch = new Mat();
		// CMP_EQ gives 255 in each channel that equals the background. ANDing the first three
		// channels marks pixels that match in every colour channel, whatever their alpha.
		Core.compare(image, backgroundImage, backgroundMatch, Core.CMP_EQ);
		List<Mat> channels = new ArrayList<Mat>();
		Core.split(backgroundMatch, channels);
		Mat mask = channels.get(0);
		Core.bitwise_and(mask, channels.get(1), mask);
		Core.bitwise_and(mask, channels.get(2), mask);
					
		// don't let inpaint affect the frame (crops by 41 pixels at top and 14 at the bottom)
		mask.submat(new org.opencv.core.Rect(0,0,524,41)).setTo(new Scalar(255));
		// Rows 0–40 and 360–373, across 524 columns, are forced into the mask.
		mask.submat(new org.opencv.core.Rect(0,360,524,14)).setTo(new Scalar(255));
		// join all masks together
		Core.add(mask, bordersImage, mask);
	
		// Core.add saturates at 255, so the sum is a union of the masks. Everything in it
		// (background, strips and borders) is painted black.
		image.setTo(new Scalar(0.0, 0.0, 0.0), mask);
		
		// The inpaint below uses only the border mask. Border pixels are filled from their
		// neighbours, while background pixels stay black and turn transparent later.
		Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB); // drop the alpha channel
		
		// inpaint the image
		Photo.inpaint(image, bordersImage, image, 1.0, Photo.INPAINT_NS);

		// make transparent image
		Mat alphaMask = new Mat();
		// Any pixel still pure black in all three channels becomes fully transparent, including
		// black pixels that came from the radar.
		Core.compare(image, new Scalar(0,0,0), alphaMask, Core.CMP_EQ);
		channels.clear();
		Core.split(alphaMask, channels);
		Mat transparentMask = channels.get(0);
		Core.bitwise_and(transparentMask, channels.get(1), transparentMask);
		Core.bitwise_and(transparentMask, channels.get(2), transparentMask);
		
		//add the alpha channel back
		Imgproc.cvtColor(image, image, Imgproc.COLOR_RGB2RGBA);
		image.setTo(new Scalar(0,0,0, 0), transparentMask);
		
		// The output size follows the processed Mat. The method returns null when the conversion
		// fails.
		Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);

		try {
	        Utils.matToBitmap(image, bitmap);
	    }
	    catch (Exception e) {
	        Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
	        bitmap.recycle();
	        bitmap = null;
	    }
        return bitmap;
	}
}
