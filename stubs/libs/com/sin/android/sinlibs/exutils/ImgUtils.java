// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): loads an image URL into an ImageView
// through Picasso.
package com.sin.android.sinlibs.exutils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class ImgUtils {

    public static void loadImage(Context ctx, ImageView view, String url) {
        loadImage(ctx, view, url, 0, 0, null);
    }

    public static void loadImage(Context ctx, ImageView view, String url, int placeholderResId, int errorResId) {
        loadImage(ctx, view, url, placeholderResId, errorResId, null);
    }

    /**
     * A null or blank url shows the placeholder (Picasso refuses an empty path).
     */
    public static void loadImage(Context ctx, ImageView view, String url, int placeholderResId, int errorResId,
                                 Transformation[] transforms) {
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
        RequestCreator request = Picasso.with(ctx).load(url);
        if (placeholderResId != 0) {
            request.placeholder(placeholderResId);
        }
        if (errorResId != 0) {
            request.error(errorResId);
        }
        if (transforms != null) {
            for (Transformation t : transforms) {
                request.transform(t);
            }
        }
        request.into(view);
    }
}
