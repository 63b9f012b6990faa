/*
 * Shows the user's messages in tabs, one list page per RadioButton in rg_tag, with the ViewPager
 * and the radio group kept in step. Each button's original tag is the server-side tag filter for
 * its page, and is then replaced by the button's child index so a checked button can be mapped to
 * a page. Pages build their list and make the first getMessages request only when the pager first
 * asks for their view. A "MESSAGE" broadcast reloads the visible page, and an
 * "ACT_USERSTATUSCHANGED" broadcast empties every page once the user is no longer logged in.
 * Tapping a row opens its link, then either asks the user to answer a pending apply or marks the
 * message read.
 */
package com.renlario.hyapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.Message;
import com.renlario.hyapp.model.MessagesR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.PagerItem;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimplePagerAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * One MessageListPager per RadioButton, in child order; the ViewPager position indexes this
     * list directly.
     */
    List<PagerItem> pagerItems = new ArrayList<PagerItem>();
    private ViewPager vp_main = null;
    private RadioGroup rg_tag = null;
    /**
     * Registered in onCreateView for the "MESSAGE" action and unregistered in onDestroy together
     * with receiver.
     */
    private BroadcastReceiver messageReceiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so setup, page creation and receiver
        // registration run only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_message, container, false);
            getRootViewWarp().setHeadTitle(R.string.message);
            InjectUtils.injectViews(this, R.id.class, new InjectUtils.ViewGetter() {
                @Override
                public View findViewById(int id) {
                    return rootView.findViewById(id);
                }
            });

            RadioButton rb_default = null;
            for (int i = 0; i < rg_tag.getChildCount(); i++) {
                View child = rg_tag.getChildAt(i);
                if (child instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) child;
                    // A button with no tag gets the empty tag, which also marks it as the default
                    // button; if several have none, the last one wins.
                    String tag = "";
                    if (radioButton.getTag() != null) {
                        tag = radioButton.getTag().toString();
                    }
                    // The tag now holds the child index, which onCheckedChanged unboxes and uses
                    // as the page to show.
                    radioButton.setTag(i);

                    if ("".equals(tag)) {
                        rb_default = radioButton;
                    }

                    pagerItems.add(new MessageListPager(tag, radioButton));
                }
            }
            if (rb_default != null) {
                rb_default.setChecked(true);
            }

            vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
            vp_main.setOnPageChangeListener(this);
            rg_tag.setOnCheckedChangeListener(this);

            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ((MessageListPager) pagerItems.get(vp_main.getCurrentItem())).onLoadInfos(true);
                }
            };
            getBaseActivity().registerReceiver(messageReceiver, new IntentFilter("Message".toUpperCase()));

            IntentFilter filter = new IntentFilter("ACT_USERSTATUSCHANGED");
            // Runs the login check once right away; the null intent is harmless because onReceive
            // never reads it.
            receiver.onReceive(getBaseActivity(), null);
            getBaseActivity().registerReceiver(receiver, filter);
        }

        return rootView;
    }

    /**
     * Field initializer, so it already exists when onCreateView uses it; it empties every page
     * whenever the current user is not logged in.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getBaseActivity().getUser_2().isLogined()) {
                for (PagerItem item : pagerItems) {
                    ((MessageListPager) item).clear();
                }
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Checking the button calls onCheckedChanged, whose index check then finds the pager already
     * on this page and stops there.
     */
    @Override
    public void onPageSelected(int position) {
        ((MessageListPager) pagerItems.get(position)).radioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = (int) group.findViewById(checkedId).getTag();
        if (vp_main.getCurrentItem() != index) {
            vp_main.setCurrentItem(index);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered, so a failure here is
        // dropped to let destruction finish. Both receivers are registered together.
        try {
            getBaseActivity().unregisterReceiver(receiver);
            getBaseActivity().unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
    }

    class MessageListPager extends PagerItem {
        private String tag = "";
        private RadioButton radioButton = null;

        public MessageListPager(String tag, RadioButton radioButton) {
            this.tag = tag;
            this.radioButton = radioButton;
        }

        /**
         * Sends the user's chosen action for msg; on success the message is marked read and its
         * apply handled, so the redrawn row hides ib_go unless it has a link.
         */
        private void handleMessageApply(final Message msg, String action) {
            // The operating indicator is hidden in the callback, which is where the response
            // arrives.
            showOperating();

            getRequestContext().add("handleMessage",
                    new Callback<BaseR>() {
                        @Override
                        public boolean callback(BaseR r) {
                            hideOperating();

                            if (r != null && r.isSuccess()) {
                                msg.isreaded = true;
                                if (msg.apply != null) {
                                    msg.apply.ishandle = true;
                                }

                                messageAdapter.notifyDataSetChanged();
                            }

                            return false;
                        }
                    },
                    BaseR.class, ParamUtils.freeParam(null,
                            "msgid", "" + msg.id, "action", action)
            );
        }

        /**
         * Shared by every row. A message with an apply not yet handled gets a dialog whose two
         * buttons send the ok or cancel action; any other unread message is marked read on the
         * server.
         */
        View.OnClickListener msgClk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row view's tag is the Message, set in messageInitor.
                final Message msg = (Message) v.getTag();

                // The link is opened before the apply and read checks, so it is handled on every
                // tap.
                getBaseActivity().handleUrl(msg.link);

                if (msg.apply != null && !msg.apply.ishandle) {
                    final Message.Apply apply = msg.apply;
                    getBaseActivity().createMessageDialog(apply.title, apply.content,
                            apply.ok.text, apply.cancel.text,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleMessageApply(msg, apply.ok.action);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleMessageApply(msg, apply.cancel.action);
                                }
                            }, null).show();
                } else {
                    if (!msg.isreaded) {
                        getRequestContext().add("markMessages",
                                new Callback<BaseR>() {
                                    @Override
                                    public boolean callback(BaseR r) {
                                        if (r != null && r.isSuccess()) {
                                            msg.isreaded = true;
                                            messageAdapter.notifyDataSetChanged();

                                            // The unread count drops only when the server accepts
                                            // the change; the broadcast also reaches this
                                            // fragment's own receiver.
                                            getBaseActivity().getUser_2().msgcount--;
                                            getBaseActivity().sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                                        }

                                        return true;
                                    }
                                },
                                BaseR.class,
                                ParamUtils.freeParam(null, "ids", "" + msg.id, "isreaded", "true"));

                        // Speech starts as soon as the request is queued, without waiting for the
                        // server's answer.
                        if (!StrUtils.isNullOrEmpty(msg.content)) {
                            getBaseActivity().getBaseApplication().startSpeak(msg.content);
                        }
                    }
                }
            }
        };
        ListViewWarp lvp = null;
        private List<Message> messages = new ArrayList<Message>();
        private SimpleListAdapter messageAdapter = null;

        /**
         * Rows are recycled through convertView. The row's tag is set to the message so msgClk can
         * find it, and the go icon shows when there is a link or an apply still to answer.
         */
        private SimpleViewInitor messageInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context context, int index, View convertView, ViewGroup parent, Object data) {
                Message msg = (Message) data;
                if (convertView == null) {
                    convertView = LinearLayout.inflate(context, R.layout.item_message, null);
                }
                getViewRender().renderView(convertView, msg);
                convertView.setTag(msg);
                convertView.setOnClickListener(msgClk);
                convertView.setClickable(true);
                convertView.findViewById(R.id.ib_go).setVisibility(
                        (StrUtils.isNullOrEmpty(msg.link) && (msg.apply == null || msg.apply.ishandle))
                                ? View.INVISIBLE : View.VISIBLE);

                ((TextView) convertView.findViewById(R.id.tv_title)).setTextColor(
                        getResources().getColor(msg.isreaded ? R.color.btn_text_gray : R.color.black));
                ((TextView) convertView.findViewById(R.id.tv_content)).setTextColor(
                        getResources().getColor(!msg.isreaded ? R.color.text_gray : R.color.btn_text_gray));

                // The message tag picks the icon: "event" and "deliveryorder" have their own, any
                // other tag gets the system icon.
                if ("event".equals(msg.tag)) {
                    ((ImageView) convertView.findViewById(R.id.iv_type)).setImageResource(R.mipmap.im_msg_event);
                } else if ("deliveryorder".equals(msg.tag)) {
                    ((ImageView) convertView.findViewById(R.id.iv_type)).setImageResource(R.mipmap.im_msg_order);
                } else {
                    ((ImageView) convertView.findViewById(R.id.iv_type)).setImageResource(R.mipmap.im_msg_sys);
                }

                return convertView;
            }
        };

        /**
         * isreset true asks for the first page and, on success, replaces the list; false asks for
         * the next page and appends. The page request is derived from the current list by
         * ParamUtils.pageParam, and tag filters the server's results.
         */
        private void onLoadInfos(final boolean isreset) {
            getRequestContext().add("getMessages",
                    new Callback<MessagesR>() {
                        @Override
                        public boolean callback(MessagesR r) {
                            if (r != null && r.isSuccess() && r.data != null && r.data.items != null) {
                                // The list is cleared only on a successful response, so a failed
                                // refresh keeps the old items.
                                if (isreset) {
                                    messages.clear();
                                }

                                messages.addAll(r.data.items);
                                messageAdapter.notifyDataSetChanged();

                                // Paging stops once the loaded count reaches the server total,
                                // e.g. total 25 with 20 loaded plus 5 received gives 25 and shows
                                // "nomore"; a total of 0 with nothing loaded shows "nodata".
                                if (messages.size() >= r.data.total) {
                                    if (messages.size() > 0) {
                                        lvp.setNoMoreText(getString(R.string.nomore));
                                        lvp.setNoMore(true);
                                    } else {
                                        lvp.setNoMoreText(getString(R.string.nodata));
                                        lvp.setNoMore(true);
                                    }
                                }
                            }

                            // Runs on every callback, successful or not, so the refresh spinner
                            // always stops.
                            lvp.setRefreshing(false);
                            return false;
                        }
                    },
                    MessagesR.class, ParamUtils.freeParam(
                            ParamUtils.pageParam(messages, isreset),
                            "tag", tag)

            );
        }

        /**
         * Builds the adapter, refresh layout and ListViewWarp on the first call only, then loads
         * the first page; later calls return the same root view.
         */
        @Override
        public View getView() {
            if (lvp == null) {
                messageAdapter = new SimpleListAdapter(getBaseActivity(), messages, messageInitor);

                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(
                        getBaseActivity(), R.layout.comp_listview, null);
                lvp = new ListViewWarp(getBaseActivity(), messageAdapter,
                        new ListViewWarp.WarpHandler() {
                            @Override
                            public boolean onRefresh() {
                                // Pull to refresh reloads from the first page; scrolling to the
                                // end calls onLoadMore to append the next one.
                                onLoadInfos(true);
                                return true;
                            }

                            @Override
                            public boolean onLoadMore() {
                                onLoadInfos(false);
                                return true;
                            }
                        }, refreshLayout);
                lvp.getRootView();
                onLoadInfos(true);
            }

            return lvp.getRootView();
        }

        /**
         * Does nothing before the page has been built or when its list is already empty.
         */
        public void clear() {
            if (lvp != null && messageAdapter != null && messages != null && messages.size() > 0) {
                messages.clear();
                messageAdapter.notifyDataSetChanged();
            }
        }
    }
}
