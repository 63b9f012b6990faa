// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): a Picasso transformation that scales
// the image down so that its longer side is at most the given size.
package com.sin.android.sinlibs.exutils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ResizeTransformation implements Transformation {

    private final int size;

    public ResizeTransformation(int size) {
        this.size = size;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int longer = Math.max(source.getWidth(), source.getHeight());
        if (longer <= size) {
            return source;
        }
        Bitmap out = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() * size / longer),
                Math.max(1, source.getHeight() * size / longer), true);
        if (out != source) {
            source.recycle();
        }
        return out;
    }

    @Override
    public String key() {
        return "resize" + size;
    }
}
