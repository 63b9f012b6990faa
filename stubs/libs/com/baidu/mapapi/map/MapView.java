// Stand-in for the Baidu map SDK: a plain view that draws the map's lines and markers (as dots) around
// its centre, pans when dragged and reports a tap on a marker to the marker click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragged = false;

    public MapView(Context context) {
        super(context);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * This is empty here, like onPause and onResume; the real view ties the map's rendering and
     * resources to these lifecycle calls.
     */
    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * This stub uses a flat scale: 256 pixels span 360 degrees at zoom 0, doubling with each
     * level. At zoom 12 that is 256·4096/360 ≈ 2913 pixels per degree, unlike the real projection.
     */
    double pixelsPerDegree() {
        return 256 * Math.pow(2, map.zoom) / 360;
    }

    private float x(LatLng p) {
        return (float) (getWidth() / 2.0 + (p.longitude - map.target.longitude) * pixelsPerDegree());
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2.0 - (p.latitude - map.target.latitude) * pixelsPerDegree());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.statusChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : map.polylines) {
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width);
            paint.setPathEffect(line.dottedLine ? new DashPathEffect(new float[]{20, 10}, 0) : null);
            for (int i = 1; i < line.points.size(); i++) {
                LatLng a = line.points.get(i - 1);
                LatLng b = line.points.get(i);
                canvas.drawLine(x(a), y(a), x(b), y(b), paint);
            }
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF1E88E5);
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
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    map.statusChanged();
                } else if (map.markerClickListener != null) {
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
