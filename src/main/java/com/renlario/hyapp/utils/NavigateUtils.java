package com.renlario.hyapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class NavigateUtils {

    /**
     * Hands a navigate:// link to the device's map or navigation app as a geo: URI, e.g.
     * navigate://25.06,102.72?q=Kunming opens geo:25.06,102.72?q=Kunming. The context may be the
     * application, so the activity gets a new task.
     */
    public static void handlUlr(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + url.replaceFirst("^navigate://", "")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("NavigateUtils", "no app for " + url);
        }
    }
}
