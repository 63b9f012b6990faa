/*
 * Builds and drives the app's home screen: a half-height banner, a grid of feature panels chosen
 * by the user's role, a news list, a tabbed recommended list of drivers or delivery infos, and a
 * tabbed product grid. onCreateView builds the view once, shows the stored address and stored
 * platform config right away, then starts an index-data refresh and a location lookup that the
 * server turns into an address. onRefresh fills every section from one response and caches it in
 * indexData, so the two tab groups can redraw from it without a new request. Choosing an area,
 * either by the picker result or by location, goes through setAddress, which saves it, posts it to
 * the server and then refreshes. Voice input is joined into one string and matched against
 * commandActions in array order.
 */
package com.renlario.hyapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlario.hyapp.Application;
import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.activity.AddressEditActivity;
import com.renlario.hyapp.activity.DeliveryInfoEditActivity;
import com.renlario.hyapp.activity.DeliveryInfoListActivity;
import com.renlario.hyapp.activity.DeliveryOrdersActivity;
import com.renlario.hyapp.activity.DriverListActivity;
import com.renlario.hyapp.activity.MainActivity;
import com.renlario.hyapp.activity.MyDeliveryInfosActivity;
import com.renlario.hyapp.activity.MyInfoBidsActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.AddressR;
import com.renlario.hyapp.model.AddressesR;
import com.renlario.hyapp.model.Area;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.IndexData;
import com.renlario.hyapp.model.IndexDataR;
import com.renlario.hyapp.model.News;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.Product;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.WrapBannerV2;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2HomeFragment extends SwipeRefreshFragment {
    /**
     * Created in onCreateView around the banner container; refrehViewWithConfig reads its root
     * view's width and hands it new banners, so it must exist before that method runs.
     */
    WrapBannerV2 wrapBanner = null;
    /**
     * Starts as the address kept in the local store. It is replaced by the picker result in
     * onActivityResult and by setAddress, and is passed back to the picker as its starting value.
     */
    private Address address = null;
    /**
     * Last successful index response. It stays null until the first refresh succeeds, and while it
     * is null the tab listeners do nothing.
     */
    private IndexData indexData = null;
    /**
     * True while a getIndexDataV2 request is pending, so overlapping refreshes are not sent. The
     * callback clears it whether the response succeeded or not.
     */
    private boolean loadding = false;
    /**
     * Voice command table, tried in order by handleCommand. The last entry's pattern matches any
     * run of 2 to 10 non-space characters, so it acts as a catch-all and has to stay last, or it
     * would take commands meant for the entries above it.
     */
    private CommandAction[] commandActions = {
            new CommandAction(new Action() {
                @Override
                public void doAction(String orig, String... params) {
                    // Opens the delivery editor only when the shipper role check passes, the same
                    // gate used by the shipping panel and the ll_senddelivery click.
                    if (getBaseActivity().checkIsShipper()) {
                        startActivity(new Intent(getBaseActivity(), DeliveryInfoEditActivity.class));
                    }
                }
            }, "发货"),
            new CommandAction(new Action() {
                @Override
                public void doAction(String orig, String... params) {
                    // Matches the find-goods phrase and opens the delivery-info list with no
                    // filter.
                    startActivity(new Intent(getBaseActivity(), DeliveryInfoListActivity.class));
                }
            }, "找货"),
            new CommandAction(new Action() {
                @Override
                public void doAction(String orig, String... params) {
                    // Handles "X到Y": params[1] and params[2] are the two place names. Because \S+
                    // is greedy, "A到B到C" gives "A到B" and "C". The names are sent comma-joined, so
                    // "AB到CD" becomes names "AB,CD".
                    showOperating();
                    getRequestContext().add("getAddressesByAreaNames", new Callback<AddressesR>() {
                        @Override
                        public boolean callback(AddressesR response) {
                            if (response != null && response.isSuccess()) {
                                // Expects the server list to hold the departure at index 0 and the
                                // destination at index 1, in the order the names were sent. Either
                                // entry may be null and is then passed on as-is.
                                Address departure = response.data.get(0);
                                Address destination = response.data.get(1);
                                if (departure != null) {
                                    departure.genNames();
                                }
                                if (destination != null) {
                                    destination.genNames();
                                }
                                // Both addresses go to the list screen as serialized strings under
                                // the keys "departure" and "destination". The list is opened only
                                // on success, but the busy indicator is hidden in every case.
                                Intent intent = new Intent(getBaseActivity(), DeliveryInfoListActivity.class);
                                intent.putExtra("departure", StrUtils.Obj2Str(departure));
                                intent.putExtra("destination", StrUtils.Obj2Str(destination));
                                startActivity(intent);
                            }
                            hideOperating();
                            return false;
                        }
                    }, AddressesR.class, ParamUtils.freeParam(null, "names", StrUtils.joinWith(",", params[1], params[2])));
                }
            }, "(\\S+)到(\\S+)"),
            new CommandAction(new Action() {
                @Override
                public void doAction(String orig, String... params) {
                    // Catch-all: treats the spoken text (params[1], up to 10 characters) as an
                    // area name, resolves it on the server and makes it the current address
                    // through setAddress.
                    showOperating();
                    getRequestContext().add("getAddressesByAreaNames", new Callback<AddressesR>() {
                        @Override
                        public boolean callback(AddressesR response) {
                            if (response != null && response.isSuccess()) {
                                Address departure = response.data.get(0);
                                if (departure != null) {
                                    departure.genNames();
                                    setAddress(departure);
                                } else {
                                    // Reached when the request succeeded but no address matched
                                    // the name. A failed request shows no toast.
                                    getBaseActivity().showToast(R.string.err_getlocation);
                                }
                            }
                            hideOperating();
                            return false;
                        }
                    }, AddressesR.class, ParamUtils.freeParam(null, "names", StrUtils.joinWith(",", params[1])));
                }
            }, "(\\S{2,10})")
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is built only on the first call and returned as-is later, so everything below
        // (the initial refresh, location lookup and listeners) runs once per fragment instance.
        if (rootView == null) {
            address = getBaseActivity().getLocalStore().address;
            rootView = inflater.inflate(R.layout.v2_activity_home, container, false);
            Display display = getBaseActivity().getWindow().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int width = dm.widthPixels;
            // Banner height is half the screen width, for example 1080 px wide gives a 1080x540
            // banner.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width / 2);
            rootView.findViewById(R.id.ll_bannerv2).setLayoutParams(params);
            wrapBanner = new WrapBannerV2(getBaseActivity(), rootView.findViewById(R.id.ll_bannerv2));
            // Registers these views so their clicks reach onClick below.
            listenViews(R.id.ll_head_left, R.id.ll_head_right);
            listenViews(R.id.ll_drivers_more, R.id.ll_deliveryinfos_more);
            listenViews(R.id.iv_news_more);
            initSwipeRefresh();
            // Shows the last area of the stored address in the header before any network reply.
            // Without a stored address the header keeps the layout's own text.
            if (address != null) {
                Area lastArea = address.getLastArea();
                getRootViewWarp().setText(R.id.tv_head_left_title, lastArea != null ? lastArea.name : getString(R.string.area));
            }
            // Loads index data straight away. Its reply also calls refrehViewWithConfig, which
            // runs again below with the stored config.
            onRefresh(true);
            ((Application) getBaseActivity().getApplication()).getLocation(new Application.LocationListener() {
                @Override
                public void onReceiveLocation(Application.LocationInfo info) {
                    // Sends the location fix (lasttime, latitude, longitude) to the server. A
                    // successful address reply becomes the current area through setAddress, which
                    // also triggers a refresh.
                    getRequestContext().add("getLocationAddress", new Callback<AddressR>() {
                        @Override
                        public boolean callback(AddressR response) {
                            if (response != null && response.isSuccess()) {
                                Address addr = response.data;
                                if (addr != null) {
                                    addr.genNames();
                                    try {
                                        // Exceptions from setAddress (view updates, posting the
                                        // area, saving locally) are caught and printed, so a
                                        // failed location update does not crash the screen.
                                        setAddress(response.data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            hideOperating();
                            return false;
                        }
                    }, AddressR.class, ParamUtils.freeParam(null, "lasttime", info.lasttime, "latitude", info.latitude, "longitude", info.longitude));
                }

                @Override
                public int getListenTTS() {
                    return -1;
                }
            });
            ((RadioButton) rootView.findViewById(R.id.rb_zgsp)).setChecked(true);
            ((RadioButton) rootView.findViewById(R.id.rb_tjhy)).setChecked(true);
            ((RadioGroup) rootView.findViewById(R.id.rg_products)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Redraws from the cached response only. Before the first successful refresh,
                    // switching tabs changes nothing until data arrives.
                    if (indexData != null) {
                        if (((RadioButton) rootView.findViewById(R.id.rb_zgsp)).isChecked()) {
                            refreshViewWithProductList(indexData.chinaproducts);
                        } else {
                            refreshViewWithProductList(indexData.nanyaproducts);
                        }
                    }
                }
            });
            ((RadioGroup) rootView.findViewById(R.id.rg_tjlb)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (indexData != null) {
                        // Both the drivers tab and the delivery-info tab draw into the same
                        // ll_tjlb container, so only one list is shown at a time.
                        if (((RadioButton) rootView.findViewById(R.id.rb_tjcz)).isChecked()) {
                            refreshViewWithDrivers(indexData.drivers);
                        } else {
                            refreshViewWithDeliveryInfos(indexData.deliveryinfos);
                        }
                    }
                }
            });
            // Draws the banner and role-based panels from the config cached in the activity, so
            // they appear before the network reply.
            refrehViewWithConfig(getBaseActivity().getPlatformConfig());
        }
        return rootView;
    }

    @Override
    public void onRefresh(boolean fromSwipe) {
        // A refresh while one is pending only stops the swipe spinner. This covers the swipe
        // gesture, visibility changes and setAddress calls that overlap.
        if (loadding) {
            setRefreshing(false);
            return;
        }
        loadding = true;
        getRequestContext().add("getIndexDataV2", new Callback<IndexDataR>() {
            @Override
            public boolean callback(IndexDataR response) {
                if (response != null && response.isSuccess()) {
                    // A new platform config redraws the panels (the user's role may have changed)
                    // and is stored in the activity for the next onCreateView.
                    if (response.data.platformconfig != null) {
                        refrehViewWithConfig(response.data.platformconfig);
                        getBaseActivity().setPlatformConfig(response.data.platformconfig);
                    }
                    refreshViewWithNewsList(response.data.newslist);
                    if (((RadioButton) rootView.findViewById(R.id.rb_tjcz)).isChecked()) {
                        refreshViewWithDrivers(response.data.drivers);
                    } else {
                        refreshViewWithDeliveryInfos(response.data.deliveryinfos);
                    }
                    if (((RadioButton) rootView.findViewById(R.id.rb_zgsp)).isChecked()) {
                        refreshViewWithProductList(response.data.chinaproducts);
                    } else {
                        refreshViewWithProductList(response.data.nanyaproducts);
                    }
                    // Cached only after the sections are drawn from this same data, so later tab
                    // switches show the same lists.
                    indexData = response.data;
                }
                setRefreshing(false);
                loadding = false;
                return false;
            }
        }, IndexDataR.class, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_head_left:
            case R.id.ll_head_left:
            case R.id.tv_head_left_title:
                // Opens the area picker seeded with the current address. The result comes back
                // through onActivityResult with Tags.CODE_SELECTAREA.
                startActivityForResult(AddressEditActivity.buildWithParams(getBaseActivity(), R.string.selectarea, false, address), Tags.CODE_SELECTAREA);
                break;
            case R.id.ib_head_right:
            case R.id.ll_head_right:
                // Starts voice listening. Empty results are ignored, and non-empty word lists go
                // to handleCommand.
                getBaseActivity().getBaseApplication().startListenCommand(getBaseActivity(), new Application.CommandListener() {
                    @Override
                    public void onCommand(List<String> words) {
                        if (words.size() > 0) {
                            handleCommand(words);
                        }
                    }
                });
                break;
            case R.id.ll_senddelivery:
                if (getBaseActivity().checkIsShipper()) {
                    startActivity(new Intent(getBaseActivity(), DeliveryInfoEditActivity.class));
                }
                break;
            case R.id.ll_find:
            case R.id.ll_deliveryinfos_more:
            case R.id.tv_deliveryinfos_more:
            case R.id.tv_deliveryinfos_more_bottom:
                startActivity(new Intent(getBaseActivity(), DeliveryInfoListActivity.class));
                break;
            case R.id.ll_drivers_more:
            case R.id.ll_drivers_more_bottom:
                startActivity(new Intent(getBaseActivity(), DriverListActivity.class));
                break;
            case R.id.iv_news_more:
                // Switches tabs only when the main activity is the V2 one. Otherwise the click
                // does nothing.
                if (MainActivity.getMainActivity() instanceof V2MainActivity) {
                    ((V2MainActivity) MainActivity.getMainActivity()).switchToNews();
                }
                break;
            case R.id.ll_chinaproduct:
                getBaseActivity().handleUrl("/shop/china/");
                break;
            case R.id.ll_nanya:
                getBaseActivity().handleUrl("/shop/nanya/");
                break;
            case R.id.ll_wlyh:
                getBaseActivity().handleUrl("/service/wlyh/");
                break;
            case R.id.ll_mysources:
                if (getBaseActivity().checkIsShipper()) {
                    startActivity(new Intent(getBaseActivity(), MyDeliveryInfosActivity.class));
                }
                break;
            case R.id.ll_mygrabs:
                if (getBaseActivity().checkIsDriver()) {
                    startActivity(new Intent(getBaseActivity(), MyInfoBidsActivity.class));
                }
                break;
            case R.id.ll_myorders:
                boolean isDriver = getBaseActivity().getUser_2().isDriver();
                boolean isShipper = getBaseActivity().getUser_2().isShipper();
                if (isDriver || isShipper) {
                    startActivity(new Intent(getBaseActivity(), DeliveryOrdersActivity.class));
                } else {
                    // Neither role yet: let the driver check prompt the user
                    getBaseActivity().checkIsDriver();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful area-picker result is handled here; every other result goes to the
        // superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == Tags.CODE_SELECTAREA) {
            try {
                // If parsing throws, address keeps its old value and setAddress posts that value
                // again. If parsing returns null, address becomes null and setAddress does
                // nothing.
                address = StrUtils.Str2Obj(data.getStringExtra("addr"), Address.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setAddress(address);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setAddress(final Address newAddr) {
        if (newAddr != null) {
            address = newAddr;
            // last is final because the setArea callback uses it to toast the area name. With no
            // last area, areaid is sent as an empty string and no toast is shown.
            final Area last = newAddr.getLastArea();
            // The header changes at once, before the server confirms the area.
            getRootViewWarp().setText(R.id.tv_head_left_title, last != null ? last.name : getString(R.string.area));
            getRequestContext().add("setArea", new Callback<BaseR>() {
                @Override
                public boolean callback(BaseR response) {
                    if (response != null && response.isSuccess()) {
                        if (last != null) {
                            getBaseActivity().showToast(last.name);
                        }
                        // The refresh runs only after the server accepts the area, so the index
                        // data matches it.
                        onRefresh(true);
                    }
                    return false;
                }
            }, BaseR.class, ParamUtils.freeParam(null, "areaid", last != null ? last.id + "" : ""));
            // The address is saved locally right away, whatever the server's reply, so
            // onCreateView restores it next time.
            getBaseActivity().getLocalStore().address = newAddr;
            getBaseActivity().saveLocalData();
        }
    }

    private void handleCommand(List<String> words) {
        // Words are joined with no separator, for example ["AB", "到", "CD"] gives "AB到CD". The
        // full text is shown as a toast before matching.
        String cmd = StrUtils.joinWith("", words);
        getBaseActivity().showToast(cmd);
        // The first matching pattern wins; its groups are handed to the action
        for (CommandAction commandAction : commandActions) {
            for (Pattern pattern : commandAction.patterns) {
                Matcher matcher = pattern.matcher(cmd);
                if (matcher.find()) {
                    // ps[0] is the whole match and ps[i] is group i. For "(\S+)到(\S+)" on "AB到CD"
                    // this gives ["AB到CD", "AB", "CD"].
                    String[] ps = new String[matcher.groupCount() + 1];
                    for (int i = 0; i <= matcher.groupCount(); i++) {
                        ps[i] = matcher.group(i);
                    }
                    // Only the first match is acted on; the return stops all later patterns and
                    // actions.
                    commandAction.action.doAction(cmd, ps);
                    return;
                }
            }
        }
    }

    private void refrehViewWithConfig(PlatformConfig config) {
        if (config != null && config.banners != null) {
            // The width is 0 until the banner has been laid out, so early calls keep the
            // half-screen height set in onCreateView and just update the images.
            int bannerWidth = wrapBanner.getRootView().getWidth();
            if (bannerWidth > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerWidth / 2);
                wrapBanner.getRootView().setLayoutParams(params);
            }
            wrapBanner.updateBanners(config.banners);
        }
        // && binds tighter than ||: the combined layout is used when the user is logged out, or
        // logged in with both roles or neither. A logged-in driver who is not a shipper gets
        // combinedLayout false and isDriver true.
        boolean combinedLayout = getUser().isLogined() && (getUser().isDriver() == getUser().isShipper()) || !getUser().isLogined();
        boolean isDriver = !combinedLayout && getUser().isDriver();
        boolean isShipper = !combinedLayout && getUser().isShipper();
        // The recommended-tab group is shown only in the combined layout. With a single role it is
        // hidden, and the list shown depends on the default tab selection.
        if (combinedLayout) {
            rootView.findViewById(R.id.rg_tjlb).setVisibility(View.VISIBLE);
        } else if (isDriver) {
            rootView.findViewById(R.id.rg_tjlb).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.rg_tjlb).setVisibility(View.GONE);
        }
        // A driver-only user gets the "more delivery infos" link and a shipper-only user gets the
        // "more drivers" link. The combined layout hides both.
        rootView.findViewById(R.id.ll_deliveryinfos_more).setVisibility(isDriver ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_drivers_more).setVisibility(isShipper ? View.VISIBLE : View.GONE);
        LinearLayout llPanels = (LinearLayout) rootView.findViewById(R.id.ll_panels);
        // Panels are rebuilt from scratch on every call, so repeated configs do not stack rows.
        llPanels.removeAllViews();
        // Colours here are 0xRRGGBB with no alpha; getPanelView ORs in 0xff000000 to make them
        // opaque. An empty url marks the "more" panel.
        PanelItem[] panelItems = {
                new PanelItem(R.mipmap.v2_index_fh, R.mipmap.v2_index_fh_icon, R.string.delivery, R.string.delivery_desc, 0xB2A7FF, "/delivery/"),
                new PanelItem(R.mipmap.v2_index_zh, R.mipmap.v2_index_zh_icon, R.string.find, R.string.find_desc, 0xF599BA, "/finddelivery/"),
                new PanelItem(R.mipmap.v2_index_zgsp, R.mipmap.v2_index_zgsp_icon, R.string.chinaproduct, R.string.chinaproduct_desc, 0x93C0FF, "/shop/china/"),
                new PanelItem(R.mipmap.v2_index_nysp, R.mipmap.v2_index_nysp_icon, R.string.nanya, R.string.nanya_desc, 0xB2A7FF, "/shop/nanya/"),
                new PanelItem(R.mipmap.v2_index_wdyd, R.mipmap.v2_index_wdyd_icon, R.string.myorder, R.string.myorder_desc, 0x948CF7, "/deliveryorder/"),
                new PanelItem(R.mipmap.v2_index_gd, R.mipmap.v2_index_gd_icon, R.string.more, R.string.more_desc, 0xD1A3EE, "")
        };
        PanelItem[] panelItemsShipper = {
                new PanelItem(R.mipmap.v2_index_fh, R.mipmap.v2_index_fh_icon, R.string.delivery, R.string.delivery_desc, 0xB2A7FF, "/delivery/"),
                new PanelItem(R.mipmap.v2_index_zgsp, R.mipmap.v2_index_zgsp_icon, R.string.chinaproduct, R.string.chinaproduct_desc, 0x93C0FF, "/shop/china/"),
                new PanelItem(R.mipmap.v2_index_nysp, R.mipmap.v2_index_nysp_icon, R.string.nanya, R.string.nanya_desc, 0xB2A7FF, "/shop/nanya/"),
                new PanelItem(R.mipmap.v2_index_gd, R.mipmap.v2_index_gd_icon, R.string.more, R.string.more_desc, 0xD1A3EE, "")
        };
        PanelItem[] panelItemsDriver = {
                new PanelItem(R.mipmap.v2_index_zh, R.mipmap.v2_index_zh_icon, R.string.find, R.string.find_desc, 0xF599BA, "/finddelivery/"),
                new PanelItem(R.mipmap.v2_index_zgsp, R.mipmap.v2_index_zgsp_icon, R.string.chinaproduct, R.string.chinaproduct_desc, 0x93C0FF, "/shop/china/"),
                new PanelItem(R.mipmap.v2_index_nysp, R.mipmap.v2_index_nysp_icon, R.string.nanya, R.string.nanya_desc, 0xB2A7FF, "/shop/nanya/"),
                new PanelItem(R.mipmap.v2_index_gd, R.mipmap.v2_index_gd_icon, R.string.more, R.string.more_desc, 0xD1A3EE, "")
        };
        // Logged-out or two-role users get all six panels, a driver-only user gets the driver set
        // and a shipper-only user gets the shipper set.
        PanelItem[] panels = combinedLayout ? panelItems : isDriver ? panelItemsDriver : panelItemsShipper;
        // Builds rows of two: 6 panels give 3 rows and 4 give 2. An odd count would leave the last
        // panel out.
        for (int row = 0; row < panels.length / 2; row++) {
            LinearLayout layout = new LinearLayout(llPanels.getContext());
            layout.addView(getPanelView(panels[row * 2], llPanels.getContext()));
            layout.addView(getPanelView(panels[row * 2 + 1], llPanels.getContext()));
            llPanels.addView(layout);
        }
    }

    private View getPanelView(PanelItem item, Context context) {
        View view = RelativeLayout.inflate(context, R.layout.v2_item_index_panel, null);
        view.setBackgroundResource(item.bg);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(item.icon);
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.tv_desc)).setText(item.desc);
        ((TextView) view.findViewById(R.id.tv_desc)).setTextColor(item.desccolor | 0xff000000);
        // Width 0 with weight 1 makes the two panels in a row split the width equally. The height
        // comes from the panel-height dimension.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.v2_index_panel_h), 1);
        int panelMargin = getResources().getDimensionPixelSize(R.dimen.v2_index_panel_margin);
        params.setMargins(panelMargin, panelMargin, panelMargin, panelMargin);
        view.setLayoutParams(params);
        view.setOnClickListener(panelClk);
        // The tag carries the PanelItem so the shared panelClk can tell which panel was tapped.
        view.setTag(item);
        return view;
    }

    View.OnClickListener panelClk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PanelItem item = (PanelItem) v.getTag();
            // The shipping panel opens the editor directly behind the shipper check, an empty url
            // switches to the More tab, and every other url goes to handleUrl.
            if ("/delivery/".equals(item.url)) {
                if (getBaseActivity().checkIsShipper()) {
                    startActivity(new Intent(getBaseActivity(), DeliveryInfoEditActivity.class));
                }
            } else if (StrUtils.isEmpty(item.url)) {
                if (MainActivity.getMainActivity() instanceof V2MainActivity) {
                    ((V2MainActivity) MainActivity.getMainActivity()).switchToMore();
                }
            } else {
                getBaseActivity().handleUrl(item.url);
            }
        }
    };

    private void refreshViewWithNewsList(List<News> newslist) {
        LinearLayout ll_newslist = (LinearLayout) rootView.findViewById(R.id.ll_newslist);
        // A null list leaves the current news views in place instead of clearing them.
        if (ll_newslist != null && newslist != null) {
            ll_newslist.removeAllViews();
            for (News news : newslist) {
                View view = LinearLayout.inflate(getBaseActivity(), R.layout.v2_item_embed_news, null);
                getViewRender().renderView(view, news);
                view.setTag(news);
                view.setOnClickListener(newClk);
                ll_newslist.addView(view);
            }
        }
    }

    /**
     * Opens the news item stored in the tapped view's tag by its url.
     */
    View.OnClickListener newClk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            News news = (News) v.getTag();
            getBaseActivity().handleUrl(news.url);
        }
    };

    private void refreshViewWithProductList(List<Product> products) {
        LinearLayout ll_products = (LinearLayout) rootView.findViewById(R.id.ll_products);
        if (ll_products != null) {
            ll_products.removeAllViews();
            // Products are laid out two per row, so an odd count drops the last one, for example 5
            // products give 2 rows showing 4.
            for (int row = 0; row < products.size() / 2; row++) {
                LinearLayout layout = new LinearLayout(ll_products.getContext());
                layout.addView(getProductView(products.get(row * 2), ll_products.getContext()));
                layout.addView(getProductView(products.get(row * 2 + 1), ll_products.getContext()));
                ll_products.addView(layout);
            }
        }
    }

    private View getProductView(Product item, Context context) {
        // Screen width is read again for every product so each image can be sized to it.
        Display display = getBaseActivity().getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        View view = LinearLayout.inflate(context, R.layout.v2_item_index_product, null);
        getBaseActivity().getViewRender().renderView(view, item);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int panelMargin = getResources().getDimensionPixelSize(R.dimen.v2_index_panel_margin);
        // Item width is half of the screen minus eight margins, for example 1080 px wide with a 10
        // px margin gives (1080 - 80) / 2 = 500, so each image is 500x500.
        int itemWidth = (width - panelMargin * 4 * 2) / 2;
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        params.setMargins(panelMargin, panelMargin, panelMargin, panelMargin);
        view.setLayoutParams(params);
        view.findViewById(R.id.iv_image).setLayoutParams(imgParams);
        view.setTag(item);
        view.setOnClickListener(productClk);
        return view;
    }

    /**
     * Opens the tapped product's url, read from the view's tag.
     */
    View.OnClickListener productClk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Product item = (Product) v.getTag();
            getBaseActivity().handleUrl(item.url);
        }
    };

    private void refreshViewWithDeliveryInfos(List<DeliveryInfo> deliveryinfos) {
        LinearLayout ll_list = (LinearLayout) rootView.findViewById(R.id.ll_tjlb);
        if (ll_list != null) {
            ll_list.removeAllViews();
            // One LayoutParams object is shared by every row, so all rows get the same full width
            // and the same top and bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int panelMargin = getResources().getDimensionPixelSize(R.dimen.v2_index_panel_margin);
            params.setMargins(0, panelMargin, 0, panelMargin);
            for (DeliveryInfo item : deliveryinfos) {
                View view = LinearLayout.inflate(ll_list.getContext(), R.layout.v2_item_deliveryinfo, null);
                // Each row's contents are drawn by the activity, which keeps this list in line
                // with the other delivery-info screens.
                getBaseActivity().renderDeliveryInfoItem(view, item);
                view.setLayoutParams(params);
                ll_list.addView(view);
            }
        }
    }

    private void refreshViewWithDrivers(List<Driver> drivers) {
        LinearLayout ll_list = (LinearLayout) rootView.findViewById(R.id.ll_tjlb);
        if (ll_list != null) {
            ll_list.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int panelMargin = getResources().getDimensionPixelSize(R.dimen.v2_index_panel_margin);
            params.setMargins(0, panelMargin, 0, panelMargin);
            for (Driver item : drivers) {
                View view = LinearLayout.inflate(ll_list.getContext(), R.layout.v2_item_driverinfo, null);
                // Each driver row's contents are drawn by the activity, in the same way as the
                // delivery-info rows.
                getBaseActivity().renderDriverItem(view, item);
                view.setLayoutParams(params);
                ll_list.addView(view);
            }
        }
    }

    @Override
    public void whenVisibilityChanged(boolean isVisible, boolean firstTime) {
        // Refreshes on every visibility change, whether shown or hidden; the loadding guard in
        // onRefresh drops calls that overlap a pending request.
        onRefresh(true);
    }

    /**
     * Data for one home panel: background and icon drawables, title and description strings, a
     * description colour without alpha, and a url where an empty value means "switch to More".
     */
    class PanelItem {
        private int bg;
        private int icon;
        private int title;
        private int desc;
        private int desccolor;
        private String url;

        public PanelItem(int bg, int icon, int title, int desc, int desccolor, String url) {
            this.bg = bg;
            this.icon = icon;
            this.title = title;
            this.desc = desc;
            this.desccolor = desccolor;
            this.url = url;
        }
    }

    /**
     * A voice command entry: an action and the patterns that trigger it, tried in array order with
     * find(), so a pattern can match anywhere in the command.
     */
    class CommandAction {
        public Pattern[] patterns;
        public Action action;

        public CommandAction(Action action, Pattern[] patterns) {
            init(action, patterns);
        }

        /**
         * Compiles each regex once, when the table is created, instead of on every command.
         */
        public CommandAction(Action action, String... regulars) {
            Pattern[] patterns = new Pattern[regulars.length];
            for (int i = 0; i < patterns.length; i++) {
                patterns[i] = Pattern.compile(regulars[i]);
            }
            init(action, patterns);
        }

        public void init(Action action, Pattern[] patterns) {
            this.action = action;
            this.patterns = patterns;
        }
    }

    /**
     * Receives the full joined command and the match groups, where index 0 is the whole match and
     * later indexes are the capture groups.
     */
    interface Action {
        public void doAction(String cmd, String... pres);
    }
}
