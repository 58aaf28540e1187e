// Stand-in for the Google Maps renderer: the served maps library draws through Google Play services, which
// this machine (Robolectric) lacks. Own code: this plain View, shown by SupportMapFragment, keeps the map state
// (markers, circles, polylines, camera) in memory and draws it with a Web-Mercator projection around the camera
// target; a tap on a marker or on the map reaches GoogleMap's listeners.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInMapView extends View {
    private static final double EARTH_METERS = 40075016.686;

    final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnMapClickListener mapClickListener;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cameraIdle = new Runnable() {
        public void run() {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        }
    };

    public StandInMapView(Context context) {
        super(context);
        dp = getResources().getDisplayMetrics().density;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        invalidate();
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, options);
        circles.add(c);
        invalidate();
        return c;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        polylines.add(p);
        invalidate();
        return p;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        invalidate();
    }

    public CameraPosition getCameraPosition() { return new CameraPosition(target, zoom); }

    /** Moves the camera at once; a NaN zoom keeps the current one. The idle listener hears of it afterwards. */
    public void moveCamera(LatLng newTarget, float newZoom) {
        if (newTarget != null) target = newTarget;
        if (!Float.isNaN(newZoom)) zoom = Math.max(2f, Math.min(21f, newZoom));
        invalidate();
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    /** Centres the bounds and takes the largest zoom that fits them, less the padding, in the view (or the screen before layout). */
    public void moveCamera(LatLngBounds bounds, int padding) {
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        double x1 = worldX(bounds.southwest.longitude), x2 = worldX(bounds.northeast.longitude);
        double y1 = worldY(bounds.northeast.latitude), y2 = worldY(bounds.southwest.latitude);
        double fit = Math.min(Math.max(w - 2 * padding, 1) / Math.max(x2 - x1, 1e-12),
                Math.max(h - 2 * padding, 1) / Math.max(y2 - y1, 1e-12));
        moveCamera(toLatLng((x1 + x2) / 2, (y1 + y2) / 2), (float) (Math.log(fit / (256 * dp)) / Math.log(2)));
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) { cameraIdleListener = listener; }

    private static double worldX(double lng) { return (lng + 180) / 360; }

    private static double worldY(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static LatLng toLatLng(double wx, double wy) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    private double scale() { return 256 * dp * Math.pow(2, zoom); }

    private float screenX(LatLng p) { return (float) (getWidth() / 2.0 + (worldX(p.longitude) - worldX(target.longitude)) * scale()); }

    private float screenY(LatLng p) { return (float) (getHeight() / 2.0 + (worldY(p.latitude) - worldY(target.latitude)) * scale()); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished touch counts, as a tap; drags and pinches neither pan nor zoom the
        // camera, unlike Google Maps.
        if (event.getAction() == MotionEvent.ACTION_UP) tap(event.getX(), event.getY());
        return true;
    }

    private void tap(float x, float y) {
        Marker nearest = null;
        double best = 24 * dp;
        for (Marker m : markers) {
            double d = Math.hypot(screenX(m.position) - x, screenY(m.position) - 12 * dp - y);
            if (d <= best) {
                best = d;
                nearest = m;
            }
        }
        if (nearest != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)) {
                nearest.showInfoWindow();
                moveCamera(nearest.position, Float.NaN);
            }
            return;
        }
        for (Marker m : markers) m.infoShown = false;
        invalidate();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(toLatLng(worldX(target.longitude) + (x - getWidth() / 2.0) / scale(),
                    worldY(target.latitude) + (y - getHeight() / 2.0) / scale()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No tiles, roads or labels are drawn, unlike Google Maps; the view shows only this plain
        // background under the overlays.
        canvas.drawColor(0xFFEEEBE3);
        for (Circle c : circles) {
            float x = screenX(c.center), y = screenY(c.center);
            float r = (float) (c.radius / (EARTH_METERS * Math.cos(Math.toRadians(c.center.latitude))) * scale());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.fillColor);
            canvas.drawCircle(x, y, r, paint);
            if (c.strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(c.strokeWidth);
                paint.setColor(c.strokeColor);
                canvas.drawCircle(x, y, r, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : polylines) {
            Path path = new Path();
            for (int i = 0; i < l.points.size(); i++) {
                LatLng p = l.points.get(i);
                if (i == 0) path.moveTo(screenX(p), screenY(p));
                else path.lineTo(screenX(p), screenY(p));
            }
            paint.setStrokeWidth(l.width);
            paint.setColor(l.color);
            canvas.drawPath(path, paint);
        }
        Marker info = null;
        for (Marker m : markers) {
            drawMarker(canvas, m, screenX(m.position), screenY(m.position));
            if (m.infoShown && m.title != null) info = m;
        }
        if (info != null) drawInfoWindow(canvas, info, screenX(info.position), screenY(info.position) - 30 * dp);
    }

    private void drawMarker(Canvas canvas, Marker m, float x, float y) {
        Drawable icon = null;
        if (m.icon != null && m.icon.resId != 0) {
            icon = icons.get(m.icon.resId);
            if (icon == null) {
                icon = getContext().getDrawable(m.icon.resId);
                icons.put(m.icon.resId, icon);
            }
        }
        if (icon != null) {
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (24 * dp);
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (24 * dp);
            icon.setBounds((int) x - w / 2, (int) y - h, (int) x + w / 2, (int) y);
            icon.draw(canvas);
            return;
        }
        int color = Color.HSVToColor(new float[]{m.icon == null ? 0f : m.icon.hue, 0.9f, 0.9f});
        paint.setColor(0xFF424242);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        canvas.drawLine(x, y, x, y - 10 * dp, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y - 16 * dp, 8 * dp, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * dp);
        paint.setColor(0xFF424242);
        canvas.drawCircle(x, y - 16 * dp, 8 * dp, paint);
    }

    private void drawInfoWindow(Canvas canvas, Marker m, float x, float bottom) {
        paint.setTextSize(14 * dp);
        float line = 18 * dp, pad = 6 * dp;
        float w = paint.measureText(m.title);
        if (m.snippet != null) w = Math.max(w, paint.measureText(m.snippet));
        float h = (m.snippet != null ? 2 : 1) * line + 2 * pad;
        RectF box = new RectF(x - w / 2 - pad, bottom - h, x + w / 2 + pad, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, 4 * dp, 4 * dp, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xFF9E9E9E);
        canvas.drawRoundRect(box, 4 * dp, 4 * dp, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawText(m.title, box.left + pad, box.top + pad + 14 * dp, paint);
        if (m.snippet != null) canvas.drawText(m.snippet, box.left + pad, box.top + pad + line + 14 * dp, paint);
    }
}
