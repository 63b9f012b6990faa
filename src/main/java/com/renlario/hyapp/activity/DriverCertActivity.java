/*
 * Collects driver certification data for either a personal driver or a company and submits it. On
 * create it builds the form and renders an empty Driver, then loads any saved application through
 * "getDriverApply" and renders that. The departure and destination Address objects are picked in
 * AddressEditActivity and come back through onActivityResult. isPersonal follows the certificate
 * type radio group and decides which section is visible and which fields submitData checks and
 * sends as "saveDriverApply". Leaving through the back key or the head button asks for
 * confirmation first.
 */
package com.renlario.hyapp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.DriverApplyR;
import com.renlario.hyapp.utils.AddrUtils;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.CartypeSelector;

import java.util.Map;

public class DriverCertActivity extends BaseFormActivity {

    /**
     * These are the route endpoints, null until they are loaded or picked. submitData requires
     * both when the applicant is personal.
     */
    private Address departure = null;
    private Address destination = null;
    //driverType: 1:personal  2:company
    public boolean isPersonal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivercert);
        initHead(R.mipmap.head_back, 0);
        listenViews(R.id.btn_submit, R.id.tv_protocol);
        // Renders a blank Driver first, so the form and the personal or company section are in a
        // known state before loadData returns.
        refreshData(null);
        CartypeSelector cs = (CartypeSelector) findViewById(R.id.cs_cartype);
        // The car type options come from the platform config's data dictionary.
        cs.setCartypes(getPlatformConfig().datadics.cartype);
        initWithSelDate(R.id.et_insurancedue);
        initWithSelDate(R.id.et_driverlicensedate);
        initWithSelDate(R.id.et_vehicle_in_time);
        loadData();
        initAddressPair((LinearLayout) findViewById(R.id.ll_addresspair));
        findViewById(R.id.et_driverlicense).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et_driverlicense = (EditText) findViewById(R.id.et_driverlicense);
                if (hasFocus) {
                    // The driver licence field is prefilled with the ID card number only when it
                    // gains focus while empty. Once it holds any text, it is left alone.
                    if (et_driverlicense.getText().length() == 0)
                        et_driverlicense.setText(((EditText) findViewById(R.id.et_idcardno)).getText());
                }
            }
        });

        ((RadioGroup) findViewById(R.id.rg_certtype)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rb_person switches the form to company mode.
                swithToPersonal(checkedId == R.id.rb_person);
            }
        });

    }
    //// 线路地址选择处理 ////

    private void initAddressPair(LinearLayout root) {
        // The title and detail views of an endpoint open the same picker, which receives the
        // current Address so it can be edited. The request code tells onActivityResult which
        // endpoint to replace.
        View.OnClickListener onDepartureClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AddressEditActivity.buildWithParams(DriverCertActivity.this, R.string.departure, false, departure);
                startActivityForResult(intent, Tags.CODE_SELECTDEPARTURE);
            }
        };
        View.OnClickListener onDestinationClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AddressEditActivity.buildWithParams(DriverCertActivity.this, R.string.destination, false, destination);
                startActivityForResult(intent, Tags.CODE_SELECTDESTINATION);
            }
        };
        root.findViewById(R.id.tv_departure).setOnClickListener(onDepartureClicked);
        root.findViewById(R.id.tv_departuredetail).setOnClickListener(onDepartureClicked);
        root.findViewById(R.id.tv_destination).setOnClickListener(onDestinationClicked);
        root.findViewById(R.id.tv_destinationdetail).setOnClickListener(onDestinationClicked);

    }

    /**
     * Each view gets the computed title or detail, with the matching placeholder string passed as
     * the second choice to StrUtils.firstOf.
     */
    private void refrehAddressPair(LinearLayout root, Address dep, Address dest) {
        ((TextView) root.findViewById(R.id.tv_departure)).setText(StrUtils.firstOf(AddrUtils.getDepartureTitle(dep, dest), getString(R.string.departure)));
        ((TextView) root.findViewById(R.id.tv_destination)).setText(StrUtils.firstOf(AddrUtils.getDestinationTitle(dep, dest), getString(R.string.destination)));
        ((TextView) root.findViewById(R.id.tv_departuredetail)).setText(StrUtils.firstOf(dep != null ? dep.getDetailAddress() : null, getString(R.string.detailaddress)));
        ((TextView) root.findViewById(R.id.tv_destinationdetail)).setText(StrUtils.firstOf(dest != null ? dest.getDetailAddress() : null, getString(R.string.detailaddress)));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button and the head's left button both go through the confirmation in
            // queryBack.
            case R.id.btn_back:
            case R.id.ib_head_left:
                queryBack();
                break;
            case R.id.btn_submit:
                submitData();
                break;
            case R.id.tv_protocol:
                handleUrl("/page/protocol/drivercert.html");
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    public void loadData() {
        // The progress indicator is hidden in the callback, whether the request succeeded or not.
        showOperating();
        getRequestContext().add("getDriverApply", new com.renlario.hyapp.net.Callback<DriverApplyR>() {
            @Override
            public boolean callback(DriverApplyR result) {
                // On failure the form keeps what refreshData(null) rendered.
                if (result != null && result.isSuccess())
                    refreshData(result.data);
                hideOperating();
                return true;
            }
        }, DriverApplyR.class, null);
    }

    //// 界面刷新 ////

    private void swithToPersonal(boolean personal) {
        isPersonal = personal;
        findViewById(R.id.ll_driverinfo).setVisibility(personal ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_companyinfo).setVisibility(!personal ? View.VISIBLE : View.GONE);
    }

    //// 数据刷新处理 ////

    public void refreshData(Driver item) {
        // A null item is replaced by a new Driver. isPersonal is true only when drivertype equals
        // Driver.TYPE_PERSONAL.
        Driver data = item != null ? item : new Driver();
        isPersonal = data.drivertype == Driver.TYPE_PERSONAL;
        swithToPersonal(isPersonal);
        // The generic render fills the fields first. The ViewWarp calls below then set the radio
        // group, the line texts and the car type explicitly.
        getViewRender().renderView(findViewById(R.id.sv_main), data);
        ViewWarp warp = new ViewWarp(findViewById(R.id.sv_main), this);
        warp.setRadioSelected(R.id.rg_certtype, isPersonal ? R.id.rb_person : R.id.rb_group);
        warp.setText(R.id.tv_departure, data.linedep != null ? data.linedep.name : "");
        warp.setText(R.id.tv_destination, data.linedes != null ? data.linedes.name : "");
        warp.setText(R.id.tv_departuredetail, data.linedepaddress != null ? data.linedepaddress.areatext : "");
        warp.setText(R.id.tv_destinationdetail, data.linedesaddress != null ? data.linedesaddress.areatext : "");
        warp.setCarType(R.id.cs_cartype, data.cartype, data.carlen);
        // The saved addresses become the current endpoints, so a submit without picking again
        // sends the stored line. refrehAddressPair then overwrites the line texts that were set
        // just above.
        destination = data.linedesaddress;
        departure = data.linedepaddress;
        refrehAddressPair((LinearLayout) findViewById(R.id.ll_addresspair), departure, destination);
    }

    //// 提交 ////

    public void submitData() {
        ViewWarp warp = new ViewWarp(findViewById(R.id.sv_main), this);
        Map<String, String> params = ParamUtils.freeParam(null);
        try {
            // Only the branch for the current mode is read and sent, so fields in the hidden
            // section are ignored.
            if (isPersonal) {
                // The toast is shown, and the ValueException jumps to the catch, which returns
                // without sending anything.
                if (departure == null || destination == null) {
                    showToast(R.string.hint_line);
                    throw new ValueException(getResources().getString(R.string.hint_line));
                }
                departure.genNames();
                destination.genNames();
                params.put("linedep_id", String.valueOf(departure.getLastArea().id));
                params.put("linedes_id", String.valueOf(destination.getLastArea().id));
                // The pattern \S+ matches one or more non-whitespace characters. Only
                // ValueException is caught, so one thrown by any of these reads ends submitData
                // before the request is made.
                params.put("setupdate", warp.getValueFromEditText(R.id.et_vehicle_in_time, ""));
                params.put("name", warp.getValueFromEditText(R.id.et_name, "\\S+"));
                params.put("idcardno", warp.getValueFromEditText(R.id.et_idcardno, "\\S+"));
                params.put("carlicense", warp.getValueFromEditText(R.id.et_carlicense, "\\S+"));
                params.put("drivinglicenceno", warp.getValueFromEditText(R.id.et_driverlicense, "\\S+"));
                params.put("issuedate", warp.getValueFromEditText(R.id.et_driverlicensedate, "\\S+"));
                params.put("insurancedue", warp.getValueFromEditText(R.id.et_insurancedue, ""));
                params.put("drivinglicenceimg", warp.getImageUploadSrc(R.id.uiv_driverlicence, "\\S+"));
                params.put("idcardimg", warp.getImageUploadSrc(R.id.uiv_idcard, "\\S+"));
                params.put("tirlicenseimg", warp.getImageUploadSrc(R.id.uiv_tirlicence, ""));
                params.put("vehiclelicenseimg", warp.getImageUploadSrc(R.id.uiv_vehiclelicence, "\\S+"));
                params.put("insuranceimg", warp.getImageUploadSrc(R.id.uiv_insurance, "\\S+"));
                // Its return value is not used. The car type and length ids are read from the
                // selector directly below, as empty strings when nothing is picked.
                warp.getValueFromEditText(R.id.cs_cartype, "\\S+");
                CartypeSelector csCartype = (CartypeSelector) findViewById(R.id.cs_cartype);
                params.put("cartype_id", csCartype.getCarType() != null ? "" + csCartype.getCarType().id : "");
                params.put("carlen_id", csCartype.getCarLength() != null ? "" + csCartype.getCarLength().id : "");
            } else {
                params.put("name", warp.getValueFromEditText(R.id.et_companyname, "\\S+"));
                params.put("corplicense", warp.getValueFromEditText(R.id.et_corplicense, "\\S+"));
                params.put("legalperson", warp.getValueFromEditText(R.id.et_legalperson, "\\S+"));
                params.put("legalpersonidcard", warp.getValueFromEditText(R.id.et_legalpersonidcard, "\\S+"));
                params.put("address", warp.getValueFromEditText(R.id.et_address, "\\S+"));
                params.put("legalpersonidcardimg", warp.getImageUploadSrc(R.id.uiv_legalpersonidcardimg, "\\S+"));
                params.put("corplicenseimg", warp.getImageUploadSrc(R.id.uiv_corplicenseimg, "\\S+"));
                params.put("authorizationimg", warp.getImageUploadSrc(R.id.uiv_authorizationimg, ""));
            }
            // The type is read from the radio group: "1" for personal and "2" for company,
            // matching the note on isPersonal.
            params.put("drivertype", warp.getRadioSelectedId(R.id.rg_certtype) == R.id.rb_person ? "1" : "2");
            CheckBox checkBox = (CheckBox) findViewById(R.id.cb_agreeprotocol);
            // The protocol checkbox is checked after all the fields. If it is unchecked, it takes
            // focus, a toast is shown and the submit is aborted.
            if (!checkBox.isChecked()) {
                checkBox.requestFocus();
                showToast(R.string.error_agreeprotocol);
                throw new ValueException();
            }
        } catch (ValueException ex) {
            // The progress indicator is shown only after this try block, so an aborted submit
            // never shows one.
            return;
        }
        showOperating(R.string.doing_submitting);
        getRequestContext().add("saveDriverApply", new com.renlario.hyapp.net.Callback<DriverApplyR>() {
            @Override
            public boolean callback(DriverApplyR result) {
                if (result != null && result.isSuccess()) {
                    // The returned driver record replaces the cached user's driver before the
                    // broadcast. The activity closes only when the success message is dismissed.
                    getUser_2().driver = result.data;
                    sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                    showMessage(getString(R.string.drivercertsubmitsuccess), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DriverCertActivity.this.finish();
                        }
                    });
                }
                // Runs for both outcomes, so the submitting indicator is always cleared once the
                // callback runs.
                hideOperating();
                return false;
            }
        }, DriverApplyR.class, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results from the two address pickers are handled here; every other result goes
        // to super.
        if (resultCode == Activity.RESULT_OK && (requestCode == Tags.CODE_SELECTDEPARTURE || requestCode == Tags.CODE_SELECTDESTINATION)) {
            try {
                // The picked address arrives as the string extra "addr" and is converted with
                // StrUtils.Str2Obj. Any exception, including one from a null data intent, is
                // printed, and both endpoints stay as they were.
                Address addr = StrUtils.Str2Obj(data.getStringExtra("addr"), Address.class);
                if (requestCode == Tags.CODE_SELECTDEPARTURE) {
                    departure = addr;
                } else {
                    destination = addr;
                }
                refrehAddressPair((LinearLayout) findViewById(R.id.ll_addresspair), departure, destination);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here. queryBack shows the dialog, and super is not called, so
        // the activity does not close on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            queryBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void queryBack() {
        // Only the confirm button has a listener. It sets RESULT_CANCELED and finishes; cancelling
        // leaves the form open.
        createMessageDialog(R.string.query, R.string.query_giveupcert, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DriverCertActivity.this.setResult(Activity.RESULT_CANCELED);
                DriverCertActivity.this.finish();
            }
        }, null, null).show();
    }

}
