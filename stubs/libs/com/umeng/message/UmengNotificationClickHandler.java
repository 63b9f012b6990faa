// Stand-in for Umeng push: told when a push notification is tapped; by default it does nothing.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void openUrl(Context context, UMessage msg) {
    }
}
