/*
 * A horizontal strip of image thumbnails for forms, with an add tile that uploads new images
 * through the hosting BaseFormActivity. Image URLs live in one semicolon-joined string, srcs, and
 * each entry gets one thumbnail in the inflated layout. An upload appends one URL and one
 * thumbnail through addImageUrl. setSrcs and deletion both rebuild every thumbnail through
 * refreshImages, so each view's tag always matches its position in getSrcArray. refreshControls
 * runs after each change and decides whether the add tile and the strip are shown.
 */
package com.renlario.hyapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.activity.BaseFormActivity;
import com.renlario.hyapp.clz.ImageUploadHandler;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.exutils.ImgUtils;

public class UploadImagesView extends LinearLayout {

    /**
     * Null or empty means no images. Otherwise entries are separated by ";", and getSrcArray
     * splits them.
     */
    private String srcs = null;
    /**
     * aspectX and aspectY are handed to every ImageUploadHandler when the add tile is tapped. Both
     * default to 1, giving a 1:1 aspect.
     */
    private int aspectX = 1;
    private int aspectY = 1;

    private View view = null;
    private ViewGroup ll_images = null;
    /**
     * 0 or less means no limit, because refreshControls only applies the limit when maxCount > 0.
     */
    private int maxCount = 0;
    private boolean editable = true;


    public UploadImagesView(Context context) {
        this(context, null);
    }

    public UploadImagesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadImagesView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads the XML attributes editable (default true) and maxCount (default 0), then recycles
        // the TypedArray once it has been read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UploadImagesView);
        editable = ta.getBoolean(R.styleable.UploadImagesView_editable, true);
        maxCount = ta.getInt(R.styleable.UploadImagesView_maxCount, 0);
        ta.recycle();

        this.setOrientation(HORIZONTAL);
        // The layout is inflated without a parent and attached by addView at the end of the
        // constructor.
        view = RelativeLayout.inflate(getContext(), R.layout.comp_imagesuploadview, null);

        ll_images = (ViewGroup) view.findViewById(R.id.ll_images);
        View rl_addimage = view.findViewById(R.id.rl_addimage);

        Context c = getContext();
        // The add tile gets a click listener only when the context is a BaseFormActivity. In any
        // other host, tapping it does nothing.
        if (c instanceof BaseFormActivity) {
            rl_addimage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseFormActivity) getContext()).uploadImage(new ImageUploadHandler(
                            getContext()) {
                        @Override
                        public boolean onUploaded(String url, Bitmap bm) {

                            // Appends the URL and adds just one thumbnail, using the local bitmap,
                            // instead of rebuilding the whole strip.
                            addImageUrl(url, bm);
                            return true;
                        }
                    }.setAspectX(aspectX).setAspectY(aspectY));
                }
            });
        }
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            refreshControls();
        }

        addView(view);
    }

    OnClickListener clk = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag is the Integer position set by addImageView.
            final int index = (Integer) v.getTag();
            if (editable) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext())
                        .setItems(
                                new String[]{getResources().getString(R.string.view),
                                        getResources().getString(R.string.delete)},
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (which == 0) {
                                            openPhotoView(index);
                                        } else {
                                            // Rebuilds srcs without the chosen entry. For example,
                                            // "a;b;c" with index 1 becomes "a;c".
                                            String[] imgs = getSrcArray();
                                            StringBuilder sb = new StringBuilder();
                                            for (int i = 0; i < imgs.length; i++) {
                                                if (index != i) {
                                                    if (sb.length() > 0)
                                                        sb.append(";");
                                                    sb.append(imgs[i]);
                                                }
                                            }

                                            srcs = sb.toString();
                                            // The rebuild re-tags the remaining thumbnails 0..n-1,
                                            // so later taps use the correct positions.
                                            refreshImages();
                                        }
                                    }
                                });
                ab.create().show();
            } else {
                openPhotoView(index);
            }
        }
    };

    /**
     * Does nothing unless the context is a BaseActivity.
     */
    private void openPhotoView(int index) {
        Context ct = getContext();
        if (ct instanceof BaseActivity)
            ((BaseActivity) ct).goPhotosView(getSrcArray(), index);
    }

    private void addImageUrl(String url, Bitmap bm) {
        if (srcs == null || srcs.length() == 0)
            srcs = url;
        else
            srcs += ";" + url;
        // The new URL is the last entry of getSrcArray, so its index is the length minus one. For
        // example, "a;b" plus "c" gives index 2.
        addImageView(url, getSrcArray().length - 1, bm);
    }

    private void addImageView(String url, int index, Bitmap bm) {
        LinearLayout.LayoutParams llp = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.big_icon_w),
                getResources().getDimensionPixelSize(R.dimen.big_icon_h), 0);
        llp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.linew), 0);
        ImageView iv_img = new ImageView(getContext());
        iv_img.setTag(index);
        iv_img.setOnClickListener(clk);
        // With no bitmap, the "small" variant of the URL is loaded, with stub and error
        // placeholders. After an upload, the bitmap that was passed in is shown directly.
        if (bm == null) {
            ImgUtils.loadImage(
                    getContext(),
                    iv_img,
                    StrUtils.getImgUrl(url, "small"),
                    R.mipmap.icon_stub,
                    R.mipmap.icon_error);
        } else {
            iv_img.setImageBitmap(bm);
        }
        iv_img.setLayoutParams(llp);
        ll_images.addView(iv_img);

        // Runs once per thumbnail, so during refreshImages visibility is recomputed repeatedly.
        refreshControls();
    }

    public String getSrcs() {
        return srcs;
    }

    public void setSrcs(String srcs) {
        this.srcs = srcs;
        refreshImages();
    }

    private void refreshImages() {
        ll_images.removeAllViews();
        String[] imgs = getSrcArray();
        if (imgs.length > 0) {
            for (int i = 0; i < imgs.length; i++)
                addImageView(imgs[i], i, null);
        }
        // Needed for an empty list, where the loop adds nothing and so never calls
        // refreshControls.
        refreshControls();
    }

    public int getAspectX() {
        return aspectX;
    }

    public void setAspectX(int aspectX) {
        this.aspectX = aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public void setAspectY(int aspectY) {
        this.aspectY = aspectY;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // clk reads editable at tap time, so the view/delete dialog follows the change at once.
        // This call updates the add tile.
        refreshControls();
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        refreshControls();
    }

    /**
     * refresh fields visiable status
     */
    private void refreshControls() {
        // For example, with maxCount 3 and three images, the add tile becomes GONE even when the
        // view is editable.
        boolean upload = editable;
        String[] imgs = getSrcArray();
        if (maxCount > 0 && imgs.length >= maxCount)
            upload = false;

        if (view.findViewById(R.id.rl_addimage) != null) {
            view.findViewById(R.id.rl_addimage).setVisibility(upload ? VISIBLE : GONE);
        }

        if (ll_images != null) {
            // The strip is hidden while there are no images.
            ll_images.setVisibility(imgs.length <= 0 ? GONE : VISIBLE);
        }
    }

    public String[] getSrcArray() {
        // The other methods read .length on the result, so they depend on this always returning an
        // array.
        return StrUtils.tripSplit(srcs, ";");
    }
}
