/*
 * Downloads one radar image in the background, removes its map background and borders, and makes
 * the empty pixels transparent. On the UI thread it either adds the result as a rain overlay with
 * the saved alpha or shows a failure alert. Either way it then clears the application's task
 * handle and hides the progress spinner, so a new download can start.
 */
package jalronia.alexey.rainmapsg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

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

public class DownloadStaticImageTask extends RainMapDownloadTask<Void, Void, Bitmap> {
	private final static String TAG = "com.example.rainmap.RainMapSg.DownloadStaticImageTask";
	
	protected void onPreExecute() {
		activity.runOnUiThread( new Runnable() {
		    public void run() {
		        activity.setProgressBarIndeterminateVisibility(true);
		    }
		});
	}
	protected Bitmap doInBackground(Void... params) {
		System.setProperty("http.keepAlive", "false");
		// A null raw image skips processing and returns null, which onPostExecute reports as a
		// failed download.
		Bitmap rawRain = loadImageFromNetwork("http://app2.nea.gov.sg/data/dt/xml/rainlocation_map.gif");
		return (rawRain != null) ? processImage(rawRain) : null;
	}
 
	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			final MapView mapView = (MapView) activity.findViewById(R.id.mapview);		
			// GeoPoint takes latitude and longitude in millionths of a degree; these two corners
			// stretch the bitmap over that map rectangle.
			final GeoPoint TL = new GeoPoint(1502775, 103615758);	// the top left corner
			final GeoPoint BR = new GeoPoint(1220835, 104089358);	// the bottom right corner
			RainRadarOverlay rainMapOverlay = new RainRadarOverlay(TL, BR, result);
			SharedPreferences settings = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
			rainMapOverlay.setAlpha(settings.getInt("alpha", 200));
			mapView.getOverlays().add(rainMapOverlay);
			mapView.invalidate();
			// Recording the refresh time makes MainActivity.needToUpdate wait another
			// UPDATE_INTERVAL before it asks for a new download.
			activity._lastRefreshTimestamp = System.currentTimeMillis();
		} else {
			Log.e(TAG, "Could not download static image");
			activity.runOnUiThread( new Runnable() {
			    public void run() {
					AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
					alertDialog.setTitle(R.string.download_fail);
					alertDialog.setMessage(activity.getResources().getString(R.string.download_fail_try_again));
					alertDialog.show();
			    }
			});
		}
		
		// This runs after both branches, because DownloadStaticImage and DownloadAnimatedImage
		// return early while any task handle is set.
		activity.runOnUiThread( new Runnable() {
			
		    public void run() {
		        RainMapApplication application = (RainMapApplication) activity.getApplicationContext();
		        application.setTaskHandle(null);
		        activity.setProgressBarIndeterminateVisibility(false);
		    }
		});
	}	
 
	// Removes the map background and borders from the radar image and makes the empty areas transparent
	private Bitmap processImage(Bitmap bmp) {
		Mat image = new Mat();
		try {
			// Copying to ARGB_8888 gives a four-channel RGBA Mat, so it can be compared channel by
			// channel with the background image.
			Bitmap bm = bmp.copy(Bitmap.Config.ARGB_8888, false);
			Utils.bitmapToMat(bm, image);		
		}
		catch (Exception e) {
			Log.e(TAG, "Utils.bitmapToMat() throws an exception: " + e.getMessage());
			return null;
		}

		Mat backgroundImage = new Mat();
		try {
			Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.raw.static_background, options);
			Utils.bitmapToMat(bm.copy(Bitmap.Config.ARGB_8888, false), backgroundImage);
		}
		catch (Exception e) {
			Log.e(TAG, "Utils.loadResource() throws an exception: " + e.getMessage());
			return null;
		}

		Mat bordersImage = new Mat();
		try {
			Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.raw.static_borders, options);
			Utils.bitmapToMat(bm.copy(Bitmap.Config.ARGB_8888, false), bordersImage);
		}
		catch (Exception e) {
			Log.e(TAG, "Utils.loadResource() throws an exception: " + e.getMessage());
			return null;
		}			
		//gray scale from color
		Imgproc.cvtColor(bordersImage, bordersImage, Imgproc.COLOR_RGBA2GRAY);

		Log.i(TAG, image.rows() + "x"+image.cols()+":"+image.type() +
				   " " + backgroundImage.rows() + "x"+backgroundImage.cols()+":"+backgroundImage.type());
		Mat backgroundMatch = new Mat();
		// CMP_EQ writes 255 in each channel where the pixel equals the background. ANDing the
		// first three channels marks only pixels whose RGB all match: (10,20,30) against
		// (10,20,31) gives 255,255,0, so that pixel is kept.
		Core.compare(image, backgroundImage, backgroundMatch, Core.CMP_EQ);
		List<Mat> channels = new ArrayList<Mat>();
		Core.split(backgroundMatch, channels);
		Mat mask = channels.get(0);
		Core.bitwise_and(mask, channels.get(1), mask);
		Core.bitwise_and(mask, channels.get(2), mask);
					
		// don't let inpaint affect the frame (crops by 15 pixels at top)
		mask.submat(new org.opencv.core.Rect(0,0,202,15)).setTo(new Scalar(255));

		// join all masks together
		Core.add(mask, bordersImage, mask);
	
		// Background, border and frame pixels become pure black, and the later transparency step
		// relies on that marker.
		image.setTo(new Scalar(0.0, 0.0, 0.0), mask);
		
		Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB); // drop the alpha channel
		
		// inpaint the image
		Photo.inpaint(image, bordersImage, image, 1.0, Photo.INPAINT_NS);

		// make transparent image
		Mat alphaMask = new Mat();
		// After inpainting, only pixels that are still exactly black in all three channels count
		// as empty; any inpainted colour stays opaque.
		Core.compare(image, new Scalar(0,0,0), alphaMask, Core.CMP_EQ);
		channels.clear();
		Core.split(alphaMask, channels);
		Mat transparentMask = channels.get(0);
		Core.bitwise_and(transparentMask, channels.get(1), transparentMask);
		Core.bitwise_and(transparentMask, channels.get(2), transparentMask);
		
		//add the alpha channel back
		Imgproc.cvtColor(image, image, Imgproc.COLOR_RGB2RGBA);
		// Alpha is zeroed along with the colour, so the empty areas show the map underneath.
		image.setTo(new Scalar(0,0,0, 0), transparentMask);
		
		Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);

		try {
	        Utils.matToBitmap(image, bitmap);
	    }
	    catch (Exception e) {
	        Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
	        // The half-written bitmap is recycled and null is returned, which onPostExecute shows
	        // as a download failure.
	        bitmap.recycle();
	        bitmap = null;
	    }
        return bitmap;
	}
}
