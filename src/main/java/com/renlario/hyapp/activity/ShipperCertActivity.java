/*
 * Shows a shipper certification form, fills it from the server's saved application and submits it
 * back. onCreate wires the listeners, shows a blank form through refreshData(null) and then calls
 * loadData, which refills the fields when "getShipperApply" succeeds. The person/company radio
 * group only switches labels, hints and the upload tip through swithToPersonal. submitData reads
 * fields through ViewWarp, where invalid input ends in ValueException, and it sends
 * "saveShipperApply" only if every check passes. The header back button, the back button and the
 * back key all go through queryBack, which asks for confirmation before finishing.
 */
package com.renlario.hyapp.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.Shipper;
import com.renlario.hyapp.model.ShipperApplyR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.UploadImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ShipperCertActivity extends BaseFormActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shippercert);
        initHead(R.mipmap.head_back, 0);

        listenViews(R.id.btn_submit, R.id.tv_protocol);
        // Shows a default Shipper so fields and labels are in a known state before the server
        // reply arrives.
        refreshData(null);
        ((RadioGroup) findViewById(R.id.rg_certtype)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only labels and hints change; text already typed into the fields stays as it is.
                swithToPersonal(checkedId == R.id.rb_person);
            }
        });
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit :
                submitData();
                break;
            case R.id.ib_head_left:
            case R.id.btn_back :
                queryBack();
                break;
            case R.id.tv_protocol:
                handleUrl("/page/protocol/shippercert.html");
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void initWithSelDate(int id) {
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
        // With focus turned off the field cannot be typed into, so dates come only from the
        // picker.
        findViewById(id).setFocusable(false);
    }

    @Override
    protected void selDate(final EditText et) {

        // Expects "yyyy-MM-dd" text; anything that does not split into three parts, such as empty
        // text (one part), falls back to today's date.
        String[] ds = et.getText().toString().split("-");
        if (ds.length != 3) {
            ds = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).split("-");
        }
        // DatePickerDialog months are zero-based, so 1 is subtracted here and added back when the
        // date is set: a stored month 03 opens as index 2 and is written back as 03.
        DatePickerDialog dpm = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                et.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
            }
        }, Integer.parseInt(ds[0]), Integer.parseInt(ds[1]) - 1, Integer.parseInt(ds[2]));
        // Touching outside does not close the picker, so it ends only through its own buttons or
        // the back key.
        dpm.setCanceledOnTouchOutside(false);
        dpm.show();
    }

    public void loadData() {
        showOperating();
        getRequestContext().add("getShipperApply", new com.renlario.hyapp.net.Callback<ShipperApplyR>() {
            @Override
            public boolean callback(ShipperApplyR obj) {
                // On a failed or empty reply the blank form from onCreate stays; the progress
                // indicator is hidden either way.
                if (obj != null && obj.isSuccess()) {
                    refreshData(obj.data);
                }
                hideOperating();
                return true;
            }
        }, ShipperApplyR.class, null);
    }

    public void refreshData(Shipper shipper) {
        if (null == shipper) {
            shipper = new Shipper();
        }
        ViewWarp vw = new ViewWarp(findViewById(R.id.sv_main), this);
        // Any type other than TYPE_PERSONAL, including the default of a new Shipper, selects the
        // company option.
        vw.setRadioSelected(R.id.rg_certtype, shipper.shippertype == Shipper.TYPE_PERSONAL ? R.id.rb_person : R.id.rb_company);
        vw.setText(R.id.et_name, shipper.name);
        vw.setText(R.id.et_idcardno, shipper.certificateno);
        vw.setText(R.id.et_address, shipper.address);
        vw.setImageUpload(R.id.uiv_idcard, shipper.certificateimg);
        // The labels follow the loaded type here as well as through the radio group listener.
        swithToPersonal(shipper.shippertype == Shipper.TYPE_PERSONAL);
    }

    private void swithToPersonal(boolean isP) {
        ((EditText)findViewById(R.id.et_name)).setHint(isP ? R.string.hint_name : R.string.hint_companyname);
        ((EditText)findViewById(R.id.et_idcardno)).setHint(isP ? R.string.hint_idcardno : R.string.hint_companyno);

        ((TextView)findViewById(R.id.tv_name)).setText(isP ? R.string.name : R.string.companyname);
        ((TextView)findViewById(R.id.tv_idcardno)).setText(isP ? R.string.idcardno : R.string.companyno);

        ((UploadImageView)findViewById(R.id.uiv_idcard)).setText(isP ? R.string.uploadtip_idcard : R.string.uploadtip_companyno);
        // Label and hint texts change length, so the scroll content is laid out again.
        findViewById(R.id.sv_main).requestLayout();
    }

    public void submitData() {
        ViewWarp vw = new ViewWarp(findViewById(R.id.sv_main), this);
        Map<String, String> data = ParamUtils.freeParam(null);
    
        try {
            // Name, certificate number and image must match "\\S+"; a value that fails makes the
            // getter throw ValueException, which skips the request entirely.
            data.put("name", vw.getValueFromEditText(R.id.et_name, "\\S+"));
            data.put("certificateno", vw.getValueFromEditText(R.id.et_idcardno, "\\S+"));
            data.put("address", vw.getValueFromEditText(R.id.et_address, ""));
            data.put("certificateimg", vw.getImageUploadSrc(R.id.uiv_idcard, "\\S+"));
            // The server gets "1" for a person and "2" for a company.
            data.put("shippertype", vw.getRadioSelectedId(R.id.rg_certtype) == R.id.rb_person ? "1" : "2");
            CheckBox cb = (CheckBox) findViewById(R.id.cb_agreeprotocol);
            if (!cb.isChecked()) {
                cb.requestFocus();
                showToast(R.string.error_agreeprotocol);
                // The unchecked protocol box uses the same ValueException path as a failed field
                // check, so one catch stops the submission.
                throw new ValueException();
            }
        } catch (ValueException ex) {
            // No request is sent; the user sees only whatever feedback came before the exception.
            return;
        }

        showOperating(R.string.doing_submitting);
        getRequestContext().add("saveShipperApply", new com.renlario.hyapp.net.Callback<ShipperApplyR>() {
            @Override
            public boolean callback(ShipperApplyR obj) {

                if (obj != null && obj.isSuccess()) {
                    // The saved application is stored on the current user and a broadcast is sent
                    // so other screens can react; the activity finishes only after the success
                    // message is dismissed.
                    getUser_2().shipper = obj.data;
                    sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                    showMessage(getString(R.string.shippercertsubmitsuccess), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                // On failure the form stays open with its input, so it can be sent again.
                hideOperating();
                return false;
            }
        }, ShipperApplyR.class, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key only opens the confirmation; super.onKeyDown is not called, so the activity
        // does not close directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            queryBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void queryBack() {
        createMessageDialog(R.string.query
                , R.string.query_giveupcert
                , R.string.ok, R.string.cancel
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button gives RESULT_CANCELED and closes the activity; Cancel has no
                // listener and just dismisses the dialog.
                setResult(RESULT_CANCELED);
                finish();
            }
        }, null, null).show();
    }
}
