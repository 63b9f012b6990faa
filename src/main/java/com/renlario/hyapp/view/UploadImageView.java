/*
 * Builds its children in code: a fixed-size image (big_icon dimensions, centre-cropped) above a
 * TextView that holds the layout's android:text. src is the image path the form reads back through
 * getSrc. setSrc shows an existing path, and a finished upload replaces both src and the shown
 * bitmap. The view sits in a BaseFormActivity, which picks and uploads the image and then calls
 * onUploaded with the new url and bitmap.
 */
package com.renlario.hyapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseFormActivity;
import com.renlario.hyapp.clz.ImageUploadHandler;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.exutils.ImgUtils;

/**
 * One uploadable image with a label under it; the single-image twin of UploadImagesView. The
 * label is the layout's android:text and doubles as the prompt when the image is missing.
 */
public class UploadImageView extends LinearLayout {

    private String src = null;
    private ImageView iv_image = null;
    private TextView tv_text = null;

    public UploadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Only android:text is read from the attributes, and the TypedArray is recycled at once,
        // as TypedArray requires.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = ta.getText(0);
        ta.recycle();

        iv_image = new ImageView(context);
        iv_image.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.big_icon_w),
                getResources().getDimensionPixelSize(R.dimen.big_icon_h)));
        iv_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The stub stays until setSrc or an upload gives an image.
        iv_image.setImageResource(R.mipmap.icon_stub);
        addView(iv_image);
        tv_text = new TextView(context);
        tv_text.setText(text);
        addView(tv_text);

        // As in UploadImagesView, only a BaseFormActivity runs the upload flow.
        if (context instanceof BaseFormActivity) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseFormActivity) getContext()).uploadImage(new ImageUploadHandler(getContext()) {
                        @Override
                        public boolean onUploaded(String url, Bitmap bm) {
                            // src takes the uploaded url, so getSrc returns it, while the returned
                            // bitmap is shown directly instead of being reloaded from the url.
                            src = url;
                            iv_image.setImageBitmap(bm);
                            return true;
                        }
                    });
                }
            });
        }
    }

    public void setSrc(String src) {
        this.src = src;
        // null or "" puts the stub back, so clearing src also clears the picture.
        if (StrUtils.isNullOrEmpty(src)) {
            iv_image.setImageResource(R.mipmap.icon_stub);
        } else {
            // The stub shows while the image loads and the error icon if the load fails; the
            // "small" size gives the same URL as getImgUrl(src).
            ImgUtils.loadImage(getContext(), iv_image, StrUtils.getImgUrl(src, "small"), R.mipmap.icon_stub, R.mipmap.icon_error);
        }
    }

    public String getSrc() {
        return src;
    }

    public String getText() {
        return tv_text.getText().toString();
    }

    public void setText(int resid) {
        tv_text.setText(resid);
    }
}
