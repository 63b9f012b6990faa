// Stand-in for Umeng push: handles a push that arrives; by default a message with a title or text shows a
// notification whose tap goes to the notification click handler set on PushAgent (one with neither is a
// custom message only, and shows none).
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    private static int nextId = 1;

    public void handleMessage(Context context, UMessage msg) {
        if (msg.title == null && msg.text == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        int id = nextId++;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, PushAgent.clickIntent(context, msg),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(id, builder.build());
    }
}
