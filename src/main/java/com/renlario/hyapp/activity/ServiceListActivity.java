/*
 * Lists platform services in a paged, pull-to-refresh list, and a tapped row is passed to
 * handlePlatformService. The Intent may carry a serialized parent service in "object" and a "type"
 * string. A parent service sets the title and becomes the parentid filter. Without one, only
 * "shipper" or "driver" are kept as fortype. onLoadSerives sends both filters plus page parameters
 * derived from the services list, clearing the list on refresh and appending otherwise, and
 * ListViewWarp calls it for refresh and load-more.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.PlatformService;
import com.renlario.hyapp.model.PlatformServicesR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;
import com.sin.android.sinlibs.exutils.ImgUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceListActivity extends BaseActivity {
    ListViewWarp lvp = null;
    private List<PlatformService> services = new ArrayList<>();
    private SimpleListAdapter servicesAdapter = null;
    /**
     * One listener serves every row, and it reads the row's PlatformService from the view tag to
     * know which service was tapped.
     */
    View.OnClickListener serviceClk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handlePlatformService(view.getTag());
        }
    };
    private SimpleViewInitor serviceInitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int i, View view, ViewGroup viewGroup, Object o) {
            PlatformService service = ((PlatformService) o);
            if (view == null)
                view = LinearLayout.inflate(context, R.layout.item_service, null);

            // Listener and tag are set on every bind because a recycled row may previously have
            // shown another service.
            view.setOnClickListener(serviceClk);
            view.setTag(o);
            getViewRender().renderView(view, o);
            // Rows without a logo show the launcher icon directly. Otherwise service.logo is
            // loaded through ImgUtils, with the launcher icon passed for both remaining resource
            // arguments.
            if (StrUtils.isNullOrEmpty(service.logo))
                ((ImageView) view.findViewById(R.id.iv_logo)).setImageResource(R.mipmap.ic_launcher);
            else
                ImgUtils.loadImage(ServiceListActivity.this, ((ImageView) view.findViewById(R.id.iv_logo)),
                        service.logo, R.mipmap.ic_launcher, R.mipmap.ic_launcher);

            return view;
        }
    };
    private String fortype = "";
    private PlatformService platformService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicelist);

        Intent intent = getIntent();
        // A missing or unparsable "object" extra leaves platformService null, which selects the
        // type-based title below.
        try {
            platformService = StrUtils.Str2Obj(intent.getStringExtra("object"), PlatformService.class);
        } catch (Exception ex) {
            platformService = null;
        }

        fortype = intent.getStringExtra("type");

        if (platformService == null) {
            if ("shipper".equals(fortype))
                setTitle(R.string.shipperenter);
            else if ("driver".equals(fortype))
                setTitle(R.string.driverenter);
            else {
                // Any other type, including a missing one, becomes an empty string, so fortype is
                // never null when the request is built.
                fortype = "";
                setTitle(R.string.platformservice);
            }
        } else {
            setTitle(platformService.name);
            // With a parent service, fortype is cleared so that only parentid filters the list.
            fortype = "";
        }

        initHead(R.mipmap.head_back, 0);

        servicesAdapter = new SimpleListAdapter(this, services, serviceInitor);
        SwipeRefreshLayout rootView = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
        lvp = new ListViewWarp(this, servicesAdapter, new ListViewWarp.WarpHandler() {
            @Override
            public boolean onRefresh() {
                onLoadSerives(true);
                return true;
            }

            @Override
            public boolean onLoadMore() {
                onLoadSerives(false);
                return true;
            }
        }, rootView);
        lvp.getRootView();

        onLoadSerives(true);
    }

    private void onLoadSerives(final boolean isRefresh) {
        getRequestContext().add("getSerives", new Callback<PlatformServicesR>() {
            @Override
            public boolean callback(PlatformServicesR o) {
                // The extra checks on data and items keep a success response without them from
                // throwing, and such a response leaves the list unchanged.
                if (o != null && o.isSuccess() && o.data != null && o.data.items != null) {
                    if (isRefresh)
                        services.clear();

                    services.addAll(o.data.items);
                    servicesAdapter.notifyDataSetChanged();

                    // Example: one load of 3 items against a total of 3 gives 3 >= 3, so paging
                    // stops in the no-more state. With a total of 0 and an empty list, the no-data
                    // text is set instead.
                    if (services.size() >= o.data.total) {
                        if (services.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMoreText("");
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }

                }
                lvp.setRefreshing(false);
                return false;
            }
        }, PlatformServicesR.class, ParamUtils.freeParam(ParamUtils.pageParam(services, isRefresh),
                "parentid", platformService != null ? platformService.id + "" : "",
                "fortype", fortype));
    }
}
