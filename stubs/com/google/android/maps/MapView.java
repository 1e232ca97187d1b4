/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer: a plain stand-in that
 * paints one map colour instead of tiles, shows a fixed view around Singapore (the app's area)
 * with a linear projection, and draws its overlays over it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final double CENTER_LATITUDE = 1.38;
    private static final double CENTER_LONGITUDE = 103.915;
    /** Degrees of longitude across the view's width. */
    private static final double SPAN_LONGITUDE = 1.2;

    /** Live list, for the UI thread only. */
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view is fixed, so there are no zoom controls to show. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        // Latitude uses the same scale as longitude here, so points do not match the Mercator
        // positions Maps v1 would give.
        final double pixelsPerDegree = getWidth() / SPAN_LONGITUDE;
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                out.x = (int) Math.round(getWidth() / 2.0
                        + (in.getLongitudeE6() / 1e6 - CENTER_LONGITUDE) * pixelsPerDegree);
                out.y = (int) Math.round(getHeight() / 2.0
                        - (in.getLatitudeE6() / 1e6 - CENTER_LATITUDE) * pixelsPerDegree);
                return out;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(200, 215, 190));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }
}
