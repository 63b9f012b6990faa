/*
 * Makes a view clickable to start an image upload through the hosting form activity. When the
 * upload finishes, it shows the result in the view's R.id.iv_view child through a ViewWarp over
 * that same view.
 */
package com.renlario.hyapp.clz;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseFormActivity;

public class UploadImageWrap {

	private View view;
	protected Context context;
	private ViewWarp viewWarp;

	public UploadImageWrap(final View view, final BaseFormActivity context) {
		super();
		this.view = view;
		this.context = context;
		viewWarp = new ViewWarp(view, context);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh handler is built on every tap, so each upload gets its own cached
				// capture URI.
				context.uploadImage(new ImageUploadHandler(context) {

					@Override
					public boolean onUploaded(String src, Bitmap bmp) {
						// 图片上传完成
						viewWarp.setImage(R.id.iv_view, src, bmp);
						return true;
					}
				});

			}
		});
	}

}
