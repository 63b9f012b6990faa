// Stand-in for the kbeanie image chooser (com.kbeanie.imagechooser): starts the system's image picker
// (gallery) or camera with the chooser type as request code, and turns the result into a file in the
// cache dir handed to the ImageChooserListener.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.kbeanie.imagechooser.exceptions.ChooserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private static final int TYPE_GALLERY = 291;
    private static final int TYPE_CAMERA = 294;

    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;

    /**
     * type 291 picks from the gallery, 294 takes a photo; the type is also the request code the
     * activity gets back in onActivityResult.
     */
    public ImageChooserManager(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void choose() throws ChooserException {
        Intent intent;
        if (type == TYPE_GALLERY) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (type == TYPE_CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            throw new ChooserException("Unknown chooser type " + type);
        }
        try {
            activity.startActivityForResult(intent, type);
        } catch (ActivityNotFoundException e) {
            throw new ChooserException("No app can provide an image");
        }
    }

    /**
     * The picked content (or the camera's picture) is copied to a new file in the cache dir and
     * handed to onImageChosen; what cannot be read goes to onError.
     */
    public void submit(int requestCode, Intent data) {
        if (listener == null) {
            return;
        }
        File file = new File(activity.getCacheDir(), "chosen_" + System.currentTimeMillis() + ".jpg");
        try {
            Uri uri = data == null ? null : data.getData();
            Object bitmap = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
            if (uri != null) {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new Exception("Cannot read " + uri);
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } else if (bitmap instanceof Bitmap) {
                OutputStream out = new FileOutputStream(file);
                try {
                    ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } else {
                listener.onError("No image was chosen");
                return;
            }
        } catch (Exception e) {
            listener.onError(e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        // Outside the try: what the listener throws is the app's own, and is not reported as a chooser error.
        listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
    }
}
