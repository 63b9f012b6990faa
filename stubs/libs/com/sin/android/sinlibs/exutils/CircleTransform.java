// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): a Picasso transformation that crops
// the image to a centred circle (avatars).
package com.sin.android.sinlibs.exutils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    public CircleTransform() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        new Canvas(out).drawCircle(r, r, r, paint);
        if (square != source) {
            square.recycle();
        }
        source.recycle();
        return out;
    }

    @Override
    public String key() {
        return "circle";
    }
}
