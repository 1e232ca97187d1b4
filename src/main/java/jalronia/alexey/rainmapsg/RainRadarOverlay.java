package jalronia.alexey.rainmapsg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Overlay for Google maps to draw semi-transparent
 * image with rain location
 */
public class RainRadarOverlay extends Overlay {
    /* Image will be drawn in rectangle [TL,BR]
     */
    final GeoPoint _tlToDraw;
    /**
     * Corners are fixed at construction; only frames and alpha change afterwards.
     */
    final GeoPoint _brToDraw;
    //bitmap to be drawn (first bmp in the array) or animated (more than one)
    ArrayList<Bitmap> _bmpToDraw;
    /**
     * Captured in draw() so the timer thread can request a redraw; null until the first non-shadow
     * draw.
     */
    MapView _myMapView;

    /**
     * Written by the timer thread and read in draw().
     */
    int _currentFrame; /* Index of frame to draw */
    long _timeBase; /* ms, period of timer for animation */
    Timer _timer; /* timer to run animation */
    /**
     * Paint alpha, from 0 (fully transparent) to 255 (opaque).
     */
    int _alpha; /* Transparency */

    /**
     * Constructor
     *
     * @param tl
     *            - top-left GeoPoint
     * @param br
     *            - bottom-right GeoPoint
     * @param bm
     *            - bitmap
     */
    RainRadarOverlay(GeoPoint tl, GeoPoint br, Bitmap bm) {
        super();
        _tlToDraw = tl;
        _brToDraw = br;
        _bmpToDraw = new ArrayList<Bitmap>();
        _bmpToDraw.add(bm);
        _currentFrame = 0;
        _timeBase = 500; /* default time interval for animation */
        _alpha = 200; /* default transparency */
    }

    public GeoPoint getTL() {
        return _tlToDraw;
    }

    public GeoPoint getBR() {
        return _brToDraw;
    }

    /**
     * Set alpha
     * @param alpha
     */
    public void setAlpha(int alpha){
        _alpha = alpha;
    }

    /**
     * Start animating overlays
     */
    public boolean startAnimation(){
        boolean bRes = false;

        // Returns true when animation is running after the call, false when there are fewer than
        // two frames.
        if(_timer != null){
            bRes = true; /* already working */
        }
        else if(_bmpToDraw.size() <= 1){
            bRes = false; /* one or zero frames, nothing to animate */
        }
        else{
            /* More than 1 frame, create animation */
            _timer = new Timer();
            class NextFrameTask extends TimerTask {
                @Override
                public void run() {
                /*** decrement frame index, wrapping around
                 *   to the last frame in the array
                 */
                    if(_currentFrame - 1 < 0)
                        _currentFrame = (_bmpToDraw.size() - 1);
                    else
                        _currentFrame--;

                    // postInvalidate queues the redraw on the UI thread, since this runs on the
                    // timer thread.
                    if(_myMapView != null)
                        _myMapView.postInvalidate();
                }
            }

            NextFrameTask nextFrame = new NextFrameTask();
            // First tick comes after one period. Frames play backwards: with three frames, 0, 2,
            // 1, 0 and so on.
            _timer.scheduleAtFixedRate(nextFrame, _timeBase, _timeBase);
            bRes = true;
        }

        return bRes;
    }

    /**
     * Stop animating overlays
     */
    public void stopAnimation(){
        if(_timer != null) {
            _timer.cancel();
            // A stopped overlay shows the first frame again.
            _currentFrame = 0;
            _timer = null;
        }
    }

    /**
     * @return Number of frames in Overlay
     */
    public int numFrames(){ return _bmpToDraw.size(); }

    /**
     * @return array with frames
     */
    public ArrayList<Bitmap> getFrames(){ return _bmpToDraw; }

    /**
     * Add frame to array
     * @param bm - frame (bitmap)
     */
    public void addFrame(Bitmap bm){
        // The frame count is read on every tick, so a frame added during animation joins the
        // running cycle.
        _bmpToDraw.add(bm);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Draws only in the non-shadow pass.
        if(!shadow) {
            if (mapView != _myMapView)
                _myMapView = mapView;
            // Screen bounds, used only to test whether the radar area is visible.
            Rect screenRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

            Projection proj = mapView.getProjection();
            Point ptTLpixels = proj.toPixels(_tlToDraw, null);
            Point ptBRpixels = proj.toPixels(_brToDraw, null);
            // The bitmap is stretched into the projected rectangle, so it scales with zoom.
            Rect clipRect = new Rect(ptTLpixels.x,ptTLpixels.y,
                    ptBRpixels.x,ptBRpixels.y);

            if (Rect.intersects(clipRect, screenRect)) {
                Paint alphaPaint = new Paint();
                alphaPaint.setAlpha(_alpha);
                /*** a negative frame index falls back
                 *   to the first frame in the array
                 */
                int frameToDraw = (_currentFrame < 0) ? 0 : _currentFrame;
                canvas.drawBitmap(_bmpToDraw.get(frameToDraw), null, clipRect, alphaPaint);
            }
        }
    }

}
