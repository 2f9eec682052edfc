// Stand-in for Google Maps (no Google Play services here), written from the calls in JobList.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** Either bounds with padding or a zoom level; GoogleMap.moveCamera applies it. */
public class CameraUpdate {

    final LatLngBounds bounds;
    final int padding;
    final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
    }
}
