// Stand-in for Umeng push: there is no push service. register hands back a random device token on the
// main looper one second later (a real registration is a round trip to the push service, so the app's
// own first requests are answered before it); a message reaches the app through the static deliverMessage (the message handler and the
// push intent service, if set) and a notification tap through deliverClick (the click handler).
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance = null;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String deviceToken = UUID.randomUUID().toString();
    private Class<?> pushIntentServiceClass = null;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
        BroadcastReceiver clickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UMessage msg = new UMessage();
                msg.title = intent.getStringExtra("title");
                msg.text = intent.getStringExtra("text");
                msg.url = intent.getStringExtra("url");
                msg.custom = intent.getStringExtra("custom");
                deliverClick(msg);
            }
        };
        IntentFilter filter = new IntentFilter(clickAction(context));
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(clickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(clickReceiver, filter);
        }
    }

    public static synchronized PushAgent getInstance(Context context) {
        // A new application (as in each Robolectric test) gets a new agent.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public void register(final IUmengRegisterCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        }, 1000);
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void setMessageHandler(UmengMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void onAppStart() {
    }

    /**
     * Hands a push message to the app, on the main looper, as if it had arrived from the push service.
     */
    public static void deliverMessage(final UMessage msg) {
        final PushAgent agent = instance;
        if (agent == null) {
            Log.w("PushAgent", "no PushAgent yet: message dropped");
            return;
        }
        agent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (agent.pushIntentServiceClass != null) {
                    agent.context.startService(new Intent(agent.context, agent.pushIntentServiceClass)
                            .putExtra("body", msg.custom));
                }
                if (agent.messageHandler != null) {
                    agent.messageHandler.handleMessage(agent.context, msg);
                }
            }
        });
    }

    /**
     * Hands a tapped push notification's message to the click handler, on the main looper.
     */
    public static void deliverClick(final UMessage msg) {
        final PushAgent agent = instance;
        if (agent == null) {
            Log.w("PushAgent", "no PushAgent yet: click dropped");
            return;
        }
        agent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (agent.clickHandler != null) {
                    agent.clickHandler.openUrl(agent.context, msg);
                }
            }
        });
    }

    static Intent clickIntent(Context context, UMessage msg) {
        return new Intent(clickAction(context)).setPackage(context.getPackageName())
                .putExtra("title", msg.title).putExtra("text", msg.text)
                .putExtra("url", msg.url).putExtra("custom", msg.custom);
    }

    private static String clickAction(Context context) {
        return context.getPackageName() + ".UMENG_NOTIFICATION_CLICK";
    }
}
