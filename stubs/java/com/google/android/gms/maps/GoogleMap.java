// Stand-in for Play services maps' GoogleMap (no tiles, the Play services renderer is absent on this device): keeps
// the markers and the camera (the bounds last framed) and draws them on its fragment's view as a plain backdrop
// with a latitude/longitude grid, each marker's icon at its projected point and its title. Like the real map, a
// bounds camera update before the view has a size throws IllegalStateException; OnMapLoadedCallback runs once the
// view is laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;
    private OnMapLoadedCallback loaded;
    private MapView view;

    View createView(Context context) {
        view = new MapView(context);
        return view;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    /**
     * Returns nothing here, where the real addMarker returns the Marker it placed.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        redraw();
    }

    /**
     * Moves the camera at once with no animation, unlike the real animateCamera.
     */
    public void animateCamera(CameraUpdate update) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        camera = update;
        redraw();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loaded = callback;
        if (view != null && view.getWidth() > 0) view.post(this::fireLoaded);
    }

    private void fireLoaded() {
        OnMapLoadedCallback cb = loaded;
        loaded = null;
        if (cb != null) cb.onMapLoaded();
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }

    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (w > 0 && h > 0 && loaded != null) post(GoogleMap.this::fireLoaded);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Until a camera update arrives only the backdrop shows, where the real map starts at
            // its default camera.
            if (camera == null) return;
            LatLngBounds b = camera.bounds;
            int p = camera.padding;
            float w = getWidth() - 2f * p, h = getHeight() - 2f * p;
            double latSpan = Math.max(1e-9, b.northeast.latitude - b.southwest.latitude);
            double lngSpan = Math.max(1e-9, b.northeast.longitude - b.southwest.longitude);
            paint.setColor(Color.rgb(0xC8, 0xD0, 0xC0));
            for (int i = 0; i <= 4; i++) {
                canvas.drawLine(p + w * i / 4, 0, p + w * i / 4, getHeight(), paint);
                canvas.drawLine(0, p + h * i / 4, getWidth(), p + h * i / 4, paint);
            }
            paint.setTextSize(14 * getResources().getDisplayMetrics().density);
            for (MarkerOptions m : markers) {
                LatLng at = m.getPosition();
                float x = (float) (p + (at.longitude - b.southwest.longitude) / lngSpan * w);
                float y = (float) (p + (b.northeast.latitude - at.latitude) / latSpan * h);
                Bitmap icon = m.getIcon() == null ? null : BitmapFactory.decodeResource(getResources(), m.getIcon().getResourceId());
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 12, paint);
                }
                // Titles are drawn beside every marker at all times, where the real map shows a
                // title only in a marker's info window.
                if (m.getTitle() != null) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(m.getTitle(), x + 16, y, paint);
                }
            }
        }
    }
}
