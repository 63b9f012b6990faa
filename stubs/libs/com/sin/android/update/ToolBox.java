// Stand-in for the sinlibs update library (com.sin.android.update): asks the app's server, action
// "/update/<appKey>", for the newest version of the app and calls back on the UI thread.
package com.sin.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ToolBox {

    public interface CheckCallback {
        /**
         * Called on the UI thread after every check; hasNew is true when the server has a newer version.
         * Returning true lets the tool box prompt the user (the download dialog, or with tellLatest a
         * toast that the app is up to date).
         */
        boolean onNewVersion(Update update, boolean hasNew);
    }

    /**
     * The server's base address: the "hyapp.serUrl" setting (system property) the tests and the start
     * set, else the app's own server.
     */
    private static final String SERVER_PROPERTY = "hyapp.serUrl";
    private static final String DEFAULT_SERVER = "https://www.freight-app.example";

    private final Context context;

    public ToolBox(Context ctx) {
        this.context = ctx;
    }

    /**
     * POSTs version=currentVersion, _platform=android to &lt;server&gt;/update/&lt;appKey&gt; off the
     * UI thread. The answer is the app's envelope {code, msg, data: {version, downloadurl, explain}};
     * a data version newer than currentVersion (dotted numbers) means hasNew. A failed check calls back
     * with hasNew false. prompt is not used; tellLatest shows a toast when there is nothing newer.
     */
    public void checkUpdate(final String appKey, final String currentVersion, boolean prompt,
                            final CheckCallback cb, final boolean tellLatest) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Update update = null;
                try {
                    update = fetch(appKey, currentVersion);
                } catch (Exception e) {
                    Log.w("ToolBox", "update check failed", e);
                }
                final Update last = update;
                final boolean hasNew = last != null && last.version != null
                        && compare(last.version, currentVersion) > 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null && !cb.onNewVersion(last, hasNew)) {
                            return;
                        }
                        if (hasNew) {
                            showNewVersion(last);
                        } else if (tellLatest) {
                            Toast.makeText(context, last == null ? "Update check failed"
                                    : "This is the newest version", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private Update fetch(String appKey, String currentVersion) throws Exception {
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/update/"
                + URLEncoder.encode(appKey, "UTF-8")).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String body = "version=" + URLEncoder.encode(currentVersion, "UTF-8") + "&_platform=android";
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                return null;
            }
            Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            try {
                Answer answer = new Gson().fromJson(in, Answer.class);
                return answer != null && answer.code == 0 ? answer.data : null;
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static class Answer {
        int code;
        Update data;
    }

    private void showNewVersion(final Update update) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("New version " + update.version)
                .setMessage(update.explain == null ? "" : update.explain)
                .setNegativeButton("Later", null);
        if (update.downloadurl != null && update.downloadurl.length() > 0) {
            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadurl)));
                }
            });
        }
        builder.show();
    }

    /**
     * Compares dotted version numbers ("0.3.10" > "0.3.2"); a part that is not a number counts as 0.
     */
    private static int compare(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(number(pa, i), number(pb, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
