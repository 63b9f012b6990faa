/*
 * Shows one delivery order, loaded by the "id" extra, and lets the logged-in driver or shipper
 * move it on. loadData fetches the order, and refreshOrder stores it in `order`, renders it and
 * picks the next step into `action`, `actionTextId` and `driverAction`. refreshOrder picks the
 * step from which progress timestamps are still null, and it also prompts about a pending
 * total-carriage request from the other party. Click handlers fill the shared `data` map and send
 * it as JSON to the driver or shipper action endpoint, and each successful reply goes back through
 * refreshOrder. A broadcast named after the order id triggers a reload until onDestroy unregisters
 * it.
 */
package com.renlario.hyapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.DeliveryOrderR;
import com.renlario.hyapp.model.PayRequestR;
import com.renlario.hyapp.model.ServiceOrder;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

//装货订单详情
public class DeliveryOrderDetailActivity extends BaseFormActivity {

    /**
     * Latest order from the server, replaced by every refreshOrder call; it stays null until the
     * first load succeeds.
     */
    DeliveryOrder order = null;
    /**
     * Server action name for the next step, such as "load" or "deliver" for a driver, "confirm" or
     * "receipt" for a shipper, or "cancel" from the cancel dialog; null when no step is pending.
     */
    String action = null;
    /**
     * True only when `action` came from the driver sequence; doAction uses it to choose
     * doDriverOrderAction over doShipperOrderAction.
     */
    boolean driverAction = false;
    /**
     * String resource for the btn_go label and its confirm prompt; 0 until a refresh first finds a
     * step.
     */
    int actionTextId = 0;
    /**
     * Payload shared by cancel, btn_go, beginModify and handleModify; each path clears it before
     * filling it, and it is sent as the "datajson" string built by StrUtils.Obj2Str.
     */
    Map<String, String> data = new HashMap<String, String>();

    /**
     * Reloads the order whenever the broadcast registered in onCreate arrives, so changes made
     * elsewhere show here.
     */
    BroadcastReceiver changedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           loadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveryorderdetail);
        setTitle(R.string.deliveryorderdetail);
        initHead(R.mipmap.head_back, 0);
        // The pull spinner is cleared at once because loadData shows its own progress dialog for
        // the request.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_main);
        if (swipeRefreshLayout != null) {
            ViewUtils.initSwipeRefreshLayout(swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        // Each registered view's clicks arrive in onClick below.
        listenViews(R.id.btn_go);
        listenViews(R.id.btn_phone_driver, R.id.btn_phone_shipper
                , R.id.btn_phone_loader, R.id.btn_phone_receiver);
        listenViews(R.id.ib_edittotalcarriage);
        listenViews(R.id.tv_address);
        listenViews(R.id.btn_cancel);
        listenViews(R.id.tv_protocol);
        listenViews(R.id.btn_submitcomment);
        listenViews(R.id.btn_pay);

        // The first load starts before the receiver is registered; both use the same "id" extra.
        loadData();

        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        // The action name is "DeliveryOrder" plus the id, upper-cased: id "42" gives
        // "DELIVERYORDER42", and a missing extra gives "DELIVERYORDERNULL". Senders must build the
        // same string.
        registerReceiver(changedReceiver, new IntentFilter(("DeliveryOrder" + id).toUpperCase()));
    }

    /**
     * Requests getDeliveryOrderDetail for the intent's id and hands the order to refreshOrder. A
     * null result, a failed result or a result without data closes the activity, and this holds
     * for pull-to-refresh and broadcast reloads as well as for the first load.
     */
    private void loadData() {
        showOperating(R.string.doing_loading);
        getRequestContext().add("getDeliveryOrderDetail", new com.renlario.hyapp.net.Callback<DeliveryOrderR>() {
            @Override
            public boolean callback(DeliveryOrderR result) {
                hideOperating();
                if (null != result && result.isSuccess() && result.data != null) {
                    refreshOrder(result.data);
                } else {
                    finish();
                }
                return false;
            }
        }, DeliveryOrderR.class
                , ParamUtils.freeParam(null, "orderid", getIntent().getStringExtra("id")));
    }

    //更新订单显示
    private void refreshOrder(DeliveryOrder data) {
        // Renders the order into the views under sv_main first; the steps below only adjust
        // visibility and labels on top of that.
        order = data;
        ViewGroup main = (ViewGroup) findViewById(R.id.sv_main);
        getViewRender().renderView(main, order);

        // Both input tables start hidden on each refresh, so only the table for the current step
        // is reopened below.
        findViewById(R.id.tl_actionload).setVisibility(View.GONE);
        findViewById(R.id.tl_actiondeliver).setVisibility(View.GONE);

        if (order != null) {
            // A role counts only when the user has it and is also that party on this order.
            // Someone who is both shipper and driver on the same order gets both flags.
            isShipper = getUser_2().isShipper() && getUser_2().id == order.shipperuser.id;
            isDriver = getUser_2().isDriver() && getUser_2().id == order.driveruser.id;

            // The step is reset so that one left over from the previous refresh is not kept;
            // actionTextId is not reset and keeps its old value until a new step sets it.
            driverAction = false;
            action = null;
            // The driver's step is the first null timestamp in the order loaded, departed,
            // unloaded, delivered, posted. For example, if loaded and departed are set and
            // unloaded is null, the step is "unload". "post" applies only when requirerawform is
            // set, so a finished order with no raw form needed leaves no driver step.
            if (isDriver) {
                if (order.loaded == null) {
                    action = "load";
                    actionTextId = R.string.actionload;
                    // When the order is canceled the step is still offered, but its input table stays
                    // hidden.
                    if(order.status != DeliveryOrder.STATUS_CANCELED) {
                        findViewById(R.id.tl_actionload).setVisibility(View.VISIBLE);
                    }
                } else if (order.departed == null) {
                    action = "depart";
                    actionTextId = R.string.actiondepart;
                } else if (order.unloaded == null) {
                    action = "unload";
                    actionTextId = R.string.actionunload;
                } else if (order.delivered == null) {
                    action = "deliver";
                    actionTextId = R.string.actiondeliver;
                    if (order.status != DeliveryOrder.STATUS_CANCELED) {
                        findViewById(R.id.tl_actiondeliver).setVisibility(View.VISIBLE);
                    }
                } else if (order.posted == null && order.requirerawform) {
                    action = "post";
                    actionTextId = R.string.actionpost;
                }
                driverAction = action != null;
            }
            // The shipper gets a step only when the driver sequence gave none. "confirm"
            // (delivered but not confirmed) is checked before "receipt" (posted but not
            // receipted): if delivered and posted are both set and confirmed is null, the step is
            // confirm.
            if (action == null && isShipper) {
                if (order.delivered != null && order.confirmed == null) {
                    action = "confirm";
                    actionTextId = R.string.actionconfirm;
                } else if (order.posted != null && order.receipted == null) {
                    action = "receipt";
                    actionTextId = R.string.actionreceipt;
                }
            }
            // With no new step the button keeps its previous label, but the next line hides the
            // button in that case.
            if (actionTextId != 0) {
                ((Button) findViewById(R.id.btn_go)).setText(actionTextId);
            }
            findViewById(R.id.btn_go).setVisibility((action == null) ? View.GONE : View.VISIBLE);

            // Each side sees the other side's pending request: the driver sees shipperapply and
            // the shipper sees driverapply, and only the type "modifytotalcarriage" raises the
            // dialog. Accept and reject call handleModify with true or false, and cancel sends
            // nothing. Because this runs on every refresh, the dialog appears again after each
            // reload while the request remains on the order.
            if(isDriver && order.shipperapply != null){
                if("modifytotalcarriage".equals(order.shipperapply.applytype)){
                    String msg = String.format(getResources().getString(R.string.shipperapplymsg)
                            , order.shipperapply.totalcarriage);
                    if(!StrUtils.isEmpty(order.shipperapply.remark)){
                        // A non-empty remark is appended after a full-width colon, following the
                        // requested amount in the formatted message.
                        msg += "：" +order.shipperapply.remark;
                    }
                    showThreeButtonsDialog(getResources().getString(R.string.title)
                            , msg, R.string.accept, R.string.reject, R.string.cancel
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleModify(true, true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleModify(true, false);
                                }
                            }, null);
                }
            }else if(isShipper && order.driverapply != null){
                if("modifytotalcarriage".equals(order.driverapply.applytype)){
                    String msg = String.format(getResources().getString(R.string.driverapplymsg)
                            , order.driverapply.totalcarriage);
                    if(!StrUtils.isEmpty(order.driverapply.remark)){
                        msg += "：" +order.driverapply.remark;
                    }
                    showThreeButtonsDialog(getResources().getString(R.string.tips)
                            , msg, R.string.accept, R.string.reject, R.string.cancel
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleModify(false, true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleModify(false, false);
                                }
                            }, null);
                }
            }
            // A canceled order shows no action buttons at all.
            findViewById(R.id.ll_btnpanel).setVisibility(order.status == DeliveryOrder.STATUS_CANCELED ? View.GONE : View.VISIBLE);

            // Rows are removed before rebuilding so repeated refreshes do not duplicate
            // settlements. Each row is followed by a gray divider that fills the width and is
            // R.dimen.linew tall, and the section is hidden when the list is null or empty.
            if (order.settles != null && order.settles.size() > 0) {
                LinearLayout ll_settles = (LinearLayout) findViewById(R.id.ll_settles);
                ll_settles.removeAllViews();
                for (ServiceOrder item : order.settles) {
                    View itemview = LinearLayout.inflate(this, R.layout.item_settle, null);
                    getViewRender().renderView(itemview, item);
                    ll_settles.addView(itemview);

                    View line = LinearLayout.inflate(this, R.layout.inc_line, null);
                    line.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                            ,getResources().getDimensionPixelOffset(R.dimen.linew)));
                    ll_settles.addView(line);
                }
                ll_settles.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_settles).setVisibility(View.GONE);
            }
            // Built the same way as the settlements, but this container's visibility is not
            // changed here, and it is left untouched when the list is null or empty.
            if (order.totalcarriagelogs != null && order.totalcarriagelogs.size() > 0) {
                LinearLayout ll_totalcarriagelogs = (LinearLayout) findViewById(R.id.ll_totalcarriagelogs);
                ll_totalcarriagelogs.removeAllViews();
                for (DeliveryOrder.TotalCarriageLog item : order.totalcarriagelogs) {
                    View itemview = LinearLayout.inflate(this, R.layout.item_totalcarriagelog, null);
                    getViewRender().renderView(itemview, item);
                    ll_totalcarriagelogs.addView(itemview);

                    View line = LinearLayout.inflate(this, R.layout.inc_line, null);
                    line.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                            , getResources().getDimensionPixelOffset(R.dimen.linew)));
                    ll_totalcarriagelogs.addView(line);
                }
            }
        }
    }

    /**
     * The isDriver parameter shadows the field and chooses the endpoint. The request sends action
     * "handlemodify" with a datajson holding only "accept" as "true" or "false"; a shipper
     * rejecting sends doShipperOrderAction with accept "false". A successful reply re-renders the
     * order, and a failure only dismisses the progress indicator.
     */
    private void handleModify(boolean isDriver, boolean accept){
        data.clear();
        data.put("accept", ""+accept);
        String datajson = StrUtils.Obj2Str(data);
        showDoing();
        getRequestContext().add(isDriver? "doDriverOrderAction":"doShipperOrderAction"
                , new com.renlario.hyapp.net.Callback<DeliveryOrderR>() {
                    @Override
                    public boolean callback(DeliveryOrderR result) {
                        hideOperating();
                        if(result == null || !result.isSuccess() || result.data == null){
                            return false;
                        }
                        refreshOrder(result.data);
                        return false;
                    }
                }, DeliveryOrderR.class
                , ParamUtils.freeParam(null, "orderid", order.id
                        , "action", "handlemodify", "datajson", datajson));
    }
    /**
     * Set by refreshOrder and read by beginModify; both are false before the first successful
     * load.
     */
    private boolean isShipper = false;
    private boolean isDriver = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // On OK the action becomes "cancel" with an empty payload. doAction routes it by
            // driverAction as the last refresh left it, so a driver with a pending step cancels
            // through the driver endpoint and everyone else through the shipper one.
            case R.id.btn_cancel:{
                android.app.Dialog dlg = createMessageDialog(getResources().getString(R.string.query)
                        , getResources().getString(R.string.query_canceldelivery) +"?"
                        , getResources().getString(R.string.ok), getResources().getString(R.string.back),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action = "cancel";
                                data.clear();
                                doAction();
                            }
                        }, null, null);
                dlg.show();
            }
            break;
            // For "load" and "deliver", a tap while the input table is hidden only reveals the
            // table; the next tap reads it. Other steps send an empty payload.
            case R.id.btn_go:
                if ("load".equals(action)) {
                    if (findViewById(R.id.tl_actionload).getVisibility() == View.GONE) {
                        findViewById(R.id.tl_actionload).setVisibility(View.VISIBLE);
                        return;
                    }
                    data.clear();
                    ViewWarp viewWarp = new ViewWarp(findViewById(R.id.tl_actionload), this);
                    try {
                        // The quantity must match \d+ (digits only). A ValueException from any
                        // field ends the click before the confirm dialog, so no request is sent.
                        data.put("loadedquantity", viewWarp.getValueFromEditText(R.id.et_loadedquantity, "\\d+"));
                        data.put("loadimgs", viewWarp.getImagesUploadSrcs(R.id.uisv_loadimgs));
                    } catch (ValueException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The protocol checkbox is checked only for loading, and only after the fields
                    // have been read.
                    if (!viewWarp.isChecked(R.id.cb_agreeprotocol)) {
                        showMessage(getResources().getString(R.string.error_agreeprotocol), null);
                        return;
                    }
                } else if ("deliver".equals(action)) {
                    if (findViewById(R.id.tl_actiondeliver).getVisibility() == View.GONE) {
                        findViewById(R.id.tl_actiondeliver).setVisibility(View.VISIBLE);
                        return;
                    }
                    data.clear();
                    ViewWarp viewWarp = new ViewWarp(findViewById(R.id.tl_actiondeliver), this);
                    try {
                        data.put("unloadquantity", viewWarp.getValueFromEditText(R.id.et_unloadquantity, "\\d+"));
                        data.put("deliverimgs", viewWarp.getImagesUploadSrcs(R.id.uisv_deliverimgs));
                        data.put("damagevalue", viewWarp.getValueFromEditText(R.id.et_damagevalue, ""));
                        data.put("delivercode", viewWarp.getValueFromEditText(R.id.et_delivercode, ""));
                    } catch (ValueException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    data.clear();
                }
                // The prompt is the step's label followed by "?", and only OK sends the prepared
                // `data` through doAction.
                android.app.Dialog dlg = createMessageDialog(getResources().getString(R.string.query)
                        , getResources().getString(actionTextId) + "?"
                        , getResources().getString(R.string.ok), getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doAction();
                            }
                        }, null, null);
                dlg.show();
                break;
            // This uses the same reveal-then-submit pattern. The payment payload is a local map
            // that shadows the field, so the shared `data` is untouched. It names the order as the
            // object paid for, takes the money as digits only and reads usemoney from the balance
            // toggle; any exception while reading stops the request.
            case R.id.btn_pay:{
                if (findViewById(R.id.tl_actionshipperpay).getVisibility() == View.GONE) {
                    findViewById(R.id.tl_actionshipperpay).setVisibility(View.VISIBLE);
                    return;
                }
                final ViewWarp viewWarp = new ViewWarp(findViewById(R.id.tl_actionshipperpay), this);
                Map<String, String> data = new HashMap<String, String>();
                try {
                    data.put("payfor", "DeliveryOrder");
                    data.put("objids", ""+order.id);
                    data.put("money", viewWarp.getValueFromEditText(R.id.et_shipperpaymoney, "\\d+"));
                    data.put("usemoney", "" + viewWarp.isChecked(R.id.tb_mymoneypay));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                showDoing();
                getRequestContext().add("payRequest", new com.renlario.hyapp.net.Callback<PayRequestR>() {
                    @Override
                    public boolean callback(PayRequestR result) {
                        hideOperating();
                        // After a successful pay request the input table is hidden and the whole
                        // order is reloaded rather than re-rendered from the reply.
                        if (null != result && result.isSuccess() && result.data != null) {
                            findViewById(R.id.tl_actionshipperpay).setVisibility(View.GONE);
                            loadData();
                        }
                        return false;
                    }
                }, PayRequestR.class, data);
            }
            break;
            // Each phone button dials only when an order is loaded and the number is non-empty;
            // otherwise the tap does nothing.
            case R.id.btn_phone_driver:
                if (order != null && order.driveruser != null && !StrUtils.isNullOrEmpty(order.driveruser.phone)) {
                    makePhone(order.driveruser.phone);
                }
                break;
            case R.id.btn_phone_shipper:
                if (order != null && order.shipperuser != null && !StrUtils.isNullOrEmpty(order.shipperuser.phone)) {
                    makePhone(order.shipperuser.phone);
                }
                break;
            case R.id.btn_phone_loader:
                if (order != null && !StrUtils.isNullOrEmpty(order.loadercontact)) {
                    makePhone(order.loadercontact);
                }
                break;
            case R.id.btn_phone_receiver:
                if (order != null && !StrUtils.isNullOrEmpty(order.receivercontact)) {
                    makePhone(order.receivercontact);
                }
                break;
            case R.id.ib_edittotalcarriage:
                beginModify();
                break;
            case R.id.tv_address:{
                // The map screen receives the address, the id and the whole order, each as a
                // string: the id as text and the address and order through StrUtils.Obj2Str.
                Intent intent = new Intent(this, OrderMapActivity.class);
                intent.putExtra("addr", StrUtils.Obj2Str(order.address));
                intent.putExtra("id", ""+order.id);
                intent.putExtra("order", StrUtils.Obj2Str(order));
                startActivity(intent);
                break;
            }
            case R.id.tv_protocol:{
                // The path is built from the order id, so id 42 gives
                // "/deliveryorder/42/protocol".
                handleUrl("/deliveryorder/" + order.id + "/protocol");
                break;
            }
            case R.id.btn_submitcomment:{
                submitComment();
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Sends the current star rating and comment text with no local checks. Success shows a toast
     * and reloads the order so the new comment appears.
     */
    private void submitComment() {
        final RatingBar rb = (RatingBar) findViewById(R.id.rb_comment);
        final EditText et = (EditText) findViewById(R.id.et_comment_content);
        showDoing();
        getRequestContext().add("addDeliveryOrderComment"
                , new com.renlario.hyapp.net.Callback<BaseR>() {
                    @Override
                    public boolean callback(BaseR result) {
                        hideOperating();
                        if (result != null && result.isSuccess() && result.data != null) {
                            showToast(R.string.success);
                            loadData();
                        }
                        return false;
                    }
                }, BaseR.class
                , ParamUtils.freeParam(null, "orderid", ""+order.id
                        , "star", rb.getRating(), "content", et.getText().toString()));
    }

    /**
     * Opens an edit dialog pre-filled with the current total carriage as text. The field is empty
     * when no order is loaded or the amount is 0.0.
     */
    private void beginModify() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DlgBaseTheme);
        View view = LinearLayout.inflate(this, R.layout.dialog_edittotalcarriage, null);
        final ViewWarp vw = new ViewWarp(view, this);
        vw.setText(R.id.et_totalcarriage, (order != null && order.totalcarriage != 0.0)
                ? (order.totalcarriage + ""):"");
        builder.setTitle(R.string.edittotalcarriage).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The change goes out through the endpoint for isDriver, so driverAction
                        // stays as the last refresh set it for the pending step.
                        data.clear();
                        try {
                            // The amount must match \d+. On a ValueException the handler returns
                            // and no request is sent.
                            data.put("totalcarriage", vw.getValueFromEditText(R.id.et_totalcarriage, "\\d+"));
                            data.put("remark", vw.getValueFromEditText(R.id.et_remark, ""));
                        } catch (ValueException e) {
                            return;
                        }
                        String datajson = StrUtils.Obj2Str(data);
                        showDoing();
                        // The request sends action "modify" with the amount and remark in
                        // datajson; a successful reply re-renders the order.
                        getRequestContext().add(isDriver ? "doDriverOrderAction" : "doShipperOrderAction"
                                , new com.renlario.hyapp.net.Callback<DeliveryOrderR>() {
                                    @Override
                                    public boolean callback(DeliveryOrderR result) {
                                        hideOperating();
                                        if (result == null || !result.isSuccess() || result.data == null) {
                                            return false;
                                        }
                                        refreshOrder(result.data);
                                        return false;
                                    }
                                }, DeliveryOrderR.class
                                , ParamUtils.freeParam(null, "orderid", order.id
                                        , "action", "modify", "datajson", datajson));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Does nothing when no action is set. Otherwise it posts the order id, the action name and
     * `data` as JSON, and a successful reply is re-rendered in place without a second fetch.
     */
    private void doAction() {
        if (!StrUtils.isNullOrEmpty(action)) {
            String datajson = StrUtils.Obj2Str(data);
            showDoing();
            getRequestContext().add(driverAction ? "doDriverOrderAction" : "doShipperOrderAction"
                    , new com.renlario.hyapp.net.Callback<DeliveryOrderR>() {
                        @Override
                        public boolean callback(DeliveryOrderR result) {
                            hideOperating();
                            if (result == null || !result.isSuccess() || result.data == null) {
                                return false;
                            }
                            refreshOrder(result.data);
                            return false;
                        }
                    }, DeliveryOrderR.class, ParamUtils.freeParam(null, "orderid", order.id
                            , "action", action, "datajson", datajson));
        }
    }

    private void makePhone(String phone) {
        Intent phoneIntent = new Intent();
        // The DIAL action opens the dialer with the number filled in but does not place the call.
        phoneIntent.setAction("android.intent.action.DIAL");
        phoneIntent.setData(Uri.parse("tel:" + phone));
        startActivity(phoneIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registerReceiver call in onCreate.
		unregisterReceiver(changedReceiver);
	}
}
