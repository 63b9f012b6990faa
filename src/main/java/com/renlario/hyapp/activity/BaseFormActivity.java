/*
 * A base activity that gives form screens four helpers: sending a phone verification code with a
 * countdown on the button, regex checks on EditText values, a date picker that fills an EditText,
 * and picking, cropping and uploading an image. An image upload starts with uploadImage or
 * uploadImageRaw, which store the caller's handler in _ImageUploadHandler and show a source
 * dialog. The raw path launches gallery or camera intents, and onActivityResult routes their
 * results through cropRawPhoto and whenImageCorped. The chooser path lets ImageChooserManager
 * return the file through onImageChosen. Both paths end in resizeAndUpload, which downsamples the
 * image, encodes it, gets an upload token, posts the image and reports to the handler before
 * dropping it.
 */
package com.renlario.hyapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ImageUploadHandler;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.model.UpFile;
import com.renlario.hyapp.model.UploadToken;
import com.renlario.hyapp.model.UploadTokenR;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.exceptions.ChooserException;
import com.sin.android.sinlibs.base.Callable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基本表单：
 * 包括
 * 1、验证码发送
 * 2、日期选择
 * 3、EditText获取值
 */
public class BaseFormActivity extends BaseActivity implements ImageChooserListener {
    /**
     * Set true when a countdown starts and false when it ends or the activity is destroyed. It is
     * volatile so the countdown loop sees the false that onDestroy writes from another thread.
     */
    private volatile boolean running = false;
    /**
     * The handler for the pick-and-upload in progress. The upload steps use it for request codes,
     * file locations, crop sizes and callbacks, and it is set back to null once the upload request
     * answers or the token request fails.
     */
    private ImageUploadHandler _ImageUploadHandler = null;
    /**
     * Created anew for each chooser pick in uploadImage, so that onActivityResult can hand the
     * chooser's result codes back to it.
     */
    ImageChooserManager imageChooserManager=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 23 nothing is requested, because permissions are granted at install there. On
        // newer systems both permissions are asked for at creation, before any camera or file step
        // can need them.
        checkAndRequestPermission(Manifest.permission.CAMERA);
        checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true on every path, whether or not the permission is granted, so the result says
     * nothing about the grant.
     */
    private boolean checkAndRequestPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permission)) {

                    requestPermissions(new String[]{permission}, 0);

                } else {
                    requestPermissions(new String[]{permission}, 0);
                }
            }
        }
        return true;
    }

    /**
     * Disables the button, keeps its label, and counts down t seconds on the asynCall thread,
     * posting each value to the button through safeCall and sleeping one second between ticks. For
     * example, t = 60 shows 60, 59 … 1 over about a minute, then restores the label. The loop
     * stops early if running turns false.
     */
    private void setAuthCodeTime(final TextView button, int t) {
        running = true;
        button.setEnabled(false);
        final String text = button.getText().toString();
        asynCall(new Callable() {
            @Override
            public void call(Object... para) {
                int tt = (int) para[0];
                while (tt > 0 && running) {
                    safeCall(new Callable() {
                        @Override
                        public void call(Object... para) {
                            button.setText(String.format(getString(R.string.verifycodetiemtip), para[0]));
                        }
                    }, tt--);

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }

                }
                // Cleared before the button is re-enabled, so that a new countdown started by the
                // next tap runs with its own true flag.
                running = false;
                safeCall(new Callable() {
                    @Override
                    public void call(Object... para) {
                        button.setEnabled(true);
                        button.setText(text);
                    }
                });

            }
        }, t);
    }

    /**
     * The pattern \S{11} is searched with find, so the field passes if it contains 11 non-space
     * characters in a row. "1380" fails, and any longer unbroken run passes. On failure the field
     * has already been focused and its hint shown, so the method just returns.
     */
    protected void sendVerifyCode(int edittextId, final String usetype, int buttonId) {
        final TextView bt = (TextView) findViewById(buttonId);

        String phone = null;
        try {
            phone = getValueFromEditText(edittextId, "\\S{11}");
        } catch (ValueException e) {
            e.printStackTrace();
            return;
        }

        showOperatingOnly();

        // Sends the phone number and usetype. Only a successful reply starts the 60-second
        // countdown, but the busy indicator is hidden either way.
        getRequestContext().add("sendVerifyPhone", new Callback<UserR>() {
            @Override
            public boolean callback(UserR data) {
                if (data != null && data.isSuccess()) {
                    showToast(R.string.verifycodesended);
                    setAuthCodeTime(bt, 60);
                }
                hideOperating();
                return true;
            }
        }, UserR.class, ParamUtils.freeParam(null, "phone", phone, "usetype", usetype));


    }

    //获取文本，如果正则验证失败则抛出异常
    public String getValueFromEditText(int id, String format) throws ValueException {
        // An empty or null format skips validation. Otherwise a failed find focuses the field,
        // toasts its hint and throws, with the raw text passed as both exception arguments.
        EditText edit = (EditText) findViewById(id);
        String text = edit.getText().toString();
        if (!StrUtils.isNullOrEmpty(format)) {
            Pattern p = Pattern.compile(format);
            Matcher m = p.matcher(text);
            if (!m.find()) {
                edit.requestFocus();
                showToast(edit.getHint().toString());
                throw new ValueException(text, text);
            }
        }
        return text;
    }

    /**
     * 图片上传
     */
    public void uploadImageRaw(ImageUploadHandler handler) {
        // The dialog lists only gallery and camera. Cancelling it calls the handler's onCanceled,
        // so the handler must be set before the dialog is shown.
        _ImageUploadHandler = handler;
        final String[] src = new String[]{getString(R.string.gallery), getString(R.string.camera)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.selectpicsource)
                .setItems(src, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {       //相册选择
                            choseHeadImageFromGallery();
                        } else if (which == 1) {    //拍照
                            choseHeadImageFromCameraCapture();
                        } else if (which == 2) {
                            if(_ImageUploadHandler!=null) {
                                int y = 200 * _ImageUploadHandler.getAspectY() / _ImageUploadHandler.getAspectX();
                                _ImageUploadHandler.onUploaded("http://images.example/upload/file/201612/20161227182409_62.png", null);
                            }
//                              调试用
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _ImageUploadHandler.onCanceled();
                    }
                }).create().show();
    }

    /**
     * Does nothing without a handler. The picked image comes back in onActivityResult under the
     * handler's gallery request code.
     */
    private void choseHeadImageFromGallery() {
        if (_ImageUploadHandler == null)
            return;
        Intent intentFromGallery = new Intent();
        // 设置文件类型
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, _ImageUploadHandler.getCodeGalleryRequest());
    }

    /**
     * 用相机拍摄照片
     */
    private void choseHeadImageFromCameraCapture() {
        // The camera is told to write the full-size photo to the handler's image file. With no
        // mounted external storage, the handler gets an error and the camera is not launched.
        if (_ImageUploadHandler == null)
            return;
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without mounted storage an error is reported and the camera does not start.
        if (hasSdcard()) {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, _ImageUploadHandler.getImageFile());
        } else {
            _ImageUploadHandler.onError(getString(R.string.nosdcard));
            return;
        }
        startActivityForResult(intentFromCapture, _ImageUploadHandler.getCodeCameraRequest());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, and results that arrive with no upload pending, go only to
        // super.
        if (resultCode != RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);

            return;}
        if( _ImageUploadHandler==null ) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // 291/294：图片选取器的相册/拍照请求码
        if (imageChooserManager!=null && resultCode == RESULT_OK && (requestCode == 294 || requestCode == 291)) {
            imageChooserManager.submit(requestCode, data);
        } else if (requestCode == _ImageUploadHandler.getCodeGalleryRequest()) {
            // 选择相册之后返回
            Uri uri = data.getData();
            cropRawPhoto(uri);
        } else if (requestCode == _ImageUploadHandler.getCodeCameraRequest()) {
            // 相机返回
            cropRawPhoto(_ImageUploadHandler.getImageFile());
        } else if (requestCode == _ImageUploadHandler.getCodeResultRequest()) {
            // 剪切返回
            whenImageCorped(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 调用系统剪切功能
     */
    public void cropRawPhoto(Uri uri) {
        // Aspect and output sizes of 0 are left out of the intent, so the crop screen uses its own
        // defaults for them. The cropped image is written over the handler's image file and
        // returns under its result request code to whenImageCorped.
        if (_ImageUploadHandler == null)
            return;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY是宽高的比例
        if (_ImageUploadHandler.getAspectX() != 0)
            intent.putExtra("aspectX", _ImageUploadHandler.getAspectX());
        if (_ImageUploadHandler.getAspectY() != 0)
            intent.putExtra("aspectY", _ImageUploadHandler.getAspectY());
        // outputX,outputY是剪裁图片的宽高
        if (_ImageUploadHandler.getOutputX() != 0)
            intent.putExtra("outputX", _ImageUploadHandler.getOutputX());
        if (_ImageUploadHandler.getOutputY() != 0)
            intent.putExtra("outputY", _ImageUploadHandler.getOutputY());
        intent.putExtra("output", _ImageUploadHandler.getImageFile());
        startActivityForResult(intent, _ImageUploadHandler.getCodeResultRequest());
    }

    /**
     * Reads the file, decodes it, compresses it to JPEG at the handler's quality and
     * Base64-encodes it, then fetches an upload token and posts the image. Busy messages change
     * from processing to uploading along the way. Every UI change goes through safeCall.
     */
    private void resizeAndUpload(File f) {
        safeCall(new Callable() {
            @Override
            public void call(Object... para) {
                showOperating(R.string.doing_processing);
            }
        });

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // The decoder rounds a sample size of 3 down to 2, so a 3000×4000 photo decodes to
        // 1500×2000, a quarter of the pixels.
        options.inSampleSize = 3;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            _ImageUploadHandler.onError(e.getMessage());
            return;
        }
        final Bitmap bitmap = BitmapFactory.decodeStream(in,
                null, options);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null bitmap means the file could not be decoded as an image. The busy indicator is
        // hidden and the handler is told the upload failed.
        if (bitmap == null) {
            safeCall(new Callable() {
                @Override
                public void call(Object... para) {
                    hideOperating();
                }
            });
            _ImageUploadHandler.onError(getString(R.string.uploadfilefail));
            return;
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, _ImageUploadHandler.getQuality(), stream);
        final String imgbase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        safeCall(new Callable() {
            @Override
            public void call(Object... para) {
                showOperating(R.string.doing_uploading);
            }
        });
        // The token request carries no parameters. Its reply supplies the upload action URL and
        // the token that goes with the image.
        getRequestContext().add("getUploadToken", new Callback<UploadTokenR>() {
            @Override
            public boolean callback(UploadTokenR data) {
                if (data != null && data.isSuccess()) {
                    String url = StrUtils.getUrl(data.data.action);
                    // The image goes as a form field holding Base64 text, with a fixed file name,
                    // and the server is expected to answer with a JSON array of UpFile.
                    final Map<String, String> params = new HashMap<>();
                    params.put("token", data.data.token);
                    params.put("file", imgbase64);
                    params.put("filename", "temp.jpeg");
                    params.put("filetype", "base64");
                    Log.i(getTag(), "upload " + imgbase64.length() + "to " + url);
                    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(getTag(), response);
                            hideOperating();
                            try {
                                Gson g = new Gson();
                                UpFile[] files = g.fromJson(response, UpFile[].class);
                                if (files != null && files.length > 0) {
                                    // Only the first returned file is used. Its URL goes through
                                    // StrUtils.getImgUrl, and the handler receives it together
                                    // with the decoded bitmap.
                                    _ImageUploadHandler.onUploaded(StrUtils.getImgUrl(files[0].url), bitmap);
                                } else {
                                    _ImageUploadHandler.onError(getString(R.string.uploadfilefail));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                _ImageUploadHandler.onError(getString(R.string.uploadfilefail) + ":" + e.getMessage());
                            }
                            // Dropping the handler ends this upload, so later activity results are
                            // ignored until uploadImage is called again.
                            _ImageUploadHandler = null;
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideOperating();
                            String msg = error.getMessage();
                            Log.e(getTag(), msg == null ? "" : msg);
                            _ImageUploadHandler.onError(getString(R.string.uploadfilefail));
                            _ImageUploadHandler = null;
                        }
                    }) {
                        // Volley sends this map as the form body of the POST.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            return params;
                        }
                    };
                    getRequestContext().add(request);
                } else {
                    // When the token request fails, the handler is dropped without an error
                    // callback.
                    hideOperating();
                    _ImageUploadHandler = null;
                }
                return false;
            }

        }, UploadTokenR.class, null);
    }

    /**
     * A crop result with no extras is reported as an error. Otherwise the handler's onImageCorped
     * decides whether to go on, and only a true result uploads the handler's temp file. Any
     * exception is reported with a fixed message.
     */
    private void whenImageCorped(Intent data) {
        if (_ImageUploadHandler == null)
            return;
        if (data.getExtras() != null) {
            if (_ImageUploadHandler.onImageCorped(data)) {
                try {
                    resizeAndUpload(_ImageUploadHandler.getTempFile());
                } catch (Exception e) {
                    e.printStackTrace();
                    _ImageUploadHandler.onError("resize and upload failed");
                }
            }
        } else {
            _ImageUploadHandler.onError("no data corped");
        }
    }

    /**
     * 检查是否存在SDCard
     */
    public static boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    //选择日期
    protected void initWithSelDate(int id) {
        // Both a click and a focus gain open the picker. Making the view non-focusable keeps the
        // keyboard from opening for typing. The view must be an EditText, or the casts fail.
        findViewById(id).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selDate((EditText) v);
                }
            }
        });
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selDate((EditText) v);
            }
        });
        findViewById(id).setFocusable(false);
    }

    /**
     * Text that does not split into three parts on "-" is replaced by today's date, so an empty
     * field opens on today. The dialog counts months from 0, hence the minus one here and the plus
     * one in onDateSet.
     */
    protected void selDate(final EditText et) {
        String olddate = et.getText().toString();
        String[] s = olddate.split("-");
        if (s.length != 3) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            olddate = sdf.format(new Date());
            s = olddate.split("-");
        }
        DatePickerDialog dp = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Zero-pads the result to yyyy-MM-dd, so month index 0 with day 7 ends in
                        // "-01-07", which selDate can parse again next time.
                        et.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }
                }, Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1, Integer.parseInt(s[2]));
        dp.setCanceledOnTouchOutside(false);
        dp.show();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown loop at its next check, so it no longer posts text to a destroyed
        // screen.
        running = false;
        super.onDestroy();
    }

    @Override
    public void onImageChosen(ChosenImage image) {
        if(_ImageUploadHandler!=null){
            File file=new File(image.getFilePathOriginal());
            resizeAndUpload(file);
        }
    }

    @Override
    public void onImagesChosen(ChosenImages images) {

    }

    /**
     * Chooser errors reach the pending handler, if there is one.
     */
    @Override
    public void onError(String reason) {
        if(_ImageUploadHandler!=null){
            _ImageUploadHandler.onError(reason);
        }
    }

    /**
     * Uses the image chooser: which = 0 opens the gallery with code 291 and which = 1 opens the
     * camera with code 294. The manager is kept in the field so onActivityResult can submit its
     * result, and chooser failures go to the handler's onError.
     */
    public void uploadImage(ImageUploadHandler handler) {
        _ImageUploadHandler = handler;
        final String[] src = new String[]{getString(R.string.gallery), getString(R.string.camera)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.selectpicsource)
                .setItems(src, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0 || which == 1) {       //相册选择
                            // 图片选取器
                            imageChooserManager = new ImageChooserManager(BaseFormActivity.this,
                                    which == 0 ? 291 : 294);
                            imageChooserManager.setImageChooserListener(BaseFormActivity.this);
                            try {
                                imageChooserManager.choose();
                            } catch (ChooserException e) {
                                e.printStackTrace();
                                _ImageUploadHandler.onError(e.getMessage());
                            }
                        } else if (which == 2) {
                            if(_ImageUploadHandler!=null) {
                                int y = 200 * _ImageUploadHandler.getAspectY() / _ImageUploadHandler.getAspectX();
                                _ImageUploadHandler.onUploaded("http://images.example/upload/file/201612/20161227182409_62.png", null);
                            }
//                              调试用
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _ImageUploadHandler.onCanceled();
                    }
                }).create().show();
    }
    public void uploadFile(){

    }

}
