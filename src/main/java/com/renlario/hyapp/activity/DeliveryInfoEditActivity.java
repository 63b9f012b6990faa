/*
 * Form screen for publishing a new delivery info or editing an existing one. onCreate fills the
 * choice controls from the platform config and reads an optional "object" extra into deliveryInfo;
 * loadData then fetches the record through getDeliveryInfo. refrehWithInfo copies that record into
 * the views, and refreshControls shows or hides rows from the current addresses and price type.
 * submitData flattens the views into a string map for saveDeliveryInfo. onActivityResult routes
 * results from the address editor, the template chooser and two contact pickers, and all of these
 * paths share deliveryInfo, departure, destination and the showToggleExplain flag.
 */
package com.renlario.hyapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.IdRes;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.DataDic;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryInfoR;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.net.RequestContext;
import com.renlario.hyapp.utils.AddrUtils;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.CartypeSelector;
import com.renlario.hyapp.view.DataDicView;
import com.renlario.hyapp.view.SelectView;
import com.renlario.hyapp.view.UploadImagesView;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.HashMap;
import java.util.Map;

public class DeliveryInfoEditActivity extends BaseFormActivity {

    /**
     * These view fields are never assigned in this class, so they depend on
     * InjectUtils.injectViews in onCreate having filled them before any use.
     */
    private DataDicView ddv_goodstype = null;
    private DataDicView ddv_unit = null;
    private DataDicView ddv_worthcurrency = null;

    private SelectView sv_pricetype = null;
    private SelectView sv_settletype = null;
    private SelectView sv_invoicetype = null;

    private CartypeSelector cs_cartype = null;
    private UploadImagesView uisv_images = null;
    private ToggleButton tb_requireinvoice = null;

    /**
     * Never null once refrehWithInfo has run, because it substitutes an empty Address. Each is
     * replaced by the address editor's result and flattened into the request by addAddressParam.
     */
    private Address departure = null;
    private Address destination = null;

    private TextView tv_price_unit = null;

    /**
     * A null value, or an id of 0, means the form is creating a new record: the request carries no
     * id and the protocol checkbox must be ticked. Each successful load, template fetch or save
     * replaces this object.
     */
    private DeliveryInfo deliveryInfo = null;

    /**
     * Request codes for the contact pickers. They must stay distinct from CODE_SELECTDEPARTURE,
     * CODE_SELECTDESTINATION (addresses) and CODE_GETITEM (templates), which share onActivityResult.
     */
    private int TAG_SELECT_LOADER = 1;
    private int TAG_SELECT_RECEIVER = 2;

    /**
     * Holds one radio button per goods unit, and each button's view id is that unit's data dic id.
     * getCheckedRadioButtonId therefore yields the unit id that is submitted.
     */
    private RadioGroup rg_units = null;

    /**
     * Cleared while refrehWithInfo sets the toggles from code, so filling the form does not pop up
     * each toggle's explanation.
     */
    private boolean showToggleExplain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveryinfoedit2);

        setTitle(R.string.deliveryinfoedit);
        this.initHead(R.mipmap.head_back, 0);

        // Must run before any field above is used, since all later steps in onCreate dereference
        // them.
        InjectUtils.injectViews(this, R.id.class);

        PlatformConfig platformConfig = this.getPlatformConfig();

        ddv_goodstype.setDataDics(platformConfig.datadics.goodstype);
        ddv_worthcurrency.setDataDics(platformConfig.datadics.currency);
        cs_cartype.setCartypes(platformConfig.datadics.cartype);

        rg_units = (RadioGroup) this.findViewById(R.id.rg_units);

        // Clears any children declared in the layout so the group holds only the configured units.
        rg_units.removeAllViews();
        RadioGroup.LayoutParams params;
        // For zh_CN, the buttons share one row, each with width 0 and weight 1. Other languages
        // stack the buttons vertically at their natural width.
        if ("zh_CN".equals(this.getLocalStore().lang)) {
            params = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1);
            rg_units.setOrientation(RadioGroup.HORIZONTAL);
        } else {
            params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 0);
            rg_units.setOrientation(RadioGroup.VERTICAL);
        }
        params.setMargins(0, 0, 0, 0);

        // Casting the id to int makes it the button's view id. For example, a unit with id 3 gets
        // view id 3, and checking it makes unit_id "3" in submitData.
        for (DataDic dataDic : platformConfig.datadics.goodsunit) {
            RadioButton rb = new RadioButton(this);
            rb.setLayoutParams(params);
            rb.setText(dataDic.value);
            rb.setId((int) dataDic.id);
            rg_units.addView(rb);
        }

        // Only a bidable platform offers price type "1". Otherwise "0" is the only option, and
        // refreshControls then always shows the price row.
        if (platformConfig.bidable) {
            sv_pricetype.setOptions(new String[]{"0", "1"}, new int[]{R.string.onepricetype, R.string.bidpricetype});
        } else {
            sv_pricetype.setOptions(new String[]{"0"}, new int[]{R.string.onepricetype});
        }

        sv_settletype.setOptions(new String[]{"0", "1"}, new int[]{R.string.onlinepay, R.string.offlinepay});
        // The option values are the localized labels themselves, so the invoicetype value that
        // refrehWithInfo restores must match one of these strings to be selected.
        sv_invoicetype.setOptions(new String[]{this.getString(R.string.invoicetype_normal), this.getString(R.string.invoicetype_zzs)},
                new int[]{R.string.invoicetype_normal, R.string.invoicetype_zzs});

        // Switching the price type must re-run refreshControls, which shows the price row only for
        // "0".
        sv_pricetype.setOnValueChangedListener(new SelectView.OnValueChangedListener() {
            @Override
            public void onValueChanged(SelectView selectView, String newValue) {
                refreshControls();
            }
        });

        rg_units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                updateUnitText();
            }
        });

        // Sets the price suffix from whatever unit is checked now. refrehWithInfo sets it again
        // once a unit is chosen.
        this.updateUnitText();

        this.listenViews(R.id.btn_back, R.id.btn_submit, R.id.tv_protocol);
        this.initWithSelDate(R.id.et_startdate);
        this.initWithSelDate(R.id.et_unloaddate);
        this.initAddressPair((LinearLayout) this.findViewById(R.id.ll_addresspair));

        // If the extra is missing or fails to parse, deliveryInfo stays null and the screen
        // behaves as a new form.
        try {
            deliveryInfo = StrUtils.Str2Obj(this.getIntent().getStringExtra("object"), DeliveryInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((Button) this.findViewById(R.id.btn_submit)).setText(deliveryInfo == null ? R.string.publish : R.string.save);

        // Renders the intent's record, or a blank one, at once, so the form is filled while the
        // server load is pending.
        this.refrehWithInfo(deliveryInfo);

        // Both branches load from the server, and a new form sends an empty infoid. Only the new
        // form gets the right head button, which opens the template chooser.
        if (deliveryInfo != null) {
            loadData();
        } else {
            this.initHead(R.mipmap.head_back, R.mipmap.head_choose);
            loadData();
        }

        // Each toggle gets an explanation text from the config. When texts is null the toggles
        // only trigger refreshControls.
        this.setToggleExplain(R.id.tb_requiredeclare, platformConfig.texts != null ? platformConfig.texts.requiredeclare : null);
        this.setToggleExplain(R.id.tb_requirerawform, platformConfig.texts != null ? platformConfig.texts.requirerawform : null);
        this.setToggleExplain(R.id.tb_requireinvoice, platformConfig.texts != null ? platformConfig.texts.requireinvoice : null);
        this.setToggleExplain(R.id.tb_isinsurance, platformConfig.texts != null ? platformConfig.texts.isinsurance : null);
        this.setToggleExplain(R.id.tb_isinfofee, platformConfig.texts != null ? platformConfig.texts.isinfofee : null);
        this.initSelectContact();
    }

    /**
     * Builds the suffix shown after the price, for example "/" plus the checked unit's label. With
     * nothing checked the id is -1, no button is found and the suffix is cleared.
     */
    private void updateUnitText() {
        RadioButton rb_units = (RadioButton) rg_units.findViewById(rg_units.getCheckedRadioButtonId());
        if (rb_units != null) {
            tv_price_unit.setText("/" + rb_units.getText());
        } else {
            tv_price_unit.setText("");
        }
    }

    /**
     * Replaces the toggle's change listener. Every change refreshes the controls, but the
     * explanation appears only when the toggle turns on, showToggleExplain is true and the text is
     * non-empty.
     */
    private void setToggleExplain(int id, final String explain) {
        ((ToggleButton) this.findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refreshControls();
                if (showToggleExplain && b && !StrUtils.isNullOrEmpty(explain)) {
                    showMessage(explain, null);
                }
            }
        });
    }

    /**
     * The chosen template's id comes back in onActivityResult under CODE_GETITEM.
     */
    private void chooseTemplates() {
        Intent intent = new Intent(DeliveryInfoEditActivity.this, ChooseTemplateActivity.class);
        this.startActivityForResult(intent, Tags.CODE_GETITEM);
    }

    /**
     * Fetches the current record, or a blank one when deliveryInfo is null. A failed or missing
     * response finishes the activity, so the screen cannot stay open without server data.
     */
    private void loadData() {

        this.showOperating();

        RequestContext context = this.getRequestContext();
        com.renlario.hyapp.net.Callback<DeliveryInfoR> callback = new com.renlario.hyapp.net.Callback<DeliveryInfoR>() {
            @Override
            public boolean callback(DeliveryInfoR o) {
                if (o == null || !o.isSuccess()) {
                    finish();
                } else {
                    deliveryInfo = o.data;
                    refrehWithInfo(DeliveryInfoEditActivity.this.deliveryInfo);
                }
                hideOperating();
                return false;
            }
        };

        // infoid is the existing record's id, or an empty string for a new form.
        context.add("getDeliveryInfo", callback, DeliveryInfoR.class, ParamUtils.freeParam(null, "infoid",deliveryInfo == null ? "" : (deliveryInfo.id + "")));
    }

    /**
     * The title and detail views of each end open the same editor, which is seeded with the
     * current address so editing starts from it.
     */
    private void initAddressPair(LinearLayout ll_addresspair) {
        View.OnClickListener departureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current address is passed so the editor starts from it; the result comes
                // back under its request code.
                startActivityForResult(AddressEditActivity.buildWithParams(DeliveryInfoEditActivity.this, R.string.departure, true, departure, false), Tags.CODE_SELECTDEPARTURE);
            }
        };

        View.OnClickListener destinationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(AddressEditActivity.buildWithParams(DeliveryInfoEditActivity.this, R.string.destination, true, destination, false), Tags.CODE_SELECTDESTINATION);
            }
        };

        ll_addresspair.findViewById(R.id.tv_departure).setOnClickListener(departureClickListener);
        ll_addresspair.findViewById(R.id.tv_departuredetail).setOnClickListener(departureClickListener);
        ll_addresspair.findViewById(R.id.tv_destination).setOnClickListener(destinationClickListener);
        ll_addresspair.findViewById(R.id.tv_destinationdetail).setOnClickListener(destinationClickListener);
    }

    /**
     * Each label falls back to a placeholder string when the computed title or detail is empty.
     * Both addresses are dereferenced directly, so they must be non-null here.
     */
    private void refrehAddressPair(LinearLayout ll_addresspair, Address departure, Address destination) {
        ((TextView) ll_addresspair.findViewById(R.id.tv_departure)).setText(
                StrUtils.firstOf(AddrUtils.getDepartureTitle(departure, destination), this.getString(R.string.departure))
        );
        ((TextView) ll_addresspair.findViewById(R.id.tv_destination)).setText(
                StrUtils.firstOf(AddrUtils.getDestinationTitle(departure, destination), this.getString(R.string.destination))
        );
        ((TextView) ll_addresspair.findViewById(R.id.tv_departuredetail)).setText(
                StrUtils.firstOf(departure.getDetailAddress(), this.getString(R.string.detailaddress))
        );
        ((TextView) ll_addresspair.findViewById(R.id.tv_destinationdetail)).setText(
                StrUtils.firstOf(destination.getDetailAddress(), this.getString(R.string.detailaddress))
        );
    }

    /**
     * The back button and the left head button both go through queryExit, so leaving with typed
     * goods asks for confirmation.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.ib_head_left:
                queryExit();
                break;
            case R.id.btn_submit:
                submitData();
                break;
            case R.id.ib_head_right:
                chooseTemplates();
                break;
            case R.id.tv_protocol:
                this.handleUrl("/page/protocol/delivery.html");
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Writes one key per field under a prefix, for example "departure.city_id". A null address
     * text is sent as an empty string, while ids and coordinates are stringified as they are. The
     * address itself must not be null.
     */
    private void addAddressParam(Map<String, String> params, String startstr, Address address) {
        params.put(startstr + ".country_id", address.country_id + "");
        params.put(startstr + ".province_id", address.province_id + "");
        params.put(startstr + ".city_id", address.city_id + "");
        params.put(startstr + ".county_id", address.county_id + "");
        params.put(startstr + ".town_id", address.town_id + "");

        params.put(startstr + ".latitude", address.latitude + "");
        params.put(startstr + ".longitude", address.longitude + "");
        params.put(startstr + ".address", (address.address == null ? "" : address.address) + "");

    }

    /**
     * Every field read happens inside the try block. A ValueException, whether from a view read or
     * from the protocol check, returns before any request or progress dialog.
     */
    private void submitData() {

        ViewWarp vw = new ViewWarp(this.findViewById(R.id.sv_main), this);
        Map<String, String> map = ParamUtils.freeParam(null);

        try {
            // An id is sent only for an existing record. Without one the server call acts as a
            // create, matching the isNewInfo test in the callback.
            if (deliveryInfo != null && deliveryInfo.id != 0) {
                map.put("id", deliveryInfo.id + "");
            }

            if (departure != null) {
                // genNames is called on each address before it is flattened, as refrehWithInfo
                // also does when it loads them.
                departure.genNames();
                addAddressParam(map, "departure", this.departure);
            }

            if (destination != null) {
                destination.genNames();
                addAddressParam(map, "destination", this.destination);
            }

            map.put("goods", vw.getValueFromEditText(R.id.et_goods, ""));

            map.put("goodstype_id", vw.getValueIdFromDataDicView(R.id.ddv_goodstype, true));
            map.put("quantity", vw.getValueFromEditText(R.id.et_quantity, ""));
            // The checked button's id is the unit's data dic id. With nothing checked this is
            // "-1".
            map.put("unit_id", rg_units.getCheckedRadioButtonId() + "");
            map.put("specification", vw.getValueFromEditText(R.id.et_specification, ""));
            map.put("startdate", vw.getValueFromEditText(R.id.et_startdate, ""));
            map.put("goodsworth", vw.getValueFromEditText(R.id.et_goodsworth, ""));
            map.put("worthcurrency_id", vw.getValueIdFromDataDicView(R.id.ddv_worthcurrency));
            map.put("cartype_id", cs_cartype.getCarType() != null ? (cs_cartype.getCarType().id + "") : "");
            map.put("carlen_id", cs_cartype.getCarLength() != null ? (cs_cartype.getCarLength().id + "") : "");
            map.put("pricetype", vw.getValueFromSelectView(R.id.sv_pricetype));
            map.put("settletype", vw.getValueFromSelectView(R.id.sv_settletype));

            // A price is sent only for the one-price type "0". The bid type sends no price key at
            // all.
            if ("0".equals(vw.getValueFromSelectView(R.id.sv_pricetype)))
                map.put("price", vw.getValueFromEditText(R.id.et_price, ""));

            map.put("remark", vw.getValueFromEditText(R.id.et_remark, ""));

            // Flags are sent as "TRUE" when checked and as an empty string otherwise.
            map.put("requirerawform", vw.isChecked(R.id.tb_requirerawform) ? "TRUE" : "");
            map.put("isinsurance", vw.isChecked(R.id.tb_isinsurance) ? "TRUE" : "");
            map.put("requiredeclare", vw.isChecked(R.id.tb_requiredeclare) ? "TRUE" : "");

            map.put("isinfofee", vw.isChecked(R.id.tb_isinfofee) ? "TRUE" : "");
            map.put("istemplate", vw.isChecked(R.id.tb_istemplate) ? "TRUE" : "");

            map.put("unloaddate", vw.getValueFromEditText(R.id.et_unloaddate, ""));
            map.put("loader", vw.getValueFromEditText(R.id.et_loader, ""));
            map.put("loadercontact", vw.getValueFromEditText(R.id.et_loadercontact, ""));
            map.put("receiver", vw.getValueFromEditText(R.id.et_receiver, ""));
            map.put("receivercontact", vw.getValueFromEditText(R.id.et_receivercontact, ""));
            map.put("requireinvoice", vw.isChecked(R.id.tb_requireinvoice) ? "TRUE" : "");

            map.put("images", uisv_images.getSrcs());

            // Agreement to the protocol is enforced only for new records. This includes copies
            // made from a template, because their id is reset to 0.
            if (deliveryInfo == null || deliveryInfo.id == 0) {
                CheckBox cb_agreeprotocol = (CheckBox) findViewById(R.id.cb_agreeprotocol);
                if (!cb_agreeprotocol.isChecked()) {
                    cb_agreeprotocol.requestFocus();
                    this.showToast(R.string.error_agreeprotocol);
                    throw new ValueException();
                }
            }

        } catch (ValueException ve) {
            return;
        }

        this.showOperating(R.string.doing_submitting);

        RequestContext context = this.getRequestContext();
        com.renlario.hyapp.net.Callback<DeliveryInfoR> callback = new com.renlario.hyapp.net.Callback<DeliveryInfoR>() {
            @Override
            public boolean callback(DeliveryInfoR o) {
                // isNewInfo is read before deliveryInfo is overwritten, so it reflects the form's
                // state before the save. A new record leads to the list of the user's delivery
                // infos. An edit just returns RESULT_OK. On failure the form stays open.
                if (o != null && o.isSuccess()) {
                    boolean isNewInfo = deliveryInfo == null || deliveryInfo.id == 0;
                    deliveryInfo = o.data;

                    setResult(RESULT_OK);

                    if (isNewInfo) {
                        startActivity(new Intent(DeliveryInfoEditActivity.this, MyDeliveryInfosActivity.class));
                        finish();
                    } else {
                        finish();
                    }
                }
                hideOperating();
                return false;
            }
        };

        context.add("saveDeliveryInfo", callback, DeliveryInfoR.class, map);

    }

    /**
     * Dispatches by request code. The address codes, CODE_GETITEM and the two contact codes must
     * all differ, or one branch would swallow another's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An address result is applied only on RESULT_OK. A cancelled editor leaves the current
        // address untouched.
        if (resultCode == RESULT_OK && (requestCode == Tags.CODE_SELECTDEPARTURE || requestCode == Tags.CODE_SELECTDESTINATION)) {
            try {
                // A parse failure is caught below, leaving both addresses as they were and the
                // controls unrefreshed.
                Address targetAddress = StrUtils.Str2Obj(intent.getStringExtra("addr"), Address.class);

                if (requestCode == Tags.CODE_SELECTDEPARTURE) {
                    departure = targetAddress;
                } else {
                    destination = targetAddress;
                }

                refreshControls();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == Tags.CODE_GETITEM) {
            if (resultCode == RESULT_OK) {
                String id = intent.getStringExtra("id");
                if (!StrUtils.isNullOrEmpty(id)) {

                    this.showOperating();

                    RequestContext context = this.getRequestContext();
                    com.renlario.hyapp.net.Callback<DeliveryInfoR> callback = new com.renlario.hyapp.net.Callback<DeliveryInfoR>() {
                        @Override
                        public boolean callback(DeliveryInfoR o) {
                            if (o != null && o.isSuccess()) {
                                deliveryInfo = o.data;
                                deliveryInfo.id = 0;
                                deliveryInfo.startdate = null;
                                deliveryInfo.istemplate = false;
                                refrehWithInfo(DeliveryInfoEditActivity.this.deliveryInfo);
                            }
                            hideOperating();
                            return false;
                        }
                    };

                    context.add("getDeliveryInfo", callback, DeliveryInfoR.class, ParamUtils.freeParam(null, "infoid", id));
                }
            } else {
                // If the chooser is cancelled while no record is held, a blank form is loaded from
                // the server again.
                if (deliveryInfo == null) {
                    loadData();
                }
            }
        } else if(requestCode == TAG_SELECT_LOADER){
            if (resultCode == RESULT_OK) getContactInfo(intent, R.id.et_loadercontact, R.id.et_loader);
        }else if(requestCode == TAG_SELECT_RECEIVER){
            if (resultCode == RESULT_OK) getContactInfo(intent, R.id.et_receivercontact, R.id.et_receiver);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Rendering a null record uses an empty DeliveryInfo, which clears every field. The generic
     * renderView runs first, then the explicit setters below override the controls it cannot set.
     */
    private void refrehWithInfo(DeliveryInfo deliveryInfo) {

        if (deliveryInfo == null) {
            deliveryInfo = new DeliveryInfo();
        }

        this.getViewRender().renderView(this.findViewById(R.id.ll_info), deliveryInfo);

        showToggleExplain = false;

        ViewWarp vw = new ViewWarp(this.findViewById(R.id.sv_main), this);
        // Missing addresses become empty Address objects, so refrehAddressPair and addAddressParam
        // never receive null from this path.
        this.departure = deliveryInfo.departure != null ? deliveryInfo.departure : new Address();
        this.destination = deliveryInfo.destination != null ? deliveryInfo.destination : new Address();

        this.departure.genNames();
        this.destination.genNames();

        vw.setText(R.id.et_goods, deliveryInfo.goods);
        ddv_goodstype.setDataDic(deliveryInfo.goodstype);
        vw.setText(R.id.et_quantity, StrUtils.autoEmptyString(deliveryInfo.quantity));

        // The unit is selected by its id, falling back to the first button when the id is absent
        // or not configured. For example, unit id 7 with only units 1 and 2 configured checks unit
        // 1. With no buttons at all the suffix is left as it was.
        RadioButton rb_units = null;
        if (deliveryInfo.unit != null) {
            rb_units = (RadioButton) rg_units.findViewById((int) deliveryInfo.unit.id);
        }

        if (rb_units == null) {
            rb_units = rg_units.getChildCount() > 0 ? (RadioButton) rg_units.getChildAt(0) : null;
        }

        if (rb_units != null) {
            rb_units.setChecked(true);
            tv_price_unit.setText("/" + rb_units.getText());
        }

        vw.setText(R.id.et_specification, deliveryInfo.specification);
        vw.setText(R.id.et_startdate, deliveryInfo.startdate != null ? deliveryInfo.startdate.date : "");
        vw.setText(R.id.et_goodsworth, StrUtils.autoEmptyString(deliveryInfo.goodsworth));

        ddv_worthcurrency.setDataDic(deliveryInfo.worthcurrency);

        cs_cartype.setCarType(deliveryInfo.cartype);
        cs_cartype.setCarLength(deliveryInfo.carlen);

        // Numeric values are turned into strings so they match the "0" and "1" option values.
        sv_pricetype.setValue(deliveryInfo.pricetype + "");
        sv_settletype.setValue(deliveryInfo.settletype + "");

        vw.setText(R.id.et_price, StrUtils.autoEmptyString(deliveryInfo.price));
        vw.setText(R.id.et_remark, deliveryInfo.remark);

        vw.setText(R.id.et_unloaddate, deliveryInfo.unloaddate != null ? deliveryInfo.unloaddate.date : "");
        vw.setText(R.id.et_loader, deliveryInfo.loader);
        vw.setText(R.id.et_loadercontact,deliveryInfo.loadercontact);
        vw.setText(R.id.et_receiver, deliveryInfo.receiver);
        vw.setText(R.id.et_receivercontact,deliveryInfo.receivercontact);

        vw.setChecked(R.id.tb_requirerawform, deliveryInfo.requirerawform);
        vw.setChecked(R.id.tb_isinsurance, deliveryInfo.isinsurance);
        vw.setChecked(R.id.tb_requiredeclare, deliveryInfo.requiredeclare);

        vw.setChecked(R.id.tb_istemplate, deliveryInfo.istemplate);

        vw.setChecked(R.id.tb_requireinvoice, deliveryInfo.requireinvoice);
        vw.setChecked(R.id.tb_isinfofee, deliveryInfo.isinfofee);
        vw.setText(R.id.et_invoicetitle, deliveryInfo.invoicetitle);
        sv_invoicetype.setValue(deliveryInfo.invoicetype);

        this.uisv_images.setSrcs(deliveryInfo.images);

        // Runs after every value is set, so the visibility reflects the restored price type and
        // addresses before explanations are re-enabled.
        this.refreshControls();
        showToggleExplain = true;
    }

    /**
     * Recomputes the address labels and the rows that depend on form state. The cross-border rows
     * follow AddrUtils.isCrossBorder, the invoice title and type rows are hidden on every call,
     * and the price row shows only for price type "0".
     */
    private void refreshControls() {

        this.refrehAddressPair((LinearLayout) this.findViewById(R.id.ll_addresspair), this.departure, this.destination);

        if (AddrUtils.isCrossBorder(departure, destination)) {
            this.findViewById(R.id.tr_crossborder).setVisibility(View.VISIBLE);
            this.findViewById(R.id.v_crossborder).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.tr_crossborder).setVisibility(View.GONE);
            this.findViewById(R.id.v_crossborder).setVisibility(View.GONE);
        }

        this.findViewById(R.id.tr_invoicetitle).setVisibility(View.GONE);
        this.findViewById(R.id.tr_invoicetype).setVisibility(View.GONE);

        if("0".equals(sv_pricetype.getValue())){
            findViewById(R.id.ll_tranprice).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ll_tranprice).setVisibility(View.GONE);
        }
    }

    /**
     * The back key is routed through queryExit, whose result is returned as this method's result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return this.queryExit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the goods text is checked. If it is non-empty, a dialog asks before finishing and
     * cancelling keeps the form. If it is empty, the activity finishes at once. The return value
     * is false on both paths.
     */
    private boolean queryExit() {

        if (((EditText) this.findViewById(R.id.et_goods)).getText().length() > 0) {
            this.createMessageDialog(
                    R.string.tips, R.string.query_exitedit,
                    R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DeliveryInfoEditActivity.this.finish();
                        }
                    },
                    null, null
            ).show();
        } else {

            this.finish();
        }

        return false;
    }

    /**
     * Each icon opens a phone-entry picker through ACTION_GET_CONTENT. Separate request codes let
     * onActivityResult tell the loader from the receiver.
     */
    private void initSelectContact() {
        ImageView iv_loadercontact = (ImageView) findViewById(R.id.iv_select_loadercontact);
        ImageView iv_receivercontact = (ImageView) findViewById(R.id.iv_select_receivercontact);

        iv_loadercontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                startActivityForResult(intent, TAG_SELECT_LOADER);
            }
        });

        iv_receivercontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                startActivityForResult(intent, TAG_SELECT_RECEIVER);
            }
        });
    }

    /**
     * Queries the picked URI for the number and display name. If several rows come back, the last
     * row's values win.
     */
    private void getContactInfo(Intent intent, int et_phone, int et_name) {
        Map<String, String> contact = new HashMap<String, String>();
        if (intent != null) {
            Uri uri = intent.getData();
            if (null != uri) {
                Cursor cursor = getContentResolver().query(uri, new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.Contacts.DISPLAY_NAME
                }, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String number = cursor.getString(0);
                        String name = cursor.getString(1);
                        contact.put("number", number);
                        contact.put("name", name);
                    }
                    cursor.close();
                }
            }
        }

        // A null intent, a null URI, a null cursor or an empty cursor all leave the map without a
        // number and end in the tip_allow_read_contact message instead of filling the fields.
        if (contact.containsKey("number")) {
            ((EditText) findViewById(et_phone)).setText(contact.get("number"));
            ((EditText) findViewById(et_name)).setText(contact.get("name"));
        } else {
            this.showMessage(getString(R.string.tips),
                    getString(R.string.tip_allow_read_contact),new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
    }
}
