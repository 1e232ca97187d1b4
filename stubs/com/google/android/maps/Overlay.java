/* Stand-in for Google Maps v1 (com.google.android.maps): something the MapView draws over the map. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    /** Called by MapView twice a frame, first with shadow true. Draws nothing by default. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
