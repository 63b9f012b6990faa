/*
 * Wraps one root view and offers id-based setters and getters for the form widgets inside it.
 * Setters look the child up, log and skip when the id is missing, and otherwise write text,
 * images, checks or upload sources. The getters that take a regex or an empty flag validate the
 * value. On failure they focus the widget, show a toast from its text or hint, or a generic
 * message, and then throw ValueException. Those failure paths cast the context to BaseActivity, so
 * validating getters need a BaseActivity context. Several getters do no null check, so their id
 * must exist in the view.
 */
package com.renlario.hyapp.clz;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.DataDic;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.CartypeSelector;
import com.renlario.hyapp.view.DataDicView;
import com.renlario.hyapp.view.SelectView;
import com.renlario.hyapp.view.UploadImageView;
import com.renlario.hyapp.view.UploadImagesView;
import com.sin.android.sinlibs.exutils.ImgUtils;

import java.util.regex.Pattern;

public class ViewWarp {

	private static final String TAG = "ViewWarp";
	protected Context context;
	private View view;

	public ViewWarp(View view, Context context) {
		super();
		this.view = view;
		this.context = context;
	}

	public View getView() {
		return view;
	}

	/**
	 * Logs a missing id but still returns null; every caller in this class checks for null before
	 * use.
	 */
	public View getViewById(int id) {
		View v = view.findViewById(id);
		if (v == null)
			Log.e(TAG, "View ID=" + id + " not exist!");
		return v;
	}

	public void setText(int id, int resid) {
		// The cast only fails for a view of the wrong type; a missing id gives null and the call
		// is skipped.
		TextView tv = (TextView) getViewById(id);
		if (tv != null)
			tv.setText(resid);
	}

	/**
	 * A String argument binds to this overload rather than the CharSequence one; both set the same
	 * text.
	 */
	public void setText(int id, String text) {
		TextView tv = (TextView) getViewById(id);
		if (tv != null)
			tv.setText(text);
	}

	public void setText(int id, CharSequence text) {
		TextView tv = (TextView) getViewById(id);
		if (tv != null)
			tv.setText(text);
	}

	public void setImage(int id, int resId) {
		ImageView iv = (ImageView) getViewById(id);
		if (iv != null) {
			// A resId of 0 hides the image but keeps its space, e.g. setHeadImage(R.drawable.x, 0)
			// shows the left head image and hides the right.
			if (resId == 0)
				iv.setVisibility(View.INVISIBLE);
			else {
				iv.setImageResource(resId);
				iv.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setHeadTitle(int resid) {
		setText(R.id.tv_head_title, resid);
	}

	public void setHeadImage(int left, int right) {
		setImage(R.id.ib_head_left, left);
		setImage(R.id.ib_head_right, right);
	}

	public void setImage(int id, String url) {
		setImage(id, url, null);
	}

	public void setImage(int id, String url, Bitmap bmp) {
		ImageView iv = (ImageView) getViewById(id);
		if (iv != null) {
			// A non-null bitmap wins and the url is ignored; only without a bitmap is the url
			// handed to ImgUtils.loadImage.
			if (bmp == null)
				ImgUtils.loadImage(context, iv, url);
			else
				iv.setImageBitmap(bmp);
		}
	}

	public void setCarType(int id, DataDic cartype, DataDic lenType) {
		CartypeSelector ct = (CartypeSelector) view.findViewById(id);
		if (ct != null) {
			ct.setCarType(cartype);
			ct.setCarLength(lenType);
		} else
			Log.e(TAG, "View ID=" + id + " not exist!");
	}

	public void setImageUpload(int id, String src) {
		UploadImageView iuv = (UploadImageView) view.findViewById(id);
		if (iuv != null)
			iuv.setSrc(src);
		else
			Log.e(TAG, "View ID=" + id + " not exist!");
	}

	public String getImageUploadSrc(int id) throws ValueException {
		return getImageUploadSrc(id, null);
	}

	public String getImageUploadSrc(int id, String regex)
			throws ValueException {
		UploadImageView iuv = (UploadImageView) view.findViewById(id);
		if (iuv != null) {
			String src = iuv.getSrc();
			// A null or empty regex skips validation and returns the source as is, even null.
			if (!StrUtils.isNullOrEmpty(regex)) {
				// A null source is checked as "", so a rule such as "\\S" rejects a view with no
				// upload.
				if (src == null)
					src = "";
				// find() accepts a match anywhere in the value, e.g. "\\d+" passes "a1"; anchor
				// with ^ and $ to check the whole value.
				if (!Pattern.compile(regex).matcher(src).find()) {
					// 验证失败
					iuv.requestFocus();
					// The view's own text becomes the error message when present, else the generic
					// input-error string.
					if (!StrUtils.isEmpty(iuv.getText()))
						((BaseActivity) context).showToast(iuv.getText());
					else
						((BaseActivity) context).showToast(R.string.tip_inputerror);
					throw new ValueException(src, src);

				}
			}
			return src;
		} else {
			Log.e(TAG, "View ID=" + id + " not exist!");
			// A missing view yields null instead of an exception, unlike the EditText, DataDicView
			// and SelectView getters.
			return null;
		}
	}

	public String getValueFromEditText(int id, String regex)
			throws ValueException {
		// No null check here, so id must name an EditText in this view.
		EditText et = (EditText) view.findViewById(id);
		String s = et.getText().toString();
		if (!StrUtils.isNullOrEmpty(regex)) {
			if (s == null)
				s = "";
			if (!Pattern.compile(regex).matcher(s).find()) {
				// 验证失败
				et.requestFocus();
				// The field's hint doubles as its validation message.
				if (et.getHint() != null)
					((BaseActivity) context).showToast(et.getHint().toString());
				else
					((BaseActivity) context).showToast(R.string.tip_inputerror);
				throw new ValueException(s, s);

			}
		}
		return s;
	}

	public String getValueIdFromDataDicView(int id) throws ValueException {
		return getValueIdFromDataDicView(id, false);
	}

	public String getValueIdFromDataDicView(int id, boolean bAllowEmpty)
			throws ValueException {
		DataDicView ddv = (DataDicView) view.findViewById(id);
		DataDic dd = ddv.getDataDic();
		// When empty is allowed, a missing choice returns "" without any toast.
		if (dd == null && !bAllowEmpty) {
			// 验证失败
			ddv.requestFocus();
			((BaseActivity) context).showToast(ddv.getHint().toString());
			throw new ValueException("ID " + id);
		}
		// The chosen entry's id is returned as a string, e.g. id 7 gives "7".
		return dd != null ? "" + dd.id : "";
	}

	public void setRadioSelected(int group_id, int resourceid) {
		RadioGroup rg = (RadioGroup) view.findViewById(group_id);
		if (rg != null) {
			// The button is searched only inside the group, so an id outside it is treated as
			// missing.
			RadioButton rb = (RadioButton) rg.findViewById(resourceid);
			if (rb != null)
				rb.setChecked(true);
			else
				Log.e(TAG, "View RadioButton ID=" + group_id + " not exist!");
		} else
			Log.e(TAG, "View RadioGroup ID=" + group_id + " not exist!");
	}

	public String getValueFromSelectView(int id) throws ValueException {
		return getValueFromSelectView(id, false);
	}

	public String getValueFromSelectView(int id, boolean bAllowEmpty)
			throws ValueException {
		SelectView sv = (SelectView) view.findViewById(id);
		String s = sv.getValue();
		// When empty values are allowed, s is returned unchanged, which may be null or "".
		if (StrUtils.isNullOrEmpty(s) && !bAllowEmpty) {
			// 验证失败
			sv.requestFocus();
			((BaseActivity) context).showToast(sv.getHint().toString());
			throw new ValueException("ID " + id + " Value " + s);
		}
		return s;
	}

	public int getRadioSelectedId(int group_id) {
		RadioGroup rg = (RadioGroup) view.findViewById(group_id);
		if (rg != null) {
			// RadioGroup gives -1 when nothing is checked, while a missing group returns 0 below.
			return rg.getCheckedRadioButtonId();
		} else
			Log.e(TAG, "View RadioGroup ID=" + group_id + " not exist!");
		return 0;
	}

	public boolean isChecked(int id) {
		CompoundButton cb = (CompoundButton) view.findViewById(id);
		return cb.isChecked();

	}
	public void setChecked(int id,boolean checked) {
		CompoundButton cb = (CompoundButton) view.findViewById(id);
		cb.setChecked(checked);

	}

	/**
	 * @param flag
	 *            View.GONE,View.INVISIBLE,default:View.VISIBLE;
	 */
	public void setVisibility(int id, int flag) {
		// Throws NullPointerException when id is not in the view.
		view.findViewById(id).setVisibility(flag);
	}

	public String getImagesUploadSrcs(int id) {
		UploadImagesView iuv = (UploadImagesView) view.findViewById(id);
		if (iuv != null) {
			// Returns whatever the multi-image view reports, or null with a log when the id is
			// missing.
			return iuv.getSrcs();
		} else {
			Log.e(TAG, "View ID=" + id + " not exist!");
			return null;
		}
	}

}
