/*
 * Holds the settings and callbacks for one round of picking or shooting an image and uploading it.
 * These are the crop aspect and output size, the three request codes, a fixed JPEG quality and a
 * capture file whose URI is created on first use. The setters return the same object, so
 * configuration can be chained right after construction. The on* hooks do nothing and return true
 * here, and callers override the ones they need, as UploadImageWrap does with onUploaded.
 */
package com.renlario.hyapp.clz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ImageUploadHandler {
	// 选择图片
	private static final int CODE_GALLERY_REQUEST = 4256;
	// 拍照
	private static final int CODE_CAMERA_REQUEST = 4257;
	/**
	 * Third request code, kept distinct from the gallery and camera codes so each result can be
	 * told apart.
	 */
	private static final int CODE_RESULT_REQUEST = 4258;
	/**
	 * Only returned by getImageFileName; getImageFile names its file from the clock instead.
	 */
	private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
	private Context context;
	private int aspectX = 1;
	private int aspectY = 1;
	private int outputX = 0;
	private int outputY = 0;
	private boolean corpImage = false;
	/**
	 * Cached by getImageFile, so one handler hands out one capture URI for its whole life.
	 */
	Uri tempFileUri = null;
	File tempFile = null;

	public ImageUploadHandler(Context context) {
		super();
		this.context = context;
	}

	public boolean isCorpImage() {
		return corpImage;
	}

	/**
	 * Each setter returns this so calls chain, e.g. new
	 * ImageUploadHandler(ctx).setAspectX(4).setAspectY(3).
	 */
	public ImageUploadHandler setOutputY(int outputY) {
		this.outputY = outputY;
		return this;
	}

	public ImageUploadHandler setAspectX(int aspectX) {
		this.aspectX = aspectX;
		return this;
	}

	public ImageUploadHandler setAspectY(int aspectY) {
		this.aspectY = aspectY;
		return this;
	}

	public ImageUploadHandler setOutputX(int outputX) {
		this.outputX = outputX;
		return this;
	}

	public int getAspectX() {
		return aspectX;
	}

	public int getAspectY() {
		return aspectY;
	}

	public int getOutputX() {
		return outputX;
	}

	public int getOutputY() {
		return outputY;
	}

	public File getTempFile() {
		return tempFile;
	}

	public Uri getImageFile() {

		// Builds the file only while no URI is cached; if building throws, the URI stays null and
		// the next call tries again with a new time-based name.
		if (tempFileUri == null)
			try {
				// Placed in the external storage root and named by the current time in
				// milliseconds plus ".jpeg", so separate handlers get distinct files.
				tempFile = new File(Environment.getExternalStorageDirectory(),
						System.currentTimeMillis() + ".jpeg");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					tempFileUri = FileProvider.getUriForFile(context,
							"com.renlario.hyapp.fileProvider", tempFile); // 通过FileProvider创建一个content类型的Uri
				} else {
					tempFileUri = Uri.fromFile(tempFile);
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		return tempFileUri;
	}

	public int getCodeCameraRequest() {
		return CODE_CAMERA_REQUEST;
	}

	public int getCodeGalleryRequest() {
		return CODE_GALLERY_REQUEST;
	}

	public int getCodeResultRequest() {
		return CODE_RESULT_REQUEST;
	}

	public String getImageFileName() {
		return IMAGE_FILE_NAME;
	}

	/**
	 * 图片质量，0-100，默认90
	 */
	public int getQuality() {
		// Fixed at 90 here, and no setter changes it.
		return 90;
	}
	/**
	 * Default hooks accept the event and do nothing.
	 */
	public boolean onImageSelected(Uri srcUri) {
		return true;
	}
	public boolean onImageCorped(Intent data) {
		return true;
	}
	public boolean onUploaded(String src, Bitmap bmp) {
		return true;
	}

	public boolean onError(String msg) {
		return true;
	}

	public void onCanceled() {

	}

}
