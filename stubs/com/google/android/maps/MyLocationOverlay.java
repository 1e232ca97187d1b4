/*
 * Stand-in for Google Maps v1 (com.google.android.maps): the device's location and compass marker.
 * A plain stand-in: it keeps whether each is enabled and shows no marker.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    private boolean compassEnabled;
    private boolean myLocationEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableCompass() {
        compassEnabled = true;
        return true;
    }

    public void disableCompass() {
        compassEnabled = false;
    }

    /**
     * This stub always returns true, while Maps v1 returns whether a location provider could be
     * enabled.
     */
    public boolean enableMyLocation() {
        myLocationEnabled = true;
        return true;
    }

    public void disableMyLocation() {
        myLocationEnabled = false;
    }
}
