/*
 * Lets the signed-in user edit a profile: avatar, name and email, plus car data and a usual route
 * for drivers and company fields for shippers. onCreate fills the form from the cached user. The
 * route starts from the driver's saved line; tapping either address opens AddressEditActivity, and
 * onActivityResult stores the pick and redraws the pair. The icon, departure and destination
 * fields are shared state that btn_submit reads when it flattens the form into keys like
 * "driver.carlicense" and posts them as "saveUserInfo". On success the cached user is replaced,
 * ACT_USERSTATUSCHANGED is broadcast and the screen closes with RESULT_OK.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.clz.ImageUploadHandler;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Shipper;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.AddrUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.CartypeSelector;
import com.sin.android.sinlibs.exutils.CircleTransform;
import com.sin.android.sinlibs.exutils.RoundConerTransform;
import com.sin.android.sinlibs.utils.InjectUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class MyInfoActivity extends BaseFormActivity {
	/**
	 * Image path sent as "icon" on submit; it starts as the user's saved icon and is replaced
	 * after each successful upload.
	 */
	String icon = null;
	/**
	 * Filled by InjectUtils.injectViews in onCreate, so it is null until that call has run.
	 */
	CartypeSelector cs_cartype = null;
	/**
	 * Route endpoints edited on this screen; they stay null for non-drivers, and a driver's submit
	 * is refused while either one is null.
	 */
	private Address departure = null;// 出发地址
	private Address destination = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		setTitle(R.string.myinfo);

		initHead(R.mipmap.head_back, 0);
		getPlatformConfig();
		// Injection has to follow setContentView so the views exist, and it has to precede the
		// next line, which uses cs_cartype.
		InjectUtils.injectViews(this, R.id.class);
		cs_cartype.setCartypes(this.getPlatformConfig().datadics.cartype);

		// Fills the form views under sv_main from the cached user before the driver- and
		// shipper-specific adjustments below.
		getViewRender().renderView(this.findViewById(R.id.sv_main), getUser_2());
		icon = getUser_2().icon;
		listenViews(R.id.ll_userinfo, R.id.btn_submit);

		User user = getUser_2();
		// Only drivers get car type and length preselected; user.driver is read only inside this
		// branch.
		if (user.isDriver()) {
			cs_cartype.setCarType(user.driver.cartype);
			cs_cartype.setCarLength(user.driver.carlen);
		}

		// The shipper name row is hidden for shippers that are not group type; a user with no
		// shipper record keeps the row visible.
		if (user.shipper != null && user.shipper.shippertype != Shipper.TYPE_GROUP)
			this.findViewById(R.id.tb_shippername).setVisibility(View.GONE);

		// With no stored icon the ImageView keeps its layout image; otherwise the small variant is
		// loaded, cropped to a circle, and im_user is shown while it loads or if it fails.
		if (!StrUtils.isNullOrEmpty(icon))
			Picasso.with(this).load(StrUtils.getImgUrl(icon, "small"))
					.transform(new CircleTransform()).error(R.mipmap.im_user)
					.placeholder(R.mipmap.im_user).into((ImageView) findViewById(R.id.iv_icon));

		// Order matters: initWay sets departure and destination before refrehAddressPair reads
		// them.
		initWay(user);
		initAddressPair((LinearLayout) this.findViewById(R.id.ll_addresspair));
		refrehAddressPair((LinearLayout) this.findViewById(R.id.ll_addresspair), departure, destination);

		// The date chosen here is submitted as driver.setupdate.
		initWithSelDate(R.id.et_vehicle_in_time);
	}

	/**
	 * 初始化路线
	 *
	 * @param user
	 */
	private void initWay(User user) {
		// For non-drivers both endpoints stay null, so the address pair shows only its placeholder
		// texts.
		if (user.isDriver()) {
			departure = user.driver.linedepaddress;
			destination = user.driver.linedesaddress;

			ViewWarp vw = new ViewWarp(findViewById(R.id.sv_main), this);
			// Each label falls back to "" when that side of the saved line is null.
			vw.setText(R.id.tv_destinationdetail, user.driver.linedesaddress != null ? user.driver.linedesaddress.areatext : "");
			vw.setText(R.id.tv_departuredetail, user.driver.linedepaddress != null ? user.driver.linedepaddress.areatext : "");
			vw.setText(R.id.tv_departure, user.driver.linedep != null ? user.driver.linedep.name : "");
			vw.setText(R.id.tv_destination, user.driver.linedes != null ? user.driver.linedes.name : "");
		}
	}

	/**
	 * 初始化出发到到达地的组件
	 *
	 * @param ll_addresspair
	 */
	private void initAddressPair(LinearLayout ll_addresspair) {
		// The listeners read the departure and destination fields at click time, so the editor
		// always opens with the latest pick, not the value present at setup.
		View.OnClickListener onDepartureClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor's answer comes back through onActivityResult under
				// CODE_SELECTDEPARTURE.
				startActivityForResult(AddressEditActivity.buildWithParams(MyInfoActivity.this, R.string.departure, false, departure), Tags.CODE_SELECTDEPARTURE);
			}
		};

		View.OnClickListener onDestinationClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(AddressEditActivity.buildWithParams(MyInfoActivity.this, R.string.destination, false, destination), Tags.CODE_SELECTDESTINATION);
			}
		};

		// The title and detail line of each side open the same editor.
		ll_addresspair.findViewById(R.id.tv_departure).setOnClickListener(onDepartureClicked);
		ll_addresspair.findViewById(R.id.tv_departuredetail).setOnClickListener(onDepartureClicked);
		ll_addresspair.findViewById(R.id.tv_destination).setOnClickListener(onDestinationClicked);
		ll_addresspair.findViewById(R.id.tv_destinationdetail).setOnClickListener(onDestinationClicked);
	}

	/**
	 * 刷新出发地到目的地地址文本
	 *
	 * @param ll_addresspair
	 * @param departure
	 * @param destination
	 */
	private void refrehAddressPair(LinearLayout ll_addresspair, Address departure, Address destination) {
		((TextView) ll_addresspair.findViewById(R.id.tv_departure)).setText(StrUtils.firstOf(AddrUtils.getDepartureTitle(departure, destination), getResources().getString(R.string.departure)));
		((TextView) ll_addresspair.findViewById(R.id.tv_destination)).setText(StrUtils.firstOf(AddrUtils.getDestinationTitle(departure, destination), getResources().getString(R.string.destination)));
		((TextView) ll_addresspair.findViewById(R.id.tv_departuredetail)).setText(StrUtils.firstOf(departure != null ? departure.getDetailAddress() : null, getResources().getString(R.string.detailaddress)));
		((TextView) ll_addresspair.findViewById(R.id.tv_destinationdetail)).setText(StrUtils.firstOf(destination != null ? destination.getDetailAddress() : null, getResources().getString(R.string.detailaddress)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_userinfo:
				// If the handler supplies a decoded bitmap it is shown directly; otherwise the
				// uploaded path is loaded as the small image with rounded corners.
				uploadImage(new ImageUploadHandler(this) {
					@Override
					public boolean onUploaded(String path, Bitmap bitmap) {
						// Only the path is stored; the profile is not saved until btn_submit is
						// pressed.
						MyInfoActivity.this.icon = path;

						if (bitmap != null)
							((ImageView) findViewById(R.id.iv_icon)).setImageBitmap(bitmap);
						else
							Picasso.with(MyInfoActivity.this).load(StrUtils.getImgUrl(MyInfoActivity.this.icon, "small")).error(R.mipmap.im_user)
                                .placeholder(R.mipmap.im_user)
                                .transform(new RoundConerTransform(MyInfoActivity.this.getResources().getDimensionPixelSize(R.dimen.user_icon_r)))
                                    .into((ImageView) findViewById(R.id.iv_icon));
						return true;
					}
				});
				break;
			case R.id.btn_submit:
				Map<String, String> params = new HashMap<String, String>();
				ViewWarp vw = new ViewWarp(findViewById(R.id.sv_main), this);
				// This can put null when the user has neither a saved nor an uploaded icon;
				// HashMap accepts null values.
				params.put("icon", icon);

				User user = getUser_2();
				try {
					// Name is read with the pattern \S+ (at least one non-space character);
					// optional fields such as email pass an empty pattern.
					params.put("name", vw.getValueFromEditText(R.id.et_name, "\\S+"));
					params.put("email", vw.getValueFromEditText(R.id.et_email, ""));

					if (user.isDriver()) {
						params.put("driver.carlicense", vw.getValueFromEditText(R.id.et_userinfo_license, "\\S+"));
						params.put("driver.setupdate", vw.getValueFromEditText(R.id.et_vehicle_in_time, ""));
						params.put("driver.gascard", vw.getValueFromEditText(R.id.et_oil_card_number, ""));
						// Car type and length are sent as ids in string form, or "" when nothing
						// is selected.
						params.put("driver.cartype_id", cs_cartype.getCarType() != null ? (cs_cartype.getCarType().id + "") : "");
						params.put("driver.carlen_id", cs_cartype.getCarLength() != null ? (cs_cartype.getCarLength().id + "") : "");
						// The toast informs the user, and the thrown exception reuses the catch
						// below to stop before any request is sent.
						if (departure == null || destination == null) {
							showToast(R.string.hint_line);
							throw new ValueException(getResources().getString(R.string.hint_line));
						}
						departure.genNames();
						destination.genNames();
						// Only the id of each address's last area is sent for the route.
						params.put("driver.linedep_id", String.valueOf(departure.getLastArea().id));
						params.put("driver.linedes_id", String.valueOf(destination.getLastArea().id));
					}

					// The driver and shipper blocks are independent ifs, so a user who is both
					// sends both sets of fields.
					if (user.isShipper()) {
						params.put("shipper.name", vw.getValueFromEditText(R.id.et_shipper_name, ""));
						params.put("shipper.address", vw.getValueFromEditText(R.id.et_shipper_address, ""));
					}
				} catch (ValueException ex) {
					// Nothing is sent and the form stays open with its input.
					ex.printStackTrace();
					return;
				}

				// hideOperating runs in the callback for every response, so the progress indicator
				// is cleared on failure as well.
				showOperating();
                getRequestContext().add("saveUserInfo", new Callback<UserR>() {
                    @Override
                    public boolean callback(UserR val) {
                        if (val != null && val.isSuccess()) {
                            showToast(R.string.success);
                            // The cached user is replaced with the server's copy before the
                            // broadcast, so receivers that read it see the new data.
                            setUser(val.data);

                            setResult(RESULT_OK);
                            sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));

                            finish();
                        }
                        hideOperating();
                        return true;
                    }
                }, UserR.class, params);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the two address editors are handled here; a cancelled pick or any
		// other request goes to the base class.
		if (resultCode == RESULT_OK && (requestCode == Tags.CODE_SELECTDEPARTURE || requestCode == Tags.CODE_SELECTDESTINATION)) {
			try {
				// The editor returns the address serialized in the "addr" extra; a null data
				// intent throws inside the try and is only logged, leaving the previous address in
				// place.
				Address address = StrUtils.Str2Obj(data.getStringExtra("addr"), Address.class);
				if (requestCode == Tags.CODE_SELECTDEPARTURE)
					departure = address;
				else
					destination = address;

				refrehAddressPair((LinearLayout) this.findViewById(R.id.ll_addresspair), departure, destination);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
