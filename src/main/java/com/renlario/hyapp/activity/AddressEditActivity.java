/*
 * Lets the user pick a country, then a province, city and county, plus an optional detail line,
 * and returns the choice as a serialized Address in the result intent. Countries appear as radio
 * buttons in one group. The three lower levels share a row of radio buttons that show each picked
 * name, and one list shows the children of the level being edited. Each level's children are
 * fetched by parent id through loadAreas, which keeps them in a static cache shared by all
 * instances until the stored language changes. The address field is the shared state: picking a
 * level clears the levels below it, and refrehButtons redraws the row from it after each change.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renlario.hyapp.Application;
import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.AddressR;
import com.renlario.hyapp.model.Area;
import com.renlario.hyapp.model.AreasR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选取国家，省，市，县
 * 
 *
 */
public class AddressEditActivity extends BaseActivity {
	/**
	 * Child areas keyed by parent id, with 0 holding the country list; being static, it outlives
	 * the activity and is replaced whenever the stored language no longer matches lang.
	 */
	private static Map<Long, List<Area>> areaCache = new HashMap<Long, List<Area>>();
	/**
	 * Language the cached areas belong to; null until the first onCreate stores one.
	 */
	private static String lang;
	private RadioGroup rg_countries = null;// 国家选择列表
	private RadioGroup rg_areas = null;// 省， 市， 县的选择列表
	private RadioButton rb_province = null;// 省份按钮
	private RadioButton rb_city = null;// 城市按钮
	private RadioButton rb_county = null;// 县按钮
	private EditText et_address = null;// 编辑框
	private ListView lv_areas = null;// 地域列表

	/**
	 * Backing list of lv_areas; each load callback replaces its contents in place so the adapter
	 * keeps the same list object.
	 */
	private List<Area> selAreas = new ArrayList<Area>(); // 所选地域列表
	private SimpleListAdapter areasAdapter = null;
	private Address address = new Address();

	private boolean isFirst = false;// 是否为初始传入的地址，首次选中国家时不清空
	private boolean showDetail = false;// 是否地址展示详情
	private boolean mustLeaf = false;// 是否必须到最后一级县级选取

	/**
	 * True when the last children list loaded for a nonzero parent came back empty; it lets submit
	 * pass under mustLeaf when the chosen area has nothing below it to pick.
	 */
	private boolean isLeaf = false;

	/**
	 * 当前的地址节点
	 */
	private RadioButton curRadioButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addressedit);
		InjectUtils.injectViews(this, R.id.class);
		
		// A language change drops every cached area list so the lists are fetched again for the
		// new language.
		if (getLocalStore().lang == null
				|| !getLocalStore().lang.equals(lang)) {
			lang = getLocalStore().lang;
			areaCache = new HashMap<Long, List<Area>>();
		}

		initHead(R.mipmap.head_back, R.mipmap.head_location);
		listenViews(R.id.btn_submit, R.id.btn_back);

		areasAdapter = new SimpleListAdapter(this, selAreas,
				new SimpleViewInitor() {

					@Override
					public View initView(Context context, int position,
							View convertView, ViewGroup parent, Object item) {
						if (convertView == null) {
							convertView = TextView.inflate(context,
									R.layout.single_line_text, null);
						}
						Area area = (Area) item;
						((TextView) convertView).setText(area.name);
						// Highlights the row whose id equals that of address.getLastArea(), so the
						// entry just picked stands out after notifyDataSetChanged.
						convertView
								.setBackgroundResource(address != null
										&& address.getLastArea() != null
										&& address.getLastArea().id == area.id ? R.color.red
										: R.color.btn_text_white);
						return convertView;
					}
				});
		lv_areas.setAdapter(areasAdapter);

		Intent intent = getIntent();
		// A titleid of 0, which is also the default when the extra is absent, falls back to the
		// generic edit-address title.
		if (intent.getIntExtra("titleid", 0) != 0) {
			this.setTitle(intent.getIntExtra("titleid", 0));
		} else {
			this.setTitle(R.string.editaddress);
		}

		showDetail = intent.getBooleanExtra("showdetail", true);

		// If parsing throws, address keeps the empty Address it was initialised with; a null
		// result is later replaced by an empty Address in refrehButtons and in the country
		// callback of setAddress.
		try {
			address = StrUtils.Str2Obj(intent.getStringExtra("addr"),
					Address.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mustLeaf = intent.getBooleanExtra("mustleaf", false);

		lv_areas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The current level decides which field the tapped row fills; province and city
				// picks load the next level's list, while a county pick is final and only redraws
				// the highlight.
				if (curRadioButton == rb_province) {
					address.province = selAreas.get(position);
					loadCity();
				} else if (curRadioButton == rb_city) {
					address.city = selAreas.get(position);
					loadCounty();
				} else if (curRadioButton == rb_county) {
					address.county = selAreas.get(position);
					areasAdapter.notifyDataSetChanged();
				}
				refrehButtons();
			}
		});

		rb_province.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					return;
				}
				// Without a country there is no parent id to list provinces under.
				if (address.country == null) {
					return;
				}

				loadProvince();
				refrehButtons();
			}
		});

		rb_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					return;
				}
				// Returns unless a city is already chosen; loadCity then lists the cities of the
				// chosen province again.
				if (address.city == null) {
					return;
				}

				loadCity();
				refrehButtons();
			}
		});

		rb_county.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					return;
				}
				if (address.county == null) {
					return;
				}
				loadCounty();
				refrehButtons();
			}
		});

		rg_countries.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton) rg_countries
						.findViewById(checkedId);

				// While isFirst is set, the check comes from showing the passed address, so its
				// lower levels are kept. A user change instead adopts the button's Area and clears
				// province, city and county, with their names and ids, before listing provinces.
				if (!isFirst) {
					if (address == null) {
						address = new Address();
					}
					address.country = (Area) button.getTag();
					address.province = null;
					address.province_name = null;
					address.province_id = 0;
					address.city = null;
					address.city_name = null;
					address.city_id = 0;
					address.county = null;
					address.county_name = null;
					address.county_id = 0;
					loadProvince();
				}
				isFirst = false;
				refrehButtons();
				return;
			}
		});

		setAddress(address);
	}

	private void setAddress(Address address) {
		this.address = address;
		// A non-null address marks the coming country-group event as the initial one.
		isFirst = this.address != null;

		// 找到显示的树中的位置
		if (isFirst) {
			if (this.address.city != null) {
				rb_county.setChecked(true);
				loadCounty();

			} else if (this.address.province != null) {
				rb_city.setChecked(true);
				loadCity();

			} else if (this.address.country != null) {

				rb_province.setChecked(true);
				loadProvince();
			}
		}

		// 确定是否显示详细地址
		if (showDetail) {

			if (this.address != null) {
				et_address
						.setText(this.address.address != null ? this.address.address
								: "");
			}
			findViewById(R.id.ll_detailaddress).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_detailaddress).setVisibility(View.GONE);
		}

		loadAreas(new com.renlario.hyapp.net.Callback<List<Area>>() {

			@Override
			public boolean callback(List<Area> result) {
				rg_countries.removeAllViews();

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				RadioButton sel = null;
				Area selArea = null;
				for (Area area : result) {
					RadioButton button = getAreaButton(area);
					button.setLayoutParams(params);
					rg_countries.addView(button);
					// The first country is the fallback, and a later match with address.country's
					// id overrides it. For example, countries with ids 1, 2 and 3 and a stored
					// country id of 2 check the second button, while a stored id not in the list
					// leaves the first one checked.
					if (sel == null
							|| (address != null && address.country != null && area.id == address.country.id)) {
						sel = button;
						selArea = area;
					}
				}
				if (sel != null) {
					// Checking a button inside rg_countries fires the group listener above. When
					// the address still has no country, the fallback country is assigned here and
					// its provinces are listed.
					sel.setChecked(true);
					if (AddressEditActivity.this.address == null) {
						AddressEditActivity.this.address = new Address();
					}
					if (AddressEditActivity.this.address.country == null) {
						AddressEditActivity.this.address.country = selArea;

						loadProvince();
					}
				}

				return false;
			}
		}, 0);

		refrehButtons();

	}

	private void loadProvince() {
		loadAreas(new com.renlario.hyapp.net.Callback<List<Area>>() {

			@Override
			public boolean callback(List<Area> result) {
				// Runs with either the cached list or the fetched one; the items are copied into
				// selAreas rather than assigned, so the adapter keeps its reference.
				selAreas.clear();
				for (Area area : result) {
					selAreas.add(area);
				}
				areasAdapter.notifyDataSetChanged();
				lv_areas.scrollTo(0, 0);
				return false;
			}
		}, address.country.id);

		curRadioButton = rb_province;
		curRadioButton.setChecked(true);
		// A new province list invalidates any city and county picked under the old one, so they
		// are reset together with their names and ids.
		address.city = null;
		address.city_name = null;
		address.city_id = 0;
		address.county = null;
		address.county_name = null;
		address.county_id = 0;
	}

	private void loadCity() {
		loadAreas(new com.renlario.hyapp.net.Callback<List<Area>>() {

			@Override
			public boolean callback(List<Area> result) {
				selAreas.clear();
				for (Area area : result) {
					selAreas.add(area);
				}
				areasAdapter.notifyDataSetChanged();
				lv_areas.scrollTo(0, 0);
				return false;
			}
		}, address.province.id);

		curRadioButton = rb_city;
		curRadioButton.setChecked(true);
		address.county = null;
		address.county_name = null;
		address.county_id = 0;
	}

	private void loadCounty() {
		loadAreas(new com.renlario.hyapp.net.Callback<List<Area>>() {

			@Override
			public boolean callback(List<Area> result) {
				selAreas.clear();
				selAreas.addAll(result);
				areasAdapter.notifyDataSetChanged();
				lv_areas.scrollTo(0, 0);
				return false;
			}
		}, address.city.id);

		curRadioButton = rb_county;
		curRadioButton.setChecked(true);
		// Moving to the county level resets the town fields.
		address.town = null;
		address.town_name = null;
		address.town_id = 0;
	}

	private RadioButton getAreaButton(Area area) {
		RadioButton button = (RadioButton) RadioButton.inflate(this,
				R.layout.single_line_radio, null);
		button.setText(area.name);
		button.setTag(area);

		return button;
	}

	/**
	 * Builds a placeholder select button for parent pid, makes it the current level and loads
	 * pid's children into the list. When pid has no children, isLeaf becomes true and the button
	 * is hidden.
	 */
	private RadioButton getEmptyAreaButton(long pid) {
		final RadioButton rb = (RadioButton) RadioButton.inflate(this,
				R.layout.single_line_radio, null);
		rb.setText(R.string.select);
		loadAreas(new com.renlario.hyapp.net.Callback<List<Area>>() {

			@Override
			public boolean callback(List<Area> result) {
				selAreas.clear();
				selAreas.addAll(result);
				areasAdapter.notifyDataSetChanged();
				isLeaf = result.size() == 0;
				rb.setVisibility(isLeaf ? View.GONE : View.VISIBLE);
				return false;
			}
		}, pid);

		rb.setChecked(true);
		curRadioButton = rb;
		return rb;
	}

	/**
	 * Rebuilds the province, city and county row from address: each filled level shows its name,
	 * and the first empty level shows the select label and is checked. For example, with a
	 * province and city set and no county, all three buttons show and the county button is
	 * checked; with nothing set, only the province button shows.
	 */
	private void refrehButtons() {

		if (address == null) {
			address = new Address();
		}

		rb_province.setVisibility(View.GONE);
		rb_city.setVisibility(View.GONE);
		rb_county.setVisibility(View.GONE);

		rb_province.setText(R.string.select);
		rb_city.setText(R.string.select);
		rb_county.setText(R.string.select);

		if (address.province != null) {
			rb_province.setText(address.province.name);
			rb_province.setVisibility(View.VISIBLE);

			if (address.city != null) {
				rb_city.setText(address.city.name);
				rb_city.setVisibility(View.VISIBLE);
				if (address.county != null) {
					rb_county.setText(address.county.name);
					rb_county.setVisibility(View.VISIBLE);
				} else {
					rb_county.setVisibility(View.VISIBLE);
					rb_county.setChecked(true);
				}
			} else {
				rb_city.setVisibility(View.VISIBLE);
				rb_city.setChecked(true);
			}
		} else {
			rb_province.setVisibility(View.VISIBLE);
			rb_province.setChecked(true);
		}
	}

	/**
	 * isLeaf records whether the most recently loaded list below a country was empty, meaning the
	 * parent has no children. loadAreas does not pass the country list (pid 0), which is not one.
	 */
	private void setSelList(List<Area> areas) {
		isLeaf = areas.size() == 0;
	}

	/**
	 * Delivers the children of pid to cbk, synchronously from areaCache when present, otherwise
	 * from a getAreas request shown with a progress indicator. Parent 0 is sent as an empty
	 * parentid to get the countries, and size is always sent as -1.
	 */
	private void loadAreas(com.renlario.hyapp.net.Callback<List<Area>> cbk, long pid) {
		if (areaCache.containsKey(pid)) {
			if (pid != 0)
				setSelList(areaCache.get(pid));
			cbk.callback(areaCache.get(pid));
		} else {
			showOperating();
			getRequestContext().add("getAreas", new com.renlario.hyapp.net.Callback<AreasR>() {

				@Override
				public boolean callback(AreasR result) {
					// Only a successful response with items is passed on and cached, so a failed
					// load leaves cbk uncalled and is requested again on the next call for the
					// same parent; the indicator is hidden either way.
					if (result != null
							&& result.isSuccess()
							&& result.data.items != null) {
						if (pid != 0)
							setSelList(result.data.items);
						cbk.callback(result.data.items);
						areaCache.put(pid, result.data.items);
					}
					hideOperating();
					return false;
				}
			}, AreasR.class, ParamUtils.freeParam(null, "parentid", pid == 0 ? ""
					: pid + "", "size", "-1"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit: {
			Intent intent = new Intent();
			// The detail text is copied only when its field is shown. Under mustLeaf the submit is
			// ignored, without a message, until a county is picked or the last loaded children
			// list was empty.
			address.genNames();
			if (showDetail) {
				address.address = et_address.getText().toString();
			}
			if (mustLeaf && !isLeaf && address.county == null) {
				return;
			}
			intent.putExtra("addr", StrUtils.Obj2Str(address));
			setResult(RESULT_OK, intent);
			finish();
		}
			break;
		case R.id.ib_head_right: {
			// Locates the device and asks the server for the address at that position. On success
			// the address is shown through setAddress, just as a passed address would be.
			showOperating();
			((Application) getApplication())
					.getLocation(new Application.LocationListener() {

						@Override
						public void onReceiveLocation(
								final Application.LocationInfo locinfo) {
							getRequestContext().add("getLocationAddress",
									new com.renlario.hyapp.net.Callback<AddressR>() {

										@Override
										public boolean callback(
												AddressR result) {
											if (result != null
													&& result.isSuccess()) {
												Address addr = result.data;
												if (addr != null) {
													addr.genNames();
													try {
														setAddress(result.data);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

											}
											hideOperating();
											return false;
										}
									}, AddressR.class, ParamUtils.freeParam(
											null, "lasttime", locinfo.lasttime,
											"latitude", locinfo.latitude,
											"longitude", locinfo.longitude));
						}

						@Override
						public int getListenTTS() {
							return -1;
						}
					});

		}
			break;
		default:
			super.onClick(v);
			break;
		}

	}

	public static Intent buildWithParams(BaseActivity baseActivity,
			int titleid, boolean showdetail, Address address) {
		return buildWithParams(baseActivity, titleid, showdetail, address,
				false);
	}

	/**
	 * The mustleaf extra is written only when true; the activity reads it with a false default, so
	 * leaving it out has the same effect as false.
	 */
	public static Intent buildWithParams(BaseActivity baseActivity,
			int titleid, boolean showdetail, Address address, boolean mustleaf) {
		Intent intent = new Intent(baseActivity, AddressEditActivity.class);
		intent.putExtra("titleid", titleid);
		intent.putExtra("showdetail", showdetail);
		if (mustleaf) {
			intent.putExtra("mustleaf", mustleaf);
		}
		intent.putExtra("addr", StrUtils.Obj2Str(address));
		return intent;
	}
}
