// Stand-in for Google Maps (no Google Play services here), written from the calls in JobList.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers and the camera, and draws each marker's icon in its view. The projection is
 * plain: 256 * 2^zoom pixels per 360 degrees on both axes, the camera target in the middle.
 */
public class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    final View view;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                double scale = 256 * Math.pow(2, camera.zoom) / 360;
                for (MarkerOptions marker : markers) {
                    Bitmap icon = marker.getIcon().getBitmap();
                    double x = getWidth() / 2.0 + (marker.getPosition().longitude - camera.target.longitude) * scale;
                    double y = getHeight() / 2.0 - (marker.getPosition().latitude - camera.target.latitude) * scale;
                    // The icon's bottom centre sits on the position.
                    canvas.drawBitmap(icon, (float) x - icon.getWidth() / 2f, (float) y - icon.getHeight(), null);
                }
            }
        };
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    /** The markers added since the last clear(), in order. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** Bounds need the view's size, so before layout they throw IllegalStateException. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            camera = new CameraPosition(camera.target, update.zoom);
        } else {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("The map view has no size yet.");
            }
            LatLngBounds b = update.bounds;
            double perDegree = Math.min(
                    (view.getWidth() - 2 * update.padding) / (b.northeast.longitude - b.southwest.longitude),
                    (view.getHeight() - 2 * update.padding) / (b.northeast.latitude - b.southwest.latitude));
            double zoom = Math.min(21, Math.log(perDegree * 360 / 256) / Math.log(2));
            camera = new CameraPosition(new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2), (float) zoom);
        }
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }
}
