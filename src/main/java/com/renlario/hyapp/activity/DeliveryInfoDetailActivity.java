/*
 * Shows one delivery listing, fetched by the "id" intent extra, and the actions on it. A driver
 * can bid on or grab the listing. The owning shipper can select or reject bids, pay an unpaid fee,
 * edit the listing or finish it. loadData is the single refresh path: pull-to-refresh, every
 * successful action, an OK result from a started activity, and a broadcast whose action is built
 * from the listing id all call it. Its callback passes the result to refreshInfo, which stores it
 * in the shared info field and rebuilds the bid, order and image sections. Most click handlers
 * read info and do nothing while it is null. showDriverCert, showPayTip and doAction are one-shot
 * flags that keep prompts from repeating on later reloads.
 */
package com.renlario.hyapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryInfoR;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.InfoBid;
import com.renlario.hyapp.model.InfoBidR;
import com.renlario.hyapp.model.PayRequestR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.utils.ViewUtils;
import com.sin.android.sinlibs.exutils.ImgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UI lives in the layout inflated in onCreate. Lists inside it are rebuilt from scratch on
 * every load, so views are never patched in place.
 */
public class DeliveryInfoDetailActivity extends BaseActivity {

    /**
     * The last DeliveryInfo delivered by a successful load. It stays null until then, and a failed
     * load leaves the previous value in place.
     */
    DeliveryInfo info = null;

    /**
     * Registered in onCreate for the action built from this listing's id, and unregistered in
     * onDestroy. Any matching broadcast reloads the whole page.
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

        setContentView(R.layout.activity_deliveryinfodetail);
        setTitle(R.string.deliverydetail);
        initHead(R.mipmap.head_back, 0);
        // Pull-to-refresh is wired only when the layout actually contains srl_main.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_main);
        if (null != swipeRefreshLayout) {
            ViewUtils.initSwipeRefreshLayout(swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                    // The swipe spinner is stopped at once, because loadData shows its own
                    // operating indicator while the request runs.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        // Clears the bid list before any data has arrived. With null bids the loop is skipped and
        // ll_infobids is set to GONE, but the map link tv_deliveryinfos_orders is made visible.
        refreshInfoBids(null);

        // Every id listed here is handled in the switch in onClick below.
        listenViews(
                R.id.btn_go,
                R.id.ib_editprice,
                R.id.btn_editprice,
                R.id.btn_giveup,
                R.id.btn_pay,
                R.id.btn_payok,
                R.id.btn_paycancel,
                R.id.btn_orderdetail,
                R.id.btn_finish
        );
        listenViews(R.id.tv_deliveryinfos_orders);

        loadData();

        // Becomes true only when the "param" extra is exactly "takebid". A missing extra gives
        // false, because equals is called on the literal. The load callback reads this field when
        // it runs, so it sees whatever value is current at that moment.
        doAction = "takebid".equals(getIntent().getStringExtra("param"));

        String id = getIntent().getStringExtra("id");
        // The action is "DeliveryInfo" plus the id, upper-cased. An id of "42" listens for
        // "DELIVERYINFO42". A missing id concatenates as "null", giving "DELIVERYINFONULL".
        registerReceiver(changedReceiver, new IntentFilter(("DeliveryInfo" + id).toUpperCase()));
    }

    /**
     * Starts as true but is always overwritten in onCreate. After that, only the load callback
     * clears it.
     */
    private boolean doAction = true;

    /**
     * Shows the loading indicator and requests getDeliveryInfoDetail with infoid taken from the
     * intent extra. The callback always hides the indicator. Only a successful response that
     * carries data reaches refreshInfo, so a failure leaves the screen as it was.
     */
    private void loadData() {
        showOperating(R.string.doing_loading);
        getRequestContext().add("getDeliveryInfoDetail", new Callback<DeliveryInfoR>() {
            @Override
            public boolean callback(DeliveryInfoR data) {
                hideOperating();
                if (null != data && data.isSuccess() && null != data.data) {
                    refreshInfo(data.data);
                    // Opens the bid dialog automatically, once, and only when the user has no bid
                    // yet. Going through onClick(btn_go) applies the same null and confirmed-bid
                    // checks as a real tap. Clearing doAction keeps later reloads from reopening
                    // the dialog.
                    if (doAction && data.data.mybid == null) {
                        DeliveryInfoDetailActivity.this.onClick(findViewById(R.id.btn_go));
                        doAction = false;
                    }
                }
                return false;
            }
        }, DeliveryInfoR.class, ParamUtils.freeParam(null, "infoid", getIntent().getStringExtra("id")));
    }

    /**
     * Both flags start true and are cleared after their prompt logic has run, so each prompt
     * happens at most once per activity instance.
     */
    private boolean showDriverCert = true;
    private boolean showPayTip = true;

    /**
     * Binds the listing into the views, then adjusts whatever depends on bid vs. fixed price, on
     * ownership and on the user's role.
     */
    private void refreshInfo(DeliveryInfo info) {
        this.info = info;
        ViewGroup root = (ViewGroup) findViewById(R.id.sv_main);
        // The generic renderer fills the bound fields first. The lines below override texts,
        // colours and visibility it cannot derive.
        getViewRender().renderView(root, info);
        Button btn_go = (Button) findViewById(R.id.btn_go);
        Button btn_giveup = (Button) findViewById(R.id.btn_giveup);
        // The owner test compares the shipper's user id with the logged-in user's id. It is false
        // when info or its shipperuser is null.
        boolean isMine = info != null && info.shipperuser != null && info.shipperuser.id == getUser_2().id;
        if (info != null) {
            ((TextView) root.findViewById(R.id.tv_settletype)).setText(info.settletype == 0 ? R.string.onlinepay : R.string.offlinepay);
            ((TextView) root.findViewById(R.id.tv_pricetype)).setText(info.isBid() ? R.string.bidpricetype : R.string.onepricetype);
            // The fixed transport price row only makes sense for a fixed-price listing, so bid
            // listings hide it.
            root.findViewById(R.id.ll_tranprice).setVisibility(info.isBid() ? View.GONE : View.VISIBLE);
            btn_go.setText(info.isBid() ? R.string.gobid : R.string.gograb);
            btn_giveup.setText(info.isBid() ? R.string.giveupbid : R.string.giveupgrab);
            ViewGroup ll_mybidinfo = (ViewGroup) findViewById(R.id.ll_mybidinfo);
            if (info.mybid != null) {
                InfoBid bid = info.mybid;
                ((TextView) ll_mybidinfo.findViewById(R.id.tv_bidstatus)).setText(getString(bid.status == InfoBid.STATUS_UNCONFIRM ? R.string.unconfirm : getBidStatusString(bid.status)));

                // Price editing is offered only on a bid listing, while the user's bid is still
                // unconfirmed, and while the edit count is under the platform limit. A
                // bidpricetimes of 0 means no limit. With a limit of 3, times 2 shows the button
                // and times 3 hides it.
                boolean editenable = info.isBid() && bid.status == InfoBid.STATUS_UNCONFIRM &&
                        (getPlatformConfig().bidpricetimes == 0 || getPlatformConfig().bidpricetimes > bid.times);
                findViewById(R.id.btn_editprice).setVisibility(editenable ? View.VISIBLE : View.GONE);

                ((TextView) findViewById(R.id.tv_myprice)).setTextColor(getResources().getColor(
                        bid.pricestatus == InfoBid.PRICESTATUS_LOW ? R.color.pricestatus_low :
                                (bid.pricestatus == InfoBid.PRICESTATUS_HIGH ? R.color.pricestatus_high : R.color.pricestatus_normal)
                ));
                // Once the bid is confirmed, the main button becomes a link to the details.
                if (bid.status == InfoBid.STATUS_CONFIRMED) {
                    btn_go.setText(R.string.viewdetail);
                }
            } else {
                findViewById(R.id.btn_editprice).setVisibility(View.GONE);
            }
            // The raw-form requirement row appears if either requirerawform or isinfofee is set.
            findViewById(R.id.ll_requirerawform).setVisibility(info.requirerawform || info.isinfofee ? View.VISIBLE : View.GONE);

            refreshImages(info.images);
            refreshInfoBids(info.bids);
            refreshMyOrders(info.myorders);
        } else {
            findViewById(R.id.ll_mybidinfo).setVisibility(View.GONE);
        }
        // The edit icon is offered only to the owner, and only while it is not finished.
        if (isMine && info.status != DeliveryInfo.STATUS_FINISHED) {
            initHead(R.mipmap.head_back, R.mipmap.head_edit);
            listenViews(R.id.ib_head_right);
        } else {
            initHead(R.mipmap.head_back, 0);
            // Only a logged-in non-owner is checked, and only on the first load that reaches this
            // branch.
            if (!isMine && showDriverCert && getUser_2().isLogined()) {
                // The flag is cleared whether or not a prompt was shown, so a non-driver gets it once,
                // not on every reload.
                checkIsDriver();
                showDriverCert = false;
            }
            // INVISIBLE rather than GONE keeps the button's space in the layout for non-drivers.
            if (!getUser_2().isDriver()) {
                btn_go.setVisibility(View.INVISIBLE);
            }
        }
        // Prompts the owner once when the payment shows an unpaid fee above zero. showPayTip is
        // cleared only when the dialog is shown, so a later reload that first reports an unpaid
        // fee still prompts.
        if (isMine && showPayTip) {
            if (info.payment != null && info.payment.unpaidfee > 0) {
                createMessageDialog(R.string.query, R.string.query_payinfofee, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting reveals the shipper pay panel and scrolls to the bottom, where
                        // the panel sits.
                        findViewById(R.id.tl_actionshipperpay).setVisibility(View.VISIBLE);
                        ((ScrollView) findViewById(R.id.sv_main)).fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, null, null).show();
                showPayTip = false;
            }
        }
    }

    /**
     * Click handler for the select button on each bid row; the bid comes from the button's tag. An
     * unconfirmed bid asks for confirmation and then calls selectBid. A confirmed bid opens its
     * order, but only when order_id is nonzero. Other statuses do nothing, and their buttons are
     * disabled anyway.
     */
    private View.OnClickListener bidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof InfoBid) {
                InfoBid bid = (InfoBid) v.getTag();
                if (bid.status == InfoBid.STATUS_UNCONFIRM) {
                    // Copied into a final local so the nested dialog and request callbacks can use
                    // it.
                    final long bid_id = bid.id;
                    createMessageDialog(R.string.query, R.string.query_selectdriver, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDoing();
                            getRequestContext().add("selectBid", new Callback<InfoBidR>() {
                                @Override
                                public boolean callback(InfoBidR data) {
                                    hideOperating();
                                    if (data != null && data.isSuccess() && data.data != null) {
                                        showToast(R.string.success);
                                        // Reloading after success redraws the row statuses and
                                        // buttons from the server's new state.
                                        loadData();
                                    }
                                    return false;
                                }
                            }, InfoBidR.class, ParamUtils.freeParam(null, "bidid", bid_id + ""));
                        }
                    }, null, null).show();
                } else if (bid.status == InfoBid.STATUS_CONFIRMED) {
                    if (bid.order_id != 0) {
                        Intent intent = new Intent(DeliveryInfoDetailActivity.this, DeliveryOrderDetailActivity.class);
                        intent.putExtra("id", bid.order_id + "");
                        startActivity(intent);
                    }
                }
            }
        }
    };
    /**
     * Sends the same selectBid request with action=unselect, after a confirmation dialog. Unlike
     * bidClick, it does not check the bid's status first.
     */
    private View.OnClickListener rejectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof InfoBid) {
                InfoBid bid = (InfoBid) v.getTag();
                final long bid_id = bid.id;
                createMessageDialog(R.string.query, R.string.query_unselectdriver, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDoing();
                        getRequestContext().add("selectBid", new Callback<InfoBidR>() {
                            @Override
                            public boolean callback(InfoBidR data) {
                                hideOperating();
                                if (data != null && data.isSuccess() && data.data != null) {
                                    showToast(R.string.success);
                                    loadData();
                                }
                                return false;
                            }
                        }, InfoBidR.class, ParamUtils.freeParam(null, "bidid", bid_id + "", "action", "unselect"));
                    }
                }, null, null).show();
            }
        }
    };

    /**
     * A tap on a bid row, outside its buttons, opens the bidder's user profile using bid.user.id.
     */
    private View.OnClickListener clkInfoBidItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof InfoBid) {
                InfoBid bid = (InfoBid) v.getTag();
                Intent intent = new Intent(DeliveryInfoDetailActivity.this, UserDetailActivity.class);
                intent.putExtra("id", bid.user.id + "");
                startActivity(intent);
            }
        }
    };

    /**
     * Rebuilds the bid rows from scratch. A thin gray divider with height R.dimen.linew goes
     * before every row except the first, so three bids give three rows and two dividers.
     */
    private void refreshInfoBids(List<InfoBid> bids) {
        LinearLayout ll_infobids = (LinearLayout) findViewById(R.id.ll_infobids);
        LinearLayout ll_infobids_inner = (LinearLayout) ll_infobids.findViewById(R.id.ll_infobids_inner);
        View tv_more = findViewById(R.id.tv_deliveryinfos_orders);
        ll_infobids_inner.removeAllViews();

        if (bids != null) {
            boolean first = true;
            for (InfoBid bid : bids) {
                if (!first) {
                    View v = new View(this);
                    v.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelOffset(R.dimen.linew)));
                    v.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    ll_infobids_inner.addView(v);
                }
                View v = LinearLayout.inflate(this, R.layout.item_infobid, null);
                getViewRender().renderView(v, bid);
                // Bid price and unit are shown only on bid listings. The unit is rendered with a
                // leading slash, so a unit value u shows as "/u", or as an empty string when the
                // listing has no unit.
                if (info.isBid() && info != null) {
                    v.findViewById(R.id.tv_bidprice).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_unit).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.tv_unit)).setText(info.unit != null ? "/" + info.unit.value : "");
                    ((TextView) v.findViewById(R.id.tv_bidprice)).setText(bid.price + "");
                } else {
                    v.findViewById(R.id.tv_unit).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_bidprice).setVisibility(View.GONE);
                }
                // Quantity and the bare unit show on every row whenever the listing is loaded.
                if (info != null) {
                    v.findViewById(R.id.tv_bidquantity).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_unit2).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.tv_bidquantity)).setText(bid.quantity + "");
                    ((TextView) v.findViewById(R.id.tv_unit2)).setText(info.unit != null ? info.unit.value + "" : "");
                } else {
                    v.findViewById(R.id.tv_unit2).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_bidquantity).setVisibility(View.GONE);
                }
                Button btn_select = (Button) v.findViewById(R.id.btn_select);
                btn_select.setTag(bid);
                btn_select.setOnClickListener(bidClick);
                // A confirmed bid shows "view detail". Any other status shows its label from
                // getBidStatusString.
                btn_select.setText(bid.status == InfoBid.STATUS_CONFIRMED ? R.string.viewdetail : getBidStatusString(bid.status));
                // Enabled for unconfirmed bids, or for confirmed bids with a nonzero order_id,
                // which the click opens.
                btn_select.setEnabled(bid.status == InfoBid.STATUS_UNCONFIRM || (bid.status == InfoBid.STATUS_CONFIRMED && bid.order_id != 0));
                ((TextView) v.findViewById(R.id.tv_bidprice)).setTextColor(getResources().getColor(
                        bid.pricestatus == InfoBid.PRICESTATUS_LOW ? R.color.pricestatus_low :
                                (bid.pricestatus == InfoBid.PRICESTATUS_HIGH ? R.color.pricestatus_high : R.color.pricestatus_normal)
                ));
                // The row and its select button both carry the bid as their tag. Row taps go to
                // clkInfoBidItem, and the button's own listener handles button taps.
                v.setOnClickListener(clkInfoBidItem);
                v.setClickable(true);
                v.setTag(bid);
                ll_infobids_inner.addView(v);
                first = false;

                // The reject button is wired on every row regardless of the bid's status.
                Button btn_reject = (Button) v.findViewById(R.id.btn_reject);
                btn_reject.setTag(bid);
                btn_reject.setOnClickListener(rejectClick);
            }
        }
        // The whole bid section is hidden when the list is null or empty.
        ll_infobids.setVisibility(bids != null && bids.size() != 0 ? View.VISIBLE : View.GONE);
        tv_more.setVisibility(View.VISIBLE);
    }

    /**
     * Same rebuild-with-dividers pattern as the bid list. Each order row is filled by
     * renderDeliveryOrderItem, and the section is hidden for a null or empty list.
     */
    private void refreshMyOrders(List<DeliveryOrder> orders) {
        LinearLayout ll_myorders = (LinearLayout) findViewById(R.id.ll_myorders);
        LinearLayout ll_myorders_inner = (LinearLayout) ll_myorders.findViewById(R.id.ll_myorders_inner);
        ll_myorders_inner.removeAllViews();

        if (orders != null) {
            boolean first = true;
            for (DeliveryOrder order : orders) {
                if (!first) {
                    View v = new View(this);
                    v.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelOffset(R.dimen.linew)));
                    v.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    ll_myorders_inner.addView(v);
                }
                View v = LinearLayout.inflate(this, R.layout.item_infoorder, null);
                renderDeliveryOrderItem(v, order);
                ll_myorders_inner.addView(v);

                first = false;
            }
        }
        ll_myorders.setVisibility(orders == null || orders.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * images is a semicolon-separated string. Entries are trimmed and blank ones dropped, so
     * "a.jpg; ;b.jpg" yields two images, and null is treated as an empty string.
     */
    private void refreshImages(String imagesstr) {
        TableRow tr_images = (TableRow) findViewById(R.id.tr_images);
        LinearLayout ll_images = (LinearLayout) tr_images.findViewById(R.id.ll_images);
        String[] imagesarray = (null == imagesstr ? "" : imagesstr).split(";");
        List<String> list = new ArrayList<String>();
        ll_images.removeAllViews();
        for (String image : imagesarray) {
            image = image.trim();
            if (image.length() > 0) {
                list.add(image);
            }
        }
        if (list.size() > 0) {
            // One LayoutParams object with a fixed thumbnail size and a left margin of linew is
            // reused for every thumbnail.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.big_icon_w),
                    getResources().getDimensionPixelSize(R.dimen.big_icon_h), 0);
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.linew), 0, 0, 0);
            // Copied into a final array so the shared click listener can hand the full list to the
            // photo viewer.
            final String[] images = new String[list.size()];
            list.toArray(images);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the thumbnail's index, so the viewer opens at the tapped
                    // photo.
                    goPhotosView(images, (Integer) v.getTag());
                }
            };
            for (int i = 0; i < images.length; ++i) {
                ImageView iv = new ImageView(this);
                iv.setTag(i);
                iv.setOnClickListener(listener);
                // Loads the "small" variant of each image URL, showing a stub while loading and an
                // error icon on failure.
                ImgUtils.loadImage(this, iv, StrUtils.getImgUrl(images[i], "small"), R.mipmap.icon_stub, R.mipmap.icon_error);
                iv.setLayoutParams(params);
                ll_images.addView(iv);
            }
            // The images row is visible only when at least one non-blank path remains.
            tr_images.setVisibility(View.VISIBLE);
        } else {
            tr_images.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // When the user's bid is confirmed, this button reads "view detail" and behaves like
            // btn_orderdetail. Otherwise it falls through to the edit-price cases and opens the
            // quantity/price dialog.
            case R.id.btn_go:
                // Once the bid is confirmed this button reads "View details" and opens the order, as
                // btn_orderdetail does, not the bid dialog.
                if (info != null && info.mybid != null && info.mybid.status == InfoBid.STATUS_CONFIRMED) {
                    onClick(findViewById(R.id.btn_orderdetail));
                    break;
                }
            case R.id.ib_editprice:
            case R.id.btn_editprice:
                // info stays null until a load succeeds; until then these buttons do nothing.
                if (info == null) break;
                takeBid2();
                break;
            case R.id.btn_pay:
                // The first press only reveals the pay panel. A press while the panel is already
                // visible falls through and submits the payment, exactly like btn_payok.
                if (findViewById(R.id.tl_actionshipperpay).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.tl_actionshipperpay).setVisibility(View.VISIBLE);
                    break;
                }
                // pay panel already visible: submit like btn_payok
            case R.id.btn_payok:
                if (info == null) break;
                // Reads the pay panel's inputs. money must match digits and dots only, so "12.5"
                // passes and "12,5" does not. A failed read throws, the catch logs it, and the
                // break skips the request.
                ViewWarp input = new ViewWarp(findViewById(R.id.tl_actionshipperpay), this);
                Map<String, String> pms = new HashMap<String, String>();
                try {
                    pms.put("payfor", "DeliveryInfo");
                    pms.put("objids", info.id + "");
                    pms.put("money", input.getValueFromEditText(R.id.et_shipperpaymoney, "^[\\d\\.]+$"));
                    // usemoney is sent as the text "true" or "false", taken from the own-balance
                    // toggle.
                    pms.put("usemoney", input.isChecked(R.id.tb_mymoneypay) + "");
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                showDoing();
                getRequestContext().add("payRequest", new Callback<PayRequestR>() {
                    @Override
                    public boolean callback(PayRequestR data) {
                        hideOperating();
                        // On success the panel is hidden and the page reloaded. A non-empty
                        // gotourl in the response is then passed to handleUrl.
                        if (data != null && data.isSuccess() && data.data != null) {
                            findViewById(R.id.tl_actionshipperpay).setVisibility(View.GONE);
                            loadData();
                            if (!StrUtils.isNullOrEmpty(data.data.gotourl)) {
                                handleUrl(data.data.gotourl);
                            }
                        }
                        return false;
                    }
                }, PayRequestR.class, pms);
                break;
            case R.id.btn_paycancel:
                findViewById(R.id.tl_actionshipperpay).setVisibility(View.GONE);
                break;
            case R.id.ib_head_right:
                if (info != null) {
                    Intent intent = new Intent(DeliveryInfoDetailActivity.this, DeliveryInfoEditActivity.class);
                    // The listing is passed to the editor serialised by StrUtils.Obj2Str.
                    // onActivityResult reloads when the editor returns RESULT_OK.
                    intent.putExtra("object", StrUtils.Obj2Str(info));
                    startActivityForResult(intent, Tags.CODE_EDIT);
                }
                break;
            case R.id.btn_giveup:
                createMessageDialog(R.string.query, R.string.query_giveup, R.string.ok, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDoing();
                                getRequestContext().add("cancelBid", new Callback<BaseR>() {
                                    @Override
                                    public boolean callback(BaseR data) {
                                        hideOperating();
                                        if (data != null && data.isSuccess()) {
                                            showToast(R.string.success);
                                            loadData();
                                        }
                                        return false;
                                    }
                                }, BaseR.class, ParamUtils.freeParam(null, "infoid", getIntent().getStringExtra("id")));
                            }
                        }, null, null).show();
                break;
            case R.id.btn_finish:
                createMessageDialog(R.string.query, R.string.query_finish, R.string.ok, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDoing();
                                getRequestContext().add("finishDeliveryInfo", new Callback<BaseR>() {
                                    @Override
                                    public boolean callback(BaseR data) {
                                        hideOperating();
                                        if (data != null && data.isSuccess()) {
                                            showToast(R.string.success);
                                            loadData();
                                        }
                                        return false;
                                    }
                                }, BaseR.class, ParamUtils.freeParam(null, "infoid", getIntent().getStringExtra("id")));
                            }
                        }, null, null).show();
                break;
            case R.id.btn_orderdetail:
                if (info == null) break;
                Intent intent = new Intent(this, DeliveryOrderDetailActivity.class);
                // Opens the order linked to the user's own bid.
                intent.putExtra("id", info.mybid.order_id + "");
                startActivity(intent);
                break;
            case R.id.tv_deliveryinfos_orders:
                if (info == null) break;
                Intent mapIntent = new Intent(this, InfoMapActivity.class);
                // Opens the map screen for this listing using the loaded info.id.
                mapIntent.putExtra("id", info.id + "");
                startActivity(mapIntent);
                break;
            default:
                // Any id not handled here, such as the back head button, goes to the base class.
                super.onClick(view);
                break;
        }
    }

    /**
     * Builds the bid/grab dialog from dialog_quantityprice, prefilled by the renderer from info.
     * Quantity is always required; price is required only on bid listings. Both must be whole
     * numbers matching \d+, so "12.5" is rejected. A rejected field makes the OK handler return
     * without sending anything. Otherwise the values are merged with infoid and sent as takeBid.
     */
    private void takeBid2() {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(DeliveryInfoDetailActivity.this, R.style.DlgBaseTheme);
        View dialog_inputdoubleprice = LinearLayout.inflate(this, R.layout.dialog_quantityprice, null);
        final ViewWarp wrap = new ViewWarp(dialog_inputdoubleprice, this);

        // Rendering info into the dialog lets it show the listing's unit and current values before
        // the user types.
        getViewRender().renderView(dialog_inputdoubleprice, info);

        AlertDialog ad = dialog_builder
                .setTitle(info.isBid() ? R.string.gobid : R.string.gograb)
                .setView(dialog_inputdoubleprice)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> dps = new HashMap<String, String>();
                        try {
                            if (info.isBid()) {
                                dps.put("price", wrap.getValueFromEditText(R.id.et_price, "\\d+"));
                            }
                            dps.put("quantity", wrap.getValueFromEditText(R.id.et_quantity, "\\d+"));
                        } catch (ValueException e) {
                            return;
                        }

                        showDoing();
                        getRequestContext().add("takeBid", new Callback<InfoBidR>() {
                                    @Override
                                    public boolean callback(InfoBidR data) {
                                        hideOperating();
                                        if (data != null && data.isSuccess() && data.data != null) {
                                            showToast(R.string.success);
                                            loadData();
                                        }
                                        return false;
                                    }
                                }, InfoBidR.class,
                                ParamUtils.freeParam(dps, "infoid", getIntent().getStringExtra("id")));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        ad.show();
    }

    /**
     * A single-input variant of the bid flow. On a bid listing it asks for a price, prefilled with
     * the user's current bid price and titled with the unit, and sends the text as price. On a
     * fixed-price listing it asks for confirmation and then sends takeBid with only the infoid.
     */
    private void takeBid() {
        if (info.isBid()) {
            final EditText et_price = new EditText(this);
            et_price.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (info.mybid != null) {
                et_price.setText(info.mybid.price + "");
            }
            createMessageDialog(getString(R.string.inputprice) + (info.unit != null ? "/" + info.unit.value : ""), et_price, getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDoing();
                    getRequestContext().add("takeBid", new Callback<InfoBidR>() {
                                @Override
                                public boolean callback(InfoBidR data) {
                                    hideOperating();
                                    if (data != null && data.isSuccess() && data.data != null) {
                                        showToast(R.string.success);
                                        loadData();
                                    }
                                    return false;
                                }
                            }, InfoBidR.class,
                            ParamUtils.freeParam(null, "infoid", getIntent().getStringExtra("id"),
                                    "price", et_price.getText().toString()));
                }
            }, null, null).show();
        } else {
            createMessageDialog(R.string.query, R.string.query_takegrab, R.string.ok, R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDoing();
                            getRequestContext().add("takeBid", new Callback<InfoBidR>() {
                                        @Override
                                        public boolean callback(InfoBidR data) {
                                            hideOperating();
                                            if (data != null && data.isSuccess() && data.data != null) {
                                                showToast(R.string.success);
                                                loadData();
                                            }
                                            return false;
                                        }
                                    }, InfoBidR.class,
                                    ParamUtils.freeParam(null, "infoid", getIntent().getStringExtra("id")));
                        }
                    }, null, null).show();
        }

    }

    /**
     * Any started activity returning RESULT_OK, including the editor started with CODE_EDIT,
     * triggers a reload before the base class handles the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            loadData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(changedReceiver);
    }

    /**
     * Maps a bid status to a label. An unconfirmed bid gets the "confirm" action; any status not
     * listed is unknown.
     */
    private int getBidStatusString(int status) {
        // Used both for the label of the user's own bid and for the select button on each bid row.
        switch (status) {
            case InfoBid.STATUS_GIVEUP:
                return R.string.givuped;
            case InfoBid.STATUS_FAILED:
                return R.string.failed;
            case InfoBid.STATUS_UNCONFIRM:
                return R.string.confirm;
            case InfoBid.STATUS_CONFIRMED:
                return R.string.confirmed;
            default:
                return R.string.unknown;
        }
    }
}
