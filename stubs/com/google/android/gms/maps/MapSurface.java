/*
 * Stand-in for the Google Maps SDK (play-services-maps), which cannot be had here: the view of
 * SupportMapFragment. A plain background (no map tiles) with the circles drawn on it and one image
 * per marker (its tag is the Marker), placed by the Web Mercator projection of the camera. A tap
 * on a marker image is a marker click, a tap elsewhere a map click at that point, a drag moves the
 * camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MapSurface extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean dragging;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(Color.parseColor("#e8eee0"));
        setWillNotDraw(false);
    }

    void update() {
        removeAllViews();
        for (int i = 0; i < map.markers.size(); i++) {
            final Marker marker = map.markers.get(i);
            ImageView image = new ImageView(getContext());
            if (map.markerOptions.get(i).getIcon() != null) {
                image.setImageBitmap(map.markerOptions.get(i).getIcon().bitmap);
            } else {
                // A marker without an icon shows the platform's my-location image here, where the
                // real map draws its default red pin.
                image.setImageResource(android.R.drawable.ic_menu_mylocation);
            }
            image.setTag(marker);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickMarker(marker);
                }
            });
            addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Only an adapter's view is shown, and it is added as a live, tappable child; the real map
        // draws an info window as a still image and, with no adapter view, falls back to a
        // title-and-snippet window that this surface never shows.
        if (map.infoWindow != null) {
            if (map.infoWindow.getParent() != null) {
                ((ViewGroup) map.infoWindow.getParent()).removeView(map.infoWindow);
            }
            addView(map.infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Marker marker = child == map.infoWindow ? map.infoWindowMarker : (Marker) child.getTag();
            if (marker == null) {
                continue;
            }
            int x = Math.round(screenX(marker.getPosition().longitude)) - child.getMeasuredWidth() / 2;
            int y = Math.round(screenY(marker.getPosition().latitude)) - child.getMeasuredHeight();
            if (child == map.infoWindow) {
                View markerImage = findViewWithTag(marker);
                y -= markerImage == null ? 0 : markerImage.getMeasuredHeight();
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CircleOptions circle : map.circles) {
            LatLng center = circle.getCenter();
            float radius = (float) (circle.getRadius() / metresPerPixel(center.latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(screenX(center.longitude), screenY(center.latitude), radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width is scaled by screen density here, whereas the real map takes it in
            // screen pixels.
            paint.setStrokeWidth(circle.getStrokeWidth() * getResources().getDisplayMetrics().density);
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(screenX(center.longitude), screenY(center.latitude), radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger taps and drags are handled; the real map's pinch and double-tap zoom
        // gestures have no effect here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                map.moveCamera(new CameraUpdate(toLatLng(getWidth() / 2f - dx, getHeight() / 2f - dy), map.camera.zoom));
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    map.clickMap(toLatLng(event.getX(), event.getY()));
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private double worldSize() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.camera.zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private float screenX(double longitude) {
        return (float) (worldX(longitude) - worldX(map.camera.target.longitude) + getWidth() / 2.0);
    }

    private float screenY(double latitude) {
        return (float) (worldY(latitude) - worldY(map.camera.target.latitude) + getHeight() / 2.0);
    }

    private LatLng toLatLng(float x, float y) {
        double wx = x - getWidth() / 2.0 + worldX(map.camera.target.longitude);
        double wy = y - getHeight() / 2.0 + worldY(map.camera.target.latitude);
        double longitude = wx / worldSize() * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
        return new LatLng(latitude, longitude);
    }

    private double metresPerPixel(double latitude) {
        return 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, map.camera.zoom)
                / getResources().getDisplayMetrics().density;
    }
}
