/*
 * In-app message with title, content, category tag, read flag, sender, receiver, link and an
 * optional Apply prompt. getTagText turns the tag into a localized label through the current
 * activity.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;

public class Message extends BaseModel{
    public static final String TAG_DELIVERYORDER = "deliveryorder";
    public static final String TAG_EVENT = "event";
    public static final String TAG_SYSTEM = "system";

    public String title;
    public String content;
    public String tag;
    public boolean isreaded;
    public User sender;
    public User receiver;
    public String link;
    public Apply apply;

    public String getTagText(){
        String text = null;
        BaseActivity activity = BaseActivity.getCurActivity();
        if(activity != null)
            text = activity.getString(TAG_DELIVERYORDER.equals(tag) ? R.string.msg_tag_deliveryorder : (TAG_EVENT.equals(tag) ? R.string.msg_tag_event : R.string.msg_tag_system));
        return text;
    }

    /**
     * Prompt attached to a message, with ok and cancel buttons that each carry display text and an
     * action string.
     */
    public class Apply{
        public boolean ishandle;
        public String title;
        public String content;
        public Button ok;
        public Button cancel;

        public class Button{
            public String text;
            public String action;
        }
    }

}
