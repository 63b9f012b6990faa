/*
 * Shows the user's saved delivery-info templates in a paged, pull-to-refresh list filtered by
 * departure and destination area, and returns the chosen template's id to the caller. Tapping a
 * row finishes with RESULT_OK and the id as the "id" extra. Each row's remove button asks for
 * confirmation, deletes the template on the server and drops it from the shared list. onLoadInfos
 * is the single loader, used by onCreate, refresh, load-more, and by removal when the list becomes
 * empty.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryInfosR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择常用的发货信息
 */
public class ChooseTemplateActivity extends BaseActivity{
    ListViewWarp lvp = null;

    private List<DeliveryInfo> deliveryInfos = new ArrayList<>();
    private SimpleListAdapter deliveryAdapter = null;

    /**
     * Area filters for the template query. While either is null or has no last area, its filter is
     * sent as an empty string.
     */
    Address departure = null;
    Address destination = null;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts only when the clicked view carries a DeliveryInfo tag; other clicks are
            // ignored.
            if (view.getTag() instanceof DeliveryInfo) {
                DeliveryInfo deliveryInfo = (DeliveryInfo) view.getTag();

                Intent intent = new Intent();
                // The id is returned as a string, so id 42 becomes "42".
                intent.putExtra("id", "" + deliveryInfo.id);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    View.OnClickListener removeClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof DeliveryInfo) {
                final DeliveryInfo info = (DeliveryInfo) view.getTag();
                // The delete request is sent only from the dialog's confirm button.
                createMessageDialog(R.string.tips, R.string.query_removetemplate, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showOperating();
                        getRequestContext().add("removeTemplates", new com.renlario.hyapp.net.Callback<BaseR>() {
                            @Override
                            public boolean callback(BaseR baseR) {
                                if (baseR != null && baseR.isSuccess()) {
                                    // On success the template is removed from the local list
                                    // without a reload, keeping the other loaded pages in place.
                                    deliveryInfos.remove(info);
                                    deliveryAdapter.notifyDataSetChanged();

                                    // If that was the last loaded item, the list reloads from the
                                    // first page so further templates, or the no-data text,
                                    // appear. For example, removing the only item shown leaves
                                    // size 0 and triggers onLoadInfos(true).
                                    if (deliveryInfos.size() == 0) {
                                        onLoadInfos(true);
                                    }
                                }

                                // Hidden on both success and failure.
                                hideOperating();
                                return false;
                            }
                        }, BaseR.class, ParamUtils.freeParam(null, "ids", "" + info.id ));
                    }
                }, null, null).show();
            }
        }
    };

    /**
     * Binds one template row and reuses a recycled view. The remove button's tag is set to this
     * row's info on every bind, so removeClk acts on the template now shown.
     */
    private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int i, View view, ViewGroup viewGroup, Object o) {
            DeliveryInfo info = (DeliveryInfo) o;

            if (view == null) {
                view = LinearLayout.inflate(context, R.layout.item_deliveryinfotemplate, null);
            }
            View item_view = renderDeliveryInfoItem(view, info);
            item_view.setOnClickListener(clickListener);
            item_view.findViewById(R.id.btn_remove).setTag(info);
            item_view.findViewById(R.id.btn_remove).setOnClickListener(removeClk);
            return item_view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_choosetemplate);
        this.initHead(R.mipmap.head_back, 0);
        this.setTitle(R.string.choosetemplate);

        deliveryAdapter = new SimpleListAdapter(this, deliveryInfos, deliveryInitor);

        SwipeRefreshLayout srl = (SwipeRefreshLayout) this.findViewById(R.id.srl_listview);

        lvp = new ListViewWarp(this, deliveryAdapter, new ListViewWarp.WarpHandler() {
            @Override
            public boolean onRefresh() {
                onLoadInfos(true);
                return true;
            }

            @Override
            public boolean onLoadMore() {
                onLoadInfos(false);
                return true;
            }
        }, srl);
        lvp.getRootView();

        this.onLoadInfos(true);
    }

    private void onLoadInfos(final boolean clear) {
        this.getRequestContext().add("getMyDeliveryInfoTemplates", new com.renlario.hyapp.net.Callback<DeliveryInfosR>() {
            @Override
            public boolean callback(DeliveryInfosR response) {
                // Beyond success, data and its items must both be present; a response without
                // items leaves the list as it is.
                if (response != null && response.isSuccess() && response.data != null && response.data.items != null) {
                    if (clear) {
                        deliveryInfos.clear();
                    }

                    for (DeliveryInfo deliveryInfo : response.data.items) {
                        deliveryInfos.add(deliveryInfo);
                    }
                    deliveryAdapter.notifyDataSetChanged();

                    // The end of the list is marked once the count reaches the total. The no-more
                    // text shows if rows exist, and the no-data text if the total is zero and the
                    // list is empty.
                    if (deliveryInfos.size() >= response.data.total) {
                        if (deliveryInfos.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }
                }


                // Stops the refresh spinner whatever the outcome.
                lvp.setRefreshing(false);
                return false;
            }
        }, DeliveryInfosR.class, ParamUtils.freeParam(ParamUtils.pageParam(deliveryInfos, clear), "departure_areaid", (departure == null || departure.getLastArea() == null) ? "" : "" + departure.getLastArea().id,
                "destination_areaid", (destination == null || destination.getLastArea() == null) ? "" : "" + destination.getLastArea().id));
    }
}
