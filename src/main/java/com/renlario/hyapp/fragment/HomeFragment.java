/*
 * Builds and refreshes the home screen: the header area picker, the banner, the platform info
 * block, a grid of fast services, and lists of delivery infos, delivery orders and drivers.
 * onCreateView inflates the view once and fills the sections from the cached platform config. It
 * then calls onRefresh, whose getIndexData callback rebuilds each list and stores the new config
 * on the activity. The current Address is shared by the header, the location lookup, the area
 * picker result and the voice commands; setAddress updates the header, sends the area to the
 * server, saves it locally, and refreshes after the server accepts it. Speech from the header's
 * right button is matched against an ordered table of regex actions.
 */
package com.renlario.hyapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlario.hyapp.Application;
import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.activity.AddressEditActivity;
import com.renlario.hyapp.activity.DeliveryInfoEditActivity;
import com.renlario.hyapp.activity.DeliveryInfoListActivity;
import com.renlario.hyapp.activity.DeliveryOrdersActivity;
import com.renlario.hyapp.activity.DriverListActivity;
import com.renlario.hyapp.activity.MyDeliveryInfosActivity;
import com.renlario.hyapp.activity.MyInfoBidsActivity;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.AddressR;
import com.renlario.hyapp.model.AddressesR;
import com.renlario.hyapp.model.Area;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.IndexDataR;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.PlatformService;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.WrapBannerV2;
import com.sin.android.sinlibs.exutils.ImgUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeFragment extends SwipeRefreshFragment {
    /**
     * Wraps the banner container; its root view's width sets the banner height in
     * refrehViewWithConfig.
     */
    WrapBannerV2 wrapBanner = null;

    /**
     * Current area selection, read from the local store on first creation and replaced by
     * onActivityResult and setAddress.
     */
    private Address address = null;
    /**
     * True while a getIndexData request is pending; onRefresh drops new attempts until the
     * callback clears it, so creation, visibility changes and area changes don't send overlapping
     * requests.
     */
    private boolean loadding = false;

    /**
     * Shared by every fast-service cell; the cell's tag is its PlatformService, or null for a
     * blank cell, and is passed as is to the activity.
     */
    View.OnClickListener serviceClk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getBaseActivity().handlePlatformService(v.getTag());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflation, listener wiring, the first
        // requests and the location lookup happen only the first time; later calls return the same
        // view.
        if (rootView == null) {
            address = getBaseActivity().getLocalStore().address;
            rootView = inflater.inflate(R.layout.activity_home, container, false);

            wrapBanner = new WrapBannerV2(getBaseActivity(), rootView.findViewById(R.id.ll_bannerv2));

            // setCompoundDrawables draws nothing unless the drawable already has bounds, so they
            // are set to its own minimum size first.
            Drawable drawable = getResources().getDrawable(R.mipmap.im_top_pos);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            TextView tvLeftTitle = (TextView) rootView.findViewById(R.id.tv_head_left_title);
            tvLeftTitle.setCompoundDrawables(drawable, null, null, null);
            initSwipeRefresh();

            // Without a stored address the title keeps its layout text until setAddress runs.
            if (address != null) {
                final Area last = address.getLastArea();
                getRootViewWarp().setText(R.id.tv_head_left_title, last != null ? last.name : getString(R.string.area));
            }
            getRootViewWarp().setHeadImage(R.mipmap.head_selectarea, R.mipmap.voice);

            // Renders from the config the activity already holds, so the banner and services
            // appear before the network answers.
            refrehViewWithConfig(getBaseActivity().getPlatformConfig());
            getRootViewWarp().setVisibility(R.id.ib_head_left, View.GONE);
            getRootViewWarp().setVisibility(R.id.tv_head_left_title, View.VISIBLE);

            listenViews(R.id.ib_head_left, R.id.ib_head_right, R.id.tv_head_left_title, R.id.ll_senddelivery, R.id.ll_find);
            listenViews(R.id.ll_mysources);
            listenViews(R.id.ll_mygrabs, R.id.ll_drivers_more, R.id.ll_drivers_more_bottom, R.id.tv_deliveryinfos_more, R.id.tv_deliveryinfos_more_bottom);
            listenViews(R.id.ll_chinaproduct, R.id.ll_nanya, R.id.ll_wlyh, R.id.ll_myorders);

            // Empty input hides the delivery info and driver sections until index data arrives;
            // the delivery order section keeps its layout visibility until then.
            refrehsWithDeliveryInfos(null);
            refreshWithDrivers(null);
            // Also built inside refrehViewWithConfig above; each call clears the inner container
            // first, so repeating it only replaces the cells.
            refreshPlatformFastServices(getBaseActivity().getPlatformConfig().fastservices);

            // Fetches fresh index data; if a refresh is already pending, the call only stops the
            // spinner.
            onRefresh(true);

            ((Application) getBaseActivity().getApplication())
                    .getLocation(new Application.LocationListener() {
                        @Override
                        public void onReceiveLocation(Application.LocationInfo locationInfo) {
                            // The fix time and coordinates go to getLocationAddress; a successful,
                            // non-null address is run through genNames before setAddress, which
                            // saves it and triggers another refresh once the server accepts the
                            // area.
                            getRequestContext().add("getLocationAddress", new Callback<AddressR>() {
                                @Override
                                public boolean callback(AddressR addressR) {
                                    if (addressR != null && addressR.isSuccess()) {
                                        Address addr = addressR.data;
                                        if(addr != null){
                                            addr.genNames();
                                            try {
                                                setAddress(addressR.data);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Runs on every response, success or not.
                                    hideOperating();
                                    return false;
                                }
                            }, AddressR.class, ParamUtils.freeParam(null, "lasttime", locationInfo.lasttime,
                                    "latitude", locationInfo.latitude, "longitude", locationInfo.longitude));
                        }

                        @Override
                        public int getListenTTS() {
                            return -1;
                        }
                    });
        }
        return rootView;
    }

    @Override
    public void onRefresh(boolean showProgress) {
        // The pending request's callback will deliver the data, so a second refresh only stops the
        // swipe indicator.
        if (loadding) {
            setRefreshing(false);
            return;
        }

        loadding = true;
        getRequestContext().add("getIndexData", new Callback<IndexDataR>() {
            @Override
            public boolean callback(IndexDataR indexDataR) {
                // On failure or a null response the lists and config stay as they were; the
                // spinner and the loadding flag are reset either way, so a later refresh can run.
                if (indexDataR != null && indexDataR.isSuccess()) {
                    refrehsWithDeliveryInfos(indexDataR.data.deliveryinfos);
                    refreshWithDeliveryorders(indexDataR.data.deliveryorders);
                    refreshWithDrivers(indexDataR.data.drivers);

                    // Stored on the activity before rendering, so later getPlatformConfig calls
                    // see the same values.
                    getBaseActivity().setPlatformConfig(indexDataR.data.platformconfig);
                    refrehViewWithConfig(indexDataR.data.platformconfig);
                }
                setRefreshing(false);
                loadding = false;
                return false;
            }
        }, IndexDataR.class, null);
    }

    private void refreshWithDeliveryorders(List<DeliveryOrder> deliveryOrders){
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.ll_indexdriverorders);
        LinearLayout inner = (LinearLayout) parent.findViewById(R.id.ll_driverorders_inner);
        // Clearing first means each call replaces the old rows instead of appending to them.
        inner.removeAllViews();
        if(deliveryOrders != null){
            View item;
            View line;
            // Each order adds a divider and then its row, so n orders give 2n children with a
            // divider above the first row; for example, 3 orders give 6 children.
            for (DeliveryOrder order : deliveryOrders){
                item = LinearLayout.inflate(getBaseActivity(), R.layout.item_driverdeliveryorder_simple, null);
                item = getBaseActivity().renderDeliveryOrderItem(item, order);
                line = new View(getBaseActivity());
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBaseActivity().getResources().getDimensionPixelOffset(R.dimen.linew)));
                inner.addView(line);
                inner.addView(item);
            }
        }
        // The whole section is hidden for null or empty input.
        parent.setVisibility(deliveryOrders != null && deliveryOrders.size() != 0 ? View.VISIBLE : View.GONE);
    }

    private void refrehViewWithConfig(PlatformConfig config) {
        if (config != null) {
            if (config.banners != null) {
                // Before the first layout pass getWidth returns 0, and the size is left to the
                // layout; once measured, the height is half the width, e.g. 1080 px wide gives 540
                // px tall.
                int width = wrapBanner.getRootView().getWidth();
                if(width > 0){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width/2);
                    wrapBanner.getRootView().setLayoutParams(params);
                }
                wrapBanner.updateBanners(config.banners);
            }
            // Binds the config fields to the platform info block through the shared view renderer.
            getViewRender().renderView(rootView.findViewById(R.id.ll_platforminfo), config);

            // Fast services are rebuilt from the same config, so a refresh replaces the grid along
            // with the banners.
            refreshPlatformFastServices(config.fastservices);
        }
    }

    private void refrehsWithDeliveryInfos(List<DeliveryInfo> deliveryInfos){
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.ll_deliveryinfos);
        LinearLayout inner = (LinearLayout) parent.findViewById(R.id.ll_deliveryinfos_inner);
        inner.removeAllViews();
        if(deliveryInfos != null){
            View item;
            View line;
            // Uses the same divider-then-row layout as the delivery order list, with rows drawn by
            // the activity's delivery info renderer.
            for (DeliveryInfo info : deliveryInfos){
                item = LinearLayout.inflate(getBaseActivity(), R.layout.item_deliveryinfo, null);
                item = getBaseActivity().renderDeliveryInfoItem(item, info);
                line = new View(getBaseActivity());
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBaseActivity().getResources().getDimensionPixelOffset(R.dimen.linew)));
                inner.addView(line);
                inner.addView(item);
            }
        }
        parent.setVisibility(deliveryInfos != null && deliveryInfos.size() != 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshWithDrivers(List<Driver> drivers){
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.ll_drivers);
        LinearLayout inner = (LinearLayout) parent.findViewById(R.id.ll_drivers_inner);
        inner.removeAllViews();
        if(drivers != null){
            View item;
            View line;
            // Uses the same divider-then-row layout, with rows drawn by the activity's driver
            // renderer.
            for (Driver driver : drivers){
                item = LinearLayout.inflate(getBaseActivity(), R.layout.item_driverinfo, null);
                item = getBaseActivity().renderDriverItem(item, driver);
                line = new View(getBaseActivity());
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBaseActivity().getResources().getDimensionPixelOffset(R.dimen.linew)));
                inner.addView(line);
                inner.addView(item);
            }
        }
        parent.setVisibility(drivers != null && drivers.size() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lays services into a fixed grid of 2 rows of 4 cells, filled row by row.
     */
    private void refreshPlatformFastServices(List<PlatformService> fastServices){
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.ll_fastservices);
        LinearLayout inner = (LinearLayout) parent.findViewById(R.id.ll_fastservices_inner);
        inner.removeAllViews();
        if(fastServices != null){
            PlatformService service;
            View item;
            final int COL = 4;
            final int ROW = 2;
            // All cells share one params object: zero width with weight 1 splits each row into
            // four equal columns.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            LinearLayout row;
            for(int i = 0; i < ROW; i++){
                row = new LinearLayout(getBaseActivity());
                for(int j = 0; j < COL; j++){
                    // Row-major index: row 1, column 2 gives 1*4+2 = 6. With 5 services, cells 0
                    // to 4 are filled and cells 5 to 7 stay blank; services past the eighth are
                    // never shown.
                    int index = i * COL + j;
                    service = null;
                    if(index < fastServices.size()){
                        service = fastServices.get(index);
                    }
                    item = LinearLayout.inflate(getBaseActivity(), R.layout.item_fastservice, null);
                    item.setLayoutParams(params);
                    // Blank cells keep a null tag; only filled cells get their service as the tag
                    // below.
                    item.setTag(null);
                    item.setOnClickListener(serviceClk);
                    if(service != null) {
                        // An empty logo URL shows the launcher icon directly; otherwise that icon
                        // is the placeholder and error image while loading.
                        if(StrUtils.isNullOrEmpty(service.logo)){
                            ((ImageView) item.findViewById(R.id.iv_logo)).setImageResource(R.mipmap.ic_launcher);
                        } else {
                            ImgUtils.loadImage(getBaseActivity(), (ImageView) item.findViewById(R.id.iv_logo),
                                    service.logo, R.mipmap.ic_launcher, R.mipmap.ic_launcher);
                        }
                        ((TextView) item.findViewById(R.id.tv_name)).setText(service.name);
                        item.setTag(service);
                    }
                    row.addView(item);
                }
                inner.addView(row);
            }
        }
        // Visibility depends on the list, not on how many cells are filled, so a non-empty list
        // always shows the full 8-cell grid.
        parent.setVisibility(fastServices != null && fastServices.size() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_head_left:
            case R.id.tv_head_left_title:
                // Opens the area picker with the current address; the choice comes back through
                // onActivityResult with Tags.CODE_SELECTAREA.
                startActivityForResult(AddressEditActivity.buildWithParams(getBaseActivity(), R.string.selectarea, false, address), Tags.CODE_SELECTAREA);
                break;
            case R.id.ib_head_right:
                // Starts speech recognition; the recognized candidates reach handleCommand only
                // when at least one was returned.
                getBaseActivity().getBaseApplication().startListenCommand(getBaseActivity(), new Application.CommandListener() {
                    @Override
                    public void onCommand(List<String> list) {
                        if(list.size() > 0){
                            handleCommand(list);
                        }
                    }
                });
                break;
            case R.id.ll_chinaproduct:
                getBaseActivity().handleUrl("/shop/china/");
                break;
            case R.id.ll_drivers_more:
            case R.id.ll_drivers_more_bottom:
                startActivity(new Intent(getBaseActivity(), DriverListActivity.class));
                break;
            case R.id.ll_find:
            case R.id.tv_deliveryinfos_more:
            case R.id.tv_deliveryinfos_more_bottom:
                startActivity(new Intent(getBaseActivity(), DeliveryInfoListActivity.class));
                break;
            case R.id.ll_mygrabs:
                // checkIsDriver gates the screen; what non-drivers see is left to the activity.
                if(getBaseActivity().checkIsDriver()){
                    startActivity(new Intent(getBaseActivity(), MyInfoBidsActivity.class));
                }
                break;
            case R.id.ll_myorders:
                // Either role may open orders; for other users checkIsDriver is called only for
                // what it does, and its result is ignored.
                if(getBaseActivity().getUser_2().isDriver() || getBaseActivity().getUser_2().isShipper()){
                    startActivity(new Intent(getBaseActivity(), DeliveryOrdersActivity.class));
                } else {
                    getBaseActivity().checkIsDriver();
                }
                break;
            case R.id.ll_mysources:
                // Both publishing entries, this one and ll_senddelivery, require the shipper role
                // through checkIsShipper.
                if(getBaseActivity().checkIsShipper()){
                    startActivity(new Intent(getBaseActivity(), MyDeliveryInfosActivity.class));
                }
                break;
            case R.id.ll_nanya:
                getBaseActivity().handleUrl("/shop/nanya/");
                break;
            case R.id.ll_senddelivery:
                if(getBaseActivity().checkIsShipper()){
                    startActivity(new Intent(getBaseActivity(), DeliveryInfoEditActivity.class));
                }
                break;
            case R.id.ll_wlyh:
                getBaseActivity().handleUrl("/service/wlyh/");
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CODE_SELECTAREA is the request code used when opening AddressEditActivity from the header.
        if (resultCode == Activity.RESULT_OK && requestCode == Tags.CODE_SELECTAREA) {
            try {
                // If the extra is missing or can't be parsed, the exception fires before the
                // assignment, so address keeps its previous value and setAddress applies that one
                // again.
                address = StrUtils.Str2Obj(data.getStringExtra("addr"), Address.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            setAddress(address);
        } else {
            // Other request codes and cancelled results go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setAddress(Address a) {
        if (a != null) {
            address = a;

            // The last area's name becomes the header title, and its id is sent to setArea.
            final Area last = a.getLastArea();
            getRootViewWarp().setText(R.id.tv_head_left_title, last != null ? last.name : getString(R.string.area));
            // Index data is fetched again only after the server accepts the area, so the lists
            // follow the new area.
            getRequestContext().add("setArea", new Callback<BaseR>() {
                @Override
                public boolean callback(BaseR baseR) {
                    if (baseR != null && baseR.isSuccess()) {
                        if(last != null){
                            getBaseActivity().showToast(last.name);
                        }
                        onRefresh(true);
                    }
                    return false;
                }
            }, BaseR.class, ParamUtils.freeParam(null, "areaid", last != null ? last.id + "" : ""));

            // Saved locally at once, without waiting for setArea's answer.
            getBaseActivity().getLocalStore().address = address;
            getBaseActivity().saveLocalData();
        }
    }

    /**
     * Ordered table; handleCommand runs the first match, and find searches anywhere in the text,
     * so broader patterns must stay after narrower ones. The last pattern matches any run of 2 to
     * 10 non-space characters, so an entry placed after it would rarely be reached.
     */
    private CommandAction[] commandActions = new CommandAction[]{
            new CommandAction(new Action() {
                @Override
                public void doAction(String cmd, String... args) {
                    // The first literal command word opens the delivery info editor, for shippers
                    // only.
                    if(getBaseActivity().checkIsShipper()){
                        startActivity(new Intent(getBaseActivity(), DeliveryInfoEditActivity.class));
                    }
                }
            }, "发货"),
            new CommandAction(new Action() {
                @Override
                public void doAction(String cmd, String... args) {
                    // The second literal word opens the delivery info list with no filters.
                    startActivity(new Intent(getBaseActivity(), DeliveryInfoListActivity.class));
                }
            }, "找货"),
            new CommandAction(new Action() {
                @Override
                public void doAction(String cmd, String... args) {
                    // For text of the form A到B, args[1] is A and args[2] is B; the names go to the
                    // server as "A,B", and the addresses returned become the list screen's
                    // departure and destination filters.
                    showOperating();
                    getRequestContext().add("getAddressesByAreaNames",
                            new Callback<AddressesR>() {
                                @Override
                                public boolean callback(AddressesR addressesR) {
                                    if (addressesR != null && addressesR.isSuccess()) {
                                        // Results are read by position, index 0 as departure and
                                        // index 1 as destination, in the same order as the names
                                        // sent.
                                        Address departure = addressesR.data.get(0);
                                        Address destination = addressesR.data.get(1);
                                        if (departure != null)
                                            departure.genNames();
                                        if (destination != null)
                                            destination.genNames();
                                        Intent intent = new Intent(getBaseActivity(), DeliveryInfoListActivity.class);
                                        // Addresses are passed to the list screen as strings made
                                        // by Obj2Str.
                                        intent.putExtra("departure", StrUtils.Obj2Str(departure));
                                        intent.putExtra("destination", StrUtils.Obj2Str(destination));
                                        startActivity(intent);
                                    }
                                    hideOperating();
                                    return false;
                                }
                            },
                            AddressesR.class, ParamUtils.freeParam(null,
                                    "names", StrUtils.joinWith(",", args[1], args[2])));
                }
            }, "(\\S+)到(\\S+)"),
            new CommandAction(new Action() {
                @Override
                public void doAction(String cmd, String... args) {
                    // Catch-all: the whole matched run is looked up as a single area name, and the
                    // first address found becomes the current area through setAddress.
                    showOperating();
                    getRequestContext().add("getAddressesByAreaNames",
                            new Callback<AddressesR>() {
                                @Override
                                public boolean callback(AddressesR addressesR) {
                                    if (addressesR != null && addressesR.isSuccess()) {
                                        Address departure = addressesR.data.get(0);
                                        if (departure != null){
                                            departure.genNames();
                                            setAddress(departure);
                                        } else {
                                            // A null first entry in a successful response leaves
                                            // the area unchanged and only shows an error toast.
                                            getBaseActivity().showToast(R.string.err_getlocation);
                                        }
                                    }
                                    hideOperating();
                                    return false;
                                }
                            },
                            AddressesR.class, ParamUtils.freeParam(null,
                                    "names", StrUtils.joinWith(",", args[1])));
                }
            }, "(\\S{2,10})"),
    };

    // Runs the first action whose pattern matches the recognized speech text.
    private void handleCommand(List<String> texts){
        // Candidates are joined with no separator before matching, and the joined text is shown in
        // a toast.
        String text = StrUtils.joinWith("", texts);
        getBaseActivity().showToast(text);

        for(CommandAction ac : commandActions){
            for(Pattern p : ac.patterns){
                Matcher m = p.matcher(text);
                // The first pattern that finds a match ends the search, so later patterns and
                // actions are not tried.
                if(m.find()){
                    // groups[0] holds the whole match and the later entries hold the capture
                    // groups; for (\S+)到(\S+) on A到B the array is {A到B, A, B}.
                    String [] groups = new String[m.groupCount() + 1];
                    for(int i = 0; i <= m.groupCount(); i++){
                        groups[i] = m.group(i);
                    }
                    ac.action.doAction(text, groups);
                    return;
                }
            }
        }
    }

    /**
     * Pairs an action with one or more patterns; a match on any of them runs the action.
     */
    class CommandAction{
        public Pattern[] patterns;
        public Action action;

        public CommandAction(Action action, Pattern[] patterns){
            init(action, patterns);
        }

        /**
         * Compiles each pattern once; the table is a field initializer, so this runs when the
         * fragment is constructed, and bad regex syntax would throw then.
         */
        public CommandAction(Action action, String... patterns){
            Pattern[] _patterns = new Pattern[patterns.length];
            for(int i = 0; i < _patterns.length; i++){
                _patterns[i] = Pattern.compile(patterns[i]);
            }
            init(action, _patterns);
        }

        public void init(Action action, Pattern[] patterns){
            this.action = action;
            this.patterns = patterns;
        }
    }

    interface Action{
        /**
         * text is the whole joined speech; args are the match groups as built in handleCommand.
         */
        void doAction(String text, String... args);
    }

    @Override
    public void whenVisibilityChanged(boolean visiable, boolean firstTime) {
        // Refreshes on every call, whether the fragment became visible or hidden and whether or
        // not it is the first time; the loadding flag drops it while an earlier request is still
        // pending.
        onRefresh(true);
    }
}
