// Stand-in for Umeng push: a push message (title/text show in the default notification, url is opened on
// a tap, custom is the app's own payload).
package com.umeng.message.entity;

public class UMessage {
    public String title;
    public String text;
    public String url;
    public String custom;
}
