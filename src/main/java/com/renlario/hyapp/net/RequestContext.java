/*
 * Sends API calls through a Volley queue: add() merges caller parameters with session, device and
 * locale fields, posts them to the API root, parses the JSON reply with Gson into the caller's
 * Response subclass and passes it to the Callback, then toasts the server message and reacts to
 * codes 2001 to 2003. Network failures pass null to the callback instead.
 */
package com.renlario.hyapp.net;

import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renlario.hyapp.Application;
import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.Response;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.utils.StrUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestContext {

    /**
     * Static and shared across instances; only numbers log lines.
     */
    static long count = 0;
    private Gson gson;

    private RequestQueue requestQueue = null;

    private Application context = null;

    protected static final String TAG = "API-NET";

    public RequestContext(Application context,
        RequestQueue queue) {
        this.context = context;
        this.requestQueue = queue;
        gson = new Gson();
    }

    private void logObject(String json, Object obj) {
        Log.i(TAG, "null " + (obj == null || json==null));
    }

    /**
     * Builds key=value& pairs with UTF-8 URL-encoded values and raw keys; a null value leaves key=
     * empty, the trailing & stays, and a null map gives an empty string. Example: {q: "a b"} gives
     * q=a+b&.
     */
    private static String encodeParams(Map<String, String> params) {
        if(params == null)
            return "";
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodedParams.append(entry.getKey());
            encodedParams.append('=');
            if(entry.getValue() != null) {
                try {
                    encodedParams.append(
                        URLEncoder.encode(entry.getValue(), "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            encodedParams.append('&');
        }
        return encodedParams.toString();
    }

    /**
     * Order matters: caller parameters go in first, so the session and device fields put
     * afterwards win on a clashing key. The request gets a 500000 ms timeout with one retry and a
     * backoff multiplier of 1, so the retry waits just as long.
     */
    public <T extends Response> void add(String url,
       final Callback<T> callback,
       final Class<T> classOfT,
       final Map<String, String> extendParams) {

        final Map<String, String> params = new HashMap<>();

        if (extendParams != null) {
            params.putAll(extendParams);
        }

        // context.getUser_2() must not return null here, because its token is read directly.
        User user = context.getUser_2();
        // The token is sent only when non-empty, so a user without one posts no _token field.
        if (!StrUtils.isNullOrEmpty(user.token)) {
            params.put("_token", user.token);
        }

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (!StrUtils.isNullOrEmpty(deviceId)) {
            params.put("_deviceid", deviceId);
        }

        params.put("_appid", "YOUR_APP_ID");

        params.put("_version", "0.3.2");

        params.put("_platform","android");

        long now = System.currentTimeMillis();

        params.put("_timestamp", now + "");

        params.put("_lang", context.getLocalStore().lang);

        // Relative paths get the API root, so user/info becomes the base address plus
        // /api/user/info; full http or https addresses pass unchanged.
        if (!url.startsWith("http")) {
            url = Constants.getApiUrl() + url;
        }

        // Traced: a becomes a?_=now; a?x=1 becomes a?x=1&_=now; a? stays a? and gets _=now
        // directly.
        if (!url.contains("?")) {
            url += "?";
        }

        // 已有查询参数时需要分隔符
        if (!url.endsWith("?")) {
            url += "&";
        }
        url+= "_=" + now;//防止url重复

        Log.i(TAG, "API:" + ++count);
        Log.i(TAG, url);

        // All parameters travel in the POST body via getParams; the query carries only the _
        // value.
        StringRequest stringRequest = new StringRequest(Request
                .Method.POST, url,
                new com.android.volley.Response
                    .Listener<String>() {
                @Override
                public void onResponse(String json) {
                    Log.i(TAG, json);
                    T r;

                    try {
                        // On malformed JSON the exception text is toasted and r stays null, so the
                        // callback still runs but receives null.
                        r = new GsonBuilder().create().fromJson(json, classOfT);
                    } catch(Exception e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        r = null;
                    }

                    logObject(json, r);

                    // The callback runs before any toast or code handling, and its boolean result
                    // is ignored on this path.
                    if(callback != null)
                        callback.callback(r);

                    // A failed reply toasts its message briefly; a successful one toasts only a
                    // non-empty message, for longer.
                    if (r !=null && !r.isSuccess()) {
                        Toast.makeText(context, r.getMessage(), Toast.LENGTH_SHORT).show();
                    } else if(r != null && !StrUtils.isNullOrEmpty(r.getMessage())){
                        Toast.makeText(context, r.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    if (r != null) {
                        // 登录问题需要再次登录
                        if (r.code == 2001) {
                            // BaseActivity.getCurActivity() must be non-null here. Only the token
                            // survives the reset, so the saved user has no username and
                            // isLogined() turns false before login starts.
                            User user = BaseActivity.getCurActivity().getUser_2();
                            User emptyUser = new User();
                            emptyUser.token = user.token;
                            BaseActivity.getCurActivity().setUser(emptyUser);
                            BaseActivity.getCurActivity().saveLocalData();
                            BaseActivity.getCurActivity().startLogin();
                        } else if (r.code == 2002) {
                            BaseActivity.getCurActivity().startDriverCert();
                        } else if (r.code == 2003) {
                            BaseActivity.getCurActivity().startShipperCert();
                        }
                    }
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // The callback gets null; returning true marks the failure as handled and
                    // skips the network-error toast, which always shows when there is no callback.
                    String msg = error.getMessage();

                    Log.e(TAG, msg == null ? "" : msg);

                    if (callback == null || !callback.callback(null)) {
                        Toast.makeText(context, R.string.error_network,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        ) {
            // Copies the parameters into a fresh map for the body, turning any null value into an
            // empty string.
            @Override
            protected Map<String, String> getParams()
                throws AuthFailureError {

                Map<String, String> p = new HashMap<>();

                if (params != null) {
                    for (Map.Entry<String, String> entry :
                        params.entrySet()) {
                        p.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                return p;
            }
        };

        //设置超时
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                1,
                1.0f));

        // Every request from add() shares the application class name as tag, so cancelAll with
        // that name drops them all together.
        stringRequest.setTag(context.getClass().getName());
        stringRequest.setCacheEntry(null); //暂不缓存
        this.requestQueue.add(stringRequest); //将请求放入队列
    }

    public void add(Request r) {
        this.requestQueue.add(r);
    }

    public void cancelAll(Object tag) {
        this.requestQueue.cancelAll(tag);
    }
}
