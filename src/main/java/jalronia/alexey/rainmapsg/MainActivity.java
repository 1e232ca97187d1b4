package jalronia.alexey.rainmapsg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.adwhirl.AdWhirlLayout;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends MapActivity implements AdWhirlLayout.AdWhirlInterface {

	/**
	 * The download tasks read "alpha" and "isAnimating" from this same preferences file.
	 */
	final static public  String PREFS_NAME = "com.example.rainmap.RainMapSg.pref";
	private final static String TAG = "com.example.rainmap.RainMapSg";
	
	Timer _autoRefreshTimer;
	MyLocationOverlay myLocationOverlay;
	long _lastRefreshTimestamp;
	/**
	 * 300000 ms, that is five minutes. It serves both as the age limit for a refresh and as the
	 * timer period.
	 */
	private final static long UPDATE_INTERVAL = 60000 * 5; //ms


	static {
		// Loaded once per process. A failure is only logged, yet the OpenCV calls in the download
		// tasks depend on it.
		if (!OpenCVLoader.initDebug()) {
			Log.e(TAG, "Could not load OpenCV");
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// This must come before setContentView, or Android throws.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		setContentView(R.layout.activity_main);
		setProgressBarIndeterminateVisibility(false);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// Configure the map display options
		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		// and now for the location marker...
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);

		// Restore the downloaded frames after rotation (see the details in onSaveInstanceState)
		RainRadarOverlay rainMapOverlay = null;
		if (savedInstanceState != null) {
			
			Log.v(TAG, "Retrieving data...");

			// Saved frames older than UPDATE_INTERVAL are not restored; onResume then starts a
			// fresh download.
			_lastRefreshTimestamp = savedInstanceState.getLong("_lastRefreshTimestamp");
			// check if we still need to reload the map (cache)
			boolean needToUpdate = needToUpdate();
			
			if (!needToUpdate) {
				int nOverlays = savedInstanceState.getInt("nOverlays");
				for (int i=0; i<nOverlays; i++) {
					// The keys must match onSaveInstanceState exactly, spellings included. Each
					// list needs at least one frame, because the first one builds the overlay.
					ArrayList<Bitmap> bitmaps = savedInstanceState.getParcelableArrayList("overlay"+i);
					GeoPoint TL = new GeoPoint(savedInstanceState.getInt("TL.lattitude"+i), savedInstanceState.getInt("TL.longtitude"+i));
					GeoPoint BR = new GeoPoint(savedInstanceState.getInt("BR.lattitude"+i), savedInstanceState.getInt("BR.longtitude"+i));
					rainMapOverlay = new RainRadarOverlay(TL, BR, bitmaps.get(0));
					for (int j=1; j<bitmaps.size(); j++) {
						rainMapOverlay.addFrame(bitmaps.get(j));
					}
					rainMapOverlay.setAlpha(settings.getInt("alpha", 200));
					mapView.getOverlays().add(rainMapOverlay);
					// resume the animation if it is enabled
					if (settings.getBoolean("isAnimating", false)) {
						rainMapOverlay.startAnimation();
					}
				}
			}
		}

		// connect to the application's class (to check if there is an active asynctask)
		RainMapApplication application = (RainMapApplication) getApplicationContext();
		// A task from the previous instance keeps running. Pointing it at this instance makes its
		// callbacks update the current MapView.
		if (application.getTaskHandle() != null) {
			setProgressBarIndeterminateVisibility(true);
			// reconnect the active task to the current (latest) activity
			((RainMapDownloadTask) application.getTaskHandle()).activity = this;
			// an animated task adds its later frames to the overlay restored on this map
			if (application.getTaskHandle() instanceof DownloadAnimatedImageTask) {
				((DownloadAnimatedImageTask) application.getTaskHandle()).overlay = rainMapOverlay;
			}
		}

		AdWhirlLayout adWhirlLayout = (AdWhirlLayout)findViewById(R.id.adwhirl_layout);
		// Ads are wired up only when "bannerEnabled" is true, and the default is off.
		if (settings.getBoolean("bannerEnabled", false)) {
		  adWhirlLayout.setAdWhirlInterface(this);
		}

	}
	// save downloaded frames while rotating screen (orientation change) instead of reload them
	public void onSaveInstanceState (Bundle toSave) {
		super.onSaveInstanceState(toSave);
		
		Log.v(TAG, "Retaining data...");

		toSave.putLong("_lastRefreshTimestamp", _lastRefreshTimestamp);
		
		//save bitmaps
		MapView mapView = (MapView) findViewById(R.id.mapview);
		// Counts rain overlays only, so the saved indices run from 0 to nOverlays-1 without gaps.
		int nOverlays = 0;
		// check all overlays (if not rain-radar - just skip it)
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof RainRadarOverlay) {
				toSave.putParcelableArrayList("overlay"+nOverlays, ((RainRadarOverlay)overlay).getFrames());
				toSave.putInt("TL.lattitude"+nOverlays, ((RainRadarOverlay)overlay).getTL().getLatitudeE6());
				toSave.putInt("TL.longtitude"+nOverlays, ((RainRadarOverlay)overlay).getTL().getLongitudeE6());
				toSave.putInt("BR.lattitude"+nOverlays, ((RainRadarOverlay)overlay).getBR().getLatitudeE6());
				toSave.putInt("BR.longtitude"+nOverlays, ((RainRadarOverlay)overlay).getBR().getLongitudeE6());
				nOverlays++;
			}
		}

		toSave.putInt("nOverlays", nOverlays);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		myLocationOverlay.enableCompass();
		myLocationOverlay.enableMyLocation();
		
		// A cancelled Timer cannot be rescheduled, so each resume makes a new one. The first check
		// runs one interval after resuming.
		_autoRefreshTimer = new Timer();
		CheckDownloadTask checkDownloadTask = new CheckDownloadTask();
		_autoRefreshTimer.scheduleAtFixedRate(checkDownloadTask, UPDATE_INTERVAL, UPDATE_INTERVAL);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		MapView mapView = (MapView) findViewById(R.id.mapview);
		// Iterates a copy: the Download methods below remove rain overlays from the map's list.
		for (Overlay overlay : new ArrayList<Overlay>(mapView.getOverlays())) {
			if (overlay instanceof RainRadarOverlay) {
				RainMapApplication application = (RainMapApplication) getApplicationContext();
				if (settings.getBoolean("isAnimating", false) ) {
					// Animation is on but the overlay will not animate, so a running static
					// download is cancelled and frames are fetched instead.
					if ( !((RainRadarOverlay)overlay).startAnimation() ) {
						if (application.getTaskHandle() instanceof DownloadStaticImageTask) {
							application.getTaskHandle().cancel(true);
							application.setTaskHandle(null);						
						}
						DownloadAnimatedImage();
					}
					else {
						((RainRadarOverlay)overlay).setAlpha(settings.getInt("alpha", 200));
					}
				}
				else {
					// Animation is off but the overlay holds several frames, so a running animated
					// download is cancelled and the single image is fetched.
					if ( ((RainRadarOverlay)overlay).getFrames().size() > 1) {
						if (application.getTaskHandle() instanceof DownloadAnimatedImageTask) {
							application.getTaskHandle().cancel(true);
							application.setTaskHandle(null);
						}
						DownloadStaticImage();
					}
					else {
						((RainRadarOverlay)overlay).setAlpha(settings.getInt("alpha", 200));
					}
				}
			}
		}

	    // check if we should autorefresh
		if ( needToUpdate() ) {
			// If a mode switch above already started a task, these calls return at once because
			// the handle is set.
			if (settings.getBoolean("isAnimating", false)) {
				DownloadAnimatedImage();
			} else {
				DownloadStaticImage();
			}
		}
	}

	public void onPause() {
		super.onPause();
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();	
		// Paired with onResume, which creates a new timer.
		_autoRefreshTimer.cancel();
		_autoRefreshTimer = null;
		stopOverlayAnimation();
	}
	public void stopOverlayAnimation() {
		MapView mapView = (MapView) findViewById(R.id.mapview);
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof RainRadarOverlay) {
				((RainRadarOverlay)overlay).stopAnimation();
			}
		}
	}
	public void adWhirlGeneric(){
	}

	/**
	 * Without a saved timestamp the value is 0, so a fresh start always downloads.
	 */
	private boolean needToUpdate() {
		return (System.currentTimeMillis() - _lastRefreshTimestamp) > UPDATE_INTERVAL;
	}

	
	public void DownloadStaticImage() {
		/* Checks if there is an unfinished async task and starts new one.
		 * Also removing all old overlays */
		RainMapApplication application = (RainMapApplication) getApplicationContext();
		// Only one download at a time: the handle is set before execute and cleared in the task's
		// onPostExecute.
		if (application.getTaskHandle() != null) {	
			return;
		}
		
		MapView mapView = (MapView) findViewById(R.id.mapview);
		for (int i=0; i< mapView.getOverlays().size(); i++) {
			// Old rain overlays are removed before the new task adds its own.
			if (mapView.getOverlays().get(i) instanceof RainRadarOverlay)
				mapView.getOverlays().remove(i);
		}
		
		DownloadStaticImageTask downloadStaticImageTask = new DownloadStaticImageTask();
		downloadStaticImageTask.activity = this;
		application.setTaskHandle(downloadStaticImageTask);
		downloadStaticImageTask.execute();
	}
	public void DownloadAnimatedImage() {
		/* Checks if there is an unfinished async task and starts new one.
		 * Also removing all old overlays */
		RainMapApplication application = (RainMapApplication) getApplicationContext();
		if (application.getTaskHandle() != null) {	
			return;
		}
		
		MapView mapView = (MapView) findViewById(R.id.mapview);
		for (int i=0; i< mapView.getOverlays().size(); i++) {
			if (mapView.getOverlays().get(i) instanceof RainRadarOverlay)
				mapView.getOverlays().remove(i);
		}
		DownloadAnimatedImageTask downloadAnimatedImageTask = new DownloadAnimatedImageTask();
		downloadAnimatedImageTask.activity = this;
		application.setTaskHandle(downloadAnimatedImageTask);
		downloadAnimatedImageTask.execute();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	class CheckDownloadTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread, so the download starts on the UI thread. It always asks
			// for the static image, whatever "isAnimating" says.
			Log.v(TAG, "Autoupdating...");
			runOnUiThread( new Runnable() {
			    public void run() {
			        DownloadStaticImage();
			    }
			});
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_settings:
				Intent i = new Intent(this, OptionsActivity.class);
				startActivity(i);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
}
