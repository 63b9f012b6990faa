// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): a Picasso transformation that rounds
// the image's corners by the given radius in pixels.
package com.sin.android.sinlibs.exutils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundConerTransform implements Transformation {

    private final int radius;

    public RoundConerTransform(int radiusPx) {
        this.radius = radiusPx;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        return "roundcorner" + radius;
    }
}
