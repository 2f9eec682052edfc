// Stand-in for Google Maps (no Google Play services here), written from the calls in JobList.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
