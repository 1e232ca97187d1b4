/*
 * Shows the options screen and stores its two controls in the preference file named by
 * MainActivity.PREFS_NAME, the animation toggle as "isAnimating" and the alpha seek bar as
 * "alpha". onCreate loads both values into the widgets, defaulting to false and 200, and the other
 * methods write them back.
 */
package jalronia.alexey.rainmapsg;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

/**
 * Activity which displays options that define
 * application behavior (e.g. animation)
 */
public class OptionsActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Not used: "isAnimating" and "alpha" are read and written in MainActivity.PREFS_NAME, the
	 * single preference file that the map screen and the download tasks read.
	 */
	public static final String PREFS_NAME = "com.jalronia.alexey.RainMapSg.pref";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
		((ToggleButton)findViewById(R.id.ToggleButtonAnimation)).setChecked(settings.getBoolean("isAnimating", false));
		((SeekBar)findViewById(R.id.seekBarAlpha)).setProgress(settings.getInt("alpha", 200));
		((SeekBar)findViewById(R.id.seekBarAlpha)).setOnSeekBarChangeListener(this);
	}
	
	
	public void toggleAnimation(View v) {
		SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("isAnimating", ((ToggleButton)findViewById(R.id.ToggleButtonAnimation)).isChecked());
	    // commit writes synchronously before returning, so the new value is saved before any later
	    // read of the file.
	    editor.commit();
	
	}
	
	/**
	 * Left empty so that positions passed during a drag are not saved; only the final one is
	 * written, in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // Only the alpha bar's release writes "alpha", whichever seek bar reports.
	    if (seekBar == findViewById(R.id.seekBarAlpha)) {
	    	SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("alpha", seekBar.getProgress());
	        editor.commit();
	    }
	}
}
