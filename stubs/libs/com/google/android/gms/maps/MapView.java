// Stand-in for Google Maps: a plain view that draws the map's lines and markers (as dots) around the
// camera, hands the map to getMapAsync callbacks on the main looper, pans when dragged and reports a tap
// on a marker to the marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragged = false;

    public MapView(Context context) {
        super(context);
    }

    /**
     * Empty here, as are onResume, onPause and onDestroy; the SDK's MapView needs these forwarded
     * from its host before it shows a map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    double pixelsPerDegree() {
        // The world is 256 px wide at zoom 0, doubling per level, where the SDK counts 256 dp, so
        // dense screens show more map here; zoom 2 gives 1024/360 ≈ 2.84 px per degree.
        return 256 * Math.pow(2, map.zoom) / 360;
    }

    private float x(LatLng p) {
        return (float) (getWidth() / 2.0 + (p.longitude - map.target.longitude) * pixelsPerDegree());
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2.0 - (p.latitude - map.target.latitude) * pixelsPerDegree());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8EAED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        for (PolylineOptions line : map.polylines) {
            paint.setColor(line.getColor());
            for (int i = 1; i < line.getPoints().size(); i++) {
                LatLng a = line.getPoints().get(i - 1);
                LatLng b = line.getPoints().get(i);
                canvas.drawLine(x(a), y(a), x(b), y(b), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFDB4437);
        for (Marker m : map.markers) {
            canvas.drawCircle(x(m.getPosition()), y(m.getPosition()), 12, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) {
                    dragged = true;
                }
                if (dragged) {
                    double ppd = pixelsPerDegree();
                    map.target = new LatLng(map.target.latitude + (event.getY() - lastY) / ppd,
                            map.target.longitude - (event.getX() - lastX) / ppd);
                    lastX = event.getX();
                    lastY = event.getY();
                    map.cameraMoved();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged && map.markerClickListener != null) {
                    for (Marker m : map.markers) {
                        if (Math.hypot(x(m.getPosition()) - event.getX(), y(m.getPosition()) - event.getY()) < 30) {
                            map.markerClickListener.onMarkerClick(m);
                            break;
                        }
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
